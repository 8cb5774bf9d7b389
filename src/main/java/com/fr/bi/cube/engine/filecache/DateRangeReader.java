/*
 * Reads a date column stored as one long of epoch milliseconds per row, with Long.MIN_VALUE
 * marking a null date, and turns it into grouped row indexes. The constructor opens the value file
 * named by DateRangeWriter.groupFileName and loads the max and min that DateRangeWriter.save
 * wrote. Each groupBy method scans every row, skips rows in excludedRows and null dates, and gives
 * each distinct key a group id in first-seen order. It hands the ids to buildGroupIndexes, which
 * returns a TreeMap from key to GroupValueIndex. The reading methods must not be called after
 * clear, which drops the value reader.
 */
package com.fr.bi.cube.engine.filecache;

import com.fr.bi.cube.engine.BIEngineUtils;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.newio.NIOReader;
import com.fr.bi.cube.engine.newio.read.LongNIOReader;
import com.fr.bi.cube.engine.util.write.DateRangeWriter;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DateRangeReader implements NIOReader<Date> {
	/**
	 * Every TreeMap built here shares this comparator, so keys come out ordered by
	 * ComparatorUtils.compare rather than in first-seen order.
	 */
	private static final Comparator comparator = new NaturalComparator();
	private LongNIOReader valueReader;

	private String folder;

	private long rowCount = 0L;

	private String suffix;

	private long maxValue = 0L;

	private long minValue = 0L;

	/**
	 * Row numbers to leave out of every groupBy method; it may be null, in which case no row is
	 * skipped.
	 */
	private IntList excludedRows;


	public DateRangeReader(String folder, String suffix, long rowCount, IntList excludedRows) {
		this.folder = folder;
		this.suffix = suffix;
		this.rowCount = rowCount;
		this.excludedRows = excludedRows;
		File dateFile = new File(folder, DateRangeWriter.groupFileName(suffix, "_date"));
		this.valueReader = new LongNIOReader(dateFile);
		loadMinMax();
	}
	public IntList getExcludedRows() {
		return excludedRows;
	}

	/**
	 * Takes a zero-based month as Calendar.MONTH gives it: month 4 gives 4 / 3 + 1 = 2, and months
	 * 0 to 11 map to quarters 1 to 4.
	 */
	public static int quarterOf(int month) {
		return month / 3 + 1;
	}

	/**
	 * Integer division of the inclusive day span: days 1 to 7 give 7 / 7 + 1 = 2, and days 1 to 6
	 * give 6 / 7 + 1 = 1.
	 */
	public static int weeksBetween(int startDay, int endDay) {
		return (endDay - startDay + 1) / 7 + 1;
	}

	/**
	 * Adds the lengths of the preceding months of the quarter to the day.
	 */
	public static int dayOffset(int year, int month, int day) {
		// For month 5 and day 10, tMon is 2, so the loop adds the lengths returned for months 4
		// and 3 to 10; a month divisible by 3 returns the day unchanged.
		int tMon = month % 3;
		int offset = 0;
		for (int i = 0; i < tMon; i++) {
			month--;
			offset += DateUtils.getMonthMaxDays(year, month);
		}
		return offset + day;
	}

	// 加载导入后生成的最大最小日期
	private void loadMinMax() {
		List<String> maxMin = BIBaseUtils.readFileByLines(
				new File(folder, "index_"+suffix + "max_min_value" + ".fcube"));
		// With fewer than two lines in the file both bounds stay 0; the first line is the max and
		// the second the min, the order DateRangeWriter.writeMaxMin writes them in.
		if (maxMin.size() > 1) {
			this.maxValue = Long.parseLong(maxMin.get(0));
			this.minValue = Long.parseLong(maxMin.get(1));
		}

	}

	public void onClear() {
	}

	@Override
	public void clear() {
		// Setting valueReader to null makes a second clear harmless; onClear does nothing here and
		// runs on every clear.
		if (valueReader != null) {
			valueReader.clear();
			valueReader = null;
		}

		onClear();
	}

	public long getRawLong(long position) {
		return this.valueReader.get(position);
	}

	public TreeMap groupByYear() {
		// Excluded rows and null dates add -1, so groupIndex holds one entry per row. Group ids are
		// handed out in first-seen order.
		IntList groupIndex = new IntList((int) rowCount);
		LinkedHashMap map = new LinkedHashMap();
		for (int i = 0; i < rowCount; i++) {
			// 反删除
			if (excludedRows == null || !excludedRows.contain(i)) {
				long timeTemp = valueReader.get(i);
				if (timeTemp != Long.MIN_VALUE) {
					// Calendar.getInstance uses the default time zone and locale, so the year a
					// timestamp falls in follows the JVM default zone.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(timeTemp));
					int year = calendar.get(Calendar.YEAR);
					Integer yearInteger = new Integer(year);
					Integer index = (Integer) map.get(yearInteger);
					if (index == null) {
						index = new Integer(map.size());
						map.put(yearInteger, index);
					}
					groupIndex.add(index.intValue());
				}else{
					groupIndex.add(-1);
				}
			}else{
				groupIndex.add(-1);
			}
		}
		return buildGroupIndexes(map, groupIndex);
	}

	private TreeMap buildGroupIndexes(LinkedHashMap map, IntList groupIndex) {
		// No row passed the exclusion and null checks, so an empty map is returned without
		// building any index.
		if (map.size() <= 0) {
			return new TreeMap(comparator);
		}
		GroupValueIndex[] gvis = BIEngineUtils.createGroupVauleIndexBySimpleIndex(map.size(), groupIndex, rowCount);
		// The per-row id list is no longer needed once the indexes are built.
		groupIndex.clear();
		TreeMap tree = new TreeMap(comparator);
		Set<Map.Entry<Object, Integer>> set = map.entrySet();
		// Each key gets the index at its group id: for quarters seen as 3, 1, 3 the map holds 3 to
		// 0 and 1 to 1, the rows get ids 0, 1, 0, and the tree lists quarter 1 first.
		for (Map.Entry<Object, Integer> entry : set) {
			GroupValueIndex newGvi = gvis[entry.getValue()];
			tree.put(entry.getKey(), newGvi);
		}
		return tree;
	}

	public TreeMap groupByQuarter() {
		IntList groupIndex = new IntList((int) rowCount);
		LinkedHashMap map = new LinkedHashMap();
		for (int i = 0; i < rowCount; i++) {

			// 反删除
			if (excludedRows == null || !excludedRows.contain(i)) {
				long timeTemp = valueReader.get(i);
				if (timeTemp != Long.MIN_VALUE) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(timeTemp));
					int month = calendar.get(Calendar.MONTH);
					int quarter = quarterOf(month);
					Integer quarterInteger = new Integer(quarter);
					Integer index = (Integer) map.get(quarterInteger);
					if (index == null) {
						index = new Integer(map.size());
						map.put(quarterInteger, index);
					}
					groupIndex.add(index.intValue());
				}else{
					groupIndex.add(-1);
				}
			}else{
				groupIndex.add(-1);
			}
		}
		return buildGroupIndexes(map, groupIndex);
	}

	public TreeMap groupByMonth() {
		IntList groupIndex = new IntList((int) rowCount);
		LinkedHashMap map = new LinkedHashMap();
		for (int i = 0; i < rowCount; i++) {
			// 反删除
			if (excludedRows == null || !excludedRows.contain(i)) {
				long timeTemp = valueReader.get(i);
				if (timeTemp != Long.MIN_VALUE) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(timeTemp));
					// Keys are zero-based Calendar.MONTH values, 0 to 11, not month numbers
					// counted from 1.
					int month = calendar.get(Calendar.MONTH);
					Integer monthInteger = new Integer(month);
					Integer index = (Integer) map.get(monthInteger);
					if (index == null) {
						index = new Integer(map.size());
						map.put(monthInteger, index);
					}
					groupIndex.add(index.intValue());
				}else{
					groupIndex.add(-1);
				}
			}else{
				groupIndex.add(-1);
			}
		}
		return buildGroupIndexes(map, groupIndex);
	}

	// type 0 selects the day of the month, any other type the day of the week
	private int getDatePart(Calendar calendar, int type) {
		switch (type) {
			case 0 :
				return calendar.get(Calendar.DAY_OF_MONTH);
			case 1 :
				return calendar.get(Calendar.DAY_OF_WEEK);
		}
		return getDatePart(calendar, 1);
	}

	public TreeMap groupByRawValue() {
		IntList groupIndex = new IntList((int)rowCount);
		LinkedHashMap map = new LinkedHashMap();
		for (int i = 0; i < rowCount; i++) {
			// 反删除
			if (excludedRows == null || !excludedRows.contain(i)) {
				long timeTemp = valueReader.get(i);

				if (timeTemp != Long.MIN_VALUE) {
					// Groups by the exact millisecond value, so two times on the same day form
					// separate groups.
					Long longRawValue = timeTemp;
					Integer index = (Integer) map.get(longRawValue);
					if (index == null) {
						index = new Integer(map.size());
						map.put(longRawValue, index);
					}
					groupIndex.add(index.intValue());
				}else{
					groupIndex.add(-1);
				}
			}else{
				groupIndex.add(-1);
			}
		}
		return buildGroupIndexes(map, groupIndex);
	}

	public TreeMap[] groupByDateParts() {
		// Slot 0 groups by day of month and slot 1 by Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for
		// Saturday; the value file is scanned once per slot.
		TreeMap[] results = new TreeMap[2];
		int c = results.length;
		for (int k = 0; k < c; k++) {
			IntList groupIndex = new IntList((int) rowCount);
			LinkedHashMap map = new LinkedHashMap();
			for (int i = 0; i < rowCount; i++) {
				// 反删除
				if (excludedRows == null || !excludedRows.contain(i)) {
					long timeTemp = valueReader.get(i);
					if (timeTemp != Long.MIN_VALUE) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date(timeTemp));
						int part = getDatePart(calendar, k);
						Integer partInteger = new Integer(part);
						Integer index = (Integer) map.get(partInteger);
						if (index == null) {
							index = new Integer(map.size());
							map.put(partInteger, index);
						}
						groupIndex.add(index.intValue());
					}
					else{
						groupIndex.add(-1);
					}
				}else{
					groupIndex.add(-1);
				}
			}
			results[k] = buildGroupIndexes(map, groupIndex);
		}
		return results;
	}

	public long getMaxValue() {
		return this.maxValue;
	}

	public long getMinValue() {
		return this.minValue;
	}

	public long getCount() {
		return this.rowCount;
	}

	@Override
	public Date get(long rowNumber) {
		// Long.MIN_VALUE is the marker DateRangeWriter.add writes for a null date.
		long v = valueReader.get(rowNumber);
		return v==Long.MIN_VALUE? null :new Date(v);
	}
	/**
	 * Unlike the groupBy methods this does not consult excludedRows, so an excluded row with a
	 * null date is included; the list holds row numbers, not group ids.
	 */
	public GroupValueIndex getNullIndex(){
		IntList groupIndex = new IntList((int) rowCount);
		for (int i = 0; i < rowCount; i++) {
			long timeTemp = valueReader.get(i);
			if (timeTemp == Long.MIN_VALUE) {
				
				groupIndex.add(i);
			}
		}
		return LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, groupIndex.toArray());
	
	}
	/**
	 * Serializable, since a TreeMap can only be serialized when its comparator is.
	 */
	private static class NaturalComparator implements Comparator,Serializable {
		private static final long serialVersionUID = -2049844145598456538L;
		@Override
		public int compare(Object v1, Object v2) {
			return ComparatorUtils.compare(v1, v2);
		}
	}
}
