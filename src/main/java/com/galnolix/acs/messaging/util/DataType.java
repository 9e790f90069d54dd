/*
 * Converts CWMP parameter values between text and Java values for five XML Schema types: string,
 * unsignedInt, int, dateTime and boolean. Each nested subclass has one shared static instance, and
 * ALL_TYPES lists those instances so callers can look a type up by its "xsd:" name. parse and
 * format are paired, so the empty or unknown text of a type and a null Java value map onto each
 * other.
 */
package com.galnolix.acs.messaging.util;

import com.google.common.collect.ImmutableMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public abstract class DataType<T> {

    public final static CpeString STRING = new CpeString();
    public final static CpeUnsignedInt UNSIGNED_INT = new CpeUnsignedInt();
    public final static CpeInt INT = new CpeInt();
    public final static CpeDate DATE = new CpeDate();
    public final static CpeBoolean BOOLEAN = new CpeBoolean();

    /**
     * This order is the search order for fromValueType and for the lookups in DataTypes, and the
     * first match wins.
     */
    public final static DataType[] ALL_TYPES = new DataType[]
            {STRING, UNSIGNED_INT, INT, DATE, BOOLEAN};

    /**
     * The short keys map to the same shared instances, but fromValueType does not use this map, so
     * "uint" becomes "xsd:uint" there and is rejected.
     */
    public final static Map<String, DataType> NAME_TO_TYPE = ImmutableMap.<String, DataType>of(
            "string", STRING,
            "uint", UNSIGNED_INT,
            "int", INT,
            "date", DATE,
            "bool", BOOLEAN
    );


    public abstract T parse(String s);

    public abstract String format(T t);

    public abstract String getValueType();

    /**
     * Accepts the name with or without the "xsd:" prefix and compares it with each getValueType in
     * ALL_TYPES; for example "unsignedInt" becomes "xsd:unsignedInt" and returns UNSIGNED_INT.
     */
    public static DataType fromValueType(String type) {
        String fullType;
        if (type.startsWith("xsd:"))
            fullType = type;
        else
            fullType = "xsd:" + type;

        for (DataType dataType : ALL_TYPES)
            if (dataType.getValueType().equals(fullType))
                return dataType;
        throw new IllegalArgumentException("Unknown data type: " + type);
    }

    /**
     * Private, so only classes nested in DataType can extend it directly.
     */
    private DataType() {
    }

    public static class CpeString extends DataType<String> {
        /**
         * Null passes the length check, and both null and "" come back as null, so an empty value
         * reads as absent.
         */
        public String parse(String s, int maxLength) {
            if (s != null && s.length() > maxLength)
                throw new IllegalArgumentException("Length > " +
                        maxLength + ": " + s);
            return s != null && s.length() != 0 ? s : null;
        }

        public String parse(String s) {
            return parse(s, 256);
        }

        /**
         * The inverse of parse: null is written as "", with the same length limit.
         */
        public String format(String s, int maxLength) {
            if (s != null && s.length() > maxLength)
                throw new IllegalArgumentException("Length > " +
                        maxLength + ": " + s);
            return s == null ? "" : s;
        }

        public String format(String s) {
            return format(s, 256);
        }

        @Override
        public String getValueType() {
            return "xsd:string";
        }
    }


    public static class CpeUnsignedInt extends DataType<Long> {
        public Long parse(String s) {
            long l = Long.parseLong(s);
            // Accepts 0 through 4294967295, which is (1L << 32) minus one. "4294967296" parses as
            // a long and is then rejected here, while text that is not a number fails in
            // Long.parseLong with NumberFormatException.
            if (l < 0L || l >= 1L << 32)
                throw new IllegalArgumentException("unsignedInt out of range " + l);
            return l;
        }

        public String format(Long i) {
            if (i < 0L || i >= 1L << 32)
                throw new IllegalArgumentException("unsignedInt out of range " + i);
            return i.toString();
        }

        @Override
        public String getValueType() {
            return "xsd:unsignedInt";
        }
    }


    public static class CpeInt extends DataType<Integer> {
        public Integer parse(String s) {
            return Integer.valueOf(s);
        }

        public String format(Integer i) {
            return i.toString();
        }

        @Override
        public String getValueType() {
            return "xsd:int";
        }
    }


    public static class CpeDate extends DataType<Date> {
        public Date parse(String s) {
            // Null and UNKNOWN_TIME both mean no time and give null, which matches format writing
            // UNKNOWN_TIME for null.
            if (s != null && !s.equals(UNKNOWN_TIME)) {
                // The first pattern that parses wins. A value with milliseconds fails the second
                // pattern at the '.', but parse(String) may stop before the end of the text, so
                // the third pattern would accept it and drop the milliseconds if it came first.
                for (int i = 0; i < DATE_TIME_PATTERNS.length; ++i) {
                    try {
                        return dateTimeFormat(i).parse(s);
                    } catch (ParseException ignore) {
                    }
                }
                throw new IllegalArgumentException("Can't parse dateTime " + s);
            } else {
                return null;
            }
        }

        public String format(Date t) {
            return t != null ? dateTimeFormat(0).format(t): UNKNOWN_TIME;
        }

        @Override
        public String getValueType() {
            return "xsd:dateTime";
        }

        private static String[] DATE_TIME_PATTERNS = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss"};

        /**
         * Builds a new formatter on every call because SimpleDateFormat is not thread-safe and the
         * DataType instances are shared statics. The zone is set explicitly so results don't
         * follow the JVM default.
         */
        private static SimpleDateFormat dateTimeFormat(int idx) {
            String pattern = DATE_TIME_PATTERNS[idx];
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC-0"));
            return f;
        }

        public static final String UNKNOWN_TIME = "0001-01-01T00:00:00Z";
    }


    public static class CpeBoolean extends DataType<Boolean> {
        public Boolean parse(String s) {
            // Only these four exact strings are accepted, so "TRUE", " 1" and null all throw.
            if (!Arrays.asList("0", "1", "true", "false").contains(s))
                throw new IllegalArgumentException("invalid boolean " + s);
            return s.equals("1") || s.equals("true");
        }

        public String format(Boolean b) {
            return b ? "1" : "0";
        }

        @Override
        public String getValueType() {
            return "xsd:boolean";
        }
    }
}
