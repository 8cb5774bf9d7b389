/*
 * Groups integer codes for date, string and number filter kinds, each group with a factory that
 * turns a filter's JSON description into a filter value object. Each factory reads the "type"
 * entry and creates an empty instance of the class matching that code. It then calls parseJSON on
 * that instance with the same JSON and the given now value, so the instance fills in its own
 * settings. A JSON without "type", or with a code that matches no case, yields null. The three
 * code sets overlap, so one number selects different filters depending on which factory reads it.
 */
package com.fr.bi.data;

import com.fr.bi.report.data.filter.value.date.DateFilterValue;
import com.fr.bi.report.data.filter.value.date.DateInPeriodFilterValue;
import com.fr.bi.report.data.filter.value.date.DateInRangeFilterValue;
import com.fr.bi.report.data.filter.value.date.DateKeyTargetFilterValue;
import com.fr.bi.report.data.filter.value.date.DateNotEqualsTargetFilterValue;
import com.fr.bi.report.data.filter.value.date.DateNotInPeriodFilterValue;
import com.fr.bi.report.data.filter.value.date.DateNotInRangeFilterValue;
import com.fr.bi.report.data.filter.value.date.DateNotNullFilterValue;
import com.fr.bi.report.data.filter.value.date.DateNullFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberBottomNFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberEqualFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberInRangeFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberLargeThanOREqualsAvgFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberNotEqualFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberNotInRangeFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberNotNullFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberNullFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberSmallThanAvgFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberTopNFilterValue;
import com.fr.bi.report.data.filter.value.string.StringBOTTOMNFilterValue;
import com.fr.bi.report.data.filter.value.string.StringEndWithFilterValue;
import com.fr.bi.report.data.filter.value.string.StringFilterValue;
import com.fr.bi.report.data.filter.value.string.StringINFilterValue;
import com.fr.bi.report.data.filter.value.string.StringLikeFilterValue;
import com.fr.bi.report.data.filter.value.string.StringNotINFilterValue;
import com.fr.bi.report.data.filter.value.string.StringNotLikeFilterValue;
import com.fr.bi.report.data.filter.value.string.StringNotNullFilterValue;
import com.fr.bi.report.data.filter.value.string.StringNullFilterValue;
import com.fr.bi.report.data.filter.value.string.StringStartWithFilterValue;
import com.fr.bi.report.data.filter.value.string.StringTOPNFilterValue;
import com.fr.json.JSONObject;

/**
 * Holds only the three nested code groups and has no members of its own.
 */
public final class BIConstant {

    /**
     * 过滤类型
     */
    public static final class DATEFILTERTYPE {
        /**
         * Codes 0 to 7 expected in the type entry of a date filter JSON; each maps to exactly one
         * DateFilterValue class in the factory below.
         */
        public static final int IN_RANGE = 0;
        public static final int NOT_IN_RANGE = 1;
        public static final int NULL = 2;
        public static final int NOT_NULL = 3;
        public static final int NOT_IN_PERIOD = 4;
        public static final int NOT_EQUAL_TARGET = 5;
        public static final int IN_PERIOD = 6;
        public static final int KEY_TARGET = 7;

        /**
         * Returns a DateFilterValue subclass chosen by the type code and already filled from jo by
         * its own parseJSON; now is passed through unchanged. For example, {"type": 2} gives a
         * DateNullFilterValue.
         */
        public static DateFilterValue createDateFilterValue(JSONObject jo, long now) throws Exception {
            DateFilterValue ret = null;
            if (jo.has("type")) {
                // A code outside 0 to 7 matches no case and leaves ret null, so the caller
                // receives null.
                switch (jo.getInt("type")) {
                    case DATEFILTERTYPE.IN_RANGE:
                        ret = new DateInRangeFilterValue();
                        break;
                    case DATEFILTERTYPE.NOT_IN_RANGE:
                        ret = new DateNotInRangeFilterValue();
                        break;
                    case DATEFILTERTYPE.NULL:
                        ret = new DateNullFilterValue();
                        break;
                    case DATEFILTERTYPE.NOT_NULL:
                        ret = new DateNotNullFilterValue();
                        break;
                    case DATEFILTERTYPE.NOT_IN_PERIOD:
                        ret = new DateNotInPeriodFilterValue();
                        break;
                    case DATEFILTERTYPE.NOT_EQUAL_TARGET:
                        ret = new DateNotEqualsTargetFilterValue();
                        break;
                    case DATEFILTERTYPE.IN_PERIOD:
                        ret = new DateInPeriodFilterValue();
                        break;
                    case DATEFILTERTYPE.KEY_TARGET:
                        ret = new DateKeyTargetFilterValue();
                        break;
                }
                // parseJSON runs only once an instance exists, so an unknown code never reaches
                // it.
                if (ret != null) {
                    ret.parseJSON(jo, now);
                }
            }
            return ret;
        }
    }

