/*
 * Grows a C4.5 decision tree from data whose rows are attributes, with the target as the last row,
 * and then prunes it. build calls grow recursively, and each call appends one node row, one node
 * error and one record count in preorder, so the three lists share indexes. Each node writes its
 * own index into its parent's first free child slot. The lists then become arrays, calcTreeError
 * sums the leaf errors per subtree, and prune collapses each subtree whose root passes isToPrune,
 * rebuilding the rows with new indexes.
 */
package com.fr.bi.mining.alg.classifier.c45;

import com.fr.bi.mining.alg.general.InfoTheory;
import com.fr.bi.mining.arith.MatrixArith;

import java.util.LinkedList;

public class C45Tree {
	/**
	 * Penalty added per leaf to subtree error, and to a node's own error in the pruning test.
	 */
	private double complexityContribution=0.4;
	/**
	 * A best gain ratio at or below this value ends growth with a leaf.
	 */
	private double minGainRatio=0.;
	private LinkedList<double[]> modelList=new LinkedList<double[]>();
	private LinkedList<Double> nodeErrorList=new LinkedList<Double>();
	private LinkedList<Double> instanceCount=new LinkedList<Double>();
	private double[] treeError;
	private double[] nodeError;
	private boolean[] toPrune;
	private int totalCount;
	private double[][] model;

	public C45Tree(){
			
	}
	public C45Tree(double complexityContribution){
		this.complexityContribution=complexityContribution;
	}


	/**
	 * attrs[i] is attribute i over all records, so totalCount is the record count. Attribute 0
	 * starts marked as used, so it is never split on when it is nominal.
	 */
	public void build(int[] attrClass,int[] attrRange,final double[][] attrs) {
		this.totalCount=attrs[0].length;
		int[] attrUse=new int[attrs.length];
		attrUse[0]=1;
		grow(attrClass,attrRange, attrUse, attrs,0);
		this.model=MatrixArith.L2D2(modelList);
		this.nodeError=MatrixArith.L2D(nodeErrorList);
		this.calcTreeError();
		this.prune();
	}


	private void grow(int[] attrClass,int[] vRange,int[] attrUse,double[][] attrs,int parent) {
		// Every node gets as many child slots as the widest attribute range, so any nominal split
		// fits.
		int maxAttrRange=MatrixArith.max(vRange);
		int attrCount=attrClass.length;
		int YRange=vRange[attrCount-1];
		int index;
		double[] nodeValue=InfoTheory.count(attrs[attrCount-1],YRange);
		double[] gainRatio;
		int[] splitPoint;
		double[] maxValue;
		double[] node;
		// Node error is the sum of nodeValue minus its largest entry; [5,2,1] gives 3.
		double nodeError=MatrixArith.sum(nodeValue)-MatrixArith.max(nodeValue);
		nodeErrorList.add(nodeError);
		if(isLeaf(nodeValue)==0){		
			gainRatio=new double[attrCount-1];
			splitPoint=new int[attrCount-1];
			maxValue=new double[attrCount-1];
			// attrUse is one array shared by the whole recursion and never cleared, so a nominal
			// attribute split on anywhere earlier is skipped and keeps a gain ratio of 0. Numeric
			// attributes may be split again at another threshold.
			for(int i=0;i<attrCount-1;i++){
				if (attrUse[i]==1&&attrClass[i]==1) {
					continue;
				}
				int attrRange=vRange[i];
				switch (attrClass[i]) {
				case 0:
					double[] temp;
					// The result holds the best ratio, the split index and the threshold value, in
					// that order.
					temp=InfoTheory.calcMaxGainRatio(attrs[i], attrs[attrCount-1], YRange);
					gainRatio[i]=temp[0];
					splitPoint[i]=(int) temp[1];
					maxValue[i]=temp[2];
					break;
				case 1:
					gainRatio[i]=InfoTheory.calcGainRatio(attrs[i], attrs[attrCount-1], attrRange, YRange);
					break;

				default:
					gainRatio[i]=0;
					break;
				}

			}
			if((MatrixArith.max(gainRatio)<=minGainRatio)){
				dealWithLeaf(nodeValue, parent, maxAttrRange);
			}else{
				index=MatrixArith.indexMax(gainRatio);
				attrUse[index]=1;
				// The split node's result is the majority index of nodeValue, which is what it
				// predicts if it is pruned later.
				node=C45Node.createNode(index, maxValue[index], MatrixArith.indexMax(nodeValue), parent,maxAttrRange);
				modelList.add(node);
				// From here on, parent is this node's own index, and it is passed to the children.
				parent=modelList.size()-1;
				instanceCount.add((double) attrs[0].length);
				switch (attrClass[index]) {
				case 0:
					// Two partitions: the records at or below the threshold, then the records
					// above it.
					double[][][] attrsSplit_1=partInstances(attrs, index, splitPoint[index], maxValue[index]);
					for(int i=0;i<attrsSplit_1.length;i++){
						grow(attrClass, vRange, attrUse, attrsSplit_1[i], parent);
					}
					break;
				case 1:
					// One partition per value, grown in value order, and grow is called even for
					// values with no records, so child slot k corresponds to value k.
					double[] attrValues=InfoTheory.count(attrs[index], vRange[index]);
					double[][][] attrsSplit_2=partInstances(attrs, index, attrValues);

					for(int i=0;i<attrsSplit_2.length;i++){
						grow(attrClass, vRange, attrUse, attrsSplit_2[i], parent);
					}
					break;
				}
				// Registers this node with its parent only after its whole subtree is grown, so
				// siblings grown later still land in later slots.
				setChildrenOfParent(parent, modelList.get(parent)[C45Node.PARENT]);
			}
		}else{
			dealWithLeaf(nodeValue, parent, maxAttrRange);
		}
	}

