/*
 * Receives platform location fixes, screens them, and hands them on: without filtering to a change
 * listener if one is set, otherwise through a quality filter to a consumer. The filter reads
 * fields on each fix: satellite counts from GNSS status callbacks, and PDOP/HDOP parsed from GPGSA
 * NMEA sentences. onStart requests updates from the configured providers and arms a delayed
 * failover timer. onStop cancels the timer and all registrations and drops the location manager.
 * When fixes stop arriving or keep being rejected, a failover provider is added to the same update
 * listener. The next accepted fix restarts the normal providers, which removes it again.
 */
package app.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.service.ServiceBase;

import filter.LocationFilter;

import gps.LocationChangeListener;
import gps.LocationConsumer;

import java.util.ArrayList;
import java.util.List;

public class GpsLocationProvider extends ServiceBase {

    /**
     * One listener is shared by the configured providers and the failover provider, so a fix from
     * either goes through the same acceptance logic.
     */
    LocationListener locationUpdateListener;
    GpsStatus.Listener gpsStatusListener;
    OnNmeaMessageListener nmeaMessageListener;
    private GpsStatus.NmeaListener nmeaListener;
    private GnssStatus.Callback gnssCallback;

    private Context context;
    private LocationManager locationManager;

    private GpsStatus gpsStatus;
    /**
     * The status callbacks write these counts and the next fix's filter reads them; the GNSS
     * callback resets both to zero before recounting.
     */
    private int visibleSatellites;
    private int usedSatellites;
    /**
     * Dilution values from the last GPGSA sentence, or -1 when its fields could not be parsed;
     * they stay 0 until a sentence arrives.
     */
    private double pdop;
    private double hdop;

    /**
     * Passed to the location filter on every fix; setFilterBypass replaces it with
     * Integer.MIN_VALUE.
     */
    private int filterLevel = 5;
    private boolean filterEnabled;

    private Location lastLocation;
    private LocationChangeListener locationListener;
    private LocationConsumer locationConsumer;

    /**
     * Providers requested by restartProviders; setProviders replaces the whole array, and the
     * change takes effect at the next restart.
     */
    private String[] providers = new String[] { "gps" };

    /**
     * Set by setFailover: a null delay means onStart creates no timer, and a null retry count
     * turns off failover by rejection count.
     */
    private String failoverProvider = null;
    private Integer failoverRetries;
    private Long failoverDelay;
    FailoverHandler failoverHandler;

    /**
     * Counts consecutive rejected fixes since the last accepted fix or the last failover;
     * failoverActive blocks further retry-based failover until restartProviders clears it.
     */
    private int failoverAttempts = 0;
    private boolean failoverActive = false;

    /**
     * Only a true argument has an effect; passing false leaves the current level, so this method
     * cannot undo the bypass.
     */
    public void setFilterBypass(boolean filterBypass) {
        if (filterBypass) {
            filterLevel = Integer.MIN_VALUE;
        }
    }


    private void registerNmeaListener() {
        nmeaMessageListener = new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(String s, long l) {
                parseGpgsaSentence(s);
            }
        };

