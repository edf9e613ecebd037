/*
 * Robolectric tests of the push path across MainActivity and LetterMessagingService, run against
 * StandInServer. They cover the consent dialog, the notification permission, token registration
 * under a device key, letter notifications and opening a letter from a notification. Consent and
 * the key persist in the "mail-notifications" preferences; each test starts the server before
 * launching the activity and creating the service.
 */
package com.sytenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.chromium.support_lib_glue.ShadowEngineWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A key of the accepted shape; a shorter one such as "short-key" is not stored.
     */
    private static final String KEY = "device-key-" + "A".repeat(32);
    /**
     * A letter id of the accepted shape; "remote-not-a-letter" and "remote-../../inbox" must both
     * be ignored.
     */
    private static final String LETTER = "remote-0123abcd-0000-4000-8000-00000000beef";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private LetterMessagingService service;

    @Before
    public void launch() throws Exception {
        StandInServer.start();
        controller = Launcher.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        service = Robolectric.buildService(LetterMessagingService.class).create().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("mail-notifications", 0);
    }

    /** Answers the consent dialog that is showing; false if none is. */
    private boolean answer(int button) {
        // Returns false when no dialog is showing, so callers can also assert that no dialog
        // appeared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        assertEquals("Nhận thông báo thư mới?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Runs the main-looper work the click posted, so its effects are visible once answer
        // returns.
        ShadowLooper.idleMainLooper();
        return true;
    }

    private void consentWithPermission() {
        // The permission is granted before consenting, so the later steps run with notifications
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Launcher.post(activity, "notification-session:" + KEY);
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE));
    }

    private void receive(String letterId, String senderName) {
        // Only data fields are set; senderName is left out entirely when null, to cover a message
        // that has no name.
        RemoteMessage.Builder message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("letterId", letterId);
        if (senderName != null) message.addData("senderName", senderName);
        service.onMessageReceived(message.build());
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void consentThenPermissionRequestEnablesPush() {
        Launcher.post(activity, "notification-session:" + KEY);
        // Firebase auto-init stays off until consent and the permission are both in place.
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(PushNotifications.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission result has to be delivered to the activity by hand before auto-init turns
        // on.
        activity.onRequestPermissionsResult(PushNotifications.PERMISSION_REQUEST, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void laterStoresNoConsentAndSettingsAsksAgain() {
        Launcher.post(activity, "notification-session:" + KEY);
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE));
        // Reading with a default of true makes the check fail if nothing was stored; "Later" must
        // store false.
        assertFalse(prefs().getBoolean("consent", true));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // After "Later", the settings message reopens the same dialog.
        Launcher.post(activity, "notification-settings");
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void sessionNeedsWellFormedKeyAndFirebase() {
        // A malformed key is neither stored nor followed by a dialog.
        Launcher.post(activity, "notification-session:short-key");
        assertEquals("", prefs().getString("key", ""));
        assertFalse(answer(DialogInterface.BUTTON_NEGATIVE));
        // Without a FirebaseApp, a valid key is still stored, but settings shows no dialog.
        FirebaseApp.clearInstancesForTest();
        Launcher.post(activity, "notification-session:" + KEY);
        Launcher.post(activity, "notification-settings");
        assertEquals(KEY, prefs().getString("key", ""));
        assertFalse(answer(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void tokenIsRegisteredUnderKeyAndWithdrawn() throws Exception {
        consentWithPermission();
        service.onNewToken("token-1");
        // Registration happens off the main thread, so the server is polled until the token
        // appears.
        Launcher.until(() -> StandInServer.tokens(KEY).contains("token-1"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Losing the permission is noticed on resume, and the token is then withdrawn from the
        // server.
        controller.pause().resume();
        Launcher.until(() -> StandInServer.tokens(KEY).isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onNewToken("token-1");
        Launcher.until(() -> StandInServer.tokens(KEY).contains("token-1"));
        // Switching to a different key removes the token from the old key.
        Launcher.post(activity, "notification-session:" + KEY.replace('A', 'B'));
        Launcher.until(() -> StandInServer.tokens(KEY).isEmpty());
    }

    @Test
    public void dataMessagePostsLetterNotificationOnlyWithConsent() {
        consentWithPermission();
        // The title uses the trimmed sender name, and the notification goes to the
        // incoming_letters channel with the app's small icon.
        receive(LETTER, " Lan ");
        Notification letter = notifications().get(0);
        assertEquals("incoming_letters", letter.getChannelId());
        assertEquals("bạn có thư mới từ Lan", letter.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification, letter.getSmallIcon().getResId());
        // A blank name falls back to the generic title; a second letter id is used so that this
        // notification is added as a second one.
        receive(LETTER.replace("beef", "0001"), "  ");
        assertEquals("bạn có thư mới từ một người bạn", notifications().get(1).extras.getString(Notification.EXTRA_TITLE));
        // An id of the wrong shape posts nothing, which the final count of 2 confirms.
        receive("remote-not-a-letter", "Lan");
        Launcher.post(activity, "notification-settings");
        // Answering "Later" in settings withdraws consent, so the next message posts nothing.
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE));
        receive(LETTER.replace("beef", "0002"), "Lan");
        assertEquals(2, notifications().size());
    }

    @Test
    public void notificationOpensItsLetterOnceAfterTheSession() throws Exception {
        consentWithPermission();
        receive(LETTER, "Lan");
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The first activity is destroyed, so the letter must be opened by a newly launched one.
        controller.pause().stop().destroy();
        ActivityController<MainActivity> reopened = Launcher.launch(open);
        ShadowEngineWebView engine = Launcher.engine(reopened.get());
        String event = "window.dispatchEvent(new CustomEvent('letter-open',{detail:\"" + LETTER + "\"}))";
        // The open event waits for the page to start its session.
        assertFalse(engine.getEvaluatedJavascript().contains(event));
        Launcher.post(reopened.get(), "notification-session:" + KEY);
        // A second session message must not open the same letter again; exactly one event is
        // counted.
        Launcher.post(reopened.get(), "notification-session:" + KEY);
        assertEquals(1, engine.getEvaluatedJavascript().stream().filter(event::equals).count());
        // An id that tries to climb out of the letter path is dropped on a new intent.
        reopened.newIntent(new Intent(open).putExtra("letterId", "remote-../../inbox"));
        assertEquals(1, engine.getEvaluatedJavascript().stream().filter(script -> script.contains("letter-open")).count());
        reopened.newIntent(new Intent(open).putExtra("letterId", LETTER.replace("beef", "0001")));
        assertEquals(event.replace("beef", "0001"), engine.getLastEvaluatedJavascript());
    }
}
