/*
 * Base class for report dimensions. parseJSON reads the sort type, sort target, source column and
 * an optional result filter, and parseDimension picks the concrete subclass from the JSON "type".
 * Subclasses turn the column into cube keys through createColumnKey and createGeneratingColumnKey,
 * and keep their own grouping behind setGroup. The filter decides, through showNode, which result
 * nodes are shown. getUsedTargets lists the target names that the filter and the sort target refer
 * to. equals and hashCode cover sort type, sort target, column and filter on top of the parent's
 * fields.
 */
package com.fr.bi.report.data.dimension;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.BITargetAndDimension;
import com.fr.bi.report.data.dimension.filter.GeneralResultFilter;
import com.fr.bi.report.data.dimension.filter.ResultFilter;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BIDimension extends BITargetAndDimension {
    /**
     * Source column, set from "statistics_element". It stays null if that key is absent, which
     * makes hasAccessablePrivilege return false.
     */
    protected BIDataColumn column;
    private int sortType;
    /**
     * Name of the target used for sorting, or null when the JSON gives none.
     */
    private String sort_target;

    protected ResultFilter filter;
    
    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        // Keys missing from the JSON leave current values untouched, so sortType stays 0 unless
        // set.
        if (jo.has("sort")) {
            JSONObject sj = jo.getJSONObject("sort");
            if (sj.has("type")) {
                sortType = sj.getInt("type");
            }
            if (sj.has("sort_target")) {
                sort_target = sj.getString("sort_target");
            }
        }
        if (jo.has("statistics_element")) {
            column = new BIDataColumn();
            column.parseJSON(jo.getJSONObject("statistics_element"));
        }
        if (jo.has("result_filter")) {
            filter = GeneralResultFilter.parseFilter(jo.getJSONObject("result_filter"));
        }
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getSortType() {
        return sortType;
    }

    public String getSortTarget() {
        return sort_target;
    }

     
        /**
         * Null stays null; other values use their own toString. BIDateDimension overrides this to
         * format DateKey values by group.
         */
        public String toString(Object o) {
        if (o == null) {
            return null;
        }
        return o.toString();
    }

    public static BIDimension parseDimension(JSONObject jo, long userId) throws Exception {
        BIDimension dimension = null;
        if (jo.has("type")) {
            // Type 0 maps to number, 1 to string and 3 to date. Any other type, or no "type" key,
            // returns null without parsing.
            switch (jo.getInt("type")) {
                case 0:
                    dimension = new BINumberDimension();
                    break;
                case 1:
                    dimension = new BIStringDimension();
                    break;
                case 3:
                    dimension = new BIDateDimension();
                    break;
                default:
                    break;
            }
            if (dimension != null) {
                dimension.parseJSON(jo, userId);
            }
        }
        return dimension;
    }

    public abstract ColumnKey createColumnKey(BIDataColumn convertColumn);

    public abstract ColumnKey createGeneratingColumnKey(BIDataColumn convertColumn);

    /**
     * Passes values through unchanged; BIDateDimension converts DateKey values here instead.
     */
    public Object toFilterObject(Object object) {

        return object;
    }


    public abstract void setGroup(Object obj);


    public boolean hasAccessablePrivilege(BIDesignSessionIDInfo sessionIDInfo) {
        // Access requires a column, so a dimension without one is always denied.
        return column != null && column.hasPackageAccessiblePrivilege(sessionIDInfo);
    }

    public BIDataColumn getColumn() {
        return column;
    }

    /**
     * Filter targets come first, then the sort target. A name used by both appears twice because
     * the list is not deduplicated.
     */
    public List<String> getUsedTargets() {
        List<String> usedTargets = new ArrayList<String>();
        if (filter != null) {
            usedTargets.addAll(filter.getUsedTargets());
        }
        usedTargets = usedTargets == null ? new ArrayList<String>() : usedTargets;
        if (sort_target != null) {
            usedTargets.add(sort_target);
        }
        return usedTargets;
    }

    /**
     * With no filter, every node is shown.
     */
    public boolean showNode(Node node, Map<String, TargetGettingKey> keyMap) {
        if (filter != null) {
            return filter.showNode(this, node, keyMap);
        }
        return true;
    }

    public boolean hasFilter() {
        return filter != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BIDimension)) return false;
        if (!super.equals(o)) return false;

        BIDimension that = (BIDimension) o;

        if (sortType != that.sortType) return false;
        if (column != null ? !column.equals(that.column) : that.column != null) return false;
        if (filter != null ? !filter.equals(that.filter) : that.filter != null) return false;
        if (sort_target != null ? !sort_target.equals(that.sort_target) : that.sort_target != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sortType;
        result = 31 * result + (sort_target != null ? sort_target.hashCode() : 0);
        result = 31 * result + (column != null ? column.hashCode() : 0);
        result = 31 * result + (filter != null ? filter.hashCode() : 0);
        return result;
    }
}
