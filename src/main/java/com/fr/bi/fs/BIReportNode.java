/*
 * Serializable record of a saved analysis report: its owner, name, description, file path and last
 * change time. createJSONConfig turns it into the entry a report list displays.
 */
package com.fr.bi.fs;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * A saved analysis report as the platform's report store keeps it. The report itself is the file
 * at reportPath, under the env's resources folder.
 */
public class BIReportNode implements Serializable {
    private static final long serialVersionUID = 4853298815626409172L;

    /**
     * Stays -1 until a store assigns an id; BIReportOutput saves the node once before naming its
     * file <id>.fbi, so the file name uses the assigned id.
     */
    private long id = -1;
    private long userId;
    private String reportName;
    private String description;
    private String reportPath;
    private Date lastModifyTime;

    public BIReportNode() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * "isMining" marks a mining report.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReportPath() {
        return reportPath;
    }

    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    /**
     * The node as the report lists show it.
     */
    public JSONObject createJSONConfig() throws JSONException {
        JSONObject jo = new JSONObject();
        // The name goes out twice, as text and as reportName, and the owner goes out as createBy.
        // hasChildren is always false, so a list shows each report as a leaf.
        jo.put("id", id).put("text", reportName).put("reportName", reportName).put("createBy", userId)
                .put("description", description).put("hasChildren", false);
        // A node with no time set leaves lastModifyTime out instead of writing null; otherwise the
        // time goes out as epoch milliseconds.
        if (lastModifyTime != null) {
            jo.put("lastModifyTime", lastModifyTime.getTime());
        }
        return jo;
    }
}
