package com.fr.bi.cube.engine.newio;

/**
 * Page sizes of the memory-mapped cube files: every page holds 2^PAGE_STEP values, 32 MiB for each
 * type. Readers and writers of one file must use the same step.
 */
public final class NIOConstant {

	private NIOConstant() {
	}

	public static final class BYTE {
		public static final long PAGE_STEP = 25;
		public static final long PAGE_MODE_TO_AND_READ_VALUE = (1L << PAGE_STEP) - 1;
	}

	public static final class INTEGER {
		public static final long PAGE_STEP = 23;
	}

	public static final class LONG {
		public static final long PAGE_STEP = 22;
	}

	public static final class DOUBLE {
		public static final long PAGE_STEP = 22;
	}
}
