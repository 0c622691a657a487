// Stand-in for the app's tracking server (a server that commands devices in vehicles, which cannot
// be had here): its state, loaded from the plain text files of its data set (stubs/server/data).
// Times in the data are relative: "D-1 07:00" is 07:00 of the day before today (the server's
// local day), "N-26" is 26 minutes before the server started.
package stubserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

final class Data {
    static final class User {
        int id;
        String username, password, fullname, email, phone, mst, address, plate;
        boolean locked;
        String token = "", firebaseToken = "";
        final Set<Integer> notificationTypes = new TreeSet<>();
    }

    static final class Vehicle {
        int id, userId, iconIdx, delay, relay, findCar, camera, useLock, lock;
        String plate, trackerId;
        LocalDate expires;
        double fuelPer100km;
        final List<Pos> track = new ArrayList<>();
    }

    static final class Pos {
        LocalDateTime time;
        double lat, lng;
        int speed, angle, engine, air, door;
    }

    static final class Place {
        String name;
        double lat, lng;
    }

    static final class NotificationType {
        int id;
        String name;
        boolean active;
    }

    static final class Notification {
        int id, userId, type;
        LocalDateTime time;
        String title, body;
    }

    static final class Fence {
        int id, userId, type, alertIn, alertOut, active;
        String name, points;
        double lat, lng, r;
        LocalDateTime created;
    }

    /** A dashcam's recorded file or picture. */
    static final class Media {
        int id, vehId, camId;
        boolean picture;
        LocalDateTime time;
    }

    final Properties settings = new Properties();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Vehicle> vehicles = new LinkedHashMap<>();
    final List<Place> places = new ArrayList<>();
    final List<String[]> branches = new ArrayList<>();
    final Map<Integer, NotificationType> notificationTypes = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<Integer, Fence> fences = new LinkedHashMap<>();
    final List<Media> media = new ArrayList<>();
    final byte[] placeholderVideo;

    Data(Path dir, LocalDateTime start) throws IOException {
        try (Reader reader = Files.newBufferedReader(dir.resolve("server.properties"), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        for (String[] r : rows(dir.resolve("users.txt"))) {
            User u = new User();
            u.id = Integer.parseInt(r[0]);
            u.username = r[1];
            u.password = r[2];
            u.fullname = r[3];
            u.locked = r[4].equals("1");
            u.email = r[5];
            u.phone = r[6];
            u.mst = r[7];
            u.address = r[8];
            u.plate = r[9];
            for (String id : r[10].split(",")) {
                if (!id.isEmpty()) u.notificationTypes.add(Integer.parseInt(id));
            }
            users.put(u.id, u);
        }
        for (String[] r : rows(dir.resolve("vehicles.txt"))) {
            Vehicle v = new Vehicle();
            v.id = Integer.parseInt(r[0]);
            v.userId = Integer.parseInt(r[1]);
            v.plate = r[2];
            v.trackerId = r[3];
            v.iconIdx = Integer.parseInt(r[4]);
            v.delay = Integer.parseInt(r[5]);
            v.relay = Integer.parseInt(r[6]);
            v.findCar = Integer.parseInt(r[7]);
            v.camera = Integer.parseInt(r[8]);
            v.useLock = Integer.parseInt(r[9]);
            v.lock = Integer.parseInt(r[10]);
            v.expires = start.toLocalDate().plusDays(Integer.parseInt(r[11]));
            v.fuelPer100km = Double.parseDouble(r[12]);
            vehicles.put(v.id, v);
        }
        for (String[] r : rows(dir.resolve("positions.txt"))) {
            Pos p = new Pos();
            p.time = when(r[1], start);
            p.lat = Double.parseDouble(r[2]);
            p.lng = Double.parseDouble(r[3]);
            p.speed = Integer.parseInt(r[4]);
            p.angle = Integer.parseInt(r[5]);
            p.engine = Integer.parseInt(r[6]);
            p.air = Integer.parseInt(r[7]);
            p.door = Integer.parseInt(r[8]);
            vehicles.get(Integer.parseInt(r[0])).track.add(p);
        }
        for (Vehicle v : vehicles.values()) {
            v.track.sort(Comparator.comparing(p -> p.time));
        }
        for (String[] r : rows(dir.resolve("places.txt"))) {
            Place p = new Place();
            p.name = r[0];
            p.lat = Double.parseDouble(r[1]);
            p.lng = Double.parseDouble(r[2]);
            places.add(p);
        }
        branches.addAll(rows(dir.resolve("branches.txt")));
        for (String[] r : rows(dir.resolve("notifications.txt"))) {
            if (r[0].equals("type")) {
                NotificationType t = new NotificationType();
                t.id = Integer.parseInt(r[1]);
                t.name = r[2];
                t.active = r[3].equals("1");
                notificationTypes.put(t.id, t);
            } else {
                Notification n = new Notification();
                n.id = Integer.parseInt(r[1]);
                n.userId = Integer.parseInt(r[2]);
                n.type = Integer.parseInt(r[3]);
                n.time = when(r[4], start);
                n.title = r[5];
                n.body = r[6];
                notifications.add(n);
            }
        }
        for (String[] r : rows(dir.resolve("fences.txt"))) {
            Fence f = new Fence();
            f.id = Integer.parseInt(r[0]);
            f.userId = Integer.parseInt(r[1]);
            f.name = r[2];
            f.type = Integer.parseInt(r[3]);
            f.lat = Double.parseDouble(r[4]);
            f.lng = Double.parseDouble(r[5]);
            f.r = Double.parseDouble(r[6]);
            f.points = r[7];
            f.alertIn = Integer.parseInt(r[8]);
            f.alertOut = Integer.parseInt(r[9]);
            f.active = Integer.parseInt(r[10]);
            f.created = when(r[11], start);
            fences.put(f.id, f);
        }
        for (String[] r : rows(dir.resolve("dashcam.txt"))) {
            Media m = new Media();
            m.id = media.size() + 1;
            m.picture = r[0].equals("picture");
            m.vehId = Integer.parseInt(r[1]);
            m.camId = Integer.parseInt(r[2]);
            m.time = when(r[3], start);
            media.add(m);
        }
        placeholderVideo = Files.readAllBytes(dir.resolve("placeholder.mp4"));
    }

    int setting(String key) {
        return Integer.parseInt(settings.getProperty(key).trim());
    }

    /** "D-1 07:00": a time of a day counted from the start's day; "N-26": minutes from the start. */
    static LocalDateTime when(String s, LocalDateTime start) {
        if (s.startsWith("N")) {
            return start.plusMinutes(Integer.parseInt(s.substring(1)));
        }
        String[] parts = s.substring(1).split(" ");
        return start.toLocalDate().plusDays(Integer.parseInt(parts[0])).atTime(LocalTime.parse(parts[1]));
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\\|", -1);
            for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
            rows.add(cells);
        }
        return rows;
    }
}
