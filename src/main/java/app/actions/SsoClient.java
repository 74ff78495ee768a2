/*
 * Signs users in, checks their tickets, resets passwords and updates users by sending HTTPS
 * requests to paths that ApiPaths resolves. Each method opens its own HttpsURLConnection, and on
 * status 200 reads the whole body, parses one status object and copies its fields onto the
 * caller's SsoUser. The methods share only the constant strings here; login also stores the
 * serialized user through UserStore. Every method disconnects in a finally block. updateUser only
 * sends its request when the user's code is "0", a value the server supplies through login,
 * loginNfc, checkTicket or resetPassword.
 */
package app.actions;

import android.content.Context;

import app.backup.UserStore;

import logging.Logger;

import com.talrovik.ag.storage.api.entity.UserEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.EulaContent;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

import api.ApiPaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Client for authenticating a user on the server.
 */
public abstract class SsoClient {

	/**
	 * Tag passed to Logger for every connection message this class logs.
	 */
	private static String TAG = "d5.z";

	public static String failure = "fail";
	public static Long defaultUserId = -1l;

	/**
	 * Endpoint names that ApiPaths.resolve turns into full URLs: the first for username/password
	 * login, the second for NFC login.
	 */
	private static String loginFile = "login.json";
	private static String nfcLoginFile = "loginNfc.json";

