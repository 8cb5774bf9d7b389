// Stand-in for the host platform's renderer: a result book of analysis (poly) sheets.
package com.fr.main.workbook;

public interface AnalyWorkBook extends ResultWorkBook {
}
