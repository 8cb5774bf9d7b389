// Stand-in for the host platform: the in-memory store of uploaded files by id.
package com.fr.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentSource {

    private static final Map<String, Attachment> ATTACHMENTS = new ConcurrentHashMap<String, Attachment>();

    /** The attachment of that id, or null. */
    public static Attachment getAttachment(String id) {
        return id == null ? null : ATTACHMENTS.get(id);
    }

    public static void putAttachment(String id, Attachment attachment) {
        ATTACHMENTS.put(id, attachment);
    }
}
