/*
 * Flattens a result tree into the inherited instances matrix, with one row per attribute and one
 * column per leaf; inputNode must be called before resolveNode. resolveNode follows first children
 * down to a leaf to learn the dimension depth, and matches that leaf's summary targets by name to
 * the trailing attribute rows. It then visits leaves through getSibling, writing each ancestor's
 * data into the dimension rows via writeInstances and the summary values into the target rows.
 */
package com.fr.bi.mining.alg.preprocessing;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.mining.alg.MiningAlg;

import java.util.Iterator;
import java.util.Map;

public class Node2Instances extends MiningAlg {
    private Node node;

    public void inputNode(Node node) {
        this.node = node;
    }


    // helper for resolveNode
    public static String getDateString(int key, DateKey i) {
        String result;
        switch (key) {
            case 0: {
                result = i.get(0) + "年" + (i.get(2) + 1) + "月" + i.get(4) + "日";
                break;
            }
            case 1: {
                result = i.get(0) + "年";
                break;
            }
            case 3: {
                result = (i.get(2) + 1) + "月";
                break;
            }

            default: {
                result = "";
                break;
            }
        }
        return result;
    }

    public void writeInstances(int attr, int pNum, Node node) {
        // Type 0 parses the node data as a number, and type 1 stores the position of its text in
        // attrValues[attr], which is -1 when absent, so date keys must be formatted with the same
        // grouping as the stored values; other types leave the cell at 0.
        switch (attrClass[attr]) {
            case 0:
                instances[attr][pNum] = Double.parseDouble(node.getData().toString());
                break;        //数值型
            case 1:
                if (node.getData() instanceof DateKey) {
                    DateKey i = (DateKey) node.getData();
                    String key = Node2Instances.getDateString(attrGroup[attr], i);
                    instances[attr][pNum] = attrValues[attr].indexOf(key);
                } else instances[attr][pNum] = attrValues[attr].indexOf(node.getData().toString());
                break;        //字符型

            default:
                break;
        }
    }

    public void resolveNode() {
        int pNum = 0;
        int nAttr = -1;
        setLen(attrClass.length, node.getTotalLength());

        instances = new double[iLen][jLen];

        Node nodeTmp = node;

        //从树根到叶结点
        while (!nodeTmp.isEmptyChilds()) {
            // nAttr ends at the leaf depth minus one, which is the row of the deepest dimension,
            // because the root itself carries no attribute.
            nAttr++;
            nodeTmp = nodeTmp.getFirstChild();
        }

        //数据导入矩阵
        int sumarySize = nodeTmp.getSumarySize();
        // Summary targets take the last sumarySize attribute rows, starting at row ascrib.
        int ascrib = attrClass.length - sumarySize;

        TargetGettingKey[] targetGettingKeys = new TargetGettingKey[sumarySize];
        Iterator it = nodeTmp.getSumValueIteratorForMining();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Matching by target name puts each value in its target's row whatever order the
            // iterator gives.
            for (int i = iLen - sumarySize; i < iLen; i++) {
                if (((TargetGettingKey) entry.getKey()).getTargetName().equals(attrNames[i])) {
                    targetGettingKeys[i - ascrib] = (TargetGettingKey) entry.getKey();
                }
            }
        }

        while (true) {

            Node parentNode = nodeTmp;
            int attrIndex = nAttr;
            writeInstances(attrIndex, pNum, parentNode);
            // Climbs up to the root's child and drops one row per level, so row 0 receives the
            // top-level dimension.
            while (parentNode.getParent() != node) {
                attrIndex--;
                parentNode = parentNode.getParent();
                writeInstances(attrIndex, pNum, parentNode);
            }

            //将指标结点数据导如矩阵
            for (int i = 0; i < targetGettingKeys.length; i++) {
                Number numValue = nodeTmp.getSumaryValue(targetGettingKeys[i]);
                // A missing summary value leaves the cell at its default 0.
                if (numValue != null) {
                    instances[i + ascrib][pNum] = numValue.doubleValue();
                }
            }
            pNum++;
            if (nodeTmp.getSibling() != null) {
                nodeTmp = nodeTmp.getSibling();
            } else {
                break;
            }
        }
    }
}
