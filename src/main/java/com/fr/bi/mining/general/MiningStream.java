/*
 * Drives one MiningAlg chosen from the paras array. The constructor or setStream turns report
 * Nodes into double[][] instance tables through Node2Instances. init pushes the parameters,
 * attribute metadata, instances, model and prediction into the algorithm, and process runs mining
 * then prediction and copies the model and prediction back. state records the last step reached,
 * as a STREAM_STATE code.
 */
package com.fr.bi.mining.general;

import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.mining.alg.AlgInfo;
import com.fr.bi.mining.alg.MiningAlg;
import com.fr.bi.mining.alg.preprocessing.Node2Instances;

import java.io.Serializable;
import java.util.LinkedList;

public class MiningStream extends MiningAlg implements Serializable {
    private static final long serialVersionUID = 3739390681305288605L;

    /**
     * This is the delegate that does the work. The stream is itself a MiningAlg only to carry the
     * inherited fields it forwards.
     */
    private MiningAlg alg;
    private int state;

    public MiningStream() {

    }

    public MiningStream(double[] paras, int[] attr,
                        int[] attrClass, int[] attrGroup, String[] attrNames, LinkedList<String>[] attrValues, Node instancesNode, Node instancesNodeT) {
        super();
        this.paras = paras;
        // setAlg() rebuilds the algorithm from paras in the same way.
        this.alg = AlgInfo.createAlgByPara(paras);
        attrUse = attr;
        this.attrClass = attrClass;
        this.attrGroup = attrGroup;
        this.attrNames = attrNames;
        this.attrValues = attrValues;
        // resolveNode reads attrClass, attrGroup, attrNames and attrValues, so those must be
        // assigned before this line.
        instances = resolveNode(instancesNode);
        this.instancesT = resolveNode(instancesNodeT);
        this.state = MiningConstant.STREAM_STATE.SET;
    }

    public void init() {
        initAlg();
        state = MiningConstant.STREAM_STATE.INITIALIZED;
    }

    /**
     * process only calls alg, so the inputs reach the algorithm through this method, or partly
     * through setAlg().
     */
    public void initAlg() {
        alg.inputParas(paras);
        alg.inputAttrUse(attrUse);
        alg.inputAttrClass(attrClass);
        alg.inputAttrValues(attrValues);
        alg.inputInstances(instances);
        alg.inputInstancesT(instancesT);
        alg.setModel(model);
        alg.setPrediction(prediction);
    }

    /**
     * Copying the prediction and model back lets a later initAlg or setAlg hand them to a new
     * algorithm.
     */
    public void process() {
        alg.mine();
        alg.predict();

        prediction = alg.outputPrediction();
        model = alg.outputModel();
        state = MiningConstant.STREAM_STATE.MINED;
    }

    /**
     * Each call builds a fresh converter with the stream's current attribute metadata.
     */
    public double[][] resolveNode(Node data) {
        Node2Instances n2i = new Node2Instances();
        n2i.inputNode(data);
        n2i.inputAttrClass(attrClass);
        n2i.inputAttrGroup(attrGroup);
        n2i.inputAttrNames(attrNames);
        n2i.inputAttrValues(attrValues);
        n2i.resolveNode();
        return n2i.outputInstances();
    }

    /**
     * Replaces the data but keeps the metadata. state drops back to SET, so init must run again
     * before process.
     */
    public void setStream(Node instancesNode, Node instancesNodeT) {
        instances = resolveNode(instancesNode);
        instancesT = resolveNode(instancesNodeT);
        this.state = MiningConstant.STREAM_STATE.SET;
    }

    public void setAlg(MiningAlg a) {
        alg = a;
    }

    public void setState(int s) {
        state = s;
    }

    @Override
    public String getName() {
        return name;
    }

    public MiningAlg getAlg() {
        return alg;
    }

    public int getState() {
        return state;
    }

    public void newAttrRange(int size) {
        attrRange = new int[size];
    }

    /**
     * Passes only class, use and model. Instances and parameters reach the algorithm only through
     * initAlg.
     */
    public void setAlg() {
        alg = AlgInfo.createAlgByPara(paras);
        alg.inputAttrClass(attrClass);
        alg.inputAttrUse(attrUse);
        alg.setModel(model);
    }

    /**
     * Clears the tables without changing state. A following initAlg would pass null instances.
     */
    public void releaseInstances() {
        instances = null;
        instancesT = null;
    }
}
