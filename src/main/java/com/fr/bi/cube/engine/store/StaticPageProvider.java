/*
 * Fixed page provider that holds one page number, always reports finished and zero rows, and
 * throws UnsupportedOperationException for both cursor lookups. Its JSON carries only the page and
 * the finished flag.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.json.JSONObject;

public class StaticPageProvider implements PageProvider {
	private int page;
	
	public StaticPageProvider(int page) {
		this.page = page;
	}
	
	@Override
	public int getPage() {
		return page;
	}
	
	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("page", getPage());
		jo.put("isFinished", isFinished());
		return jo;
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public CubeEngineUtils.PageCursor get(GroupKey groupKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CubeEngineUtils.PageCursor getFirst() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRowCount() {
		return 0;
	}
}
