// Stand-in for the host platform's renderer: what every poly block holds (name, bounds on the sheet, layout attributes).
package com.fr.report.poly;

import com.fr.stable.unit.UnitRectangle;

import java.awt.Rectangle;
import java.io.Serializable;

public abstract class AbstractPolyBlock implements Cloneable, Serializable {
    private String blockName;
    private UnitRectangle bounds = new UnitRectangle(new Rectangle(), 96);
    private BlockAttr blockAttr = new BlockAttr();

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    /**
     * The live rectangle: callers change its width and height in place.
     */
    public UnitRectangle getBounds() {
        return bounds;
    }

    public void setBounds(UnitRectangle bounds) {
        this.bounds = bounds;
    }

    public BlockAttr getBlockAttr() {
        return blockAttr;
    }

    public void setBlockAttr(BlockAttr blockAttr) {
        this.blockAttr = blockAttr;
    }

    /**
     * Gives the target this block's name, attributes and a copy of its bounds.
     */
    public void copyBlockTo(AbstractPolyBlock target) {
        UnitRectangle rect = new UnitRectangle(new Rectangle(), 96);
        rect.x = bounds.x;
        rect.y = bounds.y;
        rect.width = bounds.width;
        rect.height = bounds.height;
        target.setBlockName(blockName);
        target.setBounds(rect);
        target.setBlockAttr(blockAttr);
    }
}
