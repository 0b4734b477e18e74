/*
 * Immutable holder for the foreground notification: two icon resource ids, a title, a channel id
 * and name, and a channel importance, all set once in the constructor and read through getters.
 */
package com.evtetro.sdk.tracking.core.model;

/**
 * The foreground notification set by addNotificationIconsAndTitle.
 */
public class NotificationConfigData {
    private final int smallIcon;
    /**
     * A resource id of 0 means no large icon; NotificationHelper then leaves it unset.
     */
    private final int bigIcon;
    private final String title;
    private final String channelId;
    private final String channelName;
    /**
     * A NotificationManager importance level, used when the channel is created on Android O and
     * later.
     */
    private final int importance;

    public NotificationConfigData(int smallIcon, int bigIcon, String title, String channelId, String channelName, int importance) {
        this.smallIcon = smallIcon;
        this.bigIcon = bigIcon;
        this.title = title;
        this.channelId = channelId;
        this.channelName = channelName;
        this.importance = importance;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public int getBigIcon() {
        return bigIcon;
    }

    public String getTitle() {
        return title;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getImportance() {
        return importance;
    }
}
