/*
 * Hosts the site's web app in a WebView and places the Jitsi call view beneath it, so a room page
 * can start and steer a call. The page sends commands by navigating to cinema1727 URLs, which
 * shouldOverrideUrlLoading intercepts. The activity answers by dispatching cinema-native-call and
 * cinema-native-state events into the page. startCall fetches a ticket on a worker thread and
 * joins on the main thread. closeCall, onReadyToClose and navigating away all tear the call down.
 * The calling and requesting flags are read and written on the main thread; the worker reaches
 * them only through runOnUiThread.
 */
package ir.syvolix.cinema;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.BroadcastIntentHelper;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.json.JSONObject;

public final class CinemaActivity
        extends JitsiMeetActivity {

    /**
     * The only origin that site() accepts. Page loads, the ticket request, its Origin header and
     * invite links are all built from it.
     */
    private static final String SITE = "https://meet.cinema.example";
    /**
     * Conference server handed to the SDK; the page never loads it.
     */
    private static final String MEET = "https://rtc.cinema.example";
    /**
     * Background of both the stack and the WebView.
     */
    private static final int INK = Color.rgb(7, 26, 36);

    private LinearLayout stack;
    /**
     * The page is loaded into this view rather than the SDK's own layout.
     */
    private WebView cinema;
    /**
     * The SDK's conference view, moved out of its original parent into the stack.
     */
    private View call;
    private Button retry;
    /**
     * The page's microphone request waiting on the system dialog. At most one is held, and it must
     * be answered by grant or deny before it is cleared.
     */
    private PermissionRequest voicePermission;
    /**
     * True from the moment join is issued until closeCall or onReadyToClose.
     */
    private boolean calling;
    /**
     * True while a ticket request is in flight. Clearing it makes the pending result be dropped.
     */
    private boolean requesting;
    private boolean theater;
    /**
     * The last site URL that started loading. It is the target of the retry button and is compared
     * to notice navigation away.
     */
    private String lastPage;

    private static boolean site(Uri url) {
        return url != null
                && "https".equals(url.getScheme())
                && "meet.cinema.example".equals(url.getHost())
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    // Room links from either host open that room on the site; anything else opens the start page.
    private static String entry(Intent intent) {
        Uri url = intent != null ? intent.getData() : null;
        if (site(url) || (url != null && "https".equals(url.getScheme())
                && "cinema.example".equals(url.getHost())
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443))) {
            String path = url.getPath();
            // The code must be exactly 24 lowercase hex digits. The query and fragment are
            // dropped, because only the path is copied onto SITE.
            if (path != null && path.matches("/r/[0-9a-f]{24}"))
                return SITE + path;
        }
        return SITE + "/";
    }

    @Override
    protected void initialize() {
        // The SDK view is detached so that the stack can take its slot in the same parent.
        ViewGroup parent = (ViewGroup)(call = getJitsiView()).getParent();
        parent.removeView(call);

        stack = new LinearLayout(this);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setBackgroundColor(INK);
        parent.addView(stack, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        cinema = new WebView(this);
        cinema.setBackgroundColor(INK);
        stack.addView(cinema,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));

        // The views use zero heights with weights 3 and 2, so during a call the page gets three
        // fifths of the space and the call two fifths. While the call view is GONE, the page takes
        // all the space the retry button leaves.
        stack.addView(call,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
        call.setVisibility(View.GONE);

        retry = new Button(this);
        retry.setText("اتصال برقرار نشد · تلاش دوباره");
        stack.addView(retry, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        retry.setVisibility(View.GONE);
        // Reloads whatever lastPage holds. It is shown only after a main-frame load error.
        retry.setOnClickListener(v -> cinema.loadUrl(lastPage));

        WebSettings settings = cinema.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets the page start media without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString(
                settings.getUserAgentString() + " Cinema1727Android/1");
        CookieManager.getInstance()
                .setAcceptThirdPartyCookies(cinema, false);

        cinema.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only a page served from SITE may ask. Every other origin is denied.
                if (!site(request.getOrigin())) {
                    request.deny();
                    return;
                }
                // Only microphone capture is ever granted to the page.
                for (String permission : request.getResources())
                    if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(
                            permission)) {
                        request.deny();
                        return;
                    }
                // If the app already holds RECORD_AUDIO, the request is answered at once without a
                // dialog.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED)
                    request.grant(new String[] {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    });
                else {
                    // Only one request waits for the system dialog. An older one is denied, not
                    // dropped, so the page still gets an answer; the dialog already up answers the
                    // newer one, as asking again while it is up would be denied at once.
                    boolean asking = voicePermission != null;
                    if (asking)
                        voicePermission.deny();
                    voicePermission = request;
                    if (!asking)
                        requestPermissions(new String[] {
                                Manifest.permission.RECORD_AUDIO
                        }, 1727);
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // A cancelled request is forgotten here, so onRequestPermissionsResult later has
                // nothing to answer.
                if (voicePermission == request)
                    voicePermission = null;
            }
        });

        cinema.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Every subframe navigation is cancelled, whatever its host.
                if (!request.isForMainFrame())
                    return true;
                // Before the first page has loaded there is no URL. Parsing an empty string fails
                // site(), so no command is accepted then.
                String page = view.getUrl();
                Uri current = Uri.parse(page == null ? "" : page);
                // Native commands are accepted only from a room page of the site.
                if ("cinema1727".equals(url.getScheme())
                        && site(current)
                        && current.getPath() != null
                        && current.getPath().matches("/r/[0-9a-f]{24}")) {
                    if ("call".equals(url.getHost())
                            && request.hasGesture()) {
                        // Once a call exists, a second call command only shows or hides the call
                        // view and never starts another call.
                        if (calling)
                            call.setVisibility(
                                    call.getVisibility() == View.VISIBLE
                                            ? View.GONE : View.VISIBLE);
                        else
                            startCall(current.getLastPathSegment());
                    } else if ("theater".equals(url.getHost()))
                        setTheater("/on".equals(url.getPath()));
                    else if ("hangup".equals(url.getHost())
                            && request.hasGesture())
                        closeCall();
                    else if ("control".equals(url.getHost()) && calling
                            && request.hasGesture()) {
                        List<String> path = url.getPathSegments();
                        if (path.size() == 2) {
                            String kind = path.get(0);
                            boolean on = "on".equals(path.get(1));
                            Intent event = "mic".equals(kind)
                                    ? BroadcastIntentHelper
                                            .buildSetAudioMutedIntent(!on)
                                    : "camera".equals(kind)
                                    ? BroadcastIntentHelper
                                            .buildSetVideoMutedIntent(!on)
                                    : "screen".equals(kind)
                                    ? BroadcastIntentHelper
                                            .buildToggleScreenShareIntent(on)
                                    : null;
                            if (event != null)
                                LocalBroadcastManager.getInstance(
                                        CinemaActivity.this).sendBroadcast(event);
                            // The receiver listens only for mic and camera changes, so the screen
                            // state is echoed straight back to the page here.
                            if ("screen".equals(kind))
                                cinema.evaluateJavascript(
                                        "window.dispatchEvent(new CustomEvent("
                                                + "'cinema-native-state',{detail:"
                                                + "{screen:" + on + "}}))", null);
                        }
                    } else if (calling && request.hasGesture() && (
                            "share".equals(url.getHost())
                                    || "stop-share".equals(url.getHost())))
                        LocalBroadcastManager.getInstance(CinemaActivity.this)
                                .sendBroadcast(BroadcastIntentHelper
                                        .buildToggleScreenShareIntent(
                                                "share".equals(url.getHost())));
                    else if ("invite".equals(url.getHost())
                            && request.hasGesture()) {
                        Intent invite = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                                        SITE + current.getPath());
                        startActivity(Intent.createChooser(invite, "دعوت به 1727"));
                    }
                    // Every cinema1727 URL coming from a room page is consumed, known or not. From
                    // any other page it fails site() below and is blocked as well.
                    return true;
                }
                // Site URLs load in the WebView. Any other URL is cancelled and not handed to
                // another app.
                return !site(url);
            }

            @Override
            public void onPageStarted(
                    WebView view, String url, Bitmap icon) {
                if (!site(Uri.parse(url)))
                    return;
                // Reloading the same URL keeps the call. Going to a different site page ends it,
                // or cancels a pending ticket.
                if ((calling || requesting) && lastPage != null
                        && !lastPage.equals(url))
                    closeCall();
                if (theater)
                    setTheater(false);
                // Set only for site URLs, which keeps retry from ever reloading an external page.
                lastPage = url;
                retry.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Subresource failures are ignored. Only a failed page load shows the retry
                // button.
                if (request.isForMainFrame())
                    retry.setVisibility(View.VISIBLE);
            }
        });

        // Assigned before the load so that retry has a target even if the very first load fails.
        lastPage = entry(getIntent());
        IntentFilter events = new IntentFilter();
        events.addAction("org.jitsi.meet.AUDIO_MUTED_CHANGED");
        events.addAction("org.jitsi.meet.VIDEO_MUTED_CHANGED");
        // Registered before the first load. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(callEvents, events);
        cinema.loadUrl(lastPage);
    }

    // Mirrors the call's microphone and camera state into the page.
    private final BroadcastReceiver callEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastEvent event = new BroadcastEvent(intent);
            HashMap<String, Object> data = event.getData();
            // Events without a data map are ignored.
            if (data == null)
                return;
            String name = null;
            boolean on = false;
            if (event.getType()
                    == BroadcastEvent.Type.AUDIO_MUTED_CHANGED) {
                name = "mic";
                // Anything other than Boolean.TRUE, including a missing key, counts as unmuted. So
                // muted=true dispatches mic:false.
                on = !Boolean.TRUE.equals(data.get("muted"));
            } else if (event.getType()
                    == BroadcastEvent.Type.VIDEO_MUTED_CHANGED) {
                name = "camera";
                on = !Boolean.TRUE.equals(data.get("muted"));
            }
            if (name != null && cinema != null)
                cinema.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent("
                                + "'cinema-native-state',{detail:{"
                                + name + ":" + on + "}}))", null);
        }
    };

    // Fetches a call ticket for the room and joins the conference if the room is still open.
    private void startCall(String code) {
        // Requests are never overlapped, and no ticket is fetched during a call.
        if (calling || requesting)
            return;
        requesting = true;
        // Read on the main thread before the worker starts. The request then carries the WebView's
        // session cookie.
        String cookie = CookieManager.getInstance().getCookie(SITE + "/");
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new java.net.URL(
                        SITE + "/api/rooms/" + code + "/call").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // A redirect is not followed, so the cookie is sent only to SITE.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty("Cookie", cookie == null ? "" : cookie);
                connection.setRequestProperty("Origin", SITE);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream request = connection.getOutputStream()) {
                    request.write("{}".getBytes("UTF-8"));
                }
                StringBuilder raw = new StringBuilder();
                try (BufferedReader read = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"))) {
                    String line;
                    // The length check runs before each append, so the body stops after it first
                    // reaches 16384 characters. A single long line can overshoot that limit. Line
                    // breaks are dropped, which JSON tolerates.
                    while ((line = read.readLine()) != null && raw.length() < 16384)
                        raw.append(line);
                }
                // A missing room or jwt throws JSONException. That exception, and an HTTP error
                // status raised by getInputStream, both end in the catch block below. A missing
                // name falls back to a default display name.
                JSONObject ticket = new JSONObject(raw.toString());
                JitsiMeetUserInfo user = new JitsiMeetUserInfo();
                user.setDisplayName(ticket.optString("name", "همراه"));
                JitsiMeetConferenceOptions options =
                        new JitsiMeetConferenceOptions.Builder()
                        .setServerURL(new java.net.URL(MEET))
                        .setRoom(ticket.getString("room"))
                        .setToken(ticket.getString("jwt"))
                        .setUserInfo(user)
                        .setAudioMuted(true)
                        .setVideoMuted(true)
                        .setSubject("1727")
                        .setFeatureFlag("prejoinpage.enabled", false)
                        .setFeatureFlag("welcomepage.enabled", false)
                        .setFeatureFlag("invite.enabled", false)
                        .setFeatureFlag("pip.enabled", false)
                        .setFeatureFlag("android.screensharing.enabled", true)
                        .build();
                runOnUiThread(() -> {
                    // The result is dropped if the activity is finishing, if closeCall ran
                    // meanwhile, or if the WebView is no longer exactly at SITE/r/code. A query
                    // string on the URL therefore also drops it.
                    if (isFinishing() || !requesting
                            || !(SITE + "/r/" + code).equals(cinema.getUrl())) {
                        requesting = false;
                        return;
                    }
                    requesting = false;
                    calling = true;
                    call.setVisibility(View.VISIBLE);
                    join(options);
                });
            } catch (Exception failed) {
                // Any failure clears requesting, so a later call command can try again.
                runOnUiThread(() -> {
                    requesting = false;
                    if (!isFinishing())
                        Toast.makeText(this, "اتصال به تماس ممکن نشد؛ دوباره امتحان کن.",
                                Toast.LENGTH_LONG).show();
                });
            } finally {
                // Runs on the worker after the main-thread work has been posted.
                if (connection != null)
                    connection.disconnect();
            }
        }, "1727-call-ticket").start();
    }

    private void closeCall() {
        // Clearing this makes any ticket still in flight be discarded when it arrives.
        requesting = false;
        // leave() is issued only when a join was actually made.
        if (calling) {
            calling = false;
            leave();
        }
        if (call != null)
            call.setVisibility(View.GONE);
        // The page is told the call ended even when only a request was pending.
        notifyWeb(false);
    }

    @Override
    protected void onConferenceJoined(HashMap<String, Object> data) {
        super.onConferenceJoined(data);
        // The page hears that it is in a call only once the SDK reports the join, not when join
        // was issued.
        notifyWeb(true);
    }

    private void notifyWeb(boolean inCall) {
        // Events are sent only into site pages, never into any other URL the WebView holds.
        if (cinema != null && cinema.getUrl() != null
                && site(Uri.parse(cinema.getUrl())))
            cinema.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                    + "'cinema-native-call',{detail:" + inCall + "}))", null);
    }

    private void setTheater(boolean enabled) {
        theater = enabled;
        // Resets the call view to match calling. This undoes any hide done by the call command.
        if (call != null)
            call.setVisibility(calling ? View.VISIBLE : View.GONE);
        // From API 30 the insets controller is used; older versions use the system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getWindow().getInsetsController() != null) {
            WindowInsetsController controller =
                    getWindow().getInsetsController();
            if (enabled) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            } else
                controller.show(WindowInsets.Type.systemBars());
        } else
            getWindow().getDecorView().setSystemUiVisibility(enabled
                    ? View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    protected void onReadyToClose() {
        // The conference has ended on the SDK side, so there is nothing to leave. requesting is
        // left unchanged.
        calling = false;
        if (call != null)
            call.setVisibility(View.GONE);
        notifyWeb(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Super receives an empty Intent rather than the link. The link is handled only by entry()
        // and loaded in the WebView.
        super.onNewIntent(new Intent());
        setIntent(intent);
        if (cinema != null)
            cinema.loadUrl(entry(intent));
    }

    @Override
    public void onBackPressed() {
        if (theater) {
            setTheater(false);
            // Leaving theater also asks the page to return to its room view by clicking back-room,
            // if such an element exists.
            cinema.evaluateJavascript(
                    "document.getElementById('back-room')?.click()", null);
        } else if (calling) closeCall();
        else if (cinema.canGoBack()) cinema.goBack();
        else finish();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callEvents);
        // A pending microphone request is denied so the page still gets an answer.
        if (voicePermission != null)
        {
            voicePermission.deny();
            voicePermission = null;
        }
        super.onDestroy();
        // cinema is set only by initialize. If it is non-null, stack was created first.
        if (cinema != null) {
            stack.removeView(cinema);
            cinema.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int code, String[] permissions, int[] results) {
        // Matches the request code passed to requestPermissions above. Other codes go to the SDK.
        if (code == 1727) {
            if (voicePermission != null) {
                // An empty results array, as when the dialog is dismissed, leads to a denial.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED)
                    voicePermission.grant(new String[] {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    });
                else
                    voicePermission.deny();
                // Cleared after answering, so the next page request opens a fresh dialog.
                voicePermission = null;
            }
        } else
            super.onRequestPermissionsResult(code, permissions, results);
    }
}
