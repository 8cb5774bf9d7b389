/*
 * Named target or dimension that may carry a hyperlink, built as a JavaScript group from a cell
 * value.
 */
package com.fr.bi.report.data;

import com.fr.bi.cube.engine.base.ParseJSONWithUID;
import com.fr.js.NameJavaScriptGroup;

public interface BINameTargetAndDimension extends ParseJSONWithUID{
	public String getName();


	public boolean useHyberLink() ;


	public NameJavaScriptGroup createHyberLinkNameJavaScriptGroup(Object value);

}
