/*
 * Contract for the component that keeps business packages and package groups, persisted through
 * the XMLFileManagerProvider it extends. Its operations cover creating, renaming, updating and
 * removing packages and groups by name, and per-user availability and filter values. They also
 * produce JSON views of packages and group counts, search for tables by keyword, and manage update
 * frequencies and the cube storage path. Package state is exposed as three snapshots: for
 * generation, latest, and analysis use. Each snapshot pairs a package array with a group map.
 */
package com.fr.bi.aconfig;

import com.fr.bi.aconfig.singletable.SingleTableUpdateAction;
import com.fr.bi.data.BITableKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.file.XMLFileManagerProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BIBusiPackManagerInterface extends XMLFileManagerProvider {
    SingleTableUpdateAction getSingleTableUpdateAction(BITableKey key);

    void setSingleTableUpdateAction(SingleTableUpdateAction singleTableUpdateAction);

    JSONArray createUpdateFrequeryJSONArray() throws Exception;

    void parseUpdateFrequeryHour(JSONArray ja) throws Exception;

    void finishGenerateCubes();

    /**
     * Takes the user id as a String, while loadAllAvailablePackages and
     * getUserFilterValuesIterator take it as a long.
     */
    String addAnEmptyPack(String userId);

    void updatePackGroup(JSONArray attr) throws Exception;

    String addMiningPack();

    boolean hasAvailableAnalysisPacks();

    String renameBusiPack(String from, String to);

    void removePackagesByNames(String[] packNames);

    void removePackageGroupByNames(String[] packedGroup);

    Set<String> loadAllAvailablePackages(long userId) throws Exception;

    /**
     * The caller supplies the allowed set, which has the same Set<String> type that
     * loadAllAvailablePackages returns. Each entry pairs a String key with a list of JSONObject
     * values.
     */
    Iterator<Map.Entry<String, List<JSONObject>>> getUserFilterValuesIterator(long userId, Set<String> allowedSet) throws Exception;

    BIBusiPack[] getAllUserAviableBIPack(BIDesignSessionIDInfo session);

    JSONArray asJsonWithPackageCount(BIDesignSessionIDInfo session) throws JSONException;

    JSONArray asJsonWithPackageGroupCount(BIDesignSessionIDInfo session) throws JSONException;

    JSONArray asJsonWithPackageGroup() throws JSONException;

    JSONArray asJsonWithPackageCount() throws JSONException;

    BIBusiPack getAnalysisUsePackByName(BIDesignSessionIDInfo session, String name);

    BIBusiPack getFinalVersionOfPackByName(String name);

    void updatePackByName(String name, JSONArray attributes) throws Exception;

    void savePackInforByName(String name, JSONArray attributes) throws Exception;

    void addATable2PackByName(String packageName, BITableKey key) throws JSONException;

    void removeTableFromBusiPackByTableName(String packName, String schemaName, String tableName, String dbLink) throws JSONException;

    /**
     * This array and getCurrentPackageGroup4Generating form the generation snapshot. The lastested
     * and analysis-use getters below form the other two pairs.
     */
    BIBusiPack[] getCurrentPackage4Generating();

    BIBusiPack[] getLastestedPackage();

    /**
     * Group maps have the same Map<String, ArrayList<String>> shape as BIBusiPackGroup's
     * groupPacks field.
     */
    Map<String, ArrayList<String>> getCurrentPackageGroup4Generating();

    BIBusiPack[] getAllAnalysisUseBIPack();

    Map<String, ArrayList<String>> getLastestedPackGroup();

    Map<String, ArrayList<String>> getAnalysisUsePackGroup();

    boolean hasMiningPack();

    JSONObject search4keywordAsJsonByConnection(String connectionName, String schemaName, String dblink, String regex) throws JSONException;

    JSONObject search4keywordAsJson(BIDesignSessionIDInfo session, String busiPackName, String packageName, String selectTable, String regex) throws JSONException;

    JSONObject searchMainTable4keywordAsJson(BIDesignSessionIDInfo session, String busiPackName, String packageName, String packageTableName, String regex) throws JSONException;

    Iterator<UpdateFrequery> getUpdateFrequeryIterator();

    String getCubePath();

    void setCubePath(String path);

    /**
     * Returns a String rather than a boolean, so callers receive a textual result for the checked
     * path.
     */
    String checkCubePath(String path);

}
