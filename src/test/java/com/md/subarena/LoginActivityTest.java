/*
 * Robolectric tests that drive LoginActivity through its buttons against a local HTTP server from
 * PortalStub that accepts only alice with password secret. Before each test the server starts on a
 * free port and the portal.url property points postCredentials at it; after each test both are
 * undone. Because sign-in runs on a real background thread, signIn clicks the button and
 * awaitAnswer then polls the main looper until a new toast appears. Every outcome of
 * onLoginAnswered shows such a toast.
 */
package com.md.subarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private HttpServer portal;
    private Activity activity;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port; only the account alice:secret is accepted.
        portal = PortalStub.start(0, "alice:secret");
        // postCredentials reads this property on each call, so every sign-in in these tests
        // reaches the local server.
        System.setProperty("portal.url", "http://localhost:" + portal.getAddress().getPort());
        // Start the manifest's launcher, as Android does
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launch intent, so every test also relies on
        // the launcher being the sign-in screen with these views.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the click listeners are wired before any test
        // clicks.
        activity = Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @After
    public void stopPortal() {
        portal.stop(0);
        // Cleared so the property can't leak into other test classes in the same JVM.
        System.clearProperty("portal.url");
    }

    private void signIn(String username, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        // Checked straight after the click. login shows the bar before starting its thread, and no
        // reply can have been handled because the main looper has not run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        awaitAnswer();
    }

    /** Every answer ends in a toast. */
    private void awaitAnswer() throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        // Up to 200 rounds of 25 ms, about 5 seconds. Idling the main looper runs the
        // runOnUiThread task posted by the worker, and the loop stops as soon as the toast count
        // rises. If no toast comes, the bar is still visible and the next assertion fails.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertToast(int id) {
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInOpensPortalWithSessionCookies() throws Exception {
        signIn("alice", "secret");
        assertToast(R.string.login_successful);
        Intent next = nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Building MainActivity from the intent must store the session cookie for the portal
        // address, which the CookieManager lookup below checks.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // The local server sets one cookie, "sessionid=<uuid>; Path=/; HttpOnly", so the part
        // before the first ';' is its name and value.
        String sessionCookie = next.getStringArrayListExtra("cookies").get(0).split(";")[0];
        assertTrue(sessionCookie.startsWith("sessionid="));
        assertEquals(sessionCookie, CookieManager.getInstance().getCookie("https://vtu-portal.example"));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        // A wrong password gets the form page and no cookie, so the list is empty and the failure
        // toast shows.
        signIn("alice", "wrong");
        assertToast(R.string.login_failed);
        assertNull(nextActivity());
    }

    @Test
    public void unreachablePortalGivesNetworkError() throws Exception {
        // With the server stopped the connection is refused, postCredentials throws, and the null
        // list gives the network-error toast.
        portal.stop(0);
        signIn("alice", "secret");
        assertToast(R.string.network_error);
    }

    @Test
    public void emptyFieldMakesNoRequest() {
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText("alice");
        // No password, so the click returns at once with a toast and starts no thread; there is
        // nothing to wait for.
        activity.findViewById(R.id.loginButton).performClick();
        assertToast(R.string.fill_all_fields);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void fingerprintSignsInWithKeptCredentials() throws Exception {
        // Each test begins with empty preferences, so there is nothing to replay and no prompt is
        // made.
        activity.findViewById(R.id.fingerprintButton).performClick();
        assertToast(R.string.no_saved_credentials);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        signIn("alice", "secret");
        // Takes this sign-in's MainActivity start off the queue, so the check at the end sees only
        // the one from the fingerprint path.
        nextActivity();
        // A fresh LoginActivity shares the application's preferences and so finds the credentials
        // just saved.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.fingerprintButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Fires onAuthenticationSucceeded, which runs login on a thread just like a button
        // sign-in.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitAnswer();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordIsComingSoon() {
        activity.findViewById(R.id.forgotPasswordText).performClick();
        assertToast(R.string.forgot_password_coming_soon);
    }

    @Test
    public void signUpOpensPortalSignUpPage() {
        activity.findViewById(R.id.signUpText).performClick();
        Intent next = nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://vtu-portal.example/signup", next.getStringExtra("url"));
    }
}
