/*
 * Answers the get_accessable_values_of_dimension command with a JSON array of the first
 * dimension's values. It parses a table widget from the all_statistics_elements parameter, then
 * runs a design-node query over it. Before the query, string dimensions lose their group, every
 * dimension gets sort type 0, and only summary targets with a relation path to the first
 * dimension's column are kept. The session's parameter filters are applied to the widget before
 * querying. A session that is not a design session gets an empty array, and the two caught
 * exceptions produce plain-text markers instead of JSON.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.exception.TooManySumarysException;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.dimension.BIStringDimension;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.TableWidget;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccessableValuesAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "get_accessable_values_of_dimension";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        // Only a BIDesignSessionIDInfo supplies the parameter filters used later; any other
        // session info, including null, fails the instanceof test and yields an empty JSON array.
        Object sessionInfo = SessionDealWith.getSessionIDInfor(sessionIDInfo);
        if (!(sessionInfo instanceof BIDesignSessionIDInfo)) {
            WebUtils.printAsJSON(res, new JSONArray());
            return;
        }
        BIDesignSessionIDInfo biSession = (BIDesignSessionIDInfo) sessionInfo;
        String dsJSON = WebUtils.getHTTPRequestParameter(req, "all_statistics_elements");
        JSONObject json = new JSONObject(dsJSON);

        TableWidget tw = new TableWidget();
        long radminid = ServiceUtils.getCurrentUserID(req);
        // Parsing receives the current user's ID along with the widget JSON.
        tw.parseJSON(json,radminid);
        try {
            BIDimension[] dimensions = tw.getDimensions();
            for(int i =0;i<dimensions.length;i++) {
                if(dimensions[i] instanceof BIStringDimension){
                    // String dimensions are ungrouped and every dimension's sort type is set to 0
                    // before the dimensions are handed to the query.
                    dimensions[i].setGroup(null);
                }
                dimensions[i].setSortType(0);
            }

            //过滤无关联指标
            List<BISumaryTarget> filteredTarget = new ArrayList<BISumaryTarget>();
            BISumaryTarget[] biTargets = tw.getTargets();
            for (int i=0;i<biTargets.length;i++){
                BISumaryTarget t=biTargets[i];
                // Null target slots are skipped, as are targets whose summary key returns a null
                // array of calculate targets.
                if(t==null){
                    continue;
                }
                BITargetKey[] ks = t.createSumaryKey().createCalcualteTargets();
                if(ks==null){
                    continue;
                }
                for(BITargetKey k:ks) {
                    // A target is kept when a relation path exists from the first dimension's
                    // column to one of its keys; only dimensions[0] is checked.
                    if(CubeEngineUtils.getRelationPaths(((BIDimensionTarget) t).createColumnKey(dimensions[0]), k.createKey())!=null) {
                        filteredTarget.add(t);
                    }
                }
            }

            biSession.dealWithParaFilters(tw);
            // The filtered targets fill two argument positions and the dimension array two others;
            // the rest are -1, false, two nulls and the session ID.
            Node nd = CubeIndexManager.getInstance().queryDesignNode(filteredTarget.toArray(new BISumaryTarget[filteredTarget.size()]), dimensions, dimensions, filteredTarget.toArray(new BISumaryTarget[filteredTarget.size()]), -1, false, null, null,sessionIDInfo);

            BIDimension d = dimensions[0];
            JSONArray data_array = new JSONArray();

            // Each child of the root node becomes one entry, formatted by the first dimension's
            // toString, in child order.
            int lengths = nd.getChildLength();
            for (int i = 0; i < lengths; i++) {
                Node child = nd.getChild(i);
                data_array.put(d.toString(child.getData()));
            }
            WebUtils.printAsJSON(res, data_array);
        } catch (TooManySumarysException e) {
            PrintWriter pw = WebUtils.createPrintWriter(res);
            pw.write("too_many_sumarys");
            pw.flush();
            pw.close();
        } catch (NoneAccessablePrivilegeException e) {
            PrintWriter pw = WebUtils.createPrintWriter(res);
            pw.write("no_privilege");
            pw.flush();
            pw.close();
        }
    }
}
