package com.fr.bi.cube.engine;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.data.BITableKey;

import java.util.Iterator;

public interface BICubeManager {

    public Iterator<String> getPackageNameIterator(BITableKey tableKey);


    /**
     * In CubeManager a status of 1 is what isCubeGenerating reports as generating.
     */
    public byte getStatue();

    public void setStatue(byte statue);

    /**
     * 更新线程是否正在等待
     * @return 是否在等待
     */
    public boolean isWaiting();

    /**
     * CubeManager runs this on every environment change and then drops its current instance.
     */
    public void envChanged();

    public void resetCubeGenerationHour();


    public void generateCubes();

    public boolean isCubeGenerating();

    /**
     * 清理掉cube不使用的临时文件
     */
    public void deleteTempFolder();

    /**
     * 判断版本是否符合BI模块的需求
     * @param isAutoWorking 是否自动更新
     * @param versionNumber 版本号
     * @param updates 更新包列表
     */
    public boolean checkVersion(boolean isAutoWorking, String versionNumber, String oldVersionNumber, String updateId, String service_id, String serverAppName, BIBusiPack[] updates);

    public boolean addTask(CubeTask task);

    /**
     * What the current or last run generates: its packs and relations.
     */
    public CubeGeneratingObjects getGeneratringObject();
}
