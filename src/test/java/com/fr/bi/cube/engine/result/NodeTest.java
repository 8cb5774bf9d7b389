/*
 * Builds a two-level tree of sums in setUp and checks the summarized totals, child lookup and
 * sibling links. It also checks a number filter applied to the results, which must re-sum the
 * tree, and a string filter on single nodes. All tests start from the summarized root, whose
 * values are read under the TargetGettingKey.
 */
package com.fr.bi.cube.engine.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.calculator.key.single.SumKey;
import com.fr.bi.data.BIConstant;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.report.data.dimension.BIStringDimension;
import com.fr.bi.report.data.filter.value.number.NumberFilterValue;
import com.fr.bi.report.data.filter.value.string.StringFilterValue;
import com.fr.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class NodeTest {

    /**
     * The leaves are given values under this SumKey; the sums are read back through the
     * TargetGettingKey that wraps it.
     */
    private SumKey sum;
    private TargetGettingKey key;
    /**
     * Maps the target name "amount" to its key; the result filter looks up its targets by that
     * name.
     */
    private Map<String, TargetGettingKey> keys = new HashMap<String, TargetGettingKey>();
    private Node root;

    /**
     * Rows (A, a1, 10), (A, a2, 5), (B, b1, 7) grouped two levels deep; the sum is stored on the
     * leaves under the sum key, as the calculator stores it.
     */
    @Before
    public void setUp() {
        BIDataColumn column = new BIDataColumn();
        column.setTableName("sales");
        column.setFieldName("amount");
        sum = new SumKey(column.createColumnKey(), null);
        key = new TargetGettingKey(sum, "amount");
        keys.put("amount", key);
        Node tree = new Node(null, null);
        tree.addChild(group("A", "a1", 10, "a2", 5));
        tree.addChild(group("B", "b1", 7));
        // sumary rolls the leaf values up: A = 10 + 5 = 15, B = 7, and the root 22.
        root = tree.createNewTargetValueNode(key).sumary(new TargetGettingKey[]{key});
    }

    private Node group(String name, Object... leaves) {
        Node g = new Node(null, name);
        for (int i = 0; i < leaves.length; i += 2) {
            Node leaf = new Node(null, leaves[i]);
            // Leaf values are given as Integers and stored as doubles.
            leaf.setSumaryValue(sum, ((Integer) leaves[i + 1]).doubleValue());
            g.addChild(leaf);
        }
        return g;
    }

    @Test
    public void sumsGroupsAndTotal() {
        assertEquals(22, root.getSumaryValue(key).doubleValue(), 0);
        assertEquals(15, root.getChild("A").getSumaryValue(key).doubleValue(), 0);
        assertEquals(7, root.getChild("B").getSumaryValue(key).doubleValue(), 0);
        // There are three leaves: a1, a2 and b1.
        assertEquals(3, root.getTotalLength());
        // A's last leaf a2 has B's first leaf b1 as its sibling, so the sibling chain crosses
        // groups.
        assertEquals(root.getChild("A").getChild(1).getSibling(), root.getChild("B").getChild(0));
    }

    @Test
    public void numberAndStringFilterValues() throws Exception {
        NumberFilterValue atLeast7 = BIConstant.TARGETFILTERTYPE.createNumberFilterValue(
                new JSONObject("{\"type\":0,\"value\":{\"min\":7,\"closemin\":true}}"), -1L);
        Map<String, NumberFilterValue> filters = new HashMap<String, NumberFilterValue>();
        filters.put("amount", atLeast7);
        // With a closed minimum of 7, a1 (10) and b1 (7) are kept and a2 (5) is dropped. After
        // re-summing, the total is 17 and A keeps one child.
        Node filtered = root.createResultFilterNode(filters, keys).sumary(new TargetGettingKey[]{key});
        assertEquals(17, filtered.getSumaryValue(key).doubleValue(), 0);
        assertEquals(1, filtered.getChild("A").getChildLength());
        assertEquals(10, filtered.getChild("A").getSumaryValue(key).doubleValue(), 0);

        StringFilterValue startsWithA = BIConstant.STRINGFILTERTYPE.createStringFilterValue(
                new JSONObject("{\"type\":6,\"value\":\"a\"}"), -1L);
        BIStringDimension dim = new BIStringDimension();
        // Leaf a2 passes the filter with value "a" and leaf b1 does not.
        assertTrue(startsWithA.showNode(dim, root.getChild("A").getChild(1)));
        assertFalse(startsWithA.showNode(dim, root.getChild("B").getChild(0)));
    }
}
