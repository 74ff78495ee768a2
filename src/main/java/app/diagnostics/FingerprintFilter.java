/*
 * Narrows a list of rows to the one row whose stored radio fingerprint best matches the scan text
 * held in an edit-text view. Each of the four public filters reads the view tag's "gn:data_field"
 * attribute to find the column holding the stored fingerprint. It parses that column's text into a
 * typed fingerprint set, then asks that technology's matcher for a distance against samples built
 * from the view's text. The lowest distance wins. The passed rows collection is then emptied and
 * refilled with at most the winner, so the caller's object is changed in place and also returned.
 */
package app.diagnostics;

import android.view.View;

import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnEditText;

import logging.Logger;

public abstract class FingerprintFilter {
    private static String logTag = "r5.f0";

    /**
     * One constant per radio technology, matching the four filter methods below.
     */
    public enum FingerprintType {
        WIFI,
        BT,
        GSM,
        BLE
    }

    /**
     * Precondition: the view must be a GnEditText, because its text is cast and read as the live
     * scan; otherwise a ClassCastException escapes. The result is rowsParam itself, holding zero
     * or one row.
     */
    public static DtRows filterWifi(View viewWifi, DtRows rowsParam) {
        DtRow finalRow = null;

        String fieldName = TagUtils.getTagAttribute("gn:data_field", viewWifi.getTag());

        // Starting at Integer.MAX_VALUE lets the first scored row win on any smaller distance.
        // Ties keep the earlier row: distances 7, 3, 3 select the second row.
        int winDistance = Integer.MAX_VALUE;

        for (DtRow r : rowsParam.getRows()) {
            for (String key : r.keySet()) {
                // Only the column named by the tag is scored; a row without that column gets no
                // distance and can never be chosen.
                if (!key.equals(fieldName)) continue;

                // A fresh set per row keeps one row's fingerprints out of another row's distance.
                wifi.WifiFingerprintSet fps = new wifi.WifiFingerprintSet();

                GnValue v = r.get(key);
                // A null value skips to the next key, and since keys are unique the row ends up
                // unscored.
                if (v == null) {
                    continue;
                }

                String fieldStr = v.getValue(DtText.class).getText();
                // One record per line, with fields split by ";". For example "aa:bb;Home;-60"
                // gives bssid aa:bb, ssid Home and level -60. Lines with fewer than three fields
                // are skipped silently, and extra fields are ignored.
                for (String fpStr : fieldStr.split("\n")) {
                    try {
                        String[] tokens = fpStr.split(";");
                        if (tokens.length > 2) {
                            String bssid = tokens[0];
                            String ssid = tokens[1];
                            int level = Integer.parseInt(tokens[2]);

                            wifi.WifiFingerprint fp = new wifi.WifiFingerprint();
                            fp.bssid = bssid;
                            fp.ssid = ssid;
                            fp.level = level;

                            fps.add(fp);
                        }
                    } catch (Exception e) {
                        // A non-numeric level drops only that line; the row is still scored on the
                        // lines that did parse.
                        Logger.log(Logger.LogCategory.EXCEPTION, logTag, "NOT VALID WIFI FINGERPRINT!");
                        e.printStackTrace();
                    }
                }

                // The scan samples are rebuilt from the view's text for every scored row, so each
                // row is compared with the same current scan.
                int newDistance = wifi.WifiMatcher.matchDistance(fps, wifi.WifiMatcher.toSamples(((GnEditText) viewWifi).getText()));

                if (newDistance < winDistance) {
                    finalRow = r;
                    winDistance = newDistance;
                }

                // Once the data field is scored, the remaining keys of this row are not examined.
                break;
            }
        }

        // Clearing runs after the loop, so the iteration is never disturbed. If no row was scored,
        // the caller gets an empty list.
        rowsParam.getRows().clear();

        if (finalRow != null) {
            rowsParam.getRows().add(finalRow);
        }

        return rowsParam;
    }

