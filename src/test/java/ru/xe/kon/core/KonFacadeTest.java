/*
 * Tests the two file facades against built-in data and the local server, and tests the line reader
 * of KonHttpFacadeImplMod. Each test empties the record stores first, so no stored state carries
 * over between tests. Server failure is simulated by pointing the proxy at port 1, where nothing
 * listens, and the finally blocks point it back so later tests reach the server again. Reading
 * back through a new facade instance checks what was stored, not what one object holds in memory.
 */
package ru.xe.kon.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.xe.kon.Phone;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;
import ru.xe.kon.me.ui.AlarmRunner;

public class KonFacadeTest {
    /**
     * The facades require a FileFactory, but these tests need nothing from it.
     */
    static final FileFactory APP = new FileFactory() {
    };
    /**
     * Must match the advertisings the server sends.
     */
    static final String[] SERVER_ADS = {"Намаз - опора религии", "Не откладывайте намаз"};

    @Before
    public void empty() throws Exception {
        Phone.reset();
    }

    static String time(DayInfo day, int i) {
        return KonUtils.getTimeFormat(day.getHours()[i], day.getMinutes()[i]);
    }

    @Test
    public void builtInDataIsStoredAndShownInTheMonthTable() {
        KonFacadeImplFile facade = new KonFacadeImplFile(APP);
        facade.initData(false);
        assertArrayEquals(ConstantData.getAdvertisingsFromSource(), facade.getAdvertisings());
        assertEquals(ConstantData.getEmagencyInfo(), facade.getEmagencyInfo());
        DayInfo[] days = ConstantData.getDayInfosFromSource();
        String[][] table = facade.getFullTimeTable();
        // One column per day plus the label column 0, so a 30-day month gives 31 columns; day 1's
        // first time is at table[0][1] and the last day's seventh time at table[6][days.length].
        assertEquals(KonUtils.getDaysInCurrentMonth() + 1, table[0].length);
        assertEquals(time(days[0], 0), table[0][1]);
        assertEquals(time(days[days.length - 1], 6), table[6][days.length]);
    }

    @Test
    public void oneStoreVariantLoadsFromTheServerAndReadsItBack() {
        new KonFacadeImplFileMono(APP).initData(true);
        // A second instance reads what the first stored, proving the data was persisted.
        KonFacadeImplFileMono facade = new KonFacadeImplFileMono(APP);
        assertArrayEquals(SERVER_ADS, facade.getAdvertisings());
        DayInfo[] days = facade.getDayInfos();
        assertEquals(KonUtils.getDaysInCurrentMonth(), days.length);
        DayInfo last = facade.getDayInfo(new Integer(days.length));
        assertEquals(time(days[days.length - 1], 6), time(last, 6));
        // An Isha hour above 12 and a non-empty day text show that the server's month, not the
        // built-in data, was stored.
        assertTrue(last.getHours()[6].intValue() > 12 && last.getInfo().length() > 0);
        assertEquals("Казань", facade.getCities()[0].getName());
        String[] sys = facade.getSysData();
        assertTrue(sys[SystemDataField.APPLICATION_ID].length() > 0 && sys[SystemDataField.EMANGENCY_INFO].startsWith("Казань"));
        sys[SystemDataField.COUNTRY] = "2";
        facade.saveSysData(sys);
        assertEquals("2", new KonFacadeImplFileMono(APP).getSysData()[SystemDataField.COUNTRY]);
        Phone.proxy(1);
        try {
            // With the proxy on port 1 this variant's reloadData has to throw, and DATA_LOADED
            // must still be saved as "false".
            facade.reloadData();
            fail();
        } catch (RuntimeException expected) {
        } finally {
            Phone.proxy(Phone.server.getAddress().getPort());
        }
        assertEquals("false", new KonFacadeImplFileMono(APP).getSysData()[SystemDataField.DATA_LOADED]);
    }

    @Test
    public void oneStoreVariantKeepsBuiltInDataInANewStore() {
        new KonFacadeImplFileMono(APP).initData(false);
        KonFacadeImplFileMono facade = new KonFacadeImplFileMono(APP);
        assertArrayEquals(ConstantData.getAdvertisingsFromSource(), facade.getAdvertisings());
        assertEquals(KonUtils.getDaysInCurrentMonth(), facade.getFullTimeTable()[0].length - 1);
        assertEquals(ConstantData.getEmagencyInfo(), facade.getEmagencyInfo());
        // Built without a display, only to check that arming an alarm from built-in day 1 works in
        // a new store.
        AlarmRunner alarmRunner = new AlarmRunner();
        alarmRunner.setFacade(facade);
        alarmRunner.showAndInitAlarm(facade.getDayInfo(new Integer(1)), 1);
        facade.updateOnlyCities();
        assertEquals("Казань", facade.getCities()[0].getName());
        assertArrayEquals(ConstantData.getAdvertisingsFromSource(), facade.getAdvertisings());
    }

