// Stand-in for the RapidKit cloud server (a server that commands other machines, not rebuilt):
// in memory, no network. It keeps the accounts, sessions, devices, shares, events and cloud videos
// it was sent and answers each path and method of the SDK's services from them.
package com.brirolin.ai.rapid.kit.standin;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class RapidCloud {
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    public static final int EXPIRED = 410;
    /** Code requests for one account before the cloud asks for a robot check. */
    public static final int CODES_BEFORE_ROBOT_CHECK = 3;
    public static final int CODE_SECONDS = 300;
    public static final int SESSION_SECONDS = 7 * 24 * 3600;
    public static final int BIND_TOKEN_SECONDS = 600;
    /** How long a device takes to install a firmware once the upgrade started. */
    public static final int UPGRADE_SECONDS = 20;

    static final int SHARE_PENDING = 0;
    static final int SHARE_ACTIVE = 1;
    static final int SHARE_REQUESTED = 2;

    /** A device the cloud knows. */
    public static final class Device {
        public final String id;
        public volatile String name;
        public volatile boolean online = true;
        public volatile String model = "RK-C1";
        public volatile String firmware = "1.0.0";
        public volatile int battery = 100;
        public volatile boolean charging;
        /** The SIM card of a 4G device, or null. */
        public volatile String iccid;
        public volatile String carrier;
        Account owner;
        String timezone = "";
        String connectWay = "";
        boolean activated;
        long upAt = now();
        long downAt;
        String upgradingTo;
        long upgradeStartedAt;
        long upgradedAt;

        Device(String id) {
            this.id = id;
            this.name = id;
        }
    }

    /** A video a device recorded into the cloud. */
    public static final class Video {
        public final String deviceId;
        public final int startTime;
        public final int endTime;
        public final String storageId;
        public final String tag;
        public final List<String> files;

        Video(String deviceId, int startTime, int endTime, String storageId, String tag, List<String> files) {
            this.deviceId = deviceId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.storageId = storageId;
            this.tag = tag;
            this.files = files;
        }
    }

    /** One reply: on success data is a JSON text, else code and message say what was wrong. */
    static final class Reply {
        final boolean success;
        final int code;
        final String message;
        final String data;

        Reply(boolean success, int code, String message, String data) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    static final class Account {
        final int id;
        final String username;
        String password;
        String nickname;
        final Map<String, String> pushIds = new HashMap<>();
        final Set<String> hiddenEvents = new HashSet<>();

        Account(int id, String username, String password) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.nickname = username;
        }
    }

    static final class Session {
        final Account account;
        final long issuedAt = now();
        final long expiresAt = issuedAt + SESSION_SECONDS;

        Session(Account account) {
            this.account = account;
        }
    }

    private static final class Secret {
        final String value;
        final long expiresAt;
        final Account account;
        final Device device;
        final long createdAt = now();
        /** For a bind token: the device it was asked for (or null), then the device that presented it. */
        String forDevice;
        String presentedBy;

        Secret(String value, int seconds, Account account, Device device) {
            this.value = value;
            this.expiresAt = now() + seconds;
            this.account = account;
            this.device = device;
        }
    }

    private static final class Share {
        final int id;
        final Device device;
        final Account user;
        int type;
        final long time = now();

        Share(int id, Device device, Account user, int type) {
            this.id = id;
            this.device = device;
            this.user = user;
            this.type = type;
        }
    }

    private static final class Event {
        final String id;
        final Device device;
        final String tag;
        final String name;
        final int start;
        final int end;
        final String storageId;

        Event(String id, Device device, String tag, String name, int start, int end, String storageId) {
            this.id = id;
            this.device = device;
            this.tag = tag;
            this.name = name;
            this.start = start;
            this.end = end;
            this.storageId = storageId;
        }
    }

    /** An answer other than success, thrown by a route. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        Object handle(Call call) throws JSONException;
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
        }
    }

    private static final long EPOCH = System.currentTimeMillis() / 1000;
    private static final Random RANDOM = new Random();
    private static final String SCENE_REGISTER = "REGISTER";

    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<String, Secret> CODES = new HashMap<>();
    private static final Map<String, String> INBOX = new HashMap<>();
    private static final Map<String, Integer> CODE_REQUESTS = new HashMap<>();
    private static final Set<String> ROBOT_CHECKS = new HashSet<>();
    private static final Map<String, Secret> BIND_TOKENS = new HashMap<>();
    private static final Map<String, Secret> INVITATIONS = new HashMap<>();
    private static final Map<String, Secret> DEBUGGING_CODES = new HashMap<>();
    private static final List<Share> SHARES = new ArrayList<>();
    private static final Map<String, Event> EVENTS = new LinkedHashMap<>();
    private static final Map<String, Video> VIDEOS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> PUSH_SETTINGS = new HashMap<>();
    private static final Map<String, List<String[]>> RELEASES = new HashMap<>();
    private static final Map<String, byte[]> LOGS = new HashMap<>();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static int nextUserId;
    private static int nextShareId;
    private static int nextRecord;

    private RapidCloud() {
    }

    /** Forgets everything: each test starts from an empty cloud. */
    public static synchronized void reset() {
        for (Map<?, ?> map : Arrays.asList(DEVICES, ACCOUNTS, SESSIONS, CODES, INBOX, CODE_REQUESTS, BIND_TOKENS,
                INVITATIONS, DEBUGGING_CODES, EVENTS, VIDEOS, PUSH_SETTINGS, RELEASES, LOGS)) {
            map.clear();
        }
        ROBOT_CHECKS.clear();
        SHARES.clear();
        nextUserId = 10000;
        nextShareId = 0;
        nextRecord = 0;
    }

    /** A device that has been made and switched on, known to the cloud but bound to no account. */
    public static synchronized Device addDevice(String id) {
        return DEVICES.computeIfAbsent(id, Device::new);
    }

    /** The device with this id, or null when the cloud doesn't know it. */
    public static synchronized Device device(String id) {
        Device device = DEVICES.get(id);
        if (device != null) {
            progressUpgrade(device);
        }
        return device;
    }

    /** A device connects to the cloud or drops off; the cloud notes when. */
    public static synchronized void setOnline(String deviceId, boolean online) {
        Device device = known(deviceId);
        if (device.online != online) {
            device.online = online;
            if (online) {
                device.upAt = now();
            } else {
                device.downAt = now();
            }
        }
    }

    /** The last verification code the cloud sent to this account's phone or mailbox, or null. */
    public static synchronized String sentCode(String username) {
        return INBOX.get(username);
    }

    /**
     * A device presents the bind token it was provisioned with; afterwards the token's status names
     * the device. False when the device or the token is unknown, expired or meant for another device.
     */
    public static synchronized boolean presentBindToken(String deviceId, String token) {
        Device device = DEVICES.get(deviceId);
        Secret secret = BIND_TOKENS.get(token);
        if (device == null || secret == null || secret.expiresAt < now()
                || (secret.forDevice != null && !secret.forDevice.equals(deviceId))) {
            return false;
        }
        secret.presentedBy = deviceId;
        device.activated = true;
        return true;
    }

    /**
     * A device records an event (seconds since the epoch); one with endTime after startTime also
     * records its video. Answers the event id, "deviceId:n".
     */
    public static synchronized String recordEvent(String deviceId, String tag, String name, int startTime, int endTime) {
        Device device = known(deviceId);
        String id = deviceId + ":" + (++nextRecord);
        String storageId = endTime > startTime ? recordVideo(deviceId, startTime, endTime, tag, new ArrayList<>()) : null;
        EVENTS.put(id, new Event(id, device, tag, name, startTime, endTime, storageId));
        // The cloud tells the app about the event over its standing connection, outside this lock.
        String message = new JSONObject(Map.of("id", id, "device_id", deviceId, "tag", tag, "name", name,
                "start_time", startTime)).toString();
        DevicePipe.THREAD.execute(() -> ShadowPersistentChannel.deliver(deviceId, "event", message));
        return id;
    }

    /** A device records a cloud video (a timelapse lists its files); answers its storage id. */
    public static synchronized String recordVideo(String deviceId, int startTime, int endTime, String tag, List<String> files) {
        known(deviceId);
        String storageId = "oss-" + deviceId + "-" + (++nextRecord);
        VIDEOS.put(storageId, new Video(deviceId, startTime, endTime, storageId, tag, new ArrayList<>(files)));
        return storageId;
    }

    /** The cloud video with this storage id, or null. */
    public static synchronized Video video(String storageId) {
        return VIDEOS.get(storageId);
    }

    /** The maker publishes a firmware version for a device model. */
    public static synchronized void releaseFirmware(String model, String version, String notes) {
        RELEASES.computeIfAbsent(model, m -> new ArrayList<>()).add(new String[]{version, notes});
    }

    /** Seconds since the epoch, on the Android clock (Robolectric's clock moves it in tests). */
    static long now() {
        return EPOCH + SystemClock.elapsedRealtime() / 1000;
    }

    // The natives' side: sessions, debugging codes and log uploads.

    static synchronized Session session(String token) {
        Session session = token == null ? null : SESSIONS.get(token);
        if (session == null || session.expiresAt < now() || ACCOUNTS.get(session.account.username) != session.account) {
            throw new Failure(UNAUTHORIZED, "not signed in");
        }
        return session;
    }

    static synchronized String createDebuggingCode(String token) {
        Account account = session(token).account;
        String code = randomCode(8);
        DEBUGGING_CODES.put(code, new Secret(code, CODE_SECONDS, account, null));
        return code;
    }

    /** Answers the token of a new session for the account that created the code. */
    static synchronized String applyDebuggingCode(String code) {
        Secret secret = DEBUGGING_CODES.get(code);
        if (secret == null) {
            throw new Failure(NOT_FOUND, "unknown debugging code");
        }
        if (secret.expiresAt < now()) {
            throw new Failure(EXPIRED, "debugging code expired");
        }
        return startSession(secret.account);
    }

    static synchronized String uploadLogs(String token, byte[] zip) {
        Session session = token == null ? null : SESSIONS.get(token);
        String id = (session == null ? "guest" : String.valueOf(session.account.id)) + "-" + (LOGS.size() + 1);
        LOGS.put(id, zip);
        return id;
    }

    /** method is GET, POST, DELETE or PATCH; body a JSON object; token the session's or null. */
    static synchronized Reply request(String token, String method, String path, String body) {
        String[] segments = path.split("/");
        for (Device device : DEVICES.values()) {
            progressUpgrade(device);
        }
        for (Route route : ROUTES) {
            List<String> args = match(route, method, segments);
            if (args != null) {
                try {
                    Object data = route.handler.handle(new Call(token, args, new JSONObject(body)));
                    return new Reply(true, 0, "", data == null ? "{}" : data.toString());
                } catch (Failure failure) {
                    return new Reply(false, failure.code, failure.getMessage(), "");
                } catch (JSONException | DateTimeException | NumberFormatException e) {
                    return new Reply(false, BAD_REQUEST, "bad request: " + e.getMessage(), "");
                }
            }
        }
        return new Reply(false, NOT_FOUND, "no route for " + method + " " + path, "");
    }

    private static List<String> match(Route route, String method, String[] segments) {
        if (!route.method.equals(method) || route.pattern.length != segments.length) {
            return null;
        }
        List<String> args = new ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            if (route.pattern[i].equals("*")) {
                args.add(segments[i]);
            } else if (!route.pattern[i].equals(segments[i])) {
                return null;
            }
        }
        return args;
    }

    /** One request: its session token, the path's variable parts and the body. */
    private static final class Call {
        final String token;
        final List<String> args;
        final JSONObject body;

        Call(String token, List<String> args, JSONObject body) {
            this.token = token;
            this.args = args;
            this.body = body;
        }

        Account account() {
            return session(token).account;
        }

        String arg(int i) {
            return args.get(i);
        }

        String text(String key) {
            String value = body.optString(key);
            if (value.isEmpty()) {
                throw new Failure(BAD_REQUEST, key + " is required");
            }
            return value;
        }

        /** The devices named in a comma-separated parameter that this account may see. */
        List<Device> visibleDevices(String key) {
            Account account = account();
            List<Device> devices = new ArrayList<>();
            for (String id : body.optString(key).split(",")) {
                Device device = DEVICES.get(id);
                if (device != null && canSee(account, device)) {
                    devices.add(device);
                }
            }
            return devices;
        }
    }

    private static void route(String method, String pattern, Handler handler) {
        ROUTES.add(new Route(method, pattern, handler));
    }

    static {
        reset();
        accountRoutes();
        deviceRoutes();
        cloudRoutes();
        sharingRoutes();
    }

    // Accounts.

    private static void accountRoutes() {
        route("POST", "/v2/msg/send-code", c -> sendCode(c.text("username"), c.text("scene"), c.body.optString("robot_check")));
        route("POST", "/v2/msg/verify-code", c -> {
            checkCode(c.text("username"), c.text("scene"), c.text("code"), false);
            return null;
        });
        route("POST", "/v2/user/signup", c -> {
            String username = c.text("username");
            checkCode(username, SCENE_REGISTER, c.text("code"), true);
            if (ACCOUNTS.containsKey(username)) {
                throw new Failure(CONFLICT, "account exists");
            }
            ACCOUNTS.put(username, new Account(++nextUserId, username, c.text("pwd")));
            return null;
        });
        route("POST", "/v2/user/login", c -> {
            Account account = existing(c.text("username"));
            checkPassword(account, c.text("pwd"));
            return login(account);
        });
        route("POST", "/v2/user/login/*", c -> {
            if (!Arrays.asList("wechat", "google", "facebook", "line").contains(c.arg(0))) {
                throw new Failure(NOT_FOUND, "unknown sign-in service");
            }
            String username = c.arg(0) + ":" + c.text(c.arg(0).equals("wechat") ? "code" : "id_token");
            return login(ACCOUNTS.computeIfAbsent(username, u -> new Account(++nextUserId, u, null)));
        });
        route("GET", "/v2/user/logout", c -> {
            c.account();
            SESSIONS.remove(c.token);
            return null;
        });
        route("POST", "/v2/user/pwd/reset", c -> {
            String username = c.text("username");
            checkCode(username, "FORGET", c.text("code"), true);
            existing(username).password = c.text("pwd");
            return null;
        });
        route("PATCH", "/v2/user/pwd", c -> {
            Account account = c.account();
            checkPassword(account, c.text("old_pwd"));
            account.password = c.text("new_pwd");
            return null;
        });
        route("GET", "/v2/user", c -> {
            Account account = c.account();
            return new JSONObject().put("user_id", String.valueOf(account.id))
                    .put("nickname", account.nickname).put("username", account.username);
        });
        route("PATCH", "/v2/user/nickname", c -> {
            c.account().nickname = c.text("nickname");
            return null;
        });
        route("DELETE", "/v2/user", c -> {
            Account account = c.account();
            for (Device device : DEVICES.values()) {
                if (device.owner == account) {
                    unbind(device);
                }
            }
            SHARES.removeIf(share -> share.user == account);
            ACCOUNTS.remove(account.username);
            return null;
        });
        route("POST", "/v2/push/id", c -> {
            c.account().pushIds.put(c.text("channel"), c.text("id"));
            return null;
        });
    }

    private static JSONObject sendCode(String username, String scene, String robotCheck) throws JSONException {
        int requests = CODE_REQUESTS.merge(username, 1, Integer::sum);
        if (!robotCheck.isEmpty() && ROBOT_CHECKS.add(robotCheck)) {
            CODE_REQUESTS.put(username, 1);
        } else if (requests > CODES_BEFORE_ROBOT_CHECK) {
            return new JSONObject().put("robot_check", true);
        }
        boolean exists = ACCOUNTS.containsKey(username);
        JSONObject reply = new JSONObject().put("robot_check", false).put("account_exist", exists);
        // A sign-up code goes to a new account, any other code to an existing one.
        if (exists == scene.equals(SCENE_REGISTER)) {
            return reply;
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        CODES.put(username + "/" + scene, new Secret(code, CODE_SECONDS, null, null));
        INBOX.put(username, code);
        return reply.put("expires_in", CODE_SECONDS);
    }

    private static void checkCode(String username, String scene, String code, boolean use) {
        Secret secret = CODES.get(username + "/" + scene);
        if (secret == null || !secret.value.equals(code)) {
            throw new Failure(BAD_REQUEST, "wrong verification code");
        }
        if (secret.expiresAt < now()) {
            throw new Failure(EXPIRED, "verification code expired");
        }
        if (use) {
            CODES.remove(username + "/" + scene);
        }
    }

    private static Account existing(String username) {
        Account account = ACCOUNTS.get(username);
        if (account == null) {
            throw new Failure(NOT_FOUND, "account not found");
        }
        return account;
    }

    private static void checkPassword(Account account, String password) {
        if (!password.equals(account.password)) {
            throw new Failure(UNAUTHORIZED, "wrong password");
        }
    }

    private static String startSession(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(token, new Session(account));
        return token;
    }

    private static JSONObject login(Account account) throws JSONException {
        return new JSONObject().put("access_token", startSession(account)).put("expires_in", SESSION_SECONDS);
    }

    // Devices: binding, their state, firmware.

    private static void deviceRoutes() {
        route("POST", "/v2/device/pre-bind", c -> {
            Account account = c.account();
            String deviceId = c.body.optString("device_id");
            String token = randomCode(16);
            Secret secret = new Secret(token, BIND_TOKEN_SECONDS, account, null);
            secret.forDevice = deviceId.isEmpty() ? null : deviceId;
            BIND_TOKENS.put(token, secret);
            return new JSONObject().put("token", token).put("expires_in", BIND_TOKEN_SECONDS);
        });
        route("GET", "/v2/device/pre-bind/status/*", c -> {
            Secret secret = BIND_TOKENS.get(c.arg(0));
            if (secret == null || secret.account != c.account()) {
                throw new Failure(NOT_FOUND, "unknown bind token");
            }
            if (secret.presentedBy == null && secret.expiresAt < now()) {
                throw new Failure(EXPIRED, "bind token expired");
            }
            return new JSONObject().put("device_id", secret.presentedBy);
        });
        route("POST", "/v2/device/bind/*", c -> {
            Account account = c.account();
            Device device = known(c.arg(0));
            if (device.owner != null && device.owner != account) {
                throw new Failure(CONFLICT, "device is bound to another account");
            }
            if (c.body.optBoolean("must_be_online") && !device.online) {
                throw new Failure(CONFLICT, "device is offline");
            }
            if (c.body.optBoolean("must_be_actived") && !device.activated) {
                throw new Failure(CONFLICT, "device is not activated");
            }
            zone(c.body.optString("tz"));
            device.owner = account;
            device.timezone = c.body.optString("tz");
            device.connectWay = c.body.optString("method");
            if (!c.body.optString("name").isEmpty()) {
                device.name = c.body.optString("name");
            }
            return null;
        });
        route("DELETE", "/v2/device/binding/*", c -> {
            unbind(owned(c, c.arg(0)));
            return null;
        });
        route("PATCH", "/v2/device/name", c -> {
            owned(c, c.text("device_id")).name = c.text("name");
            return null;
        });
        route("PATCH", "/v2/device/tz", c -> {
            Device device = owned(c, c.text("device_id"));
            zone(c.text("zone"));
            device.timezone = c.text("zone");
            return null;
        });
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        route("POST", "/v2/device/tz", c -> byDevice(c, d -> new JSONObject().put("tz", d.timezone)
                .put("time", clock.format(Instant.ofEpochSecond(now()).atZone(zone(d.timezone))))));
        route("POST", "/v2/stats/battery", c -> byDevice(c, d -> new JSONObject().put("qoe", d.battery)
                .put("is_qoe_low", d.battery <= 20).put("is_charging", d.charging)));
        route("POST", "/v2/device/online", c -> byDevice(c, d -> new JSONObject().put("is_online", d.online)
                .put("up_at", d.upAt).put("down_at", d.downAt)));
        route("POST", "/v2/device/thumbnail", c -> {
            Account account = c.account();
            JSONObject reply = new JSONObject();
            for (Device device : c.visibleDevices("device_id")) {
                for (Event event : events(account, e -> e.device == device)) {
                    reply.put(device.id, new JSONObject().put("image_path", image(event)).put("event_time", event.start));
                    break;
                }
            }
            return reply;
        });
        route("POST", "/v2/device/iccid", c -> byDevice(c, d -> d.iccid == null ? JSONObject.NULL : new JSONObject().put("iccid", d.iccid)));
        route("GET", "/v2/sim/card/*", c -> {
            Account account = c.account();
            for (Device device : DEVICES.values()) {
                if (c.arg(0).equals(device.iccid) && canSee(account, device)) {
                    return new JSONObject().put("iccid", device.iccid).put("carrier", device.carrier);
                }
            }
            throw new Failure(NOT_FOUND, "unknown SIM card");
        });
        route("POST", "/v2/device/list", c -> {
            Account account = c.account();
            String id = c.body.optString("device_id");
            JSONArray items = new JSONArray();
            for (Device device : DEVICES.values()) {
                if (canSee(account, device) && (id.isEmpty() || id.equals(device.id))
                        && device.name.contains(c.body.optString("name"))) {
                    items.put(new JSONObject().put("device_id", device.id).put("device_name", device.name)
                            .put("connect_way", device.connectWay).put("product_key", device.model)
                            .put("product_name", device.model).put("is_owner", device.owner == account));
                }
            }
            return page(items, c.body.optInt("offset"), c.body.optInt("limit", 10));
        });
        route("POST", "/v2/device/upgrade", c -> byDevice(c, d -> {
            JSONObject reply = new JSONObject().put("current_version",
                    new JSONObject().put("model_id", d.model).put("version", d.firmware));
            String[] newest = null;
            for (String[] release : RELEASES.getOrDefault(d.model, new ArrayList<>())) {
                if (compareVersions(release[0], newest == null ? d.firmware : newest[0]) > 0) {
                    newest = release;
                }
            }
            return newest == null ? reply
                    : reply.put("target_version", new JSONObject().put("version", newest[0]).put("content", newest[1]));
        }));
        route("GET", "/v2/device/upgrade/*", c -> {
            Device device = visible(c, c.arg(0));
            int status = device.upgradingTo != null ? 1 : device.upgradedAt > 0 ? 2 : 0;
            return new JSONObject().put(device.id, new JSONObject().put("status", status)
                    .put("description", status == 1 ? "upgrading to " + device.upgradingTo : "")
                    .put("version", device.firmware).put("upgrade_time", device.upgradedAt));
        });
        route("POST", "/v2/device/upgrade/*", c -> {
            Device device = owned(c, c.arg(0));
            String version = c.text("version");
            boolean released = false;
            for (String[] release : RELEASES.getOrDefault(device.model, new ArrayList<>())) {
                released |= release[0].equals(version);
            }
            if (!released) {
                throw new Failure(NOT_FOUND, "no firmware " + version + " for " + device.model);
            }
            if (!device.online) {
                throw new Failure(CONFLICT, "device is offline");
            }
            device.upgradingTo = version;
            device.upgradeStartedAt = now();
            return null;
        });
    }

    private interface DeviceAnswer {
        Object answer(Device device) throws JSONException;
    }

    /** A batch answer: one entry per visible device named in device_id, unknown ones left out. */
    private static JSONObject byDevice(Call call, DeviceAnswer answer) throws JSONException {
        JSONObject reply = new JSONObject();
        for (Device device : call.visibleDevices("device_id")) {
            reply.put(device.id, answer.answer(device));
        }
        return reply;
    }

    private static void progressUpgrade(Device device) {
        if (device.upgradingTo != null && now() >= device.upgradeStartedAt + UPGRADE_SECONDS) {
            device.firmware = device.upgradingTo;
            device.upgradingTo = null;
            device.upgradedAt = now();
        }
    }

    private static void unbind(Device device) {
        device.owner = null;
        SHARES.removeIf(share -> share.device == device);
        INVITATIONS.values().removeIf(invitation -> invitation.device == device);
    }

    // Events, notification settings and cloud videos.

    private static void cloudRoutes() {
        route("GET", "/v2/cloud/switcher/*", c -> {
            Account account = c.account();
            Device device = visible(c, c.arg(0));
            JSONObject settings = new JSONObject(PUSH_SETTINGS.getOrDefault(account.id + "/" + device.id, new JSONObject()).toString());
            JSONArray pushed = settings.optJSONArray("tag");
            JSONArray items = new JSONArray();
            for (Map.Entry<String, String> category : categories(account, Arrays.asList(device)).entrySet()) {
                boolean on = pushed == null || has(pushed, category.getKey());
                items.put(new JSONObject().put("tag", category.getKey()).put("name", category.getValue()).put("status", on));
            }
            settings.remove("tag");
            return settings.put("item", items);
        });
        route("POST", "/v2/cloud/switcher/*", c -> {
            String key = c.account().id + "/" + visible(c, c.arg(0)).id;
            JSONObject settings = PUSH_SETTINGS.computeIfAbsent(key, k -> new JSONObject());
            for (String name : new String[]{"global_status", "interval", "undisturbed", "tag"}) {
                if (c.body.has(name)) {
                    settings.put(name, c.body.get(name));
                }
            }
            return null;
        });
        route("POST", "/v2/cloud/filter", c -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> category : categories(c.account(), c.visibleDevices("device_id")).entrySet()) {
                list.put(new JSONObject().put("tag", category.getKey()).put("name", category.getValue()));
            }
            return list;
        });
        route("GET", "/v2/cloud/events/*/*", c -> {
            Device device = visible(c, c.arg(0));
            LocalDate day = day(c.arg(1));
            return page(eventList(events(c.account(), e -> e.device == device && onDay(e.start, device, day))), 0, Integer.MAX_VALUE);
        });
        route("GET", "/v2/cloud/event/*", c -> {
            List<Event> found = events(c.account(), e -> e.id.equals(c.arg(0)));
            if (found.isEmpty()) {
                throw new Failure(NOT_FOUND, "unknown event");
            }
            return eventJson(found.get(0));
        });
        route("POST", "/v2/cloud/event", c -> {
            List<Device> devices = c.visibleDevices("device_id");
            LocalDate day = day(c.text("date"));
            JSONArray tags = c.body.optJSONArray("tag");
            return page(eventList(events(c.account(), e -> devices.contains(e.device) && onDay(e.start, e.device, day)
                    && (tags == null || has(tags, e.tag)))),
                    c.body.optInt("offset"), c.body.optInt("limit", 30));
        });
        route("POST", "/v2/cloud/event/delete-by-id", c -> {
            JSONArray ids = c.body.getJSONArray("id");
            List<Event> found = events(c.account(), e -> has(ids, e.id));
            if (found.size() != ids.length()) {
                throw new Failure(NOT_FOUND, "unknown event");
            }
            deleteEvents(c, found);
            return null;
        });
        route("POST", "/v2/cloud/event/delete-by-range", c -> {
            List<Device> devices = c.visibleDevices("device_id");
            int start = c.body.getInt("start_time");
            int end = c.body.getInt("end_time");
            deleteEvents(c, events(c.account(), e -> devices.contains(e.device) && e.start >= start && e.start <= end));
            return null;
        });
        route("GET", "/v2/cloud/videos/*/*", c -> {
            Device device = visible(c, c.arg(0));
            LocalDate day = day(c.arg(1));
            JSONArray items = new JSONArray();
            for (Video video : VIDEOS.values()) {
                if (video.deviceId.equals(device.id) && onDay(video.startTime, device, day)) {
                    items.put(new JSONObject().put("start_time", video.startTime).put("end_time", video.endTime)
                            .put("ossid", video.storageId).put("tag", video.tag).put("files", new JSONArray(video.files)));
                }
            }
            return page(items, 0, Integer.MAX_VALUE);
        });
    }

    /** The events this account sees, newest first. */
    private static List<Event> events(Account account, Predicate<Event> filter) {
        List<Event> found = new ArrayList<>();
        for (Event event : EVENTS.values()) {
            if (canSee(account, event.device) && !account.hiddenEvents.contains(event.id) && filter.test(event)) {
                found.add(event);
            }
        }
        found.sort((a, b) -> Integer.compare(b.start, a.start));
        return found;
    }

    /** Global deletion (owner only) removes events from the cloud, else they are hidden from this account. */
    private static void deleteEvents(Call call, List<Event> events) {
        Account account = call.account();
        boolean global = call.body.optInt("is_global") == 1;
        for (Event event : events) {
            if (global && event.device.owner != account) {
                throw new Failure(FORBIDDEN, "only the owner deletes events for everyone");
            }
        }
        for (Event event : events) {
            if (global) {
                EVENTS.remove(event.id);
            } else {
                account.hiddenEvents.add(event.id);
            }
        }
    }

    private static Map<String, String> categories(Account account, List<Device> devices) {
        Map<String, String> categories = new LinkedHashMap<>();
        for (Event event : events(account, e -> devices.contains(e.device))) {
            categories.putIfAbsent(event.tag, event.name);
        }
        return categories;
    }

    private static JSONArray eventList(List<Event> events) throws JSONException {
        JSONArray items = new JSONArray();
        for (Event event : events) {
            items.put(eventJson(event));
        }
        return items;
    }

    private static JSONObject eventJson(Event event) throws JSONException {
        return new JSONObject().put("id", event.id).put("device_id", event.device.id).put("ossid", event.storageId)
                .put("time", event.start).put("end_time", event.end).put("image", image(event))
                .put("thumbnail", image(event) + "?thumbnail").put("can_play", event.storageId != null)
                .put("tag", new JSONObject().put("tag", event.tag).put("name", event.name).put("msg", event.name));
    }

    private static String image(Event event) {
        return "cloud://" + event.device.id + "/" + event.id.substring(event.id.indexOf(':') + 1) + ".jpg";
    }

    private static LocalDate day(String date) {
        return LocalDate.parse(date.replace("-", ""), DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static boolean onDay(int seconds, Device device, LocalDate day) {
        return Instant.ofEpochSecond(seconds).atZone(zone(device.timezone)).toLocalDate().equals(day);
    }

    /** A time zone as the SDK sends it, "GMT+08:00,Asia/Shanghai", or just one of its parts. */
    private static ZoneId zone(String timezone) {
        String id = timezone.substring(timezone.lastIndexOf(',') + 1).trim();
        return id.isEmpty() ? ZoneOffset.UTC : ZoneId.of(id);
    }

    // Sharing.

    private static void sharingRoutes() {
        route("POST", "/v2/share/user-id", c -> {
            Account account = null;
            for (Account candidate : ACCOUNTS.values()) {
                account = candidate.id == c.body.optInt("user_id") ? candidate : account;
            }
            return shareTo(owned(c, c.text("device_id")), account);
        });
        route("POST", "/v2/share/code", c -> {
            Secret invitation = invitation(c.text("code"));
            return new JSONObject().put("created_at", time(invitation.createdAt)).put("expired_at", time(invitation.expiresAt))
                    .put("device", new JSONArray().put(invitation.device.name))
                    .put("nickname", invitation.account.nickname).put("user_id", String.valueOf(invitation.account.id));
        });
        route("POST", "/v2/share/using-code", c -> {
            Secret invitation = invitation(c.text("code"));
            Account account = c.account();
            if (invitation.device.owner == account) {
                throw new Failure(BAD_REQUEST, "the device is yours");
            }
            Share share = share(invitation.device, account);
            if (share == null) {
                SHARES.add(new Share(++nextShareId, invitation.device, account, SHARE_ACTIVE));
            } else {
                share.type = SHARE_ACTIVE;
            }
            return null;
        });
        route("GET", "/v2/share/*", c -> {
            Device device = owned(c, c.arg(0));
            JSONArray items = new JSONArray();
            for (Share share : SHARES) {
                if (share.device == device) {
                    items.put(new JSONObject().put("share_id", share.id).put("share_time", time(share.time))
                            .put("share_type", share.type).put("nickname", share.user.nickname).put("user_id", share.user.id));
                }
            }
            return page(items, 0, Integer.MAX_VALUE);
        });
        route("POST", "/v2/share/*", c -> shareTo(owned(c, c.arg(0)), existing(c.text("username"))));
        route("GET", "/v2/share/code/*/*", c -> {
            Device device = owned(c, c.arg(0));
            int seconds = Integer.parseInt(c.arg(1));
            if (seconds <= 0) {
                throw new Failure(BAD_REQUEST, "an invitation must last");
            }
            String code = randomCode(8);
            INVITATIONS.put(code, new Secret(code, seconds, device.owner, device));
            return new JSONObject().put("code", code);
        });
        route("POST", "/v2/share/cancel/*", c -> {
            Device device = owned(c, c.arg(0));
            if (!SHARES.removeIf(s -> s.device == device && s.id == c.body.optInt("share_id") && s.type == c.body.optInt("share_type"))) {
                throw new Failure(NOT_FOUND, "unknown share");
            }
            return null;
        });
        route("DELETE", "/v2/share/quit/*", c -> {
            Account account = c.account();
            if (!SHARES.removeIf(s -> s.device.id.equals(c.arg(0)) && s.user == account && s.type == SHARE_ACTIVE)) {
                throw new Failure(NOT_FOUND, "the device is not shared with you");
            }
            return null;
        });
        route("POST", "/v2/share/acceptance/*", c -> {
            answerableShare(c).type = SHARE_ACTIVE;
            return null;
        });
        route("POST", "/v2/share/rejection/*", c -> {
            SHARES.remove(answerableShare(c));
            return null;
        });
        route("POST", "/v2/share/application/*", c -> {
            Account account = c.account();
            Device device = DEVICES.get(c.arg(0));
            if (device == null || device.owner == null) {
                throw new Failure(NOT_FOUND, "unknown device");
            }
            if (device.owner == account || share(device, account) != null) {
                throw new Failure(CONFLICT, "the device is already yours or shared with you");
            }
            SHARES.add(new Share(++nextShareId, device, account, SHARE_REQUESTED));
            return null;
        });
    }

    private static Object shareTo(Device device, Account user) {
        if (user == null) {
            throw new Failure(NOT_FOUND, "account not found");
        }
        if (user == device.owner || share(device, user) != null) {
            throw new Failure(CONFLICT, "the device is already shared with this account");
        }
        SHARES.add(new Share(++nextShareId, device, user, SHARE_PENDING));
        return null;
    }

    private static Share share(Device device, Account user) {
        for (Share share : SHARES) {
            if (share.device == device && share.user == user) {
                return share;
            }
        }
        return null;
    }

    /** A share waiting for this account: an offer to its recipient, a request to the owner. */
    private static Share answerableShare(Call call) {
        Account account = call.account();
        for (Share share : SHARES) {
            if (String.valueOf(share.id).equals(call.arg(0))) {
                if ((share.type == SHARE_PENDING && share.user == account)
                        || (share.type == SHARE_REQUESTED && share.device.owner == account)) {
                    return share;
                }
                throw new Failure(FORBIDDEN, "this share does not wait for you");
            }
        }
        throw new Failure(NOT_FOUND, "unknown share");
    }

    private static Secret invitation(String code) {
        Secret invitation = INVITATIONS.get(code);
        if (invitation == null) {
            throw new Failure(NOT_FOUND, "unknown invitation");
        }
        if (invitation.expiresAt < now()) {
            throw new Failure(EXPIRED, "invitation expired");
        }
        return invitation;
    }

    // Shared helpers.

    private static Device known(String deviceId) {
        Device device = DEVICES.get(deviceId);
        if (device == null) {
            throw new Failure(NOT_FOUND, "unknown device " + deviceId);
        }
        return device;
    }

    private static boolean canSee(Account account, Device device) {
        Share share = share(device, account);
        return device.owner == account || (share != null && share.type == SHARE_ACTIVE);
    }

    private static Device visible(Call call, String deviceId) {
        Device device = DEVICES.get(deviceId);
        if (device == null || !canSee(call.account(), device)) {
            throw new Failure(NOT_FOUND, "unknown device " + deviceId);
        }
        return device;
    }

    private static Device owned(Call call, String deviceId) {
        Device device = visible(call, deviceId);
        if (device.owner != call.account()) {
            throw new Failure(FORBIDDEN, "only the owner may do this");
        }
        return device;
    }

    private static JSONObject page(JSONArray items, int offset, int limit) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.length() && i - offset < limit; i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put("items", page).put("total", items.length());
    }

    private static boolean has(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String time(long seconds) {
        return Instant.ofEpochSecond(seconds).toString();
    }

    private static String randomCode(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return code.toString();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }
}