    public static final class STRINGFILTERTYPE {
        /**
         * String codes run from 0 to 9, and NULL is 4 here but 2 among the date codes. So {"type":
         * 4} yields a StringNullFilterValue from this factory and a DateNotInPeriodFilterValue
         * from the date one.
         */
        public static final int IN = 0;
        public static final int NOT_IN = 1;
        public static final int LIKE = 2;
        public static final int NOT_LIKE = 3;
        public static final int NULL = 4;
        public static final int NOT_NULL = 5;
        public static final int START_WITH = 6;
        public static final int END_WITH = 7;
        public static final int TOP_N = 8;
        public static final int BOTTOM_N = 9;

        /**
         * Same steps as the date factory: pick the class from type, fill it through parseJSON(jo,
         * now), or return null when type is missing or unknown.
         */
        public static StringFilterValue createStringFilterValue(JSONObject jo, long now) throws Exception {
            StringFilterValue ret = null;
            if (jo.has("type")) {
                switch (jo.getInt("type")) {
                    case STRINGFILTERTYPE.IN:
                        ret = new StringINFilterValue();
                        break;
                    case STRINGFILTERTYPE.NOT_IN:
                        ret = new StringNotINFilterValue();
                        break;
                    case STRINGFILTERTYPE.LIKE:
                        ret = new StringLikeFilterValue();
                        break;
                    case STRINGFILTERTYPE.NOT_LIKE:
                        ret = new StringNotLikeFilterValue();
                        break;
                    case STRINGFILTERTYPE.NULL:
                        ret = new StringNullFilterValue();
                        break;
                    case STRINGFILTERTYPE.NOT_NULL:
                        ret = new StringNotNullFilterValue();
                        break;
                    case STRINGFILTERTYPE.START_WITH:
                        ret = new StringStartWithFilterValue();
                        break;
                    case STRINGFILTERTYPE.END_WITH:
                        ret = new StringEndWithFilterValue();
                        break;
                    case STRINGFILTERTYPE.TOP_N:
                        ret = new StringTOPNFilterValue();
                        break;
                    case STRINGFILTERTYPE.BOTTOM_N:
                        ret = new StringBOTTOMNFilterValue();
                        break;
                }
                // Skipped for unmatched codes, which leaves the null result in place.
                if (ret != null) {
                    ret.parseJSON(jo, now);
                }
            }
            return ret;
        }
    }

    public static final class TARGETFILTERTYPE {
        /**
         * Declared out of numeric order: TOPN 6, BOTTOMN 7, EQUAL 8 and NOT_EQUAL 9 come before
         * LARGER_THAN 2 through NOT_NULL 5. Only the values matter to the switch, and together
         * they cover 0 to 9 with no gaps.
         */
        public static final int IN_RANGE = 0;
        public static final int NOT_IN_RANGE = 1;
        public static final int TOPN = 6;
        public static final int BOTTOMN = 7;
        public static final int EQUAL = 8;
        public static final int NOT_EQUAL = 9;
        public static final int LARGER_THAN = 2;
        public static final int LESS_THAN = 3;
        public static final int NULL = 4;
        public static final int NOT_NULL = 5;

        /**
         * Maps the type code to a NumberFilterValue subclass and fills it from jo; a missing or
         * unknown type gives null.
         */
        public static NumberFilterValue createNumberFilterValue(JSONObject jo, long now) throws Exception {
            NumberFilterValue ret = null;
            if (jo.has("type")) {
                switch (jo.getInt("type")) {
                    case TARGETFILTERTYPE.IN_RANGE:
                        ret = new NumberInRangeFilterValue();
                        break;
                    case TARGETFILTERTYPE.NOT_IN_RANGE:
                        ret = new NumberNotInRangeFilterValue();
                        break;
                    // Code 2 builds a NumberLargeThanOREqualsAvgFilterValue and code 3 a
                    // NumberSmallThanAvgFilterValue; when tracing these two codes, follow the
                    // classes named here, not the constant names.
                    case TARGETFILTERTYPE.LARGER_THAN:
                        ret = new NumberLargeThanOREqualsAvgFilterValue();
                        break;
                    case TARGETFILTERTYPE.LESS_THAN:
                        ret = new NumberSmallThanAvgFilterValue();
                        break;
                    case TARGETFILTERTYPE.NULL:
                        ret = new NumberNullFilterValue();
                        break;
                    case TARGETFILTERTYPE.NOT_NULL:
                        ret = new NumberNotNullFilterValue();
                        break;
                    case TARGETFILTERTYPE.TOPN:
                        ret = new NumberTopNFilterValue();
                        break;
                    case TARGETFILTERTYPE.BOTTOMN:
                        ret = new NumberBottomNFilterValue();
                        break;
                    case TARGETFILTERTYPE.EQUAL:
                        ret = new NumberEqualFilterValue();
                        break;
                    case TARGETFILTERTYPE.NOT_EQUAL:
                        ret = new NumberNotEqualFilterValue();
                        break;
                }
                // As in the other two factories, parsing is skipped and null is returned for codes
                // with no case.
                if (ret != null) {
                    ret.parseJSON(jo, now);
                }
            }
            return ret;
        }
    }
}
