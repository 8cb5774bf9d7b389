// Stand-in for the host platform's renderer: a book of executed (result) reports.
package com.fr.main.workbook;

import com.fr.main.FineBook;
import com.fr.report.report.ResultReport;

public interface ResultWorkBook extends FineBook {

    ResultReport getReport(int index);

    ResultReport getResultReport(int index);

    void clearAllTableData();

    void removeReport(int index);
}
