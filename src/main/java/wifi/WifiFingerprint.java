package wifi;

/** One access point of a Wi-Fi fingerprint: its BSSID, SSID and signal level (dBm). */
public class WifiFingerprint {
    public String bssid;
    public String ssid;
    public int level;
}
