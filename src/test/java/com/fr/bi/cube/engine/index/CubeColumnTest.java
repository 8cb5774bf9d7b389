/*
 * Writes cube column files into a temporary folder with the cube writers and reads them back
 * through CubeTableIndexCache or a StringReadGroupMap. The table helper writes main.fcube, holding
 * the column's JSON description, and other.fcube, holding the row count, then opens the cache over
 * the folder. Each test writes its data files before calling the helper. The tests cover the date
 * range of a date column, the null rows of a number column with removed lines, the tree levels
 * that BITwoFieldUnionRelation builds from id and parent id, and a string group map built the way
 * the table build groups rows.
 */
package com.fr.bi.cube.engine.index;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.fieldrelation.BITwoFieldUnionRelation;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.filecache.FixedStringReader;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.build.AbstractIndexTable;
import com.fr.bi.cube.engine.index.build.CubeTableIndexCache;
import com.fr.bi.cube.engine.index.collection.StringReadGroupMap;
import com.fr.bi.cube.engine.newio.read.DoubleNIOReader;
import com.fr.bi.cube.engine.newio.write.DoubleNIOWriter;
import com.fr.bi.cube.engine.store.ColumnIndexKey;
import com.fr.bi.cube.engine.util.write.ByteArrayWriter;
import com.fr.bi.cube.engine.util.write.DateRangeWriter;
import com.fr.bi.cube.engine.util.write.FixedStringWriter;
import com.fr.bi.data.BIDataColumn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Builds one string column of a cube the way the table build lays it out, and reads it back.
 */
