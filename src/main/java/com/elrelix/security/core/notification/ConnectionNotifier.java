/*
 * Keeps two status-bar notifications for CoreService: an ongoing one under id 1001 that shows
 * connection state or traffic, and a dismissible usage-limit one under id 1004. The constructor
 * sets up both builders and their tap intents, then observes the VpnViewModel status LiveData with
 * the service as lifecycle owner. Each status change either cancels 1001, rewrites its state text,
 * or, when connected, attaches trafficObserver so traffic updates rewrite the text with kilobyte
 * totals. The builders are changed and rebuilt for each post, not recreated.
 */
package com.elrelix.security.core.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;

import com.elrelix.security.R;
import com.elrelix.security.core.CoreService;
import com.elrelix.security.core2.AppInfo;
import com.elrelix.security.model.TrafficCounter;
import com.elrelix.security.service.ResultChecks;
import com.elrelix.security.util.Logger;
import com.elrelix.security.vpn.viewmodel.VpnViewModel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ConnectionNotifier {
    private final static String logTag = ConnectionNotifier.class.getSimpleName();
    private CoreService service;
    private NotificationCompat.Builder connectedBuilder;
    private NotificationCompat.Builder limitBuilder;
    private NotificationManager notificationManager;
    private VpnViewModel statsHolder;
    /**
     * Held in a field so the same instance can be passed to removeObserver; a new lambda per
     * status change would never match, and traffic observers would pile up.
     */
    private Observer<TrafficCounter> trafficObserver = counter -> {
        updateTraffic(counter.getBytesUp(), counter.getBytesDown());
    };

    /**
     * Erstellt die Benachrichtigungen fuer Verbindungsstatus und Nutzungslimit.
     * @param service Core of the application
     */
    public ConnectionNotifier(CoreService service) {
        this.service = service;
        this.statsHolder = this.service.getStatsHolder();
        this.notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);

        // baue die Benachrichtigung auf dem status bar
        connectedBuilder = new NotificationCompat.Builder(this.service, "channel_info");
        connectedBuilder.setSmallIcon(R.mipmap.ic_rocket);
        connectedBuilder.setColor(Color.parseColor("#333333"));
        // Ongoing and not auto-cancelled, so the user cannot swipe or tap it away while the
        // service runs; this one builder is reused for every post under id 1001.
        connectedBuilder.setOngoing(true);
        connectedBuilder.setAutoCancel(false);
        connectedBuilder.setContentTitle(service.getResources().getString(R.string.common_app_name));

        // baue limit builder
        limitBuilder = new NotificationCompat.Builder(this.service, "channel_info");
        limitBuilder.setSmallIcon(R.mipmap.ic_launcher);
        limitBuilder.setColor(Color.parseColor("#333333"));
        limitBuilder.setOngoing(false);
        limitBuilder.setAutoCancel(true);
        limitBuilder.setContentText(this.service.getString(R.string.core_service_use_limit));
        limitBuilder.setContentTitle(service.getResources().getString(R.string.common_app_name));

        // Set activity intent
        Intent connectedIntent = this.service.getPackageManager().getLaunchIntentForPackage(AppInfo.getInstance().getPackageName());
        Intent limitIntent = this.service.getPackageManager().getLaunchIntentForPackage(AppInfo.getInstance().getPackageName());
        if (connectedIntent != null) {
            connectedIntent.putExtra("key_extra_action", 4);
            // Request codes 2 and 3 differ because both intents target the same activity and
            // extras are ignored when PendingIntents are matched. Android S and later require an
            // explicit mutability flag, so FLAG_IMMUTABLE is used there; older versions use
            // FLAG_CANCEL_CURRENT.
            connectedBuilder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this.service, 2, connectedIntent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this.service, 2, connectedIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        if (limitIntent != null) {
            limitIntent.putExtra("key_extra_action", 5);
            limitBuilder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this.service, 3, limitIntent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this.service, 3, limitIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        // Called last because LiveData delivers its current value to an active observer at once,
        // and that callback needs the builders and notificationManager to be set already.
        subscribeState();
    }

    private void subscribeState() {
        // Every status update passes trafficObserver to removeObserver first, and only a connected
        // state passes it to observe again. A disconnected state cancels 1001; any other state rewrites the status
        // text.
        statsHolder.getStatus().observe(service, progress -> {
            statsHolder.getTraffic().removeObserver(trafficObserver);
            if (ResultChecks.isDisconnected(progress.getState())) {
                cancelNotification();
            } else if (ResultChecks.isConnected(progress.getState())) {
                statsHolder.getTraffic().observe(service, trafficObserver);
            } else {
                updateStatusText(progress.getState(), progress.getProgress());
            }
        });
    }

    private Bitmap createLargeIcon() {
        Bitmap largeIcon = BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher_notify);
        largeIcon = Bitmap.createScaledBitmap(largeIcon, 128, 128, true);
        return largeIcon;
    }

    /**
     * out is bytes up and in is bytes down. If either is negative, nothing is posted and the
     * previous text stays.
     */
    private void updateTraffic(long out, long in) {
        if (out >= 0 && in >= 0) {
            connectedBuilder.setWhen(System.currentTimeMillis());
            Bitmap bitmap = createLargeIcon();
            if (bitmap != null) {
                connectedBuilder.setLargeIcon(bitmap);
            }
            RoundingMode rm = RoundingMode.HALF_UP;
            // Bytes become kilobytes rounded half-up to two decimals, then doubleValue drops
            // trailing zeros: in=1536 gives 1.50, shown as 1.5; in=1000 gives 0.9765625, rounded
            // to 0.98.
            String trafficDownload = String.valueOf(new BigDecimal(in).divide(new BigDecimal(1024), 2, rm).doubleValue());
            String trafficUpload = String.valueOf(new BigDecimal(out).divide(new BigDecimal(1024), 2, rm).doubleValue());
            connectedBuilder.setContentText(service.getResources().getString(R.string.core_service_connection_info_notification_content, trafficDownload, trafficUpload));
            try {
                // Posting under 1001 again replaces the shown notification instead of adding one;
                // a failure is logged and not rethrown.
                notificationManager.notify(1001, connectedBuilder.build());
            } catch (Exception e) {
                Logger.logException(logTag, "", e);
            }
        }
    }

    private void updateStatusText(int currentState, int progress) {
        connectedBuilder.setWhen(System.currentTimeMillis());
        Bitmap bitmap = createLargeIcon();
        if (bitmap != null) {
            connectedBuilder.setLargeIcon(bitmap);
        }
        if (ResultChecks.isDisconnected(currentState)) {
            connectedBuilder.setContentText(service.getString(R.string.core_service_state_disconnected));
        } else if (ResultChecks.isTesting(currentState)) {
            // The testing text gets the progress appended, e.g. progress 42 yields the testing
            // string followed by " 42%".
            connectedBuilder.setContentText(this.service.getString(R.string.core_service_state_testing) + " " + progress + "%");
        } else if (ResultChecks.isConnecting(currentState)) {
            connectedBuilder.setContentText(service.getString(R.string.core_service_state_connecting));
        } else if (ResultChecks.isConnected(currentState)) {
            connectedBuilder.setContentText(service.getString(R.string.core_service_state_connected));
        } else if (ResultChecks.isDisconnecting(currentState)) {
            connectedBuilder.setContentText(service.getString(R.string.core_service_state_disconnecting));
        }
        // A state that matches none of the branches keeps the previous text, but it is still
        // reposted with the new time.
        try {
            notificationManager.notify(1001, connectedBuilder.build());
        } catch (Exception e) {
            Logger.logException("error", "", e);
        }
    }

    private void cancelNotification() {
        notificationManager.cancel(1001);
    }

    /**
     * Posts under its own id 1004, so it sits beside the status notification, and status or
     * traffic updates never replace it.
     */
    public void showLimitNotification() {
        connectedBuilder.setWhen(System.currentTimeMillis());
        try {
            notificationManager.notify(1004, limitBuilder.build());
        } catch (Exception e) {
            Logger.logException("error", "", e);
        }
    }

    /**
     * Uses id 1001, the same id the status and traffic updates post to, so those updates change
     * the foreground notification. A refused start is only logged.
     */
    public void startForegroundNotification() {
        try {
            service.startForeground(1001, connectedBuilder.build());
        } catch (Exception e) {
            Logger.logException(logTag,"", e);
        }
    }

    public void stopForegroundNotification() {
        service.stopForeground(true);
    }

    /**
     * Cancelling an id that is not shown does nothing; any exception is logged.
     */
    public void cancelLimitNotification() {
        try {
            notificationManager.cancel(1004);
        } catch (Exception e) {
            Logger.logException(logTag, "", e);
        }
    }
}
