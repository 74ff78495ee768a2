/*
 * Gets a device position from a GpsLocationProvider or, in mock mode, from an entry stored earlier
 * on a LayoutActivity, and hands it to an AsyncResponse listener as a Bundle. Every fix passes
 * through processLocation. It formats the coordinates to eight decimals, then either reports them
 * directly or, when reverse geocoding is on, starts an AddressLookupTask against a configurable
 * reverse-geocoding URL. Mock mode needs the context to be a LayoutActivity whose dataHandler was
 * filled by enableMockLocation before start. The gpsEnabled flag picks whether the provider
 * reaches this object through its consumer or its listener interface; both routes end in
 * processLocation.
 */
package app.actions;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;

import gps.LocationChangeListener;

import gps.LocationConsumer;

import callbacks.AsyncResponse;

import async.AddressLookupTask;

import app.location.GpsLocationProvider;

import app.service.ServiceBase;

import app.diagnostics.PrefsHelper;

import logging.Logger;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Random;

public class GpsLocationTracker extends ServiceBase implements LocationChangeListener,LocationConsumer {

    private static final String TAG = "d5.l";
    private int samplesA = 0;
    private int samplesB = 0;
    private int retryCount = 0;
    private int errorCount = 0;
    /**
     * These stay "0.0" until the first fix. After that, each fix overwrites them with
     * eight-decimal text.
     */
    private String latitudeText = "0.0";
    private String longitudeText = "0.0";
    /**
     * Each fix appends its accuracy to this text with no separator between values.
     */
    private String accuracyLog = "";
    /**
     * Set only by nmeaListener, as the raw field text from GPGSA sentences.
     */
    private String pdop = "";
    private String hdop = "";
    public AsyncResponse listener = null;
    boolean mockLocation = false;
    private AbstractMap.SimpleEntry lastEntry = null;
    Handler handler = new Handler();
    boolean gpsEnabled = true;
    private boolean reverseGeocode;
    private Context context;
    GpsLocationProvider gpsSource;
    boolean keepAlive = false;
    /**
     * The default when the field is created; the constructor replaces it with its providers
     * argument.
     */
    String[] providers = new String[]{"gps"};
    private String providerTag;
    private Integer minTime;
    private Long minInterval;

    public void setLastEntry(AbstractMap.SimpleEntry lastEntry) {
        this.lastEntry = lastEntry;
    }

    public AbstractMap.SimpleEntry getLastEntry() {
        return lastEntry;
    }

    public void setProviderTag(String providerTag) {
        this.providerTag = providerTag;
    }

    public void setMinInterval(Long minInterval) {
        this.minInterval = minInterval;
    }

