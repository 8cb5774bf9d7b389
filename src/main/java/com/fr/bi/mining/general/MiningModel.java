/*
 * Generic holder for a mining model of type T, supplied by constructor or setModel.
 */
package com.fr.bi.mining.general;

public abstract class MiningModel<T> {

	protected T model;
	
	protected final String agl = "";
	
	public MiningModel(){}
	public MiningModel(T m){
		model = m;
	}
	
	public String getAgl(){
		return agl;
	}
	
	public void setModel(T m){
		model =  m;
	}
	
	public T getModel(){
		return model;
	}
}
