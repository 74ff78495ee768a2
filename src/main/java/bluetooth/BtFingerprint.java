package bluetooth;

/** One Bluetooth device of a fingerprint: its address, name and signal level (dBm). */
public class BtFingerprint {
    public String address;
    public String name;
    public int level;
}
