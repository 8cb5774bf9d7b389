/*
 * Hook that caches call to free an object's held resources when discarding it.
 */
package com.fr.bi.cube.engine.base;

public interface NeedRelease {
	/**
	 * 释放需要卸载的资源
	 * */
	void release();
}
