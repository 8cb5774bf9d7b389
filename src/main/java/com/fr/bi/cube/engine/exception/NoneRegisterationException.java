/*
 * Unchecked exception carrying an extra registration message, which stays null until
 * setRegisterationMsg is called.
 */
package com.fr.bi.cube.engine.exception;

public class NoneRegisterationException extends RuntimeException{
	
	private String registerationMsg;
	private static final long serialVersionUID = -6593678642926374845L;

	public String getRegisterationMsg() {
		return registerationMsg;
	}

	public void setRegisterationMsg(String registerationMsg) {
		this.registerationMsg = registerationMsg;
	}
	
	

}
