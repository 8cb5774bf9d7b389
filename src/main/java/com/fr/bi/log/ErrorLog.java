/*
 * Marks logs that BILogManager reports under errors instead of normal entries.
 */
package com.fr.bi.log;

import com.fr.json.JSONCreator;

public interface ErrorLog extends JSONCreator {
}
