/*
 * Robolectric tests that pin down MainActivity's behaviour through its WebView and widgets. start
 * builds the activity from an Intent with a "cookies" list and an optional "url". The helpers then
 * play the WebView's part by calling its WebViewClient callbacks directly and reading back what
 * ShadowWebView recorded: loaded URLs, evaluated JavaScript, reloads and back steps. Clicks,
 * dialogs and delayed hides are posted rather than run at once, so the tests advance the main
 * looper by hand with idle. Members with no public hook, such as SwipeRefreshLayout's listener
 * field and the page's JavaScript bridge, are reached by reflection.
 */
package com.md.subarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests expect MainActivity to use this address for cookies, menu pages and the /profile
     * fallback.
     */
    private static final String PORTAL = "https://vtu-portal.example";

    private MainActivity activity;
    private WebView webView;

    private ShadowWebView start(String url, String... cookies) {
        // The cookies extra is always set, as an empty list when none are given. url is added only
        // when non-null, so start(null) shows the activity's default page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putStringArrayListExtra("cookies", new ArrayList<>(Arrays.asList(cookies)));
        if (url != null) intent.putExtra("url", url);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        return shadowOf(webView);
    }

    /** Plays the page's part: the WebView reports a finished page. */
    private void pageFinished(String url) {
        // Called on the client MainActivity installed; the shadow WebView loads nothing itself, so
        // this is the only way onPageFinished runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private boolean linkClicked(String url) {
        // True means the client took the URL over and the WebView must not load it; false lets the
        // load go ahead.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void idle(long millis) {
        // idleFor moves the looper clock forward and runs posts due within that time. idle(0) runs
        // only what is due now, such as a posted dialog show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertWentToLogin() {
        Intent next = nextActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Flags are compared exactly, so going to login must clear the task and carry no other
        // flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    private int spinnerTint() {
        return ((ProgressBar) view(R.id.logoutProgressBar)).getIndeterminateTintList().getDefaultColor();
    }

    private void showLogoutDialogFromPage() throws Exception {
        // AndroidLogout is the name the injected page script calls, as
        // finishedPageTintsMenuAndInjectsLogoutListener checks. getMethod finds only public
        // methods, and setAccessible lets the call pass even if the bridge's class is not public.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidLogout");
        Method method = bridge.getClass().getMethod("onShowLogoutDialog");
        method.setAccessible(true);
        method.invoke(bridge);
        // Runs what the bridge call posted to the main thread, which is where the dialog appears.
        idle(0);
    }

    @Test
    public void opensRequestedPageWithSessionCookiesAndSpinnerUntilFinished() {
        ShadowWebView web = start(PORTAL + "/data_Create", "sessionid=abc");
        // Cookies from the intent are stored for the portal address during setup.
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).contains("sessionid=abc"));
        assertEquals(PORTAL + "/data_Create", web.getLastLoadedUrl());
        // The spinner stays visible until the page reports itself finished.
        assertEquals(View.VISIBLE, view(R.id.logoutProgressBar).getVisibility());
        pageFinished(PORTAL + "/data_Create");
        assertEquals(View.GONE, view(R.id.logoutProgressBar).getVisibility());
    }

    @Test
    public void urlThatIsNotAnHttpsPortalUrlOpensProfile() {
        // Only an https address on the portal host is loaded as given. Plain http on that host and
        // https on another host both fall back to /profile.
        assertEquals(PORTAL + "/profile", start("http://vtu-portal.example/data_Create").getLastLoadedUrl());
        assertEquals(PORTAL + "/profile", start("https://elsewhere.example/").getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        ShadowWebView web = start(null, "sessionid=abc");
        // SwipeRefreshLayout keeps its refresh listener in the field mListener. Reading it by
        // reflection fires the refresh without a swipe gesture, and exactly one reload is
        // expected.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipeRefreshLayout))).onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void menuButtonsLoadTheirPagesWithSpinner() {
        ShadowWebView web = start(PORTAL + "/data_Create", "sessionid=abc");
        pageFinished(PORTAL + "/data_Create");
        view(R.id.homeButton).performClick();
        assertEquals(PORTAL + "/profile", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.logoutProgressBar).getVisibility());
        // The home button tints the spinner primary_blue; the airtime button tints it white.
        assertEquals(ContextCompat.getColor(activity, R.color.primary_blue), spinnerTint());
        // The spinner is hidden by a delayed post here rather than by a page finish, and 1200 ms
        // of looper time is enough for it to run.
        idle(1200);
        assertEquals(View.GONE, view(R.id.logoutProgressBar).getVisibility());

        view(R.id.buyAirtimeButton).performClick();
        assertEquals(PORTAL + "/AirtimeTopupCreate", web.getLastLoadedUrl());
        assertEquals(Color.WHITE, spinnerTint());
        view(R.id.buyDataButton).performClick();
        assertEquals(PORTAL + "/data_Create", web.getLastLoadedUrl());
        view(R.id.electricityButton).performClick();
        assertEquals(PORTAL + "/billpayment", web.getLastLoadedUrl());
        view(R.id.moreButton).performClick();
        // More loads no URL; it clicks the page's own navbar toggler by script.
        assertTrue(web.getLastEvaluatedJavascript().contains(".navbar-toggler-icon').click()"));
    }

    @Test
    public void menuButtonWithoutSessionCookieGoesToLogin() {
        // Only a csrftoken cookie and no session cookie: the button loads nothing, the start page
        // stays the last one loaded, and the activity goes to login.
        ShadowWebView web = start(null, "csrftoken=x");
        view(R.id.buyDataButton).performClick();
        assertEquals(PORTAL + "/profile", web.getLastLoadedUrl());
        assertWentToLogin();
    }

    @Test
    public void touchingMenuButtonToastsItsTitle() {
        start(null);
        // The arguments are downTime, eventTime, action, x, y and metaState. A bare touch-down,
        // with no click, is enough for the title toast.
        view(R.id.electricityButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Electricity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPageTintsMenuAndInjectsLogoutListener() {
        ShadowWebView web = start(null);
        pageFinished(PORTAL + "/accounts/login/");
        // After the login page finishes, the menu is tinted bottom_menu_blue and the script
        // calling the AndroidLogout bridge is injected. On /profile the tint is
        // bottom_menu_purple.
        int tint = view(R.id.bottomMenu).getBackgroundTintList().getDefaultColor();
        assertEquals(ContextCompat.getColor(activity, R.color.bottom_menu_blue), tint);
        assertTrue(web.getLastEvaluatedJavascript().contains("window.AndroidLogout.onShowLogoutDialog()"));
        pageFinished(PORTAL + "/profile");
        tint = view(R.id.bottomMenu).getBackgroundTintList().getDefaultColor();
        assertEquals(ContextCompat.getColor(activity, R.color.bottom_menu_purple), tint);
    }

    @Test
    public void fundWalletButtonShowsOnlyWhileScrollingDownAProfilePage() {
        ShadowWebView web = start(null);
        View button = view(R.id.floatingFundWalletButton);
        pageFinished(PORTAL + "/profile");
        // Scrolling down from 0 to 300 on /profile shows the button, and scrolling back up to 200
        // hides it. On /data_Create even a scroll down to 600 keeps it hidden.
        webView.scrollTo(0, 300);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The button's click runs script that looks up the page's .btn.btn-warning element.
        assertTrue(web.getLastEvaluatedJavascript().contains("document.querySelector('.btn.btn-warning')"));
        webView.scrollTo(0, 200);
        assertEquals(View.GONE, button.getVisibility());

        pageFinished(PORTAL + "/data_Create");
        webView.scrollTo(0, 600);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void logoutLinkAsksThenClicksLogoutAndGoesToLogin() {
        ShadowWebView web = start(null, "sessionid=abc");
        // The first tap on the logout link is held back (true) so the confirm dialog can ask
        // first.
        assertTrue(linkClicked(PORTAL + "/logout/"));
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Yes runs script that finds the page's logout link and clicks it, and that second
        // navigation to /logout/ is let through (false).
        assertTrue(web.getLastEvaluatedJavascript().contains("links[i].href.includes('logout')"));
        assertFalse(linkClicked(PORTAL + "/logout/"));
        // Completing the script's callback starts the switch to login. After 1200 ms the spinner
        // is hidden and LoginActivity has been started on a cleared task.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        idle(1200);
        assertEquals(View.GONE, view(R.id.logoutProgressBar).getVisibility());
        assertWentToLogin();
    }

    @Test
    public void logoutDialogOpensOnceAndAgainAfterNoOrCancel() throws Exception {
        start(null, "sessionid=abc");
        showLogoutDialogFromPage();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // A logout tap while the dialog is open is still held back but opens no second dialog.
        assertTrue(linkClicked(PORTAL + "/logout/"));
        idle(0);
        assertEquals(first, ShadowDialog.getLatestDialog());

        ((AlertDialog) first).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        showLogoutDialogFromPage();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.cancel();
        idle(0);
        showLogoutDialogFromPage();
        assertTrue(ShadowDialog.getLatestDialog() != second);
        assertNull(nextActivity());
    }

    @Test
    public void whatsAppLinkOpensOutsideThroughChooserElseToasts() {
        start(null);
        // The link is held back and handed to a chooser wrapping an intent whose data is the link
        // itself.
        assertTrue(linkClicked("https://wa.me/2348000000000"));
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://wa.me/2348000000000", target.getDataString());
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents
        // nothing can handle. The activity turns that into the toast for chat.whatsapp.com links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(linkClicked("https://chat.whatsapp.com/abc"));
        assertEquals("No WhatsApp app found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryElseAsksToExit() {
        ShadowWebView web = start(null);
        // With history, Back steps the WebView back once. Without it, Back asks through a dialog,
        // and Yes finishes the activity.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