	/**
	 * Walks the nodes in preorder and copies the kept ones to a new list. Each node's PARENT has
	 * already been rewritten to its parent's new index, so the parent is found in the new list,
	 * and its slot holding the old index i is updated. Children get this node's new index written
	 * into their PARENT before they are reached. A pruned node becomes a leaf, and its
	 * descendants, which follow it contiguously, are skipped.
	 */
	private void prune(){
		toPrune=new boolean[model.length];
		calcToPrune(0);
		LinkedList<double[]> prunedLinkedList = new LinkedList<double[]>();
		int  posterity = 0;
		double[] node;
		double[] parent;
		int newParent;

		for(int i=0;i<model.length;i++){
			node = model[i];
			if(toPrune[i]){
				setAsLeaf(node);
				posterity = countPosterity(i);
			}
			prunedLinkedList.add(node);
			newParent = prunedLinkedList.size()-1;			
			parent=prunedLinkedList.get((int) node[C45Node.PARENT]);
			for(int j = C45Node.FIRST_CHILD;j<parent.length;j++){
				if(parent[j]==i){
					parent[j]=newParent;
				}
			}
			if(node[C45Node.IS_LEAF]==0){
				for(int j = C45Node.FIRST_CHILD;j<node.length;j++){
					if(node[j]!=0){
						int child = (int) node[j];
						model[child][C45Node.PARENT] = newParent;
					}
				}
			}
			// skip the descendants of a pruned node
			if(toPrune[i]){
				i += posterity;
			}
		}
		model=MatrixArith.L2D2(prunedLinkedList);
	}

	/**
	 * Counts the run of nodes after i whose parent index is at least i, which in preorder is i's
	 * subtree. For example, i = 3 followed by nodes with parents 3, 4, then 1 gives 2.
	 */
	private int countPosterity(int i) {
		int c = 0;
		c = i+1;
		while(model[c][C45Node.PARENT]>=i){
			c++;
			if(c>model.length-1){
				break;
			}
		}
		c=c-i-1;
		return c;
	}

	/**
	 * Preorder from index: a split node that passes isToPrune is marked and its subtree is left
	 * unvisited; otherwise its children are checked in turn. Leaves are never marked.
	 */
	public void calcToPrune(int index){
		double[] node=this.model[index];
		if(node[C45Node.IS_LEAF]==0){
			if(isToPrune(index)){
				toPrune[index]=true;
			}else {
				toPrune[index]=false;
				for(int i=C45Node.FIRST_CHILD;i<node.length;i++){
					if(node[i]!=0){
						int child=(int) node[i];
						calcToPrune(child);
					}
				}
			}
		}else {
			toPrune[index]=false;
		}
	}

	/**
	 * Prunes when the node's own error plus one leaf penalty is below the subtree error plus one
	 * standard error. Example: node error 2, with leaves of error 0, 1 and 0 and penalty 0.4,
	 * gives subtree error 2.2. With 10 records, SE is sqrt(2.2*7.8/10), about 1.31, and 2.4 <
	 * 3.51, so the node is pruned.
	 */
	public boolean isToPrune(int index){
		double nodeError=this.nodeError[index];
		double treeError=this.treeError[index];
		double complexityContribution=this.complexityContribution;
		double length=this.instanceCount.get(index);
		double SE=Math.sqrt(treeError*(length-treeError)/length);
		return (nodeError+complexityContribution)<(treeError+SE);
	}


