/*
 * Joins several page providers, shown one after another, into one paged sequence of 20 rows per
 * page, and records on which pages each region starts and ends. The constructor starts a
 * background thread that waits for the providers in list order. That thread updates the volatile
 * page count and the region records while it runs. getUsedRegionFromPage reads those records and
 * waits when the requested page is not yet known.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.util.CubeEngineUtils.PageCursor;
import com.fr.json.JSONObject;

import java.util.ArrayList;

public class ComplexMergePageProvider implements PageProvider{
	volatile int page = 0;
 	volatile boolean isFinished = false;
 	private ArrayList<PageProvider> provideList;
 	private ArrayList<ComplexRegionPageInfor> pageInfors = new ArrayList<ComplexRegionPageInfor>();
 	public ComplexMergePageProvider(ArrayList<PageProvider> list){
 		this.provideList = list;
 		start();
 	}
 	
	public void start() {
		new Thread(){
			@Override
			public void run() {
				int rowCount = 0;
				int index = 0;
				int pageSize = 20;
				for(; index <provideList.size(); index++ ){
					PageProvider provide = provideList.get(index);
					ComplexRegionPageInfor pageInfor = new ComplexRegionPageInfor();
					// shiftCount is how many rows of the current page earlier regions already
					// filled. After a 45-row region it is 5 and the next region starts on page 3.
					// After 40 rows it is 0 and the next region also starts on page 3, because
					// page 2 is full.
					pageInfor.setShiftCount(rowCount%pageSize);
					pageInfor.setRegionIndex(index);
					if(rowCount%pageSize==0){
						pageInfor.setStartPage(page+1);
					} else{
						pageInfor.setStartPage(page);
					}
					synchronized(pageInfors){
						pageInfors.add(pageInfor);
					}
					while(!provide.isFinished()){
						try {
							Thread.sleep(100);
							// progress of the running region, counted on top of the finished ones
							int currentCount = rowCount+provide.getRowCount();
 		 					page = (currentCount-1)/pageSize + 1;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
 	 				rowCount = rowCount+provide.getRowCount();
 	 				page = (rowCount-1)/pageSize + 1;
 	 				synchronized(pageInfors){
 	 					pageInfor.setEndPage(page);
 	 				}
				}
 				page = (rowCount-1)/pageSize + 1;
 	 			isFinished = true;
			}
		}.start();
	
	}
	@Override
	public int getPage() {
		return page;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		return null;
	}

	@Override
	public boolean isFinished() {
		return isFinished;
	}

	@Override
	public PageCursor get(GroupKey g) {
		return null;
	}

	@Override
	public PageCursor getFirst() {
		return null;
	}

	@Override
	public int getRowCount() {
		return 0;
	}
	
	public PageProvider getPageProvide(int regionIndex){
		return provideList.get(regionIndex);
	}
	
	/**
	 * A page of -1 returns every region recorded so far. Otherwise the call waits until the page
	 * count passes page or building ends. It then keeps regions whose start page is at most page
	 * and whose end page is 0, meaning still running, or at least page.
	 */
	public ArrayList<ComplexRegionPageInfor> getUsedRegionFromPage(int page) throws InterruptedException{
		ArrayList<ComplexRegionPageInfor> regionPageInfors = new ArrayList<ComplexRegionPageInfor>();
		if(page == -1){
			synchronized(pageInfors){
			for(int i=0; i<pageInfors.size(); i++){
				regionPageInfors.add(pageInfors.get(i));
			}
			}
		} else{
			while((page >= this.page)&&!isFinished){
				Thread.sleep(100);
			}
			synchronized(pageInfors){
			for(int i = 0; i<pageInfors.size(); i++){
				ComplexRegionPageInfor temp = pageInfors.get(i);
				boolean isLesser = true;
				if((temp.getEndPage()==0)||(temp.getEndPage()>=page)){
					isLesser = false;
				} else{
					isLesser = true;
				}
				if((temp.getStartPage() <= page) && !isLesser){
					regionPageInfors.add(temp);
				}	
			}
			}
		}
		return regionPageInfors;
	}
}
