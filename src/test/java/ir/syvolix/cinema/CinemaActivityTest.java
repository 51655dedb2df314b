package ir.syvolix.cinema;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.InsetsController;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import site.TicketServer;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CinemaActivityTest {
    private static final String SITE = "https://meet.cinema.example";
    /**
     * 24 lowercase hex characters, the only room form TicketServer's path pattern accepts; the
     * room-links test shows the activity also rejects the uppercase form.
     */
    private static final String CODE = "0123456789abcdef01234567";
    private static final String ROOM = SITE + "/r/" + CODE;
    /**
     * Fragments of the event dispatched into the page, matched by told as substrings of the last
     * evaluated script, not as whole scripts.
     */
    private static final String CALL_TRUE = "'cinema-native-call',{detail:true}";
    private static final String CALL_FALSE = "'cinema-native-call',{detail:false}";

    private TicketServer tickets;
    /**
     * These six fields are set by launch and stay null until a test calls it.
     */
    private ActivityController<CinemaActivity> controller;
    private CinemaActivity activity;
    private WebView page;
    private ShadowWebView web;
    private View call;
    private View retry;
    // The conference's events and the screen-share intents, by action name.
    private final List<String> heard = new ArrayList<>();
    /**
     * Extras of the first broadcast heard; null if nothing was heard.
     */
    private Map<String, Object> joined;

    // The site's stand-in starts in each test, after Robolectric has set up the TLS provider.
    @Before
    public void start() throws Exception {
        // Session s1 now maps to the visitor Sara, so a session=s1 cookie gets a ticket named
        // Sara; rooms stay closed until a test opens one.
        tickets = new TicketServer();
        tickets.signIn("s1", "Sara");
        // Only these three actions are recorded, so the mute-setting intents and
        // AUDIO_MUTED_CHANGED never reach heard, which is why the controls test checks mic and
        // camera through the page's script instead.
        IntentFilter filter = new IntentFilter("org.jitsi.meet.CONFERENCE_JOINED");
        filter.addAction("org.jitsi.meet.READY_TO_CLOSE");
        filter.addAction("org.jitsi.meet.TOGGLE_SCREEN_SHARE");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // substring(15) strips the 15-character prefix org.jitsi.meet., so
                        // TOGGLE_SCREEN_SHARE with enabled=true is stored as "TOGGLE_SCREEN_SHARE
                        // true", and CONFERENCE_JOINED, which has no enabled extra, as just its
                        // name.
                        heard.add(intent.getAction().substring(15)
                                + (intent.hasExtra("enabled")
                                        ? " " + intent.getBooleanExtra("enabled", false) : ""));
                        // Only the first event is kept, which in these tests is the join, so later
                        // events cannot overwrite its url, token and displayName.
                        if (heard.size() == 1)
                            joined = new BroadcastEvent(intent).getData();
                    }
                }, filter);
    }

    @After
    public void stop() {
        // Shutting down each test's server frees port 443 for the next test's server.
        tickets.stop();
    }

    private void launch(String link) {
        // A null link gives a plain ACTION_MAIN intent with no data, as the launcher sends; setup
        // runs create, start and resume before the fields are read.
        controller = Robolectric.buildActivity(CinemaActivity.class, link == null
                ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                .setup();
        activity = controller.get();
        // The layout is read by position: the content frame's first child holds the WebView, the
        // call view and the retry button in that order, so reordering those views breaks every
        // test.
        ViewGroup stack = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        page = (WebView) stack.getChildAt(0);
        web = shadowOf(page);
        call = stack.getChildAt(1);
        retry = stack.getChildAt(2);
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Only the URL and the two flags vary; the request is never a redirect and is always a GET
        // with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // The page follows a link in its main frame, as the WebView asks its client: true cancels it.
    private boolean tap(String url, boolean gesture) {
        // Called directly rather than through a page load, so the WebView navigates nowhere; idle
        // then runs whatever the client posted to the main thread before the caller asserts.
        boolean cancelled = web.getWebViewClient()
                .shouldOverrideUrlLoading(page, request(url, true, gesture));
        idle();
        return cancelled;
    }

    private static void idle() {
        // Tasks queued on the main looper run only when it is idled here, so without this call
        // effects that the activity posts would not yet be visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the ticket's thread, then runs what it handed to the main thread.
    private static void settle() throws InterruptedException {
        // A thread that has already ended is no longer listed and is skipped. Joining must come
        // first: idling before the thread has posted its result would leave the ticket unhandled.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ("1727-call-ticket".equals(thread.getName()))
                thread.join();
        idle();
    }

    private void signedIn(String session) {
        // The cookie is set for the site's root so it goes with the ticket request; TicketServer
        // maps its session value to a visitor and answers 403 when the value is unknown, as with
        // signedIn("unknown").
        CookieManager.getInstance().setCookie(SITE + "/", "session=" + session);
    }

    private void joinCall() throws Exception {
        // Opens the room and signs in before the tap, which carries a gesture because the call
        // test shows a tap without one starts nothing.
        tickets.open(CODE);
        signedIn("s1");
        tap("cinema1727://call", true);
        settle();
    }

    private boolean told(String script) {
        // Only the most recent script counts, so a match followed by any other script fails;
        // String.valueOf turns "no script yet" into the text null instead of throwing.
        return String.valueOf(web.getLastEvaluatedJavascript()).contains(script);
    }

    /**
     * A PermissionRequest whose answer records what the activity decided: null while unanswered,
     * "granted" followed by the comma-joined resources, or "denied".
     */
    private static final class Ask extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        String answer;

        Ask(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] granted) { answer = "granted " + String.join(",", granted); }
        public void deny() { answer = "denied"; }
    }

    private Ask ask(String origin, String... resources) {
        Ask ask = new Ask(origin, resources);
        // Handed to the chrome client as the WebView would hand it; the activity may answer at
        // once or keep the request waiting for the system dialog.
        web.getWebChromeClient().onPermissionRequest(ask);
        return ask;
    }

    // The system dialog answers, through the activity's results as Android delivers them.
    private void answer(int... results) {
        // Takes the next intent the activity started for a result, which is the permission dialog,
        // and delivers its reply as Android would. With no results both arrays are empty, the form
        // Android uses for an interrupted request; with one result, RECORD_AUDIO is paired with
        // it.
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, results.length == 0
                                ? new String[0] : new String[] {Manifest.permission.RECORD_AUDIO})
                        .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private boolean barsShown() {
        // Nonzero only while at least one system-bar type is still requested visible, so hidden
        // bars read as false.
        return (((InsetsController) activity.getWindow().getInsetsController())
                .getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) != 0;
    }

    // 1. Start
    @Test
    public void launchShowsTheStartPage() {
        launch(null);
        // With no link the start page is the site's root, including the trailing slash.
        assertEquals(SITE + "/", web.getLastLoadedUrl());
        assertEquals(View.GONE, call.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
    }

    // 2. Room links
    @Test
    public void roomLinksOpenTheRoomAtLaunchAndWhileOpen() {
        // A browsable link on the cinema.example host must resolve to CinemaActivity through the
        // manifest, while the page it loads is on the meet host.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cinema.example/r/" + CODE))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(CinemaActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The query is dropped: the room loads as ROOM on SITE.
        launch("https://cinema.example/r/" + CODE + "?x=1");
        assertEquals(ROOM, web.getLastLoadedUrl());
        // A room link arriving while the activity is open replaces the page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/r/" + "a".repeat(24))));
        assertEquals(SITE + "/r/" + "a".repeat(24), web.getLastLoadedUrl());
        // An uppercase code, another host and plain http are each rejected. ROOM is loaded before
        // each one, so the assert proves the bad link reset the page to the start page rather than
        // leaving the previous URL; the link doubles as the assert message.
        for (String other : new String[] {SITE + "/r/" + CODE.toUpperCase(),
                "https://evil.example/r/" + CODE, "http://cinema.example/r/" + CODE}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ROOM)));
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
            assertEquals(other, SITE + "/", web.getLastLoadedUrl());
        }
    }

    // 3. Navigation
    @Test
    public void sitePagesLoadInPlaceAndAllElseIsCancelled() {
        launch(null);
        // False means the link loads in place; site pages need no gesture, and the explicit port
        // 443 counts as the same site.
        assertFalse(tap(SITE + "/films", false));
        assertFalse(tap("https://meet.cinema.example:443/films", false));
        // Another host, http, another port, a user part and the app's own scheme are each
        // cancelled.
        for (String url : new String[] {"https://cinema.example/", "http://meet.cinema.example/",
                "https://meet.cinema.example:8443/", "https://user@meet.cinema.example/",
                "cinema1727://invite"})
            assertTrue(url, tap(url, true));
        // Even the gesture-backed invite starts nothing on the start page, unlike on a room page
        // in the invite test.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A site link from a subframe is cancelled even with a gesture.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(
                page, request(SITE + "/films", false, true)));
    }

    // 4. Microphone
    @Test
    public void microphoneIsGrantedAtOnceWhileHeldElseByTheSystemDialog() {
        launch(ROOM);
        // The permission is not held yet, so the request waits for the system dialog, which is
        // started with request code 1727.
        Ask first = ask(SITE + "/", RESOURCE_AUDIO_CAPTURE);
        assertEquals(1727, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(first.answer);
        // The grant lists just the one audio resource.
        answer(PERMISSION_GRANTED);
        assertEquals("granted " + RESOURCE_AUDIO_CAPTURE, first.answer);
        // The dialog's grant did not change what the shadow application holds, so the next request
        // goes through the dialog again.
        Ask second = ask(SITE + "/", RESOURCE_AUDIO_CAPTURE);
        answer(PERMISSION_DENIED);
        assertEquals("denied", second.answer);
        Ask third = ask(SITE + "/", RESOURCE_AUDIO_CAPTURE);
        // Empty result arrays count as a denial.
        answer();
        assertEquals("denied", third.answer);
        // Once the app holds RECORD_AUDIO, the request is granted inside onPermissionRequest, with
        // no dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted " + RESOURCE_AUDIO_CAPTURE,
                ask(SITE + "/", RESOURCE_AUDIO_CAPTURE).answer);
    }

    @Test
    public void otherOriginsResourcesAndOlderRequestsAreDenied() {
        launch(ROOM);
        // A different origin is denied at once, and so is audio together with video, even from the
        // site.
        assertEquals("denied", ask("https://cinema.example/", RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("denied", ask(SITE + "/", RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);
        // A second request denies the first one still waiting, and only the newer one receives the
        // dialog's answer.
        Ask older = ask(SITE + "/", RESOURCE_AUDIO_CAPTURE);
        Ask newer = ask(SITE + "/", RESOURCE_AUDIO_CAPTURE);
        assertEquals("denied", older.answer);
        assertNull(newer.answer);
        answer(PERMISSION_GRANTED);
        assertEquals("granted " + RESOURCE_AUDIO_CAPTURE, newer.answer);
        Ask cancelled = ask(SITE + "/", RESOURCE_AUDIO_CAPTURE);
        // Cancelled by the page before the reply, the request gets no answer at all when the
        // result later arrives.
        web.getWebChromeClient().onPermissionRequestCanceled(cancelled);
        answer(PERMISSION_GRANTED);
        assertNull(cancelled.answer);
    }

    // 5. Call
    @Test
    public void callJoinsWithOneTicketThenTogglesTheCallView() throws Exception {
        launch(ROOM);
        tickets.open(CODE);
        signedIn("s1");
        // Without a gesture the call link starts nothing; the two gesture taps before settle share
        // one ticket request, as asked() equal to 1 at the end shows.
        tap("cinema1727://call", false);
        tap("cinema1727://call", true);
        tap("cinema1727://call", true);
        settle();
        // The conference URL is the rtc host plus the room code, and the token equals what
        // TicketServer signs for CODE and Sara, so the ticket's jwt reaches the conference
        // unchanged.
        assertEquals("https://rtc.cinema.example/" + CODE, joined.get("url"));
        assertEquals(tickets.jwt(CODE, "Sara"), joined.get("token"));
        assertEquals("Sara", joined.get("displayName"));
        assertEquals(View.VISIBLE, call.getVisibility());
        assertTrue(told(CALL_TRUE));
        // Once joined, further call taps only hide and show the call view and ask for no new
        // ticket.
        tap("cinema1727://call", true);
        assertEquals(View.GONE, call.getVisibility());
        tap("cinema1727://call", true);
        assertEquals(View.VISIBLE, call.getVisibility());
        assertEquals(1, tickets.asked());
    }

    @Test
    public void aFailedTicketShowsTheToastAndLetsTheUserTryAgain() throws Exception {
        launch(ROOM);
        signedIn("s1");
        // The room is not open, so the ticket request gets 404 and the failure toast appears.
        tap("cinema1727://call", true);
        settle();
        assertEquals("اتصال به تماس ممکن نشد؛ دوباره امتحان کن.", ShadowToast.getTextOfLatestToast());
        tickets.open(CODE);
        // Now the room is open but the session is unknown, which gives 403 and a second toast.
        signedIn("unknown");
        tap("cinema1727://call", true);
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
        // Each failure lets the next tap ask again, so this third request succeeds.
        joinCall();
        assertEquals(View.VISIBLE, call.getVisibility());
        assertEquals(3, tickets.asked());
    }

    @Test
    public void aTicketForAPageLeftBehindIsDropped() throws Exception {
        launch(ROOM);
        tickets.open(CODE);
        signedIn("s1");
        tap("cinema1727://call", true);
        // The page moves on while the ticket is still being fetched; when settle runs the result
        // it is dropped, with no call view and no conference event.
        page.loadUrl(SITE + "/films");
        settle();
        assertEquals(View.GONE, call.getVisibility());
        assertTrue(heard.isEmpty());
    }

    // 6. Hang up
    @Test
    public void hangupLeavesTheConferenceAndTellsThePage() throws Exception {
        launch(ROOM);
        joinCall();
        // Hangup ends the conference, heard as READY_TO_CLOSE after the join, hides the call view
        // and tells the page the call is off.
        tap("cinema1727://hangup", true);
        assertEquals(List.of("CONFERENCE_JOINED", "READY_TO_CLOSE"), heard);
        assertEquals(View.GONE, call.getVisibility());
        assertTrue(told(CALL_FALSE));
    }

    // 7 and 8. Call controls and call state in the page
    @Test
    public void controlsAndConferenceEventsReachThePage() throws Exception {
        launch(ROOM);
        // Before joining, controls and share are ignored and no script reaches the page.
        tap("cinema1727://control/mic/on", true);
        tap("cinema1727://share", true);
        assertNull(web.getLastEvaluatedJavascript());
        joinCall();
        // After joining, each control is passed into the page as a detail holding the control's
        // name and state.
        tap("cinema1727://control/mic/on", true);
        assertTrue(told("{detail:{mic:true}}"));
        tap("cinema1727://control/camera/off", true);
        assertTrue(told("{detail:{camera:false}}"));
        tap("cinema1727://control/screen/on", true);
        assertTrue(told("{detail:{screen:true}}"));
        // Screen on and stop-share reach the conference as TOGGLE_SCREEN_SHARE true and false; the
        // mic and camera intents are absent from heard because start's filter leaves them out.
        tap("cinema1727://stop-share", true);
        assertEquals(List.of("CONFERENCE_JOINED", "TOGGLE_SCREEN_SHARE true",
                "TOGGLE_SCREEN_SHARE false"), heard);
        // The conference closing on its own hides the call view and tells the page, yet the
        // activity stays open even though JitsiMeetActivity's own onReadyToClose would finish it.
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("org.jitsi.meet.READY_TO_CLOSE"));
        idle();
        assertEquals(View.GONE, call.getVisibility());
        assertTrue(told(CALL_FALSE));
        assertFalse(activity.isFinishing());
    }

    // 9. Theater
    @Test
    public void theaterHidesAndShowsTheSystemBars() {
        launch(ROOM);
        // Theater links take effect without a gesture.
        tap("cinema1727://theater/on", false);
        assertFalse(barsShown());
        tap("cinema1727://theater/off", false);
        assertTrue(barsShown());
        tap("cinema1727://theater/on", false);
        // Starting another page leaves theater and brings the bars back.
        web.getWebViewClient().onPageStarted(page, SITE + "/films", null);
        assertTrue(barsShown());
    }

    // 10. Invite
    @Test
    public void inviteSharesTheRoomLink() {
        launch(ROOM);
        // Without a gesture nothing is shared.
        tap("cinema1727://invite", false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap("cinema1727://invite", true);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose text is the room link.
        assertEquals(ROOM, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    // 11. Page loads
    @Test
    public void aMainFrameErrorShowsRetryWhichReloadsTheFailedPage() {
        launch(null);
        WebViewClient client = web.getWebViewClient();
        // onPageStarted records ROOM as the page being loaded; an error for a script on it is a
        // subresource error and leaves retry hidden.
        client.onPageStarted(page, ROOM, null);
        client.onReceivedError(page, request(SITE + "/app.js", false, false), null);
        assertEquals(View.GONE, retry.getVisibility());
        // Only a main-frame error shows retry.
        client.onReceivedError(page, request(ROOM, true, false), null);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Another page is loaded before the click, so the assert proves retry reloads the page
        // that failed rather than the current one.
        page.loadUrl(SITE + "/");
        retry.performClick();
        assertEquals(ROOM, web.getLastLoadedUrl());
    }

    @Test
    public void aDifferentPageEndsTheCallButTheSameOneKeepsIt() throws Exception {
        launch(ROOM);
        joinCall();
        // A page start for the same URL, as on a reload, keeps the call.
        web.getWebViewClient().onPageStarted(page, ROOM, null);
        assertEquals(View.VISIBLE, call.getVisibility());
        web.getWebViewClient().onPageStarted(page, SITE + "/films", null);
        // idle lets the READY_TO_CLOSE broadcast from leaving be delivered before heard is
        // checked.
        idle();
        assertEquals(View.GONE, call.getVisibility());
        assertEquals(List.of("CONFERENCE_JOINED", "READY_TO_CLOSE"), heard);
    }

    // 12. Back
    @Test
    public void backLeavesTheaterThenTheCallThenGoesBackThenCloses() throws Exception {
        launch(ROOM);
        joinCall();
        tap("cinema1727://theater/on", false);
        // The first back leaves theater, showing the bars, and runs a script in the page that
        // looks up back-room, while the call view stays shown.
        activity.onBackPressed();
        assertTrue(barsShown());
        assertTrue(told("getElementById('back-room')"));
        assertEquals(View.VISIBLE, call.getVisibility());
        // The second back hides the call view.
        activity.onBackPressed();
        assertEquals(View.GONE, call.getVisibility());
        web.setCanGoBack(true);
        // While the WebView has history, back goes back in it and the activity stays open; once
        // there is none, back finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // 13. Close
    @Test
    public void closingDeniesTheWaitingRequestAndDestroysThePage() {
        launch(ROOM);
        Ask waiting = ask(SITE + "/", RESOURCE_AUDIO_CAPTURE);
        // Destroying the activity denies the microphone request still waiting for the dialog and
        // destroys the WebView.
        controller.pause().stop().destroy();
        assertEquals("denied", waiting.answer);
        assertTrue(web.wasDestroyCalled());
        // A conference event sent after destroy must not reach the page, so no script is
        // evaluated.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("org.jitsi.meet.AUDIO_MUTED_CHANGED").putExtra("muted", false));
        idle();
        assertNull(web.getLastEvaluatedJavascript());
    }
}
