// Stand-in for a camera waiting to be provisioned (a device, not rebuilt). Over Bluetooth it is a
// peripheral on Robolectric's Bluetooth shadows (the host): it advertises its name to the LE scanner
// and, on a GATT connection, offers its service, whose profile characteristic takes the binding
// profile in chunks; the host's GATT callbacks reach the app on the main looper, as a phone's stack
// delivers them apart from the call, and none to a client once it is closed. On its access point it takes the profile the transmitter
// stand-in sends to its subnet's broadcast address. With the whole profile it joins the Wi-Fi the
// profile names and presents the bind token to the cloud stand-in.
package com.brirolin.ai.rapid.kit.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ProvisioningCamera {
    public static final UUID SERVICE = UUID.fromString("0000a100-0000-1000-8000-00805f9b34fb");
    /** Read only: the camera's id. */
    public static final UUID INFO = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");
    /** Takes the profile as written over Bluetooth: 'R' 'K', the JSON's length (2 bytes, big-endian), the JSON. */
    public static final UUID PROFILE = UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");
    private static final int HEADER = 4;
    private static final Map<String, ProvisioningCamera> HOTSPOTS = new ConcurrentHashMap<>();

    private final String deviceId;
    private final int profileProperties;
    private final ByteArrayOutputStream air = new ByteArrayOutputStream();
    private final List<byte[]> chunks = new CopyOnWriteArrayList<>();
    private final List<BluetoothGatt> clients = new CopyOnWriteArrayList<>();
    private volatile String wifi;
    private volatile int drops;
    private volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;
    private volatile boolean busy;

    private ProvisioningCamera(String deviceId, int profileProperties) {
        this.deviceId = deviceId;
        this.profileProperties = profileProperties;
        RapidCloud.addDevice(deviceId);
    }

    /**
     * A camera advertising as name at address, its profile characteristic with these
     * BluetoothGattCharacteristic properties. The phone's Bluetooth must be on to hear it.
     */
    public static ProvisioningCamera advertise(String deviceId, String address, String name, int profileProperties) {
        ProvisioningCamera camera = new ProvisioningCamera(deviceId, profileProperties);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(camera::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return camera;
    }

    /** A camera whose access point hears broadcasts to broadcastAddress, until it took a profile. */
    public static ProvisioningCamera hotspot(String deviceId, String broadcastAddress) {
        ProvisioningCamera camera = new ProvisioningCamera(deviceId, 0);
        HOTSPOTS.put(broadcastAddress, camera);
        return camera;
    }

    /** The profile as written over Bluetooth. */
    public static byte[] frame(String profile) {
        byte[] json = profile.getBytes(StandardCharsets.UTF_8);
        byte[] framed = new byte[HEADER + json.length];
        framed[0] = 'R';
        framed[1] = 'K';
        framed[2] = (byte) (json.length >> 8);
        framed[3] = (byte) json.length;
        System.arraycopy(json, 0, framed, HEADER, json.length);
        return framed;
    }

    /** A profile broadcast to address: true when a camera's access point took it. */
    static boolean broadcast(String address, String profile) {
        ProvisioningCamera camera = HOTSPOTS.get(address);
        if (camera == null || !camera.provision(profile)) {
            return false;
        }
        HOTSPOTS.remove(address, camera);
        return true;
    }

    /** The chunks written to the profile characteristic, in order. */
    public List<byte[]> chunks() {
        return chunks;
    }

    /** The GATT clients the phone opened to the camera, in order. */
    public List<BluetoothGatt> clients() {
        return clients;
    }

    /** Its next connections fail with status 133, as first attempts often do. */
    public ProvisioningCamera dropping(int connections) {
        drops = connections;
        return this;
    }

    /** Answers each write with this status and then drops the link with status 133. */
    public ProvisioningCamera failingWrites(int status) {
        writeStatus = status;
        return this;
    }

    /** The phone's stack refuses to queue a write to it, as when busy. */
    public ProvisioningCamera busy() {
        busy = true;
        return this;
    }

    /** The Wi-Fi the camera joined, or null before it took a profile. */
    public String wifi() {
        return wifi;
    }

    private void connected(BluetoothGatt gatt) {
        clients.add(gatt);
        ShadowBluetoothGatt host = shadowOf(gatt);
        BluetoothGattCallback app = host.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        Consumer<Runnable> deliver = callback -> main.post(() -> {
            if (!host.isClosed()) {
                callback.run();
            }
        });
        if (drops > 0) {
            drops--;
            deliver.accept(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        host.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                deliver.accept(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                deliver.accept(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver.accept(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                int answer = writeStatus;
                if (answer != BluetoothGatt.GATT_SUCCESS) {
                    deliver.accept(() -> app.onCharacteristicWrite(g, c, answer));
                    deliver.accept(() -> app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
                    return;
                }
                if (c.getUuid().equals(PROFILE)) {
                    take(c.getValue().clone());
                }
                deliver.accept(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        if (busy) {
            host.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(INFO,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        info.setValue(deviceId);
        service.addCharacteristic(info);
        service.addCharacteristic(new BluetoothGattCharacteristic(PROFILE, profileProperties,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        host.addDiscoverableService(service);
        synchronized (air) {
            air.reset();
        }
        main.post(() -> host.notifyConnection(gatt.getDevice().getAddress()));
    }

    private void take(byte[] chunk) {
        chunks.add(chunk);
        String profile;
        synchronized (air) {
            air.write(chunk, 0, chunk.length);
            byte[] got = air.toByteArray();
            if (got.length > 0 && got[0] != 'R' || got.length > 1 && got[1] != 'K') {
                air.reset();
                return;
            }
            int length = got.length < HEADER ? Integer.MAX_VALUE : (got[2] & 0xff) << 8 | got[3] & 0xff;
            if (got.length - HEADER < length) {
                return;
            }
            air.reset();
            profile = new String(got, HEADER, length, StandardCharsets.UTF_8);
        }
        provision(profile);
    }

    /** Joins the profile's Wi-Fi and presents its token; false for a profile that isn't one. */
    private boolean provision(String profile) {
        try {
            JSONObject json = new JSONObject(profile);
            String ssid = json.getString("ssid");
            if (ssid.isEmpty()) {
                return false;
            }
            wifi = ssid;
            RapidCloud.presentBindToken(deviceId, json.getString("token"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
