// Stand-in for the host platform: the current resource env (folder from the system property bi.env, default "env") and the server log.
package com.fr.base;

import com.fr.general.FRLogger;
import com.fr.general.GeneralContext;
import com.fr.stable.file.XMLFileManagerProvider;
import com.fr.stable.xml.XMLPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FRContext {

    private static Env currentEnv;

    /**
     * The env on the folder named by the system property bi.env (default "env"), made when
     * missing. When the property has changed since the last call, the env moves to the new
     * folder and the env change listeners are told.
     */
    public static Env getCurrentEnv() {
        String path = new File(System.getProperty("bi.env", "env")).getAbsolutePath();
        boolean changed;
        Env env;
        synchronized (FRContext.class) {
            changed = currentEnv != null && !currentEnv.getPath().equals(path);
            if (currentEnv == null || changed) {
                new File(path).mkdirs();
                currentEnv = new LocalEnv(path);
            }
            env = currentEnv;
        }
        if (changed) {
            GeneralContext.fireEnvChanged();
        }
        return env;
    }

    public static FRLogger getLogger() {
        return FRLogger.getLogger();
    }

    private static class LocalEnv implements Env {

        private final String path;

        LocalEnv(String path) {
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }

        /**
         * Written beside the file, then put in its place: a failed write leaves the old file whole.
         */
        @Override
        public boolean writeResource(XMLFileManagerProvider manager) throws Exception {
            File file = new File(new File(path, "resources"), manager.fileName());
            file.getParentFile().mkdirs();
            File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
            XMLPrintWriter writer = new XMLPrintWriter(new OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8));
            try {
                manager.writeXML(writer);
            } finally {
                writer.close();
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        }
    }
}
