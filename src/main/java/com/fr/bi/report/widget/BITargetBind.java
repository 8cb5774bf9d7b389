/*
 * Builds row-selection indexes over a cube table that carry linkage and drill selections from
 * report widgets into the widget being computed. Each public create method looks up the design
 * session, starts from the table's show-all index, then walks a base widget's drill lists and
 * narrows the index by each dimension-to-value map through the private filterIndex or
 * filterIndex4Dimension helpers. Dimension names are resolved against a summary widget, and each
 * value becomes a date, number-group or string filter according to its column key type.
 * createFilterIndex also ANDs in the bound target's own filter and then follows the bound widget's
 * own bind, with a per-thread set of followed widget names stopping cycles. The bound widget and
 * target names come from a constructor or from parseJSON.
 */
package com.fr.bi.report.widget;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.cube.engine.store.NumberColumnKey;
import com.fr.bi.cube.engine.store.StringColumnKey;
import com.fr.bi.cube.engine.store.filter.FilterDimensionForDrill;
import com.fr.bi.data.BITableKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.BITargetAndDimension;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.date.DateKeyTargetFilterValue;
import com.fr.bi.report.data.filter.value.string.StringINFilterValue;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.filter.ColumnFieldFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.json.JSONParser;
import com.fr.web.core.SessionDealWith;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 当前用来传递联动信息
 */
public class BITargetBind implements JSONParser {
	/**
	 * Looked up in the session's report to find the widget this bind points at; together with
	 * bind_target_name it is all that equals and hashCode compare.
	 */
	private String bind_widget_name;
	/**
	 * Matched against the bound widget's targets in createFilterIndex; the first target with this
	 * name is used.
	 */
	private String bind_target_name;

	/**
	 * Widget whose drill lists the createDrillFilterIndex methods read; createFilterIndex and
	 * createFilterIndexForDimension take their own base widget argument instead. It stays null
	 * after the two-name constructor, so the field-based methods need one of the other
	 * constructors.
	 */
	private BIAbstractWidget base_widget;

	/**
	 * Names of the widgets whose binds are being followed on this thread by createFilterIndex.
	 */
	private static final ThreadLocal<Set<String>> FOLLOWED_WIDGETS = new ThreadLocal<Set<String>>();


	/**
	 * Both names start null, so such binds compare equal to each other until parseJSON fills the
	 * names in.
	 */
	public BITargetBind(BIAbstractWidget base_widget) {
		this.base_widget = base_widget;
	}

	/**
	 * With no base widget, only createFilterIndex and createFilterIndexForDimension, which take
	 * one as an argument, can run on this bind.
	 */
	public BITargetBind(String bind_widget_name, String bind_target_name) {
		this.bind_widget_name = bind_widget_name;
		this.bind_target_name = bind_target_name;
	}

	public BITargetBind(BIAbstractWidget base_widget, String bind_widget_name,
			String bind_target_name) {
		this.base_widget = base_widget;
		this.bind_widget_name = bind_widget_name;
		this.bind_target_name = bind_target_name;
	}

	public String getBind_widget_name() {
		return bind_widget_name;
	}

	public String getBind_target_name() {
		return bind_target_name;
	}

	public BIAbstractWidget getBase_widget() {
		return base_widget;
	}

	/**
	 * Two binds are equal when both names match, a null name matching only null; base_widget plays
	 * no part, so binds held by different widgets that name the same target compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BITargetBind biTargetBind = (BITargetBind) o;

		if (bind_target_name != null ? !ComparatorUtils.equals(bind_target_name, biTargetBind.bind_target_name) : biTargetBind.bind_target_name != null)
			return false;
		if (bind_widget_name != null ? !ComparatorUtils.equals(bind_widget_name, biTargetBind.bind_widget_name) : biTargetBind.bind_widget_name != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the two names as equals compares them: both null gives 0, and a null widget
		// name with target name t gives 31 * 0 + t.hashCode().
		int result = bind_widget_name != null ? bind_widget_name.hashCode() : 0;
		result = 31 * result + (bind_target_name != null ? bind_target_name.hashCode() : 0);
		return result;
	}

	/**
	 * 能从JSON中读取当前的widget的BITargetBind对象
	 *
	 * @param jo
	 * @throws Exception
	 */
	@Override
	public void parseJSON(JSONObject jo) throws Exception {

            //新的名称
        if (jo.has("name_of_widget")) {
            this.bind_widget_name = jo.getString("name_of_widget");
        }
        //新的名称
        if (jo.has("name_of_target")) {
            this.bind_target_name = jo.getString("name_of_target");
        }

		// Read after the name_of_* keys, so when an object holds both spellings, widget_name and
		// target_name win; a key absent from the object leaves the current field untouched.
		if (jo.has("widget_name")) {
			this.bind_widget_name = jo.getString("widget_name");
		}

		if (jo.has("target_name")) {
			this.bind_target_name = jo.getString("target_name");
		}
	}

