// Stand-in for the host platform: an object that both writes and reads itself as JSON.
package com.fr.json;

public interface JSONTransform extends JSONCreator, JSONParser {
}
