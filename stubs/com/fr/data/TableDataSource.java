// Stand-in for the host platform: the named data sets of a report (type only).
package com.fr.data;

public interface TableDataSource {
}
