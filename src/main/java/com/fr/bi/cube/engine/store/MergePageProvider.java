/*
 * Pages a merge over several cursors, one per GroupKey, by counting merged rows in 20-row pages on
 * a background thread. Nothing runs until start is called. The thread then keeps advancing the
 * cursors to their minimum value and publishes progress through volatile fields that getPage,
 * getRowCount, isFinished and createJSON read while it runs.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils.PageCursor;
import com.fr.json.JSONObject;

import java.util.Map;

public class MergePageProvider implements PageProvider {
    protected volatile int page = 0;
    private volatile int rowCount = 0;
    protected volatile boolean isFinished = false;
    private Map<GroupKey, PageCursor> travellerMap;

    public MergePageProvider(Map<GroupKey, PageCursor> travellerMap) {
        this.travellerMap = travellerMap;
    }

    @Override
    public int getPage() {
        return page;
    }


    @Override
    public JSONObject createJSON() throws Exception {
        JSONObject jason = new JSONObject();
        jason.put("page", this.getPage());
        jason.put("isFinished", this.isFinished());
        return jason;
    }

    @Override
    public boolean isFinished() {
        return isFinished;
    }

    public void start() {
        new Thread() {
            @Override
            public void run() {
                rowCount = 0;
                CubeEngineUtils.finishAllCursors(travellerMap);
                // Each non-null result counts as one merged row. Every 20th row finishes the
                // cursors and updates page, so 45 rows set page 1 at row 20, page 2 at row 40 and
                // page 3 at the end. With zero rows the final page is 1, because (-1)/20 is 0 in
                // integer division.
                while (CubeEngineUtils.advanceToMinValue(travellerMap) != null) {
                    rowCount++;
                    if (rowCount % 20 == 0) {
                        CubeEngineUtils.finishAllCursors(travellerMap);
                        page = (rowCount - 1) / 20 + 1;
                    }
                }
                //最后一页
                page = (rowCount - 1) / 20 + 1;

                CubeEngineUtils.finishAllCursors(travellerMap);
                CubeEngineUtils.finishAllCursors(travellerMap);
                isFinished = true;
            }
        }.start();
    }

    @Override
    public PageCursor get(GroupKey g) {
        return travellerMap.get(g);
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public PageCursor getFirst() {
        if (travellerMap.isEmpty()) {
            return null;
        }
        return travellerMap.entrySet().iterator().next().getValue();
    }
}
