/*
 * Workbook that runs its BI analysis. execute4BI first applies the session parameters to itself,
 * then passes itself and the same map to a BIAnalyWorkBookExecutor and returns that executor's
 * result.
 */
package com.fr.bi.main.impl;

import com.fr.bi.main.bianalysis.BIAnalyResultWorkBook;
import com.fr.bi.report.core.cal.sheetcalculator.BIAnalyWorkBookExecutor;
import com.fr.main.impl.WorkBook;

import java.util.Map;

public class BIWorkBook extends WorkBook {
	
	private static final long serialVersionUID = 6050973959387064499L;
	
	public BIAnalyResultWorkBook execute4BI(Map sessionIDInfor){
        // Runs before the executor is created, so the executor is built on the workbook with its
        // parameters already applied.
        this.apply4Parameters(sessionIDInfor);
        return new BIAnalyWorkBookExecutor(this, sessionIDInfor).execute();
    }

    /**
     * Equal only when the parent's equality holds and the other object is also a BIWorkBook.
     */
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof BIWorkBook);
    }
}
