// Stand-in for the app's tracking server (a server that commands devices in vehicles, which cannot
// be had here): what it works out from a vehicle's positions (distances, stops, signal gaps, the
// state at a moment, the summary of each day).
package stubserver;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Data.Pos;
import stubserver.Data.Vehicle;

final class Track {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final String LOST = "Mất tín hiệu";

    private Track() {
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String km(double metres) {
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }

    static String litres(double litres) {
        return String.format(Locale.US, "%.1f lít", litres);
    }

    static double metres(Pos a, Pos b) {
        return metres(a.lat, a.lng, b.lat, b.lng);
    }

    /** The positions from from to to, both included. */
    static List<Pos> between(Vehicle v, LocalDateTime from, LocalDateTime to) {
        List<Pos> list = new ArrayList<>();
        for (Pos p : v.track) {
            if (!p.time.isBefore(from) && !p.time.isAfter(to)) list.add(p);
        }
        return list;
    }

    static double distance(List<Pos> pts) {
        double m = 0;
        for (int i = 1; i < pts.size(); i++) m += metres(pts.get(i - 1), pts.get(i));
        return m;
    }

    static Pos last(Vehicle v, LocalDateTime now) {
        Pos last = null;
        for (Pos p : v.track) {
            if (!p.time.isAfter(now)) last = p;
        }
        return last;
    }

    static long minutes(LocalDateTime a, LocalDateTime b) {
        return Duration.between(a, b).toMinutes();
    }

    /** The status text at now: running with its speed, stopped, or the signal lost. */
    static String status(Pos last, LocalDateTime now, int gap) {
        if (minutes(last.time, now) > gap) return LOST;
        return last.speed > 0 ? "Đang chạy " + last.speed + " km/h" : "Dừng";
    }

    /** Per position: 2 where the signal is lost after it, 1 where a stop begins, else 0. */
    static int[] types(List<Pos> pts, int gap) {
        int[] types = new int[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            Pos p = pts.get(i);
            if (i + 1 < pts.size() && minutes(p.time, pts.get(i + 1).time) > gap) {
                types[i] = 2;
            } else if (p.speed == 0 && (i == 0 || pts.get(i - 1).speed > 0 || minutes(pts.get(i - 1).time, p.time) > gap)) {
                types[i] = 1;
            }
        }
        return types;
    }

    /** The status text of position i of a route, given its type. */
    static String status(List<Pos> pts, int i, int type, int gap) {
        Pos p = pts.get(i);
        if (type == 2) {
            return LOST + " " + minutes(p.time, pts.get(i + 1).time) + " phút";
        }
        if (type == 1) {
            int k = i;
            while (k + 1 < pts.size() && pts.get(k + 1).speed == 0 && minutes(pts.get(k).time, pts.get(k + 1).time) <= gap) k++;
            LocalDateTime end = pts.get(k).time;
            if (k + 1 < pts.size() && minutes(end, pts.get(k + 1).time) <= gap) end = pts.get(k + 1).time;
            return "Dừng " + minutes(p.time, end) + " phút";
        }
        return p.speed > 0 ? "Đang chạy " + p.speed + " km/h" : "Dừng";
    }

    /** One summary a day of the positions: its first and last time and what happened. */
    static final class Day {
        LocalDate date;
        LocalDateTime first, last;
        double metres;
        int overspeed, stops, engine, air, door;
    }

    static List<Day> days(List<Pos> pts, int gap, int speedLimit) {
        Map<LocalDate, Day> days = new LinkedHashMap<>();
        int[] types = types(pts, gap);
        Pos prev = null;
        for (int i = 0; i < pts.size(); i++) {
            Pos p = pts.get(i);
            Day d = days.get(p.time.toLocalDate());
            boolean sameDay = d != null;
            if (d == null) {
                d = new Day();
                d.date = p.time.toLocalDate();
                d.first = p.time;
                days.put(d.date, d);
            }
            d.last = p.time;
            if (types[i] == 1) d.stops++;
            if (p.speed > speedLimit && (prev == null || prev.speed <= speedLimit)) d.overspeed++;
            if (sameDay) {
                d.metres += metres(prev, p);
                if (p.engine != prev.engine) d.engine++;
                if (p.air != prev.air) d.air++;
                if (p.door != prev.door) d.door++;
            }
            prev = p;
        }
        return new ArrayList<>(days.values());
    }
}
