/*
 * Fixed UUIDs by which BleService finds the lock's services, its characteristics and the
 * notification descriptor, and by which nameOf tells the characteristics apart.
 */
package ble;

import java.util.UUID;

/* GATT UUIDs of the lock. */
public class BleServiceConstants {
    public static final UUID SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARA_BATTERY_LV = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * CONSOLE and SWITCH are found in this service; BATTERY_LV is found in SERVICE_BATTERY.
     */
    public static final UUID SERVICE_SAPPHIRE_ORIGINAL = UUID.fromString("5a3d0100-3c7e-4b52-9f1d-2c6e8b4a0001");
    public static final UUID CHARA_CONSOLE = UUID.fromString("5a3d0101-3c7e-4b52-9f1d-2c6e8b4a0001");
    public static final UUID CHARA_SWITCH = UUID.fromString("5a3d0102-3c7e-4b52-9f1d-2c6e8b4a0001");
    /* Client Characteristic Configuration: turns notifications on and off */
    public static final UUID DESC_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
