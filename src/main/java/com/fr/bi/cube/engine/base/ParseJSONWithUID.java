package com.fr.bi.cube.engine.base;

import com.fr.json.JSONObject;

/**
 * 根据用户id解析json
 */
public interface ParseJSONWithUID {

	/**
	 * The user id lets parsing depend on that user's rights.
	 */
	void parseJSON(JSONObject jo, long userId) throws Exception;
}