    public void setMinTime(Integer minTime) {
        this.minTime = minTime;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Only one callback route is wired at a time: the consumer when enabled, the listener
     * otherwise, with the other set to null. gpsSource is always set by the constructor, so this
     * can be called any time after construction.
     */
    public void setGpsEnabled(boolean gpsEnabled) {

        if (gpsEnabled) {
            gpsSource.setLocationConsumer(this);
            gpsSource.setLocationListener(null);
        } else {
            gpsSource.setLocationConsumer(null);
            gpsSource.setLocationListener(this);
        }
        this.gpsEnabled = gpsEnabled;
    }

    public void setMockLocation(boolean mockLocation) {
        this.mockLocation = mockLocation;
    }

    public void setProviders(String[] providers) {
        this.providers = providers;
    }

    public boolean isReverseGeocode() {
        return reverseGeocode;
    }

    public void setReverseGeocode(boolean reverseGeocode) {
        this.reverseGeocode = reverseGeocode;
    }

    /**
     * Only when the PREF_KEY_GPS_MOCK preference is true, this picks one of ten fixed
     * AddressLocation entries at random and stores it as the activity's dataHandler. nextInt(10) +
     * 1 yields 1 to 10, so every case can be chosen. buildMockLocation and the mock branches later
     * read this entry. When the preference is false, it only logs.
     */
    public static void enableMockLocation(LayoutActivity activity) {

        boolean mockLoc = PrefsHelper.getDefaultBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE);
        if (mockLoc) {
            Random r = new Random();
            int choice = r.nextInt(10) + 1;
            AddressLocation mock = new AddressLocation();
            switch (choice) {
                case 1: {
                    // A single value can hold several candidate address strings, separated by
                    // "|||".
                    mock.setAddresses("Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Mare Solar Jan Beispiel Solartechnik, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland|||Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Rent-A-Trainer-Berlin Gym, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland|||Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Ventriga GmbH, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland|||Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland");
                    mock.setLatitude(52.49738);
                    mock.setLongitude(13.35033);
                }
                break;
                case 2: {
                    mock.setAddresses("Frankfurter Stra\u00dfe, 200, 51147,K\u00f6ln,Wahn, Eiscaf\u00e9 Forum, Porz, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland|||Frankfurter Stra\u00dfe, 200, 51147,K\u00f6ln,Wahn, Day & Night Fashion, Porz, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland|||Frankfurter Stra\u00dfe, 200, 51147,K\u00f6ln,Wahn, Groove Bar & Lounge, Porz, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland|||Frankfurter Stra\u00dfe, 200, 51065,K\u00f6ln,Buchheim, T\u00dcV, M\u00fclheim, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland");
                    mock.setLatitude(50.85793);
                    mock.setLongitude(7.08597);
                }
                break;
                case 3: {
                    mock.setAddresses("Leystra\u00dfe, 87-93, 1200,KG Brigittenau, Brigittenau, Wien, \u00d6sterreich|||Leystra\u00dfe, 87-93, 1200,KG Brigittenau, Fuhrhof MA48, Brigittenau, Wien, \u00d6sterreich");
                    mock.setLatitude(48.23555);
                    mock.setLongitude(16.38655);
                }
                break;

                case 4: {
                    mock.setAddresses("Schillerstra\u00dfe, 2, 15366,Neuenhagen, M\u00e4rkisch-Oderland, Brandenburg, Deutschland|||Schillerstra\u00dfe, 2, 15345,Rehfelde-Siedlung,Rehfelde, Rehfelde-Siedlung, M\u00e4rkische Schweiz, M\u00e4rkisch-Oderland, Brandenburg, Deutschland|||Schillerstra\u00dfe, 2, 15370,Fredersdorf-Nord,Fredersdorf-Vogelsdorf, Fredersdorf-Nord, M\u00e4rkisch-Oderland, Brandenburg, Deutschland|||Schillerstra\u00dfe, 2, 15344,Strausberg, M\u00e4rkisch-Oderland, Brandenburg, Deutschland");
                    mock.setLatitude(52.51835);
                    mock.setLongitude(13.70561);
                }
                break;
                case 5: {
                    mock.setAddresses("Eichenb\u00fchler Stra\u00dfe, 79, 63927,Miltenberg,B\u00fcrgstadt, Franken-Garage, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland|||Eichenb\u00fchler Stra\u00dfe, 79, 63927,Miltenberg,B\u00fcrgstadt, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland");
                    mock.setLatitude(49.70596);
                    mock.setLongitude(9.27597);
                }
                break;
                case 6: {
                    mock.setAddresses("Calle Jacaranda, 8, 38360,Urbanizacion Los Naranjos,El Sauzal, Urbanizacion Los Naranjos, Santa Cruz de Tenerife, Canarias, Espa\u00f1a");
                    mock.setLatitude(28.46721);
                    mock.setLongitude(-16.45042);
                }
                break;
                case 7: {
                    mock.setAddresses("Meckenheimer Stra\u00dfe, 55, 53919,Pfingstm\u00fchle,Weilerswist, Pfingstm\u00fchle, Metternich, Kreis Euskirchen, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland");
                    mock.setLatitude(50.73406);
                    mock.setLongitude(6.89141);
                }
                break;
                case 8: {
                    mock.setAddresses("\u6771\u4eac\u90fd\u5e81, \u3075\u308c\u3042\u3044\u901a\u308a, \u65b0\u5bbf\u533a, \u6771\u4eac\u90fd, 163-8001, \u65e5\u672c");
                    mock.setLatitude(35.6894875);
                    mock.setLongitude(139.6917063);
                }
                break;
                case 9: {
                    mock.setAddresses("Grand Parade, City Centre, Cape Town, City of Cape Town, Western Cape, 8001, South Africa");
                    mock.setLatitude(-33.9248685);
                    mock.setLongitude(18.42405529);
                }
                break;
                case 10: {
                    mock.setAddresses("Celery Drive, Oakes Field, New Providence, 242, The Bahamas");
                    mock.setLatitude(25.0479835);
                    mock.setLongitude(-77.355413);
                }
                break;
            }
            activity.dataHandler = mock;
        } else {
            Logger.log(Logger.LogCategory.SERVICE, TAG, "Please enable mock location checkbox in Acme launcher preferences.");
        }
    }

