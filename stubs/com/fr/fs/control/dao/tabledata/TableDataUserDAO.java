// Stand-in for the host platform: the user store kind that reads users from a table data set (not used here).
package com.fr.fs.control.dao.tabledata;

public abstract class TableDataUserDAO {
}
