/*
 * Stand-in for the weather service (OpenWeatherMap's current-weather call) that ServerService
 * asks: a plain HTTP server on 127.0.0.1 answering /data/2.5/weather?lat=&lon=&appid= with the
 * fields the app reads (weather[0].id and icon, sys.sunrise and sys.sunset). The condition is its
 * own state; the icon and the sun times are computed for the place and day asked.
 */
package com.selvitra.thermostat.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherService {
    private static final String TAG = "WeatherService";

    private final HttpServer server;
    /** OpenWeatherMap condition code: 2xx thunderstorm, 3xx drizzle, 5xx rain, 6xx snow, 7xx mist, 800 clear, 80x clouds */
    private volatile int condition = 800;
    public final List<String> requests = new ArrayList<>();

    /** Listens on the port of the app's weather address (system property thermostat.weather.url). */
    public WeatherService() throws IOException {
        URI uri = URI.create(System.getProperty("thermostat.weather.url", "http://127.0.0.1:18089"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
        System.out.println(TAG + ": listening on " + uri);
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // A request with no query at all, or without lat or lon, makes this handler throw and gets
        // no answer, where OpenWeatherMap answers 400. appid is never checked, while
        // OpenWeatherMap answers 401 to a key it does not accept.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        long now = System.currentTimeMillis() / 1000;
        long[] sun = sunriseSunset(lat, lon, now);
        boolean day = now >= sun[0] && now < sun[1];
        // The body carries only the fields the app reads, whereas OpenWeatherMap's answer also
        // holds main, wind, name and more.
        String body = "{\"coord\":{\"lat\":" + lat + ",\"lon\":" + lon + "},"
                + "\"weather\":[{\"id\":" + condition + ",\"icon\":\"" + icon(condition, day) + "\"}],"
                + "\"sys\":{\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "},\"dt\":" + now + "}";
        System.out.println(TAG + ": " + exchange.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The icon code of a condition: group number and d (day) or n (night). */
    static String icon(int condition, boolean day) {
        String group;
        // Freezing rain, 511, gets group 09 here, whereas OpenWeatherMap gives it icon 13.
        if (condition < 300) group = "11";
        else if (condition < 500) group = "09";
        else if (condition < 600) group = condition < 510 ? "10" : "09";
        else if (condition < 700) group = "13";
        else if (condition < 800) group = "50";
        else if (condition == 800) group = "01";
        else if (condition == 801) group = "02";
        else if (condition == 802) group = "03";
        else group = "04";
        return group + (day ? "d" : "n");
    }

    /** Sunrise and sunset (UTC seconds) of the day of utcSeconds at lat/lon, by the sunrise equation. */
    static long[] sunriseSunset(double lat, double lon, long utcSeconds) {
        double julianDay = utcSeconds / 86400.0 + 2440587.5;
        double n = Math.floor(julianDay - 2451545.0 + 0.0008);
        double meanSolarTime = n - lon / 360.0;
        double meanAnomaly = (357.5291 + 0.98560028 * meanSolarTime) % 360;
        double m = Math.toRadians(meanAnomaly);
        double center = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double eclipticLongitude = Math.toRadians((meanAnomaly + center + 180 + 102.9372) % 360);
        double transit = 2451545.0 + meanSolarTime + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * eclipticLongitude);
        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.44)));
        double phi = Math.toRadians(lat);
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(declination))
                / (Math.cos(phi) * Math.cos(declination));
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHourAngle))));
        long rise = Math.round((transit - hourAngle / 360 - 2440587.5) * 86400);
        long set = Math.round((transit + hourAngle / 360 - 2440587.5) * 86400);
        return new long[] {rise, set};
    }
}
