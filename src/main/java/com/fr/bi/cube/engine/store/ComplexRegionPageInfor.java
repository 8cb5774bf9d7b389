/*
 * Holds where one region of a merged result sits in the paging: its index, first and last page,
 * and leading row offset. An end page of 0 marks a region that is still being counted.
 */
package com.fr.bi.cube.engine.store;

public class ComplexRegionPageInfor{
	private int startPage = 0;
	private int endPage = 0;
	private int shiftCount = 0;
	private int regionIndex = 0;
	
	public void setRegionIndex(int regionIndex){
		this.regionIndex = regionIndex;
	}
	public void setStartPage(int startPage){
		this.startPage = startPage;
	}
	public void setEndPage(int endPage){
		this.endPage = endPage;
	}
	public void setShiftCount(int shiftCount){
		this.shiftCount = shiftCount;
	}
	public int getRegionIndex(){
		return this.regionIndex;
	}
	public int getStartPage(){
		return this.startPage;
	}
	public int getEndPage(){
		return this.endPage;
	}
	public int getShiftCount(){
		return this.shiftCount;
	}
}
