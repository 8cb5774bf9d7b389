/*
 * Serves as the base for plain detail columns that carry an optional filter taken from the JSON
 * "conditions" entry, parsed only when that entry is an object and not an array. createFilterIndex
 * evaluates the filter against a base table and stores the result, and getFilterIndex returns the
 * stored index. That index is null until a call with a filter set. With no filter,
 * createFilterIndex just returns whatever is stored.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.BITargetAndDimension;
import com.fr.bi.report.data.target.filter.GeneralFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

public abstract class BIDimensionDetailTarget extends BITargetAndDimension {
    protected TargetFilter filter;

    /**
     * Transient cache of the last filter index, so it is not serialized.
     */
    protected transient GroupValueIndex filterIndex = null;

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("conditions")&& !(jo.get("conditions") instanceof JSONArray)) {
            this.filter = GeneralFilter.parseFilter(jo.getJSONObject("conditions"), userId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class check, so instances of different subclasses are never equal here;
        // only the filter takes part.
        if (o == null || getClass() != o.getClass()) return false;

        BIDimensionDetailTarget that = (BIDimensionDetailTarget) o;

        if (filter != null ? !ComparatorUtils.equals(filter, that.filter) : that.filter != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return filter != null ? filter.hashCode() : 0;
    }

    public TargetFilter getFilter() {
        return filter;
    }

    public GroupValueIndex getFilterIndex() {
        return filterIndex;
    }

    public GroupValueIndex createFilterIndex(BITableKey baseKey) {
        if (filter != null) {
            filterIndex = filter.createFilterIndex(baseKey);
        }
        return filterIndex;
    }
}
