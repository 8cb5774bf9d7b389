/*
 * Contract for a paged result source that reports its page, whether it has finished, its row count
 * and its page cursors.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.json.JSONCreator;

public interface PageProvider extends JSONCreator {
	public int getPage();

	public boolean isFinished();
	CubeEngineUtils.PageCursor get(GroupKey groupKey);

	CubeEngineUtils.PageCursor getFirst();

	public int getRowCount();
}
