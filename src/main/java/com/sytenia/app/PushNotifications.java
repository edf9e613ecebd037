/*
 * Manages opt-in push notifications for new letters. It keeps a device key, FCM token, consent and
 * prompt state in private preferences, and asks the user for consent once per app version code. It
 * registers the token with the backend through POST when notifications are enabled and removes it
 * through DELETE otherwise. It also posts the local notification that opens a letter. session is
 * the entry point on sign-in; request, enable, token and resume all funnel into register, which
 * does the network work on a single background thread.
 */
package com.sytenia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PushNotifications {
    /**
     * Request code passed to requestPermissions; the activity must match it when the permission
     * result comes back.
     */
    static final int PERMISSION_REQUEST = 52;
    /**
     * A single thread runs the registration requests one at a time in submission order, so a
     * DELETE for an old key is sent before a later POST.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Set while the consent dialog is showing, so repeated calls do not stack dialogs; the dismiss
     * listener clears it after either button.
     */
    private static boolean prompting;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mail-notifications", Context.MODE_PRIVATE);
    }

    static boolean configured(Context context) {
        // True only when at least one FirebaseApp has been initialised; without one, the
        // FirebaseMessaging calls are skipped.
        return !FirebaseApp.getApps(context).isEmpty();
    }

    static boolean allowed(Context context) {
        // Before API 33 no runtime permission exists, so only the app-level notification toggle is
        // checked.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                "incoming_letters",
                "Thư mới",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Thông báo khi bạn nhận được thư mới");
        // Creating a channel that already exists only updates its text, so this is called before
        // every use.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void session(Activity activity, String key) {
        // Accepts only 43 to 128 URL-safe base64 characters; any other key returns before touching
        // stored state.
        if (!key.matches("[A-Za-z0-9_-]{43,128}")) return;
        SharedPreferences preferences = prefs(activity);
        String previous = preferences.getString("key", "");
        // The old key is still stored here, so register sends a DELETE for the previous key's
        // token before the new key overwrites it.
        if (!previous.equals(key) && !previous.isEmpty()) {
            register(activity, false);
        }
        preferences.edit().putString("key", key).apply();
        if (!configured(activity)) return;
        channel(activity);
        if (allowed(activity) && preferences.getBoolean("consent", false)) {
            enable(activity);
        } else if (preferences.getInt("prompt_version", 0) < BuildConfig.VERSION_CODE) {
            preferences.edit().putInt("prompt_version", BuildConfig.VERSION_CODE).apply();
            request(activity);
        } else {
            register(activity, false);
        }
    }

    static void request(Activity activity) {
        if (prompting || activity.isFinishing()) return;
        prompting = true;
        new AlertDialog.Builder(activity)
                .setTitle("Nhận thông báo thư mới?")
                .setMessage("Cho phép letter together báo khi có thư gửi đến bạn, kể cả khi bạn đang đóng app.")
                .setNegativeButton("để sau", (dialog, button) -> {
                    prefs(activity).edit()
                            .putBoolean("asked", true)
                            .putBoolean("consent", false)
                            .apply();
                    // Declining runs resume, which disables auto-init and sends a DELETE for any
                    // registered token.
                    resume(activity);
                })
                .setPositiveButton("cho phép", (dialog, button) -> {
                    prefs(activity).edit()
                            .putBoolean("asked", true)
                            .putBoolean("consent", true)
                            .apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The permission was requested before and no rationale is offered, so the
                        // system will not show its dialog again; app settings are opened instead.
                        if (prefs(activity).getBoolean("os-requested", false)
                                && !activity.shouldShowRequestPermissionRationale(
                                        Manifest.permission.POST_NOTIFICATIONS)) {
                            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                        } else {
                            prefs(activity).edit().putBoolean("os-requested", true).apply();
                            // The outcome arrives asynchronously in the activity's
                            // permission-result callback, not here.
                            activity.requestPermissions(
                                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                                    PERMISSION_REQUEST);
                        }
                    } else if (allowed(activity)) {
                        enable(activity);
                    } else {
                        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                    }
                })
                .setOnDismissListener(dialog -> prompting = false)
                .show();
    }

    /**
     * Every gate is checked here because the method is reached from several paths; getToken
     * completes asynchronously and hands the token to token().
     */
    static void enable(Context context) {
        if (!configured(context) || !allowed(context)
                || !prefs(context).getBoolean("consent", false)) {
            return;
        }
        channel(context);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> token(context, token));
    }

    /**
     * The token is stored even without consent, so a later DELETE can still remove it. The checks
     * are repeated because consent may change before the token callback runs.
     */
    static void token(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
        if (allowed(context) && prefs(context).getBoolean("consent", false)) {
            register(context, true);
        }
    }

    static void resume(Context context) {
        if (!configured(context)) {
            return;
        }
        // All three conditions must hold to stay registered; otherwise auto-init is turned off and
        // the server-side registration is removed.
        if (allowed(context) && prefs(context).getBoolean("consent", false)
                && !prefs(context).getString("key", "").isEmpty()) {
            enable(context);
            return;
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        register(context, false);
    }

    private static void register(Context context, boolean active) {
        SharedPreferences preferences = prefs(context);
        String key = preferences.getString("key", "");
        String token = preferences.getString("token", "");
        // Nothing is sent until both a device key and a token exist; key and token are read here,
        // before the background task runs.
        if (key.isEmpty() || token.isEmpty()) return;
        IO.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL("https://backend.example/api/push/devices").openConnection();
                // Redirects are not followed, so the key header only goes to the configured host.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setRequestMethod(active ? "POST" : "DELETE");
                connection.setRequestProperty("X-Device-Key", key);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] body = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                // Reading the response code makes the request complete; the result is not
                // inspected, and any exception ends the attempt without a retry.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    static void show(Context context, String letterId) {
        show(context, letterId, null);
    }

    static void show(Context context, String letterId, String fromName) {
        // Only ids of the form remote- followed by 36 hex or hyphen characters are shown, and only
        // while permission and consent both hold.
        if (letterId == null || !letterId.matches("remote-[a-f0-9-]{36}")
                || !allowed(context) || !prefs(context).getBoolean("consent", false)) {
            return;
        }
        channel(context);
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("letterId", letterId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the id's hash, so different letters usually get separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of a reused one.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                letterId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null or blank name falls back to a generic sender label.
        String sender = fromName == null || fromName.trim().isEmpty()
                ? "một người bạn"
                : fromName.trim();
        String message = "một lá thư mới đang chờ được mở từ hộp thư của bạn.";
        Notification notification = new NotificationCompat.Builder(context, "incoming_letters")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("bạn có thư mới từ " + sender)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build();
        // The letter id is the notification tag, so a second notice for the same letter replaces
        // the first instead of adding another.
        context.getSystemService(NotificationManager.class).notify(letterId, 0, notification);
    }
}
