/*
 * Keeps the singleton record of business packs in two states. The first is the snapshot used by
 * the last cube generation, held in analysisUsePacks and analysisUsePackGroup. The second is the
 * editable latest version, held in lastestedPacks and lastestedPackGroup. Alongside these it keeps
 * the cube update schedule list, the per-table update actions and the cube path. The whole state
 * is saved to and loaded from one XML file through XMLFileManager, using readXML and writeXML.
 * envChanged rebuilds the singleton from that file, and editing methods change the latest packs
 * and groups while holding the instance's lock. getCurrentPackage4Generating hands clones of the
 * latest packs to cube generation, and finishGenerateCubes copies the generated result back into
 * the analysis snapshot and saves it.
 */
package com.fr.bi.aconfig;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.singletable.SingleTableUpdateAction;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.data.BITableKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.file.XMLFileManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.StringUtils;
import com.fr.stable.pinyin.PinyinHelper;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Read-side methods that take a BIDesignSessionIDInfo read the analysis snapshot and drop any pack
 * whose name that session cannot design with. Methods without a session read or change the latest
 * version.
 */
public class BIBusiPackManager extends XMLFileManager implements BIBusiPackManagerInterface {
    /**
     * The singleton, replaced as a whole by envChanged. Many methods lock on this object, so a
     * rebuild moves later callers onto a new lock.
     */
    private static BIBusiPackManager manager = null;
    public static final String XML_TAG = "BIBusiPackManager";
    /**
     * Reserved name that addMiningPack and hasMiningPack use to mark the mining pack.
     */
    public static String MININGPACKNAME = "数据挖掘业务包";

