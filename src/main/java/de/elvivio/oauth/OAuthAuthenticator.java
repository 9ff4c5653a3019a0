/*
 * Attaches OAuth 2.0 credentials to outgoing HttpClient connections and keeps the token fresh. The
 * token is held in tokenInfo and saved to private SharedPreferences by setTokenInfo and store,
 * which also record when it was obtained. authenticate with a user name and password runs an
 * asynchronous password grant. onConnectionCreated refreshes a token that is close to expiry
 * before it adds the Authorization header, and onConnectionResult refreshes after a 401, then
 * either asks for a retry or posts the relogin intent. Refreshes run synchronously under authLock,
 * so concurrent callers share the result of one request.
 */
package de.elvivio.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Base64;

import de.elvivio.http.AsyncHttpResponseHandler;
import de.elvivio.http.Authenticator;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.http.HttpWriteRequest;
import de.elvivio.http.entity.HttpEntityBuilder;
import de.elvivio.json.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Authenticator implementation for OAuth 2.0-based APIs.
 *
 */

public class OAuthAuthenticator implements HttpClient.URLConnectionListener, Authenticator {

	public interface OAuthCallback {

		/**
		 * Called with the HTTP status, any error, and the token now held; after onFailure the
		 * token is always null.
		 */
		void onAuthenticationReceived(int statusCode, Throwable e, OAuthResponse response);
	}

	protected static String OAUTH_PREFERENCES_RESPONSE_KEY = "de.elvivio.oauth.OAuthAuthenticator";
	/**
	 * A token counts as expired one minute before its stated validity ends.
	 */
	protected static long TOKEN_EXPIRATION_THRESHOLD_MILLIS = 1000 * 60;
	protected static String OAUTH_PREFERENCES_NAME = "OAuthAuthenticatorPrefs";

	/**
	 * Written by the thread that holds the refresh lock and read by threads that waited on it.
	 */
	protected HttpResult latestAuthResult;
	protected BodyEncoding bodyEncoding = BodyEncoding.JSON;
	protected OAuthResponse tokenInfo;
	protected long tokenObtainedTimeMillis;
	protected Context context;
	protected Intent reloginIntent;
	protected String url;
	protected String responseType;
	protected String clientId;
	protected String clientSecret;
	protected String installationId;
	protected String localeString;
	private ReentrantLock authLock = new ReentrantLock();
	/**
	 * Created in the constructor and bound to that thread's Looper, so the constructor must run on
	 * a Looper thread; the relogin activity is started there.
	 */
	protected Handler handler;

	@Override
	public void onConnectionCreated(URLConnection connection) {
		if (tokenInfo != null) {
			// Example: with a validity of 3600 s, a refresh starts once 3,600,000 − 60,000 ms, or
			// 59 minutes, have passed since tokenObtainedTimeMillis.
			if (tokenObtainedTimeMillis + tokenInfo.getValidityDuration() * 1000L - TOKEN_EXPIRATION_THRESHOLD_MILLIS < System
					.currentTimeMillis()) {
				// sendPost blocks the thread that is opening the connection until the refresh
				// ends.
				HttpResult result = reauthenticate(url, clientId, clientSecret, tokenInfo, new HttpClient(context));
				// A caller that waited on a refresh that threw gets null and keeps the old token.
				if (result != null && result.isStatusOK()) {
					OAuthResponse response = parseAuthenticationResult(result);
					if (response != null) {
						setTokenInfo(response);
					}
				} else {
					// A 401 on refresh clears the token and returns without headers; other
					// failures keep the old token, which is still sent.
					if (result != null && HttpResult.STATUS_UNAUTHORIZED == result.statusCode) {
						setTokenInfo(null);
						return;
					}
				}
			}
			Map<String, String> headers = getAuthorizationHeaders();
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
	}

	@Override
	public Map<String, String> getAuthorizationHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		if (tokenInfo != null) {
			// Produces a value such as "Bearer abc123" from the token type and access token.
			headers.put("Authorization", tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());
		}
		return headers;
	}

