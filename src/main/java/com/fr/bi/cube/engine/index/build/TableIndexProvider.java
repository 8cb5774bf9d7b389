package com.fr.bi.cube.engine.index.build;

import com.fr.bi.data.BITableDefine;

/**
 * Source of table indexes. The managers in this package log build failures and return null rather
 * than throwing.
 */
public interface TableIndexProvider {
    /**
     * 输入表定义，获得表索引
     *
     * @param key 表定义
     * @return 返回生成好的包含索引的表
     */
    CubeTable getTableIndex(BITableDefine key);

    /**
     * 输入表定义，获得表索引
     *
     * @param key 表定义
     * @return 返回生成好的包含索引的表
     */
    CubeTable getTableIndexByPath(BITableDefine key);

    /**
     * 释放全部的缓存Table
     */
    void releaseAll();


}
