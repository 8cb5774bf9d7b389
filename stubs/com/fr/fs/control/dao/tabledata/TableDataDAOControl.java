// Stand-in for the host platform: the data store kind that reads users from a table data set (not used here).
package com.fr.fs.control.dao.tabledata;

import com.fr.fs.control.dao.DAOControl;

public abstract class TableDataDAOControl implements DAOControl {
}
