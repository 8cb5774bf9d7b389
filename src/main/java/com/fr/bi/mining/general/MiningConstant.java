/*
 * Holds the constants shared by the mining code. These are string keys for report nodes, codes for
 * field type and attribute role, algorithm-selection codes grouped by mining type, fixed names
 * used to look up session items, slot positions in field-info arrays, and the codes for a stream's
 * lifecycle. Each index group is chained by +1 from 0, so its INFO_LENGTH or PARA_LEN equals its
 * number of slots.
 */
package com.fr.bi.mining.general;

public final class MiningConstant {
	
	public static final String MINING_MARK_IN_REPORT_NODE = "isMining";
	public static final String PREDICTION_VALUE_KEY_IN_NODE = "预测值";
	public static final String PREDICTION_FIELD_NAME_SUFFIX = "_Prediction";
	/**
	 * WidgetDealer gives every dimension NOMINAL and every target NUMERIC when it builds
	 * attrClass.
	 */
	public final static class FieldType {
		public final static int NUMERIC = 0;
		public final static int NOMINAL = 1;
	}
	public final static class AttrUse{
		public static final int FACTOR = 0;
		public static final int CONCLUSION = 1;
	}
	public final static class MiningPara {
		public final static class General{
			/**
			 * TYPE and ALG are consecutive positions 0 and 1, and PARA_LEN counts them (2).
			 */
			public static final int TYPE = 0;
			public static final int ALG = TYPE + 1;
			
			public static final int PARA_LEN = 2;
			
			/**
			 * These are the mining-type codes, kept apart from the algorithm codes in the nested
			 * classes.
			 */
			public static final int CLASSIFICATION = 0;
			public static final int REGRESSION = 1;
			public static final int CLUSTERING = 2;
			public static final int ASSOCIATION = 3;
		}
		
		public final static class Classification{
			public static final class C45Para{
				
			}
			
			/**
			 * Codes are spaced in blocks of ten per family: trees in the 0s, Bayes in the 10s,
			 * neural nets in the 20s. Regression reuses 20 and 21, so a code only has meaning
			 * together with the mining type.
			 */
			public static final int C45_TREE = 0;
			public static final int CART_TREE = 1;
			
			public static final int BAYES_NAIVE = 10;
			public static final int BAYES_NET = 11;
			
			public static final int BP_NN_C = 20;
			public static final int RBF_NN_C = 21;
		}
		
		public final static class Regression{
			public static final int LINEAR_REGRESSION = 0;
			public static final int LOGISTIC_REGRESSION = 1;
			public static final int AUTO_FITTING = 2;
			
			public static final int BP_NN_R = 20;
			public static final int RBF_NN_R = 21;
		}
		
		public final static class Clustering{
			public static final int K_MEANS = 0;
			public static final int LAZY_LEARNING = 10;
			public static final int ROM_NN = 20;
		}
		
		public final static class Association {
			public static final int LINEAR_DEPENDENCE = 0;
			
		}
	}
	
    /**
     * session2Stream looks up the mining widget by MINING_WIDGET and reads the filter list stored
     * under DATA_FILTER.
     */
    public static final class TERMINAL_NAMES {
        public static final String MINING_WIDGET = "挖掘数据预览";
        public static final String DATA_FILTER = "筛选条件";
        
    }
	
	/**
	 * These are slots in the array built by getFieldInfo(BISumaryTarget): FIELD_NAME 0 through
	 * SUM_TYPE 4, giving INFO_LENGTH 5.
	 */
	public static final class TARGET_INFO{
		public static final int FIELD_NAME = 0;
		public static final int TABLE_NAME = FIELD_NAME + 1;
		public static final int DB_NAME = TABLE_NAME + 1;
		public static final int SCHEMA = DB_NAME + 1;
		public static final int SUM_TYPE = SCHEMA + 1;
		
		public static final int INFO_LENGTH = SUM_TYPE + 1;
	}
	
	/**
	 * These are slots in the array built by getFieldInfo(BIDimension), with GROUP_TYPE at 4 and
	 * INFO_LENGTH 5.
	 */
	public static final class DIMENSION_INFO{
		public static final int FIELD_NAME = 0;
		public static final int TABLE_NAME = FIELD_NAME + 1;
		public static final int DB_NAME = TABLE_NAME + 1;
		public static final int SCHEMA = DB_NAME + 1;
		public static final int GROUP_TYPE = SCHEMA + 1;
		
		public static final int INFO_LENGTH = GROUP_TYPE + 1;
	}
	
	/**
	 * MiningStream sets SET in its constructor and in setStream, INITIALIZED in init, and MINED in
	 * process.
	 */
	public static final class STREAM_STATE{
		public static final int EMPTY = 0;
		public static final int SET = EMPTY + 1;
    	public static final int INITIALIZED = SET + 1;
    	public static final int PREPROCESSED = INITIALIZED + 1;
    	public static final int MINED = PREPROCESSED + 1;
    	public static final int DEDUCED = MINED + 1;
	}
}
