/*
 * Checks the DataTypes conversions between CWMP text and Java values: strings against a length
 * limit, signed and unsigned integers against their ranges, dateTime patterns, booleans, and the
 * choice of a simple type from a value's class or a type name. Every rejection is expected as an
 * IllegalArgumentException.
 */
package com.galnolix.acs.messaging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class DataTypesTest {

    /**
     * Passes only when the call throws IllegalArgumentException; any other exception propagates
     * and fails the test, and a normal return reaches fail.
     */
    private static void assertRejected(Runnable call) {
        try {
            call.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void stringsKeepTheirLengthLimit() {
        assertEquals("abc", DataTypes.parseString("abc", 3));
        // An empty string parses to null and formatting null gives an empty string, so an empty
        // value round-trips through null.
        assertNull(DataTypes.parseString("", 3));
        assertEquals("", DataTypes.formatString(null, 3));
        assertRejected(new Runnable() { public void run() { DataTypes.parseString("abcd", 3); } });
        assertRejected(new Runnable() { public void run() { DataTypes.formatString("abcd", 3); } });
        // STRING.parse takes no limit argument, yet it rejects 257 characters under a limit of its
        // own.
        assertRejected(new Runnable() { public void run() { DataType.STRING.parse(new String(new char[257])); } });
    }

    @Test
    public void numbersKeepTheirRange() {
        // 4294967295 is 2 to the 32nd minus 1, the largest value accepted, and it needs a long to
        // hold it; one more is rejected.
        assertEquals(4294967295L, DataTypes.parseUnsignedInt("4294967295"));
        assertEquals("0", DataTypes.formatUnsignedInt(0));
        assertRejected(new Runnable() { public void run() { DataTypes.parseUnsignedInt("4294967296"); } });
        assertRejected(new Runnable() { public void run() { DataTypes.formatUnsignedInt(-1); } });
        assertEquals(-5, DataTypes.parseInt("-5"));
        assertEquals("-5", DataTypes.formatInt(-5));
        assertRejected(new Runnable() { public void run() { DataTypes.parseInt("x"); } });
    }

    @Test
    public void dateTimesReadEveryPatternAndTheUnknownTime() {
        // Milliseconds are optional: .500 adds 500 to the 1000 of one second. A time without Z
        // reads the same instant as one with Z.
        assertEquals(1500L, DataTypes.parseDateTime("1970-01-01T00:00:01.500Z").getTime());
        assertEquals(1000L, DataTypes.parseDateTime("1970-01-01T00:00:01Z").getTime());
        assertEquals(1000L, DataTypes.parseDateTime("1970-01-01T00:00:01").getTime());
        // Formatting always writes milliseconds and Z.
        assertEquals("1970-01-01T00:00:01.500Z", DataTypes.formatDateTime(new Date(1500L)));
        // DataType.CpeDate.UNKNOWN_TIME parses to null, and null formats back to it.
        assertNull(DataTypes.parseDateTime(DataType.CpeDate.UNKNOWN_TIME));
        assertEquals(DataType.CpeDate.UNKNOWN_TIME, DataTypes.formatDateTime(null));
        assertRejected(new Runnable() { public void run() { DataTypes.parseDateTime("yesterday"); } });
    }

    @Test
    public void booleansAcceptOnlyFourForms() {
        // Only 1, true, 0 and false are read, case-sensitively, so TRUE fails. Null fails with
        // IllegalArgumentException rather than a NullPointerException, and formatting writes the
        // digit form.
        assertTrue(DataTypes.parseBoolean("1"));
        assertTrue(DataTypes.parseBoolean("true"));
        assertFalse(DataTypes.parseBoolean("0"));
        assertFalse(DataTypes.parseBoolean("false"));
        assertEquals("1", DataTypes.formatBoolean(true));
        assertEquals("0", DataTypes.formatBoolean(false));
        assertRejected(new Runnable() { public void run() { DataTypes.parseBoolean("TRUE"); } });
        assertRejected(new Runnable() { public void run() { DataTypes.parseBoolean(null); } });
    }

    @Test
    public void simpleTypesAreChosenByValueClassAndTypeName() {
        // Integer maps to xsd:int but Long maps to xsd:unsignedInt; a Double has no simple type.
        assertEquals("xsd:int", DataTypes.formatSimpleType(5).type);
        assertEquals("xsd:unsignedInt", DataTypes.formatSimpleType(5L).type);
        assertEquals("xsd:dateTime", DataTypes.formatSimpleType(new Date(0)).type);
        assertEquals("1", DataTypes.formatSimpleType(Boolean.TRUE).text);
        assertRejected(new Runnable() { public void run() { DataTypes.formatSimpleType(1.5); } });

        // parseSimpleType needs the xsd: prefix, while fromValueType accepts both int and
        // xsd:boolean; uint is unknown.
        assertEquals(7L, DataTypes.parseSimpleType("xsd:unsignedInt", "7"));
        assertEquals(Boolean.FALSE, DataTypes.parseSimpleType("xsd:boolean", "0"));
        assertRejected(new Runnable() { public void run() { DataTypes.parseSimpleType("int", "7"); } });

        // A class with no type of its own, here DataType itself, falls back to STRING.
        assertSame(DataType.DATE, DataTypes.getDataType(DataType.CpeDate.class));
        assertSame(DataType.STRING, DataTypes.getDataType(DataType.class));

        assertSame(DataType.INT, DataType.fromValueType("int"));
        assertSame(DataType.BOOLEAN, DataType.fromValueType("xsd:boolean"));
        assertRejected(new Runnable() { public void run() { DataType.fromValueType("uint"); } });
    }
}
