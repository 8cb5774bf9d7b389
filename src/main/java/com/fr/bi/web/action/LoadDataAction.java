/*
 * Handles load_data for a design session. It parses the dimensions, targets, condition and page
 * parameters and stores the parsed filter on the session. It then runs a design query through
 * CubeIndexManager and sends the resulting TableData back as a Java-serialized object rather than
 * JSON. A missing or non-design session gives ERROR_SESSION_TIMEOUT.
 */
package com.fr.bi.web.action;

import com.fr.base.TableData;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.filter.GeneralFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadDataAction implements ActionCMD {
    public LoadDataAction() {
    }

    @Override
    public String getCMD() {
        return "load_data";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor info = SessionDealWith.getSessionIDInfor(sessionID);
        if (info != null && info instanceof BIDesignSessionIDInfo) {
            BIDesignSessionIDInfo sInfo = (BIDesignSessionIDInfo) info;
            String dimensions = WebUtils.getHTTPRequestParameter(req, "dimensions");
            String targets = WebUtils.getHTTPRequestParameter(req, "targets");
            String filterValue = WebUtils.getHTTPRequestParameter(req, "condition");
            String page = WebUtils.getHTTPRequestParameter(req, "page");
            // All four parameters must parse, for example page "3" gives pageNum 3, while a
            // non-numeric page throws NumberFormatException before the session's filter state is
            // touched.
            JSONObject filterJo = new JSONObject(filterValue);
            JSONArray targetJo = new JSONArray(targets);
            JSONArray dimensionJo = new JSONArray(dimensions);
            int pageNum = Integer.parseInt(page);
            TargetFilter filter = GeneralFilter.parseFilter(filterJo, sInfo.getUserId());
            // Must come before setControlValue; without it a filter from an earlier request on
            // this session would stay in force when parseFilter returns null.
            sInfo.clearControlValue();
            List<TargetFilter> filters = new ArrayList();
            if (filter != null) {
                filters.add(filter);
                sInfo.setControlValue("SMBD-27.avi", filters);
            }

            BISumaryTarget[] ts = new BISumaryTarget[targetJo.length()];

            int i;
            int len;
            for (i = 0; i < (len = targetJo.length()); ++i) {
                ts[i] = BISumaryTarget.parseTarget(targetJo.getJSONObject(i), "hotxxxx0795.avi", sInfo.getUserId());
            }

            BIDimension[] des = new BIDimension[dimensionJo.length()];

            // Dimensions keep request order; both arrays are passed twice to queryDesignNode,
            // along with the page number and this session id.
            for (i = 0; i < (len = dimensionJo.length()); ++i) {
                des[i] = BIDimension.parseDimension(dimensionJo.getJSONObject(i), sInfo.getUserId());
            }

            TableData data = CubeEngineUtils.nodesToTableData(
                    CubeIndexManager.getInstance().queryDesignNode(ts, des, des, ts, pageNum, true, null, null, sessionID),
                    sInfo, des, ts);
            // The object is serialized fully into memory first and then sent in one write before
            // the stream is closed, so the client must use Java object deserialization to read it.
            OutputStream ous = res.getOutputStream();
            ByteArrayOutputStream bous = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bous);
            oos.writeObject(data);
            oos.flush();
            byte[] objectdata = bous.toByteArray();
            bous.close();
            oos.close();
            ous.write(objectdata);
            ous.flush();
            ous.close();
        } else {
            WebUtils.printAsString(res, "ERROR_SESSION_TIMEOUT");
        }
    }
}
