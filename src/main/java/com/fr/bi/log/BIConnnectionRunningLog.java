/*
 * Marks a connection log as in progress, so isRunning returns true and the JSON form adds the
 * completion percent after the fields built by the parent class.
 */
package com.fr.bi.log;

import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.json.JSONObject;

public class BIConnnectionRunningLog extends BIConnectionCorrectLog {
	private static final long serialVersionUID = -7315492231510709459L;

	private int percent;

	public BIConnnectionRunningLog(ColumnFieldKey ck, long lastRunTime, int percent) {
		super(ck,lastRunTime);
		this.percent = percent;
	}

	public BIConnnectionRunningLog() {
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = super.createJSON();
		jo.put("percent", percent);
		return jo;
	}

	@Override
	public boolean isRunning(){
		return true;
	}
}
