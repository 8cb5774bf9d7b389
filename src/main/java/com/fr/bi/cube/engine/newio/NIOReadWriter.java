/*
 * Hooks each reader or writer subclass supplies: extra setup, its own release step and its page
 * step size.
 */
package com.fr.bi.cube.engine.newio;

public abstract class NIOReadWriter {

	/**
	 * 需要初始化一些额外的参数
	 */
	protected abstract void initChild();

	/**
	 * 子类释放方法
	 */
	protected abstract void releaseChild();

	/**
	 * 子类步长
	 */
	protected abstract long getPageStep();

}
