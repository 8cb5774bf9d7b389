/*
 * Answers get_config_setting with the platform's look and login settings as JSON. Whether an
 * isMobile parameter is present decides what else is added. Desktop callers get the current style
 * choices plus a list of selectable chart pre-styles. Mobile callers get the default style's fill
 * colors, a version number and node id/image pairs.
 */
package com.fr.bi.web.actions2;

import com.fr.base.ChartPreStyleServerManager;
import com.fr.bi.web.fs.FBIConfig;
import com.fr.chart.base.ChartPreStyle;
import com.fr.fs.FSConfig;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetConfigSettingAction extends ActionNoSessionCMD {

    /**
     * Sent to mobile clients as mobileVersion.
     */
    private static final int MOBILE_VERSION = 2;

    /**
     * 得到CMD命令
     *
     * @return 命令
     */
    @Override
    public String getCMD() {
        return "get_config_setting";
    }

    /**
     * 处理命令逻辑
     *
     * @param req 请求
     * @param res 返回
     * @throws Exception
     */
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        PrintWriter writer = WebUtils.createPrintWriter(res);

        JSONObject jo = new JSONObject();
        jo.put("dark", FBIConfig.getInstance().isDark());
        jo.put("logintitle", FBIConfig.getInstance().getLoginTitle4FS());
        jo.put("homepageurl", FSConfig.getInstance().getHomePageURL());
        jo.put("backgroundimg", FBIConfig.getInstance().getBgImageID4FS());
        jo.put("backgroundcolor", FBIConfig.getInstance().getBackgroundColor());
        jo.put("logoimage", FBIConfig.getInstance().getTitleImageID4FS());

        // An absent or empty isMobile selects the desktop branch; any non-empty value, even
        // 'false', selects the mobile one.
        if (StringUtils.isEmpty(WebUtils.getHTTPRequestParameter(req, "isMobile"))) {
            jo.put("chartStyle", FBIConfig.getInstance().getChartStyle());
            // An empty configured color is reported as the default style label, which matches the
            // value of the first styleList entry.
            jo.put("defaultColor", StringUtils.isEmpty(FBIConfig.getInstance().getDefaultColor()) ? "默认风格" : FBIConfig.getInstance().getDefaultColor());
            jo.put("defaultStyle", FBIConfig.getInstance().getDefaultStyle());
            jo.put("plateFormStyle", FBIConfig.getInstance().getPlateFormStyle());

            JSONArray styleArray = new JSONArray();
            JSONObject styleJo = new JSONObject().put("text","默认风格").put("value","默认风格");
            styleArray.put(styleJo);
            // Example: with pre-styles A and B registered, styleList becomes the default entry
            // followed by A and B in the manager's iteration order, each with equal text and
            // value.
            Iterator names = ChartPreStyleServerManager.getInstance().names();
            while (names.hasNext()) {
                String name = (String) names.next();
                styleJo = new JSONObject();
                styleJo.put("text", name).put("value", name);
                styleArray.put(styleJo);
            }
            jo.put("styleList", styleArray);
        } else {
            String defaultColor = FBIConfig.getInstance().getDefaultColor();
            // chartColorList is left out when no default color is set or no pre-style has that
            // name.
            if (!StringUtils.isEmpty(defaultColor)) {
                ChartPreStyle preStyle = (ChartPreStyle) ChartPreStyleServerManager.getInstance().getPreStyle(defaultColor);
                if (preStyle != null) {
                    jo.put("chartColorList", preStyle.getAttrFillStyle().toJSONObject());
                }
            }

            jo.put("mobileVersion", MOBILE_VERSION);
            JSONArray nodesimage = new JSONArray();

            Map<Long, String> nodesImageMap = FBIConfig.getInstance().getNodesImageMap();
            // Each map entry becomes an object with id and image; their order follows the map's
            // key iteration.
            Iterator iter = nodesImageMap.keySet().iterator();
            while(iter.hasNext()){
                JSONObject JSONObject = new JSONObject();
                Long id = (Long)iter.next();
                JSONObject.put("id", id);
                JSONObject.put("image", nodesImageMap.get(id));
                nodesimage.put(JSONObject);
            }
            jo.put("nodesimage", nodesimage);
        }
        writer.print(jo);
        writer.flush();
        writer.close();
    }
}