    /**
     * An empty value means getCubePath falls back to the environment path plus the base cube path
     * constant.
     */
    private String cubePath = "";
    //被使用的包
    private BIBusiPack[] analysisUsePacks = new BIBusiPack[0];//每次重新生成cube过后，会把生成cube的包拿出来赋值给analysisUsePacks
    /**
     * Stays null after reading only when the file has no "lastest" section. envChanged then fills
     * it through copy4old, so after a rebuild the methods that read its length see an array.
     */
    private BIBusiPack[] lastestedPacks = null;//最终版本的包
    /**
     * Natural string order. readUsedXML fills this map, but finishGenerateCubes replaces it with
     * whatever map the generating object supplies.
     */
    private Map<String, ArrayList<String>> analysisUsePackGroup = new TreeMap<String, ArrayList<String>>();
    /**
     * Group names are ordered by their short pinyin. Two names with equal short pinyin count as
     * the same key, so putting the second one replaces the first group.
     */
    private Map<String, ArrayList<String>> lastestedPackGroup = new TreeMap<String, ArrayList<String>>(new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return PinyinHelper.getShortPinyin(o1).compareTo(PinyinHelper.getShortPinyin(o2));
        }
    });

    /**
     * Held in insertion order. It is written under update_list and rebuilt from either update_list
     * or the single-entry "infor" tag.
     */
    private List<UpdateFrequery> updateList = new ArrayList<UpdateFrequery>();
    /**
     * At most one action per table key. Both setSingleTableUpdateAction and the reader keep this
     * rule.
     */
    private Map<BITableKey, SingleTableUpdateAction> single_table_update = new HashMap<BITableKey, SingleTableUpdateAction>();

    static {
        // Rebuilds the singleton whenever the environment changes. It holds the class lock, which
        // is the same lock the static synchronized getInstance takes, so a lookup cannot run
        // halfway through a rebuild.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            @Override
            public void envChanged() {
                synchronized (BIBusiPackManager.class) {
                    BIBusiPackManager.envChanged();
                }
            }
        });
    }

    /**
     * When no action is stored for the key, a fresh action is returned but not stored. It only
     * takes effect once it is passed to setSingleTableUpdateAction.
     */
    @Override
    public SingleTableUpdateAction getSingleTableUpdateAction(BITableKey tableKey) {
        SingleTableUpdateAction action = single_table_update.get(tableKey);
        if (action == null) {
            return new SingleTableUpdateAction(tableKey);
        }
        return action;
    }

    /**
     * The old action for the same table is cleared before the new one is scheduled and stored, so
     * only one action per table stays live. Errors from writing the file are swallowed, which
     * means the in-memory change stays even if saving fails.
     */
    @Override
    public synchronized void setSingleTableUpdateAction(SingleTableUpdateAction action) {
        SingleTableUpdateAction previous = single_table_update.get(action.getTableKey());
        if (previous != null) {
            previous.clear();
        }
        action.scheduleStart();
        single_table_update.put(action.getTableKey(), action);
        try {
            FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
        } catch (Exception ignore) {
        }
    }

    /**
     * Produces one JSON object per update entry, in list order. An empty list gives an empty
     * array.
     */
    @Override
    public JSONArray createUpdateFrequeryJSONArray() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < updateList.size(); i++) {
            jsonArray.put(updateList.get(i).createJSON());
        }

        return jsonArray;
    }

    /**
     * Parses every entry into a new list before swapping it in. A parse error therefore leaves the
     * old list untouched. A write error, however, comes after the swap, so the new list stays in
     * memory unsaved and the generation hour is not reset.
     */
    @Override
    public synchronized void parseUpdateFrequeryHour(JSONArray ary) throws Exception {
        //用新的更新频率列表替换原来的

        List<UpdateFrequery> updateList_new = new ArrayList<UpdateFrequery>();

        for (int i = 0, len = ary.length(); i < len; i++) {
            UpdateFrequery frequery = new UpdateFrequery();
            frequery.parseJSON(ary.getJSONObject(i));
            updateList_new.add(frequery);
        }
        updateList = updateList_new;
        FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());

        CubeManager.getCubeManager().resetCubeGenerationHour();
    }

    /**
     * Called after a cube build. It takes the packs and group map of the generating object as the
     * new analysis snapshot and saves the file, logging any write error instead of throwing it.
     */
    @Override
    public void finishGenerateCubes() {
        synchronized (manager) {
            manager.analysisUsePacks = CubeManager.getCubeManager().getGeneratringObject().getPacks();
            manager.analysisUsePackGroup = CubeManager.getCubeManager().getGeneratringObject().getUsedGroupMap();
            try {
                FRContext.getCurrentEnv().writeResource(manager);
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
    }

    @Override
    public Map<String, ArrayList<String>> getLastestedPackGroup() {
        return lastestedPackGroup;
    }

    @Override
    public Map<String, ArrayList<String>> getAnalysisUsePackGroup() {
        return analysisUsePackGroup;
    }


    /**
     * Builds the singleton lazily on the first call by running envChanged, which reads the XML
     * file.
     */
    public static synchronized BIBusiPackManager getInstance() {
        if (manager == null) {
            envChanged();
        }

        return manager;
    }

    /**
     * Creates a pack with a generated unique name and appends it to the latest packs. It then adds
     * that name to the named group, creating the group when missing. Nothing is written to the
     * file here.
     */
    @Override
    public String addAnEmptyPack(String groupName) {
        synchronized (manager) {
            BIBusiPack pack = new BIBusiPack();
            pack.setName(__createANameDifferentFromOthers());
            lastestedPacks = (BIBusiPack[]) ArrayUtils.add(lastestedPacks, pack);
            if (lastestedPackGroup.containsKey(groupName)) {
                lastestedPackGroup.get(groupName).add(pack.getName());
            } else {
                ArrayList<String> packageGroup = new ArrayList<String>();
                packageGroup.add(pack.getName());
                lastestedPackGroup.put(groupName, packageGroup);
            }
            return pack.getName();
        }
    }

    /**
     * Replaces every latest group with the JSON content. The expected input is an array of
     * {"title": group name, "content": [pack names]}. If two titles are equal under the pinyin
     * comparator, the later entry wins.
     */
    @Override
    public void updatePackGroup(JSONArray ary) throws JSONException {
        synchronized (manager) {
            lastestedPackGroup.clear();
            for (int i = 0; i < ary.length(); i++) {
                JSONObject jsonObject = ary.getJSONObject(i);
                String title = jsonObject.getString("title");
                JSONArray packages = jsonObject.getJSONArray("content");
                ArrayList<String> cons = new ArrayList<String>();
                for (int j = 0; j < packages.length(); j++) {
                    cons.add(packages.getString(j));
                }
                lastestedPackGroup.put(title, cons);
            }
        }
    }

    /**
     * Appends a pack named MININGPACKNAME without checking for an existing one. Callers can test
     * hasMiningPack first.
     */
    @Override
    public String addMiningPack() {
        synchronized (manager) {
            BIBusiPack pack = new BIBusiPack();
            pack.setName(MININGPACKNAME);
            lastestedPacks = (BIBusiPack[]) ArrayUtils.add(lastestedPacks, pack);
            return pack.getName();
        }
    }

    /**
     * 拥有可用的业务包，默认是拿analysisUsePacks来判断，没有缓存的包是肯定不行的。<br/>
     *
     * @return 是否有
     */
    @Override
    public boolean hasAvailableAnalysisPacks() {
        // Only the analysis snapshot counts, so packs that were edited but never built into a cube
        // do not make this true.
        return analysisUsePacks.length != 0;
    }

    /**
     * Replaces every occurrence of the old name in every latest group. It runs without taking the
     * manager lock.
     */
    public void renameGroupPackName(String name, String newName) {
        Iterator iterator = lastestedPackGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry set = (Map.Entry) iterator.next();
            ArrayList<String> content = (ArrayList<String>) set.getValue();
            for (int i = 0; i < content.size(); i++) {
                if (ComparatorUtils.equals(content.get(i), name)) {
                    content.set(i, newName);
                }
            }
        }
    }

    /**
     * Returns "ok" or a message for the user. For example, renaming A to B when B already exists
     * returns the occupied message and changes nothing. Renaming A to A returns "ok" at once.
     * Otherwise the group entries are renamed first, then the pack itself.
     */
    @Override
    public String renameBusiPack(String name, String newName) {
        if (ComparatorUtils.equals(name, newName)) {
            return "ok";
        }
        if (getFinalVersionOfPackByName(newName) != null) {
            return "【" + newName + "】已经被占用了";
        }
        BIBusiPack pack = getFinalVersionOfPackByName(name);
        if (pack != null) {
            renameGroupPackName(name, newName);
            pack.setName(newName);
            return "ok";
        }
        return "没有名字是【" + name + "】的业务包，无法重命名";
    }

    /**
     * Only the pack array is filtered here. Group entries naming these packs are removed
     * separately by removePackageGroupByNames.
     */
    @Override
    public void removePackagesByNames(String[] names) {
        synchronized (manager) {
            lastestedPacks = removeFromPackByNames(names, lastestedPacks);
        }
    }

    /**
     * Builds a new map with the same pinyin ordering and then swaps it in. Each group keeps only
     * names not in the given array, and a group that ends up empty is kept with an empty list.
     */
    @Override
    public void removePackageGroupByNames(String[] names) {
        synchronized (manager) {
            Map<String, ArrayList<String>> packageGroup = new TreeMap<String, ArrayList<String>>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return PinyinHelper.getShortPinyin(o1).compareTo(PinyinHelper.getShortPinyin(o2));
                }
            });
            Iterator iterator = lastestedPackGroup.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry set = (Map.Entry) iterator.next();
                String key = (String) set.getKey();
                ArrayList<String> value = (ArrayList<String>) set.getValue();
                ArrayList<String> newValue = new ArrayList<String>();
                for (int i = 0; i < value.size(); i++) {
                    if (ArrayUtils.indexOf(names, value.get(i)) < 0) {
                        newValue.add(value.get(i));
                    }
                }
                packageGroup.put(key, newValue);
            }
            manager.lastestedPackGroup = packageGroup;
        }
    }

    /**
     * Collects the names of analysis packs that grant the given privilege id. Duplicate names
     * collapse because the result is a set.
     */
    @Override
    public Set<String> loadAllAvailablePackages(long privilegeId) throws Exception {
        Set<String> packageNames = new HashSet<String>();

        BIBusiPack[] packs = getAllAnalysisUseBIPack();
        for (int i = 0, len = packs.length; i < len; i++) {
            if (packs[i].containsPrivilege(privilegeId)) {
                packageNames.add(packs[i].getName());
            }
        }

        return packageNames;
    }

    /**
     * Maps each requested analysis pack name to its filter JSON for the privilege id. Names not
     * present in the snapshot are simply absent from the result.
     */
    @Override
    public Iterator<Map.Entry<String, List<JSONObject>>> getUserFilterValuesIterator(long privilegeId, Set<String> packNames) throws Exception {
        Map<String, List<JSONObject>> availableFilterValues = new HashMap<String, List<JSONObject>>();

        BIBusiPack[] packs = getAllAnalysisUseBIPack();
        for (int i = 0, len = packs.length; i < len; i++) {
            if (packNames.contains(packs[i].getName())) {
                availableFilterValues.put(packs[i].getName(), packs[i].createFilterJSONCollection(privilegeId));
            }
        }

        return availableFilterValues.entrySet().iterator();
    }

    @Override
    public BIBusiPack[] getAllUserAviableBIPack(BIDesignSessionIDInfo iDInfo) {
        List<BIBusiPack> bis = new ArrayList<BIBusiPack>();
        BIBusiPack[] packs = getAllAnalysisUseBIPack();
        for (int i = 0; i < packs.length; i++) {
            if (iDInfo.isPackAvailableForDesign(packs[i].getName())) {
                bis.add(packs[i]);
            }
        }
        return bis.toArray(new BIBusiPack[bis.size()]);
    }

    @Override
    public JSONArray asJsonWithPackageCount(BIDesignSessionIDInfo iDInfo) throws JSONException {
        JSONArray ja = new JSONArray();
        BIBusiPack[] packs = getAllAnalysisUseBIPack();
        for (int i = 0; i < packs.length; i++) {
            if (!iDInfo.isPackAvailableForDesign(packs[i].getName())) {
                continue;
            }
            ja.put(packs[i].asJsonWithTableCount());
        }

        return ja;
    }

    /**
     * Lists the analysis groups with only their visible packs, then each visible pack that no
     * group mentions as a title-only entry. For example, say the visible packs are A, B and C, and
     * group G holds A and X, where X is hidden. The result is {title G, content [A with its short
     * pinyin]}, then {title B}, then {title C}. A group with no visible packs still appears with
     * empty content.
     */
    @Override
    public JSONArray asJsonWithPackageGroupCount(BIDesignSessionIDInfo iDInfo) throws JSONException {
        JSONArray ja = new JSONArray();
        List<String> pNames = new ArrayList<String>();
        BIBusiPack[] packs = getAllAnalysisUseBIPack();
        for (int i = 0; i < packs.length; i++) {
            if (!iDInfo.isPackAvailableForDesign(packs[i].getName())) {
                continue;
            }
            pNames.add(packs[i].getName());
        }

        Iterator iterator = analysisUsePackGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = new JSONObject();
            Map.Entry set = (Map.Entry) iterator.next();
            String key = (String) set.getKey();
            ArrayList<String> content = (ArrayList<String>) set.getValue();
            JSONArray contents = new JSONArray();
            for (int i = 0; i < content.size(); i++) {
                if (!iDInfo.isPackAvailableForDesign(content.get(i))) {
                    continue;
                }
                String shortName = PinyinHelper.getShortPinyin(content.get(i));
                contents.put(new JSONObject().put("package_name", content.get(i)).put("py", shortName));
                // Removes the first match from pNames so that grouped packs are not listed again
                // as loose entries.
                for (int j = 0; j < pNames.size(); j++) {
                    if (ComparatorUtils.equals(pNames.get(j), content.get(i))) {
                        pNames.remove(j);
                        break;
                    }
                }
            }
            jsonObject.put("title", key);
            jsonObject.put("content", contents);
            ja.put(jsonObject);
        }
        for (int i = 0; i < pNames.size(); i++) {
            ja.put(new JSONObject().put("title", pNames.get(i)));
        }
        return ja;
    }

    /**
     * Returns the latest groups unfiltered, ordered by the pinyin comparator of the map.
     */
    @Override
    public JSONArray asJsonWithPackageGroup() throws JSONException {
        JSONArray ja = new JSONArray();
        Iterator iterator = lastestedPackGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = new JSONObject();
            Map.Entry set = (Map.Entry) iterator.next();
            String key = (String) set.getKey();
            ArrayList<String> content = (ArrayList<String>) set.getValue();
            jsonObject.put("title", key);
            jsonObject.put("content", content);
            ja.put(jsonObject);
        }
        return ja;
    }

    /**
     * Covers every latest pack with its table count and applies no session filter.
     */
    @Override
    public JSONArray asJsonWithPackageCount() throws JSONException {
        JSONArray ja = new JSONArray();
        BIBusiPack[] packs = lastestedPacks;
        for (int i = 0; i < packs.length; i++) {
            ja.put(packs[i].asJsonWithTableCount());
        }

        return ja;
    }

    @Override
    public BIBusiPack getAnalysisUsePackByName(BIDesignSessionIDInfo iDInfo, String name) {
        for (int i = 0; i < analysisUsePacks.length; i++) {
            if (!iDInfo.isPackAvailableForDesign(analysisUsePacks[i].getName())) {
                continue;
            }

            if (ComparatorUtils.equals(analysisUsePacks[i].getName(), name)) {
                return analysisUsePacks[i];
            }
        }

        return null;
    }

    @Override
    public BIBusiPack getFinalVersionOfPackByName(String name) {
        return getPackByName(name, lastestedPacks);
    }

    /**
     * Does nothing when no latest pack has the name.
     */
    @Override
    public void updatePackByName(String name, JSONArray ja) throws Exception {
        synchronized (manager) {
            BIBusiPack pack = getPackByName(name, lastestedPacks);
            if (pack != null) {
                pack.updateTablesByJSONArray(ja);
            }
        }
    }

    @Override
    public void savePackInforByName(String name, JSONArray ja) throws Exception {
        synchronized (manager) {
            BIBusiPack pack = getFinalVersionOfPackByName(name);
            if (pack != null) {
                pack.updateTablesByJSONArrayWithoutGenerateCube(ja);
            }
        }
    }

    /**
     * Adds the table to the named latest pack. An unknown pack name is ignored.
     */
    @Override
    public void addATable2PackByName(String name, BITableKey tableKey) throws JSONException {
        synchronized (manager) {
            BIBusiPack pack = getFinalVersionOfPackByName(name);
            if (pack != null) {
                pack.insertATableWithoutGenerateCube(tableKey);
            }
        }
    }

    @Override
    public void removeTableFromBusiPackByTableName(String busiPackName, String connection, String schema, String tableName) throws JSONException {
        synchronized (manager) {
            BIBusiPack pack = getFinalVersionOfPackByName(busiPackName);
            if (pack != null) {
                pack.removeTableByTableName(connection, schema, tableName);
                BIDataSourceManager.getInstance().removeMD5Table(connection, schema);
            }
        }
    }

    /**
     * Clears every single-table action of the old instance before replacing it, so the old
     * instance's actions are not left alongside the new ones. Then it reads the file into a fresh
     * instance. When that file lacks a "lastest" section, copy4old seeds the latest packs from the
     * analysis snapshot.
     */
    public static void envChanged() {
        if (manager != null) {
            Iterator iterator = manager.single_table_update.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry set = (Map.Entry) iterator.next();
                SingleTableUpdateAction value = (SingleTableUpdateAction) set.getValue();
                if (value != null) {
                    value.clear();
                }
            }
        }
        manager = new BIBusiPackManager();
        manager.readXMLFile();
        if (manager.lastestedPacks == null) {
            manager.copy4old();
        }
    }

    // 专门针对如果lastestedPacks为空的时候，我们需要让lastestedPacks和analysisUsePacks（新create出来的引用对象）一模一样
    private void copy4old() {
        // Each latest pack is a clone of the matching analysis pack. If cloning is refused, an
        // empty pack with the same name takes its place. The result is saved at once, and write
        // errors are swallowed.
        synchronized (manager) {
            int len = analysisUsePacks.length;
            lastestedPacks = new BIBusiPack[len];

            for (int i = 0; i < len; i++) {
                try {
                    lastestedPacks[i] = (BIBusiPack) analysisUsePacks[i].clone();
                } catch (CloneNotSupportedException e) {
                    lastestedPacks[i] = new BIBusiPack();
                    lastestedPacks[i].setName(analysisUsePacks[i].getName());
                }
            }
            try {
                FRContext.getCurrentEnv().writeResource(manager);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Copies the latest groups into a new pinyin-ordered map. The name lists themselves are the
     * same objects, so later in-place edits such as renameGroupPackName also show in the returned
     * map.
     */
    @Override
    public Map<String, ArrayList<String>> getCurrentPackageGroup4Generating() {
        synchronized (manager) {
            Map<String, ArrayList<String>> packageGroup = new TreeMap<String, ArrayList<String>>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return PinyinHelper.getShortPinyin(o1).compareTo(PinyinHelper.getShortPinyin(o2));
                }
            });
            Iterator iterator = lastestedPackGroup.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry set = (Map.Entry) iterator.next();
                ArrayList<String> value = (ArrayList<String>) set.getValue();
                packageGroup.put((String) set.getKey(), value);
            }
            return packageGroup;
        }
    }

    /**
     * Refreshes the fields of every table in every latest pack, except those under the
     * "__FR_BI_MINING__" connection key, before cloning. The refresh therefore changes the latest
     * packs themselves, not only the returned copies. When cloning is refused, the copy is an
     * empty pack with the same name.
     */
    @Override
    public BIBusiPack[] getCurrentPackage4Generating() {
        synchronized (manager) {
            final int len = lastestedPacks.length;
            BIBusiPack[] packs = new BIBusiPack[len];
            for (int i = 0; i < len; i++) {
                Iterator iterator = lastestedPacks[i].getConnectionIterator();
                while (iterator.hasNext()) {
                    Map.Entry set = (Map.Entry) iterator.next();
                    if (ComparatorUtils.equals(set.getKey(), "__FR_BI_MINING__")) {
                        continue;
                    }
                    BIAbstractBusiTable[] tables = (BIAbstractBusiTable[]) set.getValue();
                    for (int j = 0; j < tables.length; j++) {
                        tables[j].refreshFields();
                    }
                }
                try {
                    packs[i] = (BIBusiPack) lastestedPacks[i].clone();
                } catch (CloneNotSupportedException e) {
                    packs[i] = new BIBusiPack();
                    packs[i].setName(lastestedPacks[i].getName());
                }
            }
            return packs;
        }
    }

    @Override
    public BIBusiPack[] getAllAnalysisUseBIPack() {
        return this.analysisUsePacks;
    }

    public Map<String, ArrayList<String>> getAllAnalysisUseBIGroupPack() {
        return this.analysisUsePackGroup;
    }

    /**
     * A null pack array yields an empty array, and a name may appear several times in names
     * without effect.
     */
    private static BIBusiPack[] removeFromPackByNames(String[] names, BIBusiPack[] packs) {
        List<BIBusiPack> list = new ArrayList<BIBusiPack>();
        if (packs != null) {
            for (int i = 0; i < packs.length; i++) {
                if (ArrayUtils.indexOf(names, packs[i].getName()) < 0) {
                    list.add(packs[i]);
                }
            }
        }
        return list.toArray(new BIBusiPack[list.size()]);
    }

    /**
     * Compares with ComparatorUtils.equals and returns the first match, or null when none is
     * found.
     */
    private static BIBusiPack getPackByName(String name, BIBusiPack[] packs) {
        for (int i = 0; i < packs.length; i++) {
            if (ComparatorUtils.equals(packs[i].getName(), name)) {
                return packs[i];
            }
        }
        return null;
    }

    @Override
    public boolean hasMiningPack() {
        return getPackByName(MININGPACKNAME, lastestedPacks) != null;
    }

    @Override
    public JSONObject search4keywordAsJsonByConnection(String keyword, String pack, String type, String connName) throws JSONException {
        keyword = keyword.toUpperCase();
        List<String> ts = new ArrayList<String>();

        BIBusiPack[] packs = lastestedPacks;
        for (int i = 0; i < packs.length; i++) {
            BIBusiPack p = packs[i];
            if (StringUtils.isNotBlank(pack) && !ComparatorUtils.equals(p.getName(), pack)) {
                continue;
            }
            p.search4MatchedTableName4View(keyword, type, connName, ts);
        }
        return new JSONObject().put("tables", ts);
    }

    @Override
    public JSONObject search4keywordAsJson(BIDesignSessionIDInfo iDInfo, String keyword, String pack, String type, String connName) throws JSONException {
        keyword = keyword.toUpperCase();
        List<String> ts = new ArrayList<String>();
        List<String> mains = new ArrayList<String>();
        List<String> matched_ts = new ArrayList<String>();
        JSONArray fields = new JSONArray();
        JSONArray matched_fields = new JSONArray();
        BIBusiPack[] packs = this.analysisUsePacks;
        for (int i = 0; i < packs.length; i++) {
            BIBusiPack p = packs[i];
            if (!iDInfo.isPackAvailableForDesign(p.getName())) {
                continue;
            }
            if (StringUtils.isNotBlank(pack) && !ComparatorUtils.equals(p.getName(), pack)) {
                continue;
            }
            p.search4MatchedTableName4ViewAndFieldName4View(iDInfo, keyword, type, connName, ts, mains, matched_ts, fields, matched_fields);
        }

        return new JSONObject().put("tables", ts).put("mainTables", mains).put("fields", fields).put("matchTables", matched_ts).put("matchFields", matched_fields);
    }

    @Override
    public JSONObject searchMainTable4keywordAsJson(BIDesignSessionIDInfo iDInfo, String keyword, String pack, String type, String connName) throws JSONException {
        List<String> po_tables = new ArrayList<String>();
        List<String> po_fields = new ArrayList<String>();
        List<String> dc_tables = new ArrayList<String>();
        List<String> dc_fields = new ArrayList<String>();

        return new JSONObject();
    }

    @Override
    public String fileName() {
        return "bi_busipack.xml";
    }

    /**
     * Two managers count as equal when their analysis pack arrays are equal. The latest packs,
     * groups and schedules are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BIBusiPackManager) && (ComparatorUtils.equals(this.analysisUsePacks, ((BIBusiPackManager) obj).analysisUsePacks));
    }

    /**
     * Reads the "used" section. BIBusiPack children become the analysis packs, and each group
     * child becomes an entry of name lists, with "" as the default name. Groups are put into the
     * existing map, so a repeated group name keeps the last list read.
     */
    private void readUsedXML(final XMLableReader nchild) {
        final List<BIBusiPack> list = new ArrayList<BIBusiPack>();
        nchild.readXMLObject(new XMLReadable() {
            @Override
            public void readXML(XMLableReader chi) {
                if (chi.isChildNode()) {
                    if (ComparatorUtils.equals(chi.getTagName(), "BIBusiPack")) {
                        BIBusiPack pack = new BIBusiPack();
                        chi.readXMLObject(pack);
                        list.add(pack);
                    } else if (ComparatorUtils.equals(chi.getTagName(), "group")) {
                        String packageName = chi.getAttrAsString("name", "");
                        final ArrayList<String> packageGroup = new ArrayList<String>();
                        chi.readXMLObject(new XMLReadable() {
                            @Override
                            public void readXML(XMLableReader group) {
                                if (group.isChildNode()) {
                                    if (group.getTagName().equals("packName")) {
                                        String packageName = group.getAttrAsString("name", "");
                                        packageGroup.add(packageName);
                                    }
                                }
                            }
                        });
                        analysisUsePackGroup.put(packageName, packageGroup);
                    }
                }
            }
        });
        this.analysisUsePacks = list.toArray(new BIBusiPack[list.size()]);
    }

    /**
     * Mirrors readUsedXML for the "lastest" section. Groups go into the pinyin-ordered map, and
     * lastestedPacks is assigned even when the section is empty, which keeps copy4old from
     * running.
     */
    private void readLastestXML(final XMLableReader nchild) {
        final List<BIBusiPack> list = new ArrayList<BIBusiPack>();
        nchild.readXMLObject(new XMLReadable() {
            @Override
            public void readXML(XMLableReader chi) {
                if (chi.isChildNode()) {
                    if (ComparatorUtils.equals(chi.getTagName(), "BIBusiPack")) {
                        BIBusiPack pack = new BIBusiPack();
                        chi.readXMLObject(pack);
                        list.add(pack);
                    } else if (ComparatorUtils.equals(chi.getTagName(), "group")) {
                        String packageName = chi.getAttrAsString("name", "");
                        final ArrayList<String> packageGroup = new ArrayList<String>();
                        chi.readXMLObject(new XMLReadable() {
                            @Override
                            public void readXML(XMLableReader group) {
                                if (group.isChildNode()) {
                                    if (group.getTagName().equals("packName")) {
                                        String packageName = group.getAttrAsString("name", "");
                                        packageGroup.add(packageName);
                                    }
                                }
                            }
                        });
                        lastestedPackGroup.put(packageName, packageGroup);
                    }
                }
            }
        });
        this.lastestedPacks = list.toArray(new BIBusiPack[list.size()]);
    }

    /**
     * Appends to the existing list rather than replacing it, so entries from an "infor" tag and an
     * update_list section both end up in the schedule.
     */
    private void readUpdateListXML(final XMLableReader nchild) {
        final List<UpdateFrequery> list = new ArrayList<UpdateFrequery>();
        nchild.readXMLObject(new XMLReadable() {
            @Override
            public void readXML(XMLableReader chi) {
                if (chi.isChildNode()) {
                    if (ComparatorUtils.equals(chi.getTagName(), UpdateFrequery.XML_TAG)) {
                        UpdateFrequery pack = new UpdateFrequery();
                        chi.readXMLObject(pack);
                        list.add(pack);
                    }
                }
            }
        });
        this.updateList.addAll(list);
    }

    /**
     * Dispatches on each child tag of the root. The "infor" tag adds a single schedule entry from
     * its updatehour and frequency attributes, both defaulting to 0. The root tag's attributes
     * supply the cube path.
     */
    @Override
    public void readXML(XMLableReader reader) {
        if (reader.isChildNode()) {
            String tagName = reader.getTagName();
            if ("used".equals(tagName)) {
                readUsedXML(reader);
            } else if ("lastest".equals(tagName)) {
                readLastestXML(reader);
            } else if ("infor".equals(tagName)) {
                int hour = reader.getAttrAsInt("updatehour", 0);
                int frequery = reader.getAttrAsInt("frequency", 0);
                UpdateFrequery u = new UpdateFrequery(hour, frequery);
                this.updateList.add(u);
            } else if ("update_list".equals(tagName)) {
                readUpdateListXML(reader);
            } else if ("single_table_update".equals(tagName)) {
                final Map<BITableKey, SingleTableUpdateAction> temp = new HashMap<BITableKey, SingleTableUpdateAction>();
                reader.readXMLObject(new XMLReadable() {
                    @Override
                    public void readXML(XMLableReader reader) {
                        if (reader.isChildNode()) {
                            if (ComparatorUtils.equals(reader.getTagName(), "single_table_update_action")) {
                                SingleTableUpdateAction action = new SingleTableUpdateAction();
                                reader.readXMLObject(action);
                                // When the file holds several actions for one table key, only the
                                // first is scheduled. Later ones are dropped before scheduleStart,
                                // so they never start.
                                if (temp.containsKey(action.getTableKey())) {
                                    // 同一个表只保留第一个更新操作
                                    return;
                                }
                                action.scheduleStart();
                                temp.put(action.getTableKey(), action);
                            }
                        }
                    }
                });
                this.single_table_update.putAll(temp);
            }
        }

        if (reader.isAttr()) {
            if (XML_TAG.equals(reader.getTagName())) {
                cubePath = reader.getAttrAsString("cubepath", "");
            }
        }
    }

    /**
     * Writes the root with cubepath, then the "used" and "lastest" sections with groups before
     * packs, then update_list and single_table_update. Since "infor" is never written, an old
     * single entry is saved under update_list on the next write.
     */
    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.attr("cubepath", cubePath);
        writer.startTAG("used");
        Iterator iterator = analysisUsePackGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry set = (Map.Entry) iterator.next();
            writer.startTAG("group").attr("name", (String) set.getKey());
            ArrayList<String> value = (ArrayList<String>) set.getValue();
            for (int i = 0; i < value.size(); i++) {
                writer.startTAG("packName").attr("name",value.get(i));
                writer.end();
            }
            writer.end();
        }
        for (int i = 0; i < this.analysisUsePacks.length; i++) {
            analysisUsePacks[i].writeXML(writer);
        }
        writer.end();
        writer.startTAG("lastest");
        iterator = lastestedPackGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry set = (Map.Entry) iterator.next();
            writer.startTAG("group").attr("name", (String) set.getKey());
            ArrayList<String> value = (ArrayList<String>) set.getValue();
            for (int i = 0; i < value.size(); i++) {
                writer.startTAG("packName").attr("name",value.get(i));
                writer.end();
            }
            writer.end();
        }
        for (int i = 0; i < this.lastestedPacks.length; i++) {
            lastestedPacks[i].writeXML(writer);
        }
        writer.end();
        writer.startTAG("update_list");
        for (int i = 0; i < this.updateList.size(); i++) {
            updateList.get(i).writeXML(writer);
        }
        writer.end();

        writer.startTAG("single_table_update");
        Iterator<Map.Entry<BITableKey, SingleTableUpdateAction>> iter = this.single_table_update.entrySet().iterator();
        while (iter.hasNext()) {
            iter.next().getValue().writeXML(writer);
        }
        writer.end();

        writer.end();
    }

    /**
     * Tries the fixed prefix followed by 1, 2, 3 and so on against the latest pack names. For
     * example, if the names ending in 1 and 2 are taken, it returns the one ending in 3.
     */
    private String __createANameDifferentFromOthers() {
        String name = "业务包";
        int i = 1;
        while (true) {
            String tempName = name + i;
            if (getFinalVersionOfPackByName(tempName) == null) {
                return tempName;
            }
            i++;
        }
    }

    /**
     * Turns null into an empty array so that the length checks on analysisUsePacks never meet
     * null.
     */
    protected void setPacksJust4TestCase(BIBusiPack[] packs) {
        if (packs == null) {
            packs = new BIBusiPack[0];
        }
        this.analysisUsePacks = packs;
    }

    @Override
    public Iterator<UpdateFrequery> getUpdateFrequeryIterator() {
        return updateList.iterator();
    }

    @Override
    public String getCubePath() {
        // A stored path that is empty falls back to the environment path joined with the base cube
        // path constant.
        return StringUtils.isEmpty(cubePath) ?
                FRContext.getCurrentEnv().getPath() + BIBaseConstant.CUBEINDEX.BASEPATH : cubePath;
    }

    @Override
    public String checkCubePath(String path) {
        if (ComparatorUtils.equals(path, getCubePath())) {
            return getCubePath();
        }
        File f = new File(path);
        if (!f.exists()) {
            try {
                return f.mkdirs() ? f.getAbsolutePath() : StringUtils.EMPTY;
            } catch (Exception e) {
                return StringUtils.EMPTY;
            } finally {
                // 检查时创建的文件夹要删除
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        if (!f.isDirectory()) {
            return StringUtils.EMPTY;
        }
        String[] files = f.list();
        if (files.length > 0) {
            return StringUtils.EMPTY;
        }
        return f.getAbsolutePath();
    }

    @Override
    public void setCubePath(String cubePath) {
        this.cubePath = cubePath;
    }

    @Override
    public BIBusiPack[] getLastestedPackage() {
        return this.lastestedPacks;
    }
}
