// Stand-in for the app's own tracking web service (the real one commands the devices in vehicles and
// cannot be had here). A loopback HTTP server on the JDK's own HttpServer that answers every address
// Common builds, computed from its state loaded from stubs/server/data: login with tokens, live
// state, route playback, reports, notifications, fences, user info, and device commands (relay,
// lock, dashcam) whose status turns done when "the device answers" on the third poll. It also serves
// marker icons, dashcam pictures and videos, and a Directions-API-shaped route. Tests can hold a
// call's replies (a request still running) or fail them with HTTP 500.
// Start: java -cp <classes> stubserver.StubServer [port]   (default port 8086)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Data.Fence;
import stubserver.Data.Notification;
import stubserver.Data.Place;
import stubserver.Data.Pos;
import stubserver.Data.User;
import stubserver.Data.Vehicle;

public final class StubServer {
    private static final String NO_SESSION = "Phiên đăng nhập không hợp lệ, vui lòng đăng nhập lại";
    private static final String NO_ACCESS = "Bạn không có quyền truy cập xe này";
    private static final String EXPIRED = "Hết hạn dịch vụ";
    private static final String BAD_PARAMETER = "Tham số không hợp lệ";
    private static final String NOT_SUPPORTED = "Xe không hỗ trợ chức năng này";
    private static final String NO_DATA = "Không có dữ liệu trong khoảng thời gian này";
    private static final String NO_FENCE = "Không tìm thấy vùng";
    private static final String SENT = "Đã gửi lệnh tới thiết bị";
    private static final Set<String> CALLS = Set.of("OnlineTracking", "VehicleExpire", "GeoCoding", "TrackingDetail",
        "VehicleLock", "ReView", "ReportTotal", "ThongKeHanhTrinh", "NotificationType", "SettingSave",
        "NotificationCenter", "UserInfor", "UpdateUserInfor", "ChangePassword", "LastPosition", "GetFence",
        "FenceDelete", "FenceUpdate", "SendCommand", "RequestStreamVideo", "RequestCommandPlayback",
        "CheckCommandStatus", "GetFileList", "GetImage", "CloseStream");
    private static final Map<String, String> DONE = Map.of("engine_off", "Đã tắt máy", "engine_on", "Đã mở máy",
        "find_car", "Đã bật còi tìm xe", "stream", "Đã mở video trực tiếp", "filelist", "Đã nhận danh sách file",
        "playback", "Đã mở video xem lại", "download", "Đã tải file lên máy chủ", "close", "Đã đóng video");
    private static final DateTimeFormatter[] RANGE = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")};
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final Pattern ICON = Pattern.compile("icon/(\\d+)_([01])\\.png");
    private static final Pattern PICTURE = Pattern.compile("picture/(\\d+)\\.png");
    private static final Pattern VIDEO = Pattern.compile("video/(\\d+)/([^/]+)");

    /** A command sent to a device; the device answers on the third status poll. */
    private static final class Command {
        int serial, polls, status = 1;
        Vehicle vehicle;
        String kind, file = "", result = "Đang chờ thiết bị phản hồi";
    }

    /** A call refused: the reply is the call's error shape with this message. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String auth;
        final int expire;

        Refusal(String message, boolean sessionOk, int expire) {
            super(message, null, false, false);
            this.auth = sessionOk ? "OK" : "FAIL";
            this.expire = expire;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Command> commands = new HashMap<>();
    private final Map<String, Command> streams = new HashMap<>();
    private final Set<String> fileLists = new HashSet<>();
    private final int gap, speedLimit;
    private int nextSerial = 1001, nextFence, versionCode, activeUpdate;
    private volatile String held, failing;
    private final Object holdLock = new Object();

    private StubServer(int port, Path dir) throws IOException {
        data = new Data(dir, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        gap = data.setting("gapMinutes");
        speedLimit = data.setting("speedLimit");
        versionCode = data.setting("versionCode");
        activeUpdate = data.setting("activeUpdate");
        nextFence = data.fences.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the data set of the system
     *  property stubserver.data, by default stubs/server/data under the working directory. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What Common.urlService is set to; Directions answer at url() + "maps/api/directions/json". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Replies to the call (e.g. "UserInfor") wait until release(): a request still running. */
    public void hold(String call) {
        held = call;
    }

    public void release() {
        synchronized (holdLock) {
            held = null;
            holdLock.notifyAll();
        }
    }

