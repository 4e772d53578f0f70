/*
 * Talks to the MFA server over HTTP for accounts kept in AccountDb: it registers scanned accounts,
 * polls for pending authentication requests, posts approve or deny answers, sends a new push token
 * and deletes registrations. Each account's stored QR URI supplies the endpoint URLs and the upn.
 * Most requests carry an Authorization header of the form "Token token=<upn>--<hex SHA-256 of the
 * account secret>". Most work runs on a four-thread pool and then in OkHttp's asynchronous
 * callbacks, and UI work goes back to the main thread through runOnUiThread. getSecretFromServer
 * and deleteAccountFromProMFAServer instead block their caller on a latch until the response
 * arrives, and all methods share the device token held in a static field of
 * AuthenticatorApplication.
 */
package com.brarifen.mfa.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brarifen.mfa.AuthenticatorApplication;
import com.brarifen.mfa.Constants;
import com.brarifen.mfa.R;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.util.OtpSource;
import com.brarifen.mfa.util.OtpSourceException;
import com.brarifen.mfa.util.Utilities;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnectionManager {

    /**
     * Used for network checks, resources, preferences and toasts; when it is an Activity it also
     * runs UI work, and when it is an AuthenticatorActivity it has its account list refreshed
     * after a failure.
     */
    Context _context;
    /**
     * Every asynchronous entry point submits its work here; once shutdownExecutorService has run,
     * further execute calls are rejected by the pool.
     */
    ExecutorService _executorService;

    /**
     * One client is shared by all instance methods; getSecretFromServer is static and so builds
     * its own.
     */
    OkHttpClient _client;
    AccountDb _accountDb;

    public static final String TAG = "ServerConnectionManager";

    /**
     * Overwritten by each registerAccountOnMFAServer call, so it only ever holds the most recent
     * URI handed in.
     */
    String _qrScannedResult;
    /**
     * Static, so these are shared by every instance; queryPendingAuthRequest returns at once while
     * _isDialogShowing is true.
     */
    public static AlertDialog dialog;
    public static boolean _isDialogShowing = false;

    /**
     * A null context is rejected up front because nearly every method uses it; the token fetch
     * started at the end finishes later and asynchronously.
     */
    public ServerConnectionManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this._context = context;
        _executorService = Executors.newFixedThreadPool(4);
        _accountDb = DependencyInjector.getAccountDb();
        _client = new OkHttpClient();
        // Returns before the token is known, so requests made soon after construction may fall
        // back to Utilities.getDeviceToken.
        setFirebaseToken();
    }

    /**
     * Does nothing when a token is already cached; otherwise it asks Firebase Messaging
     * asynchronously, and only a successful task writes the shared static field, so a failed fetch
     * leaves the previous value in place.
     */
    private void setFirebaseToken() {
        if (AuthenticatorApplication.deviceToken != null && !AuthenticatorApplication.deviceToken.isEmpty()) {
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                AuthenticatorApplication.deviceToken = task.getResult();
            }
        });
    }
    private Map<String, String> createMapFromUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        Map<String, String> map = new TreeMap<>();
        try {
            if(uri.getQueryParameter("algorithm") == null){
                map.put("algorithm", "SHA1");
            } else{
                map.put("algorithm", uri.getQueryParameter("algorithm"));
            }
            map.put("url_sec_request", uri.getQueryParameter("url_sec_request"));
            map.put("url_registrations", uri.getQueryParameter("url_registrations"));
            map.put("upn", uri.getQueryParameter("upn"));
            map.put("issuer", uri.getQueryParameter("issuer"));
            map.put("name", uri.getQueryParameter("name"));
            map.put("url_query", uri.getQueryParameter("url_query"));
            map.put("url_response", uri.getQueryParameter("url_response"));
            map.put("auth_token", uri.getQueryParameter("auth_token"));
            map.put("secret", uri.getQueryParameter("secret"));
            map.put("hide_domain", uri.getQueryParameter("hide_domain"));
            map.put("mandatory_app_protection", uri.getQueryParameter("mandatory_app_protection"));

            if(uri.getQueryParameter("period") == null){
                map.put("period", "30");
            } else{
                map.put("period", uri.getQueryParameter("period"));
            }

            if(uri.getQueryParameter("digits") == null){
                map.put("digits", "6");
            }
            else {
                map.put("digits", uri.getQueryParameter("digits"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Lower-case hex with exactly two digits per byte; masking with 0xff maps each signed byte to
     * 0–255, so 0x0A gives "0a" and -1 gives "ff". A 32-byte SHA-256 digest therefore becomes 64
     * characters.
     */
    private static String hashString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Registers one stored account from its QR URI. On the pool it parses the URI, checks for a
     * registration URL and a network connection, builds the OTP body and the auth header, then
     * POSTs asynchronously. A 201-style or 200-style answer is handled in
     * handleRegistrationResponse, and a transport error in handleRegistrationFailure. A missing
     * url_registrations returns without changing the status or deleting the account, unlike every
     * other failure path here.
     */
    private void registerAccountOnMFAServer(String qrScannedResult, String accountName, boolean qr_registration, String userName) {
        this._qrScannedResult = qrScannedResult;
        _executorService.execute(() -> {
            try {
                Map<String, String> parsedQrData = createMapFromUrl(qrScannedResult);
                String registrationUrl = parsedQrData.get("url_registrations");
                if (registrationUrl == null) {
                    Log.e(TAG, "URL_REGISTRATIONS not found in QR scanned result.");
                    return;
                }

                // The offline check comes before any OTP is generated, so an account that cannot
                // reach the server is marked failed and removed without a code being produced.
                if (!Utilities.isNetworkAvailable(_context)) {
                    handleNetworkUnavailable(accountName);
                    return;
                }

                // The body includes a freshly generated code, so this must run on the pool thread
                // right before the request is sent.
                JSONObject jsonObject = prepareRegistrationJson(accountName, qr_registration, parsedQrData);
                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                String authorizationHeader = createAuthorizationHeader(accountName, parsedQrData);

                Request request = new Request.Builder()
                        .url(registrationUrl)
                        .post(requestBody)
                        .addHeader("Authorization", authorizationHeader)
                        .build();

                // enqueue returns at once; the callbacks run on OkHttp's own threads, neither the
                // pool nor the main thread, which is why every handler below routes UI work
                // through runOnUiThread.
                _client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e(TAG, "Error registering account: " + e.getMessage());
                        handleRegistrationFailure(accountName, R.string.server_connection_failed);
                    }

                    @Override
                    public void onResponse(Response response) {
                        // Any exception thrown while the response is interpreted still ends in the
                        // failure path, so the account is deleted and the message is shown instead
                        // of the error being lost.
                        try {
                            handleRegistrationResponse(response, accountName, userName);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception handling registration response: " + e.getMessage());
                            handleRegistrationFailure(accountName, "Unexpected error occurred: " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                // Reached for errors thrown before the request is queued, such as JSON building,
                // the digest lookup, or a null secret when the header is hashed; it performs the
                // same mark, delete and protection update as the other failure handlers.
                Log.e(TAG, "Exception in registerAccountOnMFAServer: " + e.getMessage());
                // Handle general exception
                updateRegistrationStatus(accountName, Constants.REGISTRATION_FAIL);
                _accountDb.delete(accountName);
                Utilities.setIsAppProtectionMandatory(_context);
                Utilities.showToast(_context, "Error registering account: " + e.getMessage());
            }
        });
    }

    /**
     * Builds the registration body. The presence of url_sec_request selects HOTP, which sends the
     * HOTP code plus a counter; without it, a TOTP code is sent with no counter. A null code from
     * a failed getNextCode leaves the otp key out, because JSONObject.put with a null value
     * removes the mapping.
     */
    private JSONObject prepareRegistrationJson(String accountName, boolean qr_registration, Map<String, String> parsedQrData) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (AuthenticatorApplication.deviceToken == null || AuthenticatorApplication.deviceToken.isEmpty()) {
            AuthenticatorApplication.deviceToken = Utilities.getDeviceToken(_context);
        }
        // The stored counter is read before any code is generated and sent as one more than that
        // value, for example a stored 4 is sent as "5".
        String counter = String.valueOf(_accountDb.getCounter(accountName) + 1);
        jsonObject.put("app_identifier", "com.brarifen.mfa");
        jsonObject.put("device_type", "android");
        jsonObject.put("device_token", AuthenticatorApplication.deviceToken);
        // HOTP or TOTP Registration
        if (parsedQrData.get("url_sec_request") == null) {
            jsonObject.put("otp", getOtpPinForAccountName(accountName));
        } else {
            jsonObject.put("otp", getHotpPinForAccountName(accountName));
            jsonObject.put("counter", counter);
        }
        jsonObject.put("qr_registration", qr_registration);
        return jsonObject;
    }

    /**
     * Produces "Token token=<upn>--<64 hex chars>". An absent upn is concatenated as the text
     * "null". The copies inlined in the query methods call getBytes() without a charset, which on
     * Android's default charset of UTF-8 gives the same bytes.
     */
    private String createAuthorizationHeader(String accountName, Map<String, String> parsedQrData) throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA256");
        byte[] hash = sha256.digest(_accountDb.getSecret(accountName).getBytes(StandardCharsets.UTF_8));
        String secretHash = hashString(hash);
        return "Token token=" + parsedQrData.get("upn") + "--" + secretHash;
    }

    /**
     * The status is written before the row is deleted because setMFARegistrationStatus reads every
     * column of that row. The protection flag is recomputed after the delete so that it reflects
     * the remaining accounts. Here, unlike the other failure handlers, the toast is only shown
     * when the context is an AuthenticatorActivity.
     */
    private void handleNetworkUnavailable(String accountName) {
        updateRegistrationStatus(accountName, Constants.REGISTRATION_FAIL);
        _accountDb.delete(accountName);
        Utilities.setIsAppProtectionMandatory(_context);
        runOnUiThread(() -> {
            try {
                if (_context instanceof AuthenticatorActivity) {
                    ((AuthenticatorActivity) _context).refreshAccountsList(true);
                    Utilities.showToast(_context, R.string.connect_to_network_for_account_registration);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error refreshing accounts list: " + e.getMessage());
            }
        });
    }

    /**
     * Same mark, delete, update and refresh order as the network case, but the toast is shown
     * whatever the context type is; this overload takes a string resource.
     */
    private void handleRegistrationFailure(String accountName, int resId) {
        updateRegistrationStatus(accountName, Constants.REGISTRATION_FAIL);
        _accountDb.delete(accountName);
        Utilities.setIsAppProtectionMandatory(_context);
        runOnUiThread(() -> {
            try {
                if (_context instanceof AuthenticatorActivity) {
                    ((AuthenticatorActivity) _context).refreshAccountsList(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error refreshing accounts list: " + e.getMessage());
            }
            Utilities.showToast(_context, resId);
        });
    }

    /**
     * Same as the resource overload, except that it shows a ready-made text, such as the message
     * of an exception caught in onResponse.
     */
    private void handleRegistrationFailure(String accountName, String errorMessage) {
        updateRegistrationStatus(accountName, Constants.REGISTRATION_FAIL);
        _accountDb.delete(accountName);
        Utilities.setIsAppProtectionMandatory(_context);
        runOnUiThread(() -> {
            try {
                if (_context instanceof AuthenticatorActivity) {
                    ((AuthenticatorActivity) _context).refreshAccountsList(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error refreshing accounts list: " + e.getMessage());
            }
            Utilities.showToast(_context, errorMessage);
        });
    }

    /**
     * The body is read and parsed before the status code is examined; a read or parse failure only
     * leaves jsonObject null, and routing still happens on the code. RECORD_CREATED is the only
     * outcome that keeps the account, SUCCESS is treated as a server-reported failure, and every
     * other code goes to the unexpected-response path.
     */
    private void handleRegistrationResponse(Response response, String accountName, String userName) {
        JSONObject jsonObject = null;
        try {
            String responseBodyString = response.body().string();
            jsonObject = new JSONObject(responseBodyString);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Error parsing registration response: " + e.getMessage());
        }

        int statusCode = response.code();
        // Handle different HTTP response codes accordingly
        if (statusCode == Constants.RECORD_CREATED) {
            // Success: Account registered
            updateRegistrationStatus(accountName, Constants.REGISTRATION_SUCCESS);
        } else if (statusCode == Constants.SUCCESS) {
            // The parsed body, which may be null, is passed on so that its message key can be
            // turned into a localized explanation.
            handleRegistrationSuccessfulResponseWithPotentialFailure(accountName, jsonObject, userName);
        } else {
            // Failure cases with different status codes and error messages
            handleRegistrationUnexpectedResponse(accountName, statusCode, jsonObject);
        }
    }

    private void handleRegistrationSuccessfulResponseWithPotentialFailure(String accountName, JSONObject jsonObject, String userName) {
        // Platform returns a 200 in failure cases instead of 201
        updateRegistrationStatus(accountName, Constants.REGISTRATION_FAIL);
        // A row is removed even though the HTTP call succeeded, so a later
        // registerAccountsIfNeeded cannot retry this account.
        _accountDb.delete(accountName);
        Utilities.setIsAppProtectionMandatory(_context);

        runOnUiThread(() -> {
            try {
                if (_context instanceof AuthenticatorActivity) {
                    AuthenticatorActivity activity = (AuthenticatorActivity) _context;
                    activity.refreshAccountsList(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error refreshing accounts list: " + e.getMessage());
            }

            // Display error message if jsonObject contains 'message'
            if (jsonObject != null && jsonObject.has("message")) {
                // When the body has no message key, no toast appears at all and the user only sees
                // the account vanish from the refreshed list. A null key throws inside
                // getErrorMsgFromResponse and is caught here.
                try {
                    String formattedMsg = getErrorMsgFromResponse(jsonObject.getString("message"), userName);
                    Utilities.showToast(_context, formattedMsg);
                } catch (Exception e) {
                    Log.e(TAG, "Error extracting message from response: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Non-success codes other than SUCCESS end here: the account is removed and the toast includes
     * the numeric code.
     */
    private void handleRegistrationUnexpectedResponse(String accountName, int statusCode, JSONObject jsonObject) {
        updateRegistrationStatus(accountName, Constants.REGISTRATION_FAIL);
        _accountDb.delete(accountName);
        Utilities.setIsAppProtectionMandatory(_context);
        runOnUiThread(() -> {
            try {
                if (_context instanceof AuthenticatorActivity) {
                    AuthenticatorActivity activity = (AuthenticatorActivity) _context;
                    activity.refreshAccountsList(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error refreshing accounts list: " + e.getMessage());
            }

            // Display error message based on jsonObject contents
            if (jsonObject != null && jsonObject.has("message")) {
                try {
                    // Example: code 409 with message "too_many_registrations" shows "Error: 409.
                    // Too many registrations". If reading the message fails, only "Error: 409" is
                    // shown.
                    String errorMessage = "Error: " + statusCode + ". " + formatErrorMsg(jsonObject.getString("message"));
                    Utilities.showToast(_context, errorMessage);
                } catch (JSONException e) {
                    Log.e(TAG, "Error formatting error message: " + e.getMessage());
                    Utilities.showToast(_context, "Error: " + statusCode);
                }
            } else {
                Utilities.showToast(_context, "Error: " + statusCode);
            }
        });
    }

    /**
     * Thin wrapper so that every response path changes the status through one call.
     */
    private void updateRegistrationStatus(String accountName, int status) {
        setMFARegistrationStatus(accountName, status);
    }

    /**
     * Public entry point; it returns at once and the token is sent on the pool.
     */
    public void registerFCMTokenOnMFAServer(String accountName, String token) {
        postFcmTokenRequest(accountName, token);
    }

    /**
     * Polls the server for pending requests for one account and hands each result to the activity.
     * While a dialog is showing it returns before doing any work. The Firebase refresh started
     * here is asynchronous, so this poll may still use the fallback token. The server is expected
     * to answer with a JSON array; a non-success code, an error, or a caller that is not an
     * AuthenticatorActivity yields nothing but a log line.
     */
    public void queryPendingAuthRequest(Activity activity, String accountName) {
        if (_isDialogShowing) return;
        setFirebaseToken();
        _executorService.execute(() -> {
            try {
                // Accounts added without server data have no stored QR URI, so there is nothing to
                // poll for them.
                final String qrCodeDataColumn = _accountDb.getMdmQrCodeDataColumn(accountName);
                if (qrCodeDataColumn == null) {
                    Log.d(TAG, "QR Code Data is null");
                    return;
                }
                if (AuthenticatorApplication.deviceToken == null || AuthenticatorApplication.deviceToken.isEmpty()) {
                    AuthenticatorApplication.deviceToken = Utilities.getDeviceToken(_context);
                }

                Uri uri = Uri.parse(qrCodeDataColumn);
                final String urlQuery = uri.getQueryParameter("url_query");
                final String upn = uri.getQueryParameter("upn");

                if (urlQuery == null || upn == null) {
                    Log.e(TAG, "Missing query parameters in QR Code Data");
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("upn", upn);
                jsonObject.put("device_token", AuthenticatorApplication.deviceToken);
                Map<String, String> parsedQrData = createMapFromUrl(qrCodeDataColumn);

                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                byte[] result = sha256.digest(_accountDb.getSecret(accountName).getBytes());
                String sha256Hash = hashString(result);
                // parsedQrData comes from the same URI as upn, so the header holds the same upn
                // that was just checked for null.
                String authorization = "Token token=" + parsedQrData.get("upn") + "--" + sha256Hash;

                Request request = new Request.Builder()
                        .url(urlQuery)
                        .post(requestBody)
                        .addHeader("Authorization", authorization)
                        .build();

                _client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.d(TAG, "IOException queryPendingAuthRequest onFailure: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Unexpected response code: " + response.code());
                                return;
                            }

                            String responseBody = response.body().string();
                            JSONArray jsonArray = new JSONArray(responseBody);

                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Object elements are turned back into their JSON text, which
                                    // is the form setAccountPendingRequest and the notification
                                    // path take.
                                    String pendingRequest = jsonArray.get(i).toString();
                                    // Each element is posted as its own runnable, so for n pending
                                    // requests setAccountPendingRequest is called n times, in
                                    // array order, on the main thread.
                                    runOnUiThread(() -> {
                                        // Handle UI updates on the UI thread
                                        if (activity instanceof AuthenticatorActivity) {
                                            try {
                                                ((AuthenticatorActivity) activity).setAccountPendingRequest(accountName, pendingRequest);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception onResponse: " + e.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Exception in queryPendingAuthRequest: " + e.getMessage());
            }
        });
    }

    /**
     * Polls every stored account once and turns each pending request into a notification instead
     * of UI updates, with no dialog check. Accounts lacking QR data, url_query or upn are skipped.
     * An exception thrown while preparing one account, such as a null secret, leaves the loop, so
     * the accounts after it are not polled in that pass.
     */
    public void queryPendingAuthRequests() {
        _executorService.execute(() -> {
           try {
                ArrayList<String> accountNames = new ArrayList<>();
               _accountDb.getNames(accountNames);
               for (String accountName : accountNames) {
                   final String qrCodeDataColumn = _accountDb.getMdmQrCodeDataColumn(accountName);
                   // Read up front so that the callback, which runs later on another thread, can
                   // use it as the notification title.
                   String displayName = _accountDb.getDisplayNameExEmail(accountName);
                   if (qrCodeDataColumn == null) {
                       continue;
                   }
                   if (AuthenticatorApplication.deviceToken == null || AuthenticatorApplication.deviceToken.isEmpty()) {
                       AuthenticatorApplication.deviceToken = Utilities.getDeviceToken(_context);
                   }

                   Uri uri = Uri.parse(qrCodeDataColumn);
                   final String urlQuery = uri.getQueryParameter("url_query");
                   final String upn = uri.getQueryParameter("upn");

                   if (urlQuery == null || upn == null) {
                       Log.e(TAG, "Missing query parameters in QR Code Data");
                       continue;
                   }

                   JSONObject jsonObject = new JSONObject();
                   jsonObject.put("upn", upn);
                   jsonObject.put("device_token", AuthenticatorApplication.deviceToken);
                   Map<String, String> parsedQrData = createMapFromUrl(qrCodeDataColumn);

                   RequestBody requestBody = RequestBody.create(
                           MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

                   MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                   byte[] result = sha256.digest(_accountDb.getSecret(accountName).getBytes());
                   String sha256Hash = hashString(result);
                   String authorization = "Token token=" + parsedQrData.get("upn") + "--" + sha256Hash;

                   Request request = new Request.Builder()
                           .url(urlQuery)
                           .post(requestBody)
                           .addHeader("Authorization", authorization)
                           .build();

                   _client.newCall(request).enqueue(new Callback() {
                       @Override
                       public void onFailure(Request request, IOException e) {
                           Log.d(TAG, "IOException queryPendingAuthRequests onFailure: " + e.getMessage());
                       }

                       @Override
                       public void onResponse(Response response) {
                           try {
                               if (!response.isSuccessful()) {
                                   Log.e(TAG, "Unexpected response code: " + response.code());
                                   return;
                               }

                               String responseBody = response.body().string();
                               JSONArray jsonArray = new JSONArray(responseBody);

                               if (jsonArray.length() > 0) {
                                   for (int i = 0; i < jsonArray.length(); i++) {
                                       String pendingRequest = jsonArray.get(i).toString();
                                       try {
                                           // Runs on OkHttp's callback thread, not the main
                                           // thread; a failure for one request is printed and the
                                           // remaining array elements are still processed.
                                           showAuthenticationNotification(displayName, pendingRequest, accountName);
                                       } catch (Exception e) {
                                           e.printStackTrace();
                                       }
                                   }
                               }
                           } catch (Exception e) {
                               Log.e(TAG, "Exception onResponse: " + e.getMessage());
                           }
                       }
                   });
               }
           } catch (Exception e) {
                Log.e(TAG, "Exception in queryPendingAuthRequests: " + e.getMessage());
           }
        });
    }
    /**
     * Sends a new push token for one account to a "settoken" endpoint derived from its url_query.
     * Only upn is checked; a missing url_query is passed to Utilities.replaceLastPathSegment as
     * null. Transport errors and handler exceptions toast R.string.fcm_token_failed. A non-success
     * response gives neither a toast nor a log line.
     */
    private void postFcmTokenRequest(String accountName, String token) {
        if (accountName == null) {
            return;
        }
        _executorService.execute(() -> {
            try {
                final String qrCodeDataColumn = _accountDb.getMdmQrCodeDataColumn(accountName);
                if (qrCodeDataColumn == null) {
                    Log.d(TAG, "QR Code Data is null");
                    return;
                }
                if (AuthenticatorApplication.deviceToken == null || AuthenticatorApplication.deviceToken.isEmpty()) {
                    AuthenticatorApplication.deviceToken = Utilities.getDeviceToken(_context);
                }

                Uri uri = Uri.parse(qrCodeDataColumn);
                // The endpoint comes from Utilities.replaceLastPathSegment applied to the polling
                // URL with "settoken", so both URLs share the same host and base path.
                final String setTokenUrl = Utilities.replaceLastPathSegment(uri.getQueryParameter("url_query"), "settoken");
                final String upn = uri.getQueryParameter("upn");

                if (upn == null) {
                    Log.e(TAG, "Missing query parameters in QR Code Data");
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("upn", upn);
                // The body carries the token passed in, not the cached static one, so a fresh
                // token reaches the server even before the shared field is updated.
                jsonObject.put("device_token", token);
                Map<String, String> parsedQrData = createMapFromUrl(qrCodeDataColumn);

                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                byte[] result = sha256.digest(_accountDb.getSecret(accountName).getBytes());
                String sha256Hash = hashString(result);
                String authorization = "Token token=" + parsedQrData.get("upn") + "--" + sha256Hash;

                Request request = new Request.Builder()
                        .url(setTokenUrl)
                        .post(requestBody)
                        .addHeader("Authorization", authorization)
                        .build();

                _client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // Handle UI updates on the UI thread
                        showToastOnUiThread(R.string.fcm_token_failed);
                        Log.d(TAG, "IOException postFcmTokenRequest onFailure: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            if (response.isSuccessful()) {
                                // Handle UI updates on the UI thread
                                showToastOnUiThread(R.string.fcm_token_saved);
                                Log.d(TAG, "Set new FCM token success: " + response.code());
                            }
                        } catch (Exception e) {
                            // Handle UI updates on the UI thread
                            showToastOnUiThread(R.string.fcm_token_failed);
                            Log.e(TAG, "Exception onResponse: " + e.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Exception in postFcmTokenRequest: " + e.getMessage());
            }
        });
    }

    /**
     * An Activity context posts through Activity.runOnUiThread, which runs the action immediately
     * when already on the main thread. Any other context posts to a main-looper Handler, which
     * always defers the action to a later turn of the loop.
     */
    private void runOnUiThread(Runnable action) {
        if (_context instanceof Activity) {
            ((Activity) _context).runOnUiThread(action);
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /**
     * Builds a two-line notification, "User: <upn>" and "App: <app_name>", from one pending
     * request, but only when the request has app_name. A body that is not JSON throws from the
     * first line, before any try, so callers must catch. The final call is gated by
     * Utilities.shouldShowNotification, which receives the exact text built here.
     */
    public void showAuthenticationNotification(String displayName, String requestJson, String accountName) throws Exception {
        JSONObject jsonObject = new JSONObject(requestJson);
        PreferencesManager preferencesManager = new PreferencesManager(_context);
        // Answering from the notification is allowed only when the user enabled it and app
        // protection is not mandatory; mandatory protection overrides the user's choice.
        boolean isAppProtectionMandatory = preferencesManager.getBoolean("mandatory_app_protection", false);
        boolean isNotificationResponseEnabled =
                preferencesManager.getBoolean("NotificationResponseEnabled",false)
                        && !isAppProtectionMandatory;

        if (requestJson != null && jsonObject.has("app_name")) {
            try {
                StringBuilder notificationText = new StringBuilder();
                notificationText.append(_context.getResources().getString(R.string.user)).append(": ");
                String qrCodeData = _accountDb.getMdmQrCodeDataColumn(accountName);
                Boolean hideDomain = null;
                if(qrCodeData != null) {
                    Uri uri = Uri.parse(qrCodeData);
                    // Boolean.valueOf is true only for "true" in any letter case, so an absent or
                    // other value shows the full upn.
                    hideDomain = Boolean.valueOf(uri.getQueryParameter("hide_domain"));
                }
                if (Boolean.TRUE.equals(hideDomain)) {
                    notificationText.append(jsonObject.getString("user_upn").split("@", 2)[0]).append(System.lineSeparator());
                }else {
                    notificationText.append(jsonObject.getString("user_upn")).append(System.lineSeparator());
                }
                notificationText.append(_context.getResources().getString(R.string.app)).append(": ").append(jsonObject.getString("app_name"));
                if(Utilities.shouldShowNotification(notificationText.toString())) {
                    Utilities.buildNotificationWithResponse(_context,displayName, notificationText.toString(),
                            requestJson,accountName, isNotificationResponseEnabled);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception showApprove: " + e.getMessage());
            }
        }
    }

    /**
     * Posts the user's approve or deny answer for one pending request to url_response. It returns
     * early, with only a log line, when QR data or the response URL is missing. A transport error
     * shows its message; a response whose code differs from SUCCESS shows
     * R.string.failed_communication. A null allowed throws while it is unboxed in
     * prepareAuthenticationJson and ends in the generic catch.
     */
    public void sendAuthenticationResponse(Boolean allowed, String requestJson, String accountName) {
        _executorService.execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject(requestJson);
                String qrCodeDataColumn = _accountDb.getMdmQrCodeDataColumn(accountName);
                if (qrCodeDataColumn == null) {
                    Log.e(TAG, "QR Code Data is null for account: " + accountName);
                    return;
                }

                Map<String, String> parsedQrData = createMapFromUrl(qrCodeDataColumn);
                String responseUrl = parsedQrData.get("url_response");
                if (responseUrl == null) {
                    Log.e(TAG, "URL_RESPONSE not found in QR Code Data for account: " + accountName);
                    return;
                }

                JSONObject authResponseJson = prepareAuthenticationJson(allowed, accountName, parsedQrData, jsonObject);
                String authorizationHeader = createAuthorizationHeader(accountName, parsedQrData);

                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), authResponseJson.toString());

                Request request = new Request.Builder()
                        .url(responseUrl)
                        .post(requestBody)
                        .addHeader("Authorization", authorizationHeader)
                        .build();

                _client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e(TAG, "Failed to send authentication response: " + e.getMessage());
                        showToastOnUiThread("Failed to send authentication response: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            int responseCode = response.code();
                            Log.d(TAG, "Authentication Response Code: " + responseCode);
                            // Only the code is checked; the response body is never read.
                            if (responseCode != Constants.SUCCESS) {
                                showToastOnUiThread(R.string.failed_communication);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception handling authentication response: " + e.getMessage());
                            showToastOnUiThread("Unexpected error occurred: " + e.getMessage());
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e(TAG, "JSON Parsing error in sendAuthenticationResponse: " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "SHA-256 Algorithm not found: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Exception in sendAuthenticationResponse: " + e.getMessage());
            }
        });
    }


    private void showToastOnUiThread(String msg) {
        runOnUiThread(() -> Utilities.showToast(_context, msg));
    }

    private void showToastOnUiThread(int resId) {
        runOnUiThread(() -> Utilities.showToast(_context, resId));
    }

    /**
     * Echoes the request's req_uuid, which must be present or a JSONException is thrown. A deny
     * sends an empty otp. As in registration, url_sec_request selects the HOTP branch.
     */
    private JSONObject prepareAuthenticationJson(Boolean allowed, String accountName, Map<String, String> parsedQrData, JSONObject jsonObject) throws JSONException {
        JSONObject authResponseJson = new JSONObject();
        authResponseJson.put("req_uuid", jsonObject.getString("req_uuid"));

        if (parsedQrData.get("url_sec_request") != null) {
            authResponseJson.put("otp", allowed ? getHotpPinForAccountName(accountName) : "");
            // Unlike registration, which reads the counter before generating and sends it plus
            // one, here the counter is read after the code has been generated and is sent as
            // stored.
            authResponseJson.put("counter", _accountDb.getCounter(accountName));
        } else {
            authResponseJson.put("otp", allowed ? getOtpPinForAccountName(accountName) : "");
        }

        return authResponseJson;
    }

    /**
     * A null type is passed to getNextCode for the TOTP path. An OtpSourceException is printed and
     * null is returned, and callers put that null into their JSON.
     */
    private String getOtpPinForAccountName(String accountName) {
        OtpSource otpProvider = DependencyInjector.getOtpProvider();
        try {
            return otpProvider.getNextCode(accountName, null);
        } catch (OtpSourceException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks for an HOTP code explicitly; errors fall back to null exactly as in the TOTP helper.
     */
    private String getHotpPinForAccountName(String accountName) {
        OtpSource otpProvider = DependencyInjector.getOtpProvider();
        try {
            return otpProvider.getNextCode(accountName, AccountDb.OtpType.HOTP);
        } catch (OtpSourceException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Changes only the registration status by rewriting the whole account record through
     * Utilities.saveSecret, which receives every stored column of the row with mfaStatus in place
     * of the old status. Errors are only logged, so callers still go on to delete the account.
     */
    private void setMFARegistrationStatus(String accountName, int mfaStatus) {
        try {
            Utilities.saveSecret(_context,
                    _accountDb.getDisplayNameExEmail(accountName),
                    _accountDb.getSecret(accountName),
                    accountName,
                    _accountDb.getType(accountName),
                    _accountDb.getCounter(accountName),
                    _accountDb.getMdmQrCodeDataColumn(accountName),
                    mfaStatus,
                    _accountDb.getForbidenRemovalStatus(accountName),
                    _accountDb.getAlgorithmDataColumn(accountName),
                    _accountDb.getDigits(accountName),
                    _accountDb.getInterval(accountName),
                    accountName);
        } catch (Exception e) {
            Log.e(TAG, "Exception setMFARegistrationStatus: " + e.getMessage());
        }
    }


    /**
     * The database reads run on the calling thread, and each qualifying account then starts its
     * own asynchronous registration. Accounts without QR data are never registered, and accounts
     * whose status is already success are left alone, so repeated calls retry only unknown and
     * failed ones.
     */
    public void registerAccountsIfNeeded(boolean qr_registration) {
        ArrayList<String> accountNames = new ArrayList<>();
        _accountDb.getNames(accountNames);

        for (String accountName : accountNames) {
            String qrCodeData = _accountDb.getMdmQrCodeDataColumn(accountName);
            String userName = _accountDb.getDisplayNameExEmail(accountName);
            if (qrCodeData != null) {
                int mdmRegistrationStatus = _accountDb.getMdmRegistrationStatus(accountName);
                // Only register if the status is NONE or FAILED
                if (mdmRegistrationStatus == Constants.REGISTRATION_UNKNOWN || mdmRegistrationStatus == Constants.REGISTRATION_FAIL) {
                    registerAccountOnMFAServer(qrCodeData, accountName, qr_registration, userName);
                }
            }
        }
    }

    /**
     * Turns a server key into readable text by upper-casing the first character and replacing
     * underscores with spaces. Null or empty input is returned unchanged, because substring(0, 1)
     * would throw on an empty string.
     */
    private String formatErrorMsg(String msg) {
        if (msg == null || msg.isEmpty()) {
            return msg;
        }
        // Capitalize the first letter of the string
        msg = msg.substring(0, 1).toUpperCase() + msg.substring(1);

        msg = msg.replaceAll("_", " ");

        return msg;
    }
    /**
     * Each known key becomes a shared localized prefix, a space, the user name and a key-specific
     * localized suffix; the suffix follows the user name with no separator. Unknown keys use a
     * different prefix and append the raw key after R.string.server_response. A null key makes the
     * switch throw.
     */
    private String getErrorMsgFromResponse(String messageKey, String userName) {
        switch (messageKey) {
            case "user_already_on_device":
                return _context.getResources().getString(R.string.authenticator_registration_fail_for_upn) + " " + userName + _context.getResources().getString(R.string.user_already_on_device);
            case "registration_blocked_by_license_status":
                return _context.getResources().getString(R.string.authenticator_registration_fail_for_upn)+ " " + userName + _context.getResources().getString(R.string.registration_blocked_by_license_status);
            case "too_many_registrations":
                return _context.getResources().getString(R.string.authenticator_registration_fail_for_upn)+ " " + userName + _context.getResources().getString(R.string.maximum_number_of_registrations);
            case "missing_param":
                return _context.getResources().getString(R.string.authenticator_registration_fail_for_upn)+ " " + userName + _context.getResources().getString(R.string.missing_registration_parameter);
            case "otp_validation_error":
                return _context.getResources().getString(R.string.authenticator_registration_fail_for_upn)+ " " + userName + _context.getResources().getString(R.string.otp_validation_failed);
            case "user_auth_not_active":
                return _context.getResources().getString(R.string.authenticator_registration_fail_for_upn)+ " " + userName + _context.getResources().getString(R.string.upn_not_have_privilege_to_authenticate);

            default:
                // The raw key is shown as is, without formatErrorMsg, so unmapped server keys stay
                // recognizable.
                return _context.getResources().getString(R.string.unimplemented_auth_reg_failure) +" " + userName +_context.getResources().getString(R.string.server_response) + " "+ messageKey;
        }
    }

    /**
     * Fetches a value from the server and blocks the calling thread until OkHttp answers. It posts
     * the upn with an auth token passed in directly, unlike the hashed header used elsewhere. It
     * returns the body's "result" string, or null on a transport error, an unreadable body, or a
     * missing key.
     */
    public static String getSecretFromServer(String upn, String url, String authToken) {
        // A one-element array lets the anonymous callback store its result, because a captured
        // local variable itself cannot be reassigned.
        JSONObject resJsonObject[] = new JSONObject[1];

        try {
            // Prepare JSON body
            JSONObject jb = new JSONObject();
            jb.put("upn", upn);
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jb.toString()
            );

            // Build HTTP request
            OkHttpClient client = new OkHttpClient();
            String authorizationHeader = "Token token=" + authToken;
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Authorization", authorizationHeader)
                    .build();

            Call call = client.newCall(request);
            // Both callbacks count down exactly once, even after a parse error, so await returns
            // as soon as OkHttp reports either outcome; there is no timeout.
            CountDownLatch countDownLatch = new CountDownLatch(1);

            // Enqueue the request
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.d(TAG,"IOException getSecretFromServer onFailure : " + e.getMessage());
                    countDownLatch.countDown();
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        String responseBody = response.body().string();
                        // Stays null on a transport error, so the getString below throws and the
                        // catch turns that into a null return.
                        resJsonObject[0] = new JSONObject(responseBody);
                    } catch (Exception e) {
                        Log.e(TAG,"Exception getSecretFromServer onResponse: " + e.getMessage());
                    }
                    countDownLatch.countDown();
                }
            });

            // Wait for the response
            countDownLatch.await();

            // Return the result from the JSON response
            return resJsonObject[0].getString("result");
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Removes this device's registration with a blocking DELETE and returns whether the caller may
     * treat it as removed. The device token is sent in the body and the header is built from the
     * upn and secret passed in, not from stored data. A null secret or any other exception returns
     * false.
     */
    public boolean deleteAccountFromProMFAServer(String upn, String registrationsUrl, String secret) {
        if (AuthenticatorApplication.deviceToken == null || AuthenticatorApplication.deviceToken.isEmpty()) {
            AuthenticatorApplication.deviceToken = Utilities.getDeviceToken(_context);
        }
        // Single-element arrays carry the code and body out of the callback, for the same reason
        // as in getSecretFromServer.
        JSONObject[] resJsonObject = new JSONObject[1];
        int[] responseCode = new int[1];

        try {
            // Prepare JSON body
            JSONObject jb = new JSONObject();
            jb.put("device_token", AuthenticatorApplication.deviceToken);
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jb.toString()
            );

            // Create SHA-256 hash
            MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            sha256.reset();
            String authorizationHeader = "Token token=" + upn + "--" + hashString(sha256.digest(secret.getBytes()));

            // Build the HTTP DELETE request
            String url = registrationsUrl + "/1";
            Request request = new Request.Builder()
                    .url(url)
                    .delete(requestBody)
                    .addHeader("Authorization", authorizationHeader)
                    .build();

            // Execute the request
            Call call = _client.newCall(request);
            CountDownLatch countDownLatch = new CountDownLatch(1);

            // Enqueue the request
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.d(TAG,"IOException deleteAccountBrarifenDatabase onFailure : " + e.getMessage());
                    // -1 marks a transport failure; it matches neither success test below, and
                    // because no body was parsed the method returns false.
                    responseCode[0] = -1;
                    countDownLatch.countDown();
                }

                @Override
                public void onResponse(Response response) {
                    responseCode[0] = response.code();
                    try {
                        String responseBody = response.body().string();
                        resJsonObject[0] = new JSONObject(responseBody);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception deleteAccountProMFADatabase onResponse: " + e.getMessage());
                    }
                    countDownLatch.countDown();
                }
            });

            // Wait for the response
            countDownLatch.await();

            // Process the response
            int resCode = responseCode[0];
            // SUCCESS or any code from 401 to 499 counts as removed without looking at the body;
            // other codes fall through to the body check.
            if (resCode == Constants.SUCCESS || (400 < resCode && resCode < 500)) {
                return true;
            }

            // Check the 'result' field in the JSON response body
            if (resJsonObject[0] == null) {
                return false;
            }

            // Example: a 500 with body {"result":"success"} still returns true, while a 500 with a
            // body that could not be parsed returns false above. A missing key throws and also
            // ends in false.
            String result = resJsonObject[0].getString("result");
            return "success".equals(result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Stops new tasks, then blocks the caller for up to 60 seconds while queued tasks finish
     * before interrupting them. OkHttp calls already enqueued run on the client's own dispatcher,
     * so they are not cancelled, and their callbacks can still post UI work.
     */
    public void shutdownExecutorService() {
        _executorService.shutdown();
        try {
            if (!_executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                _executorService.shutdownNow();
            }
        } catch (InterruptedException ex) {
            _executorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
