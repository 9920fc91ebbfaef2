/*
 * Stand-in for a Zephyr Bluetooth LE device (a device, so plain). It carries the setup GATT
 * service with the characteristics the app looks for and a readable firmware version, and plays
 * the device's side of the app's writes: each value (Wi-Fi SSID, Wi-Fi password, OAuth token)
 * comes as a chunk count and then that many string chunks, and is held whole once its last chunk
 * arrives; the update, reset and debug commands are taken once the auth characteristic has been
 * written. The host's Bluetooth (Robolectric's shadows in tests) hands it the app's GATT callback
 * through wrap(), so every write passes the device before the app hears of it; as over the air,
 * the app hears of reads and writes after its call has returned.
 */
package com.pelrinex.stubs.zephyr;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ZephyrDeviceStandIn {

    public static final UUID SETUP_SERVICE = UUID.fromString("D07CB5B7-4D52-44A6-AD82-078A7A32AE21");
    public static final UUID AUTH = characteristic(0x0001);
    public static final UUID SSID = characteristic(0x0010);
    public static final UUID PASSWORD = characteristic(0x0011);
    public static final UUID TOKEN = characteristic(0x0012);
    public static final UUID VERSION = characteristic(0x0000);
    public static final UUID DEBUG = characteristic(0x0002);
    public static final UUID RESET = characteristic(0x0003);
    public static final UUID UPDATE = characteristic(0x0004);

    private final String name;
    private final String address;
    private final BluetoothGattService service;
    private final Map<UUID, String> values = new HashMap<>();
    private final Map<UUID, StringBuilder> incoming = new HashMap<>();
    private final Map<UUID, Integer> chunksLeft = new HashMap<>();
    private final List<String> commands = new ArrayList<>();
    private boolean authorized;

    public ZephyrDeviceStandIn(String name, String address, String firmwareVersion) {
        this.name = name;
        this.address = address;
        service = new BluetoothGattService(SETUP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{AUTH, SSID, PASSWORD, TOKEN, DEBUG, RESET, UPDATE}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(firmwareVersion);
        service.addCharacteristic(version);
    }

    private static UUID characteristic(int id) {
        return UUID.fromString(String.format("00000000-0000-0000-0000-0000FFFF%04X", id));
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothGattService getService() {
        return service;
    }

    /** The Wi-Fi SSID, password and OAuth token as last written whole; null before. */
    public synchronized String getValue(UUID characteristic) {
        return values.get(characteristic);
    }

    /** The commands taken, oldest first: "update", "reset", "debug". */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    /** The app's callback as the device answers it: each write is taken here first. */
    public BluetoothGattCallback wrap(BluetoothGattCallback app) {
        Handler air = new Handler(Looper.getMainLooper());
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                air.post(() -> app.onCharacteristicRead(gatt, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                int answer = take(c.getUuid(), c.getValue()) ? status : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                air.post(() -> app.onCharacteristicWrite(gatt, c, answer));
            }
        };
    }

    private synchronized boolean take(UUID uuid, byte[] value) {
        byte[] bytes = value == null ? new byte[0] : value;
        if (uuid.equals(AUTH)) {
            authorized = true;
            return true;
        }
        if (uuid.equals(UPDATE) || uuid.equals(RESET) || uuid.equals(DEBUG)) {
            if (!authorized) {
                return false;
            }
            authorized = false;
            commands.add(new String(bytes, StandardCharsets.UTF_8));
            return true;
        }
        if (!uuid.equals(SSID) && !uuid.equals(PASSWORD) && !uuid.equals(TOKEN)) {
            return false;
        }
        Integer left = chunksLeft.get(uuid);
        if (left == null) {
            // The first write of a value is its chunk count, one byte.
            if (bytes.length != 1 || bytes[0] == 0) {
                return false;
            }
            chunksLeft.put(uuid, bytes[0] & 0xff);
            incoming.put(uuid, new StringBuilder());
            return true;
        }
        incoming.get(uuid).append(new String(bytes, StandardCharsets.UTF_8));
        if (left == 1) {
            chunksLeft.remove(uuid);
            values.put(uuid, incoming.remove(uuid).toString());
        } else {
            chunksLeft.put(uuid, left - 1);
        }
        return true;
    }
}
