/*
 * Base for preprocessing steps that receive instances and hand them back; the hooks here leave the
 * data unchanged.
 */
package com.fr.bi.mining.alg;

public abstract class PreAlg{
	protected int iLen;
	protected int jLen;
	protected int[] attrClass;
	protected double[][] instances;

	public void inputAttrClass(int[] attrClass){
		this.attrClass=attrClass;
	}
	public void inputTwoDTable(String[][] tables, int[] attrUse){
		
	}
	
	/**
	 * An empty array gives iLen and jLen of 0, and the short-circuit keeps instances[0] from being
	 * read.
	 */
	public void inputInstances(double[][] instances){
		this.instances=instances;
		this.iLen=instances.length;
		this.jLen=(instances.length>0&&instances[0].length>0)?instances[0].length:0;
	}

	public void preprocess(){
		
	}

	public double[][] outputInstances() {
		return instances;
	}
}
