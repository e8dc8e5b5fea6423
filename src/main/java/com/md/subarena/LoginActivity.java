/*
 * Signs a user into the portal: the typed or saved username and password are posted as a form to
 * the portal's /login/ page on a worker thread, and the Set-Cookie headers of the reply are
 * gathered. A reply carrying a cookie that contains "session" counts as success. On success the
 * credentials are kept in the private "credentials" preferences, and the cookies are handed to
 * MainActivity, which then replaces this screen. The fingerprint button only replays those kept
 * credentials after a biometric check. A null cookie list means the request itself failed, an
 * empty or session-less list means the portal refused the sign-in, and each outcome ends in a
 * toast.
 */
package com.md.subarena;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity {

    private EditText usernameEditText;
    private EditText passwordEditText;
    private ProgressBar progressBar;
    /**
     * Private preferences file "credentials". onLoginAnswered writes its "username" and "password"
     * keys after a sign-in that got a session cookie, and showFingerprintPrompt reads them back.
     */
    private SharedPreferences credentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        progressBar = findViewById(R.id.progressBar);
        credentials = getSharedPreferences("credentials", MODE_PRIVATE);

        findViewById(R.id.loginButton).setOnClickListener(v -> {
            // The username is trimmed but the password is taken as typed. So a username of only
            // spaces counts as empty, while spaces in a password are sent.
            String username = usernameEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString();
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
            } else {
                login(username, password);
            }
        });
        findViewById(R.id.fingerprintButton).setOnClickListener(v -> showFingerprintPrompt());
        findViewById(R.id.forgotPasswordText).setOnClickListener(v ->
                Toast.makeText(this, R.string.forgot_password_coming_soon, Toast.LENGTH_SHORT).show());
        findViewById(R.id.signUpText).setOnClickListener(v -> {
            // Sign-up opens the portal page in MainActivity through the "url" extra, with no
            // cookies extra.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", "https://vtu-portal.example/signup");
            startActivity(intent);
        });
    }

    // Fingerprint sign-in uses the credentials kept by the last successful sign-in
    private void showFingerprintPrompt() {
        // Both values are read before the prompt and captured by the callback, so a success
        // replays exactly what was stored.
        String username = credentials.getString("username", null);
        String password = credentials.getString("password", null);
        if (username == null || password == null) {
            Toast.makeText(this, R.string.no_saved_credentials, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only success is handled; failed or cancelled checks fall to the callback's empty
        // defaults and leave the screen as it is.
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        login(username, password);
                    }
                });
        // The negative button text is required: the builder refuses to build a prompt that allows
        // no device credential and has no negative button.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.login_fingerprint_title))
                .setSubtitle(getString(R.string.login_fingerprint_subtitle))
                .setNegativeButtonText(getString(R.string.use_password))
                .build());
    }

    // Sign in on a background thread; the answer comes back on the UI thread
    private void login(String username, String password) {
        // Shown before the thread starts so it is visible at once; onLoginAnswered hides it on
        // every outcome.
        progressBar.setVisibility(View.VISIBLE);
        // Network calls on the main thread throw on Android, so the request runs on a plain
        // thread.
        new Thread(() -> {
            ArrayList<String> cookies;
            try {
                cookies = postCredentials(username, password);
            } catch (IOException e) {
                cookies = null; // The portal could not be reached
            }
            // A second, effectively final variable is needed because the lambda below can only
            // capture such locals, and cookies is assigned in two branches.
            ArrayList<String> answer = cookies;
            // Views, toasts and activity starts must happen on the UI thread, hence the hand-off.
            runOnUiThread(() -> onLoginAnswered(answer, username, password));
        }).start();
    }

    // Post the credentials to the portal's login page and collect the cookies it sets
    private ArrayList<String> postCredentials(String username, String password) throws IOException {
        // Read on every call, so a changed property takes effect on the next sign-in; tests point
        // it at a local server.
        String portal = System.getProperty("portal.url", "https://vtu-portal.example");
        HttpURLConnection connection = (HttpURLConnection) new URL(portal + "/login/").openConnection();
        // Redirects are not followed so the headers read below belong to the login reply itself. A
        // 302 carrying the cookie would otherwise be replaced by the headers of the page it
        // redirects to.
        connection.setInstanceFollowRedirects(false);
        // Asking for output turns the default GET into a POST once the body is written.
        connection.setDoOutput(true);
        // Form-encoded so characters such as & or = in a value cannot split the fields; "a&b" is
        // sent as "a%26b".
        String form = "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The status is ignored. This call sends the request and waits for the reply so the
        // headers exist, and both a 200 with the form and a 302 go on to the cookie scan.
        connection.getResponseCode();
        ArrayList<String> cookies = new ArrayList<>();
        // Index 0 is the status line, whose key is null, so the scan starts at 1 and ends at the
        // first index with no header. Every Set-Cookie header is kept separately, in order.
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
                cookies.add(connection.getHeaderField(i));
            }
        }
        connection.disconnect();
        return cookies;
    }

    private void onLoginAnswered(ArrayList<String> cookies, String username, String password) {
        progressBar.setVisibility(View.GONE);
        // Null comes only from the IOException path in login.
        if (cookies == null) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (cookies.stream().anyMatch(cookie -> cookie.contains("session"))) {
            // This is the only write to these keys and it happens after a session cookie, so the
            // fingerprint path never replays credentials that got none.
            credentials.edit().putString("username", username).putString("password", password).apply();
            Toast.makeText(this, R.string.login_successful, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity receives the raw Set-Cookie lines, attributes included.
            intent.putStringArrayListExtra("cookies", cookies);
            startActivity(intent);
            // Finishing removes the sign-in screen from the back stack, so Back from MainActivity
            // doesn't return here.
            finish();
        } else {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
