// Stand-in for the Jitsi Meet SDK, which no registry here serves. There is no conferencing engine:
// the conference is its joined and muted state, steered by BroadcastIntentHelper's intents and
// announcing BroadcastEvents through LocalBroadcastManager, which the activity hands to its
// callbacks as the SDK's activity does.
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class JitsiMeetActivity extends Activity {
    private FrameLayout view;
    private JitsiMeetConferenceOptions conference;
    private boolean screenSharing;

    private final BroadcastReceiver events = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastEvent event = new BroadcastEvent(intent);
            if (event.getType() == BroadcastEvent.Type.CONFERENCE_JOINED)
                onConferenceJoined(event.getData());
            else if (event.getType() == BroadcastEvent.Type.READY_TO_CLOSE)
                onReadyToClose();
            else if (conference == null)
                return;
            else if (BroadcastIntentHelper.SET_AUDIO_MUTED.equals(intent.getAction())) {
                conference.audioMuted = intent.getBooleanExtra("muted", true);
                announce(new Intent(BroadcastEvent.Type.AUDIO_MUTED_CHANGED.getAction())
                        .putExtra("muted", conference.audioMuted));
            } else if (BroadcastIntentHelper.SET_VIDEO_MUTED.equals(intent.getAction())) {
                conference.videoMuted = intent.getBooleanExtra("muted", true);
                announce(new Intent(BroadcastEvent.Type.VIDEO_MUTED_CHANGED.getAction())
                        .putExtra("muted", conference.videoMuted));
            } else if (BroadcastIntentHelper.TOGGLE_SCREEN_SHARE.equals(intent.getAction()))
                screenSharing = intent.getBooleanExtra("enabled", !screenSharing);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new FrameLayout(this);
        setContentView(view);
        IntentFilter filter = new IntentFilter(BroadcastIntentHelper.SET_AUDIO_MUTED);
        filter.addAction(BroadcastIntentHelper.SET_VIDEO_MUTED);
        filter.addAction(BroadcastIntentHelper.TOGGLE_SCREEN_SHARE);
        filter.addAction(BroadcastEvent.Type.CONFERENCE_JOINED.getAction());
        filter.addAction(BroadcastEvent.Type.READY_TO_CLOSE.getAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(events, filter);
        initialize();
    }

    // The SDK's activity joins the conference that its intent names here; the stand-in has none.
    protected void initialize() {
    }

    public View getJitsiView() {
        return view;
    }

    public void join(JitsiMeetConferenceOptions options) {
        conference = options;
        screenSharing = false;
        // CONFERENCE_JOINED is announced at once inside join and no server is contacted, unlike
        // the SDK, where the event comes only after a conference has really been joined.
        announce(new Intent(BroadcastEvent.Type.CONFERENCE_JOINED.getAction())
                .putExtra("url", options.serverURL + "/" + options.room)
                .putExtra("token", options.token)
                .putExtra("displayName", options.userInfo.displayName));
    }

    public void leave() {
        if (conference == null)
            return;
        conference = null;
        announce(new Intent(BroadcastEvent.Type.READY_TO_CLOSE.getAction()));
    }

    protected void onConferenceJoined(HashMap<String, Object> data) {
    }

    protected void onReadyToClose() {
        finish();
    }

    private void announce(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(events);
        super.onDestroy();
    }
}
