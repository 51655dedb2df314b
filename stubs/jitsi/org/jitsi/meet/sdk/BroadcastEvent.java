// Stand-in for the Jitsi Meet SDK, which no registry here serves: an event that the conference
// announces through LocalBroadcastManager, read back from its intent.
package org.jitsi.meet.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class BroadcastEvent {
    public enum Type {
        CONFERENCE_JOINED, AUDIO_MUTED_CHANGED, VIDEO_MUTED_CHANGED, READY_TO_CLOSE;

        public String getAction() {
            return "org.jitsi.meet." + name();
        }
    }

    private Type type;
    private final HashMap<String, Object> data = new HashMap<>();

    public BroadcastEvent(Intent intent) {
        for (Type candidate : Type.values())
            if (candidate.getAction().equals(intent.getAction()))
                type = candidate;
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                data.put(key, extras.get(key));
    }

    public Type getType() {
        return type;
    }

    public HashMap<String, Object> getData() {
        return data;
    }
}