	/**
	 * Checks the user's ticket on the server and writes the returned status to the SsoUser
	 * object.
	 * 
	 * @param context
	 *            the context
	 * @param user
	 *            the SsoUser object
	 * @return the user object, or null if the check failed
	 */
	public static SsoUser checkTicket(Context context, SsoUser user) {
		// Declared outside the try so the finally block can disconnect it even when a later setup
		// step throws.
		HttpsURLConnection urlConnection = null;

		try {

			// create a new URL object
			URL url = new URL(ApiPaths.resolve("checkticket.json"));
			System.out.println("Connecting to: " + url.toString());

			// create the HttpURLConnection
			urlConnection = (HttpsURLConnection)url.openConnection();
			urlConnection.setDoInput(true);

			urlConnection.setRequestMethod("GET");

			urlConnection.setRequestProperty("Content-Type",
					"application/json");
			// The ticket is sent as the whole Authorization header value, with no scheme prefix,
			// and the server validates it.
			urlConnection.setRequestProperty("Authorization",
					user.getTicket());

			// connect to the server
			urlConnection.connect();

			// this checks that the response code came ok
			if (urlConnection.getResponseCode() == 200) {
				// readLine drops line terminators, so a multi-line body is joined into one string;
				// JSON parsing does not depend on those newlines.
				StringBuilder sb = new StringBuilder();
				String line;

				BufferedReader br = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				System.out.println(sb.toString());

				// getString and getLong throw JSONException if checkTicketStatus or any of its
				// four keys is missing; the catch below then turns that into a null return.
				JSONObject respObject = new JSONObject(sb.toString());
				JSONObject ticketCheckStatus = respObject
						.getJSONObject("checkTicketStatus");

				user.setCode(ticketCheckStatus.getString("code"));
				user.setError(ticketCheckStatus.getString("error"));
				user.setErrorDescription(ticketCheckStatus
						.getString("errorDescription"));
				user.setUserId(ticketCheckStatus.getLong("userId"));
				
				// Only code, error, errorDescription and userId come from the response; the other
				// lines of this log message are fixed text.
				Logger.log(Logger.LogCategory.CONNECTION, TAG,
						"Received:\ncode = " + user.getCode() + "\nerror = "
								+ user.getError() + "\nerrorDescription = "
								+ user.getErrorDescription()
								+ "\nfirstName = firstname\nlastName = lastname\nuserId = "
								+ user.getUserId()
								+ "\nemail = email\nlocale = locale\nrole = role\nticketTimout = tickettimeout");

				return user;

			} else {
				// Any status other than 200 is only logged; control falls through to the null
				// return.
				Logger.log(Logger.LogCategory.CONNECTION, TAG,
						"Got unexpected response code: "
								+ urlConnection.getResponseCode());
			}

		} catch (Exception e) {
			// Network, cast and JSON errors are all swallowed here, so the caller sees only the
			// null result.
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// Null means the ticket could not be checked, as opposed to a server answer that carries
		// an error code.
		return null;
	}

	/**
	 * Logins to the web services using the user and passwords provided from the obrolio login view.
	 * 
	 * @param user
	 *            the user object
	 * @param loginData
	 *            the login data entered from the login view
	 * @return the user object
	 */
	public static SsoUser login(SsoUser user, LoginData loginData) {

		Date beginDate = new Date();
		long begin = beginDate.getTime();

		URL url = null;
		HttpsURLConnection httpConn = null;

		try {
			// create a new URL object
			url = new URL(ApiPaths.resolve(loginFile));

			// create the HttpURLConnection
			httpConn = (HttpsURLConnection)url.openConnection();
			// Both limits are 20000 ms, so a silent server fails the call after 20 seconds per
			// phase instead of blocking indefinitely.
			httpConn.setConnectTimeout(20000);
			httpConn.setReadTimeout(20000);

			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);

			httpConn.setRequestProperty("Content-Type", "application/json");
			// Passes the app's locale so the server can localize errorDescription and similar
			// texts.
			httpConn.setRequestProperty("Accept-Language", ObrolioLauncherApplication.getLocaleCode());

			// connect to the server
			httpConn.connect();

			// write the JSON data
			byte[] outputBytes = loginData.UPtoJsonObject().toString().getBytes();
			// The body is written after connect(); getResponseCode below then sends the request
			// and waits for the reply.
			httpConn.getOutputStream().write(outputBytes);
			httpConn.getOutputStream().flush();

			if (httpConn.getResponseCode() == 200) { // this checks that the response code came ok
				// A 200 reply whose X-LB-ERROR header equals "1" is treated as the server being
				// down: it is logged and the user is returned without being updated.
				if ((httpConn.getHeaderField("X-LB-ERROR") != null) && (httpConn.getHeaderField("X-LB-ERROR").equals("1"))) { // << SERVER DOWN
					Logger.log(Logger.LogCategory.CONNECTION, TAG, "1. loginJson ERROR: " + url.toString() + " |  SERVER DOWN!");
				} else { // << get the response
					StringBuilder sb = new StringBuilder();
					String line;
					BufferedReader br = new BufferedReader(new InputStreamReader(
							httpConn.getInputStream()));
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}

					JSONObject respObject = new JSONObject(sb.toString());
					JSONObject loginStatus = respObject
							.getJSONObject("loginStatus");

					// The fields from here to accStatus are required; a missing key throws to the
					// outer catch and leaves the user partly updated. For example, if "role" is
					// absent, code through ticket are already set, while role and the rest keep
					// their old values.
					user.setCode(loginStatus.getString("code"));
					user.setError(loginStatus.getString("error"));
					user.setErrorDescription(loginStatus.getString("errorDescription"));
					user.setUserId(loginStatus.getLong("userId"));
					user.setUserName(loginStatus.getString("username"));
					user.setTicket(loginStatus.getString("ticket"));
					user.setRole(loginStatus.getString("role"));
					user.setPasswordDaysLeft(loginStatus.getInt("passwordDaysLeft"));
					user.setMinSecurity(loginStatus.getBoolean("minSecurity"));
					user.setObrolioGtcAccepted(loginStatus.getBoolean("obrolioGtcAccepted"));
					user.setAccStatus(loginStatus.getString("accStatus"));

					// Each optional part sits in its own try so that its absence does not discard
					// the required fields already copied.
					try {
						JSONObject obrolioGtcObj = loginStatus.getJSONObject("obrolioGtc");
						EulaContent obrolioGtc = ObrolioLauncherApplication.objectMapper.readValue(obrolioGtcObj.toString(),
								EulaContent.class);
						user.setObrolioGtc(obrolioGtc);
					} catch (Exception e) {
						// don't fail if EULA is missing
					}

					try {
						JSONObject languageObj = loginStatus.getJSONObject("language");
						user.setLanguage(languageObj.getString("resourceId"));
					} catch (Exception e) {
						// An absent or malformed language object yields an empty string rather
						// than a stale previous value.
						user.setLanguage("");
					}

					try {
						JSONObject lastPasswordChangeObj = loginStatus.getJSONObject("lastPasswordChange");
						UserEvent lastPasswordChange = ObrolioLauncherApplication.objectMapper.readValue(lastPasswordChangeObj.toString(),
								UserEvent.class);
						user.setLastPasswordChange(lastPasswordChange);
					} catch (Exception e) {
						// don't fail if last password change is missing
					}

					// If serialization fails, userObj stays null and that null is what gets stored
					// below.
					String userObj = null;
					try {
						userObj = ObrolioLauncherApplication.objectMapper.writeValueAsString(user);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}

					// Upsert keyed on the user id as a string: create also records the username,
					// while update passes only the serialized user and null for the other
					// arguments.
					if (UserStore.findByUserId(user.getUserId()
							.toString()) == null) {
						UserStore.create(
								user.getUserId().toString(),
								user.getUserName(), null, null,
								userObj, null);
					} else {
						UserStore.update(user.getUserId().toString(), null,
								null, null, userObj, null);
					}

					// The ticket is masked as *** so it never reaches the log.
					Logger.log(Logger.LogCategory.CONNECTION,
							TAG,
							"Received:\ncode = " + user.getCode()
									+ "\nerror = " + user.getError()
									+ "\nerrorDescription = "
									+ user.getErrorDescription() + "\nuserId = "
									+ user.getUserId() + "\nuserName = "
									+ user.getUserName() + "\nticket = ***"
									+ "\nlanguage = "
									+ user.getLanguage() + "\nrole = "
									+ user.getRole() + "\npassword days left = "
									+ user.getPasswordDaysLeft() + "\nmin security = "
									+ user.isMinSecurity() + "\n");
					// Returned only after the user record has been stored.
					return user;
				}
			} else {
				Logger.log(Logger.LogCategory.CONNECTION, TAG,
						"2. loginJson ERROR: " + url.toString()
								+ " |  Unexpected response code = "
								+ httpConn.getResponseCode());
			}
		} catch (Exception e) {
			// On any exception the same user object is returned, so callers must tell success from
			// failure by its fields, not by null.
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		// Reached for server-down, non-200 and exception cases, returning whatever fields were set
		// before the failure.
		return user;
	}

