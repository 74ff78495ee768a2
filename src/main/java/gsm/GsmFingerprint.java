package gsm;

/** One cell of a GSM fingerprint: its cell id, location area code and signal level (dBm). */
public class GsmFingerprint {
    public int cid;
    public int lac;
    public int level;
}
