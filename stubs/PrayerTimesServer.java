/*
 * Stand-in for the project's prayer-times server (hosts prayer-times.example and data.example),
 * which can't be had. The app reaches it through the JVM proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). It answers the three requests the app
 * makes, in the line format the app reads: registration, the countries and cities from the small
 * table below, and the month's prayer times computed with Adhan (Muslim World League).
 * Usage: java PrayerTimesServer <port>   (0: any free port, printed)
 */
import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class PrayerTimesServer {

    static final String[][] COUNTRIES = {{"1", "Россия"}, {"2", "Казахстан"}};

    /** id, country id, name, latitude, longitude, time zone */
    static final String[][] CITIES = {
        {"1", "1", "Казань", "55.7887", "49.1221", "Europe/Moscow"},
        {"2", "1", "Уфа", "54.7388", "55.9721", "Asia/Yekaterinburg"},
        {"3", "1", "Москва", "55.7558", "37.6173", "Europe/Moscow"},
        {"4", "2", "Алматы", "43.2220", "76.8512", "Asia/Almaty"},
        {"5", "2", "Астана", "51.1694", "71.4491", "Asia/Almaty"},
    };

    static final String[] ADVERTISINGS = {"Намаз - опора религии", "Не откладывайте намаз"};

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/yananiqabulitu.php", ex -> send(ex, "1\n" + lastId.incrementAndGet() + "\n"));
        server.createContext("/shaharlarisemlege.php", ex -> send(ex, places(query(ex))));
        server.createContext("/waqitcibaru.php", ex -> send(ex, month(query(ex).get("CITY"), LocalDate.now())));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getAddress().getPort());
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return result;
    }

    static String places(Map<String, String> q) {
        StringBuilder items = new StringBuilder();
        int n = 0;
        if ("true".equals(q.get("COUNTRY_ONLY"))) {
            for (String[] c : COUNTRIES) {
                items.append(c[0]).append('\n').append(c[1]).append('\n');
                n++;
            }
        } else {
            for (String[] c : CITIES) {
                if (c[1].equals(q.get("COUNTRY"))) {
                    items.append(c[0]).append('\n').append(c[2]).append('\n');
                    n++;
                }
            }
        }
        return n + "\n" + items;
    }

    /** The month's answer for a city: advertisings, times, day texts, emergency text. */
    static String month(String cityId, LocalDate today) {
        String[] city = null;
        for (String[] c : CITIES) {
            if (c[0].equals(cityId)) city = c;
        }
        if (city == null) return "0\n0\n0\n0\n";
        StringBuilder out = new StringBuilder();
        out.append(ADVERTISINGS.length).append('\n');
        for (String a : ADVERTISINGS) out.append(a).append('\n');
        int days = today.lengthOfMonth();
        Coordinates where = new Coordinates(Double.parseDouble(city[3]), Double.parseDouble(city[4]));
        TimeZone zone = TimeZone.getTimeZone(city[5]);
        out.append(days).append('\n');
        for (int d = 1; d <= days; d++) {
            DateComponents date = new DateComponents(today.getYear(), today.getMonthValue(), d);
            CalculationParameters params = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
            PrayerTimes t = new PrayerTimes(where, date, params);
            params.methodAdjustments.dhuhr = 0;
            Date zenith = new PrayerTimes(where, date, params).dhuhr;
            Date[] times = {t.fajr, t.sunrise, zenith, t.dhuhr, t.asr, t.maghrib, t.isha};
            StringBuilder hours = new StringBuilder();
            StringBuilder minutes = new StringBuilder();
            for (Date time : times) {
                Calendar c = Calendar.getInstance(zone);
                c.setTime(time);
                hours.append(hours.length() > 0 ? " " : "").append(c.get(Calendar.HOUR_OF_DAY));
                minutes.append(minutes.length() > 0 ? " " : "").append(c.get(Calendar.MINUTE));
            }
            out.append(hours).append('\n').append(minutes).append('\n');
        }
        out.append(days).append('\n');
        for (int d = 1; d <= days; d++) {
            String name = today.withDayOfMonth(d).getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE, new Locale("ru"));
            out.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).append('\n');
        }
        out.append("1\n").append(city[2]).append(": время по ").append(city[5]).append('\n');
        return out.toString();
    }

    static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