	/**
	 * Logins to the web services using the nfc tag read previously.
	 * 
	 * @param user
	 *            the User object
	 * @param loginData
	 *            the login data containing the data read from the nfc tag
	 * @return the user object
	 */
	public static SsoUser loginNfc(SsoUser user, LoginData loginData) {

		Date beginDate = new Date();
		long begin = beginDate.getTime();

		URL url = null;
		HttpsURLConnection httpConn = null;

		try {
			// create a new URL object
			url = new URL(ApiPaths.resolve(nfcLoginFile));

			// create the HttpURLConnection
			httpConn = (HttpsURLConnection)url.openConnection();

			httpConn.setConnectTimeout(20000);
			httpConn.setReadTimeout(20000);

			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);

			// Unlike login, no Accept-Language header is sent.
			httpConn.setRequestProperty("Content-Type", "application/json");

			// connect to the server
			httpConn.connect();

			// write the JSON data
			byte[] outputBytes = loginData.getNfc().getBytes();
			// The tag data is sent as the raw request body, encoded with the platform default
			// charset; it is not wrapped in JSON here.
			httpConn.getOutputStream().write(outputBytes);
			httpConn.getOutputStream().flush();

			if (httpConn.getResponseCode() == 200) { // this checks that the response code came ok
				StringBuilder sb = new StringBuilder();
				String line;

				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpConn.getInputStream()));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				JSONObject respObject = new JSONObject(sb.toString());
				JSONObject loginStatus = respObject
						.getJSONObject("loginStatus");