	@Override
	public boolean onConnectionResult(HttpResult result) {
		boolean retry = false;
		if (result.statusCode == HttpResult.STATUS_UNAUTHORIZED) {

			if (tokenInfo != null) {
				HttpResult reauthResult = reauthenticate(url, clientId, clientSecret, tokenInfo, new HttpClient(context));
				// A null or failed result parses to null (the exception is caught), and storing
				// that clears the saved token.
				setTokenInfo(parseAuthenticationResult(reauthResult));

				// A retry is requested only when the refresh succeeded and a token was actually
				// parsed.
				if (reauthResult != null && reauthResult.error == null && reauthResult.isStatusOK() && tokenInfo != null) {
					retry = true;
				}
			}
			if (!retry) {
				// Reached with no token or with a failed refresh; the app is sent back to its
				// login screen.
				startReloginIntent(reloginIntent);
			}
		}
		return retry;
	}

	private void startReloginIntent(final Intent intent) {
		// Posting moves startActivity onto the handler's thread, whichever thread reported the
		// result.
		handler.post(new Runnable() {
			@Override
			public void run() {
				context.startActivity(intent);
			}
		});
	}

	public static Intent createRestartTask(Context context, Class<? extends Activity> clazz) {
		Intent intent = new Intent(context, clazz);
		// makeRestartActivityTask adds new-task and clear-task flags, so the relogin activity
		// becomes the root of a fresh task.
		return Intent.makeRestartActivityTask(intent.getComponent());
	}

	public OAuthAuthenticator(Context context, Class<? extends Activity> reloginActivity, String url, String clientId,
			String clientSecret) {
		this(context, reloginActivity, url, clientId, clientSecret, null);
		// Replaces the null with the saved token; tokenObtainedTimeMillis stays 0, so the first
		// connection refreshes this token.
		tokenInfo = load();
	}

	public OAuthAuthenticator(Context context, Class<? extends Activity> reloginActivity, String url, String clientId,
			String clientSecret, OAuthResponse oAuthResponse) {
		this(context, createRestartTask(context, reloginActivity), url, clientId, clientSecret, oAuthResponse);
	}

	public OAuthAuthenticator(Context context, Intent reloginIntent, String url, String clientId, String clientSecret) {
		this(context, reloginIntent, url, clientId, clientSecret, null);
		tokenInfo = load();
	}