        locationManager.addNmeaListener(nmeaMessageListener);
    }

    private void parseGpgsaSentence(String sentence) {
        if (sentence == null || !sentence.startsWith("$GPGSA")) {
            return;
        }

        // Splits on commas, pipes and the asterisk before the checksum. In a standard GPGSA
        // sentence, index 15 is then PDOP and 16 is HDOP, after the talker, mode, fix type and
        // twelve satellite slots.
        String[] arr = sentence.split("[,|\\*]");

        try {
            // Fractional fields such as 2.7 are kept as they are.
            pdop = Double.parseDouble(arr[15]);
            hdop = Double.parseDouble(arr[16]);
        } catch (Exception e) {
            pdop = -1;
            hdop = -1;
        }
    }

    private void unregisterNmeaListener() {
        locationManager.removeNmeaListener(nmeaMessageListener);
    }

    private void restartProviders(){
        Log.e("GPS_INFO", "restartProviders");

        // Removing updates first also drops a failover provider added earlier, so only the
        // configured providers remain after the loop.
        locationManager.removeUpdates(locationUpdateListener);
        failoverActive = false;

        for( String provider : providers )
        {
            Log.e("GPS_INFO", "add provider: " + provider);

            // Disabled providers are skipped; zero minimum time and distance ask for every fix,
            // and a request that throws affects only that provider.
            if( locationManager.isProviderEnabled( provider ) ) {
                try {
                    locationManager.requestLocationUpdates(provider, 0, 0, locationUpdateListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isLocationAccepted(Location lastLocation, Location location, int totalSatellites, double pdop, double hdop, boolean filterEnabled, int filterLevel) {
        // A fresh filter is built for each fix from the current quality values; lastLocation is
        // the previous accepted fix and is null until one is accepted.
        LocationFilter config = new LocationFilter(context);

        config.setFilterEnabled(filterEnabled);
        config.setFilterLevel(filterLevel);
        config.setSatelliteCount(totalSatellites);
        config.setPdop(pdop);
        config.setHdop(hdop);

        return config.check(location, lastLocation).isAccepted();
    }

    /**
     * Uses the looper of the thread that creates it in onStart; message code 0 is the only one
     * used.
     */
    class FailoverHandler extends Handler {

        public void scheduleFailover(long delay) {
            // Dropping any pending message first keeps at most one timer outstanding, so each call
            // restarts the countdown.
            removeMessages(0);

            sendMessageDelayed(obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs when no accepted fix arrived within the delay. It adds the failover provider
            // without touching failoverActive, and is not rescheduled until a fix is accepted.
            Log.e("GPS_INFO", "add failover provider timer: " + failoverProvider);

            // The manager is null after onStop, so a late message does nothing then.
            if( locationManager != null ){

                if( locationManager.isProviderEnabled( failoverProvider ) ){
                    try{
                        locationManager.requestLocationUpdates(failoverProvider, 0, 0, locationUpdateListener);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    public void setFailover( String provider, Integer failoverRetries, Long failoverDelay ){
        this.failoverProvider = provider;
        this.failoverRetries = failoverRetries;
        this.failoverDelay = failoverDelay;
    }


    public void setProviders( String[] providers ){
        this.providers = providers;
    }


    public void setLocationListener( LocationChangeListener locationListener ){
        this.locationListener = locationListener;
    }

    public void setLocationConsumer( LocationConsumer locationConsumer ){
        this.locationConsumer = locationConsumer;
    }


    public GpsLocationProvider( Context context ) {
        super( context, "GPS_SERVICE" );

        locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        this.context = context;

        // old GPS status listener
        this.gpsStatusListener = new GpsStatus.Listener(){

            // Legacy status path: a satellite counts as used only with SNR above 1 and use in the
            // fix, and as visible with SNR above 1 alone.
            public void onGpsStatusChanged( int event ) {

                if( locationManager != null ) {
                    gpsStatus = locationManager.getGpsStatus(null);
                    usedSatellites = countUsedSatellites(toSatelliteList(gpsStatus));
                    visibleSatellites = countSatellitesWithSignal(toSatelliteList(gpsStatus));
                }
            }
        };

        // old Nmea listener
        this.nmeaListener = new GpsStatus.NmeaListener() {
            @Override
            public void onNmeaReceived(long timestamp, String sentence) {
                parseGpgsaSentence(sentence);
            }
        };

        this.locationUpdateListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                Log.e( "GPS_LOCATION", location.getProvider() + ", " + location.getAccuracy() + ", " + location.getAltitude() + ", " + location.getBearing() + ", " + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getSpeed() + ", " + location.getTime() );

                // A change listener takes priority and receives every fix unfiltered; the consumer
                // path runs only when no listener is set.
                if( locationListener != null ) {

                    // Every fix counts as success here: the retry counter resets, and if a timer
                    // exists the providers restart and the failover countdown begins again.
                    failoverAttempts = 0;
                    locationListener.onLocationChanged(location);

                    if (failoverHandler != null) {

                        Log.e("GPS_INFO", "disable failover provider: " + failoverProvider);

                        restartProviders();
                        failoverHandler.scheduleFailover(failoverDelay);
                    }
                }
                else if( locationConsumer != null ){

                    // Filtering uses the number of satellites used in the fix, not the visible
                    // count.
                    boolean goodLocation = isLocationAccepted( lastLocation, location, usedSatellites, pdop, hdop, filterEnabled, filterLevel );

                    if( goodLocation ) {

                        failoverAttempts = 0;
                    	// Only accepted fixes become the reference the filter compares the next
                    	// fix against.
                    	lastLocation = location;

                        if (locationConsumer != null) {

                            locationConsumer.onLocation(location);

                            if (failoverHandler != null) {

                                Log.e("GPS_INFO", "disable failover provider: " + failoverProvider);

                                restartProviders();
                                failoverHandler.scheduleFailover(failoverDelay);
                            }
                        }
                    }
                    else if(!failoverActive && failoverRetries != null) {

                        // With failoverRetries of 3, the first three rejections raise the counter
                        // to 3 and the fourth adds the failover provider, so failover takes the
                        // limit plus one consecutive rejections.
                        if( failoverAttempts >= failoverRetries) {

                            Log.e("GPS_INFO", "add failover provider retries: " + failoverProvider);

                            if (locationManager != null) {

                                if (locationManager.isProviderEnabled(failoverProvider)) {
                                    try {
                                        locationManager.requestLocationUpdates(failoverProvider, 0, 0, locationUpdateListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            failoverAttempts = 0;
                            // Until the providers restart, rejected fixes no longer add the failover
                            // provider; the timer path is unaffected.
                            failoverActive = true;
                        }
                        else {

                            failoverAttempts++;
                        }
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
    }

    /**
     * Copies the legacy status's satellites into a raw list for the two counters.
     */
    public List toSatelliteList( GpsStatus status ) {

        List mSatellites = new ArrayList();

        for (GpsSatellite satellite : status.getSatellites() ) {

            mSatellites.add(satellite);
        }

        return mSatellites;
    }

    public int countUsedSatellites( List satellites ) {
        int r = 0;
        for( GpsSatellite satellite : (List<GpsSatellite>)satellites ){
            // An SNR of 1 or below counts as no signal, even when the satellite is flagged as
            // used.
            if( satellite.getSnr() > 1 && satellite.usedInFix() ){
                r ++;
            }
        }
        return r;
    }

    public int countSatellitesWithSignal( List satellites ) {
        int r = 0;
        for( GpsSatellite satellite : (List<GpsSatellite>)satellites ){
            if( satellite.getSnr() > 1 ){
                r ++;
            }
        }
        return r;
    }

    @Override
    public void onStart() {

        try {
            if (locationManager == null) {
                locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            }

            restartProviders();

            registerNmeaListener();

            // Counts every satellite the GNSS status reports, with no SNR threshold, and
            // separately those used in the fix.
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    visibleSatellites = 0;
                    usedSatellites = 0;

                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        ++visibleSatellites;
                        if (status.usedInFix(i)) {
                            ++usedSatellites;
                        }
                    }
                }
            };

            locationManager.registerGnssStatusCallback(gnssCallback);

            // The timer is built only when a delay was configured; its first expiry adds the
            // failover provider unless an accepted fix restarts the countdown.
            if (failoverHandler == null && failoverDelay != null) {
                failoverHandler = new FailoverHandler();
                failoverHandler.scheduleFailover(failoverDelay);
            } 
        }
        catch( Exception e ){
            // An exception skips the remaining setup steps and is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {

        // Pending messages are removed before the handler is dropped so no failover fires after
        // stopping; onStart builds a new handler.
        if (failoverHandler != null){
            failoverHandler.removeMessages(0);
            failoverHandler = null;
        }

        if( locationManager != null ){
            locationManager.removeUpdates(locationUpdateListener);

            locationManager.unregisterGnssStatusCallback( gnssCallback );
            unregisterNmeaListener();
        }

        // Cleared so that onStart looks up the manager again.
        locationManager = null;
    }
}
