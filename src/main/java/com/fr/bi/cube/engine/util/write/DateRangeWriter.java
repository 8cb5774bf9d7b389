/*
 * Writes a date column as one long of epoch milliseconds per row, with Long.MIN_VALUE for null,
 * and tracks the largest and smallest non-null value. save writes the max and then the min as two
 * text lines to the file DateRangeReader.loadMinMax reads. The value file name comes from
 * groupFileName, which DateRangeReader also uses.
 */
package com.fr.bi.cube.engine.util.write;

import com.fr.bi.cube.engine.index.build.CubeFileUtils;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.newio.write.LongNIOWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateRangeWriter implements NIOWriter<Date> {

	private LongNIOWriter dateWriter;

	private String baseDir;

	private String fileKey;

	private long maxValue = 0L;

	private long minValue = 0L;

	private boolean firstValue = true;

	public DateRangeWriter(String baseDir, String fileKey) {
		this.baseDir = baseDir;
		this.fileKey = fileKey;
		File baseFile = new File(baseDir, groupFileName(fileKey, "_date"));
		// Any value file left from an earlier run is deleted before the writer opens it.
		this.dateWriter = new LongNIOWriter(deleteIfExists(baseFile));
	}

	private File deleteIfExists(File timeFile) {
		if (timeFile.exists()) {
			timeFile.delete();
		}
		return timeFile;
	}

	/**
	 * 写入
	 * 
	 */
	@Override
	public void add(long offset, Date obj) {
		Date v = obj;
		if (v == null) {
			dateWriter.add(offset, Long.MIN_VALUE);
		} else {
			long value = v.getTime();
			// The first non-null value seeds both bounds, so the starting zeros never count; if
			// every date is null, both bounds stay 0.
			if (firstValue) {
				firstValue = false;
				maxValue = value;
				minValue = value;
			} else {
				maxValue = Math.max(maxValue, value);
				minValue = Math.min(minValue, value);
			}
			dateWriter.add(offset, value);
		}
	}

	private void writeMaxMin() {
		File maxMinFile = new File(baseDir, "index_"+fileKey + "max_min_value" + ".fcube");
		List stringList = new ArrayList();
		stringList.add(String.valueOf(maxValue));
		stringList.add(String.valueOf(minValue));
		CubeFileUtils.writeValueListToFile(stringList, maxMinFile);
	}

	@Override
	public void clear() {
		if (dateWriter != null) {
			dateWriter.clear();
		}
	}

	/**
	 * Merges with the current bounds, including the starting zeros: before any add,
	 * updateRange(-5, -10) gives max 0 and min -10. It does not clear firstValue, so a later first
	 * add resets both bounds to that value.
	 */
	public void updateRange(long max, long min) {
		this.maxValue = Math.max(this.maxValue, max);
		this.minValue = Math.min(this.minValue, min);
	}

	/**
	 * groupFileName("k", "_date") returns group_number_k_date.fcube.
	 */
	public static String groupFileName(String fileKey, String appendFileKey) {
		StringBuffer fileName = new StringBuffer("group_" + "number_");
		fileName.append(fileKey);
		fileName.append(appendFileKey);
		fileName.append(".fcube");
		return fileName.toString();
	}

	@Override
	public void save() {
		writeMaxMin();
	}

	/**
	 * 得到基本文件夹
	 * 
	 */
	@Override
	public File getBaseFile() {
		return new File(baseDir);
	}

	public File getDateFile() {
		return new File(baseDir, groupFileName(fileKey, "_date"));
	}

	
	public File getMaxMinFile() {
		return new File(baseDir, "index_" + fileKey + "max_min_value" + ".fcube");
	}

	public void setRange(long min, long max) {
		this.minValue = min;
		this.maxValue = max;
	}

}
