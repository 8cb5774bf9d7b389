/*
 * Serves the JSON form of one named map: the mapName parameter is compared with every registered
 * map name, and the first match whose attributes exist is written to the response. A blank name or
 * no usable match leaves the body empty.
 */
package com.fr.bi.web.actions2;

import com.fr.base.MapXMLHelper;
import com.fr.chart.chartglyph.MapAttr;
import com.fr.general.ComparatorUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadMapDataAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "download_map_data";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String mapName = WebUtils.getHTTPRequestParameter(req, "mapName");
        // A blank or missing mapName ends the request with nothing written.
        if (StringUtils.isBlank(mapName)) {
            return;
        }
        MapXMLHelper mapXMLHelper = MapXMLHelper.getInstance();
        String[] maps = MapXMLHelper.mapAllNames();
        for (int i = 0; i < maps.length; i++) {
            String name = maps[i];
            if (ComparatorUtils.equals(name, mapName)) {
                MapAttr mapAttr = (MapAttr) mapXMLHelper.getMapAttr(name);
                // A null attribute does not end the loop, so a later entry with the same name can
                // still be written.
                if (mapAttr != null) {
                    PrintWriter printWriter = WebUtils.createPrintWriter(res);
                    printWriter.print(mapAttr.toJSONObject(maps[i]));
                    printWriter.flush();
                    printWriter.close();
                    return;
                }
            }
        }
    }
}
