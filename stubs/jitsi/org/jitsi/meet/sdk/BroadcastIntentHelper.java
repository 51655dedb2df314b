// Stand-in for the Jitsi Meet SDK, which no registry here serves: the intents that steer the
// conference through LocalBroadcastManager.
package org.jitsi.meet.sdk;

import android.content.Intent;

public class BroadcastIntentHelper {
    static final String SET_AUDIO_MUTED = "org.jitsi.meet.SET_AUDIO_MUTED";
    static final String SET_VIDEO_MUTED = "org.jitsi.meet.SET_VIDEO_MUTED";
    static final String TOGGLE_SCREEN_SHARE = "org.jitsi.meet.TOGGLE_SCREEN_SHARE";

    public static Intent buildSetAudioMutedIntent(boolean muted) {
        return new Intent(SET_AUDIO_MUTED).putExtra("muted", muted);
    }

    public static Intent buildSetVideoMutedIntent(boolean muted) {
        return new Intent(SET_VIDEO_MUTED).putExtra("muted", muted);
    }

    public static Intent buildToggleScreenShareIntent(boolean enabled) {
        return new Intent(TOGGLE_SCREEN_SHARE).putExtra("enabled", enabled);
    }
}
