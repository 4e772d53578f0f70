package com.brarifen.mfa;

import static com.brarifen.mfa.TestSupport.SECRET;
import static com.brarifen.mfa.TestSupport.UPN;
import static com.brarifen.mfa.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.service.FirebaseMessaging;
import com.brarifen.mfa.util.Utilities;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.brarifen.mfa.view.activity.EnterKeyActivity;
import com.brarifen.mfa.view.adapter.AppResponseAdapter;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stubs.MfaServer;

/**
 * The MFA server: on the main screen the secret from url_sec_request, registration with the stored
 * server data, pending requests and server delete; in the background the push service, notification
 * actions and MDM configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class MfaServerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferencesManager prefs = new PreferencesManager(app);
    private MfaServer server;
    /**
     * Shadow of the system notification manager, used to count and inspect what the push service
     * posts.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so registrations, answers and pending requests do not carry
        // over between tests.
        server = TestSupport.startServer();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The scan button starts an activity for result; the test answers it with RESULT_OK and the
     * scanned text under SCAN_RESULT.
     */
    private static void scan(Activity activity, String contents) {
        activity.findViewById(R.id.btn_scan_barcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    /**
     * Stores a server account whose name is the issuer prefix and the UPN, and returns the full
     * stored name with host and port.
     */
    private String save(String upn) {
        return TestSupport.saveServerAccount(server, "Brarifen:" + upn, upn);
    }

    /** The main screen opens with device token dev-1 known and registers the account. */
    private Activity register(String account) throws Exception {
        // The static token must be set before the activity starts, because registration on resume
        // sends it; the poll waits until the store marks the account registered with status 1.
        AuthenticatorApplication.deviceToken = "dev-1";
        Activity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        TestSupport.poll("registration", () -> db().getMdmRegistrationStatus(account) == 1);
        return activity;
    }

    @Test
    public void scannedUriWithSecRequestSavesTheServerSecret() throws Exception {
        // The extra query parameter travels inside the stored URI, which is compared in full
        // below.
        String uri = TestSupport.serverUri(server, "Brarifen:" + UPN, UPN) + "&mandatory_app_protection=true";
        scan(Robolectric.buildActivity(AuthenticatorActivity.class).setup().get(), uri);
        String account = "Brarifen:" + UPN + ":127.0.0.1:" + server.getPort();
        assertEquals(SECRET, db().getSecret(account));
        assertEquals(uri, db().getMdmQrCodeDataColumn(account));
        // Exactly one request reached the sec-request endpoint.
        assertEquals(1, server.awaitRequests(MfaServer.SEC_REQUEST, 1, 0).size());
        assertTrue(prefs.getBoolean("mandatory_app_protection", false) && prefs.getBoolean("AppLockEnabled", false));
    }

    @Test
    public void resumeRegistersUnregisteredServerAccount() throws Exception {
        String account = save(UPN);
        register(account);
        assertTrue(server.isRegistered(UPN, "dev-1"));
        assertEquals(SECRET, db().getSecret(account));
        assertEquals(TestSupport.serverUri(server, "Brarifen:" + UPN, UPN), db().getMdmQrCodeDataColumn(account));
    }

    @Test
    public void failedRegistrationRemovesTheAccountWithItsMessage() throws Exception {
        server.addUser("bob@example.com", SECRET, "auth-1", true, "SHA1", 6, 30);
        server.setUserActive("bob@example.com", false);
        server.addUser("carol@example.com", SECRET, "auth-1"); // TOTP on the server: the HOTP code fails
        save("bob@example.com");
        save("carol@example.com");
        save("dave@example.com"); // unknown to the server: 401
        prefs.putBoolean("mandatory_app_protection", true); // as bob's URI might have asked
        AuthenticatorApplication.deviceToken = "dev-1";
        Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        // All three failures are awaited together: every row gone, the mandatory flag cleared with
        // them, and each failure's own toast shown.
        TestSupport.poll("removals and their toasts", () -> db().getRowCount() == 0
                && !prefs.getBoolean("mandatory_app_protection", true) && ShadowToast.showedToast(
                "Registration failed for Brarifen:bob@example.com: this user is not allowed to authenticate.")
                && ShadowToast.showedToast("Registration failed for Brarifen:carol@example.com: the verification code was not accepted.")
                && ShadowToast.showedToast("Error: 401. Unauthorized"));
        // The failed status is written before the row goes, not after it (which told "The secret key is empty").
        assertFalse(ShadowToast.showedToast(app.getString(R.string.error_empty_secret)));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A disconnected active network makes the next registration fail on the device, removing
        // the account with the offline toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        save("erin@example.com");
        Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        TestSupport.poll("offline removal", () -> db().getRowCount() == 0 && ShadowToast.showedToast(
                app.getString(R.string.connect_to_network_for_account_registration)));
        // Waiting for up to four registration requests while only three arrive shows that the
        // offline account never reached the server.
        assertEquals(3, server.awaitRequests(MfaServer.REGISTRATIONS, 4, 0).size());
    }

    @Test
    public void pendingRequestsShowUnderTheAccountAndAreAnswered() throws Exception {
        // Begins just after a step change, so the test runs within a single step.
        TestSupport.awaitFreshTimeStep();
        save(UPN);
        String vpn = server.addPendingRequest(UPN, "VPN");
        String mail = server.addPendingRequest(UPN, "Mail");
        Activity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.user_list);
        // The account row holds a nested RecyclerView of requests; each try lays out again because
        // its rows exist only after layout.
        TestSupport.poll("two request rows", () -> {
            TestSupport.layout(activity);
            return ((RecyclerView) list.getChildAt(0).findViewById(R.id.rv_app_response)).getChildCount() == 2;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the row's move to the top
        TestSupport.layout(activity);
        RecyclerView requests = list.getChildAt(0).findViewById(R.id.rv_app_response);
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals("VPN", ((TextView) requests.getChildAt(0).findViewById(R.id.tv_app_name)).getText().toString());
        // Approving removes that row at once, which leaves the second request first for the reject
        // click.
        requests.getChildAt(0).findViewById(R.id.btn_approve).performClick();
        TestSupport.layout(activity);
        assertEquals(1, requests.getAdapter().getItemCount());
        requests.getChildAt(0).findViewById(R.id.btn_reject).performClick();
        // Answers reach the server later, so they are polled; approved for one and denied for the
        // other shows that each button answered its own request.
        TestSupport.poll("answers", () -> "approved".equals(server.getAnswer(vpn)) && "denied".equals(server.getAnswer(mail)));
        assertEquals(0, requests.getAdapter().getItemCount());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void reboundRequestRowShowsOnlyItsOwnAppName() {
        // Three payloads, unparsable text, one with app_name and an empty object, are bound in
        // turn to one view holder to check that nothing from the previous bind survives.
        LinkedHashSet<String> responses = new LinkedHashSet<>(Arrays.asList("not json", "{\"app_name\":\"VPN\"}", "{}"));
        // Raw cast so the test can call createViewHolder and bindViewHolder with a plain
        // ViewHolder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) new AppResponseAdapter(app, UPN, responses, null);
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(app), 0);
        TextView name = row.itemView.findViewById(R.id.tv_app_name);
        adapter.bindViewHolder(row, 0);
        assertEquals(View.GONE, name.getVisibility());
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("VPN", name.getText().toString());
        adapter.bindViewHolder(row, 2);
        assertEquals("", name.getText().toString());
    }

    @Test
    public void swipeRemovalDeletesTheAccountOnTheServerFirst() throws Exception {
        TestSupport.awaitFreshTimeStep();
        Activity activity = register(save(UPN));
        TestSupport.layout(activity);
        RecyclerView list = activity.findViewById(R.id.user_list);
        View row = list.getChildAt(0);
        // Vertical middle of the row, the same for every event.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Eleven events 50 ms apart: x = width × (0.9 − 0.08i), so i = 0 is the down event at 90%
        // and i = 10 the up event at 10%, with nine moves between them.
        for (int i = 0; i <= 10; i++) { // a finger drawn from 90% to 10% of the row's width
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, row.getWidth() * (0.9f - i * 0.08f), y, 0));
        }
        // Runs 1 s of main-looper time so that the swipe settles and the confirmation dialog is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db().getRowCount());
        // The server answered the request on the registrations path for id 1 with 200, and the
        // device is no longer registered for the user.
        assertEquals(200, server.awaitRequests(MfaServer.REGISTRATIONS + "/1", 1, 0).get(0).status);
        assertFalse(server.isRegistered(UPN, "dev-1"));
    }

    /** FCM's part: starts the push service and hands it a message with this collapse key. */
    private void push(String collapseKey) {
        // Building the service runs its onCreate; the message carries only a collapse key, which
        // the deletion test uses as a command.
        Robolectric.buildService(FirebaseMessaging.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setCollapseKey(collapseKey).build());
    }

    @Test
    public void newTokenIsSavedAndSentToEachServerAccount() throws Exception {
        save(UPN);
        TestSupport.saveAccount("local@example.com", SECRET, com.brarifen.mfa.data.AccountDb.OtpType.TOTP, 0);
        Robolectric.buildService(FirebaseMessaging.class).create().get().onNewToken("tok-2"); // FCM's part
        assertEquals("tok-2", Utilities.getDeviceToken(app));
        TestSupport.poll("settoken", () -> "tok-2".equals(server.getDeviceToken(UPN)));
        // Room for two requests is allowed, so a duplicate token send would show; exactly one must
        // arrive, since the local account has no server.
        assertEquals(1, server.awaitRequests(MfaServer.SETTOKEN, 2, 300).size());
    }

    @Test
    public void messageShowsEachPendingRequestOnce() throws Exception {
        // With this preference on, each notification is expected to carry two answer actions, as
        // checked below.
        prefs.putBoolean("NotificationResponseEnabled", true);
        save(UPN);
        server.addPendingRequest(UPN, "VPN");
        server.addPendingRequest(UPN, "Mail");
        push("k");
        TestSupport.poll("two notifications", () -> notifications.size() == 2);
        for (Notification n : notifications.getAllNotifications()) {
            assertEquals(2, n.actions.length);
        }
        server.addPendingRequest(UPN, "Git"); // comes after VPN and Mail in the same reply
        // Set before the second push, so only the new request's notification is built under
        // mandatory protection.
        prefs.putBoolean("mandatory_app_protection", true);
        push("k");
        TestSupport.poll("the new request's notification", () -> notifications.size() >= 3);
        assertEquals(3, notifications.size()); // VPN and Mail are not shown again within 10 s
        assertNull(notification("Git").actions); // no answer from a mandatory-protected app
    }

    @Test
    public void notificationOfAnAccountHidingItsDomainNamesItsUser() throws Exception {
        server.addUser("bob", SECRET, "auth-1");
        String account = "Brarifen:bob:127.0.0.1:" + server.getPort();
        // Written straight to the store so that the account's URI carries hide_domain=true.
        db().update("Brarifen:bob", SECRET, account, com.brarifen.mfa.data.AccountDb.OtpType.TOTP, 0,
                TestSupport.serverUri(server, "Brarifen:bob", "bob") + "&hide_domain=true", 0, 0, "SHA1", 6, 30, account);
        server.addPendingRequest("bob", "VPN");
        push("k");
        TestSupport.poll("the notification", () -> notifications.size() == 1);
        // The notification text's first line is expected to be the localized user label followed
        // by the bare user name, without the issuer.
        assertEquals(app.getString(R.string.user) + ": bob", notification("VPN").extras
                .getCharSequence(Notification.EXTRA_TEXT).toString().split(System.lineSeparator())[0]);
    }

    @Test
    public void deleteKeyRemovesTheNamedAccountOnTheServerFirst() throws Exception {
        // Registered first, so the deletion has a server record to remove.
        register(TestSupport.saveServerAccount(server, "example.com:" + UPN, UPN));
        String other = TestSupport.saveServerAccount(server, "myexample.com:" + UPN, UPN); // its name holds the key's
        push("DeleteUser:" + UPN + ":example.com"); // user:domain after the first 11 characters
        assertFalse(server.isRegistered(UPN, "dev-1"));
        assertFalse(db().nameExists("example.com:" + UPN));
        assertEquals(1, db().getRowCount());
        // The other account, whose name ends with the first one's name, keeps its stored URI.
        assertNotNull(db().getMdmQrCodeDataColumn(other));
    }

    @Test
    public void notificationActionsAnswerCancelAndBringUpTheMainScreen() throws Exception {
        prefs.putBoolean("NotificationResponseEnabled", true);
        save(UPN);
        String vpn = server.addPendingRequest(UPN, "VPN");
        String mail = server.addPendingRequest(UPN, "Mail");
        push("k");
        TestSupport.poll("two notifications", () -> notifications.size() == 2);
        // The main screen is the top activity of the app's task, in the background.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, AuthenticatorActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // Cleared so that any activity found afterwards was started by the notification actions.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Sending the PendingIntents runs what a tap on each action would.
        action("VPN", "Approve").send();
        action("Mail", "Deny").send();
        TestSupport.poll("answers", () -> "approved".equals(server.getAnswer(vpn)) && "denied".equals(server.getAnswer(mail)));
        // Both notifications are cancelled once their requests are answered.
        assertEquals(0, notifications.size());
        started(AuthenticatorActivity.class);
    }

    private Notification notification(String appName) {
        // Matches on text ending with ': ' and the app name, and returns the first such
        // notification.
        for (Notification n : notifications.getAllNotifications()) {
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": " + appName)) {
                return n;
            }
        }
        throw new AssertionError("no notification for " + appName);
    }

    private PendingIntent action(String appName, String title) {
        for (Notification.Action a : notification(appName).actions) {
            if (a.title.toString().equals(title)) {
                return a.actionIntent;
            }
        }
        throw new AssertionError("no " + title + " for " + appName);
    }

    /** Starts the MDM configuration service as the device management app does. */
    private void configure(JSONObject configuration) throws Exception {
        JSONObject command = new JSONObject().put("Command", new JSONObject().put("Settings",
                new JSONArray().put(new JSONObject().put("Configuration", configuration))));
        // The command travels as a string extra named Configuration, with the settings nested
        // under Command, then the first Settings entry, then Configuration.
        Intent intent = new Intent(app, BrarifenService.class).putExtra("Configuration", command.toString());
        // startCommand runs onStartCommand synchronously; by the time it returns, the service must
        // have posted a foreground notification and stopped itself.
        BrarifenService service = Robolectric.buildService(BrarifenService.class, intent).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The last started activity of that class (the main screen also asks for the notification permission). */
    private static Intent started(Class<? extends Activity> activity) {
        Intent intent = TestSupport.nextStarted(activity);
        assertNotNull(activity.getSimpleName() + " not started", intent);
        return intent;
    }

    @Test
    public void accountConfigurationFetchesTheSecretAndTheMainScreenSavesIt() throws Exception {
        // The service fetches the secret from the server and starts the main screen, which saves
        // the account; period, digits and algorithm are passed as strings.
        configure(new JSONObject().put("action", "account").put("name", "Brarifen").put("upn", UPN)
                .put("issuer", "Brarifen & Co").put("url_sec_request", server.secRequestUrl()).put("auth_token", "auth-1")
                .put("url_registrations", server.registrationsUrl()).put("url_query", server.queryUrl())
                .put("url_response", server.responseUrl()).put("period", "30").put("digits", "6").put("algorithm", "SHA1"));
        Robolectric.buildActivity(AuthenticatorActivity.class, started(AuthenticatorActivity.class)).setup();
        String account = "Brarifen:" + UPN + ":127.0.0.1:" + server.getPort();
        assertEquals(SECRET, db().getSecret(account));
        // An account created from configuration is stored with removal forbidden, status 1.
        assertEquals(1, (int) db().getForbidenRemovalStatus(account));
        // The issuer's '&' and space must survive as one query value, so the stored URI must
        // encode them.
        assertEquals("Brarifen & Co", Uri.parse(db().getMdmQrCodeDataColumn(account)).getQueryParameter("issuer"));
    }

    @Test
    public void removeConfigurationDeletesTheMatchingAccountOnTheServerFirst() throws Exception {
        String alice = save(UPN);
        register(alice);
        save("malice@example.com"); // holds alice's upn in its own
        // Given both issuer and upn, only the account named issuer:upn is removed; the account
        // whose name merely contains the UPN stays.
        configure(new JSONObject().put("action", "remove").put("issuer", "Brarifen").put("upn", UPN));
        assertFalse(server.isRegistered(UPN, "dev-1"));
        assertNull(db().getMdmQrCodeDataColumn(alice));
        assertEquals(1, db().getRowCount());
        configure(new JSONObject().put("action", "remove").put("upn", "malice@example.com")); // no issuer: none matches
        assertEquals(1, db().getRowCount());
    }

    @Test
    public void reRegisterFcmAsksForANewTokenAndReportsTheFailure() throws Exception {
        configure(new JSONObject().put("action", "ReRegisterFcm"));
        // No Google Play services here: getToken fails, and the service says so.
        TestSupport.poll("toast", () -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("MISSING_INSTANCEID_SERVICE"));
    }

    @Test
    public void legacyDataOpensManualEntryWhichSavesItAndSwitchDeletesIt() throws Exception {
        // The legacy keys displayName and tokenSecretKey go to the main screen, which forwards
        // them to manual entry, which saves them.
        configure(new JSONObject().put("displayName", "legacy@example.com").put("tokenSecretKey", SECRET));
        Robolectric.buildActivity(AuthenticatorActivity.class, started(AuthenticatorActivity.class)).setup();
        Robolectric.buildActivity(EnterKeyActivity.class, started(EnterKeyActivity.class)).setup();
        assertEquals(SECRET, db().getSecret("legacy@example.com"));
        // The same data with switch set to true deletes the account instead of saving it.
        configure(new JSONObject().put("displayName", "legacy@example.com").put("tokenSecretKey", SECRET).put("switch", true));
        assertFalse(db().nameExists("legacy@example.com"));
    }
}
