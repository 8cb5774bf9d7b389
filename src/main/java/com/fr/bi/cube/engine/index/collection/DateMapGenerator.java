/*
 * Builds, for one date column, sorted maps from date-group keys to row-index sets, and row-index
 * sets for date ranges. It works from per-year, per-season, per-month and per-day group maps plus
 * the column's null index, row count and date bounds. createMap looks up an LRU cache keyed by the
 * group request. On a miss it seeds a map with an empty DateKey mapped to allShowIndex, and merge
 * then splits every entry by one date part at a time. Each split runs as a Caller task that ANDs
 * the parent and child indexes and writes into one shared map under its lock.
 * createGroupValueIndex ORs and ANDs whole years, months and single days to cover an arbitrary
 * range.
 */
package com.fr.bi.cube.engine.index.collection;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.filecache.DateRangeReader;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.base.LRUWithKHashMap;
import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.store.DateGetGroupKey;
import com.fr.general.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DateMapGenerator implements Serializable, NeedRelease {
    private static final long serialVersionUID = -2624487765981837617L;
    /**
     * Capacity passed to the LRU cache of built group maps held in groupMap.
     */
    private static final int CACHE_SIZE = 16;
    /**
     * Months per year, used as the exclusive upper bound when month keys run from 0 to 11.
     */
    private static final long MONTHCOUNT = 12l;
    private IntReadGroupMap yearMap;
    private IntReadGroupMap seasonMap;
    private IntReadGroupMap monthMap;
    // Index0:day_of_month Index1:day_of_week
    private IntReadGroupMap[] dayMap;
    private DateKey maxDateKey;
    private DateKey minDateKey;
    private GroupValueIndex nulldate;
    /**
     * Cache of built maps keyed by the DateGetGroupKey passed to createMap, so equal requests
     * reuse one map instead of re-running the merges.
     */
    private LRUWithKHashMap<Object, CubeCollectionGetter> groupMap = new LRUWithKHashMap<Object, CubeCollectionGetter>(CACHE_SIZE);
    private long rowLength;
    /**
     * Rows that are shown; every map built by createMap starts from this index, so each group
     * entry is limited to these rows.
     */
    private GroupValueIndex allShowIndex;

    /**
     * Orders DateKeys by their own compareTo; used when sortType is 0.
     */
    private static Comparator dateASCKeyComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof DateKey && o2 instanceof DateKey) {
                return ((DateKey) o1).compareTo((DateKey) o2);
            }
            return -1;
        }
    };

    /**
     * Same ordering with the arguments swapped, giving descending DateKeys for any sortType other
     * than 0.
     */
    private static Comparator dateDESCKeyComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof DateKey && o2 instanceof DateKey) {
                return ((DateKey) o2).compareTo((DateKey) o1);
            }
            return -1;
        }
    };

    /**
     * Orders Integer keys ascending by their natural order.
     */
    private static Comparator timeDeltraASCKeyComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                return ((Integer) o1).compareTo((Integer) o2);
            }
            return -1;
        }
    };

    /**
     * Orders Integer keys descending by swapping the arguments.
     */
    private static Comparator timeDeltraDESCKeyComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                return ((Integer) o2).compareTo((Integer) o1);
            }
            return -1;
        }
    };

    /**
     * Takes only the row count, null index and bounds from the reader, leaving the group maps and
     * allShowIndex null.
     */
    public DateMapGenerator(DateRangeReader reader) {
        rowLength = reader.getCount();
        nulldate = reader.getNullIndex();
        long maxDate = reader.getMaxValue();
        // When the stored maximum is not after the current time, today's key is used instead, so
        // the upper bound is never earlier than today; the minimum is taken as stored.
        maxDateKey = maxDate > new Date().getTime() ? CubeEngineUtils.toDateKey(maxDate) : CubeEngineUtils.getTodayDateKey();
        minDateKey = CubeEngineUtils.toDateKey(reader.getMinValue());
    }

    /**
     * Keeps the given group maps and takes the row count, null index and bounds from the reader,
     * with the same clamping of the maximum to today.
     */
    public DateMapGenerator(GroupValueIndex allShowIndex, DateRangeReader reader, IntReadGroupMap yearMap, IntReadGroupMap monthMap, IntReadGroupMap seasonMap, IntReadGroupMap[] dayMap) {
        this.yearMap = yearMap;
        this.monthMap = monthMap;
        this.seasonMap = seasonMap;
        this.dayMap = dayMap;
        this.allShowIndex = allShowIndex;
        rowLength = reader.getCount();
        nulldate = reader.getNullIndex();
        long maxDate = reader.getMaxValue();
        maxDateKey = maxDate > new Date().getTime() ? CubeEngineUtils.toDateKey(maxDate) : CubeEngineUtils.getTodayDateKey();
        minDateKey = CubeEngineUtils.toDateKey(reader.getMinValue());
    }

    /**
     * Sets every value directly from the arguments with no reader, so maxDateKey is used as given
     * and is not moved up to today.
     */
    public DateMapGenerator(GroupValueIndex allShowIndex, IntReadGroupMap yearMap, IntReadGroupMap monthMap, IntReadGroupMap seasonMap, IntReadGroupMap[] dayMap, long rowLength, GroupValueIndex nulldate, DateKey maxDateKey, DateKey minDateKey) {
        this.yearMap = yearMap;
        this.monthMap = monthMap;
        this.seasonMap = seasonMap;
        this.dayMap = dayMap;
        this.rowLength = rowLength;
        this.allShowIndex = allShowIndex;
        this.nulldate = nulldate;
        this.maxDateKey = maxDateKey;
        this.minDateKey = minDateKey;
    }

    /**
     * Leaves every map, bound and index unset; only the groupMap cache is created, by its field
     * initializer.
     */
    private DateMapGenerator() {

    }

    public long getRowLength() {
        return rowLength;
    }

    public GroupValueIndex getNulldate() {
        return nulldate;
    }

    public DateKey getMaxDateKey(){
        return maxDateKey;
    }

    public DateKey getMinDateKey(){
        return minDateKey;
    }


    /**
     * Frees each held group map, skipping any that are null; both slots of dayMap are checked on
     * their own.
     */
    public void release() {
        if (yearMap != null) {
            yearMap.release();
        }
        if (seasonMap != null) {
            seasonMap.release();
        }
        if (monthMap != null) {
            monthMap.release();
        }
        if (dayMap != null) {
            if (dayMap[0] != null) {
                dayMap[0].release();
            }
            if (dayMap[1] != null) {
                dayMap[1].release();
            }
        }
    }

    /**
     * Any bound missing from the request falls back to this generator's bounds; the request object
     * itself is the cache key.
     */
    public CubeCollectionGetter createMap(DateGetGroupKey dateGetGroupKey) {
        return createMap(dateGetGroupKey, dateGetGroupKey.getGroupDate(), dateGetGroupKey.getSortType(), dateGetGroupKey.getMinDateKey() == null ? minDateKey : dateGetGroupKey.getMinDateKey(),
                dateGetGroupKey.getMaxDateKey() == null ? maxDateKey : dateGetGroupKey.getMaxDateKey());
    }

    /**
     * Group codes follow getMapByType: 0 year-month-day, 1 year, 2 season, 3 month, 4 day of week;
     * sortType 0 means ascending, any other value descending.
     */
    private CubeCollectionGetter createMap(Object key, final int group, final int sortType, final DateKey minDateKey, final DateKey maxDateKey) {
        return (CubeCollectionGetter) groupMap.get(key, new ValueCreater() {
            public CubeCollectionGetter createNewObject() {
                CubeTreeMap tmpMap = new CubeTreeMap(sortType == 0 ? dateASCKeyComparator : dateDESCKeyComparator);
                DateKey min = new DateKey();
                DateKey max = new DateKey();
                // The calendars take year, month and date from the bound keys, with all other
                // fields left at the current time. They are read back for month, date and day of
                // week.
                Calendar minCal = Calendar.getInstance();
                minCal.set(Calendar.YEAR, minDateKey.get(0));
                minCal.set(Calendar.MONTH, minDateKey.get(2));
                minCal.set(Calendar.DATE, minDateKey.get(4));
                Calendar maxCal = Calendar.getInstance();
                maxCal.set(Calendar.YEAR, maxDateKey.get(0));
                maxCal.set(Calendar.MONTH, maxDateKey.get(2));
                maxCal.set(Calendar.DATE, maxDateKey.get(4));
                // Seed entry: the empty key with all shown rows, so the first merge yields one
                // entry per value of the chosen part, each ANDed with allShowIndex.
                tmpMap.put(new DateKey(), allShowIndex);
                int minYear = minDateKey.get(0);
                int maxYear = maxDateKey.get(0);
                // min and max begin empty and get only the positions the chosen grouping sets, so
                // check compares keys filled to the same depth.
                switch (group) {
                    case 1:
                        min.set(0, minYear);
                        max.set(0, maxYear);
                        tmpMap = merge(tmpMap, yearMap, 0, sortType, min, max, group);
                        break;
                    case 2:
                        tmpMap = createSeasonMap(min, max, tmpMap, group, sortType);
                        break;
                    case 3:
                        tmpMap = createMonthMap(min, max, tmpMap, group, sortType);
                        break;
                    case 0:
                        tmpMap = createYMDMap(min, minYear, max, maxYear, tmpMap, group, sortType, minCal, maxCal);
                        break;
                    case 4:
                        int minWeek = minCal.get(Calendar.DAY_OF_WEEK);
                        int maxWeek = maxCal.get(Calendar.DAY_OF_WEEK);
                        min.set(4, minWeek);
                        max.set(4, maxWeek);
                        tmpMap = merge(tmpMap, dayMap[1], 3, sortType, min, max, group);
                        break;
                }
                return tmpMap;
            }
        });
    }

    /**
     * Three merges in sequence: years first, then each year split into months, then each
     * year-month split into days of the month. min and max gain the month and day positions only
     * after the year merge, so every check sees bounds filled to the same depth as the keys it
     * tests.
     */
    private CubeTreeMap createYMDMap(DateKey min, int minYear, DateKey max, int maxYear, CubeTreeMap tmpMap, int group, int sortType, Calendar minCal, Calendar maxCal) {
        min.set(0, minYear);
        max.set(0, maxYear);
        tmpMap = merge(tmpMap, yearMap, 0, sortType, min, max, group);
        int minSesOrMon = minCal.get(Calendar.MONTH);
        int maxSesOrMon = maxCal.get(Calendar.MONTH);
        min.set(2, minSesOrMon);
        max.set(2, maxSesOrMon);
        tmpMap = merge(tmpMap, monthMap, 2, sortType, min, max, group);
        int minDay = minCal.get(Calendar.DATE);
        int maxDay = maxCal.get(Calendar.DATE);
        min.set(4, minDay);
        max.set(4, maxDay);
        tmpMap = merge(tmpMap, dayMap[0], 4, sortType, min, max, group);
        return tmpMap;
    }

    /**
     * Reads the generator's own minDateKey and maxDateKey fields, not the bounds passed to
     * createMap. The month at position 2 is turned into a quarter by DateRangeReader.quarterOf and
     * stored at position 1.
     */
    private CubeTreeMap createSeasonMap(DateKey min, DateKey max, CubeTreeMap tmpMap, int group, int sortType) {
        int minSesOrMon = DateRangeReader.quarterOf(minDateKey.get(2));
        int maxSesOrMon = DateRangeReader.quarterOf(maxDateKey.get(2));
        min.set(1, minSesOrMon);
        max.set(1, maxSesOrMon);
        tmpMap = merge(tmpMap, seasonMap, 1, sortType, min, max, group);
        return tmpMap;
    }

    /**
     * Also reads the generator's own bound fields. It stores their month at position 2 and splits
     * the seed entry by monthMap.
     */
    private CubeTreeMap createMonthMap(DateKey min, DateKey max, CubeTreeMap tmpMap, int group, int sortType) {
        int minSesOrMon = minDateKey.get(2);
        int maxSesOrMon = maxDateKey.get(2);
        min.set(2, minSesOrMon);
        max.set(2, maxSesOrMon);
        tmpMap = merge(tmpMap, monthMap, 2, sortType, min, max, group);
        return tmpMap;
    }

    /**
     * Returns a new map in which each entry of target is replaced by one entry per value of the
     * chosen key position. If sourceMap is empty, target comes back unchanged. Position 0 is year,
     * 1 season, 2 month, 3 day of week and 4 day of month.
     */
    private CubeTreeMap merge(CubeTreeMap target, IntReadGroupMap sourceMap, int index, int sortType, DateKey minKey, DateKey maxKey, int group) {
        if (sourceMap.isEmpty()) {
            return target;
        }
        CubeTreeMap targetTmpMap = new CubeTreeMap(sortType == 0 ? dateASCKeyComparator : dateDESCKeyComparator);
        List<Callable> callers = new ArrayList<Callable>();
        // Every parent entry is expanded; with years then months, two year entries become up to 24
        // year-month entries.
        Iterator iterator = target.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            DateKey key = (DateKey) entry.getKey();
            GroupValueIndex index1 = (GroupValueIndex) entry.getValue();
            Integer indexBegin;
            Integer indexEnd;
            // Fixed ranges: months 0 to 11, seasons 1 to 4, weekdays 1 to 7. Years and days of
            // month take the first and last keys actually stored in sourceMap.
            if (index == 2) {
                indexBegin = new Integer(0);
                indexEnd = new Integer(11);
            } else if (index == 1) {
                indexBegin = new Integer(1);
                indexEnd = new Integer(4);
            } else if (index == 3) {
                indexBegin = new Integer(1);
                indexEnd = new Integer(7);
            } else {
                indexBegin = sourceMap.getKey(0);
                indexEnd = sourceMap.getKey(sourceMap.size() - 1);
            }

            // The upper end is raised to the bound's value at this position when that is larger.
            // Keys up to the bound are then produced even past the source's largest key; source
            // keys 2018 to 2020 with a max year of 2022 run i from 2018 to 2022.
            int indexEnd2 = Math.max(indexEnd, maxKey.get(index));
            for (int i = indexBegin; i < indexEnd2 + 1; i++) {
                GroupValueIndex index2 = sourceMap.get(i)[0];
                // The child key comes from the parent key through key.add with the value and
                // position. Its index is the parent's rows ANDed with the source group's rows.
                DateKey addedKey = key.add(i, index);
                // Drops children that fall outside the bounds; only the year-based groupings 0 and
                // 1 filter here.
                if (!check(addedKey, minKey, maxKey, group)) {
                    continue;
                }
                // A missing parent or source index still yields an entry, with an all-empty index
                // sized to the shown rows, so the key appears with no rows.
                if (index1 == null || index2 == null) {
                    targetTmpMap.put(addedKey, LargeGroupValueIndex.createAllEmptyIndex(allShowIndex.getRowCount()));
                    continue;
                }
                // The AND is deferred to a task; all tasks of this merge run together below and
                // write into targetTmpMap.
                callers.add(new Caller(index1, index2, addedKey, targetTmpMap));
            }
        }
        try {
            // An interruption is logged, the interrupt flag is restored and the build is abandoned,
            // so no partly filled map is returned.
            CubeEngineUtils.invokeAllCubeTasks(callers);
        } catch (InterruptedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        return targetTmpMap;
    }


    /**
     * For groupings other than 0 and 1 every key passes. For those two, the key must satisfy both
     * smallThan(maxKey) and largeThan(minKey).
     */
    private boolean check(DateKey key, DateKey minKey, DateKey maxKey, int group) {
        if (!isYear(group)) {
            return true;
        }
        return key.smallThan(maxKey) && key.largeThan(minKey);
    }

    private boolean isYear(int group){
        return group == 1 || group == 0;
    }

    /**
     * Gives the stored group map for a group code, using the same codes as createMap. Any other
     * code returns null.
     */
    public IntReadGroupMap getMapByType(int type) {
        switch (type) {
            case 0:
                return dayMap[0];
            case 1:
                return yearMap;
            case 2:
                return seasonMap;
            case 3:
                return monthMap;
            case 4:
                return dayMap[1];
        }
        return null;
    }

    /**
     * Null bounds fall back to the generator's own bounds. If a bound is still null, an all-empty
     * index over rowLength rows is returned. A range that spans years goes through
     * createGviWithYear, and one inside a single year goes through createGviWithNoYear.
     */
    public GroupValueIndex createGroupValueIndex(DateKey minValue, DateKey maxValue) {
        if (minValue == null) {
            minValue = minDateKey;
        }
        if (maxValue == null) {
            maxValue = maxDateKey;
        }
        if (minValue == null || maxValue == null) {
            return LargeGroupValueIndex.createAllEmptyIndex(rowLength);
        }
        GroupValueIndex groupValueIndex = null;
        if (minValue.get(0) != maxValue.get(0)) {
            groupValueIndex = createGviWithYear(minValue, maxValue);
        } else {
            // For a single-year range, every later step is limited to this year's rows; a year
            // with no index gives an empty result.
            GroupValueIndex yearIndex = yearMap.get(new Integer(minValue.get(0)))[0];
            if (yearIndex == null) {
                return groupValueIndex == null ? LargeGroupValueIndex.createAllEmptyIndex(rowLength) : groupValueIndex;
            }
            groupValueIndex = createGviWithNoYear(minValue, maxValue, yearIndex);
        }
        return groupValueIndex == null ? LargeGroupValueIndex.createAllEmptyIndex(rowLength) : groupValueIndex;
    }

    /**
     * Builds the range in three parts: whole years strictly between the two bounds, then the tail
     * of the start year, then the head of the end year. Months are zero-based. For 15 Oct (month
     * 9) 2019 to 3 Feb (month 1) 2021, this covers all of 2020, plus Nov and Dec 2019, Oct 15 to
     * the last day 2019, Jan 2021 and Feb 1 to 3 2021.
     */
    private GroupValueIndex createGviWithYear(DateKey minValue, DateKey maxValue) {
        GroupValueIndex groupValueIndex = null;
        // Only whole years strictly between the bounds; when the bound years are adjacent this
        // loop adds nothing.
        for (int i = minValue.get(0) + 1; i < maxValue.get(0); i++) {
            GroupValueIndex tmpGroupValueIndex = yearMap.get(new Integer(i))[0];
            if (groupValueIndex == null) {
                groupValueIndex = tmpGroupValueIndex;
            } else {
                groupValueIndex = groupValueIndex.OR(tmpGroupValueIndex);
            }
        }
        GroupValueIndex startYearIndex = yearMap.get(new Integer(minValue.get(0)))[0];
        GroupValueIndex startGviTmp = null;
        if (startYearIndex != null) {
            groupValueIndex = createStartYearGvi(minValue, startGviTmp, groupValueIndex, startYearIndex);
        }
        GroupValueIndex endYearIndex = yearMap.get(new Integer(maxValue.get(0)))[0];
        GroupValueIndex endGviTmp = null;
        if (endYearIndex != null) {
            groupValueIndex = createEndYearGvi(maxValue, endGviTmp, groupValueIndex, endYearIndex);
        }
        return groupValueIndex;
    }

    /**
     * The months after the start month, ANDed with the start year, are added first. Then the days
     * from the start day to the largest stored day key are added, ANDed with the start month and
     * year. gviTmpStart is passed in as null and used as an accumulator.
     */
    private GroupValueIndex createStartYearGvi(DateKey minValue, GroupValueIndex gviTmpStart, GroupValueIndex groupValueIndex, GroupValueIndex startYearIndex) {
        for (int i = minValue.get(2) + 1; i < MONTHCOUNT; i++) {
            GroupValueIndex tmpGroupValueIndex = monthMap.get(new Integer(i))[0];
            if (gviTmpStart == null) {
                gviTmpStart = tmpGroupValueIndex;
            } else {
                gviTmpStart = gviTmpStart.OR(tmpGroupValueIndex);
            }
        }
        if (gviTmpStart != null) {
            gviTmpStart = gviTmpStart.AND(startYearIndex);
            if (groupValueIndex == null) {
                groupValueIndex = gviTmpStart;
            } else {
                groupValueIndex = groupValueIndex.OR(gviTmpStart);
            }
        }
        IntReadGroupMap map = dayMap[0];
        // The largest day key stored in the day-of-month map is the end of the day loop, not the
        // length of the given month.
        Integer lastKey = map.getKey(map.size() - 1);
        GroupValueIndex startMonthIndex = monthMap.get(new Integer(minValue.get(2)))[0];
        GroupValueIndex gviTmpEnd = null;
        if (startMonthIndex != null) {
            startMonthIndex = startMonthIndex.AND(startYearIndex);
            for (int i = minValue.get(4), max = lastKey + 1; i < max; i++) {
                GroupValueIndex tmpGroupValueIndex = map.get(new Integer(i))[0];
                if (gviTmpEnd == null) {
                    gviTmpEnd = tmpGroupValueIndex;
                } else {
                    gviTmpEnd = gviTmpEnd.OR(tmpGroupValueIndex);
                }
            }
            if (gviTmpEnd != null) {
                gviTmpEnd = gviTmpEnd.AND(startMonthIndex);
                if (groupValueIndex == null) {
                    groupValueIndex = gviTmpEnd;
                } else {
                    groupValueIndex = groupValueIndex.OR(gviTmpEnd);
                }
            }
        }
        return groupValueIndex;
    }

    /**
     * Mirror of the start-year case: months 0 up to but not including the end month, ANDed with
     * the end year, then days from the smallest stored day key through the end day, ANDed with the
     * end month and year.
     */
    private GroupValueIndex createEndYearGvi(DateKey maxValue, GroupValueIndex gviTmpStart, GroupValueIndex groupValueIndex, GroupValueIndex endYearIndex) {
        for (int i = 0; i < maxValue.get(2); i++) {
            GroupValueIndex tmpGroupValueIndex = monthMap.get(new Integer(i))[0];
            if (gviTmpStart == null) {
                gviTmpStart = tmpGroupValueIndex;
            } else {
                gviTmpStart = gviTmpStart.OR(tmpGroupValueIndex);
            }
        }
        if (gviTmpStart != null) {
            gviTmpStart = gviTmpStart.AND(endYearIndex);
            if (groupValueIndex == null) {
                groupValueIndex = gviTmpStart;
            } else {
                groupValueIndex = groupValueIndex.OR(gviTmpStart);
            }
        }
        GroupValueIndex endMonthIndex = monthMap.get(new Integer(maxValue.get(2)))[0];
        IntReadGroupMap map = dayMap[0];
        GroupValueIndex gviTmpEnd = null;
        if (endMonthIndex != null) {
            endMonthIndex = endMonthIndex.AND(endYearIndex);
            for (int i = map.getKey(0), max = maxValue.get(4) + 1; i < max; i++) {
                GroupValueIndex tmpGroupValueIndex = map.get(new Integer(i))[0];
                if (gviTmpEnd == null) {
                    gviTmpEnd = tmpGroupValueIndex;
                } else {
                    gviTmpEnd = gviTmpEnd.OR(tmpGroupValueIndex);
                }
            }
            if (gviTmpEnd != null) {
                gviTmpEnd = gviTmpEnd.AND(endMonthIndex);
                if (groupValueIndex == null) {
                    groupValueIndex = gviTmpEnd;
                } else {
                    groupValueIndex = groupValueIndex.OR(gviTmpEnd);
                }
            }
        }
        return groupValueIndex;
    }

    /**
     * Used when both bounds share a year. Different months give the months strictly between them,
     * then the partial first and last months. One shared month goes to createGVIWithNoMonth.
     */
    private GroupValueIndex createGviWithNoYear(DateKey minValue, DateKey maxValue, GroupValueIndex yearIndex) {
        GroupValueIndex groupValueIndex = null;
        if (minValue.get(2) != maxValue.get(2)) {
            GroupValueIndex monthTmpGvi = null;
            // Only months strictly between the bounds; for March to April this loop adds nothing
            // and only the two partial months count.
            for (int i = minValue.get(2) + 1, max = maxValue.get(2); i < max; i++) {
                GroupValueIndex tmpIndex = monthMap.get(new Integer(i))[0];
                if (monthTmpGvi == null) {
                    monthTmpGvi = tmpIndex;
                } else {
                    monthTmpGvi = monthTmpGvi.OR(tmpIndex);
                }
            }
            if (monthTmpGvi != null) {
                monthTmpGvi = monthTmpGvi.AND(yearIndex);
                if (groupValueIndex == null) {
                    groupValueIndex = monthTmpGvi;
                } else {
                    groupValueIndex = groupValueIndex.OR(monthTmpGvi);
                }
            }
            return createLastMonthGvi(maxValue, createFirstMonthGvi(minValue, groupValueIndex, yearIndex), yearIndex);
        } else {
            return createGVIWithNoMonth(minValue, maxValue, groupValueIndex, yearIndex);
        }
    }

    /**
     * A start day of 1 takes the whole start month in one step. Otherwise it ORs days from the
     * start day through the largest stored day key, then ANDs that with the start month and year.
     */
    private GroupValueIndex createFirstMonthGvi(DateKey minValue, GroupValueIndex groupValueIndex, GroupValueIndex yearIndex) {
        IntReadGroupMap map = dayMap[0];
        Integer lastKey = map.getKey(map.size() - 1);
        GroupValueIndex startMonthIndex = monthMap.get(new Integer(minValue.get(2)))[0];
        if (startMonthIndex != null) {
            startMonthIndex = startMonthIndex.AND(yearIndex);
            GroupValueIndex index = null;
            if (minValue.get(4) == 1) {
                groupValueIndex = groupValueIndex == null ? startMonthIndex : groupValueIndex.OR(startMonthIndex);
            } else {
                for (int i = minValue.get(4), max = lastKey + 1; i < max; i++) {
                    GroupValueIndex tmp = map.get(new Integer(i))[0];
                    if (index == null) {
                        index = tmp;
                    } else {
                        index = index.OR(tmp);
                    }
                }
                if (index != null) {
                    index = index.AND(startMonthIndex);
                    groupValueIndex = groupValueIndex == null ? index : groupValueIndex.OR(index);
                }
            }
        }
        return groupValueIndex;
    }

    /**
     * An end day equal to the month's length, from DateUtils.getMonthMaxDays for that year and
     * month, takes the whole end month. Otherwise it ORs days from the smallest stored day key
     * through the end day, ANDed with the end month and year.
     */
    private GroupValueIndex createLastMonthGvi(DateKey maxValue, GroupValueIndex groupValueIndex, GroupValueIndex yearIndex) {
        IntReadGroupMap map = dayMap[0];
        GroupValueIndex endMonthIndex = monthMap.get(new Integer(maxValue.get(2)))[0];
        if (endMonthIndex != null) {
            endMonthIndex = endMonthIndex.AND(yearIndex);
            GroupValueIndex index = null;
            Integer firstKey = map.getKey(0);
            int maxDays = DateUtils.getMonthMaxDays(maxValue.get(0), maxValue.get(2));
            if (maxValue.get(4) == maxDays) {
                groupValueIndex = groupValueIndex == null ? endMonthIndex : groupValueIndex.OR(endMonthIndex);
                return groupValueIndex;
            }
            for (int i = firstKey, max = maxValue.get(4) + 1; i < max; i++) {
                GroupValueIndex tmp = map.get(new Integer(i))[0];
                if (index == null) {
                    index = tmp;
                } else {
                    index = index.OR(tmp);
                }
            }
            if (index != null) {
                index = index.AND(endMonthIndex);
                groupValueIndex = groupValueIndex == null ? index : groupValueIndex.OR(index);
            }
        }
        return groupValueIndex;
    }

    /**
     * Both bounds in the same month. Day 1 through the month's last day takes the whole month
     * index. Otherwise it ORs the days from the start day to the end day and ANDs them with the
     * month and year.
     */
    private GroupValueIndex createGVIWithNoMonth(DateKey minValue, DateKey maxValue, GroupValueIndex groupValueIndex, GroupValueIndex yearIndex) {
        IntReadGroupMap map = dayMap[0];
        GroupValueIndex monthIndex = monthMap.get(new Integer(minValue.get(2)))[0];
        if (monthIndex != null) {
            monthIndex = monthIndex.AND(yearIndex);
            if (minValue.get(4) == 1 && maxValue.get(4) == DateUtils.getMonthMaxDays(maxValue.get(0), maxValue.get(2))) {
                groupValueIndex = groupValueIndex == null ? monthIndex : groupValueIndex.OR(monthIndex);
                return groupValueIndex;
            }
            GroupValueIndex index = null;
            for (int i = minValue.get(4), max = maxValue.get(4) + 1; i < max; i++) {
                GroupValueIndex tmp = map.get(new Integer(i))[0];
                if (index == null) {
                    index = tmp;
                } else {
                    index = index.OR(tmp);
                }
            }
            if (index != null) {
                index = index.AND(monthIndex);
                groupValueIndex = groupValueIndex == null ? index : groupValueIndex.OR(index);
            }
        }
        return groupValueIndex;
    }

    /**
     * The key carries this generator's own bounds, so createMap with it uses them directly.
     */
    public DateGetGroupKey createDateGetGroupKey(int group, int sortType) {
        return new DateGetGroupKey(minDateKey, maxDateKey, group, sortType);
    }

    /**
     * Index for a single key under a group code. Code 0 ANDs year, month and day of month, passing
     * over a year or day index that is null. Code 4 reads the day of week from position 3.
     */
    private GroupValueIndex createGroupValueIndex(int type, DateKey key) {
        switch (type) {
            case 1:
                return yearMap.get(new Integer(key.get(0)))[0];
            case 2:
                return seasonMap.get(new Integer(key.get(1)))[0];
            case 3:
                return monthMap.get(new Integer(key.get(2)))[0];
            case 0:
                GroupValueIndex yearIndex = yearMap.get(new Integer(key.get(0)))[0];
                GroupValueIndex monIndex = monthMap.get(new Integer(key.get(2)))[0];
                GroupValueIndex groupValueIndex = null;
                if (yearIndex == null) {
                    groupValueIndex = monIndex;
                } else {
                    groupValueIndex = yearIndex.AND(monIndex);
                }
                GroupValueIndex dayIndex = dayMap[0].get(new Integer(key.get(4)))[0];
                if (groupValueIndex == null) {
                    groupValueIndex = dayIndex;
                } else {
                    if (dayIndex != null) {
                        groupValueIndex = groupValueIndex.AND(dayIndex);
                    }
                }
                return groupValueIndex;
            case 4:
                return dayMap[1].get(new Integer(key.get(3)))[0];
        }
        return null;
    }

    public GroupValueIndex getNullDate() {
        return nulldate;
    }

    /**
     * Task for merge: ANDs a parent index with a group index and stores the result under the child
     * key. Many of these run together on the same map.
     */
    private class Caller implements Callable {
        private GroupValueIndex value;
        private GroupValueIndex index;
        private Object key;
        private volatile Map map;

        private Caller(GroupValueIndex value, GroupValueIndex index, Object key, Map map) {
            this.value = value;
            this.index = index;
            this.key = key;
            this.map = map;
        }


        public Object call() throws Exception {
            // The lock on the shared map serialises puts from tasks that run concurrently; the
            // call returns the value put replaced, if any.
            synchronized (map) {
                return map.put(key, value.AND(index));
            }
        }
    }
}
