/*
 * Re-renders one widget of the report held in a design session from a JSON config sent by the
 * client, and writes the result as HTML. actionCMD parses the widget, stores it in the session's
 * report in place of the same-named widget, builds a workbook for it and turns that workbook into
 * a tag tree. When the widget is frozen, the tree is reshaped before output. For table widgets,
 * clones of the tree are trimmed and split by three helpers into four quadrant divs laid out in a
 * two-by-two table; detail widgets are split into a title part and a body part. Three engine
 * exceptions are answered with short fixed tokens instead of HTML.
 */
package com.fr.bi.web.actions;

import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.exception.NoneRegisterationException;
import com.fr.bi.cube.engine.exception.TooManySumarysException;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.BIReport;
import com.fr.bi.report.widget.BIDetailWidget;
import com.fr.bi.report.widget.BIWidget;
import com.fr.bi.report.widget.TableWidget;
import com.fr.bi.util.BIWidgetUtils;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONObject;
import com.fr.main.impl.WorkBook;
import com.fr.stable.html.Tag;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WidgetSettingAction implements ActionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        // A session id that resolves to nothing is answered through the error handler as a
        // time-out, and nothing else runs.
        BIDesignSessionIDInfo se = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        if (se == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + sessionIDInfo + "\" time out.");
            return;
        }
        String widgetJSON = WebUtils.getHTTPRequestParameter(req, "config");
        // The config must be a JSON object with a name. A missing or malformed parameter throws
        // out of the method before the report is touched.
        JSONObject jo = new JSONObject(widgetJSON);
        String widgetName = jo.getString("name");
        String selectedSwitchable = null;
        // switchableName is optional; when it is absent, the parsed widget keeps whatever
        // selection parseWidget gave it.
        if(jo.has("switchableName")){
            selectedSwitchable = jo.getString("switchableName");
        }
        BIWidget widget = BIWidgetUtils.parseWidget(jo, ServiceUtils.getCurrentUserID(req));
        if(selectedSwitchable != null){
            widget.setSelectedSwitchable(selectedSwitchable);
        }
        BIReport report = se.getBIReport();
        // Parameter filters are applied to the new widget before it is stored in the report and
        // before the workbook is built from it.
        se.dealWithParaFilters(widget);
        // The widget goes in at the index of the existing widget with the same name, so the
        // config's name decides which widget is replaced.
        report.setWidget(report.getWidgetIndexByName(widgetName), widget);
        WorkBook book = report.createWorkBook(report.getWidgetIndexByName(widgetName), sessionIDInfo);
        ReportRepositoryDeal repDeal = new ReportRepositoryDeal(req, se, 96);
        // Only the three exceptions below become response tokens; any other failure propagates to
        // the caller.
        try {
        	Tag tag = se.createTagByWorkBook(widgetName, book, repDeal, 0);
            PrintWriter pw = WebUtils.createPrintWriter(res);
            //冻结时重新排版
            if(widget.isFreeze()) {
            	// Reshaping works on the finished tag from createTagByWorkBook and runs only when
            	// the widget reports itself frozen.
            	tag = applyFreezeLayout(tag, widget);
            }
            pw.write(tag.toHtml());
            pw.flush();
            pw.close();
        } catch (TooManySumarysException e) {
            PrintWriter pw = WebUtils.createPrintWriter(res);
            pw.write("too_many_sumarys");
            pw.flush();
            pw.close();
        } catch (NoneAccessablePrivilegeException e) {
            PrintWriter pw = WebUtils.createPrintWriter(res);
            pw.write("no_privilege");
            pw.flush();
            pw.close();
        } catch (NoneRegisterationException e) {
            PrintWriter pw = WebUtils.createPrintWriter(res);
            pw.write("no_registeration:" + e.getRegisterationMsg());
            pw.flush();
            pw.close();
        }
    }

	/**
	 * 冻结效果分层
	 */
	private Tag applyFreezeLayout(Tag temp, BIWidget widget) throws Exception {
		// The relative position is set on the incoming tag, so a widget that is neither a table
		// nor a detail widget gets only this change.
		temp.css("position", "relative");
		if(widget instanceof TableWidget) {
			// The frozen column count is the number of column dimensions. The frozen row count is
			// the number of row dimensions plus hasNumber(): for example, 2 row dimensions with
			// hasNumber() returning 1 give 3.
			int frozenCols = ((TableWidget) widget).getReportSetting().getColumn().length;
			int frozenRows = ((TableWidget) widget).getReportSetting().getRow().length + ((TableWidget) widget).hasNumber();
			temp = buildFreezeLayout(temp, frozenCols, frozenRows);
		} else if(widget instanceof BIDetailWidget) {
			temp = buildDetailLayout(temp);
		}
		return temp;
		
	}

	/**
	 * 冻结效果分层
	 */
	@SuppressWarnings("unchecked")
	private Tag buildFreezeLayout(Tag temp, int frozenCols, int frozenRows) throws Exception {
		// Each quadrant div gets a fixed id (lu, ru, ld, rd), and assembleQuadrants places them
		// top-left, top-right, bottom-left and bottom-right.
		Tag holder = new Tag("div"), lu = new Tag("div"), ru = new Tag("div"), ld = new Tag("div"), rd = new Tag("div");
		lu.attr("id", "lu");
		ru.attr("id", "ru");
		ld.attr("id", "ld");
		rd.attr("id", "rd");
		// With nothing frozen, the original tag goes into rd as it is, and the other three
		// quadrant divs stay empty.
		if (frozenCols == 0 && frozenRows == 0) { //不冻结只保留最底层的tag
			rd.sub(temp);
		} else if (frozenRows == 0 && frozenCols != 0) {//只有列冻结
			// Columns only: the first frozenCols entries of the tag's second child form the upper
			// part and the rest form the lower part, and each part is split with a count of 1. For
			// example, with 4 entries and frozenCols 1, olu keeps entry 0 and old keeps entries 1
			// to 3.
			Tag olu = (Tag) temp.clone(), old = (Tag) temp.clone();
			//olu
			List<Tag> tagList = ((Tag) olu.getSubHtmlList().get(1)).getSubHtmlList();
			int originSize = tagList.size();
			for (int i = frozenCols; i < originSize; i++) {
				tagList.remove(frozenCols);
			} 
			//old
			tagList = ((Tag) old.getSubHtmlList().get(1)).getSubHtmlList();
			// This loop needs at least frozenCols entries, since remove(0) on an emptied list
			// throws.
			for(int i = 0; i < frozenCols; i++) {
				tagList.remove(0);
			}
			splitFrozenRight(olu, 1, lu, ru);
			splitFrozenBottom(old, 1, ld, rd);
		} else if(frozenCols == 0 && frozenRows != 0) {//只有行冻结
			// Rows only: the upper part keeps just the first entry of the second child and goes
			// through splitFrozenTop. The lower part drops that entry and goes through
			// splitFrozenBottom, both with frozenRows.
			Tag olu = (Tag) temp.clone(), ord = (Tag) temp.clone();
			//olu
			List<Tag> tagList = ((Tag) olu.getSubHtmlList().get(1)).getSubHtmlList();
			//去掉多余
			while (tagList.size() > 1) {
				tagList.remove(1);
			}
			splitFrozenTop(olu, frozenRows, lu, ru);
			
			//ord
			tagList = ((Tag) ord.getSubHtmlList().get(1)).getSubHtmlList();
			if(!tagList.isEmpty()) {
				tagList.remove(0);//去掉第一行(第一行在上层使用)
			}
			splitFrozenBottom(ord, frozenRows, ld, rd);
		} else {//都有,四个象限
			// Both frozen: the first frozenCols + 1 entries form the upper part and the rest form
			// the lower part. For example, frozenCols 2 puts entries 0 to 2 above and entries 3
			// onward below, and each part is then split using frozenRows.
			Tag olu = (Tag) temp.clone(), ord = (Tag) temp.clone();
			//olu
			List<Tag> tagList = ((Tag) olu.getSubHtmlList().get(1)).getSubHtmlList();
			int originSize = tagList.size();
			for (int i = frozenCols + 1; i < originSize; i++) {
				tagList.remove(frozenCols + 1);//去掉多余
			}
			splitFrozenRight(olu, frozenRows, lu, ru);
			
			//ord
			tagList = ((Tag) ord.getSubHtmlList().get(1)).getSubHtmlList();
			for (int i = 0; i < frozenCols + 1; i++) {
				tagList.remove(0);//去掉上层使用的部分
			}
			splitFrozenBottom(ord, frozenRows, ld, rd);
		}		
		//拼装tag
		assembleQuadrants(holder, lu, ru, ld, rd);
		return holder;
	}

	/**
	 * 组装四个象限的表格
	 */
	private void assembleQuadrants(Tag holder, Tag lu, Tag ru, Tag ld, Tag rd) {
		// Builds a two-row table under holder, with lu and ru in the first row and ld and rd in
		// the second, and cell spacing and padding set to zero.
		Tag table = new Tag("table");
		table.attr("cellspacing", "0");
		table.attr("cellpadding", "0");
		holder.sub(table);
		
		//upper row
		Tag tr1 = new Tag("tr");
		Tag tlu = new Tag("td");
		table.sub(tr1);
		tlu.sub(lu);
		tr1.sub(tlu);
		Tag tru = new Tag("td");
		tru.sub(ru);
		tr1.sub(tru);

		Tag tr2 = new Tag("tr");
		Tag tld = new Tag("td");
		table.sub(tr2);
		tld.sub(ld);
		tr2.sub(tld);
		Tag trd = new Tag("td");
		trd.sub(rd);
		tr2.sub(trd);
	}

	/**
	 * 冻结下
	 * @param frozenRows 冻结的行数
	 */
	@SuppressWarnings("unchecked")
	private void splitFrozenBottom(Tag t, int frozenRows, Tag ld, Tag rd) throws Exception {
		// The tag is expected to hold a header row as child 0, whose cells carry a numeric
		// min_width, and a container of rows as child 1. One clone keeps the first frozenRows
		// header cells and goes to ld; the other keeps the remaining header cells and goes to rd.
		Tag old = (Tag) t.clone(), ord = (Tag) t.clone();
		//old
		List<Tag> tagList = ((Tag) old.getSubHtmlList().get(0)).getSubHtmlList();
		int originSize = tagList.size();
		// Here frozenCols is the count of header cells to the right of the split, not the widget's
		// frozen columns: 5 header cells with frozenRows 2 give 3.
		int frozenCols = originSize - frozenRows;
		for (int i = frozenRows; i < originSize; i++) {
			tagList.remove(frozenRows);
		}
		Tag tr1 = (Tag) old.getSubHtmlList().get(0), tr2 = (Tag) old.getSubHtmlList().get(1);
		int sumWidth = 0;
		for (int j = 0; j < tagList.size(); j++) {
			// The kept header widths are summed onto the header row's min_width; parseInt throws
			// if a cell lacks a numeric min_width.
			sumWidth += Integer.parseInt(((Tag) tagList.get(j)).getAttr("min_width"));
		}
		tr1.attr("min_width", String.valueOf(sumWidth));
		
		tagList = tr2.getSubHtmlList();
		for (int i = 0; i < tagList.size(); i++) {
			Tag tr = tagList.get(i);
			
			// Each row loses its last frozenCols cells, stopping early on rows that run out; in
			// the example above, every row drops its last 3 cells.
			for (int j = 0; j < frozenCols; j++) {
				if (tr.getSubHtmlList().size() > 0) {
					tr.getSubHtmlList().remove(tr.getSubHtmlList().size() - 1);
				}
			}
		}
		
		//ord
		tagList = ((Tag) ord.getSubHtmlList().get(0)).getSubHtmlList();
		for (int i = 0; i < frozenRows; i++) {
			tagList.remove(0);//去掉多余
		}
		tr1 = (Tag) ord.getSubHtmlList().get(0);
		sumWidth = 0;
		for (int j = 0; j < tagList.size(); j++) {
			Tag th = tagList.get(j);
			// The remaining header cells are renumbered from 0 through the col attribute, so in
			// the example they become 0 to 2 instead of 2 to 4.
			th.attr("col", String.valueOf(j));
			sumWidth += Integer.parseInt(th.getAttr("min_width"));
		}
		tr1.attr("min_width", String.valueOf(sumWidth));
		tr2 = (Tag) ord.getSubHtmlList().get(1);
		tagList = tr2.getSubHtmlList();
		for (int i = 0; i < tagList.size(); i++) {
			Tag td = tagList.get(i);
			// Rows are trimmed from the front down to frozenCols cells, keeping the right-hand
			// ones; rows already that short are left as they are.
			while (td.getSubHtmlList().size() > frozenCols) {
				td.getSubHtmlList().remove(0);
			}
		}
		ld.sub(old);
		rd.sub(ord);
		
	}

	/**
	 * 冻结上
	 * @param freezeRows 冻结的行数
	 */
	@SuppressWarnings("unchecked")
	private void splitFrozenTop(Tag t, int freezeRows, Tag lu, Tag ru) throws Exception {
		// Splits the header the same way as splitFrozenBottom, into lu and ru, but cuts the rows
		// by the count itself: the left clone keeps each row's first freezeRows cells and the
		// right clone drops them. For example, with freezeRows 2 and a row of 5 cells, the left
		// keeps cells 0 and 1 and the right keeps cells 2 to 4.
		Tag olu = (Tag) t.clone(), ord = (Tag) t.clone();
		//olu
		List<Tag> tagList = ((Tag) olu.getSubHtmlList().get(0)).getSubHtmlList();
		int originSize = tagList.size();
		for (int i = freezeRows; i < originSize; i++) {
			tagList.remove(freezeRows);
		}
		Tag tr1 = (Tag) olu.getSubHtmlList().get(0), tr2 = (Tag) olu.getSubHtmlList().get(1);
		int sumWidth = 0;
		for (int j = 0; j < tagList.size(); j++) {
			sumWidth += Integer.parseInt(((Tag) tagList.get(j)).getAttr("min_width"));
		}
		tr1.attr("min_width", String.valueOf(sumWidth));
		tagList = tr2.getSubHtmlList();
		for (int i = 0; i < tagList.size(); i++) {
			Tag td = tagList.get(i);
			while (td.getSubHtmlList().size() > freezeRows) {
				td.getSubHtmlList().remove(freezeRows);
			}
		}
		//ord
		tagList = ((Tag) ord.getSubHtmlList().get(0)).getSubHtmlList();
		for (int i = 0; i < freezeRows; i++) {
			tagList.remove(0);
		}
		tr1 = (Tag) ord.getSubHtmlList().get(0);
		sumWidth = 0;
		for (int j = 0; j < tagList.size(); j++) {
			Tag th = tagList.get(j);
			th.attr("col", String.valueOf(j));
			sumWidth += Integer.parseInt(th.getAttr("min_width"));
		}
		tr1.attr("min_width", String.valueOf(sumWidth));
		tr2 = (Tag) ord.getSubHtmlList().get(1);
		tagList = tr2.getSubHtmlList();
		for (int i = 0; i < tagList.size(); i++) {
			Tag tr = tagList.get(i);
			List<Tag> td = ((Tag) tr).getSubHtmlList();
			for (int j = 0; j < freezeRows; j++) {
				// remove(0) here relies on every row having at least freezeRows cells.
				td.remove(0);
			}
		}
		lu.sub(olu);
		ru.sub(ord);
		
	}

	/**
	 * 冻结左
	 */
	@SuppressWarnings("unchecked")
	private void splitFrozenRight(Tag t, int freezeRows, Tag lu, Tag ru) throws Exception {
		// Splits the header as the other two helpers do, into lu and ru, but treats rows by
		// position. Every row except the last is split after its first cell, and the last row is
		// split after freezeRows cells.
		Tag olu = (Tag) t.clone(), ord = (Tag) t.clone();
		//olu
		List<Tag> tagList = ((Tag) olu.getSubHtmlList().get(0)).getSubHtmlList();
		int originSize = tagList.size();
		for (int i = freezeRows; i < originSize; i++) {
			tagList.remove(freezeRows);
		}
		Tag tr1 = (Tag) olu.getSubHtmlList().get(0), tr2 = (Tag) olu.getSubHtmlList().get(1);
		int sumWidth = 0;
		for (int j = 0; j < tagList.size(); j++) {
			sumWidth += Integer.parseInt(((Tag) tagList.get(j)).getAttr("min_width"));
		}
		tr1.attr("min_width", String.valueOf(sumWidth));
		tagList = tr2.getSubHtmlList();
		for (int i = 0; i < tagList.size(); i++) {
			Tag tr = tagList.get(i);
			// For example, with freezeRows 3 and three rows, rows 0 and 1 keep one cell on the
			// left and lose it on the right, while row 2 keeps cells 0 to 2 on the left and loses
			// them on the right.
			if (i != tagList.size() - 1) {
				//只保留第一列
				List<Tag> td = ((Tag) tr).getSubHtmlList();
				while (td.size() > 1) {
					td.remove(1);
				}
			} else {
				//去除当前显示集冻结多余的列
				List<Tag> td = ((Tag) tr).getSubHtmlList();
				while (td.size() > freezeRows) {
					td.remove(freezeRows);
				}
			}
		}
		
		//ord
		tagList = ((Tag) ord.getSubHtmlList().get(0)).getSubHtmlList();
		for (int i = 0; i < freezeRows; i++) {
			tagList.remove(0);//去掉多余
		}
		tr1 = (Tag) ord.getSubHtmlList().get(0);
		sumWidth = 0;
		for (int j = 0; j < tagList.size(); j++) {
			Tag th = tagList.get(j);
			th.attr("col", String.valueOf(j));
			sumWidth += Integer.parseInt(th.getAttr("min_width"));
		}
		tr1.attr("min_width", String.valueOf(sumWidth));
		tr2 = (Tag) ord.getSubHtmlList().get(1);
		tagList = tr2.getSubHtmlList();
		for (int i = 0; i < tagList.size(); i++) {
			Tag tr = tagList.get(i);
			if (i != tagList.size() - 1) {
				//去除第一列
				List<Tag> td = ((Tag) tr).getSubHtmlList();
				td.remove(0);
			} else {
				//去除当前显示集冻结多余的列
				List<Tag> td = ((Tag) tr).getSubHtmlList();
				for (int j = 0; j < freezeRows; j++) {
					td.remove(0);
				}
			}
		}
		lu.sub(olu);
		ru.sub(ord);
	}

	/**
	 * 冻结效果分层
	 */
	@SuppressWarnings("unchecked")
	private Tag buildDetailLayout(Tag temp) throws Exception {
		// Splits the tag's second child into its first entry, placed in the dtitle div, and its
		// remaining entries, placed in dbody; both divs sit in that order under one holder div.
		Tag holder = new Tag("div");
		Tag t = new Tag("div"), b = new Tag("div");
		t.attr("id", "dtitle");
		b.attr("id", "dbody");
		Tag ot = (Tag) temp.clone(), ob = (Tag) temp.clone();
		List<Tag> tagList = ((Tag) ot.getSubHtmlList().get(1)).getSubHtmlList();
		int originSize = tagList.size();
		// Only entry 0 is kept for the title; an empty list is left untouched.
		for (int i = 1; i < originSize; i++) {
			tagList.remove(1);
		}
		tagList = ((Tag) ob.getSubHtmlList().get(1)).getSubHtmlList();
		if(!tagList.isEmpty()) {
			tagList.remove(0);//去掉第一行(第一行在上层使用)
		}
		t.sub(ot);
		b.sub(ob);
		holder.sub(t);
		holder.sub(b);
		return holder;
	}

    /**
     * This is the command name under which BIActionService's dispatcher can reach this action,
     * since the action is in its command list.
     */
    @Override
    public String getCMD() {
        return "bi_widget_setting";
    }
}
