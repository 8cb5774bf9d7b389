/*
 * Static helpers for the flat double[] nodes that C45Tree stores and C45 walks. Fixed header slots
 * hold the attribute, comparator, threshold, result, leaf flag and parent, and the child slots
 * follow them. A child slot of 0 means empty, which works because the root at index 0 is never a
 * child.
 */
package com.fr.bi.mining.alg.classifier.c45;

public class C45Node {
	/**
	 * Model:
	 * 
	 * Index	[]:	Value
	 * 0			Attr
	 * 1			comparator(-2 '<' -1 '<=' 0 '=' 1 '>=' 2 '>' other undecided)
	 * 2			value(numeric only)
	 * 3			result value
	 * 4			isLeaf(0 or 1)
	 * 5			index of the parent
	 * 6...			index of children
	 */
	public static final int ATTR=0;
	public static final int COMP=1;
	public static final int VALUE=2;
	public static final int RESULT=3;
	public static final int IS_LEAF=4;
	public static final int PARENT=5;
	public static final int FIRST_CHILD=6;

	public static final int[] EMPTY_CHILDREN={0};
	private C45Node(){}
	
	/**
	 * The array length is FIRST_CHILD plus nodeRange, so nodeRange must be at least child.length;
	 * for example, nodeRange 3 gives 9 slots, with children in slots 6 to 8.
	 */
	public static double[] createNode(int attr, int comp, double value, double result, int isLeaf, int parent, int[] child,int nodeRange) {
		double[] newNode;
		int vRange=FIRST_CHILD+nodeRange;
		newNode=new double[vRange];
		newNode[ATTR]=attr;
		newNode[COMP]=comp;
		newNode[VALUE]=value;
		newNode[RESULT]=result;
		newNode[IS_LEAF]=isLeaf;
		newNode[PARENT]=parent;
		for(int i=C45Node.FIRST_CHILD;i<FIRST_CHILD+child.length;i++){
			newNode[i]=child[i-FIRST_CHILD];
		}
		return newNode;
	}
	
	/**
	 * Leaf: the attribute, comparator and threshold are 0, and all child slots are empty.
	 */
	public static double[] createNode(double result,int parent,int nodeRange){
		int attr=0;
		int comp=0;
		double value=0;
		int isLeaf=1;
		int[] child = EMPTY_CHILDREN;
		return createNode(attr, comp, value, result, isLeaf, parent, child, nodeRange);
	}
	/**
	 * Split node with comparator 2, so compare tests value > threshold; its children are filled in
	 * later.
	 */
	public static double[] createNode(int attr,double value,double result,int parent,int nodeRange){
		int comp=2;
		int isLeaf=0;
		int[] child = EMPTY_CHILDREN;
		return createNode(attr, comp, value, result, isLeaf, parent, child, nodeRange);
	}

	/**
	 * Tests i against the node's threshold using the operator coded in COMP; unknown codes return
	 * false.
	 */
	public static boolean compare(double i,double[] node){
		switch ((int)node[COMP]) {
		case -2:
			return i<node[VALUE];
		case -1:
			return i<=node[VALUE];
		case 0:
			return i==node[VALUE];
		case 1:
			return i>=node[VALUE];
		case 2:
			return i>node[VALUE];
		default:
			return false;
		}
	}
}