    /**
     * Same flow as filterWifi, but records are read as "address;name;level" into Bluetooth
     * fingerprints and matched by BtMatcher.
     */
    public static DtRows filterBt(View viewWifi, DtRows rowsParam) {
        DtRow finalRow = null;

        String fieldName = TagUtils.getTagAttribute("gn:data_field", viewWifi.getTag());

        int winDistance = Integer.MAX_VALUE;

        for (DtRow r : rowsParam.getRows()) {
            for (String key : r.keySet()) {
                if (!key.equals(fieldName)) continue;

                bluetooth.BtFingerprintSet fps = new bluetooth.BtFingerprintSet();

                GnValue v = r.get(key);
                if (v == null) {
                    continue;
                }

                String fieldStr = v.getValue(DtText.class).getText();
                for (String fpStr : fieldStr.split("\n")) {
                    try {
                        String[] tokens = fpStr.split(";");
                        if (tokens.length > 2) {
                            String bssid = tokens[0];
                            String ssid = tokens[1];
                            int level = Integer.parseInt(tokens[2]);

                            bluetooth.BtFingerprint fp = new bluetooth.BtFingerprint();
                            fp.address = bssid;
                            fp.name = ssid;
                            fp.level = level;

                            fps.add(fp);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogCategory.EXCEPTION, logTag, "NOT VALID BT FINGERPRINT!");
                        e.printStackTrace();
                    }
                }

                int newDistance = bluetooth.BtMatcher.matchDistance(fps, bluetooth.BtMatcher.toSamples(((GnEditText) viewWifi).getText()));

                if (newDistance < winDistance) {
                    finalRow = r;
                    winDistance = newDistance;
                }

                break;
            }
        }

        rowsParam.getRows().clear();

        if (finalRow != null) {
            rowsParam.getRows().add(finalRow);
        }

        return rowsParam;
    }

    /**
     * Same flow as filterWifi, except all three fields are integers, "cid;lac;level". For example
     * "1234;56;-80" gives cid 1234, lac 56 and level -80, and a non-numeric cid or lac drops the
     * line.
     */
    public static DtRows filterGsm(View viewWifi, DtRows rowsParam) {
        DtRow finalRow = null;

        String fieldName = TagUtils.getTagAttribute("gn:data_field", viewWifi.getTag());

        int winDistance = Integer.MAX_VALUE;

        for (DtRow r : rowsParam.getRows()) {
            for (String key : r.keySet()) {
                if (!key.equals(fieldName)) continue;

                gsm.GsmFingerprintSet fps = new gsm.GsmFingerprintSet();

                GnValue v = r.get(key);
                if (v == null) {
                    continue;
                }

                String fieldStr = v.getValue(DtText.class).getText();
                for (String fpStr : fieldStr.split("\n")) {
                    try {
                        String[] tokens = fpStr.split(";");
                        if (tokens.length > 2) {
                            int cid = Integer.parseInt(tokens[0]);
                            int lac = Integer.parseInt(tokens[1]);
                            int level = Integer.parseInt(tokens[2]);

                            gsm.GsmFingerprint fp = new gsm.GsmFingerprint();
                            fp.cid = cid;
                            fp.lac = lac;
                            fp.level = level;

                            fps.add(fp);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogCategory.EXCEPTION, logTag, "NOT VALID GSM FINGERPRINT!");
                        e.printStackTrace();
                    }
                }

                int newDistance = gsm.GsmMatcher.matchDistance(fps, gsm.GsmMatcher.toSamples(((GnEditText) viewWifi).getText()));

                if (newDistance < winDistance) {
                    finalRow = r;
                    winDistance = newDistance;
                }

                break;
            }
        }

        rowsParam.getRows().clear();

        if (finalRow != null) {
            rowsParam.getRows().add(finalRow);
        }

        return rowsParam;
    }

    /**
     * Same flow as filterWifi, but records are "address;name;level;minConnectable". Any line
     * without a parsable fourth field ends up in the catch below and is dropped.
     */
    public static DtRows filterBle(View viewWifi, DtRows rowsParam) {
        DtRow finalRow = null;

        String fieldName = TagUtils.getTagAttribute("gn:data_field", viewWifi.getTag());

        int winDistance = Integer.MAX_VALUE;

        for (DtRow r : rowsParam.getRows()) {
            for (String key : r.keySet()) {
                if (!key.equals(fieldName)) continue;

                ble.BleFingerprintSet fps = new ble.BleFingerprintSet();

                GnValue v = r.get(key);
                if (v == null) {
                    continue;
                }

                String fieldStr = v.getValue(DtText.class).getText();
                for (String fpStr : fieldStr.split("\n")) {
                    try {
                        String[] tokens = fpStr.split(";");
                        if (tokens.length > 2) {
                            String addr = tokens[0];
                            String name = tokens[1];
                            int level = Integer.parseInt(tokens[2]);
                            int minConnectable = Integer.parseInt(tokens[3]);

                            ble.BleFingerprint fp = new ble.BleFingerprint();
                            fp.address = addr;
                            fp.name = name;
                            fp.level = level;
                            fp.minConnectable = minConnectable;

                            fps.add(fp);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogCategory.EXCEPTION, logTag, "NOT VALID BLE FINGERPRINT!");
                        e.printStackTrace();
                    }
                }

                int newDistance = ble.BleMatcher.matchDistance(fps, ble.BleMatcher.toSamples(((GnEditText) viewWifi).getText()));

                if (newDistance < winDistance) {
                    finalRow = r;
                    winDistance = newDistance;
                }

                break;
            }
        }

        rowsParam.getRows().clear();

        if (finalRow != null) {
            rowsParam.getRows().add(finalRow);
        }

        return rowsParam;
    }
}
