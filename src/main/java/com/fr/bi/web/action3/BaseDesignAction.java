package com.fr.bi.web.action3;

import com.fr.web.core.ActionCMD;

/**
 * 设计器动作
 */
public abstract class BaseDesignAction implements ActionCMD {

}
