/*
 * Static factory that turns either a pair of numeric codes or a short name into a new MiningAlg;
 * when the input matches neither algorithm it prints a message and returns null.
 */
package com.fr.bi.mining.alg;

import com.fr.bi.mining.alg.classifier.c45.C45;
import com.fr.bi.mining.alg.regression.lr.LR;

public class AlgInfo {
	
	private AlgInfo(){}

	/**
	 * paras[0] picks the algorithm: 0 gives C45 and 1 gives LR, while every value of paras[1]
	 * yields the same class. Any other first code returns null, including 2 and 3, which fall
	 * through to the default, and so does an array shorter than two. Example: {1, 5} gives a new
	 * LR.
	 */
	public static MiningAlg createAlgByPara(double[] paras){
		MiningAlg alg;
		if(paras.length>=2){
			switch ((int)paras[0]) {
			case 0://c45
				switch ((int)paras[1]) {
				case 0:
					alg = new C45();
					break;
				default:
					alg = new C45();
					break;
				}
				break;
			case 1://Linear Reg
				switch ((int)paras[1]) {
					case 0:
						alg = new LR();
						break;
					default:
						alg = new LR();
						break;
				}
				break;
			case 2:
				switch ((int)paras[1]) {
				default:
					break;
				}
			case 3:
				switch ((int)paras[1]) {
				default:
					break;
				}
			default:
				System.out.println("\u521d\u59cb\u5316\u7b97\u6cd5\u9519\u8bef\uff0c\u4f20\u5165\u7684\u53c2\u6570\u4e0d\u80fd\u8bc6\u522b");
				alg = null;
				break;
			}
		}else{
			System.out.println("\u521d\u59cb\u5316\u7b97\u6cd5\u9519\u8bef\uff0c\u4f20\u5165\u7684\u7b97\u6cd5\u53c2\u6570\u4e3a\u7a7a");
			alg = null;
		}
		return alg;
	}
	
	/**
	 * Matches "LR" or "C45" exactly and case-sensitively; anything else gives null, and a null
	 * name throws NullPointerException.
	 */
	public static MiningAlg createAlgByName(String name){
		MiningAlg alg;
		if(name.equals("LR"))alg= new LR();
		else if(name.equals("C45"))alg= new C45();
		else {
			System.out.println("\u7b97\u6cd5\u540d\u79f0\u4e0d\u5408\u6cd5");
			alg=null;
		}
		return alg;
		
	}
}
