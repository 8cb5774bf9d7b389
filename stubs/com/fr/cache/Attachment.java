// Stand-in for the host platform: an uploaded file (id, type, name, bytes).
package com.fr.cache;

import java.io.Serializable;

public class Attachment implements Serializable {

    private final String id;
    private final String type;
    private final String filename;
    private final byte[] bytes;

    public Attachment(String id, String type, String filename, byte[] bytes) {
        this.id = id;
        this.type = type;
        this.filename = filename;
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** The file name, trimmed. */
    public String getFilename() {
        return filename == null ? null : filename.trim();
    }
}