public class CubeColumnTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects rows one at a time, in the order the index traverses them.
     */
    private static List<Integer> rows(GroupValueIndex gvi) {
        final List<Integer> rows = new ArrayList<Integer>();
        gvi.Traversal(new SingleRowTraversalAction() {
            @Override
            public void actionPerformed(int row) {
                rows.add(row);
            }
        });
        return rows;
    }

    /**
     * A table of one column, given as its line of main.fcube, with the row count in other.fcube.
     */
    private CubeTableIndexCache table(String column, int rowCount) throws Exception {
        // The column description is written as given; these tests pass field_type 3 for the date
        // column and 0 for the number column.
        Files.write(new File(folder.getRoot(), "main.fcube").toPath(), column.getBytes("UTF-8"));
        Files.write(new File(folder.getRoot(), "other.fcube").toPath(), String.valueOf(rowCount).getBytes("UTF-8"));
        return new CubeTableIndexCache(folder.getRoot().getPath(), "db", null, "t", "t", null);
    }

    @Test
    public void maxDateIsTheLatestAndMinDateTheEarliest() throws Exception {
        // The writer is saved and then cleared before the cache is opened, so its file is complete
        // when it is read.
        DateRangeWriter writer = new DateRangeWriter(folder.getRoot().getPath(), "sold");
        writer.add(0, new Date(5000L));
        writer.add(1, new Date(1000L));
        writer.save();
        writer.clear();
        CubeTableIndexCache table = table("{\"field_name\":\"sold\",\"field_type\":3}", 2);
        // The date written first (row 0, 5000) must come back as the maximum, so the range does
        // not depend on write order.
        assertEquals(5000L, table.getMaxDate(new ColumnIndexKey(0)));
        assertEquals(1000L, table.getMinDate(new ColumnIndexKey(0)));
        table.release();
    }

    @Test
    public void nullIndexOfANumberColumnWithRemovedRows() throws Exception {
        DoubleNIOWriter writer = new DoubleNIOWriter(new File(folder.getRoot(), "group_number_n.fcube"));
        // Of 70 rows, rows 2, 64, 66 and 69 are null. Several null rows lie above 63, so the index
        // covers more than the first 64 rows.
        for (int i = 0; i < 70; i++) {
            writer.add(i, i == 2 || i == 64 || i == 66 || i == 69 ? null : (Double) 1.0);
        }
        writer.clear();
        // Rows 1 and 65 are removed. Neither is null, so the expected null index is exactly the
        // four null rows.
        Files.write(new File(folder.getRoot(), "removedLine.fcube").toPath(), "1\n65".getBytes("UTF-8"));
        CubeTableIndexCache table = table("{\"field_name\":\"n\",\"field_type\":0}", 70);
        // An empty relation array asks for column 0 of this table itself, with no relation path.
        assertEquals(Arrays.asList(2, 64, 66, 69), rows(table.getNumberNullIndex(new BITableRelation[0], 0)));
        table.release();
    }

    private void numbers(String file, Double... values) {
        DoubleNIOWriter writer = new DoubleNIOWriter(new File(folder.getRoot(), file));
        for (int i = 0; i < values.length; i++) {
            writer.add(i, values[i]);
        }
        writer.clear();
    }

    @Test
    public void treeLevelsOfANumberIdAndParentId() throws Exception {
        String dir = folder.getRoot().getPath();
        // ids 3, 1, 2 by row; 1 is the root and the parent of 3 and 2
        numbers("group_number_id.fcube", 3.0, 1.0, 2.0);
        // Row 1 (id 1) has no parent, which makes it the root.
        numbers("group_number_pid.fcube", 1.0, null, 1.0);
        numbers("group_id.fcube", 1.0, 2.0, 3.0);
        ByteArrayWriter indexWriter = new ByteArrayWriter(AbstractIndexTable.createColumnIndexPath(dir, 0));
        // Group g lists the rows whose id is the g-th value of group_id. Id 1 is at row 1, id 2 at
        // row 2 and id 3 at row 0, matching the ids 3, 1, 2 by row.
        int[][] rowsOfIds = {{1}, {2}, {0}};
        for (int g = 0; g < rowsOfIds.length; g++) {
            indexWriter.add(g, LargeGroupValueIndex.createLargeGroupValueIndex(3, rowsOfIds[g]).getBytes());
        }
        indexWriter.clear();
        BITwoFieldUnionRelation relation = new BITwoFieldUnionRelation("db", null, "t", "id", "pid");
        // Each floor name gives one output file, group_number_<name>.fcube, so two names give the
        // "top" and "next" levels read below.
        relation.pushFloorName("top");
        relation.pushFloorName("next");
        relation.createIndexMap(new long[]{3, 3}, 3, new BIDataColumn[]{new BIDataColumn("db", null, "t", "id", BIBaseConstant.CLASS.DOUBLE, 10),
                new BIDataColumn("db", null, "t", "pid", BIBaseConstant.CLASS.DOUBLE, 10)}, dir, 2, 0);
        DoubleNIOReader top = new DoubleNIOReader(new File(dir, "group_number_top.fcube"));
        DoubleNIOReader next = new DoubleNIOReader(new File(dir, "group_number_next.fcube"));
        // Every row's top level is the root 1. The next level is the row's own id under the root:
        // 3 for row 0, 2 for row 2. Row 1 is the root itself and gets NaN; Double.equals treats
        // NaN as equal to NaN.
        assertEquals(Arrays.asList(1.0, 1.0, 1.0, 3.0, Double.NaN, 2.0), Arrays.asList(top.get(0), top.get(1), top.get(2), next.get(0), next.get(1), next.get(2)));
        top.clear();
        next.clear();
    }

    @Test
    public void groupMapGivesTheRowsOfEachValue() throws Exception {
        // There are eight rows with three distinct cities and a null at row 2; the null should
        // form no group.
        String[] values = {"北京", "广州", null, "北京", "上海", "广州", "上海", "北京"};
        String dir = folder.getRoot().getAbsolutePath();
        FixedStringWriter rowWriter = new FixedStringWriter(new File(dir, "primary_city.fcube"), 10);
        for (int i = 0; i < values.length; i++) {
            rowWriter.add(i, values[i]);
        }
        rowWriter.clear();

        // Group the rows read back, as the build does, and write the group file and the indexes.
        FixedStringReader reader = new FixedStringReader(new File(dir, "primary_city.fcube"), 10);
        // A TreeMap with the cube's string comparator sorts the groups in the order the map reads
        // them back. Null cells are skipped, so the map holds no null key.
        Map<String, IntList> groups = new TreeMap<String, IntList>(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
        for (int i = 0; i < values.length; i++) {
            String s = reader.get(i);
            if (s != null) {
                if (!groups.containsKey(s)) {
                    groups.put(s, new IntList());
                }
                groups.get(s).add(i);
            }
        }
        reader.clear();
        File groupFile = new File(dir, "group_city.fcube");
        FixedStringWriter groupWriter = new FixedStringWriter(groupFile, 10);
        String indexPath = new File(dir, "gzip__0__index.index").getAbsolutePath();
        ByteArrayWriter indexWriter = new ByteArrayWriter(indexPath);
        int g = 0;
        for (Map.Entry<String, IntList> entry : groups.entrySet()) {
            groupWriter.add(g, entry.getKey());
            // The post-increment leaves g equal to the number of groups, 3, once the loop ends.
            // That count sizes both readers below.
            indexWriter.add(g++, LargeGroupValueIndex.createLargeGroupValueIndex(values.length, entry.getValue().toArray()).getBytes());
        }
        groupWriter.clear();
        indexWriter.clear();

        StringReadGroupMap map = new StringReadGroupMap(new SortNIOReadStringList(groupFile, g, 10),
                new GroupValueIndexReader(indexPath, g));
        assertEquals(3, map.size());
        // Results line up with the query array: "深圳" has no group and gives null in its slot.
        GroupValueIndex[] found = map.get(new String[]{"上海", "广州", "深圳", "北京"});
        assertEquals(Arrays.asList(4, 6), rows(found[0]));
        assertEquals(Arrays.asList(1, 5), rows(found[1]));
        assertNull(found[2]);
        assertEquals(Arrays.asList(0, 3, 7), rows(found[3]));
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, GroupValueIndex> entry : map.previousEntrySet()) {
            keys.add(entry.getKey());
        }
        // previousEntrySet yields the keys in the order the groups were written, which is the
        // comparator's order.
        assertEquals(Arrays.asList("上海", "广州", "北京"), keys);
        map.release();
    }
}
