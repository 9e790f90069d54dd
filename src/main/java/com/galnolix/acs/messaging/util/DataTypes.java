/*
 * Static shortcuts over the shared DataType instances, plus generic conversion that picks a type
 * either from a Java value's class or from an "xsd:" name. formatSimpleType and parseSimpleType
 * both walk DataType.ALL_TYPES: the first matches by the class each type handles, the second by
 * the type's value type name.
 */
package com.galnolix.acs.messaging.util;

import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.ParameterizedType;
import java.util.Date;

public class DataTypes {

    /**
     * Unlike the one-argument parse, the caller sets the length limit here, and empty text still
     * yields null.
     */
    public static String parseString(String value, int maxLength) {
        return DataType.STRING.parse(value, maxLength);
    }

    public static String formatString(String value, int maxLength) {
        return DataType.STRING.format(value, maxLength);
    }

    public static long parseUnsignedInt(String s) {
        return DataType.UNSIGNED_INT.parse(s);
    }

    public static String formatUnsignedInt(long i) {
        return DataType.UNSIGNED_INT.format(i);
    }

    public static int parseInt(String s) {
        return DataType.INT.parse(s);
    }

    public static String formatInt(int i) {
        return DataType.INT.format(i);
    }

    public static String formatDateTime(Date t) {
        return DataType.DATE.format(t);
    }

    public static Date parseDateTime(String s) {
        return DataType.DATE.parse(s);
    }

    public static boolean parseBoolean(String s) {
        return DataType.BOOLEAN.parse(s);
    }

    public static String formatBoolean(boolean b) {
        return DataType.BOOLEAN.format(b);
    }
    
    /**
     * Returns the xsd name and the text together. For example, the Integer 5 matches only CpeInt
     * and gives type "xsd:int" with text "5", while 5L goes to unsignedInt and a Short matches
     * nothing and throws. Strings are checked against the 256-character default.
     */
    public static FormattedValue formatSimpleType(Object value) {
        if (value == null) throw new NullPointerException("Value must not be null.");
    	
        for (DataType type : DataType.ALL_TYPES) {
            // the value class handled by a data type is its generic type argument
            ParameterizedType pType = (ParameterizedType) type.getClass().getGenericSuperclass();
            Class<?> valueType = GenericTypeReflector.erase(pType.getActualTypeArguments()[0]);
            if (valueType.isAssignableFrom(value.getClass())) return new FormattedValue(type.getValueType(), type.format(value));
        }
        throw new IllegalArgumentException("Unsupported value type " + value.getClass());
    }
    
    /**
     * Matching uses isAssignableFrom, so a subclass argument finds its shared instance, while
     * DataType.class itself matches STRING, the first entry.
     */
    public static DataType getDataType(Class<? extends DataType> dataTypeClass){
    	for (DataType dataType : DataType.ALL_TYPES) {
    		if (dataTypeClass.isAssignableFrom(dataType.getClass())) {
    			return dataType;
    		}
    	}
    	throw new IllegalArgumentException("Passed data type was not found.");
    }
    
    @SuppressWarnings("unchecked")
	public static Object parseSimpleType(String type, String value) {
        if (type == null) throw new NullPointerException("Type must be specified.");
        for (DataType dataType : DataType.ALL_TYPES) {
            if (dataType.getValueType().equals(type)) {
                return dataType.parse(value);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);		
	}
    
    public static class FormattedValue {
        public final String type;
        public final String text;
        public FormattedValue(String type, String text) {
            this.type = type;
            this.text = text;
        }
        @Override
        public String toString() {
            return String.format("FormattedValue {type: '%s', value: '%s'}", type, text);
        }        
    }    

}