    /**
     * Returns null when no mock entry has been stored; processLocation logs that and stops. A
     * context that is not a LayoutActivity throws ClassCastException here.
     */
    private Location buildMockLocation() {
        if (((LayoutActivity) context).dataHandler == null) {
            return null;
        }
        Location loc = new Location("mock");
        loc.setLatitude(((LayoutActivity) context).dataHandler.getLatitude());
        loc.setLongitude(((LayoutActivity) context).dataHandler.getLongitude());
        return loc;
    }

    /**
     * The base comes from the PREF_KEY_NOMINATIM preference, with a built-in default. "reverse" is
     * appended directly, so a configured base must end in a slash. For example, lat "1.50000000"
     * and lon "2.00000000" give base +
     * reverse?format=json&lat=1.50000000&lon=2.00000000&zoom=18&addressdetails=1.
     */
    private String buildNominatimUrl(String latitudeText, String longitudeText) {
        String nominatimBaseUrl = PrefsHelper.getDefaultString("PREF_KEY_NOMINATIM", "https://nominatim.vendor.example/");
        return nominatimBaseUrl + "reverse?format=json&lat=" + latitudeText + "&lon=" + longitudeText + "&zoom=18&addressdetails=1" ;
    }

    /**
     * The provider is built on the application context. The passed context is kept for network
     * checks, the main looper and mock data. The consumer-or-listener wiring matches
     * setGpsEnabled, except that the unused route is not cleared here.
     */
    public GpsLocationTracker(Context context, boolean reverseGeocode, AsyncResponse listener, boolean gpsEnabled, boolean mockLocation, String[] providers, String providerTag, Integer minTime, Long minInterval, boolean keepAlive) {
        super(context, "");
        this.context = context;
        this.reverseGeocode = reverseGeocode;
        this.listener = listener;
        this.gpsEnabled = gpsEnabled;
        this.mockLocation = mockLocation;
        this.providers = providers;
        this.providerTag = providerTag;
        this.minTime = minTime;
        this.minInterval = minInterval;
        this.keepAlive = keepAlive;
        gpsSource = new GpsLocationProvider(ObrolioLauncherApplication.getInstance().getApplicationContext());
        if (gpsEnabled) {
            gpsSource.setLocationConsumer(this);
        } else {
            gpsSource.setLocationListener(this);
        }
    }

    /**
     * A network that is still connecting already counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private void processLocation(Location location) {
        if (location == null) {
            Logger.log(Logger.LogCategory.SERVICE, TAG, "readLocation(): location is NULL!");
            return;
        }
        // Locale.US forces a dot as decimal separator whatever the device locale is. With exactly
        // eight fraction digits, a latitude of 1.5 becomes "1.50000000".
        NumberFormat csvNumberFormat = NumberFormat.getInstance(Locale.US);
        csvNumberFormat.setMaximumFractionDigits(8);
        csvNumberFormat.setMinimumFractionDigits(8);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        latitudeText = csvNumberFormat.format(latitude);
        longitudeText = csvNumberFormat.format(longitude);
        accuracyLog = accuracyLog + location.getAccuracy();

        Logger.log(Logger.LogCategory.SERVICE, TAG,
                "GPS provider: LAT=" + latitudeText + ", LON=" + longitudeText);
        // With reverse geocoding on, the listener hears back asynchronously: mock data after a
        // delay, or a real address through AddressLookupTask.
        if (reverseGeocode) {

            if (mockLocation) {
                // Runs 100 ms later on the main looper. dataHandler is read when the task runs, so
                // the mock entry must still be set at that point.
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyLocationResult(String.valueOf(((LayoutActivity) context).dataHandler.getLatitude()), String.valueOf(((LayoutActivity) context).dataHandler.getLongitude()), ((LayoutActivity) context).dataHandler.getAddress());
                    }
                }, 100);
                return;
            } else {
                if (isNetworkAvailable()) {
                    String nominatimUrl = buildNominatimUrl(latitudeText, longitudeText);
                    new AddressLookupTask(context, nominatimUrl, 0, this, latitudeText, longitudeText).execute();
                } else {
                    // With no network, the listener gets a bundle holding only ASYNC_ADDRESS_ERROR
                    // true, with no coordinates.
                    Bundle bundleAddressError = new Bundle();
                    bundleAddressError.putBoolean("ASYNC_ADDRESS_ERROR", true);
                    listener.processFinish(bundleAddressError);
                    return;
                }
            }

        } else {
            // Without reverse geocoding only coordinates are sent. notifyCoordinates may replace
            // them with mock data.
            notifyCoordinates(latitudeText, longitudeText);
        }

    }

    /**
     * This ServiceBase hook is empty, as is onStop. Tracking is driven by start, pause, resume and
     * stop2.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    public boolean isReady() {
        if (gpsSource.isRunning()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every call pushes all current settings to the provider before start2, so values changed
     * through the setters since the last start take effect on the next resume.
     */
    private void startTracking() {
        gpsSource.setProviders(providers);
        gpsSource.setFailover(providerTag, minTime, minInterval);
        gpsSource.setFilterBypass(keepAlive);
        gpsSource.start2();

    }

