/*
 * Singleton that builds the service's notifications from one config: the saved one if present,
 * else a built-in default. Every build goes through getConfig, which also creates the config's
 * channel on Android O and later, so the channel exists before any notification names it. The
 * ongoing notification is returned for the caller to post, while the permission notification is
 * posted or cancelled here under a fixed id.
 */
package com.evtetro.sdk.tracking.core.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evtetro.sdk.tracking.core.model.NotificationConfigData;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.evtetro.sdk.tracking.permission.CheckPermission;

/**
 * Notifications of the tracking service, built from the config saved by
 * addNotificationIconsAndTitle, else from a default one.
 */
public final class NotificationHelper {
    private static final String DEFAULT_TITLE = "Location tracking";
    public static final int DEFAULT_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
    /**
     * A fixed id means a later show replaces the earlier permission notification and hide cancels
     * it.
     */
    private static final int PERMISSION_NOTIFICATION_ID = 1003;
    private static final NotificationHelper helper = new NotificationHelper();

    private NotificationHelper() {
    }

    public static NotificationHelper getNotificationHelper() {
        return helper;
    }

    /**
     * The ongoing notification of the foreground service; never null.
     */
    public Notification getNotification(Context context) {
        NotificationConfigData config = getConfig(context);
        NotificationCompat.Builder builder = newBuilder(context, config).setContentTitle(config.getTitle()).setOngoing(true);
        // 0 marks no large icon; otherwise the bitmap is decoded from resources each time this is
        // built.
        if (config.getBigIcon() != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), config.getBigIcon()));
        }
        return builder.build();
    }

    /**
     * Shows a notification that asks to turn location on (isLocationOff) or to grant the location
     * permission, or hides it.
     */
    public void hideShowPermissionNotification(Context context, boolean show, boolean isLocationOff) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Hiding cancels by id without reading the config or creating the channel.
        if (!show) {
            manager.cancel(PERMISSION_NOTIFICATION_ID);
            return;
        }
        // Auto-cancel dismisses it when the user taps it.
        manager.notify(PERMISSION_NOTIFICATION_ID, newBuilder(context, getConfig(context))
                .setContentTitle(isLocationOff ? "Location is off" : "Location permission needed")
                .setContentText(isLocationOff ? "Turn on location to keep tracking." : CheckPermission.getPermissionText(context))
                .setAutoCancel(true)
                .build());
    }

    private NotificationConfigData getConfig(Context context) {
        NotificationConfigData config = CorePreference.getInstance().getNotificationConfig(context);
        // Default: the platform location icon, no large icon, low importance, on channel
        // evtetro_tracking.
        if (config == null) {
            config = new NotificationConfigData(android.R.drawable.ic_menu_mylocation, 0, DEFAULT_TITLE, "evtetro_tracking",
                    DEFAULT_TITLE, DEFAULT_IMPORTANCE);
        }
        // Channels exist only from Android O; creating a channel again under an existing id makes
        // no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(config.getChannelId(), config.getChannelName(), config.getImportance()));
        }
        return config;
    }

    private NotificationCompat.Builder newBuilder(Context context, NotificationConfigData config) {
        // The platform needs a small icon for a notification to show, so every builder sets it
        // from the config.
        return new NotificationCompat.Builder(context, config.getChannelId()).setSmallIcon(config.getSmallIcon());
    }
}
