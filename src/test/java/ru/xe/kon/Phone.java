/*
 * Phone starts one emulated phone per JVM for the UI and facade tests. It starts PrayerTimesServer
 * on a free port, sends HTTP to it through the JVM proxy properties, and boots MicroEmulator's
 * Headless with KogdaNamaz. Before each test it deletes every record store, so each test starts as
 * a first launch. The helpers read the registered alarm time, wait for a screen and collect a
 * form's text.
 */
package ru.xe.kon;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;
import org.microemu.app.Headless;

import ru.xe.kon.me.ui.KogdaNamaz;

/** The phone for the tests: MicroEmulator's Headless with the stand-in server and push registry. */
public class Phone {
    public static HttpServer server;

    /** Starts the phone once per JVM and empties the record stores. */
    public static synchronized void reset() throws Exception {
        if (server == null) {
            // Called by reflection because the server class is in the unnamed package, which a
            // named package cannot import; port 0 picks any free port.
            server = (HttpServer) Class.forName("PrayerTimesServer").getMethod("start", int.class).invoke(null, 0);
            // Set before Headless starts, so the MIDlet's connections reach this server.
            proxy(server.getAddress().getPort());
            Headless.main(new String[]{"--usesystemclassloader", "--impl", "PushAlarms", KogdaNamaz.CLASS_NAME});
        }
        for (String name : list()) {
            RecordStore.deleteRecordStore(name);
        }
    }

    private static String[] list() {
        String[] names = RecordStore.listRecordStores();
        // MIDP returns null when no record store exists, so this is turned into an empty array for
        // the loop.
        return names == null ? new String[0] : names;
    }

    public static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static long alarm() throws Exception {
        return Class.forName("PushAlarms").getField("time").getLong(null);
    }

    /** Waits for the screen with this title to be shown. */
    public static Displayable screen(KogdaNamaz midlet, String title) throws InterruptedException {
        // Polls up to 100 times at 20 ms intervals, about two seconds, because screens can change
        // asynchronously.
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (current != null && title.equals(current.getTitle())) return current;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen " + title + ", shown: " + Display.getDisplay(midlet).getCurrent());
    }

    public static String text(Form form) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Form.append(String) adds a StringItem, so this gathers exactly the text lines that
            // showMain and showMonth appended.
            if (form.get(i) instanceof StringItem) result.append(((StringItem) form.get(i)).getText());
        }
        return result.toString();
    }
}
