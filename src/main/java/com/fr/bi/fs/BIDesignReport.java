/*
 * Binds one BIDesignSetting to a file path so the env's resource writer and readXMLFile can save
 * and load it. readXML and writeXML only hand off to the setting. readXMLFile resolves the path
 * from fileName, so setFileName has to be called before it.
 */
package com.fr.bi.fs;

import com.fr.base.BaseXMLUtils;
import com.fr.base.FRContext;
import com.fr.stable.file.XMLFileManagerProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.File;
import java.io.FileInputStream;

/**
 * A report file (.fbi) under the env's resources folder holding one BIDesignSetting.
 */
public class BIDesignReport implements XMLFileManagerProvider {
    private BIDesignSetting setting;
    private String fileName;

    public BIDesignReport(BIDesignSetting setting) {
        this.setting = setting;
    }

    /**
     * The file's path relative to the resources folder.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String fileName() {
        return fileName;
    }

    @Override
    public boolean readXMLFile() {
        // The file name is resolved under <env path>/resources, the same folder BIReportOutput
        // writes to.
        File file = new File(new File(FRContext.getCurrentEnv().getPath(), "resources"), fileName);
        if (!file.exists()) {
            return false;
        }
        try {
            // Any read or parse failure is logged and returns false, the same as a missing file,
            // so callers can't tell the two apart.
            BaseXMLUtils.readXMLFile(new FileInputStream(file), setting);
            return true;
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void readXML(XMLableReader reader) {
        setting.readXML(reader);
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        setting.writeXML(writer);
    }
}
