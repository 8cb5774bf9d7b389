/*
 * Unchecked exception that adds nothing beyond its serial version.
 */
package com.fr.bi.cube.engine.exception;

/**
 * 当前用户没有可以访问的权限
 */
public class NoneAccessablePrivilegeException extends RuntimeException {

	private static final long serialVersionUID = 3184519786120455307L;

}
