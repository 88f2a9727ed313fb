// Stand-in for the devices behind the RapidKit native libraries (cameras and pet feeders, not
// rebuilt): each device the cloud stand-in knows keeps here its settings, PTZ, SD card and records,
// Wi-Fi and feeder, in memory, and answers standard instructs as {"code", "data"} from them.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.Instruct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class RapidDevice {
    /** The raw pipe instruct id carrying a standard request {"name", "params"}; the reply is {"code", "data"}. */
    public static final int STANDARD_INSTRUCT = 1;
    /** The external data type of the device's event pushes: data2 is the time in seconds, the buffer {"name", "params"}. */
    public static final int EVENT_PUSH = 1;

    /** A recording on the SD card, times in epoch seconds; eventTs is 0 for one without an event. */
    public static final class Record {
        public final int start, end, duration, event, eventTs;

        Record(int start, int duration, int event) {
            this.start = start;
            this.end = start + duration;
            this.duration = duration;
            this.event = event;
            this.eventTs = event == 0 ? 0 : start;
        }
    }

    private static final int OK = Instruct.RAPID_Core_InstructState_RESPONSE_SUCCESS;
    private static final int UNSUPPORTED = Instruct.RAPID_Core_InstructState_DEVICE_UNSUPPORT_CMD;
    private static final int INVALID = Instruct.RAPID_Core_InstructState_DEVICE_INVALID_PARAM;
    /**
     * The card's size is this fixed number of megabytes for every device, and "card_state" works
     * out free space from the records' durations at KB_PER_SECOND kilobytes a second, whereas a
     * real camera reports the figures of the card it actually holds.
     */
    private static final int CARD_MB = 32768, KB_PER_SECOND = 256;
    private static final double STEP = 10, ZOOM_STEP = 0.5;
    private static final double[][] DIRECTIONS = {{0, STEP}, {0, -STEP}, {-STEP, 0}, {STEP, 0}}; // up, down, left, right
    private static final String QUALITIES = "[{\"label\":\"HD\",\"value\":1},{\"label\":\"SD\",\"value\":0}]";
    /**
     * The nearby networks are always these two fixed entries with fixed signal levels, and
     * "set_wifi_info" accepts only these SSIDs, whereas a real device scans for the networks
     * around it.
     */
    private static final String NEARBY = "[{\"ssid\":\"home\",\"signal\":72,\"mode\":0,\"enctype\":3,\"status\":0},"
            + "{\"ssid\":\"guest\",\"signal\":40,\"mode\":0,\"enctype\":0,\"status\":0}]";
    // get command, set command (null: read only), a new device's reply, "setKey=replyKey" renames,
    // the parameter that picks one of several values (a channel of 0 or none is the primary one)
    private static final String[][] SETTINGS = {
            {"abilities", null, "{\"feature\":{\"ptz\":1,\"zoom\":1,\"channels\":2,\"feeder\":1,\"sd_card\":1},"
                    + "\"setting\":{\"led\":1,\"volume\":1,\"night_vision\":1,\"light\":1}}"},
            {"get_primary_channel", "set_primary_channel", "{\"channel\":1}"},
            {"get_event_state", "set_event_state", "{\"enabled\":0}", "", "event"},
            {"get_alarm_state", "set_alarm_state", "{\"status\":0}", "enable=status"},
            {"get_ai_state", "set_ai_state", "{\"ait_mask\":0,\"ai_flags\":0}"},
            {"get_battery_state", null, "{\"mode\":0,\"power\":100,\"low\":0}"},
            {"get_led_state", "set_led_state", "{\"status\":1}"},
            {"get_device_switch", "set_device_switch", "{\"status\":1}"},
            {"get_power_hz", "set_power_hz", "{\"mode\":0}"},
            {"get_night_vision_mode", "set_night_vision_mode", "{\"mode\":0,\"support\":7}"},
            {"get_motion_detect_sensitivity", "set_motion_detect_sensitivity", "{\"enabled\":1,\"sensitivity\":50}", "enable=enabled"},
            {"get_light_mode", "set_light_mode", "{\"mode\":0,\"support\":3}"},
            {"get_picture_mode", "set_picture_mode", "{\"mode\":0}", "", "channel"},
            {"get_record_config", "set_record_config", "{\"record_type\":1,\"record_quality\":0}"},
            {"get_ip_config", "set_ip_config", "{\"intf\":\"wlan0\",\"enable_dhcp\":1,\"ip\":\"192.168.1.20\","
                    + "\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.1.1\",\"dns1\":\"192.168.1.1\",\"dns2\":\"\","
                    + "\"mac\":\"02:00:00:00:00:01\"}"},
            {"get_time_plan", "set_time_plan", "{\"plan_count\":0,\"plan_list\":[]}"},
            {"get_feed_config", null, "{\"max_timers\":8,\"max_servings\":10}"},
            {"get_feed_schedule", "set_feed_schedule", "{\"timer_count\":0,\"timer_list\":[]}", "enable=state"},
            {"get_alarm_tone_spec", null, "{\"audio_sample_rate\":8000,\"audio_bit_depth\":16,\"audio_channels\":1,"
                    + "\"current_tone_id\":0,\"audio_size_limit_kb\":64,\"ExpectedFileFormats\":[0,1],\"SupportedAudioCodecs\":[0,2]}"},
            {"get_volume", "set_volume", "{\"volume\":50,\"flags\":1}", "range=flags"},
            {"get_motion_tracker", "set_motion_tracker", "{\"mode\":0,\"support\":3}"},
            {"get_microphone_switch", "set_microphone_switch", "{\"status\":1}"},
            {"get_microphone_level", "set_microphone_level", "{\"sensitivity\":50}"},
            {"get_pir_sens", "set_pir_sens", "{\"sensitivity\":50}"},
    };

    private static final Map<String, RapidDevice> DEVICES = new HashMap<>();

    private final RapidCloud.Device cloud;
    private final Map<String, JSONObject> settings = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<Integer, double[]> ptz = new HashMap<>();
    private double[] moving; // dx, dy, dz and channel of a continuous move
    private final JSONArray nearby;
    private String wifi = "home";
    private boolean awake;
    private int reboots, alarmSounds, servingsFed;
    /** Whether the device answers on the local network (LanDiscovery, a pipe in LAN mode). */
    public volatile boolean onLan;
    volatile boolean tokenPrepared;

    private RapidDevice(RapidCloud.Device cloud) {
        this.cloud = cloud;
        try {
            nearby = new JSONArray(NEARBY);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device the cloud knows by this id (a new one after the cloud forgot it), or null. */
    public static synchronized RapidDevice of(String id) {
        RapidCloud.Device cloud = RapidCloud.device(id);
        RapidDevice device = DEVICES.get(id);
        if (cloud != null && (device == null || device.cloud != cloud)) {
            device = new RapidDevice(cloud);
            DEVICES.put(id, device);
        }
        return cloud == null ? null : device;
    }

    /** The ids of the devices on the local network that are switched on. */
    static synchronized List<String> onLocalNetwork() {
        List<String> ids = new ArrayList<>();
        for (RapidDevice device : DEVICES.values()) {
            if (device.onLan && device.online() && RapidCloud.device(device.id()) == device.cloud) {
                ids.add(device.id());
            }
        }
        return ids;
    }

    public String id() {
        return cloud.id;
    }

    public boolean online() {
        return cloud.online;
    }

    /** The SD card's recordings, oldest first. */
    public synchronized List<Record> records() {
        List<Record> list = new ArrayList<>(records);
        list.sort(Comparator.comparingInt(record -> record.start));
        return list;
    }

    /** The device records a clip of duration seconds from start (epoch seconds), for an event or 0. */
    public synchronized void addRecord(int start, int duration, int event) {
        records.add(new Record(start, duration, event));
    }

    public synchronized boolean awake() {
        return awake;
    }

    public synchronized int reboots() {
        return reboots;
    }

    public synchronized int alarmSoundsPlayed() {
        return alarmSounds;
    }

    public synchronized int servingsFed() {
        return servingsFed;
    }

    /** Sends external data to the listeners on the established pipes to this device. */
    public void push(int type, int value, byte[] data) {
        DevicePipe.push(this, type, value, data);
    }

    /** The answer to a raw standard instruct {"name", "params"}. */
    byte[] handle(byte[] request) {
        String reply;
        try {
            JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
            reply = handle(in.getString("name"), in.optString("params"));
        } catch (JSONException e) {
            reply = "{\"code\":" + INVALID + "}";
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    /** The answer {"code", "data"} to a standard request. */
    synchronized String handle(String name, String params) {
        try {
            Object data = answer(name, params.isEmpty() ? new JSONObject() : new JSONObject(params));
            return data == null ? "{\"code\":" + UNSUPPORTED + "}" : new JSONObject().put("code", OK).put("data", data).toString();
        } catch (JSONException | IllegalArgumentException e) {
            return "{\"code\":" + INVALID + "}";
        }
    }

    private Object answer(String name, JSONObject in) throws JSONException {
        switch (name) {
            case "keep_awake":
            case "leave_awake":
                awake = name.equals("keep_awake");
                return done();
            case "ptz_reset": {
                double[] p = position(channel(in));
                p[0] = 0;
                p[1] = 0;
                moving = null;
                return done();
            }
            case "ptz_stop_moving":
                moving = null;
                return done();
            case "ptz_move_by_step":
            case "ptz_move_by_continuous": {
                int d = in.getInt("direction");
                check(d >= 0 && d < DIRECTIONS.length);
                return move(name.endsWith("continuous"), in, DIRECTIONS[d][0], DIRECTIONS[d][1], 0);
            }
            case "zoom_in_continuous":
            case "zoom_out_continuous":
                return move(true, in, 0, 0, name.startsWith("zoom_in") ? ZOOM_STEP : -ZOOM_STEP);
            case "get_ptz_position": {
                int channel = channel(in);
                double[] p = position(channel);
                if (moving != null && moving[3] == channel) {
                    step(p, moving[0], moving[1], moving[2]); // still turning since the last look
                }
                return new JSONObject().put("x", p[0]).put("y", p[1]).put("z", p[2]);
            }
            case "set_ptz_position": {
                double[] p = position(channel(in));
                double x = in.getDouble("x"), y = in.getDouble("y"); // -1 leaves pan and tilt as they are
                step(p, x == -1 ? 0 : x - p[0], y == -1 ? 0 : y - p[1], in.getDouble("z") - p[2]);
                return done();
            }
            case "get_quality":
                return new JSONArray(QUALITIES);
            // The device stays online through a reboot here: it only counts it, ends keep-awake
            // and any continuous move, and pushes an event, whereas a real camera drops off the
            // network while it restarts.
            case "reboot":
                reboots++;
                awake = false;
                moving = null;
                return pushed(name, in);
            case "card_format":
                records.clear();
                return done();
            case "card_state": {
                long usedKb = 0;
                for (Record record : records) {
                    usedKb += (long) record.duration * KB_PER_SECOND;
                }
                return new JSONObject().put("total", CARD_MB).put("free", Math.max(0, CARD_MB - (int) (usedKb / 1024)));
            }
            case "play_alarm_sound":
                alarmSounds++;
                return pushed(name, in);
            case "feed_pet": {
                int serving = in.getInt("serving");
                check(serving > 0 && serving <= value("get_feed_config").getInt("max_servings"));
                servingsFed += serving;
                return pushed(name, in);
            }
            case "list_record_date": {
                TreeSet<Integer> days = new TreeSet<>();
                Calendar calendar = Calendar.getInstance();
                for (Record record : records) {
                    calendar.setTimeInMillis(record.start * 1000L);
                    days.add(calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH));
                }
                JSONArray list = new JSONArray();
                for (int day : days) {
                    list.put(new JSONObject().put("year", day / 10000).put("month", day / 100 % 100).put("day", day % 100));
                }
                return new JSONObject().put("count", list.length()).put("list", list);
            }
            case "list_record_index": {
                long from = in.getLong("start_time"), to = in.getLong("end_time");
                JSONArray items = new JSONArray();
                for (Record r : records()) {
                    if (r.start <= to && r.end >= from) {
                        items.put(new JSONObject().put("start", r.start).put("end", r.end).put("duration", r.duration)
                                .put("event", r.event).put("event_ts", r.eventTs));
                    }
                }
                return new JSONObject().put("total", items.length()).put("items", items);
            }
            case "get_wifi_info":
                return new JSONObject().put("ssid", wifi).put("signal", network(wifi).getInt("signal"));
            case "get_signal_level":
                return new JSONObject().put("activeNetIntf", 1).put("signalLevel", network(wifi).getInt("signal"));
            case "list_nearby_wifi":
                for (int i = 0; i < nearby.length(); i++) {
                    JSONObject network = nearby.getJSONObject(i);
                    network.put("status", network.getString("ssid").equals(wifi) ? 1 : 0);
                }
                return new JSONObject().put("number", nearby.length()).put("list", nearby);
            case "set_wifi_info": {
                JSONObject network = network(in.getString("ssid"));
                check(network != null && (network.getInt("enctype") == 0 || !in.getString("password").isEmpty()));
                wifi = in.getString("ssid");
                return done();
            }
            case "set_alarm_tone": {
                JSONObject spec = value("get_alarm_tone_spec");
                byte[] tone = Base64.getDecoder().decode(in.getString("base64_content"));
                check(contains(spec.getJSONArray("ExpectedFileFormats"), in.getInt("format"))
                        && contains(spec.getJSONArray("SupportedAudioCodecs"), in.getInt("codec"))
                        && tone.length <= spec.getInt("audio_size_limit_kb") * 1024);
                spec.put("current_tone_id", in.getInt("id"));
                return done();
            }
            default:
                return setting(name, in);
        }
    }

    /** A get answers the stored value; a set changes the keys it names, renamed as the device keeps them. */
    private Object setting(String name, JSONObject in) throws JSONException {
        for (String[] row : SETTINGS) {
            if (!name.equals(row[0]) && !name.equals(row[1])) {
                continue;
            }
            String key = row[0];
            if (row.length > 4) {
                key += "#" + (row[4].equals("channel") ? channel(in) : in.getInt(row[4]));
                in.remove(row[4]);
            }
            JSONObject current = value(key, row[2]);
            if (name.equals(row[0])) {
                return current;
            }
            JSONObject next = new JSONObject(current.toString());
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String from = keys.next(), to = renamed(row, from);
                Object was = next.opt(to), value = in.get(from);
                check(was != null && !to.equals("support")
                        && (was.getClass() == value.getClass() || was instanceof Number && value instanceof Number));
                for (int i = 0; value instanceof JSONArray && i < ((JSONArray) value).length(); i++) {
                    JSONObject item = ((JSONArray) value).optJSONObject(i); // the items of a list are renamed too
                    for (String field : item == null ? new ArrayList<String>() : listOf(item.keys())) {
                        item.put(renamed(row, field), item.remove(field));
                    }
                }
                next.put(to, value);
            }
            for (String level : new String[]{"volume", "sensitivity"}) {
                check(next.optInt(level, 0) >= 0 && next.optInt(level, 0) <= 100);
            }
            check(!next.has("support") || next.getInt("mode") >= 0 && (next.getInt("support") >> next.getInt("mode") & 1) == 1);
            check(!next.has("timer_list") || next.getJSONArray("timer_list").length() <= value("get_feed_config").getInt("max_timers"));
            settings.put(key, next);
            return done();
        }
        return null;
    }

    private static List<String> listOf(Iterator<String> keys) {
        List<String> list = new ArrayList<>();
        keys.forEachRemaining(list::add);
        return list;
    }

    private static String renamed(String[] row, String key) {
        if (row.length > 3) {
            for (String pair : row[3].split(",")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return key;
    }

    private JSONObject value(String key, String defaults) throws JSONException {
        JSONObject value = settings.get(key);
        if (value == null) {
            value = new JSONObject(defaults);
            settings.put(key, value);
        }
        return value;
    }

    private JSONObject value(String get) throws JSONException {
        for (String[] row : SETTINGS) {
            if (row[0].equals(get)) {
                return value(get, row[2]);
            }
        }
        throw new IllegalStateException(get);
    }

    private int channel(JSONObject in) throws JSONException {
        int channel = in.optInt("channel", 0);
        return channel != 0 ? channel : value("get_primary_channel").getInt("channel");
    }

    private double[] position(int channel) {
        return ptz.computeIfAbsent(channel, c -> new double[]{0, 0, 1});
    }

    private JSONObject move(boolean continuous, JSONObject in, double dx, double dy, double dz) throws JSONException {
        int channel = channel(in);
        step(position(channel), dx, dy, dz);
        moving = continuous ? new double[]{dx, dy, dz, channel} : null;
        return done();
    }

    private static void step(double[] p, double dx, double dy, double dz) {
        p[0] = Math.max(-180, Math.min(180, p[0] + dx));
        p[1] = Math.max(-90, Math.min(90, p[1] + dy));
        p[2] = Math.max(1, Math.min(10, p[2] + dz));
    }

    private JSONObject network(String ssid) throws JSONException {
        for (int i = 0; i < nearby.length(); i++) {
            if (nearby.getJSONObject(i).getString("ssid").equals(ssid)) {
                return nearby.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static void check(boolean valid) {
        if (!valid) {
            throw new IllegalArgumentException("invalid parameter");
        }
    }

    private JSONObject pushed(String name, JSONObject in) throws JSONException {
        byte[] event = new JSONObject().put("name", name).put("params", in).toString().getBytes(StandardCharsets.UTF_8);
        push(EVENT_PUSH, (int) (System.currentTimeMillis() / 1000), event);
        return done();
    }

    private static JSONObject done() throws JSONException {
        return new JSONObject().put("result", 0);
    }
}