    /** The call (null for none) answers HTTP 500 with no body: a request that fails. */
    public void fail(String call) {
        failing = call;
    }

    /** The app's current version as the server announces it. */
    public synchronized void setAppVersion(int versionCode, int activeUpdate) {
        this.versionCode = versionCode;
        this.activeUpdate = activeUpdate;
    }

    /** The vehicle's device reports a new position now (engine on while it moves). */
    public synchronized void moveVehicle(int vehId, double lat, double lng, int speed, int angle) {
        Vehicle v = data.vehicles.get(vehId);
        Pos p = new Pos();
        p.time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        p.lat = lat;
        p.lng = lng;
        p.speed = speed;
        p.angle = angle;
        p.engine = speed > 0 ? 1 : 0;
        v.track.add(p);
    }

    /** The firebase token the user's last login carried ("" when none, null for no such user). */
    public synchronized String firebaseToken(String username) {
        for (User u : data.users.values()) {
            if (u.username.equals(username)) return u.firebaseToken;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("Stand-in tracking server listening at " + server.url());
        Thread.currentThread().join();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(1);
            boolean head = ex.getRequestMethod().equals("HEAD");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher m;
            Data.Media picture = null;
            synchronized (holdLock) {
                while (path.equals(held)) holdLock.wait();
            }
            if (path.equals(failing)) {
                send(ex, 500, "text/plain; charset=utf-8", new byte[0], head);
                return;
            }
            if ((m = ICON.matcher(path)).matches()) {
                send(ex, 200, "image/png", Media.icon(Integer.parseInt(m.group(1)), m.group(2).equals("1")), head);
            } else if ((m = PICTURE.matcher(path)).matches() && (picture = picture(Integer.parseInt(m.group(1)))) != null) {
                send(ex, 200, "image/png", Media.picture(picture.camId), head);
            } else if ((m = VIDEO.matcher(path)).matches() && videoReady(Integer.parseInt(m.group(1)), m.group(2))) {
                send(ex, 200, "video/mp4", data.placeholderVideo, head);
            } else if (path.equals("maps/api/directions/json")) {
                json(ex, Media.directions(q.get("origin"), q.get("destination"), q.get("key"), this::place), head);
            } else {
                Object reply = api(path, q);
                if (reply == null) send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8), head);
                else json(ex, reply, head);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, Object reply, boolean head) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8), head);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq), value = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private synchronized Object api(String path, Map<String, String> q) {
        LocalDateTime now = LocalDateTime.now();
        switch (path) {
            case "Login": return login(q);
            case "SupportInfo": return supportInfo();
            case "AppVersion": return Json.obj("VersionCode", versionCode, "ActiveUpdate", activeUpdate);
            default:
        }
        if (!CALLS.contains(path)) return null;
        try {
            User u = session(q);
            switch (path) {
                case "OnlineTracking": return onlineTracking(u, now);
                case "VehicleExpire": return vehicleExpire(u, now);
                case "GeoCoding": return Json.obj("Result", place(new double[] {number(q.get("lat")), number(q.get("lng"))}));
                case "TrackingDetail": return trackingDetail(u, q, now);
                case "VehicleLock": return vehicleLock(u, q, now);
                case "ReView": return review(u, q, now);
                case "ReportTotal": return report(u, q, now, true);
                case "ThongKeHanhTrinh": return report(u, q, now, false);
                case "NotificationType": return notificationTypes(u);
                case "SettingSave": return settingSave(u, q);
                case "NotificationCenter": return notificationCenter(u, q, now);
                case "UserInfor": return Json.obj("ok", "OK", "fullname", u.fullname, "email", u.email, "plate", u.plate,
                    "phone", u.phone, "mst", u.mst, "address", u.address);
                case "UpdateUserInfor": return updateUserInfor(u, q);
                case "ChangePassword": return changePassword(u, q);
                case "LastPosition": return lastPosition(u, q, now);
                case "GetFence": return getFence(u, q);
                case "FenceDelete": return fenceDelete(u, q);
                case "FenceUpdate": return fenceUpdate(u, q, now);
                case "SendCommand": return sendCommand(u, q, now);
                case "RequestStreamVideo": return requestStreamVideo(u, q, now);
                case "RequestCommandPlayback": return requestCommandPlayback(u, q, now);
                case "CheckCommandStatus": return checkCommandStatus(u, q, now);
                case "GetFileList": return getFileList(u, q, now);
                case "GetImage": return getImage(u, q, now);
                default: return closeStream(u, q, now);
            }
        } catch (Refusal r) {
            return refusal(path, r);
        }
    }

    /** The error shape of each call, as the app reads it. */
    private static Object refusal(String path, Refusal r) {
        String msg = r.getMessage();
        switch (path) {
            case "OnlineTracking":
            case "VehicleExpire": return Json.arr();
            case "GeoCoding": return Json.obj("Result", "");
            case "TrackingDetail": return Json.obj("Status", "FAIL", "Auth", r.auth, "ResultAccess", 0, "Expire", r.expire, "Msg", msg);
            case "VehicleLock": return Json.obj("result", "FAIL", "Msg", msg);
            case "ReView": return Json.arr(reviewStatus(r.auth, 0, 1, msg, Track.km(0), r.expire));
            case "ReportTotal":
            case "ThongKeHanhTrinh":
            case "NotificationCenter": return Json.arr(Json.obj("Auth", r.auth, "status", msg, "ResultAccess", 0, "NoData", 1, "Expire", r.expire));
            case "NotificationType": return Json.arr(Json.obj("Status", "FAIL", "Msg", msg));
            case "SettingSave": return Json.obj("Status", "FAIL", "Msg", msg);
            case "UserInfor": return Json.obj("ok", "FAIL", "Msg", msg);
            case "UpdateUserInfor": return Json.obj("OK", "FAIL", "Msg", msg);
            case "ChangePassword": return Json.obj("Status", 2, "Token", "", "Msg", msg);
            case "LastPosition": return Json.obj("lat", 0.0, "lng", 0.0, "ok", "FAIL", "Msg", msg);
            case "GetFence":
            case "GetFileList": return Json.arr(Json.obj("Msg", msg));
            case "GetImage": return Json.arr(Json.obj("msg", msg));
            case "CheckCommandStatus": return Json.obj("Status", 0, "Result", msg, "Url", "");
            case "FenceUpdate":
            case "FenceDelete": return Json.obj("Code", 0, "Msg", msg);
            default: return Json.obj("Code", 0, "SerialNumber", 0, "TrackerID", "", "Url", "", "Msg", msg);
        }
    }

    // ---- Checks

    private User session(Map<String, String> q) {
        User u = data.users.get((int) number(q.get("userid"), NO_SESSION, false));
        if (u == null || u.token.isEmpty() || !u.token.equals(q.get("token"))) throw new Refusal(NO_SESSION, false, 0);
        return u;
    }

    /** The caller's vehicle, refused when it is another's or its subscription has expired. */
    private Vehicle vehicle(User u, Vehicle v, LocalDateTime now) {
        if (v == null || v.userId != u.id) throw new Refusal(NO_ACCESS, true, 0);
        if (expired(v, now)) throw new Refusal(EXPIRED, true, 1);
        return v;
    }

    private Vehicle vehicle(User u, Map<String, String> q, LocalDateTime now) {
        return vehicle(u, data.vehicles.get((int) number(q.get("vehid"), NO_ACCESS, true)), now);
    }

    private static boolean expired(Vehicle v, LocalDateTime now) {
        return v.expires.isBefore(now.toLocalDate());
    }

    private static double number(String s, String message, boolean sessionOk) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            throw new Refusal(message, sessionOk, 0);
        }
    }

    private static double number(String s) {
        return number(s, BAD_PARAMETER, true);
    }

    private static LocalDateTime time(String s) {
        for (DateTimeFormatter f : RANGE) {
            try {
                return LocalDateTime.parse(s == null ? "" : s.trim(), f);
            } catch (DateTimeParseException e) {
                // the other form
            }
        }
        throw new Refusal("Thời gian không hợp lệ", true, 0);
    }

    private static boolean passwordMatches(User u, String typed) {
        return typed.equals(u.password) || sha256(typed).equals(u.password);
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static boolean validPhone(String phone) {
        return phone.replaceAll("[\\s.]", "").matches("(\\+84|0)\\d{8,10}");
    }

    // ---- Calls

    private Object login(Map<String, String> q) {
        String username = q.getOrDefault("username", ""), password = q.getOrDefault("password", "");
        for (User u : data.users.values()) {
            if (u.username.equals(username) && passwordMatches(u, password)) {
                String firebase = q.getOrDefault("firebasetoken", "");
                if (!firebase.isEmpty()) u.firebaseToken = firebase;
                u.token = u.locked ? "" : newToken();
                return Json.obj("Status", "OK", "Userid", u.id, "Username", u.username, "Password", u.password,
                    "Fullname", u.fullname, "Locked", u.locked, "Token", u.token, "Valid_phonenumber", validPhone(u.phone));
            }
        }
        return Json.obj("Status", "FAIL", "Msg", "Sai tên đăng nhập hoặc mật khẩu");
    }

    private Object supportInfo() {
        List<Object> branches = new ArrayList<>();
        for (String[] b : data.branches) {
            branches.add(Json.obj("TenChiNhanh", b[0], "DiaChi", b[1], "Email", b[2], "Hotline", b[3], "TechSupport", b[4]));
        }
        return Json.obj("CompanyName", data.settings.getProperty("company"), "dsChiNhanh", Json.write(branches));
    }

    /** The name of the nearest place of the data set; "" for no position. */
    private String place(double[] p) {
        if (p[0] == 0 && p[1] == 0) return "";
        Place best = null;
        for (Place place : data.places) {
            if (best == null || Track.metres(p[0], p[1], place.lat, place.lng) < Track.metres(p[0], p[1], best.lat, best.lng)) best = place;
        }
        return best == null ? "" : best.name;
    }

    private List<Vehicle> vehiclesOf(User u) {
        List<Vehicle> list = new ArrayList<>();
        for (Vehicle v : data.vehicles.values()) {
            if (v.userId == u.id) list.add(v);
        }
        return list;
    }

    private String icon(Vehicle v, boolean running) {
        return url() + "icon/" + v.iconIdx + "_" + (running ? 1 : 0) + ".png";
    }

    private static String onOff(int flag) {
        return flag == 1 ? "Bật" : "Tắt";
    }

    private double todayMetres(Vehicle v, LocalDateTime now) {
        return Track.distance(Track.between(v, now.toLocalDate().atStartOfDay(), now));
    }

    private Object onlineTracking(User u, LocalDateTime now) {
        List<Object> rows = new ArrayList<>();
        for (Vehicle v : vehiclesOf(u)) {
            Pos last = Track.last(v, now);
            boolean expired = expired(v, now), noData = expired || last == null;
            String status = expired ? EXPIRED : last == null ? "Chưa có dữ liệu" : Track.status(last, now, gap);
            boolean running = status.startsWith("Đang chạy");
            rows.add(Json.obj("VehID", v.id, "Cph", v.plate, "OwnNo", v.trackerId,
                "LastDateTime", noData ? "" : last.time.format(Track.DATE_TIME), "Velocity", running ? last.speed : 0,
                "Locked", v.lock, "Expire", expired ? 1 : 0, "strStatus", status,
                "Latitude", noData ? 0.0 : last.lat, "Longitude", noData ? 0.0 : last.lng,
                "RunMile", Track.km(noData ? 0 : todayMetres(v, now)), "NoData", noData ? 1 : 0,
                "Delay", v.delay, "IconIdx", v.iconIdx, "isRun", running ? 1 : 0));
        }
        return rows;
    }

    private Object vehicleExpire(User u, LocalDateTime now) {
        List<Object> rows = new ArrayList<>();
        for (Vehicle v : vehiclesOf(u)) {
            boolean expired = expired(v, now);
            rows.add(Json.obj("Ok", expired ? "OK" : "NO", "TrackerID", v.trackerId, "Cph", v.plate,
                "PayDate", v.expires.minusYears(1).format(Track.DATE), "ExpireDate", v.expires.format(Track.DATE),
                "Message", expired ? EXPIRED : "Còn hạn dịch vụ", "Hotline", data.settings.getProperty("hotline")));
        }
        return rows;
    }

    private Object trackingDetail(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = vehicle(u, q, now);
        Pos last = Track.last(v, now);
        String status = last == null ? "Chưa có dữ liệu" : Track.status(last, now, gap);
        boolean running = status.startsWith("Đang chạy");
        return Json.obj("Status", "OK", "LastTime", last == null ? "" : last.time.format(Track.DATE_TIME),
            "TrangThaiXe", status, "Engine", last == null ? "" : onOff(last.engine),
            "QuangDuongDiTrongNgay", Track.km(todayMetres(v, now)),
            "Latitude", last == null ? 0.0 : last.lat, "Longitude", last == null ? 0.0 : last.lng,
            "Angle", last == null ? 0 : last.angle, "IconURL", icon(v, running),
            "relay", v.relay, "find_alarm_car", v.findCar, "CameraND10", v.camera, "isRunning", running ? 1 : 0,
            "use_vehcile_lock", v.useLock, "vehiclelock", v.lock);
    }

    private Object vehicleLock(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = vehicle(u, q, now);
        if (v.useLock == 0) throw new Refusal(NOT_SUPPORTED, true, 0);
        String lock = q.getOrDefault("lock", "");
        if (!lock.equals("0") && !lock.equals("1")) throw new Refusal(BAD_PARAMETER, true, 0);
        v.lock = Integer.parseInt(lock);
        return Json.obj("result", "OK", "vehiclelock", v.lock, "Msg", v.lock == 1 ? "Đã khóa xe" : "Đã mở khóa xe");
    }

    private static Map<String, Object> reviewStatus(String auth, int access, int noData, String msg, String runmile, int expire) {
        return Json.obj("datetime", "", "latitude", 0.0, "longitude", 0.0, "velocity", 0, "angle", 0, "IconURL", "",
            "runmile", runmile, "type", 0, "status", msg, "Engine", "", "Air", "", "ResultAccess", access,
            "NoData", noData, "Auth", auth, "Expire", expire);
    }

    private Object review(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = vehicle(u, q, now);
        List<Pos> pts = Track.between(v, time(q.get("from")), time(q.get("to")));
        int[] types = Track.types(pts, gap);
        List<Object> rows = new ArrayList<>();
        double metres = 0;
        for (int i = 0; i < pts.size(); i++) {
            Pos p = pts.get(i);
            if (i > 0) metres += Track.metres(pts.get(i - 1), p);
            rows.add(Json.obj("datetime", p.time.format(Track.DATE_TIME), "latitude", p.lat, "longitude", p.lng,
                "velocity", p.speed, "angle", p.angle, "IconURL", icon(v, p.speed > 0), "runmile", Track.km(metres),
                "type", types[i], "status", Track.status(pts, i, types[i], gap), "Engine", onOff(p.engine),
                "Air", onOff(p.air), "ResultAccess", 1, "NoData", 0, "Auth", "OK"));
        }
        rows.add(reviewStatus("OK", 1, pts.isEmpty() ? 1 : 0, pts.isEmpty() ? NO_DATA : "OK", Track.km(metres), 0));
        return rows;
    }

    /** ReportTotal (full) and ThongKeHanhTrinh: one row a day, then the totals. */
    private Object report(User u, Map<String, String> q, LocalDateTime now, boolean full) {
        Vehicle v = vehicle(u, q, now);
        List<Track.Day> days = Track.days(Track.between(v, time(q.get("from")), time(q.get("to"))), gap, speedLimit);
        if (days.isEmpty()) {
            return Json.arr(Json.obj("Auth", "OK", "status", NO_DATA, "ResultAccess", 1, "NoData", 1));
        }
        List<Object> rows = new ArrayList<>();
        double metres = 0;
        for (Track.Day d : days) {
            metres += d.metres;
            Map<String, Object> row = Json.obj("date", d.date.format(Track.DATE), "fromdatetime", d.first.format(Track.TIME),
                "todatetime", d.last.format(Track.TIME), "quangduong", Track.km(d.metres),
                "NLTH", Track.litres(d.metres / 1000 * v.fuelPer100km / 100));
            if (full) {
                row.putAll(Json.obj("QuaTocDo", String.valueOf(d.overspeed), "DungDo", String.valueOf(d.stops),
                    "BatTatMay", String.valueOf(d.engine), "BatTatDieuHoa", String.valueOf(d.air), "DongMoCua", String.valueOf(d.door)));
            }
            rows.add(row);
        }
        rows.add(Json.obj("Tongkm", Track.km(metres), "TongNLTH", Track.litres(metres / 1000 * v.fuelPer100km / 100)));
        return rows;
    }

    private Object notificationTypes(User u) {
        List<Object> rows = new ArrayList<>();
        for (Data.NotificationType t : data.notificationTypes.values()) {
            rows.add(Json.obj("ID", t.id, "NotificationType", t.name, "Active", t.active, "UserID", u.id,
                "Use", u.notificationTypes.contains(t.id)));
        }
        return rows;
    }

    private Object settingSave(User u, Map<String, String> q) {
        Set<Integer> ids = new TreeSet<>();
        for (String id : q.getOrDefault("ids", "").split(",")) {
            if (id.isBlank()) continue;
            int n = (int) number(id);
            if (!data.notificationTypes.containsKey(n)) throw new Refusal(BAD_PARAMETER, true, 0);
            ids.add(n);
        }
        u.notificationTypes.clear();
        u.notificationTypes.addAll(ids);
        return Json.obj("Status", "OK", "Msg", "Đã lưu cài đặt");
    }

    private Object notificationCenter(User u, Map<String, String> q, LocalDateTime now) {
        String fromText = q.getOrDefault("from", ""), toText = q.getOrDefault("to", "");
        LocalDateTime from = fromText.isEmpty() ? LocalDateTime.MIN : time(fromText);
        LocalDateTime to = toText.isEmpty() ? now : time(toText);
        List<Notification> found = new ArrayList<>();
        for (Notification n : data.notifications) {
            if (n.userId == u.id && !n.time.isBefore(from) && !n.time.isAfter(to) && !n.time.isAfter(now)) found.add(n);
        }
        if (found.isEmpty()) {
            return Json.arr(Json.obj("Auth", "OK", "status", "Không có thông báo nào", "ResultAccess", 1, "NoData", 1));
        }
        found.sort((a, b) -> b.time.compareTo(a.time));
        List<Object> rows = new ArrayList<>();
        for (Notification n : found) {
            Map<String, Object> row = rows.isEmpty() ? Json.obj("Auth", "OK", "status", "OK", "ResultAccess", 1, "NoData", 0) : Json.obj();
            row.putAll(Json.obj("Id", n.id, "UserID", n.userId, "NotificationType", n.type, "Title", n.title, "Body", n.body,
                "Content", "<p><b>" + html(n.title) + "</b></p><p>" + html(n.body) + "</p>", "Send_Successfully", 1,
                "CreateDate", n.time.format(Track.DATE_TIME), "Read", 0));
            rows.add(row);
        }
        return rows;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Object updateUserInfor(User u, Map<String, String> q) {
        String fullname = q.getOrDefault("fullname", "").trim(), phone = q.getOrDefault("phone", "").trim();
        if (fullname.isEmpty()) throw new Refusal("Họ tên không được để trống", true, 0);
        if (!validPhone(phone)) throw new Refusal("Số điện thoại không hợp lệ", true, 0);
        u.fullname = fullname;
        u.phone = phone;
        u.email = q.getOrDefault("email", "").trim();
        u.mst = q.getOrDefault("mst", "").trim();
        u.address = q.getOrDefault("address", "").trim();
        u.plate = q.getOrDefault("plate", "").trim();
        return Json.obj("OK", "OK", "Msg", "Cập nhật thông tin thành công");
    }

    private Object changePassword(User u, Map<String, String> q) {
        String newPassword = q.getOrDefault("newpassword", "");
        if (newPassword.isEmpty()) throw new Refusal("Mật khẩu mới không hợp lệ", true, 0);
        if (!passwordMatches(u, q.getOrDefault("oldpassword", ""))) {
            return Json.obj("Status", 1, "Token", "", "Msg", "Mật khẩu hiện tại không đúng");
        }
        u.password = sha256(newPassword);
        u.token = newToken();
        return Json.obj("Status", 0, "Token", u.token, "Msg", "Đổi mật khẩu thành công");
    }

    private Object lastPosition(User u, Map<String, String> q, LocalDateTime now) {
        Pos last = Track.last(vehicle(u, q, now), now);
        return last == null ? Json.obj("lat", 0.0, "lng", 0.0, "ok", "NODATA") : Json.obj("lat", last.lat, "lng", last.lng, "ok", "OK");
    }

    private Fence fence(User u, Map<String, String> q) {
        Fence f = data.fences.get((int) number(q.get("fenceid")));
        if (f == null || f.userId != u.id) throw new Refusal(NO_FENCE, true, 0);
        return f;
    }

    private Object getFence(User u, Map<String, String> q) {
        List<Object> rows = new ArrayList<>();
        int id = (int) number(q.get("fenceid"));
        for (Fence f : id == 0 ? data.fences.values() : List.of(fence(u, q))) {
            if (f.userId != u.id) continue;
            rows.add(Json.obj("Msg", "", "FenceID", f.id, "UserID", f.userId, "Name", f.name, "Type", f.type,
                "Lat", f.lat, "Lng", f.lng, "R", f.r, "List_LatLng", f.points, "Alert_In", f.alertIn,
                "Alert_Out", f.alertOut, "CreateDate", f.created.format(Track.DATE_TIME), "Active", f.active));
        }
        return rows;
    }

    private Object fenceDelete(User u, Map<String, String> q) {
        data.fences.remove(fence(u, q).id);
        return Json.obj("Code", 1, "Msg", "Đã xóa vùng");
    }

    private Object fenceUpdate(User u, Map<String, String> q, LocalDateTime now) {
        String name = q.getOrDefault("name", "").trim();
        int type = (int) number(q.get("type"));
        double lat = number(q.get("lat")), lng = number(q.get("lng")), r = number(q.get("r"));
        int alertIn = (int) number(q.get("alertin")), alertOut = (int) number(q.get("alertout")), active = (int) number(q.get("active"));
        if (name.isEmpty()) throw new Refusal("Tên vùng không được để trống", true, 0);
        if (type == 0 && r <= 0) throw new Refusal("Bán kính không hợp lệ", true, 0);
        Fence f;
        if ((int) number(q.get("fenceid")) == 0) {
            f = new Fence();
            f.id = nextFence++;
            f.userId = u.id;
            f.created = now;
            data.fences.put(f.id, f);
        } else {
            f = fence(u, q);
        }
        f.name = name;
        f.type = type;
        f.lat = lat;
        f.lng = lng;
        f.r = r;
        f.points = q.getOrDefault("listlatlng", "");
        f.alertIn = alertIn;
        f.alertOut = alertOut;
        f.active = active;
        return Json.obj("Code", 1, "Msg", "Đã lưu vùng", "FenceID", f.id);
    }

    // ---- Device commands

    private Command command(Vehicle v, String kind) {
        Command c = new Command();
        c.serial = nextSerial++;
        c.vehicle = v;
        c.kind = kind;
        commands.put(c.serial, c);
        return c;
    }

    private Map<String, Object> sent(Command c, String url) {
        return Json.obj("Code", 1, "SerialNumber", c.serial, "TrackerID", c.vehicle.trackerId, "Url", url, "Msg", SENT);
    }

    private String videoUrl(Command c) {
        return url() + "video/" + c.serial + "/" + c.file;
    }

    private Vehicle camera(Vehicle v) {
        if (v.camera == 0) throw new Refusal(NOT_SUPPORTED, true, 0);
        return v;
    }

    private Object sendCommand(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = vehicle(u, q, now);
        String kind = q.getOrDefault("command", "");
        boolean allowed = kind.equals("find_car") ? v.findCar == 1 : (kind.equals("engine_off") || kind.equals("engine_on")) && v.relay == 1;
        if (!allowed) throw new Refusal(NOT_SUPPORTED, true, 0);
        return sent(command(v, kind), "");
    }

    private Object requestStreamVideo(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = camera(vehicle(u, q, now));
        int cam = (int) number(q.get("camid"));
        if (cam < 0 || cam > 1) throw new Refusal("Camera không tồn tại", true, 0);
        String key = v.id + "/" + cam;
        Command open = streams.get(key);
        if (open != null && open.status == 4) {
            Map<String, Object> reply = sent(open, videoUrl(open));
            reply.put("Msg", "video_is_open");
            return reply;
        }
        Command c = command(v, "stream");
        c.file = "live_" + v.id + "_" + cam + ".mp4";
        streams.put(key, c);
        return sent(c, videoUrl(c));
    }

    private Object closeStream(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = camera(vehicle(u, q, now));
        streams.keySet().removeIf(key -> key.startsWith(v.id + "/"));
        return sent(command(v, "close"), "");
    }

    /** The vehicle's recorded files by name, in the order of their times. */
    private Map<String, Data.Media> files(Vehicle v, LocalDateTime now) {
        Map<String, Data.Media> files = new LinkedHashMap<>();
        List<Data.Media> media = new ArrayList<>(data.media);
        media.sort((a, b) -> a.time.compareTo(b.time));
        for (Data.Media m : media) {
            if (!m.picture && m.vehId == v.id && !m.time.isAfter(now)) {
                files.put("CH" + m.camId + "_" + m.time.format(FILE_TIME) + ".mp4", m);
            }
        }
        return files;
    }

    private Object requestCommandPlayback(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = camera(vehicle(u, q, now));
        int type = (int) number(q.get("type"));
        List<String> names = new ArrayList<>();
        for (String name : q.getOrDefault("filenames", "").split(",")) {
            if (name.isBlank()) continue;
            if (!files(v, now).containsKey(name.trim())) throw new Refusal("Không tìm thấy file " + name.trim(), true, 0);
            names.add(name.trim());
        }
        if (type == 0) return sent(command(v, "filelist"), "");
        if (type == 1 && !names.isEmpty() && names.size() <= 5) {
            Command c = command(v, "playback");
            c.file = "playback_" + c.serial + ".mp4";
            return sent(c, videoUrl(c));
        }
        if (type == 2 && names.size() == 1) {
            Command c = command(v, "download");
            c.file = names.get(0);
            return sent(c, "");
        }
        throw new Refusal(BAD_PARAMETER, true, 0);
    }

    private Object checkCommandStatus(User u, Map<String, String> q, LocalDateTime now) {
        Command c = commands.get((int) number(q.get("serial")));
        if (c == null || c.vehicle.userId != u.id || !c.vehicle.trackerId.equals(q.get("trackerid"))) {
            throw new Refusal("Không tìm thấy lệnh", true, 0);
        }
        if (c.status == 1 && ++c.polls >= 3) {
            Pos last = Track.last(c.vehicle, now);
            if (last == null || Track.status(last, now, gap).equals(Track.LOST)) {
                c.status = 2;
                c.result = "Thiết bị không phản hồi";
            } else {
                c.status = 4;
                c.result = DONE.get(c.kind);
                if (c.kind.equals("filelist")) fileLists.add(c.vehicle.trackerId);
            }
        }
        return Json.obj("Status", c.status, "Result", c.result,
            "Url", c.kind.equals("download") && c.status == 4 ? videoUrl(c) : "");
    }

    private Object getFileList(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle found = null;
        for (Vehicle v : data.vehicles.values()) {
            if (v.trackerId.equals(q.get("trackerid"))) found = v;
        }
        Vehicle v = camera(vehicle(u, found, now));
        if (!fileLists.contains(v.trackerId)) throw new Refusal("Chưa nhận được danh sách file từ thiết bị", true, 0);
        LocalDateTime from = time(q.get("from")), to = time(q.get("to"));
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, Data.Media> e : files(v, now).entrySet()) {
            Data.Media m = e.getValue();
            if (m.time.isBefore(from) || m.time.isAfter(to)) continue;
            rows.add(Json.obj("Msg", "", "TrackerID", v.trackerId, "Filename", e.getKey(),
                "Filename_display", "Camera " + (m.camId + 1) + " - " + m.time.format(Track.DATE_TIME),
                "Time", m.time.format(Track.DATE_TIME), "CamID", m.camId));
        }
        return rows;
    }

    private Object getImage(User u, Map<String, String> q, LocalDateTime now) {
        Vehicle v = camera(vehicle(u, q, now));
        LocalDateTime from = time(q.get("from")), to = time(q.get("to"));
        List<Object> rows = new ArrayList<>();
        for (Data.Media m : data.media) {
            if (!m.picture || m.vehId != v.id || m.time.isBefore(from) || m.time.isAfter(to) || m.time.isAfter(now)) continue;
            Pos at = Track.last(v, m.time);
            rows.add(Json.obj("msg", "", "time", m.time.format(Track.DATE_TIME), "url", url() + "picture/" + m.id + ".png",
                "camid", m.camId, "lat", at == null ? 0.0 : at.lat, "lng", at == null ? 0.0 : at.lng));
        }
        if (rows.isEmpty()) throw new Refusal("Không có hình ảnh trong khoảng thời gian này", true, 0);
        return rows;
    }

    private synchronized Data.Media picture(int id) {
        for (Data.Media m : data.media) {
            if (m.picture && m.id == id) return m;
        }
        return null;
    }

    /** A video answers once its command is done (a live stream only while it stays open). */
    private synchronized boolean videoReady(int serial, String name) {
        Command c = commands.get(serial);
        if (c == null || c.status != 4 || !c.file.equals(name)) return false;
        return !c.kind.equals("stream") || streams.containsValue(c);
    }
}
