/*
 * Unchecked exception; MAX_COUNT is a public, mutable static limit that starts at 10000.
 */
package com.fr.bi.cube.engine.exception;

/**
 * 
 * 汇总指标预估的个数超过一万
 * 
 */
public class TooManySumarysException extends RuntimeException {

	private static final long serialVersionUID = 2721709334026492715L;
	
	public static int MAX_COUNT = 10000;

}
