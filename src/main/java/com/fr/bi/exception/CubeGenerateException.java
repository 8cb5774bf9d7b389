/*
 * Unchecked exception carrying a message about a failed cube generation.
 */
package com.fr.bi.exception;

/**
 * cube生成出错
 */
public class CubeGenerateException extends RuntimeException {

	private static final long serialVersionUID = -2315542863413364790L;

	public CubeGenerateException(String message) {
		super(message);
	}
}
