// Stand-in for the host platform: an object that reads itself from a JSON object.
package com.fr.json;

public interface JSONParser {

    void parseJSON(JSONObject jo) throws Exception;
}
