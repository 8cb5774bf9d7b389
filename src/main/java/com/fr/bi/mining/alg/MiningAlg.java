/*
 * Base for the mining algorithms. Callers push parameters, per-attribute metadata and data through
 * the input methods; subclasses fill model in mine and prediction in predict, and both are read
 * back through the output methods. In instances each row is one attribute and each column one
 * record, so iLen counts attributes and jLen counts records. The metadata and model are
 * serialized, while instances, instancesT and prediction are transient.
 */
package com.fr.bi.mining.alg;

import com.fr.bi.mining.arith.MatrixArith;

import java.io.Serializable;
import java.util.LinkedList;

public abstract class MiningAlg implements Serializable{

	private static final long serialVersionUID = 788705459906241954L;
	protected String name="alg";
	
	/**
	 * Trained result; for C45 each row is one tree node in the C45Node layout, with the root at
	 * index 0.
	 */
	protected double[][] model;


	protected double[] paras;
	/**
	 * An entry of 1 marks an attribute as the target; see getPID.
	 */
	protected int[] attrUse;
	/**
	 * Per attribute, 0 means numeric and 1 means nominal, as C45 treats them.
	 */
	protected int[] attrClass;
	protected int[] attrGroup;
	protected int[] attrRange;
	protected String[] attrNames;
	protected LinkedList<String>[] attrValues;
	protected transient double[][] instances;
	protected transient double[][] instancesT;
	protected transient double[] prediction;
	protected int iLen;
	protected int jLen;
	
	public void inputParas(double[] para){
		this.paras=para;
	}
	public void inputAttrUse(int[] attrUse){
		this.attrUse=attrUse;
	}
	public void inputAttrClass(int[] attrClass){
		this.attrClass=attrClass;
	}
	public void inputAttrGroup(int[] attrGroup){
		this.attrGroup=attrGroup;
	}
	public void inputAttrNames(String[] attrNames){
		this.attrNames=attrNames;
	}
	/**
	 * Needs inputInstances and an allocated attrRange beforehand, because initAttrRange writes
	 * attrRange for the first iLen attributes.
	 */
	public void inputAttrValues(LinkedList<String>[] attrValues){
		this.attrValues=attrValues;
		initAttrRange();
	}
	/**
	 * Takes the lengths from the first row, so an empty array throws.
	 */
	public void inputInstances(double[][] instances){
		this.instances=instances;
		this.setLen(instances.length, instances[0].length);
	}
	public void inputInstancesT(double[][] instancesT){
		this.instancesT=instancesT;
	}

	public void mine(){	}
	
	public void predict(){	}

	/**
	 * The default prediction just returns the instance's last attribute.
	 */
	public double deduce(double[] instance){
		return instance[this.iLen-1];
	}

	public double[] outputPrediction() {
		return prediction;
	}
	public double[][] outputModel() {
		return model;
	}
	public double[][] outputInstances() {
		return instances;
	}

	public String getName(){
		return name;
	}
	public int[] getAttrUse(){
		return attrUse;
	}
	/**
	 * Index of the last attribute whose attrUse entry is 1, or iLen-1 when there is none; for
	 * example, {0,1,0,1} gives 3.
	 */
	public int getPID(){
		int pid=this.iLen-1;
		for(int i=0;i<attrUse.length;i++){
			if(attrUse[i]==1)pid=i;
		}
		return pid;
	}
	public int[] getAttrGroup(){
		return attrGroup;
	}
	public int[] getAttrClass(){
		return attrClass;
	}

	public String[] getAttrNames(){
		return attrNames;
	}
	public LinkedList<String>[] getAttrValues(){
		return attrValues;
	}
	public double[] getParas(){
		return paras;
	}
	public double[][] getInstancesT(){
		return instancesT;
	}

	public void setLen(int iLen,int jLen){
		this.iLen=iLen;
		this.jLen=jLen;
	}
	public void setAttrRange(int[] attrRange){
		this.attrRange=attrRange;
	}
	public void setParas(double[] paras){
		this.paras=paras;
	}
	public void setModel(double[][] model){
		this.model=model;
	}
	public void setPrediction(double[] prediction){
		this.prediction=prediction;
	}

	public void initAttrRange(){
		for(int i=0;i<iLen;i++){
			this.attrRange[i]=MatrixArith.countFind(this.attrValues[i]);
		}
	}
}
