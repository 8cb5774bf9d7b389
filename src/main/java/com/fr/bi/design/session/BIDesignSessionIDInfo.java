/*
 * Keeps one user's server-side state for a BI design session: the report being designed, the
 * values of its filter controls, row and page counts and detail-table page caches per widget, the
 * user's right filters, and data-mining prediction rows. The createFilterGvi methods AND the
 * control filters together with the user's right index and the table's all-show index, giving the
 * rows a widget may use. The constructor loads the user's packages and right filters, and
 * parseUserRightMap empties the cached per-table right indexes so they are rebuilt on first use.
 * The display workbook is built lazily and dropped by parseJSON and release, while the render
 * methods execute each widget's workbook into HTML or a GIF.
 */
package com.fr.bi.design.session;

import com.fr.base.FRContext;
import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.base.background.ColorBackground;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.ColumnkeyGVIGetter;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.report.detail.DetailGVITraveller;
import com.fr.bi.cube.engine.report.detail.DetailSortKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.PageProvider;
import com.fr.bi.data.BITableKey;
import com.fr.bi.main.bianalysis.BIAnalyResultWorkBook;
import com.fr.bi.main.impl.BIWorkBook;
import com.fr.bi.mining.arith.AccurateArith;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.report.BIHtmlWriter;
import com.fr.bi.report.BIReport;
import com.fr.bi.report.cell.BICellWriter;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.filter.DateFilter;
import com.fr.bi.report.data.target.filter.GeneralFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.report.widget.BIWidget;
import com.fr.bi.report.widget.ChartWidget;
import com.fr.bi.web.fs.AnimatedGifEncoder;
import com.fr.data.TableDataSource;
import com.fr.fs.base.entity.CompanyRole;
import com.fr.fs.base.entity.CustomRole;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.CompanyRoleControl;
import com.fr.fs.control.CustomRoleControl;
import com.fr.fs.control.UserControl;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.general.LogDuaration;
import com.fr.general.privilege.PrivilegeConstants;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.FineBook;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.AnalyRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PagePainterProvider;
import com.fr.page.ReportPage;
import com.fr.page.ReportPageProvider;
import com.fr.page.stable.PaperSetting;
import com.fr.report.block.AnalyPolyBlock;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.SimpleColumnRowNameSpace;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.poly.AnalyPolySheet;
import com.fr.report.poly.ClippedPolyPage;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.ReportSettings;
import com.fr.script.Calculator;
import com.fr.script.CalculatorMap;
import com.fr.stable.Actor;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.html.Tag;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.unit.MM;
import com.fr.stable.unit.UNIT;
import com.fr.stable.unit.UnitRectangle;
import com.fr.stable.web.Repository;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.ReportSession;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.core.chwriter.CellHtmlWriter;
import com.fr.web.utils.WebUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BIDesignSessionIDInfo extends SessionIDInfor implements ReportSession, LogDuaration {

	private static final long serialVersionUID = 2123121513421L;
	/**
	 * Display workbook, created on demand by getWorkBook2Show and set back to null by parseJSON
	 * and releaseShowBook.
	 */
	private ResultWorkBook book2Show;

	private BIWeblet let;
	private BIReport report = new BIReport();
	private long userId;
	/**
	 * Package name to the right filters parsed for this user; createUserRightFilterColumnKey reads
	 * it by package.
	 */
	private Map<String, List<TargetFilter>> currentUserRightFilterMap = new HashMap<String, List<TargetFilter>>();
	/**
	 * Per-table cache of the combined right index; parseUserRightMap empties it so stale rights
	 * are not reused.
	 */
	private transient Map<BITableKey, GroupValueIndex> userRightCKIndexMap = new ConcurrentHashMap<BITableKey, GroupValueIndex>();
	private Set<String> allAvailablePacks = new HashSet<String>();
	/**
	 * Keyed by widget name; renameWidget moves entries when a widget is renamed.
	 */
	private Map<String, Long> totalRowsMap = new ConcurrentHashMap<String, Long>();
	private Map<String, PageProvider> totalPagesMap = new ConcurrentHashMap<String, PageProvider>();
	/**
	 * String -> name of detail widget
	 * Integer -> page of the table
	 * DetailGVITraveller -> Indexmap and row visit number
	 */
	private Map<String, HashMap<DetailSortKey, HashMap<Integer, DetailGVITraveller>>> detailIndexMap = new HashMap<String, HashMap<DetailSortKey, HashMap<Integer, DetailGVITraveller>>>();
	/**
	 * Control widget name to the filters that control currently applies; every createFilterGvi
	 * variant iterates it.
	 */
	private Map<String, List<TargetFilter>> filterMap = new ConcurrentHashMap<String, List<TargetFilter>>();
	private boolean dashboardPreviewed = false;

	/**
	 * Holds whatever the last GeneralFilter.parseFilter call in parseUserRightMap returned, which
	 * can be null.
	 */
	private TargetFilter filter;
	
	/**
	 * Set by previewMining or setMiningStream; isPredictionTarget and addPredictionRow read its
	 * attribute arrays.
	 */
	private MiningStream stream;
	
	private BISumaryTarget predictionTarget;
	
	private boolean miningPreviewed = false;
	private boolean targetPredicted = false;

	public boolean isDashboardPreviewed() {
		return dashboardPreviewed;
	}

	public void setDashboardPreviewed(boolean dashboardPreviewed) {
		this.dashboardPreviewed = dashboardPreviewed;
	}

	/**
	 * Starts a background thread and returns at once. The thread renders the first page of every
	 * widget into one frame of an animated GIF named after id under resources/screencapture in the
	 * current environment path. The finally block finishes the encoder even when a widget throws,
	 * so the file is closed on failure too.
	 */
	public void saveScreenCapture(final String sessionID, final long id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = report.getWidgetsCount();
				ReportSettings reportSettings = new ReportSettings();
				reportSettings.setBackground(ColorBackground.getInstance());
				// reportSettings keeps this one PaperSize object, so setting its width and height
				// inside the loop resizes the paper for each widget's page.
				PaperSize paperSize = new PaperSize();
				reportSettings.setPaperSetting(new PaperSetting(paperSize,
						new Margin(), 0));
				String directoryName = FRContext.getCurrentEnv().getPath()
						+ File.separator + "resources" + File.separator + "screencapture";
				File directory = new File(directoryName);
				// mkdir makes only the last directory level, so the resources folder must already
				// exist for the GIF to be written.
				if (!directory.exists()) {
					directory.mkdir();
				}
				String fileFullName = directoryName + File.separator + id + ".gif";
				AnimatedGifEncoder e = new AnimatedGifEncoder();
				e.start(fileFullName);
				e.setDelay(3000); // 设置帧延迟
				e.setRepeat(0);
				try {
				for (int i = 0; i < count; i++) {
					BIWidget widget = report.getWidget(i);
					Point size = widget.getWidgetWidthAndHeight();
					int width = (int) size.getX();
					int height = (int) size.getY();
					// Page 1 is set before the workbook is created so only the first page of each
					// widget is rendered into its frame.
					widget.setPage(1);
					paperSize.setWidth(new MM(width));
					paperSize.setHeight(new MM(height));
					BIWorkBook wb = (BIWorkBook) widget.createWorkBook(sessionID);
					BIAnalyResultWorkBook rwb = (BIAnalyResultWorkBook) wb.execute4BI(getParameterMap4Execute());
					ReportPage reportPage = new ReportPage(rwb.getResultReport(0), 1, 0, 0, reportSettings);
					// This local report is the result sheet and hides the session field report
					// used by getWidget above.
					AnalyPolySheet report = rwb.getBIAnalyReport(0);
					ClippedPolyPage clippedPage = (ClippedPolyPage) report.getBlock(0);
					UnitRectangle rect = clippedPage.getBounds();
					reportPage.addClippedPage(clippedPage.createInnerClippedPage(
		        			rwb.getResultReport(0), rect, reportSettings, UNIT.ZERO, UNIT.ZERO, 0,0));
		            // The image is width by height pixels, the same numbers given to the paper in
		            // MM.
		            final BufferedImage image  = CoreGraphHelper.createBufferedImage(width, height, Transparency.OPAQUE);
		            final Graphics2D g2d  = image.createGraphics();
		            HashMap<String, Class<?>> map = new HashMap<String, Class<?>>();
		            map.put("0", ReportPageProvider.class);
		            map.put("1", Graphics2D.class);
		            // PagePainter is created through StableFactory; the map declares argument 0 as
		            // a ReportPageProvider and argument 1 as a Graphics2D, and convert then paints
		            // the page onto g2d.
		            PagePainterProvider pagePainter = (PagePainterProvider) StableFactory.createNewObject("PagePainter", new Object[]{reportPage, g2d , 96,false}, map);
		            pagePainter.convert();
					// Every frame is cut and scaled to 400 by 280; charts keep the bottom of the
					// image when cut vertically, all other widgets keep the top.
					BufferedImage modifiedImage = equimultipleConvert(
							400, 280, image, !(widget instanceof ChartWidget));
					e.addFrame(modifiedImage);
				}
				} finally {
					e.finish();
				}
			}

		}).start();

	}
	
	/**
	 * Cuts source to the aspect ratio width/height and scales the cut to exactly width by height.
	 * For 400 by 280 (ratio about 1.43), a 1000 by 500 image has ratio 2, so it keeps the left 714
	 * columns at full height. A 600 by 800 image keeps 420 rows: rows 0 to 419 when top, otherwise
	 * rows 380 to 799.
	 */
	private static BufferedImage equimultipleConvert(float width, float height,
			BufferedImage source, boolean top) {
		float semiModel = width / height;
		float imageWidth = source.getWidth();
		float imageHeight = source.getHeight();
		float cutWidth = imageWidth, cutHeight = imageHeight;
		// The cut always starts at column 0, so a cut in width keeps the left side of the image.
		int startPointX = 0;
		int startPointY = 0;
		if ((imageWidth / imageHeight) > semiModel) { // cut left and right
			cutWidth = imageHeight * semiModel;
		} else {
			cutHeight = imageWidth / semiModel;
		}
		startPointY = (int) (top ? 0 : (imageHeight - cutHeight));
		source = source.getSubimage(startPointX, startPointY, (int) cutWidth,
				(int) cutHeight); // cut up and down
		// The target is always TYPE_INT_RGB, so any transparency in the source is lost.
		BufferedImage target = new BufferedImage((int) width, (int) height,
				BufferedImage.TYPE_INT_RGB);
		Image image = source.getScaledInstance((int) width, (int) height,
				BufferedImage.SCALE_DEFAULT);
		target.createGraphics().drawImage(image, null, null);
		return target;
	}

	/**
	 * Moves the row count, page provider and detail-page cache from oldName to newName, then
	 * renames the widget in the report. Missing entries are skipped, and an existing entry under
	 * newName is replaced.
	 */
	public synchronized void renameWidget(String oldName, String newName) {
		Long totalRows = totalRowsMap.get(oldName);
		if (totalRows != null) {
			totalRowsMap.remove(oldName);
			totalRowsMap.put(newName, totalRows);
		}
		PageProvider totalPage = totalPagesMap.get(oldName);
		if (totalPage != null) {
			totalPagesMap.remove(oldName);
			totalPagesMap.put(newName, totalPage);
		}
		HashMap<DetailSortKey, HashMap<Integer, DetailGVITraveller>> detailIndexMap_ = detailIndexMap.get(oldName);
		if (detailIndexMap_ != null) {
			detailIndexMap.remove(oldName);
			detailIndexMap.put(newName, detailIndexMap_);
		}
		report.renameWidgetName(oldName, newName);
	}

	public void setWidgetTotalRows(String name, long totalRows) {
		totalRowsMap.put(name, totalRows);
	}

	/**
	 * An unknown widget gives 0, not null.
	 */
	public Long getWidgetTotalRows(String name) {
		Long totalRows = totalRowsMap.get(name);
		return totalRows == null ? new Long(0) : totalRows;
	}

	public void setWidgetTotalPages(String name, PageProvider pageProvider) {
		totalPagesMap.put(name, pageProvider);
	}

	/**
	 * An unknown widget gives 0; otherwise the provider's current page count.
	 */
	public Integer getWidgetTotalPages(String name) {
		PageProvider page = totalPagesMap.get(name);
		return page == null ? new Integer(0) : page.getPage();
	}

	/**
	 * An unknown widget counts as not finished.
	 */
	public boolean isWidgetPageCalculateFinished(String name) {
		PageProvider page = totalPagesMap.get(name);
		return page == null ? false : page.isFinished();
	}

	/**
	 * Replaces the whole filter list for this control; an empty list makes the control add no
	 * condition in createFilterGvi.
	 */
	public void setControlValue(String widgetName,
			List<TargetFilter> targetFilters) {
		filterMap.put(widgetName, targetFilters);
	}
	
	/**
	 * Looks for the cached traveller nearest at or below the requested page and returns a clone,
	 * so the caller can advance it without changing the cache. With pages 1 and 5 cached, a
	 * request for page 7 tries 7 and 6, then returns a clone of page 5. A page of 0 or less finds
	 * nothing. An unknown table or sort key, or a failed clone, gives null.
	 */
	public DetailGVITraveller getNearestDetailIndex(String detailTableName, DetailSortKey sortKey, int page){
		if (detailIndexMap.get(detailTableName) == null){
			return null;
		}
		HashMap<Integer, DetailGVITraveller> detailIndex = detailIndexMap.get(detailTableName).get(sortKey);
		if (detailIndex != null){
			for (int i = page; i > 0; i--) {
				if (detailIndex.get(i) != null){
					try {
						DetailGVITraveller detailGVITraveller = (DetailGVITraveller) detailIndex.get(i).clone();
						return detailGVITraveller;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Stamps the traveller with its page, then stores it under table, sort key and page, creating
	 * any missing inner map. The passed object itself is stored, so later changes by the caller
	 * show in the cache.
	 */
	public void setDetailIndexMap(String detailTableName, DetailSortKey sortKey, int page, DetailGVITraveller detailIndex){
		detailIndex.setPage(page);
		HashMap<DetailSortKey, HashMap<Integer, DetailGVITraveller>> detailIndexMap_ = detailIndexMap.get(detailTableName);
		if (detailIndexMap_ != null) {
			HashMap<Integer, DetailGVITraveller> pageDetailIndexMap_ = detailIndexMap_.get(sortKey);
			if (pageDetailIndexMap_ != null) {
				pageDetailIndexMap_.put(page, detailIndex);
			} else {
				HashMap<Integer, DetailGVITraveller> newPageDetailIndexMap_ = new HashMap<Integer, DetailGVITraveller>();
				newPageDetailIndexMap_.put(page, detailIndex);
				detailIndexMap_.put(sortKey, newPageDetailIndexMap_);
			}
		} else {
			HashMap<DetailSortKey, HashMap<Integer, DetailGVITraveller>> detailIndexMap_2 = new HashMap<DetailSortKey, HashMap<Integer, DetailGVITraveller>>();
			HashMap<Integer, DetailGVITraveller> pageDetailIndexMap_2 = new HashMap<Integer, DetailGVITraveller>();
			pageDetailIndexMap_2.put(page, detailIndex);
			detailIndexMap_2.put(sortKey, pageDetailIndexMap_2);
			detailIndexMap.put(detailTableName, detailIndexMap_2);
		}
	}

	/**
	 * Moves the filter list to the new name; an unknown old name changes nothing.
	 */
	public void renameControl(String oldName, String newName) {
		List<TargetFilter> list = filterMap.get(oldName);
		if (list != null) {
			filterMap.remove(oldName);
			filterMap.put(newName, list);
		}
	}

	public void removeControl(String name) {
		filterMap.remove(name);
	}

	public void clearControlValue() {
		filterMap.clear();
	}

	/**
	 * Returns the live map, so changes by the caller affect later filter building.
	 */
	public Map<String, List<TargetFilter>> getFilterMap() {
		return filterMap;
	}

	public void setFilterMap(Map<String, List<TargetFilter>> filterMap) {
		this.filterMap = filterMap;
	}
	
	/**
	 * Builds the index of target-table rows that pass every control filter except those of
	 * widgetName, so a control is not narrowed by its own value. Date filters with no column key
	 * are skipped. The filters are ANDed, then ANDed with the user's right index and the table's
	 * all-show index. When no filter applies, the result is the right index within the all-show
	 * index.
	 */
	public GroupValueIndex createFilterGvi(ColumnKey[] columnKeys, BITableKey target, String widgetName){
		// Every index call below uses the key from createKey, not target itself.
		BITableKey target_ = target.createKey();
		GroupValueIndex gvi = null;
		Iterator<Entry<String, List<TargetFilter>>> it = filterMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, List<TargetFilter>> entry = it.next();
			if (ComparatorUtils.equals(widgetName, entry.getKey())){
				continue;
			}
			List<TargetFilter> filters = entry.getValue();
			for (TargetFilter targetFilter : filters) {
				if (targetFilter instanceof DateFilter && ((DateFilter) targetFilter).getCk() == null) {
					continue;
				}
				GroupValueIndex gvi_ = targetFilter.createFilterIndex(columnKeys, target_);
				if (gvi == null) {
					gvi = gvi_;
				} else {
					gvi = gvi.AND(gvi_);
				}
			}
		}
		// For the super manager this is the whole all-show index, so the AND adds no restriction.
		GroupValueIndex uGvi = createUserRightFilterColumnKey(target_);
		if (gvi == null) {
			gvi = uGvi;
		} else {
			gvi = gvi.AND(uGvi);
		}
		return CubeIndexManager.getInstance().getTableIndex(target_).getAllShowIndex().AND(gvi);
	}
	
	/**
	 * Returns two indexes for a dimension. The show value ANDs the filters of every control, with
	 * no exclusion. The cal value starts from the dimension's own filter and ANDs only controls
	 * not named in the dimension's parameter set. Both are then ANDed with the right index and the
	 * all-show index. Example: with controls A and B and A in the parameter set, show is A and B,
	 * while cal is the dimension filter and B.
	 */
	public ColumnkeyGVIGetter createFilterGvi(ColumnKey[] columnKeys, BITableKey target, BIDimensionTarget dimensionTarget, String widgetName){
		//过滤不采取整体分析的过滤条件
		HashMap<String, Object> paramMap = new HashMap<String, Object>(); 
		// createParaSet fills paramMap from the dimension; a control whose name maps to a non-null
		// value there is left out of the cal value.
		dimensionTarget.createParaSet(paramMap);
		BITableKey target_ = target.createKey();
		GroupValueIndex show_gvi = null, cal_gvi = null;
		if (dimensionTarget.getTargetFilter() != null){
		    cal_gvi = dimensionTarget.getTargetFilter().createFilterIndex(columnKeys, target_);
		}
		Iterator<Entry<String, List<TargetFilter>>>  it = filterMap.entrySet().iterator();
		// show_gvi is still null when passed here; both values are set on the getter at the end.
		ColumnkeyGVIGetter columnkeyGVIGetter = new ColumnkeyGVIGetter(show_gvi);
		while (it.hasNext()) {
			Entry<String,List<TargetFilter>> entry = it.next();
			if (paramMap.get(entry.getKey()) == null){
				List<TargetFilter> filters = entry.getValue();
				for (TargetFilter targetFilter : filters) {
					if (targetFilter instanceof DateFilter && ((DateFilter) targetFilter).getCk() == null) {
						continue;
					}
					GroupValueIndex gvi = targetFilter.createFilterIndex(columnKeys, target_);
					if (cal_gvi == null){
						cal_gvi = gvi;
					} else{
						cal_gvi = cal_gvi.AND(gvi);
					}
				}
			}
			List<TargetFilter> filters = entry.getValue();
			for (TargetFilter targetFilter : filters) {
				if (targetFilter instanceof DateFilter && ((DateFilter) targetFilter).getCk() == null) {
					continue;
				}
				GroupValueIndex gvi = targetFilter.createFilterIndex(columnKeys, target_);
				if (show_gvi == null) {
					show_gvi = gvi;
				} else {
					show_gvi = show_gvi.AND(gvi);
				}
			}
		}
		
		GroupValueIndex uGvi = createUserRightFilterColumnKey(target_);
		GroupValueIndex show_gvi_ = null;
		if (show_gvi == null) {
			show_gvi_ = uGvi;
		} else {
			show_gvi_ = show_gvi.AND(uGvi);
		}
		GroupValueIndex cal_gvi_ = null;
		if (cal_gvi == null) {
			cal_gvi_ = uGvi;
		} else {
			cal_gvi_ = cal_gvi.AND(uGvi);
		}
		columnkeyGVIGetter.setShowValue(CubeIndexManager.getInstance().getTableIndex(target_).getAllShowIndex().AND(show_gvi_));
		columnkeyGVIGetter.setCalValue(CubeIndexManager.getInstance().getTableIndex(target_).getAllShowIndex().AND(cal_gvi_));
		return columnkeyGVIGetter;
	}
	
	/**
	 * Uses null column keys and no excluded widget.
	 */
	public GroupValueIndex createFilterGvi(BITableKey target){
		return createFilterGvi(target, null);
	}
	
	public GroupValueIndex createFilterGvi(ColumnKey[] columnKeys, BITableKey target){
		return createFilterGvi(columnKeys, target, null);
	}
	
	public GroupValueIndex createFilterGvi(BITableKey target, String widgetName){
		return createFilterGvi(null, target, widgetName);
	}
	
	

	/**
	 * Iterates the live set loaded in the constructor.
	 */
	public Iterator<String> getAllAvilablePackageIterator() {
		return allAvailablePacks.iterator();
	}

	/**
	 * The super manager may design with every pack; other users only with packs loaded for them.
	 */
	public boolean isPackAvailableForDesign(String packName) {
		if (userId == UserControl.getInstance().getSuperManagerID()) {
			return true;
		}
		return allAvailablePacks.contains(packName);
	}

	/**
	 * For the super manager, returns the table's all-show index without caching it. Otherwise it
	 * ORs the right filters of every package holding the table, so a row allowed by any one filter
	 * stays visible. Example: packages P1 with f1 and f2 and P2 with none give f1 OR f2. When no
	 * filter is found, the whole all-show index is used. The result is cached per table until
	 * parseUserRightMap runs.
	 */
	public GroupValueIndex createUserRightFilterColumnKey(BITableKey target) {
		if (userId == UserControl.getInstance().getSuperManagerID()) {
			return CubeIndexManager.getInstance().getTableIndex(target).getAllShowIndex();
		}
		GroupValueIndex uGvi = userRightCKIndexMap.get(target);
		if (uGvi == null) {
			Iterator<String> packs = CubeManager.getCubeManager().getPackageNameIterator(target);
			while (packs.hasNext()) {
				String pack = packs.next();
				List<TargetFilter> filters  = currentUserRightFilterMap.get(pack);
				if (filters == null) {
					continue;
				}
				for (TargetFilter targetFilter : filters) {
					if (targetFilter == null) {
						continue;
					}
					// Right filters are built with an empty column-key array.
					GroupValueIndex target_ = targetFilter.createFilterIndex(new ColumnKey[0], target);
					if (uGvi == null) {
						uGvi = target_;
					} else {
						uGvi = uGvi.OR(target_);
					}
				}
			}
			uGvi = uGvi == null ? CubeIndexManager.getInstance().getTableIndex(target).getAllShowIndex() : uGvi;
			userRightCKIndexMap.put(target, uGvi);
		}
		return uGvi;
	}

	/**
	 * Rebuilds the right filters per package from JSON, dropping entries that parse to null; each
	 * list goes into the map before it is filled. Clearing the index cache at the end makes the
	 * next right-index request use the new rules. If parsing throws, the exception leaves the map
	 * partly rebuilt and the cache untouched.
	 */
	public void parseUserRightMap(Iterator<Entry<String, List<JSONObject>>> sourceIterator) throws Exception {
		currentUserRightFilterMap.clear();
		while(sourceIterator.hasNext()){
			Entry<String, List<JSONObject>> entry = sourceIterator.next();
			String key = entry.getKey();
			List<JSONObject> jsonList = entry.getValue();
			List<TargetFilter> filters = new ArrayList<TargetFilter>();
			currentUserRightFilterMap.put(key, filters);
			int i = 0, len = jsonList.size();
			for (; i < len; i++) {
				JSONObject jo = jsonList.get(i);
				TargetFilter fr = GeneralFilter.parseFilter(jo, userId);
				if (fr != null) {
					filters.add(fr);
				}
				filter = fr;
			}
		}
		userRightCKIndexMap.clear();
	}

	/**
	 * Leaves let null, userId 0, and the pack set and right filters empty.
	 */
	public BIDesignSessionIDInfo() {
	}

	/**
	 * A failure loading packages or rights is printed and rethrown, so no session starts
	 * without its rights.
	 */
	public BIDesignSessionIDInfo(String remoteAddr, BIWeblet let, long userId) {
		super();
		this.remoteAddress = remoteAddr;
		this.parameterMap4Execute = CalculatorMap.createEmptyMap();
		this.let = let;
		this.userId = userId;
		try {
			// Packages are loaded first because the right-filter values are requested for exactly
			// that set.
			allAvailablePacks = BIInterfaceAdapter.getBIBusiPackManager().loadAllAvailablePackages(userId);
			parseUserRightMap(BIInterfaceAdapter.getBIBusiPackManager().getUserFilterValuesIterator(userId, allAvailablePacks));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		this.updateTime();
	}

	public BIWeblet getBIWeblet() {
		return let;
	}

	/**
	 * Fixed title, also returned as the duration prefix.
	 */
	public String getWebTitle() {
		return "FBI-NEW";
	}

	/**
	 * Clears the Calculator name space saved for the current thread, then drops the display
	 * workbook.
	 */
	public void release() {
		Calculator.putThreadSavedNameSpace(null);
		releaseShowBook();
	}

	public TableDataSource getTableDataSource() {
		return null;
	}

	public TemplateWorkBook getWorkBookDefine() {
		return null;
	}

	/**
	 * Resolves a ColumnRowRange against the first element case of the first display report, which
	 * is created if needed. Any other object, or a report with no element case, gives null.
	 */
	protected Object resolveVariable(Object o, CalculatorProvider cal) {
		if (o instanceof ColumnRowRange) {
			Iterator<?> ecIt = this.getWorkBook2Show().getResultReport(0)
					.iteratorOfElementCase();
			if (ecIt.hasNext()) {
				ElementCase ec = (ElementCase) ecIt.next();
				return SimpleColumnRowNameSpace.resolveColumnRowRange(
						(ColumnRowRange) o, ec);
			}
		}
		return null;
	}

	/**
	 * Builds a result workbook on the session parameter map holding one empty AnalyPolySheet named
	 * bi. It is synchronized like getWorkBook2Show, whose lock it re-enters.
	 */
	private synchronized void initBook2Show() {
		if (book2Show == null) {
			AnalyRWorkBook rwb = new AnalyRWorkBook(getParameterMap4Execute());
			rwb.addReport("bi", new AnalyPolySheet());
			book2Show = rwb;
		}
	}
	
	/**
	 * Executes every widget's workbook for the report index in the request and writes their tags
	 * inside one div of class sheet-container, then flushes and closes the response writer. A
	 * reportIndex that is not an integer throws NumberFormatException before anything is written.
	 */
	@Override
	public void writeSheetContent(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
	
		int index = Integer.parseInt(WebUtils.getHTTPRequestParameter(req,
				"reportIndex"));

		Repository repo = new ReportRepositoryDeal(req, this, 96);

		Tag sheetContainerDiv = new Tag("div");
		sheetContainerDiv.cls("sheet-container");
		int count = this.getBIReport().getWidgetsCount();
		for (int i = 0; i < count; i++) {
			BIReport report = this.getBIReport();
			Tag tag = this.createTagByWorkBook(report.getWidgetName(i),
					report.createWorkBook(i, sessionID), repo, index);
			sheetContainerDiv.sub(tag);
		}
		PrintWriter pw = WebUtils.createPrintWriter(res);
		pw.write(sheetContainerDiv.toString());
		pw.flush();
		pw.close();
	}
	
	/**
	 * Executes the widget's workbook with the session parameters and renders block 0 of the sheet
	 * at reportIndex. Cell output is heavy only when the widget is frozen and the browser needs
	 * heavy cells. name must match a widget in the report, because its widget is dereferenced
	 * directly.
	 */
	public Tag createTagByWorkBook(String name, TemplateWorkBook wb,
			Repository repo, int reportIndex) {
		BIAnalyResultWorkBook riw = (BIAnalyResultWorkBook) ((BIWorkBook) wb).execute4BI(getParameterMap4Execute());
		CellHtmlWriter chw = new BICellWriter(
				repo, reportIndex,
				ReportUtils.getReportSettings(riw.getReport(0)));
		if(getBIReport().getWidgetByName(name).isFreeze() && repo.getBrowser().shouldConsiderHeavyTD()){
			chw.setHeavy(true);
		}
		AnalyPolyBlock b = (AnalyPolyBlock) riw
				.getBIAnalyReport(reportIndex).getBlock(0);
		return b.getTag(BIHtmlWriter.getInstance(), chw, reportIndex, repo);
	}

	/**
	 * Also rebuilds when the workbook exists but holds no reports.
	 */
	public synchronized ResultWorkBook getWorkBook2Show() {
		if (book2Show == null || book2Show.getReportCount() == 0) {
			initBook2Show();
		}
		return book2Show;
	}

	public FineBook getContextBook() {
		return this.getWorkBook2Show();
	}

	public String getCssLinks(Map map) {
		return null;
	}

	public String getJsLinks(Map map) {
		return null;
	}

	public ResultReport getReport2Show(int index) {
		return this.getWorkBook2Show().getResultReport(index);
	}

	public int getReportCount() {
		return this.getContextBook().getReportCount();
	}

	public String getReportName(int index) {
		return this.getContextBook().getReportName(index);
	}

	/**
	 * Parses the report definition for this user and drops the display workbook so the next access
	 * rebuilds it.
	 */
	public void parseJSON(JSONObject data) throws Exception {
		report.parseJSON(data, userId);
		book2Show = null;
	}

	public BIReport getBIReport() {
		return report;
	}

	/**
	 * Clears table data and removes the reports before dropping the reference; calling it again
	 * with no workbook does nothing.
	 */
	public void releaseShowBook() {
		if (book2Show != null) {
			book2Show.clearAllTableData();

			int rCount = book2Show.getReportCount();
			// 显示用report，释放直接移除所有report
			for (int i = 0; i < rCount; i++) {
				book2Show.removeReport(i);
			}
			book2Show = null;
		}
	}

	public void clearAllBooks() {
	}

	public void removeBookByName(String name) {
	}

	/**
	 * Leaves the widget's page at -1 afterwards; a name with no widget gives null.
	 */
	public ResultWorkBook getExportBookByName(String name) {
		BIWidget widget = report.getWidgetByName(name);
		if (widget != null) {
			// 导出全部
			widget.setPage(-1);
			return ((BIWorkBook) widget.createWorkBook(sessionID)).execute4BI(getParameterMap4Execute());
		}
		return null;
	}
	
	@Override
	public String getDuarationPrefix() {
		return this.getWebTitle();
	}

	/**
	 * 该方法返回的是BusiPack的JSON，是一个数组。
	 */
	public JSONArray asTableJSONWithFields(String packName) throws JSONException, Exception {
		BIBusiPack[] packs = BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < packs.length; i ++) {
			if (ComparatorUtils.equals(packName, packs[i].getName()) && isPackAvailableForDesign(packName)) {
				jsonArray = packs[i].asJSONWithAllTargets();
				break;
			}
		}
		return jsonArray;
	}

	public long getUserId() {
		return userId;
	}

	/**
	 * Returns the live map parsed by parseUserRightMap.
	 */
	public Map<String, List<TargetFilter>> getUserRightFilterMap() {
		return currentUserRightFilterMap;
	}

	public TargetFilter getFilter() {
		return filter;
	}

	public void setMiningStream(MiningStream stream_) {
		this.stream = stream_;
	}

	public MiningStream getMiningStream() {
		return stream;
	}

	public void setPredictionTarget(BISumaryTarget predictionTarget_) {
		this.predictionTarget = predictionTarget_;
	}

	public BISumaryTarget getPredictionTarget() {
		return predictionTarget;
	}
	
	public boolean isMiningPreviewed() {
		return miningPreviewed;
	}
	
	/**
	 * True only when a stream is set, some target of the first widget has a name containing
	 * _Prediction, and the stream's attribute class at its PID is 0. The first widget must be a
	 * BISumaryWidget, or the cast throws ClassCastException.
	 */
	public boolean isPredictionTarget() {
		if (stream == null) {
			return false;
		}
		boolean isPredictionDataInThis = false;
		BISumaryWidget widget = (BISumaryWidget) getBIReport().getWidget(0);
		BISumaryTarget[] targets = widget.getTargets();
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].getName().contains("_Prediction")) {
				isPredictionDataInThis = true;
			}
		}
		if (!isPredictionDataInThis) {
			return false;
		}
		int targetPosition = stream.getPID();   
		if (stream.getAttrClass()[targetPosition] == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets the stream and marks mining as previewed.
	 */
	public void previewMining(MiningStream stream) {
		setMiningStream(stream);
		this.miningPreviewed = true;
	}
	
	public void setMiningPreviewed(boolean isSet) {
		this.miningPreviewed = isSet;
	}

	public void setTargetPredicted(boolean targetPredicted_) {
		this.targetPredicted = targetPredicted_;
	}
	
	public boolean isTargetPredicted() {
		return targetPredicted;
	}
	
	/**
	 * Turns one prediction vector into a string map and a number map keyed by attribute name;
	 * results needs an entry for every attribute. Class-1 attributes become strings and all others
	 * are numbers rounded to 0 places. For group 1 or the name "年份", the first four characters of
	 * the first value plus the result give the year: "2012..." plus 3 gives "2015.0", cut to
	 * "2015", then "年" is appended. Group 3 gives the integer part, 4.7 becoming "4月". Any other
	 * class-1 attribute uses the result as an index into its values.
	 */
	public void addPredictionRow(double[] results) {
		HashMap<String, String> stringMap = new HashMap<String, String>();
		HashMap<String, Double> numberMap = new HashMap<String, Double>();
		int[] classes = stream.getAttrClass();
		String[] names = stream.getAttrNames();
		int[] groups = stream.getAttrGroup();
		for (int i = 0; i < classes.length; i++) {
			if (classes[i] == 1) {
				if (groups[i] ==1 || ComparatorUtils.equals(names[i], "年份")) {
					double year = Double.parseDouble(((String) stream.getAttrValues()[i].get(0)).substring(0, 4)) + results[i];
					stringMap.put(names[i], String.valueOf(year).substring(0, 4) + "年"); 
					continue;
				}
				if (groups[i] == 3) {
					stringMap.put(names[i], String.valueOf((int)results[i]) + "月");
				} else {
					stringMap.put(names[i], (String) stream.getAttrValues()[i].get((int) results[i]));
				}
			} else {
				numberMap.put(names[i], AccurateArith.round(results[i], 0));
			}
		}
		// The two lists are parallel: row n is split between the nth entries of both.
		predictionRowsStringMaps.add(stringMap);
		predictionRowsNumberMaps.add(numberMap);
	}

	/**
	 * Removes the same position from both lists so they stay aligned; an index out of range throws
	 * from the first list.
	 */
	public void removePredictionRow(int index) {
		predictionRowsStringMaps.remove(index);
		predictionRowsNumberMaps.remove(index);
	}
	
	private LinkedList<HashMap<String, String>> predictionRowsStringMaps = new LinkedList<HashMap<String, String>>();
	private LinkedList<HashMap<String, Double>> predictionRowsNumberMaps = new LinkedList<HashMap<String, Double>>();
	
	public LinkedList<HashMap<String, String>> getStringMaps() {
		return predictionRowsStringMaps;
	}
	
	public LinkedList<HashMap<String, Double>> getNumberMaps() {
		return predictionRowsNumberMaps;
	}

	/**
	 * For a summary widget, walks the filter tree of each dimension target; other widget types are
	 * left unchanged.
	 */
	public void dealWithParaFilters(BIWidget widget) {
		if (widget instanceof BISumaryWidget) {
			BISumaryTarget[] targets = ((BISumaryWidget) widget).getTargets();
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] instanceof BIDimensionTarget) {
					BIDimensionTarget t  = (BIDimensionTarget)targets[i];
					dealWithParaFilters(t.getTargetFilter());
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Visits GeneralFilter children depth first and hands each DateFilter the live control filter
	 * map through transPara.
	 */
	private void dealWithParaFilters(TargetFilter filter) {
		if (filter instanceof GeneralFilter) {
			TargetFilter[] f = ((GeneralFilter) filter).getChilds();
			if (f != null) {
				for (int i = 0; i < f.length; i++) {
					dealWithParaFilters(f[i]);
				}
			}
		}
		if (filter instanceof DateFilter) {
			DateFilter dFilter = (DateFilter) filter;
			dFilter.transPara(filterMap);
		}
	}

	@Override
	public Actor getActor() {
		return null;
	}

	@Override
	public File exportTemplateAsImage(HttpServletRequest req) {
		return null;
	}

	/**
	 * Builds the ip, username and userrole entries for duration logging. IPv6 and IPv4 loopback
	 * addresses are reported as localhost. A failed user lookup counts as no user, giving the
	 * not-logged-in user and unknown role constants. A failed role lookup keeps the roles gathered
	 * so far, company roles first and then custom roles.
	 */
	@Override
	public Map duarationParameters() {
		String ip = null;
		String username = null;
		String userrole = null;
		
		String remoteAddress =  this.getRemoteAddress();
		
		if(ComparatorUtils.equals(remoteAddress, "0:0:0:0:0:0:0:1")|| 
				ComparatorUtils.equals(remoteAddress, "127.0.0.1")){
			remoteAddress = "localhost";
		}
		
		ip = remoteAddress;
		
		User currUser = null;
		
		try{
			currUser = UserControl.getInstance().getUser(userId);
		}catch(Exception e){
			
		}
		
		if(currUser != null){
			username = currUser.getUsername();
			
			FArray roles = new FArray();
			try{
				Set<CompanyRole> companyRoles = CompanyRoleControl.getInstance().getCompanyRoleSet(userId);
				for(CompanyRole companyRole : companyRoles){
					roles.add(companyRole.toString());
				}
				Set<CustomRole> customRoles = CustomRoleControl.getInstance().getCustomRoleSet(userId);
				for(CustomRole customRole : customRoles){
					roles.add(customRole.toString());
				}
			}catch(Exception e){
			}
			userrole = roles.toString();
		}else{
			username = PrivilegeConstants.USER_UNLOGIN;
			userrole = PrivilegeConstants.ROLE_UNKNOWN;
		}
		
		Map map = new HashMap();
		map.put("ip", ip);
		map.put("username", username);
		map.put("userrole", userrole);
	
		return map;
	}
}
