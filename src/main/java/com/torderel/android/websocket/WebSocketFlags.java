package com.torderel.android.websocket;

/**
 * To manage the various flags required for Web Socket.
 */
public class WebSocketFlags {

    /**
     * Gates push routing in WebSocketCallback. It starts false until set.
     */
    public static boolean enabled;

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean f) {
        enabled = f;
    }

}
