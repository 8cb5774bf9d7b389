/*
 * Rounds doubles half up through BigDecimal.
 */
package com.fr.bi.mining.arith;

import java.math.BigDecimal;

/**
 * 精确的十进制运算
 */
public class AccurateArith {

	/**
	 * 工具类，不允许实例化
	 */
	private AccurateArith() {
	}

	/**
	 * 四舍五入到scale位小数
	 */
	public static double round(double v, int scale) {
		// Uses the printed decimal, so 2.675 at scale 2 gives 2.68, not the binary value's 2.67.
		return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