				// Same required-field parse as login, with the same partial-update behaviour on a
				// missing key; this path neither reads lastPasswordChange nor writes to UserStore.
				user.setCode(loginStatus.getString("code"));
				user.setError(loginStatus.getString("error"));
				user.setErrorDescription(loginStatus.getString("errorDescription"));
				user.setUserId(loginStatus.getLong("userId"));
				user.setUserName(loginStatus.getString("username"));
				user.setTicket(loginStatus.getString("ticket"));
				user.setRole(loginStatus.getString("role"));
				user.setPasswordDaysLeft(loginStatus.getInt("passwordDaysLeft"));
				user.setMinSecurity(loginStatus.getBoolean("minSecurity"));
				user.setObrolioGtcAccepted(loginStatus.getBoolean("obrolioGtcAccepted"));
				user.setAccStatus(loginStatus.getString("accStatus"));

				try {
					JSONObject obrolioGtcObj = loginStatus.getJSONObject("obrolioGtc");
					EulaContent obrolioGtc = ObrolioLauncherApplication.objectMapper.readValue(obrolioGtcObj.toString(),
							EulaContent.class);
					user.setObrolioGtc(obrolioGtc);
				} catch (Exception e) {
					// don't fail if EULA is missing
				}

				try {
					JSONObject languageObj = loginStatus.getJSONObject("language");
					user.setLanguage(languageObj.getString("resourceId"));
				} catch (Exception e) {
					user.setLanguage("");
				}

