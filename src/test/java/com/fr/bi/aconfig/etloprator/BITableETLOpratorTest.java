/*
 * Runs a left join and a grouped sum over parent tables faked with dynamic proxies. parent builds
 * a BITable schema and a CubeTable proxy that serves the row count, column positions and cell
 * values from an array. run wraps the operator and its parents in a BIETLBusiTable and builds the
 * output schema. It then hands each output column an NIOWriter proxy that records every add(row,
 * value) in a TreeMap. Finally it calls writeSimpleIndex and rebuilds the rows up to the count it
 * returns. Any other call the operator makes on the fake index fails the test.
 */
package com.fr.bi.aconfig.etloprator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIDBBusiTable;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.json.JSONObject;

import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class BITableETLOpratorTest {

    /**
     * A parent table whose columns and rows are given; its index answers row reads.
     */
    private static BIAbstractBusiTable parent(final String[] names, final Object[][] rows) {
        final BITable table = new BITable(null, "t", null);
        for (String name : names) {
            // Column names beginning with "n" become DOUBLE columns and all others VARCHAR columns
            // of width 50, so "nAmount" is the numeric measure in both tests.
            table.addColumn(new BIColumn(name, name.startsWith("n") ? Types.DOUBLE : Types.VARCHAR, 50));
        }
        // The proxy answers only getRowCount, getColumnIndex and getRow; anything else throws an
        // UnsupportedOperationException naming the method.
        final CubeTable index = (CubeTable) Proxy.newProxyInstance(CubeTable.class.getClassLoader(), new Class[]{CubeTable.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getRowCount")) {
                            return (long) rows.length;
                        } else if (method.getName().equals("getColumnIndex")) {
                            // An unknown name gives -1, as List.indexOf does.
                            return Arrays.asList(names).indexOf(args[0]);
                        } else if (method.getName().equals("getRow")) {
                            // Cells are held as rows[row][column] while getRow passes the column
                            // first, so args[0] picks the column and args[1] the row.
                            return rows[(Integer) args[1]][(Integer) args[0]];
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        // This subclass overrides just the schema and the generating index, which are the two
        // things these operators read from a parent.
        return new BIDBBusiTable("db", null, "t", null) {
            public BITable getBiTable() {
                return table;
            }

            public CubeTable getGeneratingTableIndex() {
                return index;
            }
        };
    }

    /**
     * Runs the operator over the parents and gives the written rows by column name.
     */
    private static List<List<Object>> run(BIETLOprator op, BIAbstractBusiTable... parents) {
        BIETLBusiTable etl = new BIETLBusiTable(Arrays.asList(op), Arrays.asList(parents));
        BITable out = op.createBITable(etl);
        // There is one TreeMap per output column, keyed by row number, so rows written out of
        // order are still read back in row order.
        final List<TreeMap<Long, Object>> columns = new ArrayList<TreeMap<Long, Object>>();
        NIOWriter[] writers = new NIOWriter[out.getBIColumnLength()];
        for (int c = 0; c < writers.length; c++) {
            final TreeMap<Long, Object> column = new TreeMap<Long, Object>();
            columns.add(column);
            writers[c] = (NIOWriter) Proxy.newProxyInstance(NIOWriter.class.getClassLoader(), new Class[]{NIOWriter.class},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // Only add is recorded; every other writer call returns null and does
                            // nothing.
                            if (method.getName().equals("add")) {
                                column.put((Long) args[0], args[1]);
                            }
                            return null;
                        }
                    });
        }
        // The returned count sets how many rows are read back. A row the operator never wrote to a
        // column comes back as null from TreeMap.get.
        long count = op.writeSimpleIndex(writers, 0, null, writers.length, etl);
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (long r = 0; r < count; r++) {
            List<Object> row = new ArrayList<Object>();
            for (TreeMap<Long, Object> column : columns) {
                row.add(column.get(r));
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void leftJoinKeepsUnmatchedRowsAndRenamesTakenNames() throws Exception {
        BIAbstractBusiTable orders = parent(new String[]{"id", "customer", "nAmount"},
                new Object[][]{{"o1", "c1", 10.0}, {"o2", "c2", 5.0}, {"o3", "c1", 7.0}});
        BIAbstractBusiTable customers = parent(new String[]{"code", "id"},
                new Object[][]{{"c1", "north"}, {"c3", "west"}});
        BIETLOprator join = new BITableJoinOprator();
        join.parseJSON(new JSONObject("{\"join_type\":\"left\",\"join_fields\":[[\"customer\",\"code\"]]}"));

        BITable out = join.createBITable(new BIETLBusiTable(Arrays.asList(join), Arrays.asList(orders, customers)));
        // The output has four columns: orders' three, then customers' "id", renamed "id_1" because
        // orders already has "id". The right-hand key "code" is not in the output.
        assertEquals("id_1", out.getBIColumn(3).getColumnName());
        // o2's customer c2 has no match, so its last cell is null. Customer c3 matches no order
        // and adds no row.
        assertEquals(Arrays.asList(
                Arrays.asList((Object) "o1", "c1", 10.0, "north"),
                Arrays.asList((Object) "o2", "c2", 5.0, null),
                Arrays.asList((Object) "o3", "c1", 7.0, "north")), run(join, orders, customers));
    }

    @Test
    public void groupSumAddsUpEachGroupInFirstSeenOrder() throws Exception {
        BIAbstractBusiTable sales = parent(new String[]{"region", "nAmount"},
                new Object[][]{{"north", 10.0}, {"south", 4.0}, {"north", 2.5}, {"south", null}});
        BIETLOprator sum = new BITableSumByGroupOprator();
        sum.parseJSON(new JSONObject("{\"dimensions\":[\"region\"],\"targets\":["
                + "{\"field_name\":\"nAmount\",\"name\":\"total\"},{\"field_name\":\"nAmount\",\"name\":\"rows\",\"summary\":\"count\"}]}"));

        // north gives 10.0 + 2.5 = 12.5 over 2 rows. For south, the null is left out of the sum
        // (4.0) and of the count (1). Counts come back as doubles.
        List<List<Object>> rows = run(sum, sales);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{"north", 12.5, 2.0}, rows.get(0).toArray());
        assertArrayEquals(new Object[]{"south", 4.0, 1.0}, rows.get(1).toArray());
    }
}
