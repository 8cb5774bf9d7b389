// Stand-in for the host platform: an object that writes itself as a JSON object.
package com.fr.json;

public interface JSONCreator {

    JSONObject createJSON() throws Exception;
}
