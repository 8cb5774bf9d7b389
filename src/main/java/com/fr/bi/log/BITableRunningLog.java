package com.fr.bi.log;

import com.fr.bi.data.BITableKey;
import com.fr.json.JSONObject;

/**
 * A table still being read or built: the time so far and the rows read.
 */
public class BITableRunningLog extends BITableLog {
	private static final long serialVersionUID = -1833957245934187373L;

	private long time;
	private int percent;

	public BITableRunningLog(BITableKey key, long time, int percent) {
		super(key);
		this.time = time;
		this.percent = percent;
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public long getTotalTime() {
		return time;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = super.createJSON();
		jo.put("percent", percent);
		return jo;
	}
}
