// Stand-in for the host platform: a data connection that opens JDBC connections.
package com.fr.data.impl;

public interface Connection {

    java.sql.Connection createConnection() throws Exception;

    String getDriver();

    /**
     * With getNewCharsetName, the charsets callers re-encode SQL and text between; blank for none.
     */
    String getOriginalCharsetName();

    String getNewCharsetName();
}
