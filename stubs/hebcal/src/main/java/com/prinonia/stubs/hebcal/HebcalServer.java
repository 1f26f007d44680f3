/*
 * Stand-in for the Hebcal calendar service (the host behind the app's HebcalClient), which cannot be reached
 * here. A small working server on this machine: GET /hebcal (geonameid and a date range) and GET /shabbat
 * (zip, or latitude/longitude/tzid) answer candle-lighting, havdalah, holiday and parashat items computed for
 * the dates asked by the KosherJava zmanim library. Only the place table below is its own.
 */
package com.prinonia.stubs.hebcal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Answers /hebcal and /shabbat only for the four places in PLACES, computing holidays, candle
 * lighting, havdalah and parashat with the zmanim library; other places get a 400 error, while the
 * real Hebcal service knows any GeoNames id or US ZIP code.
 */
public final class HebcalServer {
    record Place(String name, String geonameid, String zip, double latitude, double longitude, String tzid) {
        boolean inIsrael() {
            return tzid.equals("Asia/Jerusalem");
        }
    }

    static final List<Place> PLACES = List.of(
        new Place("New York", "5128581", "10001", 40.71427, -74.00597, "America/New_York"),
        new Place("Los Angeles", "5368361", "90012", 34.05223, -118.24368, "America/Los_Angeles"),
        new Place("Chicago", "4887398", "60601", 41.85003, -87.65005, "America/Chicago"),
        new Place("Jerusalem", "281184", "", 31.76904, 35.21633, "Asia/Jerusalem"));

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mma", Locale.US);

    private final HttpServer server;

    private HebcalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server; port 0 picks a free one. */
    public static HebcalServer start(int port) throws IOException {
        return new HebcalServer(port);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: port. */
    public static void main(String[] args) throws IOException {
        System.out.println("Hebcal stand-in on " + start(Integer.parseInt(args[0])).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonObject body;
        try {
            Place place;
            LocalDate start;
            LocalDate end;
            // Unlike the real /hebcal, which also takes zip or latitude, longitude and tzid, this
            // stub needs geonameid and answers 400 without it.
            if (path.equals("/hebcal") && q.containsKey("geonameid")) {
                place = PLACES.stream().filter(p -> p.geonameid().equals(q.get("geonameid"))).findFirst().orElse(null);
                start = LocalDate.parse(q.get("start"));
                end = LocalDate.parse(q.get("end"));
            } else if (path.equals("/shabbat")) {
                // A geonameid, which the real /shabbat accepts, is ignored here: without zip, the
                // missing latitude makes the request fail with a 400.
                place = q.containsKey("zip")
                    ? PLACES.stream().filter(p -> p.zip().equals(q.get("zip"))).findFirst().orElse(null)
                    : new Place("", "", "", Double.parseDouble(q.get("latitude")),
                        Double.parseDouble(q.get("longitude")), ZoneId.of(q.get("tzid")).getId());
                // This week's Shabbat: from today (Friday when today is Saturday) to the coming Saturday.
                LocalDate today = LocalDate.now(ZoneId.of(place == null ? "UTC" : place.tzid()));
                start = today.getDayOfWeek() == DayOfWeek.SATURDAY ? today.minusDays(1) : today;
                end = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
            } else {
                throw new IllegalArgumentException("unknown request");
            }
            if (place == null) throw new IllegalArgumentException("unknown location");
            if (ChronoUnit.DAYS.between(start, end) > 400 || end.isBefore(start)) {
                throw new IllegalArgumentException("bad date range");
            }
            // The body has only title and items, unlike the real body, which also carries location
            // and range.
            body = new JsonObject();
            body.addProperty("title", "Hebcal " + place.name());
            body.add("items", items(place, start, end, !"on".equals(q.get("maj"))));
        } catch (RuntimeException e) {
            status = 400;
            body = new JsonObject();
            body.addProperty("error", String.valueOf(e.getMessage()));
        }
        // This stub always answers in JSON, while the real service does so only when cfg=json is
        // given.
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Items for each day from start to end inclusive, in date order. */
    static JsonArray items(Place place, LocalDate start, LocalDate end, boolean minorHolidays) {
        ZoneId zone = ZoneId.of(place.tzid());
        GeoLocation geo = new GeoLocation(place.name(), place.latitude(), place.longitude(), TimeZone.getTimeZone(zone));
        HebrewDateFormatter english = new HebrewDateFormatter();
        HebrewDateFormatter hebrew = new HebrewDateFormatter();
        hebrew.setHebrewFormat(true);
        JsonArray items = new JsonArray();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            JewishCalendar today = calendar(d, place);
            if (today.getYomTovIndex() >= 0 && (minorHolidays || today.isYomTovAssurBemelacha() || today.isCholHamoed())) {
                JsonObject h = item(english.formatYomTov(today), d.toString(), "holiday", hebrew.formatYomTov(today));
                h.addProperty("yomtov", today.isYomTovAssurBemelacha());
                items.add(h);
            }
            ComplexZmanimCalendar zmanim = new ComplexZmanimCalendar(geo);
            zmanim.getCalendar().set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
            boolean restToday = isRestDay(d, place);
            boolean restTomorrow = isRestDay(d.plusDays(1), place);
            if (restTomorrow) {
                // After a rest day's nightfall, unless Shabbat follows a Yom Tov Friday (before sunset then).
                boolean afterNightfall = restToday && d.getDayOfWeek() != DayOfWeek.FRIDAY;
                // The library's default of 18 minutes before sunset is used everywhere, Jerusalem
                // included, where the real service defaults to 40.
                Date at = afterNightfall ? zmanim.getTzaisGeonim8Point5Degrees() : zmanim.getCandleLighting();
                items.add(timed("Candle lighting", "candles", "הדלקת נרות", at, zone));
            }
            if (restToday && !restTomorrow) {
                items.add(timed("Havdalah", "havdalah", "הבדלה", zmanim.getTzaisGeonim8Point5Degrees(), zone));
            }
            if (d.getDayOfWeek() == DayOfWeek.SATURDAY && today.getParshah() != JewishCalendar.Parsha.NONE) {
                items.add(item("Parashat " + english.formatParsha(today), d.toString(), "parashat",
                    hebrew.formatParsha(today)));
            }
        }
        return items;
    }

    private static JewishCalendar calendar(LocalDate d, Place place) {
        JewishCalendar c = new JewishCalendar(d);
        c.setInIsrael(place.inIsrael());
        return c;
    }

    private static boolean isRestDay(LocalDate d, Place place) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || calendar(d, place).isYomTovAssurBemelacha();
    }

    private static JsonObject timed(String title, String category, String hebrew, Date at, ZoneId zone) {
        ZonedDateTime t = at.toInstant().atZone(zone).truncatedTo(ChronoUnit.MINUTES);
        return item(title + ": " + t.format(CLOCK).toLowerCase(Locale.US), t.format(ISO), category, hebrew);
    }

    private static JsonObject item(String title, String date, String category, String hebrew) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("date", date);
        o.addProperty("category", category);
        o.addProperty("hebrew", hebrew);
        return o;
    }
}
