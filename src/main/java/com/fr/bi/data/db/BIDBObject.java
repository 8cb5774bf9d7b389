/*
 * Abstract base for database objects that produce JSON through JSONCreator.
 */
package com.fr.bi.data.db;

import com.fr.json.JSONCreator;

public abstract class BIDBObject implements JSONCreator {
}
