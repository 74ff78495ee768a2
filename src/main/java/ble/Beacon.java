package ble;

import java.util.Locale;

/**
 * What one BLE advertisement tells: the device's address and, for an iBeacon, its UUID, major and
 * minor numbers; the transmit power at 1 m, the received level and the distance worked out from
 * both.
 */
public class Beacon {

    private static final int APPLE_COMPANY_ID = 0x004C;
    /** The transmit power at 1 m assumed when the advertisement gives none. */
    private static final int DEFAULT_TX_POWER = -59;

    private final String mac;
    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    public Beacon(String mac, String uuid, int major, int minor, int txPower, int rssi) {
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Reads the iBeacon frame out of the manufacturer data of the given company id; a device
     * without one gets an empty UUID, major and minor 0 and the advertised (or assumed) power.
     */
    public static Beacon of(String mac, int companyId, byte[] data, int advertisedTxPower, int rssi) {
        if (companyId == APPLE_COMPANY_ID && data != null && data.length >= 23 && data[0] == 0x02 && data[1] == 0x15) {
            StringBuilder uuid = new StringBuilder();
            for (int i = 2; i < 18; i++) {
                if (i == 6 || i == 8 || i == 10 || i == 12) {
                    uuid.append('-');
                }
                uuid.append(String.format(Locale.ROOT, "%02x", data[i] & 0xff));
            }
            int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
            int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
            return new Beacon(mac, uuid.toString(), major, minor, data[22], rssi);
        }
        int txPower = advertisedTxPower == Integer.MIN_VALUE || advertisedTxPower == 127
                ? DEFAULT_TX_POWER : advertisedTxPower;
        return new Beacon(mac, "", 0, 0, txPower, rssi);
    }

    public String getMac() {
        return mac;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    /** The distance in metres by free-space path loss from the power at 1 m. */
    public double getDistance() {
        return Math.pow(10d, (txPower - rssi) / 20d);
    }
}