				// Ticket masked as in login.
				Logger.log(Logger.LogCategory.CONNECTION, TAG,
						"Received:\ncode = " + user.getCode()
								+ "\nerror = " + user.getError()
								+ "\nerrorDescription = "
								+ user.getErrorDescription() + "\nuserId = "
								+ user.getUserId() + "\nuserName = "
								+ user.getUserName() + "\nticket = ***"
								+ "\nlanguage = "
								+ user.getLanguage() + "\nrole = "
								+ user.getRole() + "\npassword days left = "
								+ user.getPasswordDaysLeft() + "\nmin securiyt = "
								+ user.isMinSecurity() + "\n");
				return user;

			} else {
				Logger.log(Logger.LogCategory.CONNECTION, TAG,
						"1. loginNfc ERROR: " + url.toString()
								+ " |  Unexpected response code = "
								+ httpConn.getResponseCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}

		}
		// As in login, failures return the passed-in user instead of null.
		return user;
	}

	/**
	 * Builds the URL before the try, so a malformed URL propagates as MalformedURLException while
	 * all later failures return null. Sends only the username as a UTF-8 body.
	 */
	public static SsoUser resetPassword(SsoUser user, LoginData loginData) throws MalformedURLException 
	{
			URL url = new URL(ApiPaths.resolve("reset_password.json"));
			HttpsURLConnection urlConnection = null;

			try {
				// create the HttpURLConnection
				urlConnection = (HttpsURLConnection)url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.connect();

				// send the user name
				urlConnection.getOutputStream().write(loginData.getUsername()
						.getBytes("UTF-8"));
				// Flushing pushes the username to the server before getResponseCode waits for the
				// reply.
				urlConnection.getOutputStream().flush();

				// Non-200 replies are logged and end in the null return.
				if (urlConnection.getResponseCode() == 200) {
					StringBuilder sb = new StringBuilder();
					String line;

					BufferedReader br = new BufferedReader(new InputStreamReader(
							urlConnection.getInputStream()));
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}

					JSONObject respObject = new JSONObject(sb.toString());
					JSONObject resetPasswordStatus = respObject.getJSONObject("status");

					user.setCode(resetPasswordStatus.getString("code"));
					user.setError(resetPasswordStatus.getString("error"));
					// The server's "data" field is kept in errorDescription, so callers read the
					// reset outcome message from there.
					user.setErrorDescription(resetPasswordStatus.getString("data"));

					Logger.log(Logger.LogCategory.CONNECTION, TAG,
							"Operation done!\n code = "
									+ resetPasswordStatus.getString("code")
									+ "\n error = "
									+ resetPasswordStatus.getString("error")
									+ "\n data = "
									+ resetPasswordStatus.getString("data")
									+ "\n");

					return user;

				} else {
					Logger.log(Logger.LogCategory.CONNECTION, TAG,
							"Unexpected HTTP response code for resetPassword: "
									+ urlConnection.getResponseCode());
				}
			} catch (Exception e) {
				// Swallowed like the other requests; the caller receives null.
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return null;

	}

	/**
	 * Update the user with the new password.
	 *
	 * @param context
	 *            the context for this user
	 * @param user
	 *            the user to be updated
	 * @return the user object, or null on error
	 */
	public static SsoUser updateUser(Context context, SsoUser user) {

		System.out.println("UPDATE user JSON!");

		// Only a user whose last server code is "0" is sent; any other code returns null without a
		// request, and a null code throws NullPointerException to the caller.
		if (user.getCode().equals("0")) {

			HttpsURLConnection httpConn = null;
			try {
				// The request body carries just the new password and the user id; the ticket
				// travels in the Authorization header.
				JSONObject request = new JSONObject();
				request.put("password", user.getPassword());
				request.put("userId", user.getUserId());

				// create a new URL object
				URL url = new URL(ApiPaths.resolve("user.json"));
				System.out.println("Connecting to: " + url.toString());

				// create the HttpURLConnection
				httpConn = (HttpsURLConnection)url.openConnection();
				// Input is enabled together with output below, so the same connection both sends
				// the PUT body and reads the reply.
				httpConn.setDoInput(true);

				httpConn.setRequestMethod("PUT");
				httpConn.setDoOutput(true);

				httpConn.setRequestProperty("Content-Type", "application/json");

				// The ticket from an earlier login authorizes the update.
				httpConn.setRequestProperty("Authorization", user.getTicket());

				// connect to the server
				httpConn.connect();

				System.out.println("Sending update for userId: " + user.getUserId());



				// write the JSON data
				byte[] outputBytes = request.toString().getBytes();
				httpConn.getOutputStream().write(outputBytes);
				httpConn.getOutputStream().flush();

				// an authentication challenge is treated as 401
				int responseCode = 401;
				// On a 401 HttpURLConnection can throw an IOException that mentions an
				// authentication challenge instead of returning the code. That message keeps
				// responseCode at its preset 401, while any other IOException is rethrown to the
				// outer catch and yields null.
				try {
					responseCode = httpConn.getResponseCode();
				} catch (IOException x) {
					if (!x.getMessage().contains(
							"authentication challenge")) {
						throw x;
					}
				}
				// Only a 200 reply replaces the user's code and error with the server's status
				// values.
				if (responseCode == 200) {

					StringBuilder sb = new StringBuilder();
					String line;

					BufferedReader br = new BufferedReader(new InputStreamReader(
							httpConn.getInputStream()));
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}

					JSONObject responseObject = new JSONObject(sb.toString());
					JSONObject status = responseObject
							.getJSONObject("status");

					user.setCode(status.getString("code"));
					user.setError(status.getString("error"));

					Logger.log(Logger.LogCategory.CONNECTION, TAG,
							"Received:\ncode = " + user.getCode()
									+ "\nerror = "
									+ user.getError() + "\n");

					return user;

				} else {
					// Non-200, including the 401 case, returns the user unchanged, so its code
					// stays "0".
					Logger.log(Logger.LogCategory.CONNECTION, TAG, "Error! Response code = "
							+ responseCode);
					return user;
				}
			} catch (Exception e) {
				// Exceptions end in the null return below.
				e.printStackTrace();
			} finally {
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
		}

		// Reached when the code was not "0" or when the request threw.
		return null;
	}
}
