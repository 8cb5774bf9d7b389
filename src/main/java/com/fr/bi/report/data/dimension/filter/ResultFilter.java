/*
 * Contract for filters that decide per result node whether it is shown. They are parsed from JSON
 * and report which target names they look up in target_gettings.
 */
package com.fr.bi.report.data.dimension.filter;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.json.JSONParser;

import java.util.List;
import java.util.Map;

public interface ResultFilter extends JSONParser{

	public List<String> getUsedTargets();
	
	public boolean showNode(BIDimension currentDim, Node currentNode, Map<String, TargetGettingKey> target_gettings);
}