    /**
     * Narrows totalIndex by each dimension-name/value pair in valueMap, skipping names that match
     * none of the widget's dimensions. Unlike filterIndex4Dimension it uses the dimension's column
     * key without cloning it, does not check for a relation path to tableKey, and makes no
     * privilege check. Each built index is ANDed into totalIndex, or becomes totalIndex when it is
     * null.
     */
    private GroupValueIndex filterIndex4NoneTarget(BITableKey tableKey, Map valueMap, BISumaryWidget widget, GroupValueIndex totalIndex){
        BIDimension[] dimensions = widget.getDimensions();

        Iterator dIt = valueMap.entrySet().iterator();
        while (dIt.hasNext()){
            Map.Entry ck_value = (Map.Entry)dIt.next();
            String dimension_name = (String)ck_value.getKey();
            BIDimension tmp_dimension = CubeEngineUtils.findDimensionByName(dimension_name,dimensions);
            //找不到对应的维度时跳过
            if(tmp_dimension == null)
                continue;
            ColumnKey ck = tmp_dimension.createColumnKey(null);
            Object value = ck_value.getValue();
            // A date value arrives either as a JSON form of a DateKey or as a string that the date
            // column key parses; the single key is put in a set so the date filter keeps rows in
            // that date group.
            if(ck instanceof DateColumnKey){
                DateKey dateKey = new DateKey();
                if(value instanceof JSONObject){
                    try {
                        dateKey.parseJSON((JSONObject)value);
                    } catch (Exception ignore) {
                    }
                } else {
                    dateKey = ((DateColumnKey)ck).getDateValueFromString((String) value);
                }
                Set<DateKey> dateSet = new HashSet<DateKey>();
                dateSet.add(dateKey);
                GroupValueIndex filterIndex = new DateKeyTargetFilterValue(((DateColumnKey)ck).getGroupDate(), dateSet).createFilterIndex(ck, tableKey.createKey());
                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            } else if(ck instanceof NumberColumnKey) {
                // An ungrouped number column gets a one-value group built from the value, parsing
                // non-Number values as doubles; a grouped column maps the value's text to one of
                // its own groups.
                NumberGroup ng = ((NumberColumnKey)ck).getGroup();
                NumberGroup.GroupInfo groupInfo = null;
                if (ng == null){
                    if(value != null){
                        Number tmp = null;
                        if(value instanceof Number){
                            tmp = (Number)value;
                        } else {
                            try {
                                tmp = new Double(Double.parseDouble(value.toString()));
                            } catch (Exception e) {
                                FRContext.getLogger().error(e.getMessage(), e);
                                continue;
                            }
                        }
                        groupInfo = NumberGroup.GroupInfo.createOneValueGroup(tmp);
                    }
                } else {
                    if(value != null){
                        groupInfo = ((NumberColumnKey)ck).getGroupInfo(value.toString());
                    }
                }

                if (groupInfo == null){
                    continue;
                }
                BITableKey tmp_btk = tableKey.createKey();
                //获取表
                CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tmp_btk);
                // The grouped map is built with only the one-value group for ungrouped columns, or
                // with all of the column's groups otherwise, and the rows for the chosen group are
                // taken by its name.
                GroupValueIndex filterIndex = (GroupValueIndex)cubeTable.createGroupedMap(ck.getRelationList(tmp_btk), ck.getColumnIndex(cubeTable), ng == null ? new NumberGroup.GroupInfo[]{groupInfo} : ng.getGroups(), 0).get(groupInfo.getName());

                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            } else if(ck instanceof StringColumnKey) {
                // The string is expanded by the column key into a value set, and rows matching any
                // value in it are kept.
                Set<Object> filterValues = ((StringColumnKey)ck).createFilterValueSet((String)value);
                GroupValueIndex filterIndex = new StringINFilterValue(filterValues).createFilterIndex(ck, tableKey.createKey());

                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            }
        }
        return totalIndex;
    }

    /**
     * 生成联动索引
     */
    public GroupValueIndex createDrillFilterIndex4NoneTarget(BITableKey tableKey, String sessionId) {
        // A missing session is treated as lacking privilege, so no index is built without one.
        BIDesignSessionIDInfo session = (BIDesignSessionIDInfo)SessionDealWith.getSessionIDInfor(sessionId);
        if (session == null) {
            throw new NoneAccessablePrivilegeException();
        }
        CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tableKey);
        // Every row the table shows is the start; each drill map can only narrow it.
        GroupValueIndex totalIndex = cubeTable.getAllShowIndex();
        // The base widget itself supplies the dimensions, so it must be a BISumaryWidget or this
        // cast throws ClassCastException.
        BISumaryWidget tmp_wiget = (BISumaryWidget)base_widget;
        // Every self-drill entry is applied, whatever widget name it carries.
        for(int i = 0; i < base_widget.getFilter4SelfDrillList().size(); i++){
            FilterDimensionForDrill filter = base_widget.getFilter4SelfDrillList().get(i).filter4Drill;
            Map valueMap = new HashMap();
            // A null drill filter leaves valueMap as an empty map, which narrows nothing; a filter
            // whose dimension map is null is skipped outright.
            if(filter != null){
                //正常进行联动
                valueMap = filter.getDimensionMap();
            }
            if(valueMap == null){
                //不进行联动
                continue;
            } else {
                // The helper receives totalIndex and returns it already narrowed; andIndexes then
                // combines that result with the running index.
                totalIndex = CubeEngineUtils.andIndexes(totalIndex, filterIndex4Dimension(tableKey, valueMap, tmp_wiget, totalIndex));
            }
        }

        return totalIndex;
    }

    /**
     * Narrows the show-all index by the base widget's drill and self-drill entries that name the
     * base widget itself, resolving dimensions through the given dimension target. Column keys of
     * the target's own filters are collected first so filterIndex can skip drill values on those
     * fields.
     */
    public GroupValueIndex createDrillFilterIndex(BITableKey tableKey, BIDimensionTarget targetBind, String sessionId){
        BIDesignSessionIDInfo session = (BIDesignSessionIDInfo)SessionDealWith.getSessionIDInfor(sessionId);
        if (session == null) {
            throw new NoneAccessablePrivilegeException();
        }
        CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tableKey);
        GroupValueIndex totalIndex = cubeTable.getAllShowIndex();
        BISumaryWidget tmp_wiget = (BISumaryWidget)base_widget;
        BITargetAndDimension targetBindOfWidget = targetBind;
        BIDimensionTarget bt = (BIDimensionTarget)targetBindOfWidget;
        Map<String, TargetFilter> para_set = new HashMap<String, TargetFilter>();
        // createParaSet fills para_set with the target's filters; only ColumnFieldFilter entries
        // contribute column keys to the skip set.
        bt.createParaSet(para_set);
        HashSet<ColumnKey> keys = new HashSet<ColumnKey>();
        for(TargetFilter t  : para_set.values()){
            if(t instanceof ColumnFieldFilter){
                keys.add(((ColumnFieldFilter)t).getCk());
            }
        }

        // Normal drill entries are applied first, then self-drill entries, both into one running
        // index and both only when their widgetName equals the base widget's name.
        for(int i = 0; i < base_widget.getFilter4DrillList().size(); i++){
            if(ComparatorUtils.equals(base_widget.getFilter4DrillList().get(i).widgetName, tmp_wiget.getWidgetName())){
                FilterDimensionForDrill filter = base_widget.getFilter4DrillList().get(i).filter4Drill;
                Map valueMap = new HashMap();
                if(filter != null){
                    //正常进行联动
                    valueMap = filter.getDimensionMap();
                }
                if(valueMap == null){
                    //不进行联动
                    continue;
                } else {
                    totalIndex = filterIndex(tableKey, session, valueMap, tmp_wiget, bt, keys, totalIndex);
                }
            }
        }

        for(int i = 0; i < base_widget.getFilter4SelfDrillList().size(); i++){
            if(ComparatorUtils.equals(base_widget.getFilter4SelfDrillList().get(i).widgetName, tmp_wiget.getWidgetName())){
                FilterDimensionForDrill filter = base_widget.getFilter4SelfDrillList().get(i).filter4Drill;
                Map valueMap = new HashMap();
                if(filter != null){
                    //正常进行联动
                    valueMap = filter.getDimensionMap();
                }
                if(valueMap == null){
                    //不进行联动
                    continue;
                } else {
                    totalIndex = filterIndex(tableKey, session, valueMap, tmp_wiget, bt, keys, totalIndex);
                }
            }
        }

        return totalIndex;
    }

    /**
     * Applies every drill and then every self-drill map of the base widget, with no widget-name
     * filter, resolving dimension names against the bound widget rather than the base widget.
     */
    public GroupValueIndex createDrillFilterIndex4Dimension(BITableKey tableKey, String sessionId) {
        BIDesignSessionIDInfo session = (BIDesignSessionIDInfo)SessionDealWith.getSessionIDInfor(sessionId);
        if (session == null) {
            throw new NoneAccessablePrivilegeException();
        }
        CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tableKey);
        GroupValueIndex totalIndex = cubeTable.getAllShowIndex();
        // The widget named by bind_widget_name supplies the dimensions; a widget of another type
        // makes this cast throw.
        BISumaryWidget tmp_wiget = (BISumaryWidget)session.getBIReport().getWidgetByName(bind_widget_name);
        for(int i = 0; i < base_widget.getFilter4DrillList().size(); i++){
            FilterDimensionForDrill filter = base_widget.getFilter4DrillList().get(i).filter4Drill;
            Map valueMap = new HashMap();
            if(filter != null){
                //正常进行联动
                valueMap = filter.getDimensionMap();
            }
            if(valueMap == null){
                //不进行联动
                continue;
            } else {
                totalIndex = filterIndex4Dimension(tableKey, valueMap, tmp_wiget, totalIndex);
            }
        }

        for(int i = 0; i < base_widget.getFilter4SelfDrillList().size(); i++){
            FilterDimensionForDrill filter = base_widget.getFilter4SelfDrillList().get(i).filter4Drill;
            Map valueMap = new HashMap();
            if(filter != null){
                //正常进行联动
                valueMap = filter.getDimensionMap();
            }
            if(valueMap == null){
                //不进行联动
                continue;
            } else {
                totalIndex = filterIndex4Dimension(tableKey, valueMap, tmp_wiget, totalIndex);
            }
        }

        return totalIndex;
    }

    /**
     * Narrows totalIndex by each name/value pair of valueMap in map iteration order. A name is
     * matched to one of the widget's dimensions, checked for access in the session and turned into
     * a column key through the target; pairs whose field is in keys or whose column has no
     * relation path to tableKey are skipped. The rest become a date, number or string filter index
     * ANDed into totalIndex.
     */
    private GroupValueIndex filterIndex(BITableKey tableKey, BIDesignSessionIDInfo session, Map valueMap, BISumaryWidget widget, BIDimensionTarget targetBind, HashSet<ColumnKey> keys, GroupValueIndex totalIndex){
        BIDimension[] dimensions = widget.getDimensions();

        Iterator dIt = valueMap.entrySet().iterator();
        while (dIt.hasNext()){
            Map.Entry ck_value = (Map.Entry)dIt.next();
            String dimension_name = (String)ck_value.getKey();
            BIDimension tmp_dimension = CubeEngineUtils.findDimensionByName(dimension_name,dimensions);
            //找不到对应的维度时跳过
            if(tmp_dimension == null)
                continue;
            // An inaccessible dimension aborts the whole computation with an exception instead of
            // being skipped.
            if(!targetBind.hasAccessablePrivilege(tmp_dimension, session)){
                throw new NoneAccessablePrivilegeException();
            }
            // The key comes from the target rather than from the dimension alone, which is where
            // this helper differs from filterIndex4Dimension.
            ColumnKey ck = (ColumnKey)targetBind.createColumnKey(tmp_dimension).clone();

            // fieldEquals compares by field, so a drill value on any field the target already
            // filters on is dropped even when the key objects differ.
            boolean exist = false;
            for(ColumnKey ckTmp : keys){
                if(ckTmp.fieldEquals(ck)){
                    //已经存在同样的字段，暂时不做联动
                    exist = true;
                }
            }
            if(exist){
                continue;
            }
            Object value = ck_value.getValue();


            if(ck.getRelationList(tableKey) == null){
                //无效关联，不去做这种联动
                continue;
            }
            // The date is either read from a JSON DateKey or parsed from a string by the date
            // column key, then wrapped in a one-element set for the date filter.
            if(ck instanceof DateColumnKey){
                DateKey dateKey = new DateKey();
                if(value instanceof JSONObject){
                    try {
                        dateKey.parseJSON((JSONObject)value);
                    } catch (Exception ignore) {
                    }
                } else {
                    dateKey = ((DateColumnKey)ck).getDateValueFromString((String) value);
                }
                Set<DateKey> dateSet = new HashSet<DateKey>();
                dateSet.add(dateKey);
                GroupValueIndex filterIndex = new DateKeyTargetFilterValue(((DateColumnKey)ck).getGroupDate(), dateSet).createFilterIndex(ck, tableKey.createKey());
                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            } else if(ck instanceof NumberColumnKey) {
                // For an ungrouped column a Number is used as is and other values are parsed: "12"
                // becomes 12.0 and gets a one-value group, while "abc" fails to parse, is logged
                // and the pair is skipped. A grouped column maps the value's text to one of its
                // groups. A null value or no matching group leaves totalIndex unchanged.
                NumberGroup ng = ((NumberColumnKey)ck).getGroup();
                NumberGroup.GroupInfo groupInfo = null;
                if (ng == null){
                    if(value != null){
                        Number tmp = null;
                        if(value instanceof Number){
                            tmp = (Number)value;
                        } else {
                            try {
                                tmp = new Double(Double.parseDouble(value.toString()));
                            } catch (Exception e) {
                                FRContext.getLogger().error(e.getMessage(), e);
                                continue;
                            }
                        }
                        groupInfo = NumberGroup.GroupInfo.createOneValueGroup(tmp);
                    }
                } else {
                    if(value != null){
                        groupInfo = ((NumberColumnKey)ck).getGroupInfo(value.toString());
                    }
                }

                if (groupInfo == null){
                    continue;
                }
                BITableKey tmp_btk = tableKey.createKey();
                //获取表
                CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tmp_btk);
                // createGroupedMap groups the column's rows along the relation path to tableKey by
                // the given groups, and the result is looked up by the chosen group's name.
                GroupValueIndex filterIndex = (GroupValueIndex)cubeTable.createGroupedMap(ck.getRelationList(tmp_btk), ck.getColumnIndex(cubeTable), ng == null ? new NumberGroup.GroupInfo[]{groupInfo} : ng.getGroups(), 0).get(groupInfo.getName());

                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            } else if(ck instanceof StringColumnKey) {
                // The string value is expanded by the column key into a set, and an IN filter
                // keeps rows equal to any member.
                Set<Object> filterValues = ((StringColumnKey)ck).createFilterValueSet((String)value);
                GroupValueIndex filterIndex = new StringINFilterValue(filterValues).createFilterIndex(ck, tableKey.createKey());

                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            }
        }
        return totalIndex;
    }

    /**
     * 生成联动索引
     *
     * @param base_widget 上下文环境的wiget
     */
    public GroupValueIndex createFilterIndex(BITableKey tableKey, String sessionId, BIAbstractWidget base_widget) {
        // As in the other create methods, an unknown session id ends the call with
        // NoneAccessablePrivilegeException.
        BIDesignSessionIDInfo session = (BIDesignSessionIDInfo)SessionDealWith.getSessionIDInfor(sessionId);
        if (session == null) {
            throw new NoneAccessablePrivilegeException();
        }
        CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tableKey);
        // Every early return below hands back this unfiltered show-all index.
        GroupValueIndex totalIndex = cubeTable.getAllShowIndex();
        BIWidget tmp_wiget = session.getBIReport().getWidgetByName(bind_widget_name);
        // A missing bound widget, or one that is not a summary widget, contributes no narrowing.
        if(!(tmp_wiget instanceof BISumaryWidget)){
            return totalIndex;
        }
        BISumaryWidget sw = (BISumaryWidget)tmp_wiget;
        BITargetAndDimension targetBindOfWidget = null;
        BISumaryTarget[] targets = sw.getTargets();
        // Targets are scanned in order and the first whose name equals bind_target_name is kept.
        for(int i = 0, size = targets.length; i < size; i++){
            if (ComparatorUtils.equals(targets[i].getName(), bind_target_name)){
                targetBindOfWidget = targets[i];
                break;
            }
        }
        if (targetBindOfWidget == null){
            return totalIndex;
        } else {
            // Only a dimension target carries linkage; any other target kind returns the
            // unfiltered index.
            if(targetBindOfWidget instanceof BIDimensionTarget){
                BIDimensionTarget bt = (BIDimensionTarget)targetBindOfWidget;
                Map<String, TargetFilter> para_set = new HashMap<String, TargetFilter>();
                bt.createParaSet(para_set);
                // Column keys of the target's ColumnFieldFilter parameters form the skip set
                // handed to filterIndex.
                HashSet<ColumnKey> keys = new HashSet<ColumnKey>();
                for(TargetFilter t  : para_set.values()){
                    if(t instanceof ColumnFieldFilter){
                        keys.add(((ColumnFieldFilter)t).getCk());
                    }
                }

                // base_widget here is the parameter, which shadows the field; only entries naming
                // the bound widget are applied, drill list first, then self-drill list.
                for(int i = 0; i < base_widget.getFilter4DrillList().size(); i++){
                    if(ComparatorUtils.equals(base_widget.getFilter4DrillList().get(i).widgetName, sw.getWidgetName())){
                        FilterDimensionForDrill filter = base_widget.getFilter4DrillList().get(i).filter4Drill;
                        Map valueMap = new HashMap();
                        if(filter != null){
                            //正常进行联动
                            valueMap = filter.getDimensionMap();
                        }
                        if(valueMap == null){
                            //不进行联动
                            continue;
                        } else {
                            totalIndex = filterIndex(tableKey, session, valueMap, sw, bt, keys, totalIndex);
                        }
                    }
                }

                for(int i = 0; i < base_widget.getFilter4SelfDrillList().size(); i++){
                    if(ComparatorUtils.equals(base_widget.getFilter4SelfDrillList().get(i).widgetName, sw.getWidgetName())){
                        FilterDimensionForDrill filter = base_widget.getFilter4SelfDrillList().get(i).filter4Drill;
                        Map valueMap = new HashMap();
                        if(filter != null){
                            //正常进行联动
                            valueMap = filter.getDimensionMap();
                        }
                        if(valueMap == null){
                            //不进行联动
                            continue;
                        } else {
                            totalIndex = filterIndex(tableKey, session, valueMap, sw, bt, keys, totalIndex);
                        }
                    }
                }
                // The bound target's own filter is ANDed in after all drill selections.
                final TargetFilter tf = bt.getTargetFilter();

                if(tf != null){
                    GroupValueIndex index = tf.createFilterIndex(tableKey.createKey());

                    if(totalIndex == null){
                        totalIndex = index;
                    } else {
                        totalIndex = totalIndex.AND(index);
                    }
                }

                // The bound widget's own bind is followed recursively with the same base widget,
                // and its result is ANDed in. A bind that names the same widget as this one, or a
                // widget already followed in this chain, is not followed.
                final BITargetBind target_bind = sw.getTargetBind();

                if(target_bind != null && !ComparatorUtils.equals(target_bind.getBind_widget_name(), bind_widget_name)){
                    // Example: this bind names B, B binds to C and C binds back to B. The
                    // outermost call creates the set and adds B, then follows C; C's call adds C,
                    // finds that its bind names B, which is already in the set, and stops.
                    Set<String> followed = FOLLOWED_WIDGETS.get();
                    boolean outermost = followed == null;
                    if(outermost){
                        followed = new HashSet<String>();
                        FOLLOWED_WIDGETS.set(followed);
                    }
                    followed.add(bind_widget_name);
                    try {
                        if(!followed.contains(target_bind.getBind_widget_name())){
                            GroupValueIndex index = target_bind.createFilterIndex(tableKey, sessionId, base_widget);

                            if(totalIndex == null){
                                totalIndex = index;
                            } else {
                                totalIndex = totalIndex.AND(index);
                            }
                        }
                    } finally {
                        // Only the call that created the set removes it, so nested calls share one
                        // set and the thread holds none afterwards, even when an exception
                        // escapes.
                        if(outermost){
                            FOLLOWED_WIDGETS.remove();
                        }
                    }
                }


                return totalIndex;
            } else {
                return totalIndex;
            }
        }
    }


    /**
     * Works like filterIndex without a target: the column key is a clone of the matched
     * dimension's own key, there is no privilege check and no field skip set, and unknown
     * dimension names or keys with no relation path to tableKey are skipped.
     */
    private GroupValueIndex filterIndex4Dimension(BITableKey tableKey, Map valueMap, BISumaryWidget widget, GroupValueIndex totalIndex){
        BIDimension[] dimensions = widget.getDimensions();

        Iterator dIt = valueMap.entrySet().iterator();
        while (dIt.hasNext()){
            Map.Entry ck_value = (Map.Entry)dIt.next();
            String dimension_name = (String)ck_value.getKey();
            BIDimension tmp_dimension = CubeEngineUtils.findDimensionByName(dimension_name,dimensions);
            //找不到对应的维度时跳过
            if(tmp_dimension == null)
                continue;
            // The clone comes from the dimension's column key made with a null argument, not from
            // any target.
            ColumnKey ck = (ColumnKey)tmp_dimension.createColumnKey(null).clone();

            Object value = ck_value.getValue();


            if(ck.getRelationList(tableKey) == null){
                //无效关联，不去做这种联动
                continue;
            }
            // Date values come as JSON DateKeys or as strings parsed by the column key, and the
            // one key forms the set the date filter matches.
            if(ck instanceof DateColumnKey){
                DateKey dateKey = new DateKey();
                if(value instanceof JSONObject){
                    try {
                        dateKey.parseJSON((JSONObject)value);
                    } catch (Exception ignore) {
                    }
                } else {
                    dateKey = ((DateColumnKey)ck).getDateValueFromString((String) value);
                }
                Set<DateKey> dateSet = new HashSet<DateKey>();
                dateSet.add(dateKey);
                GroupValueIndex filterIndex = new DateKeyTargetFilterValue(((DateColumnKey)ck).getGroupDate(), dateSet).createFilterIndex(ck, tableKey.createKey());
                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            } else if(ck instanceof NumberColumnKey) {
                // An ungrouped number column turns the value into a one-value group, logging and
                // skipping values that do not parse as doubles; a grouped column picks its group
                // from the value's text.
                NumberGroup ng = ((NumberColumnKey)ck).getGroup();
                NumberGroup.GroupInfo groupInfo = null;
                if (ng == null){
                    if(value != null){
                        Number tmp = null;
                        if(value instanceof Number){
                            tmp = (Number)value;
                        } else {
                            try {
                                tmp = new Double(Double.parseDouble(value.toString()));
                            } catch (Exception e) {
                                FRContext.getLogger().error(e.getMessage(), e);
                                continue;
                            }
                        }
                        groupInfo = NumberGroup.GroupInfo.createOneValueGroup(tmp);
                    }
                } else {
                    if(value != null){
                        groupInfo = ((NumberColumnKey)ck).getGroupInfo(value.toString());
                    }
                }

                if (groupInfo == null){
                    continue;
                }
                BITableKey tmp_btk = tableKey.createKey();
                //获取表
                CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tmp_btk);
                // The grouped map is restricted to the needed groups, and the rows for the
                // selected group are fetched by name.
                GroupValueIndex filterIndex = (GroupValueIndex)cubeTable.createGroupedMap(ck.getRelationList(tmp_btk), ck.getColumnIndex(cubeTable), ng == null ? new NumberGroup.GroupInfo[]{groupInfo} : ng.getGroups(), 0).get(groupInfo.getName());

                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            } else if(ck instanceof StringColumnKey) {
                // String values are expanded into a set and matched with an IN filter.
                Set<Object> filterValues = ((StringColumnKey)ck).createFilterValueSet((String)value);
                GroupValueIndex filterIndex = new StringINFilterValue(filterValues).createFilterIndex(ck, tableKey.createKey());

                if (totalIndex == null){
                    totalIndex = filterIndex;
                } else {
                    totalIndex = totalIndex.AND(filterIndex);
                }
            }
        }
        return totalIndex;
    }

    /**
     * 生成联动索引
     */
    public GroupValueIndex createFilterIndexForDimension(BITableKey tableKey, String sessionId, BIAbstractWidget base_widget) {
        // A missing session is rejected before any table is loaded.
        BIDesignSessionIDInfo session = (BIDesignSessionIDInfo)SessionDealWith.getSessionIDInfor(sessionId);
        if (session == null) {
            throw new NoneAccessablePrivilegeException();
        }
        // The table is looked up with tableKey.createKey() here, while the helpers below still
        // receive tableKey itself.
        CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(tableKey.createKey());
        GroupValueIndex totalIndex = cubeTable.getAllShowIndex();
        // The bound widget is resolved from the session's report; anything other than a summary
        // widget returns the show-all index unfiltered.
        BIWidget tmp_wiget = session.getBIReport().getWidgetByName(bind_widget_name);
        if(!(tmp_wiget instanceof BISumaryWidget)){
            return totalIndex;
        }
        BISumaryWidget sw = (BISumaryWidget)tmp_wiget;
        sw.getTargets();

        // Applies base_widget's drill and then self-drill maps naming the bound widget through
        // filterIndex4Dimension, so no target, privilege check or field skip set is involved.
        for(int i = 0; i < base_widget.getFilter4DrillList().size(); i++){
            if(ComparatorUtils.equals(base_widget.getFilter4DrillList().get(i).widgetName, sw.getWidgetName())){
                FilterDimensionForDrill filter = base_widget.getFilter4DrillList().get(i).filter4Drill;
                Map valueMap = new HashMap();
                if(filter != null){
                    //正常进行联动
                    valueMap = filter.getDimensionMap();
                }
                if(valueMap == null){
                    //不进行联动
                    continue;
                } else {
                    // filterIndex4Dimension is handed totalIndex and returns it narrowed;
                    // andIndexes then combines that result with the running index.
                    totalIndex = CubeEngineUtils.andIndexes(totalIndex, filterIndex4Dimension(tableKey, valueMap, sw, totalIndex));
                }
            }
        }

        for(int i = 0; i < base_widget.getFilter4SelfDrillList().size(); i++){
            if(ComparatorUtils.equals(base_widget.getFilter4SelfDrillList().get(i).widgetName, sw.getWidgetName())){
                FilterDimensionForDrill filter = base_widget.getFilter4SelfDrillList().get(i).filter4Drill;
                Map valueMap = new HashMap();
                if(filter != null){
                    //正常进行联动
                    valueMap = filter.getDimensionMap();
                }
                if(valueMap == null){
                    //不进行联动
                    continue;
                } else {
                    totalIndex = CubeEngineUtils.andIndexes(totalIndex, filterIndex4Dimension(tableKey, valueMap, sw, totalIndex));
                }
            }
        }
        // The bound widget's own bind is followed through createFilterIndex, whose per-thread set
        // guards the later hops; unlike createFilterIndex, a bind naming the same widget is also
        // followed here.
        final BITargetBind target_bind = sw.getTargetBind();

        if(target_bind != null){
            GroupValueIndex index = target_bind.createFilterIndex(tableKey, sessionId, base_widget);

            if(totalIndex == null){
                totalIndex = index;
            } else {
                totalIndex = totalIndex.AND(index);
            }
        }


        return totalIndex;
    }

}
