/*
 * ORs the parsed child filters: a node is shown as soon as one non-null child accepts it. No
 * children, or only null ones, hide every node, the opposite of the AND form.
 */
package com.fr.bi.report.data.dimension.filter;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.report.data.dimension.BIDimension;

import java.util.Map;

public class GeneralORResultFilter extends GeneralResultFilter {

	@Override
	public boolean showNode(BIDimension currentDim, Node currentNode, Map<String, TargetGettingKey> target_gettings) {
		int len = childs == null ? 0 : childs.length;
		for(int i=0;i<len;i++){
			if(childs[i]!=null&&childs[i].showNode(currentDim, currentNode, target_gettings)){
				return true;
			}
		}
		return false;
	}

}
