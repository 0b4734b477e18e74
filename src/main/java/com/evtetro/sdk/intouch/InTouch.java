package com.evtetro.sdk.intouch;

/**
 * Tracking priorities that Config.Builder turns into core presets. The manager itself comes from
 * SdkManagerProvider.getInTouchManager(context).
 */
public final class InTouch {
    /**
     * Config.Builder.setPriority takes these ints, so renumbering them changes the preset picked.
     */
    public static final int BEACON_PRIORITY_FAST = 0;
    public static final int BEACON_PRIORITY_OPTIMAL = 1;
    public static final int BEACON_PRIORITY_SLOW = 2;
    public static final int BEACON_PRIORITY_DRIVING = 3;

    private InTouch() {
    }
}