    /**
     * Sends address and coordinates in a single synchronous call on the current thread. listener
     * must be non-null, or a NullPointerException is thrown.
     */
    public void notifyLocationResult(String latitude, String longitude, String address) {

        Bundle bundle = new Bundle();
        bundle.putString("ASYNC_ADDRESS", address);
        bundle.putString("ASYNC_LATITUDE", latitude);
        bundle.putString("ASYNC_LONGITUDE", longitude);

        listener.processFinish(bundle);
    }

    /**
     * In mock mode the passed coordinates are ignored. After 50 ms on the main looper, the bundle
     * is filled from the activity's mock entry, or sent empty if there is none, so the listener is
     * called once either way.
     */
    public void notifyCoordinates(String latitude, String longitude) {
        final Bundle b = new Bundle();

        if (mockLocation) {

            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (buildMockLocation() != null) {
                        b.putString("ASYNC_LATITUDE", String.valueOf(buildMockLocation().getLatitude()));
                        b.putString("ASYNC_LONGITUDE", String.valueOf(buildMockLocation().getLongitude()));
                        b.putString("ASYNC_ADDRESS", String.valueOf(((LayoutActivity) context).dataHandler.getAddress()));
                    }
                    listener.processFinish(b);
                }
            }, 50);
            return;
        } else {
            b.putString("ASYNC_LATITUDE", latitude);
            b.putString("ASYNC_LONGITUDE", longitude);
            listener.processFinish(b);
            return;
        }

    }

    /**
     * For any GPGSA sentence, the comma-split fields at indexes 15 and 16 are kept as PDOP and
     * HDOP text.
     */
    GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {

            if (nmea.contains("GPGSA")) {
                String[] split = nmea.split(",");
                if (split.length > 0) {
                    pdop = split[15];
                    hdop = split[16];
                }
            }
        }
    };

    /**
     * Mock mode skips the provider and processes the stored mock location once, synchronously; a
     * missing entry ends in a logged null.
     */
    public void start() {
        if (mockLocation) {
            processLocation(buildMockLocation());
            return;
        }

        startTracking();
    }

    /** Whether the provider is tracking. */
    @Override
    public boolean isRunning() {
        return isReady();
    }

    /** Stops the provider's updates while the activity is paused; resume starts them again. */
    public void pause() {
        gpsSource.stop();
    }

    /**
     * In mock mode nothing restarts, since the provider was never started.
     */
    public void resume() {
        if (mockLocation) {
            return;
        }
        startTracking();
    }

    /**
     * Unlike pause, this also releases the provider after stopping it.
     */
    public void stop2() {
        Logger.log(Logger.LogCategory.SERVICE, TAG, "STOPPING GPS TRACKING");
        if (gpsSource != null) {
            gpsSource.stop();
            gpsSource.release();
        }
    }

    /**
     * Both callback routes end in processLocation; which one fires depends on the gpsEnabled
     * wiring.
     */
    @Override
    public void onLocation(Location location) {
        processLocation(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        processLocation(location);
    }
}
