package com.fr.bi.constant;

import com.fr.bi.cube.engine.comparator.ChinesePinyinComparator;
import com.fr.bi.report.widget.BIChartDefine;
import com.fr.chart.base.DataFunction;
import com.fr.js.NameJavaScriptGroup;
import com.fr.js.WebHyperlink;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;

/**
 * 常量
 */
public class BIBaseConstant {

    public static final int AVAILABLEPROCESSORS = Runtime.getRuntime().availableProcessors();

    /**
     * Threads of the pool that runs detail tasks.
     */
    public static final int THREADPOOLSIZE = AVAILABLEPROCESSORS;

    /**
     * No grouping separators, so the text can be read back as a number.
     */
    public static final NumberFormat DEFAULTNUMBERFORMAT = new DecimalFormat("#0.##");

    /**
     * Class types of columns, between the SQL type and the BI field type (0 number, 1 string, 3
     * date). They are stored as "classType" in the cube and as "column_type" of formula fields.
     */
    public static final class CLASS {
        public static final int INTEGER = 0;
        public static final int LONG = 1;
        public static final int DOUBLE = 2;
        public static final int DECIMAL = 3;
        public static final int STRING = 4;
        public static final int DATE = 5;
        public static final int TIMESTAMP = 6;
        public static final int TIME = 7;
    }

    public static final class CUBEINDEX {
        /**
         * Appended to the env path, so it starts with a separator.
         */
        public static final String BASEPATH = File.separator + "cubes";
        /**
         * Most UTF-8 bytes a char of a fixed string slot may take.
         */
        public static final int CODE_LEN = 3;
        public static final byte[] NULLSTRING = new byte[]{(byte) -1};
        public static final byte[] NULLBYTES = new byte[0];
    }

    /**
     * Chart kinds of the host's chart factory and the sub-type taken of each; 0 and 1 are the two
     * chart styles, 2 and 3 the stacked forms.
     */
    public static final class CHARTDEFINE {
        public static final BIChartDefine BAR0 = new BIChartDefine("Column", 0);
        public static final BIChartDefine BAR1 = new BIChartDefine("Column", 1);
        public static final BIChartDefine ACCUMULATED_BAR0 = new BIChartDefine("Column", 2);
        public static final BIChartDefine ACCUMULATED_BAR1 = new BIChartDefine("Column", 3);
        public static final BIChartDefine LINE = new BIChartDefine("Line", 0);
        public static final BIChartDefine SQUARE0 = new BIChartDefine("Area", 0);
        public static final BIChartDefine SQUARE1 = new BIChartDefine("Area", 1);
        public static final BIChartDefine PIE0 = new BIChartDefine("Pie", 0);
        public static final BIChartDefine PIE1 = new BIChartDefine("Pie", 1);
        public static final BIChartDefine TIAO0 = new BIChartDefine("Bar", 0);
        public static final BIChartDefine TIAO1 = new BIChartDefine("Bar", 1);
        public static final BIChartDefine ACCUMULATED_TIAO0 = new BIChartDefine("Bar", 2);
        public static final BIChartDefine ACCUMULATED_TIAO1 = new BIChartDefine("Bar", 3);
        public static final BIChartDefine DASHBOARD = new BIChartDefine("Meter", 0);
        public static final BIChartDefine MAP = new BIChartDefine("Map", 0);
        public static final BIChartDefine DONUT0 = new BIChartDefine("Donut", 0);
        public static final BIChartDefine DONUT1 = new BIChartDefine("Donut", 1);
    }

    public static final class CHART {

        /**
         * Link of a chart's items, carrying the dimension, target and table clicked.
         */
        public static NameJavaScriptGroup createChartHyperLink(String dimension, String target, String table) {
            StringBuilder url = new StringBuilder("?dimension=").append(encode(dimension)).append("&table=").append(encode(table));
            if (target != null) {
                url.append("&target=").append(encode(target));
            }
            return new NameJavaScriptGroup(new WebHyperlink(url.toString()));
        }

        private static String encode(String value) {
            try {
                return value == null ? "" : URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        }

        /**
         * The summary function of chart series.
         */
        public static DataFunction getChartDataFunction() {
            return new DataFunction();
        }
    }

    public static final class COMPARATOR {

        public static final class COMPARABLE {
            /**
             * Natural order, null first. Group files and TreeMaps of numbers and dates sort by it.
             */
            public static final Comparator ASC = new ComparableComparator(false);
            public static final Comparator DESC = new ComparableComparator(true);
        }

        public static final class STRING {
            /**
             * Pinyin order, null first. String group files are written and searched with it.
             */
            public static final Comparator ASC_STRING_CC = new PinyinComparator(false);
            public static final Comparator DESC_STRING_CC = new PinyinComparator(true);
        }
    }

    private static class ComparableComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 2380317207427765321L;
        private boolean desc;

        ComparableComparator(boolean desc) {
            this.desc = desc;
        }

        @Override
        public int compare(Object o1, Object o2) {
            int v;
            if (o1 == null || o2 == null) {
                v = o1 == o2 ? 0 : (o1 == null ? -1 : 1);
            } else {
                v = compareValues(o1, o2);
            }
            return desc ? -v : v;
        }

        protected int compareValues(Object o1, Object o2) {
            return ((Comparable) o1).compareTo(o2);
        }
    }

    private static class PinyinComparator extends ComparableComparator {
        private static final long serialVersionUID = -3462519036217768519L;
        private static final ChinesePinyinComparator PINYIN = new ChinesePinyinComparator();

        PinyinComparator(boolean desc) {
            super(desc);
        }

        @Override
        protected int compareValues(Object o1, Object o2) {
            return PINYIN.compare(o1.toString(), o2.toString());
        }
    }
}
