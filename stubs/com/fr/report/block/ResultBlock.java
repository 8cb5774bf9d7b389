// Stand-in for the host platform's renderer: an executed block (its bounds on the sheet and the size its content takes).
package com.fr.report.block;

import com.fr.report.poly.BlockAttr;
import com.fr.stable.unit.UNIT;
import com.fr.stable.unit.UnitRectangle;

public interface ResultBlock {

    UnitRectangle getBounds();

    UNIT getEffectiveWidth();

    UNIT getEffectiveHeight();

    BlockAttr getBlockAttr();
}
