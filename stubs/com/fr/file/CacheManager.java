// Stand-in for the host platform: the folder for cache files, <env>/cache.
package com.fr.file;

import com.fr.base.FRContext;

import java.io.File;

public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * The cache folder of the current env, made when missing.
     */
    public File getCacheDirectory() {
        File dir = new File(FRContext.getCurrentEnv().getPath(), "cache");
        dir.mkdirs();
        return dir;
    }
}