	public OAuthAuthenticator(Context context, Intent reloginIntent, String url, String clientId, String clientSecret,
			OAuthResponse oAuthResponse) {
		this.context = context;
		this.reloginIntent = reloginIntent;
		this.url = url;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tokenInfo = oAuthResponse;
		this.handler = new Handler();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public void setLocaleString(String localeString) {
		this.localeString = localeString;
	}

	public void setBodyEncoding(BodyEncoding bodyEncoding) {
		this.bodyEncoding = bodyEncoding;
	}

	/**
	 * responseType and installationId may be unset; form encoding then sends them as "null".
	 */
	public HttpTask authenticate(String userName, String password, OAuthCallback callback) {
		OAuthRequest authRequest = new OAuthRequest();
		authRequest.setClientId(clientId);
		authRequest.setClientSecret(clientSecret);
		authRequest.setGrantType("password");
		authRequest.setPassword(password);
		authRequest.setUserName(userName);
		authRequest.setResponseType(responseType);
		authRequest.setInstallationId(installationId);
		return authenticate(url, authRequest, callback);
	}

	public OAuthResponse getOAuthResponse() {
		return tokenInfo;
	}

	public void invalidate() {
		setTokenInfo(null);
	}

	private void setTokenInfo(OAuthResponse oAuthResponse) {
		tokenInfo = oAuthResponse;
		// Every change goes through here, so memory, preferences, timestamp and the change hook
		// stay in step.
		store(tokenInfo);
	}

	protected Class<? extends OAuthResponse> getResponseClass() {
		return OAuthResponse.class;
	}

	protected String getOauthPreferencesResponseKey() {
		return OAUTH_PREFERENCES_RESPONSE_KEY;
	}

	protected String getOauthPreferencesName() {
		return OAUTH_PREFERENCES_NAME;
	}

	protected void store(OAuthResponse response) {
		// Stamped even when storing null or a refreshed token, and it drives the expiry check in
		// onConnectionCreated.
		tokenObtainedTimeMillis = System.currentTimeMillis();
		SharedPreferences prefs = context.getSharedPreferences(getOauthPreferencesName(), Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString(getOauthPreferencesResponseKey(), JsonUtils.createFrom(response));
		// apply writes to disk asynchronously; tokenInfo in memory is already updated.
		edit.apply();
		onAuthenticationChanged(response);
	}

	protected void onAuthenticationChanged(OAuthResponse oAuthResponse) {
		//expected to be empty
	}

	public OAuthResponse load() {
		SharedPreferences prefs = context.getSharedPreferences(getOauthPreferencesName(), Context.MODE_PRIVATE);
		// With nothing saved, the empty default fails to parse or parses to nothing, and load
		// returns null.
		String responseJsonString = prefs.getString(getOauthPreferencesResponseKey(), "");
		try {
			return JsonUtils.readFromContent(responseJsonString, getResponseClass());
		} catch (Exception e) {
			//parsing failed, but return null on any error
			return null;
		}
	}

	public static String getBasicAuthToken(String clientSecret, String clientId) {
		String value = clientId + ":" + clientSecret;
		// The value is built as clientId:secret even though the parameters come secret first;
		// bytes use the platform default charset.
		return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
	}

	// Encodes a form value; null values stay the literal "null"
	private static String formEncode(String value) {
		try {
			// Example: "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * Sends the request asynchronously; the result reaches the callback, and the token is stored
	 * before the callback runs.
	 */
	protected HttpTask authenticate(String url, OAuthRequest authRequest, final OAuthCallback callback) {

		HttpWriteRequest httpRequest = new HttpWriteRequest();
		httpRequest.headers = new HashMap<String, String>();
		httpRequest.headers.put("Authorization",
				"Basic " + getBasicAuthToken(authRequest.getClientSecret(), authRequest.getClientId()));
		// Example: a default locale of de_DE gives the header de-DE.
		httpRequest.headers.put(
				"Accept-Language",
				localeString != null ? localeString : Locale.getDefault().toString().replace('_', '-'));
		httpRequest.accept = "application/json";
		String requestBodyFormat;
		String contentType;
		if (BodyEncoding.JSON.equals(bodyEncoding)) {
			requestBodyFormat = JsonUtils.createFrom(authRequest);
			contentType = HttpClient.APPLICATION_JSON;
		} else {
			// This body has no refresh_token field, unlike the one built in
			// doAuthenticationRequest.
			requestBodyFormat = "grant_type=" + formEncode(authRequest.getGrantType()) + "&username=" + formEncode(authRequest.getUserName())
					+ "&password=" + formEncode(authRequest.getPassword()) + "&client_id=" + formEncode(authRequest.getClientId()) + "&client_secret="
					+ formEncode(authRequest.getClientSecret()) + "&response_type=" + formEncode(authRequest.getResponseType()) + "&installationId="
					+ formEncode(authRequest.getInstallationId());
			contentType = HttpClient.APPLICATION_FORM_URLENCODED;
		}

		httpRequest.entity = new HttpEntityBuilder().setContent(requestBodyFormat).setContentType(contentType).build();
		httpRequest.url = url;
		HttpClient httpClient = new HttpClient(context);
		return httpClient.asyncPost(httpRequest, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					if (HttpResult.isStatusOK(statusCode)) {
						// A parse error goes to the catch and clears the token; the callback then
						// gets a null tokenInfo.
						setTokenInfo(JsonUtils.readFromContent(content, getResponseClass()));
					} else {
						setTokenInfo(null);
					}
				} catch (Exception e) {
					setTokenInfo(null);
				}
				if (callback != null) {
					callback.onAuthenticationReceived(statusCode, null, tokenInfo);
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				setTokenInfo(null);
				if (callback != null) {
					callback.onAuthenticationReceived(statusCode, error, null);
				}
			}
		});
	}

	protected OAuthResponse parseAuthenticationResult(HttpResult result) {
		OAuthResponse response = null;
		try {
			// Only OK results are parsed; a null result throws inside the try and also ends as
			// null.
			if (result.isStatusOK()) {
				response = JsonUtils.readFromContent(result.content, getResponseClass());
			}
		} catch (Exception e) {
			//parse exception, returns null
		}
		return response;
	}

	protected HttpResult reauthenticate(String url, String clientId, String clientSecret, OAuthResponse tokenInfo, HttpClient client) {
		HttpResult response = null;
		if (tokenInfo != null) {
			OAuthRequest authRequest = new OAuthRequest();
			authRequest.setClientId(clientId);
			authRequest.setClientSecret(clientSecret);
			// Uses the refresh_token grant with the saved refresh token and no user name or
			// password.
			authRequest.setGrantType("refresh_token");
			authRequest.setRefreshToken(tokenInfo.getRefreshToken());
			authRequest.setResponseType(responseType);
			authRequest.setInstallationId(installationId);
			response = authenticate(url, authRequest, client, localeString);
		}
		return response;
	}

    protected HttpResult authenticate(String url, OAuthRequest authRequest, HttpClient client, String localeString) {
        try {
            // The first caller performs the request; callers that arrive while it is running block
            // instead of sending their own refresh.
            if (authLock.tryLock()) {
                // Cleared first so that waiters get null, not a stale result, if the request
                // throws.
                latestAuthResult = null;
                latestAuthResult = doAuthenticationRequest(url, authRequest, client, localeString);
            } else {
                // Blocks until the holder finishes, then returns the holder's result.
                authLock.lock();
            }
            return latestAuthResult;
        }
        finally {
            // Both branches hold the lock exactly once, so this single unlock releases it.
            authLock.unlock();
        }
    }

	protected HttpResult doAuthenticationRequest(String url, OAuthRequest authRequest, HttpClient client, String localeString) {

		HttpWriteRequest httpRequest = new HttpWriteRequest();
		httpRequest.headers = new HashMap<String, String>();
		httpRequest.headers.put("Authorization",
				"Basic " + getBasicAuthToken(authRequest.getClientSecret(), authRequest.getClientId()));
		httpRequest.headers.put(
				"Accept-Language",
				localeString != null ? localeString : Locale.getDefault().toString().replace('_', '-'));
		httpRequest.accept = "application/json";
		String requestBodyFormat;
		String contentType;
		if (BodyEncoding.JSON.equals(bodyEncoding)) {
			requestBodyFormat = JsonUtils.createFrom(authRequest);
			contentType = HttpClient.APPLICATION_JSON;
		} else {
			requestBodyFormat = "grant_type=" + formEncode(authRequest.getGrantType()) + "&username=" + formEncode(authRequest.getUserName())
					+ "&password=" + formEncode(authRequest.getPassword()) + "&refresh_token=" + formEncode(authRequest.getRefreshToken())
					+ "&client_id=" + formEncode(authRequest.getClientId()) + "&client_secret=" + formEncode(authRequest.getClientSecret())
					+ "&response_type=" + formEncode(authRequest.getResponseType()) + "&installationId=" + formEncode(authRequest.getInstallationId());
			contentType = HttpClient.APPLICATION_FORM_URLENCODED;
		}
		httpRequest.entity = new HttpEntityBuilder().setContent(requestBodyFormat).setContentType(contentType).build();
		httpRequest.url = url;
		HttpClient httpClient = client;
		// reauthenticate always passes a client; a null client gets a fresh one.
		if (httpClient == null) {
			httpClient = new HttpClient(context);
		}
		// Synchronous, unlike the asyncPost in the callback-based authenticate.
		return httpClient.sendPost(httpRequest);
	}

	public enum BodyEncoding {
		FORM, JSON;
	}
}