    @Test
    public void dayOutOfRangeIsEmptyAndStaleAdvertisingsAreDropped() {
        KonFacadeImplFile facade = new KonFacadeImplFile(APP);
        facade.saveData(new String[]{"a", "b", "c"}, ConstantData.getDayInfosFromSource(), "");
        // Day 40 is past any month, so the returned DayInfo has no hours instead of an exception.
        assertNull(facade.getDayInfo(new Integer(40)).getHours());
        facade.reloadData();
        assertArrayEquals(SERVER_ADS, facade.getAdvertisings());
        assertEquals("true", facade.getSysData()[SystemDataField.DATA_LOADED]);
        Phone.proxy(1);
        try {
            // Unlike the one-store variant, this reloadData is expected not to throw when offline;
            // it only saves DATA_LOADED as "false".
            facade.reloadData();
        } finally {
            Phone.proxy(Phone.server.getAddress().getPort());
        }
        assertEquals("false", facade.getSysData()[SystemDataField.DATA_LOADED]);
    }

    @Test
    public void registrationNeedsANumberFirstAndAPositiveOneForAnId() throws Exception {
        // The reply is held in an array so the handler lambda sees each change; the first line is
        // a status and the second an id: "x" must throw, "0" leaves the id null, and "1" stores
        // "5".
        final String[] answer = {"x\n5\n"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = answer[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Phone.proxy(server.getAddress().getPort());
        try {
            try {
                new KonHttpFacadeImplMod().registration(new String[19]);
                fail();
            } catch (RuntimeException expected) {
            }
            answer[0] = "0\n5\n";
            assertNull(new KonHttpFacadeImplMod().registration(new String[19])[SystemDataField.APPLICATION_ID]);
            answer[0] = "1\n5\n";
            assertEquals("5", new KonHttpFacadeImplMod().registration(new String[19])[SystemDataField.APPLICATION_ID]);
        } finally {
            Phone.proxy(Phone.server.getAddress().getPort());
            server.stop(0);
        }
    }

    /** A stream that gives at most 3 bytes a read, as a network stream may. */
    static InputStream trickle(String text) throws Exception {
        // Returns at most 3 bytes per read, so the reader has to join partial reads into whole
        // lines.
        return new ByteArrayInputStream(text.getBytes("UTF-8")) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    @Test(timeout = 10000)
    public void linesAreReadAcrossTheBufferAndShortTimeLinesFilled() throws Exception {
        KonHttpFacadeImplMod http = new KonHttpFacadeImplMod();
        // A 1500-character line, meant to span more than one buffer fill.
        String line = new String(new char[1500]).replace('\0', 'x');
        InputStream in = new ByteArrayInputStream((line + "\nnext\n").getBytes("UTF-8"));
        http.initReading();
        assertEquals(line, new String(http.getNextBytesForString(in), "UTF-8"));
        assertEquals("next", new String(http.getNextBytesForString(in), "UTF-8"));
        // A time line with fewer than 7 numbers is padded with -1.
        assertArrayEquals(new Integer[]{5, 6, -1, -1, -1, -1, -1}, http.getListFromString("5 6"));

        in = trickle("12\n5 6\n");
        http.initReading();
        assertEquals(12, http.getStringAndConvertToInt(in));
        assertArrayEquals(new Integer[]{5, 6, -1, -1, -1, -1, -1}, http.getStringAndConverToArray(in));
        // At the end of the stream the array reader returns null.
        assertNull(http.getStringAndConverToArray(in));
        http.initReading();
        // With true, a reply that starts with "<html>" yields 0 instead of an error.
        assertEquals(0, http.getStringAndConvertToInt(trickle("<html>\nerror\n"), true));
        // A limit of -1 reads to the end of the stream, keeping inner newlines.
        assertEquals(line + "\n12", new String(http.convertStreamToBytes(trickle(line + "\n12"), -1), "UTF-8"));

        StringBuffer text = new StringBuffer("a\nbc");
        // getString takes lines off the front of the buffer one call at a time and gives null once
        // it is empty.
        assertEquals("a", http.getString(text));
        assertEquals("bc", http.getString(text));
        assertNull(http.getString(text));
    }
}