	/**
	 * The leaf predicts the majority index of nodeValue and registers itself with its parent at
	 * once; its record count is the sum of nodeValue.
	 */
	private void dealWithLeaf(double[] nodeValue,int parent,int maxAttrRange) {
		double[] node;
		node=C45Node.createNode(MatrixArith.indexMax(nodeValue), parent,maxAttrRange);
		modelList.add(node);
		parent=modelList.size()-1;
		instanceCount.add(MatrixArith.sum(nodeValue));
		setChildrenOfParent(parent, modelList.get(parent)[C45Node.PARENT]);
	}

	/**
	 * parent here is the new node's own index, so the root at index 0 skips registration. Any
	 * other node goes into its parent's first child slot that is still 0.
	 */
	private void setChildrenOfParent(int parent,double childOfParent) {
		int i;
		if(parent!=0){
			i=C45Node.FIRST_CHILD;
			while (modelList.get((int)childOfParent)[i]!=0) {
				i++;
			}
			modelList.get((int)childOfParent)[i]=parent;
		}
	}


	/**
	 * The array sizes assume that exactly splitPointIndex+1 records are at or below maxValue;
	 * records keep their original order within each side.
	 */
	private double[][][] partInstances(final double[][] attrsSrc, final int attrIndex, final int splitPointIndex,final double maxValue) {
		int lenc=attrsSrc.length;
		int lenl=attrsSrc[0].length;
		int l1,l2;
		double[][][] attrsSplit=new double[2][][];
		double[][] attrs1=new double[lenc][splitPointIndex+1];
		double[][] attrs2=new double[lenc][lenl-splitPointIndex-1];
		l1=l2=0;
		for(int i=0;i<lenl;i++){
			if(attrsSrc[attrIndex][i]<=maxValue){
				for(int j=0;j<lenc;j++){
					attrs1[j][l1]=attrsSrc[j][i];
				}
				l1++;
			}else{
				for(int j=0;j<lenc;j++){
					attrs2[j][l2]=attrsSrc[j][i];
				}
				l2++;
			}
		}
		attrsSplit[0]=attrs1;
		attrsSplit[1]=attrs2;
		return attrsSplit;
	}

	/**
	 * attrValues holds the record count for each value and sizes each partition, so every record's
	 * value must be a whole number below attrValues.length.
	 */
	private double[][][] partInstances(final double[][] attrsSrc, final int attrIndex, final double[] attrValues) {
		int lenc=attrsSrc.length;
		int lenl=attrsSrc[0].length;
		int lens=attrValues.length;

		int[] attrLen=new int[lens];
		double[][][] attrsSplit=new double[lens][][];
		for(int k=0;k<lens;k++){
			attrsSplit[k]=new double[lenc][(int)attrValues[k]];
		}
		int s;
		for(int i=0;i<lenl;i++){
			s=(int) attrsSrc[attrIndex][i];
			for(int j=0;j<lenc;j++){
				attrsSplit[s][j][attrLen[s]]=attrsSrc[j][i];
			}
			attrLen[s]++;
		}
		return attrsSplit;
	}

	/**
	 * Keeps RESULT and PARENT, so the former split node predicts its stored majority class.
	 */
	private void setAsLeaf(double[] node) {
		node[C45Node.ATTR]=0;
		node[C45Node.COMP]=0;
		node[C45Node.VALUE]=0;
		node[C45Node.IS_LEAF]=1;
		for (int i = C45Node.FIRST_CHILD; i < node.length; i++) {
			node[i] = 0;
		}
	}

	private int isLeaf(double[] nodeValue) {
		if(MatrixArith.countFind(nodeValue)<=1){
			return 1;
		}else {
			return 0;
		}
	}

	private void calcTreeError() {
		treeError=new double[model.length];
		calcTreeError(0);
	}

	/**
	 * Reads nodeErrorList by model index, which works because the unpruned model and the list
	 * share indexes.
	 */
	private double calcTreeError(int index){
		double[] node=model[index];
		double error=0.;
		if(node[C45Node.IS_LEAF]==0){
			for (int i = C45Node.FIRST_CHILD; i < node.length; i++) {
			if(node[i]!=0){
				int child=(int) node[i];
				error+=calcTreeError(child);
			}
			}
		}else{
			error=this.nodeErrorList.get(index)+complexityContribution;
		}
		treeError[index]=error;
		return error;


	}

	/**
	 * The pruned node rows, available once build has run.
	 */
	public double[][] getModel() {
		return model;
	}
}
