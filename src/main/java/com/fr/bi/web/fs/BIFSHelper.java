/*
 * Builds the JSON node trees shown on the BI front page. createModulesInfor makes the top toolbar
 * entries. createRootNodesInfor makes the left-hand tree: the entry folders, followed by the
 * created, shared and favourite report groups. findAllTemplates flattens such a tree into its
 * leaves. The negative id constants mark the synthetic groups and module entries, and the menu
 * constants are the codes placed in each node's template_menu array.
 */
package com.fr.bi.web.fs;

import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.fs.BIReportNode;
import com.fr.bi.web.actions2.FBIOpenEntryService;
import com.fr.fs.cache.EntryTreeFolderNode;
import com.fr.fs.control.EntryControl;
import com.fr.fs.control.ModuleControl;
import com.fr.fs.control.UserControl;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BIFSHelper {


    //报表节点ID
    public static long MY_REPORT_NODE_ID = -101123;
    public static long SHARE_TO_ME_NODE_ID = -101124;
    public static long FAV_NODE_ID = -101125;
    public static long MODULE_DATA_SET = -101126;
    public static long MODULE_ADD_REPORT = -101127;
    public static long MODULE_ADD_MINING = -101128;


    //菜单
    public static int menu_refresh = 0;
    public static int menu_fav = 1;
    public static int menu_share = 2;

    //创建顶部系统配置菜单
    public static JSONArray createModulesInfor(long userId, String nodeId) throws Exception {
        JSONArray jsonArray = new JSONArray();
        // One menu array holding only the refresh code is attached to every entry built here, so
        // changing it changes all of them.
        JSONArray menu = new JSONArray();
        menu.put(menu_refresh);
        //add report
        JSONObject addReport = new JSONObject();
        addReport.put("text", "新建分析");
        addReport.put("icon", "fbi_toolbar_add_icon");
        addReport.put("hasChildren", false);
        addReport.put("id", MODULE_ADD_REPORT);
        addReport.put("bilink", "?op=fr_bi_dezi&cmd=init_dezi_pane");
        addReport.put("template_menu", menu);
        jsonArray.put(addReport);

        //add mining
        JSONObject addMining = new JSONObject();
        addMining.put("text", "新建挖掘");
        addMining.put("icon", "fbi_toolbar_mining_icon");
        addMining.put("hasChildren", false);
        addMining.put("id", MODULE_ADD_MINING);
        addMining.put("bilink", "?op=fr_bi_dezi&cmd=init_mining_pane");
        addMining.put("template_menu", menu);
        jsonArray.put(addMining);
        // Module node 1 for this user supplies the configuration children; a null result or no
        // ChildNodes leaves only the two fixed entries.
        JSONObject jo = ModuleControl.getInstance().getModuleNodeShowInfo(1L, userId);
        if (jo != null) {
            if (jo.has("ChildNodes")) {
                JSONArray ja_main = new JSONArray();
                JSONArray ja = jo.getJSONArray("ChildNodes");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo_id = ja.getJSONObject(i);
                    // Child id 7 is dropped, and child id 15 is replaced by a top-level Excel
                    // import entry. Every other child is regrouped under one configuration node,
                    // which is added only if at least one child remains. Example: children 3, 7,
                    // 15 give an import entry, then a configuration node holding 3.
                    if (jo_id.getInt("id") == 7) {
                        continue;
                    } else if (jo_id.getInt("id") == 15) {
                        JSONObject data = new JSONObject();
                        data.put("text", "导入Excel");
                        data.put("icon", "fbi_toolbar_data_icon");
                        data.put("id", MODULE_DATA_SET);
                        data.put("hasChildren", false);
                        data.put("bilink", "?op=fr_bi_configure&cmd=init_configure_pane");
                        data.put("template_menu", menu);
                        jsonArray.put(data);
                    } else {
                        ja_main.put(jo_id);
                    }
                }
                if (ja_main.length() > 0) {
                    JSONObject m = new JSONObject();
                    m.put("text", "系统配置");
                    m.put("id", 1);
                    m.put("icon", "fbi_toolbar_set_icon");
                    m.put("hasChildren", true);
                    m.put("ChildNodes", ja_main);
                    jsonArray.put(m);
                }
            }
        }
        //help
        JSONObject help = new JSONObject();
        help.put("text", "帮助");
        help.put("id", 2);
        help.put("icon", "fbi_toolbar_user_icon");
        help.put("hasChildren", true);

        return jsonArray;
    }

    //创建根目录列表数据
    public static JSONArray createRootNodesInfor(long userId) throws Exception {
        // Folder -1 is read as the tree root; when it is absent, the tree starts empty and still
        // gets the three report groups appended below.
        EntryTreeFolderNode rootTreeNode = EntryControl.getInstance().getFolderNode(-1);
        JSONArray idsArray;
        if (rootTreeNode == null) {
            idsArray = new JSONArray();
        } else {
            idsArray = rootTreeNode.createAllEntryJSONArray(userId, true);
        }

        //我的报表展示
        List<BIReportNode> createdByUserId = UserControl.getInstance().getBIReportNodes(userId);
        JSONObject myReport = createJSONObject4BIReports(createdByUserId, "我创建的", MY_REPORT_NODE_ID, userId);
        List<BIReportNode> sharedListByUserId = UserControl.getInstance().getBIReportNodesShared2UserId(userId);
        JSONObject sharedReport = createJSONObject4BIReports(sharedListByUserId, "分享给我的", SHARE_TO_ME_NODE_ID, userId);

        //收藏夹
        JSONArray favorites = UserControl.getInstance().getFavoriteNodesInfo(userId);
        JSONArray niceNodes = new JSONArray();
        // Each favourite's entry object is lifted out and tagged with the favourite record's id as
        // favoriteid, so the node carries both ids.
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject item = favorites.getJSONObject(i);
            JSONObject itemEntry = item.getJSONObject("entry");
            itemEntry.put("favoriteid", item.getLong("id"));
            niceNodes.put(itemEntry);
        }
        JSONObject favNode = new JSONObject();
        favNode.put("text", "收藏夹");
        favNode.put("ChildNodes", niceNodes);
        favNode.put("type", 0);
        favNode.put("id", FAV_NODE_ID);
        favNode.put("hasChildren", true);
        idsArray.put(myReport);
        idsArray.put(sharedReport);
        idsArray.put(favNode);
        return idsArray;
    }


    /**
     * Recursion enters only nodes whose hasChildren is true, and such a node without ChildNodes
     * adds nothing. Nodes lacking hasChildren, or with it false, are appended as leaves in
     * depth-first order.
     */
    public static void findAllTemplates(JSONArray childNodes, JSONArray ids) throws JSONException {
        for (int i = 0; i < childNodes.length(); i++) {
            JSONObject jsonObject = childNodes.getJSONObject(i);
            boolean hasChildren = jsonObject.has("hasChildren") && jsonObject.getBoolean("hasChildren") ? true : false;
            if (hasChildren) {
                if (jsonObject.has("ChildNodes")) {
                    findAllTemplates(jsonObject.getJSONArray("ChildNodes"), ids);
                }
            } else {
                ids.put(jsonObject);
            }
        }

    }

    /**
     * Wraps a report list in one folder node; a null list becomes empty, so the group still
     * appears with no children.
     */
    private static JSONObject createJSONObject4BIReports(List<BIReportNode> biReportList, String name, long nodeID, long userId) throws JSONException {
        if (biReportList == null) {
            biReportList = new ArrayList<BIReportNode>();
        }
        JSONArray menu = new JSONArray();
        // Only the creator's own group, and only for users other than the super manager, gets the
        // share menu entry. Its reg flag is copied from supportReportShare when the open entry
        // service holds a JSON object.
        if (nodeID == MY_REPORT_NODE_ID && userId != UserControl.getInstance().getSuperManagerID()) {
            //我的报表下有分享功能
            JSONObject share4MeMenu = new JSONObject();
            share4MeMenu.put("value", menu_share);
            if (FBIOpenEntryService.VTJSONObject != null) {
                share4MeMenu.put("reg", FBIOpenEntryService.VTJSONObject.getBoolean("supportReportShare"));
            }
            menu.put(share4MeMenu);
        }

        BIBaseUtils.sortByModifyTime(biReportList);
        // Children follow the order left in the list by sortByModifyTime.
        JSONArray childNodes = new JSONArray();
        for (BIReportNode node : biReportList) {
            JSONObject obj = node.createJSONConfig();
            // bi_edit is true only in the my-report group, so reports shared to the user are
            // marked not editable.
            obj.put("bi_edit", nodeID == MY_REPORT_NODE_ID);
            obj.put("template_menu", menu);
            childNodes.put(obj);
        }
        JSONObject nodeObj = new JSONObject();
        nodeObj.put("text", name);
        nodeObj.put("ChildNodes", childNodes);
        nodeObj.put("type", 0);
        nodeObj.put("id", nodeID);
        nodeObj.put("hasChildren", true);
        return nodeObj;
    }

}
