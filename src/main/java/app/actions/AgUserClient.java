package app.actions;

import android.content.Intent;
import android.os.Handler;

import app.resources.ResourceManager;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.inviu.ag.user.UserDeviceNetworkHistory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.SsoUser;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageHandler;

import app.backup.UserStore;
import app.diagnostics.DialogHelper;
import app.diagnostics.DocumentFields;
import logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches or posts the AgUser over HTTPS with the ticket as the Authorization header, using only
 * static methods. The three request paths share readErrorBody and readResponseBody. On a 401 they
 * log in again through SsoClient, using the login data held by LayoutActivity.instance, and repeat
 * the request with the new ticket.
 */
public abstract class AgUserClient {

    /**
     * Tag passed to every Logger.log call in this class.
     */
    private static final String LOG_TAG = "d5.a";

    /**
     * Returns null when the context is not a LayoutActivity, when any exception is thrown, or on a
     * 403 whose body contains "1020". A 200 returns the parsed user, which is null if the body is
     * denied or fails to parse. Marker users carry the ids Error_GINSTRDISABLED, Error_OLDLAUNCHER
     * or Error_ACCOUNTDISABLED. A 401 may return the result of fetchAgUserByTicket. Every other
     * outcome returns a new user whose company is "Err".
     */
    public static AgUserAndroid fetchAgUser(int attemptCounter, final String path, final String ticket, final boolean isAgUserRefreshed) {
        // The context is cast and used below for onUserLoaded, sendBroadcast and getMainLooper, so
        // it must be the LayoutActivity itself.
        if (!(StorageHandler.getInstance().getContext() instanceof LayoutActivity)) {
            Logger.log(Logger.LogCategory.EXCEPTION, LOG_TAG, "ERROR: context is not LayoutActivity!");
            return null;
        }
        LayoutActivity layoutDb = (LayoutActivity)StorageHandler.getInstance().getContext();
        HttpsURLConnection urlConnection = null;
        AgUserAndroid user = null;
        long startTime = new Date().getTime();
        try {

            URL urlPath = new URL(path);
            // An http rather than https URL makes this cast throw ClassCastException. The outer
            // catch handles it, so the method returns null.
            urlConnection = (HttpsURLConnection) urlPath.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The ticket is sent exactly as given, with no scheme prefix added, so the caller must
            // pass the full header value.
            urlConnection.setRequestProperty("Authorization", ticket);
            // The connect and read phases may each take up to 20000 ms, which is 20 seconds. A
            // timeout surfaces as an exception, and the outer catch turns it into null.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();
            // This call blocks until the status line arrives. The code is cached, so the later
            // getResponseCode calls do not send the request again.
            int status = urlConnection.getResponseCode();
            if (status == 200) { //success
                // readResponseBody joins the body lines without separators and returns null on an
                // IOException.
                StringBuilder responseResult = readResponseBody(urlConnection);
                if (responseResult != null) {
                    String response = responseResult.toString();
                    if ((response != null) && (!response.equals(""))) {
                        // Only the first 100 characters are logged. For a 250-character body,
                        // characters 0 to 99 are logged, followed by "...".
                        Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "AgUser responseResult: " + response.substring(0, Math.min(100, response.length())) + "...");
                        // A body containing "access denied" anywhere is never parsed, so user
                        // stays null. The warning dialog appears only on a first load, not on a
                        // refresh.
                        if (response.contains("access denied")) {
                            if (!isAgUserRefreshed) {
                                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxInvalidUserName"));
                            }
                        } else {
                            try {
                                // Uses the application-wide mapper, unlike retryPostAgUser, which
                                // builds its own lenient mapper.
                                user = ObrolioLauncherApplication.objectMapper.readValue(response, AgUserAndroid.class);
                                // A user with a null or empty userId is still returned to the
                                // caller, but it is neither handed to the activity nor saved.
                                if ((user.getUserId() != null) && (!user.getUserId().equals(""))) {
                                    //Hand the loaded user to the activity and persist it
                                    layoutDb.onUserLoaded(user);
                                    UserStore.saveUser(user);
                                }
                            } catch (JsonParseException e) {
                                // Jackson's JsonParseException and JsonMappingException both
                                // extend IOException. These two clauses must therefore stay ahead
                                // of the IOException clause, or the compiler rejects them as
                                // unreachable. In both cases user stays null.
                                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "3. getAgUser ERROR: " + urlConnection.getURL().toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
                                // The message key is looked up in DocumentFields.messages to build
                                // a code shown in parentheses, followed by the localized text.
                                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" + DocumentFields.messages.get("@string/$msgBoxLoginBadUser") + ") : " + ResourceManager.getInstance().getString("@string/$msgBoxLoginBadUser"));
                            } catch (JsonMappingException e) {
                                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "4. getAgUser ERROR: " + urlConnection.getURL().toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
                                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" + DocumentFields.messages.get("@string/$msgBoxLoginBadUserSso") + ") : " + ResourceManager.getInstance().getString("@string/$msgBoxLoginBadUserSso"));
                            } catch (IOException e) {
                                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "5. getAgUser ERROR: " + urlConnection.getURL().toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
                                // The dialog is posted to the activity's main looper so that it is
                                // shown on the UI thread instead of the thread that ran the
                                // request.
                                Handler handler = new Handler(layoutDb.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!isAgUserRefreshed) {
                                                DialogHelper.INSTANCE.showRestartDialog(DialogHelper.DialogType.WARNING,
                                                        ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" + DocumentFields.messages.get("@string/$msgBoxDisabledUserException") + ")",
                                                        ResourceManager.getInstance().getString("@string/$msgBoxDisabledUserException"));
                                            }
                                        } catch (Exception e) {
                                            // Any failure while showing the dialog is caught
                                            // inside the runnable, so it cannot propagate on the
                                            // main thread.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }else{
                        // Reached when the 200 body is empty. The logged code comes from the cache
                        // and is always 200 here.
                        Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "1. getAgUser ERROR: " + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode() + " | Response: "+ (response == null ? "null" : response));
                        Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" + DocumentFields.messages.get("@string/$msgBoxLoginNoResponseServer") + ") : " + ResourceManager.getInstance().getString("@string/$msgBoxLoginNoResponseServer"));
                    }
                }else {
                    // readResponseBody returns null only after an IOException while reading the
                    // body.
                    Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "2. getAgUser ERROR: Server returned no data");
                }
                // Every 200 returns here, whether or not parsing succeeded, so the status checks
                // below only ever see non-200 codes.
                return user;
            }
            // The 403 error body is searched for substrings in a fixed order: "1017", then "1018",
            // then "1020". A body containing both "1017" and "1020" therefore takes the first
            // branch.
            if (urlConnection.getResponseCode() == 403) {
                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "6. getAgUser ERROR:" + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode());
                // A null result means there was no error stream or reading it failed. Control then
                // skips all substring checks and reaches the generic "Err" user below.
                final StringBuilder errorResponseResult = readErrorBody(urlConnection);
                if (errorResponseResult != null) {
                    if(errorResponseResult.toString().contains("1017")){
                        //disabled ObroLio
                        Intent broadcastIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                        broadcastIntent.setAction("com.obrolio.OBROLIO_DISABLED");
                        layoutDb.sendBroadcast(broadcastIntent);
                        AgUserAndroid userRe = new AgUserAndroid();
                        userRe.setId("Error_GINSTRDISABLED");
                        return userRe;
                    }else if(errorResponseResult.toString().contains("1018")){
                        Intent broadcastIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                        broadcastIntent.setAction("com.obrolio.DB_UNAUTHORIZED");
                        layoutDb.sendBroadcast(broadcastIntent);
                        AgUserAndroid userRe = new AgUserAndroid();
                        userRe.setId("Error_OLDLAUNCHER");
                        return userRe;
                    }else if(errorResponseResult.toString().contains("1020")){
                        //disable Launcher
                        Intent broadcastIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                        broadcastIntent.setAction("com.obrolio.LAUNCHER_DISABLED");
                        layoutDb.sendBroadcast(broadcastIntent);
                        // Unlike the two cases above, this case returns null instead of a marker
                        // user, so the caller sees the same value as for a network failure.
                        return null;
                    }else {
                        // urlConnection is assigned more than once and so is not effectively
                        // final. The anonymous runnable needs this final copy to capture it.
                        final HttpsURLConnection connectionFinal = urlConnection;
                        // After posting the dialog, control continues to the generic "Err" user
                        // below. The caller gets that marker while the dialog appears later on the
                        // UI thread.
                        Handler handler = new Handler(layoutDb.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isAgUserRefreshed) {
                                        DialogHelper.INSTANCE.showRestartDialog(DialogHelper.DialogType.WARNING,
                                                ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" + DocumentFields.messages.get("@string/$msgBoxDisabledUserException") + ")",
                                                ResourceManager.getInstance().getString("@string/$msgBoxDisabledUserException") + " Err # " + connectionFinal.getResponseCode());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } else if (urlConnection.getResponseCode() == 401) { //Unauthorized
                // A 401 is handled like a 403, but only "8088" is checked. Any other body tries a
                // ticket refresh.
                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "5-1. getAgUser ERROR:" + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode());
                final StringBuilder errorResponseResult = readErrorBody(urlConnection);
                if (errorResponseResult != null) {
                    // The account-disabled marker is set through setId, the same way as the 403
                    // markers, so the caller checks the id field for all of them.
                    if(errorResponseResult.toString().contains("8088")){
                        //disabled account
                        Intent broadcastIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                        broadcastIntent.setAction("com.obrolio.ACCOUNT_DISABLED");
                        layoutDb.sendBroadcast(broadcastIntent);
                        AgUserAndroid userRe = new AgUserAndroid();
                        userRe.setId("Error_ACCOUNTDISABLED");
                        return userRe;
                    }else {
                        //UNAUTHORIZED; Obtain new bearer token
                        SsoUser ssoUserRe = null;
                        // Logging in again needs the running activity and its stored login data.
                        // Data with a non-empty nfc value uses the NFC login; all other data uses
                        // the normal login. The result is stored on the activity before it is
                        // checked.
                        if ((LayoutActivity.instance != null) && (LayoutActivity.instance.getLoginData() != null)){
                            Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
                            if ((LayoutActivity.instance.getLoginData().getNfc()!=null) && (!LayoutActivity.instance.getLoginData().getNfc().equals("")))
                                ssoUserRe = SsoClient.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
                            else
                                ssoUserRe = SsoClient.login(new SsoUser(), LayoutActivity.instance.getLoginData());
                            LayoutActivity.instance.setSsoUser(ssoUserRe);
                        }
                        // The request is repeated only when the new ticket differs, because
                        // resending the same ticket would be refused again. If there is no new
                        // ticket, control falls through to the "Err" user.
                        if ((ssoUserRe != null) && !ticket.equals(ssoUserRe.getTicket())) {
                            Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
                            // The retry goes through fetchAgUserByTicket with a fresh counter,
                            // which sends one request and may refresh and retry once more. One 401
                            // here can therefore lead to three requests in total. The user
                            // returned by that path is not passed to onUserLoaded or saved.
                            AgUserAndroid newAgUSer = fetchAgUserByTicket(path, ssoUserRe.getTicket());
                            return newAgUSer;
                        }
                    }
                }
            }
            // Any other response, including unhandled 401/403 cases, yields an error marker user
            if (urlConnection.getResponseCode() == 504) {
                // The codes 504, 500 and 404 each get a numbered log line first, then the generic
                // line below. For example, a 500 logs "8. ..." followed by "Unexpected HTTP
                // response code: 500".
                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "7. getAgUser ERROR:" + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode());
            }
            if (urlConnection.getResponseCode() == 500) {
                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "8. getAgUser ERROR:" + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode());
            }
            if (urlConnection.getResponseCode() == 404) {
                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "9. getAgUser ERROR:" + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode());
            }
            Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "Unexpected HTTP response code: " + urlConnection.getResponseCode());
            // This marker is told apart by its company value "Err", not by its id like the other
            // markers.
            AgUserAndroid userRe = new AgUserAndroid();
            userRe.setCompany("Err");
            return userRe;

        } catch(Exception e) {
            // Any exception ends the method with null. This covers a malformed URL, the https
            // cast, timeouts, and errors while reading status codes.
            e.printStackTrace();
            return null;
        } finally {
            // The finally block also runs after each return inside the try, so the connection is
            // released before any posted dialog runs.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Each external call gets its own counter, which allows the first request plus one retry after
     * a ticket refresh.
     */
    public static AgUserAndroid fetchAgUserByTicket(final String path, final String ticket) {
        return fetchAgUserByTicket(path, ticket, new AtomicInteger());
    }

    /**
     * The counter allows the first request and one retry after a ticket refresh; a later call on
     * it returns null without sending a request.
     */
    private static AgUserAndroid fetchAgUserByTicket(final String path, final String ticket, AtomicInteger counter) {
        // The counter is incremented before the request is built, so every attempt uses up one
        // slot even if it then fails.
        if (counter.incrementAndGet() > 2) {
            return null;
        }
        HttpsURLConnection urlConnection = null;
        AgUserAndroid user = null;
        long startTime = new Date().getTime();
        URL urlPath = null;
        try {
            urlPath = new URL(path);
            urlConnection = (HttpsURLConnection) urlPath.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", ticket);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();
            // On any non-200 code, user stays null except in two cases: the "8088" marker and the
            // result of a retry. No broadcast, dialog or "Err" marker is produced here, unlike in
            // fetchAgUser.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "1-1. getAgUser ERROR:" + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode());
                    final StringBuilder errorResponseResult = readErrorBody(urlConnection);
                    if (errorResponseResult != null) {
                        // This gives the same id as in fetchAgUser, but no ACCOUNT_DISABLED
                        // broadcast is sent from this path.
                        if(errorResponseResult.toString().contains("8088")){
                            //disabled account
                            user = new AgUserAndroid();
                            user.setId("Error_ACCOUNTDISABLED");
                        }else {
                            //UNAUTHORIZED; Obtain new bearer token
                            SsoUser ssoUserRe = null;
                            if ((LayoutActivity.instance != null) && (LayoutActivity.instance.getLoginData() != null)) {
                                Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
                                if ((LayoutActivity.instance.getLoginData().getNfc() != null) && (!LayoutActivity.instance.getLoginData().getNfc().equals("")))
                                    ssoUserRe = SsoClient.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
                                else
                                    ssoUserRe = SsoClient.login(new SsoUser(), LayoutActivity.instance.getLoginData());
                                LayoutActivity.instance.setSsoUser(ssoUserRe);
                            }
                            // The ticket comparison handles null on both sides. Old "A" with new
                            // "B" retries; old "A" with new "A" does not retry and returns null;
                            // old null with new "B" retries.
                            if ((ssoUserRe != null) && (((ticket == null) && (ssoUserRe.getTicket() != null)) || ((ticket != null) && !ticket.equals(ssoUserRe.getTicket())))) {
                                Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
                                // The same counter is passed on, so if the retried request gets
                                // another 401 and refreshes again, the third call sees 3 and
                                // returns null.
                                user = fetchAgUserByTicket(path, ssoUserRe.getTicket(), counter);
                            }
                        }
                    }
                }
                return user;
            }
            // The 200 body is read inline rather than through readResponseBody, so an IOException
            // here goes to the outer catch and ends with null.
            StringBuilder responseResult = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                responseResult.append(line);
            }
            try {
                final String response = responseResult.toString();
                if ((response != null) && (!response.equals(""))) {
                    Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "AgUser responseResult: " + response.substring(0, Math.min(100, response.length())) + "...");
                    // A denied body returns null with no dialog or log beyond the preview above.
                    if (response.contains("access denied")) return null;
                    // A parse failure is caught just below and leaves user null. An empty body
                    // also leaves it null.
                    user = ObrolioLauncherApplication.objectMapper.readValue(response, AgUserAndroid.class);
                }
            } catch (Exception e) {
                // urlPath is already set at this point, because the request succeeded before the
                // body was parsed.
                Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "1. getAgUser ERROR: " + urlPath.toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
                e.printStackTrace();
            }
            return user;
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "2. getAgUser ERROR: " + urlPath.toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
        } finally {
            // This disconnect runs after each of the returns above, including the recursive one,
            // so every connection opened by a retry is released too.
            if (urlConnection!=null) urlConnection.disconnect();
        }
        return user;
    }


    /**
     * Each call starts a fresh counter, so one post may be followed by at most one retry after a
     * ticket refresh.
     */
    public static AgUserAndroid postAgUserWithHistory(final String path, final UserDeviceNetworkHistory userDeviceHistory,  final String ticket) {
        AtomicInteger counter = new AtomicInteger();
        return retryPostAgUser(path, ticket, userDeviceHistory, counter);
    }

    /**
     * Posts the device network history and reads the AgUser from the response.
     * On 401 the SSO ticket is refreshed and the request is repeated.
     * @return the AgUser from the response, an error marker user or null
     */
    private static AgUserAndroid retryPostAgUser(final String path, final String ticket,  final UserDeviceNetworkHistory userDeviceHistory, AtomicInteger counter) {
        // The first use of a counter gives 1 and the retry after a ticket refresh 2. Any later
        // call on the same counter returns null without sending a request.
        int counterValue = counter.incrementAndGet();

        if (counterValue > 2) {
            // Logs the counter value when the limit is hit, so a third attempt is visible in the
            // log even though it returns null.
            Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "getAgUserShadow: counter="+counterValue);
            return null;
        }

        HttpsURLConnection urlConnection = null;
        AgUserAndroid user = null;
        long startTime = new Date().getTime();
        URL urlPath = null;
        try {
            urlPath = new URL(path);
            urlConnection = (HttpsURLConnection) urlPath.openConnection();
            // A POST that carries the serialized history as a JSON body. setDoOutput must be set
            // before connect, or the output stream below cannot be obtained.
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", ticket);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            // With FAIL_ON_EMPTY_BEANS off, a history object that has no serializable properties
            // is written as {} instead of throwing.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            byte[] buf = objectMapper.writeValueAsBytes(userDeviceHistory);
            // The body is written after connect. The request is completed and the status read only
            // when getResponseCode is called below.
            urlConnection.getOutputStream().write(buf);
            urlConnection.getOutputStream().flush();
            // Any non-200 returns user. It is null except for the "8088" marker or the result of a
            // retry.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "1-1. getAgUser ERROR:" + urlConnection.getURL().toString() + " | Error: " + urlConnection.getResponseCode());
                    final StringBuilder errorResponseResult = readErrorBody(urlConnection);
                    if (errorResponseResult != null) {
                        // The body is searched for "8088" first, then "1001". A body containing
                        // both yields the disabled marker. "1001" alone returns null with no
                        // refresh attempt.
                        if(errorResponseResult.toString().contains("8088")){
                            //disabled account
                            user = new AgUserAndroid();
                            user.setId("Error_ACCOUNTDISABLED");
                        }else if(errorResponseResult.toString().contains("1001")){
                            //UNAUTHORIZED; no retry
                        }else {
                            //UNAUTHORIZED; Obtain new bearer token
                            SsoUser ssoUserRe = null;
                            if ((LayoutActivity.instance != null) && (LayoutActivity.instance.getLoginData() != null)) {
                                Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
                                if ((LayoutActivity.instance.getLoginData().getNfc() != null) && (!LayoutActivity.instance.getLoginData().getNfc().equals("")))
                                    ssoUserRe = SsoClient.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
                                else
                                    ssoUserRe = SsoClient.login(new SsoUser(), LayoutActivity.instance.getLoginData());
                                LayoutActivity.instance.setSsoUser(ssoUserRe);
                            }
                            // The request is repeated only when the SSO login produced a ticket
                            // different from the one just refused.
                            if ((ssoUserRe != null) && !ticket.equals(ssoUserRe.getTicket())) {
                                Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
                                // The counter is shared, so the retried post counts as 2. A
                                // further 401 and refresh reaches 3 and returns null.
                                user = retryPostAgUser(path, ssoUserRe.getTicket(), userDeviceHistory, counter);
                            }
                        }
                    } else {
                        //UNAUTHORIZED without error body; Obtain new bearer token
                        SsoUser ssoUserRe = null;
                        // Unlike the two fetch methods, which do nothing on a 401 with no error
                        // stream, this path still refreshes the ticket and retries.
                        if ((LayoutActivity.instance != null) && (LayoutActivity.instance.getLoginData() != null)) {
                            Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
                            if ((LayoutActivity.instance.getLoginData().getNfc() != null) && (!LayoutActivity.instance.getLoginData().getNfc().equals("")))
                                ssoUserRe = SsoClient.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
                            else
                                ssoUserRe = SsoClient.login(new SsoUser(), LayoutActivity.instance.getLoginData());
                            LayoutActivity.instance.setSsoUser(ssoUserRe);
                        }
                        // This comparison handles null, unlike the one in the branch above, so a
                        // request first sent with a null ticket can still be retried.
                        if ((ssoUserRe != null) && (((ticket == null) && (ssoUserRe.getTicket() != null)) || ((ticket != null) && !ticket.equals(ssoUserRe.getTicket())))) {
                            Logger.log(Logger.LogCategory.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
                            user = retryPostAgUser(path, ssoUserRe.getTicket(), userDeviceHistory, counter);
                        }
                    }
                } else {
                    // Other non-200 codes only log the error body under EXCEPTION and return null.
                    StringBuilder errorResponseResult = readErrorBody(urlConnection);
                    if (errorResponseResult != null) {
                        String errorString = errorResponseResult.toString();
                        Logger.log(Logger.LogCategory.EXCEPTION, LOG_TAG, "2.0 getAgUser ERROR: " + errorString);
                    }
                }
                return user;
            }
            StringBuilder responseResult = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                responseResult.append(line);
            }
            final String response = responseResult.toString();
            if ((response != null) && (!response.equals(""))) {
                if (response.contains("access denied")) return null;
                try {
                    // A per-call mapper that ignores unknown properties and tolerates missing or
                    // null creator properties. A response field that AgUserAndroid lacks is
                    // skipped instead of failing the parse.
                    ObjectMapper objectMapper1 = new ObjectMapper();
                    objectMapper1.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                                 .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                                 .configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false)
                                 .configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
                    user = objectMapper1.readValue(response, AgUserAndroid.class);
                    // Logs the whole parsed user through its toString, not a truncated preview as
                    // the fetch methods do.
                    Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "AgUser: " + user.toString());
                } catch (Exception e) {
                    // Any parse failure leaves user null, and the method returns null below.
                    Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "1. getAgUser ERROR: " + urlPath.toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
                    e.printStackTrace();
                }
            }
            return user;
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.CONNECTION, LOG_TAG, "2. getAgUser ERROR: " + urlPath.toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
        } finally {
            if (urlConnection!=null) urlConnection.disconnect();
        }
        return user;
    }

    /**
     * This returns an empty builder for an empty error body and null when there is no error stream
     * or reading throws an IOException.
     */
    public static StringBuilder readErrorBody(HttpsURLConnection urlPathConnect) {
        // getErrorStream returns null when the server sent no error data. That case is told apart
        // from an empty body, which returns an empty builder.
        final StringBuilder responseResult = new StringBuilder();
        try {
            if (urlPathConnect.getErrorStream() == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlPathConnect.getErrorStream()));
            String line = null;
            // Lines are joined without separators, so the substring checks done by the callers run
            // on one continuous string.
            while ((line = reader.readLine()) != null) {
                responseResult.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return responseResult;
    }

    /**
     * Only called after a 200. For status codes of 400 and above, getInputStream throws
     * IOException, which would give null here.
     */
    public static StringBuilder readResponseBody(HttpsURLConnection urlPathConnect) {
        final StringBuilder responseResult = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlPathConnect.getInputStream()));
            String line = null;
            // Line terminators are dropped while joining, so the result is the body with its line
            // breaks removed.
            while ((line = reader.readLine()) != null) {
                responseResult.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return responseResult;
    }

}
