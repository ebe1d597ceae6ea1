/*
 * Unit tests for the stateless helpers: the sysData byte round trip, two-digit time parts, month
 * lengths, subtracting minutes across day, month and year boundaries, the default in Util.getInt,
 * and the encoding of size arrays.
 */
package ru.xe.kon.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import ru.xe.common.lang.Util;

public class UtilsTest {

    @Test
    public void sysDataFieldsComeBackFromTheirBytes() {
        String[] fields = new String[19];
        for (int i = 0; i < fields.length; i++) fields[i] = "v" + i;
        // An empty first field and a last field checks that empty values and both ends of the
        // 19-field array survive the byte round trip.
        fields[0] = "";
        fields[18] = "2";
        assertArrayEquals(fields, SystemDataUtil.getSysData(SystemDataUtil.getByteArray(fields)));
    }

    @Test
    public void twoDigitFormatAndDaysInMonth() {
        assertEquals("07", KonUtils.getTwoDigitFormat(new Integer(7)));
        assertEquals("12", KonUtils.getTwoDigitFormat(new Integer(12)));
        assertEquals("--", KonUtils.getTwoDigitFormat(null));
        // -1 is the filler for short time lines, so it prints "--" just like null.
        assertEquals("--", KonUtils.getTwoDigitFormat(new Integer(-1)));
        assertEquals(30, KonUtils.getDaysInMonth(Calendar.APRIL));
        assertEquals(31, KonUtils.getDaysInMonth(Calendar.DECEMBER));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // getDaysInMonth takes no year, so February depends on the current year.
        assertEquals(new GregorianCalendar().isLeapYear(year) ? 29 : 28, KonUtils.getDaysInMonth(Calendar.FEBRUARY));
    }

    static Calendar minus15(int year, int month, int day, int hour, int minute) {
        Calendar c = new GregorianCalendar(year, month, day, hour, minute);
        KonUtils.addMinsToCalendar(c, -15);
        return c;
    }

    @Test
    public void subtractingMinutesCarriesBackOverMidnightMonthAndYear() {
        // 00:10 on 10 March minus 15 minutes is 23:55 on 9 March; 00:05 on 1 May goes back into
        // 30-day April; 00:14 on 1 January 2027 goes back to 23:59 on 31 December 2026.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 9, 23, 55).getTime(), minus15(2026, Calendar.MARCH, 10, 0, 10).getTime());
        assertEquals(new GregorianCalendar(2026, Calendar.APRIL, 30, 23, 50).getTime(), minus15(2026, Calendar.MAY, 1, 0, 5).getTime());
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 31, 23, 59).getTime(), minus15(2027, Calendar.JANUARY, 1, 0, 14).getTime());
    }

    @Test
    public void getIntFallsBackToTheDefault() {
        assertEquals(5, Util.getInt((String) null, 5));
        assertEquals(5, Util.getInt("", 5));
        assertEquals(5, Util.getInt("x", 5));
        assertEquals(12, Util.getInt("12", 5));
    }

    @Test
    public void sizesComeBackAndEmptyGivesNull() {
        assertArrayEquals(new int[]{5, 7}, ConvertUtils.getSizes(ConvertUtils.convertSizesToByte(new int[]{5, 7})));
        // An empty byte array gives null, not an empty array.
        assertNull(ConvertUtils.getSizes(new byte[0]));
    }
}
