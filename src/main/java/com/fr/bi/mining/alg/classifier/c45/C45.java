/*
 * C4.5 classifier. mine reorders the metadata and the rows of instancesT so the target attribute
 * comes last, has C45Tree build and prune the tree, and keeps its node rows as model. It then
 * appends interval labels for the numeric attributes to attrValues. predict and deduce walk that
 * model for each record of instances, which is given in the original attribute order.
 */
package com.fr.bi.mining.alg.classifier.c45;

import com.fr.bi.mining.alg.MiningAlg;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class C45   extends MiningAlg {

	private static final long serialVersionUID = 696846099986686712L;
	private static final String name="C45";
	public static final String ANY="any";

	public C45(){
		
	}
	
	/**
	 * Order matters: attrRange is rebuilt from attrValues before build, and the interval labels
	 * are appended only after the model exists, so they do not count toward the ranges.
	 */
	public void mine() {
		C45Tree tree=new C45Tree();
		this.calcAttrRange();
		tree.build(putP2Last(this.attrClass), putP2Last(this.attrRange), putP2Last(this.instancesT));
		this.model=tree.getModel();
		this.setNumericAttrValues();
	}


	/**
	 * Moves the entry at the target index to the end and shifts the later entries left by one;
	 * with target 1, {a,b,c,d} becomes {a,c,d,b}. The result is a new array.
	 */
	private int[] putP2Last(int[] attrSrc){
		int[] attrDest=new int[attrSrc.length];
		int P_ID=this.getPID();
		for(int i=0;i<attrSrc.length;i++){
			if(i<P_ID)attrDest[i]=attrSrc[i];
			if(i>P_ID)attrDest[i-1]=attrSrc[i];
		}
		attrDest[attrSrc.length-1]=attrSrc[P_ID];
		return attrDest;
	}
	private double[] putP2Last(double[] rowSrc){
		double[] rowDest=new double[rowSrc.length];
		int P_ID=this.getPID();
		for(int i=0;i<rowSrc.length;i++){
			if(i<P_ID)rowDest[i]=rowSrc[i];
			if(i>P_ID)rowDest[i-1]=rowSrc[i];
		}
		rowDest[rowSrc.length-1]=rowSrc[P_ID];
		return rowDest;
	}


	/**
	 * Same reordering applied to rows; the row arrays themselves are shared, not copied.
	 */
	private double[][] putP2Last(double[][] attrsSrc){
		double[][] attrsDest=new double[attrsSrc.length][];
		int P_ID=this.getPID();
		for(int i=0;i<attrsSrc.length;i++){
			if(i<P_ID)attrsDest[i]=attrsSrc[i];
			if(i>P_ID)attrsDest[i-1]=attrsSrc[i];
		}
		attrsDest[attrsSrc.length-1]=attrsSrc[P_ID];
		return attrsDest;
	}


	/**
	 * Each attribute's range is the size of its value list, except attribute 0, which is forced to
	 * 0.
	 */
	private void calcAttrRange(){
		this.attrRange=new int[attrValues.length];
		for(int j=0;j<this.attrValues.length;j++){
			this.attrRange[j]=this.attrValues[j].size();
		}
		this.attrRange[0]=0;
	}

	/**
	 * Collects the thresholds that internal nodes split on for each numeric attribute, then
	 * appends one interval label per branch to that attribute's value list.
	 */
	private void setNumericAttrValues() {
		List<Double>[] numericAttrValues=new List[this.attrClass.length];
		int NodeCount=this.model.length;
		double[][] sortedNumericAttrValues;
		for(int j=0;j<numericAttrValues.length;j++){
			numericAttrValues[j]=new LinkedList<Double>();
		}
		for(int i=0;i<NodeCount;i++){
			if(this.model[i][C45Node.IS_LEAF]==0){
				int Attr=(int) this.model[i][C45Node.ATTR];
				// Maps the tree's attribute order back to the original one: with target 1 of 4,
				// tree index 1 becomes 2, 2 becomes 3, and the last index 3 becomes 1.
				if(Attr>=this.getPID())Attr=(Attr==this.attrClass.length-1)?this.getPID():Attr+1;
				if(this.attrClass[Attr]==0){
					numericAttrValues[Attr].add(this.model[i][C45Node.VALUE]);
				}
			}
		}
		sortedNumericAttrValues=new double[numericAttrValues.length][];
		for(int j=0;j<this.attrClass.length;j++){
			if (this.attrClass[j]==0&&numericAttrValues[j].size()>0){
				sortedNumericAttrValues[j]=new double[numericAttrValues[j].size()];
				for(int k=0;k<sortedNumericAttrValues[j].length;k++){
					sortedNumericAttrValues[j][k]=numericAttrValues[j].get(k);
				}
				Arrays.sort(sortedNumericAttrValues[j]);
			}
		}
		// A numeric attribute with no thresholds gets "any". Sorted thresholds {2,5,9} give
		// "<=2.0", ">2.0,<=5.0", ">5.0,<=9.0" and ">9.0".
		for(int j=0;j<this.attrClass.length;j++){
			if (this.attrClass[j]==0){
				int len=numericAttrValues[j].size();
				if(len==0){
					this.attrValues[j].add(ANY);
				}else if (len==1){
					double v=sortedNumericAttrValues[j][0];
					this.attrValues[j].add("<="+v);
					this.attrValues[j].add(">"+v);
				}else{
					double v = 0;
					double vr = sortedNumericAttrValues[j][0];
					this.attrValues[j].add("<="+vr);
					for(int k=0;k<sortedNumericAttrValues[j].length-1;k++){
						vr=sortedNumericAttrValues[j][k];
						v=sortedNumericAttrValues[j][k+1];
						this.attrValues[j].add(">"+vr+","+"<="+v);
					}
					this.attrValues[j].add(">"+v);
				}
			}
		}
		
	}

	/**
	 * Makes one prediction per record. Column n of instances is copied into row, which is safe to
	 * reuse across records because deduce reorders a new copy.
	 */
	public void predict() {
		double[] row;
		this.prediction=new double[jLen];
		row=new double[this.iLen];
		for(int n=0;n<this.jLen;n++){
			for(int i=0;i<this.iLen;i++){
				row[i]=this.instances[i][n];
			}
			this.prediction[n]=deduce(row);
		}
	}
	
	/**
	 * Walks from model[0] down to a leaf. The instance comes in attribute order, as for LR, and is
	 * reordered here so the target sits last, as in the tree built by mine. A numeric node takes
	 * the second child when compare is true and the first otherwise. A nominal node takes the
	 * child slot equal to the attribute's value.
	 */
	public double deduce(double[] instance){
		instance=putP2Last(instance);
		int var;
		double[] node=this.model[0];
		while(node[C45Node.IS_LEAF]==0){
			var=(int) node[C45Node.ATTR];
			// attrClass is reordered the same way, so var indexes it in tree order.
			switch (putP2Last(attrClass)[var]) {
			case 0:
				// Split nodes are built with comparator 2 ('>'), so true means the value is above
				// the threshold, which matches the tree's second partition.
				if(C45Node.compare(instance[var], node)){
					node=this.model[(int) node[C45Node.FIRST_CHILD+1]];
				}else {
					node=this.model[(int) node[C45Node.FIRST_CHILD]];
				}
				break;
			case 1:
				// Slot k holds the child grown from the records whose value is k.
				node=this.model[(int) node[C45Node.FIRST_CHILD+(int) instance[var]]];
				break;
			default:
				break;
			}
		}
		return node[C45Node.RESULT];
	}
}
