/*
 * Hosts the portal's pages in a WebView inside a native shell that adds a bottom menu,
 * pull-to-refresh, a floating wallet button and a shared spinner. onCreate restores any session
 * cookies passed in by the launching intent, wires up the WebViewClient, scroll listener, menu
 * buttons and a JavaScript bridge, and then loads a portal URL. Page loads, scrolling and taps all
 * share three flags. isOnProfilePage decides whether scrolling can reveal the floating button,
 * showLogoutDialogNext allows only one logout confirmation at a time, and loggingOut lets
 * logout()'s own click on the logout link through. Menu actions first check for a session cookie;
 * without one, the user is sent to LoginActivity in a cleared task.
 */
package com.md.subarena;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout bottomMenu;
    private ImageButton floatingFundWalletButton;
    private ProgressBar logoutProgressBar;

    /**
     * Set on every onPageFinished from whether the finished URL contains "/profile", and read by
     * the scroll listener.
     */
    private boolean isOnProfilePage = false;

    /**
     * Gate shared by both logout-dialog paths. It is cleared when a dialog opens and set back only
     * by "No" or cancel, so a second trigger while a dialog is showing is ignored; after "Yes" it
     * stays false.
     */
    private boolean showLogoutDialogNext = true;

    /**
     * Set by logout() and never cleared. While it is true, shouldOverrideUrlLoading no longer
     * intercepts "/logout/" URLs, so they load in the WebView.
     */
    private boolean loggingOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_main);

        // Initialize views
        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        bottomMenu = findViewById(R.id.bottomMenu);
        floatingFundWalletButton = findViewById(R.id.floatingFundWalletButton);
        logoutProgressBar = findViewById(R.id.logoutProgressBar);

        // Show spinner at startup
        if (logoutProgressBar != null) {
            // Stays visible until the first onPageFinished hides it.
            logoutProgressBar.setVisibility(View.VISIBLE);
        }

        // --- Restore cookies for session ---
        ArrayList<String> cookies = getIntent().getStringArrayListExtra("cookies");
        // Each cookie string is set against the portal origin before the first loadUrl, so the
        // first request carries the session; flush() persists them.
        if (cookies != null && !cookies.isEmpty()) {
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : cookies) {
                cookieManager.setCookie("https://vtu-portal.example", cookie);
            }
            cookieManager.flush();
        }

        // Setup pull-to-refresh
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());

        // WebViewClient to handle navigation and show progress
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Once logout() runs, its click on the logout link is let through to the portal.
                if (url != null && url.contains("/logout/") && !loggingOut) {
                    // Returning true below cancels the navigation. Only "Yes" goes on to logout(),
                    // which clicks the link again with loggingOut set, so that second navigation
                    // skips this branch.
                    runOnUiThread(() -> {
                        if (!showLogoutDialogNext) return;
                        showLogoutDialogNext = false;
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Logout")
                                .setMessage("Are you sure you want to logout?")
                                .setPositiveButton("Yes", (d, which) -> logout())
                                .setNegativeButton("No", (d, which) -> showLogoutDialogNext = true)
                                .setOnCancelListener(d -> showLogoutDialogNext = true)
                                .show();
                    });
                    return true;
                }
                // These links are handed to an external app through a chooser; any exception from
                // starting it becomes a toast. Either way the method returns true, so the WebView
                // never loads them.
                if (url != null && (url.startsWith("https://wa.me/") || url.contains("whatsapp.com"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    Intent chooser = Intent.createChooser(intent, "Open with");
                    startActivity(chooser);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "No WhatsApp app found.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
                // Every other URL, portal or not, loads inside the WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the pull-to-refresh animation once the reload finishes.
                swipeRefreshLayout.setRefreshing(false);
                updateBottomMenuColor(url);
                // Called with a non-null url here; a URL such as ".../profile/edit" also counts as
                // the profile page.
                isOnProfilePage = url.contains("/profile");
                if (!isOnProfilePage) {
                    floatingFundWalletButton.setVisibility(View.GONE);
                }
                updateFloatingButtonVisibility(url);

                if (logoutProgressBar != null) {
                    logoutProgressBar.setVisibility(View.GONE);
                    // Retinted blue after hiding, so the spinner shown by logout() is blue;
                    // showMenuLoader sets its own tint.
                    logoutProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.primary_blue)));
                }

                // Inject JS to listen for logout clicks
                String js = "document.querySelector('.icon-options-vertical') && document.querySelector('.icon-options-vertical').addEventListener('click', function() { window.AndroidLogout.onShowLogoutDialog(); });";
                // Runs after every load, so each new document gets its own listener. If an element
                // with class icon-options-vertical exists, clicking it calls the AndroidLogout
                // bridge registered at the end of onCreate. The null callback discards the
                // script's result.
                view.evaluateJavascript(js, null);
            }
        });

        // Scroll listener for profile page to show floating button
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The button shows only on the profile page, while scrolling down and past 100 px.
                // For example, scrolling from 90 to 120 shows it, from 120 to 110 hides it, and
                // any scroll on other pages hides it.
                if (isOnProfilePage && scrollY > oldScrollY && scrollY > 100) {
                    floatingFundWalletButton.setVisibility(View.VISIBLE);
                } else {
                    floatingFundWalletButton.setVisibility(View.GONE);
                }
            }
        });

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Load the requested page, or the profile page if none was given
        String url = getIntent().getStringExtra("url");
        // Only an https URL whose host is the portal is accepted from the intent; an http link or
        // another host falls back to the profile page.
        if (url == null || url.isEmpty() || !isPortalUrl(url)) {
            url = "https://vtu-portal.example/profile"; // Default to profile page
        }
        webView.loadUrl(url);

        // Initialize bottom menu buttons
        LinearLayout homeButton = findViewById(R.id.homeButton);
        LinearLayout buyAirtimeButton = findViewById(R.id.buyAirtimeButton);
        LinearLayout buyDataButton = findViewById(R.id.buyDataButton);
        LinearLayout electricityButton = findViewById(R.id.electricityButton);
        LinearLayout moreButton = findViewById(R.id.moreButton);

        // Bottom menu button listeners: show spinner, then content
        homeButton.setOnClickListener(v -> {
            // Each menu button follows this pattern: check the cookie, show the spinner, load the
            // page; without a session cookie this screen is replaced by LoginActivity.
            if (isSessionValid()) {
                showMenuLoader();
                webView.loadUrl("https://vtu-portal.example/profile");
            } else {
                redirectToAppLogin();
            }
        });
        buyAirtimeButton.setOnClickListener(v -> {
            if (isSessionValid()) {
                showMenuLoader();
                webView.loadUrl("https://vtu-portal.example/AirtimeTopupCreate");
            } else {
                redirectToAppLogin();
            }
        });
        buyDataButton.setOnClickListener(v -> {
            if (isSessionValid()) {
                showMenuLoader();
                webView.loadUrl("https://vtu-portal.example/data_Create");
            } else {
                redirectToAppLogin();
            }
        });
        electricityButton.setOnClickListener(v -> {
            if (isSessionValid()) {
                showMenuLoader();
                webView.loadUrl("https://vtu-portal.example/billpayment");
            } else {
                redirectToAppLogin();
            }
        });
        moreButton.setOnClickListener(v -> {
            if (isSessionValid()) {
                // Opens the page's own navigation menu by clicking its toggler icon rather than
                // loading a URL, so no spinner is shown.
                String javascript = "document.querySelector('.navbar-toggler-icon').click();";
                webView.evaluateJavascript(javascript, null);
            } else {
                redirectToAppLogin();
            }
        });

        // Floating fund wallet button (profile page only)
        floatingFundWalletButton.setOnClickListener(v -> {
            // The guard makes the script do nothing when the page has no .btn.btn-warning element.
            // Unlike the menu buttons, there is no session check here.
            String javascript = "var btn = document.querySelector('.btn.btn-warning'); if(btn){btn.click();}";
            webView.evaluateJavascript(javascript, null);
        });

        // Show the button title as a toast when touched
        addTouchListeners(homeButton, "Home");
        addTouchListeners(buyAirtimeButton, "Buy Airtime");
        addTouchListeners(buyDataButton, "Buy Data");
        addTouchListeners(electricityButton, "Electricity");
        addTouchListeners(moreButton, "More");

        // JavaScript interface to show logout dialog from WebView
        webView.addJavascriptInterface(new Object() {
            // Bridge calls arrive on a WebView background thread, so the dialog is built via
            // runOnUiThread. The same showLogoutDialogNext gate as the navigation path keeps the
            // two triggers from opening two dialogs.
            @JavascriptInterface
            public void onShowLogoutDialog() {
                runOnUiThread(() -> {
                    if (!showLogoutDialogNext) return;
                    showLogoutDialogNext = false;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Logout")
                            .setMessage("Are you sure you want to logout?")
                            .setPositiveButton("Yes", (d, which) -> logout())
                            .setNegativeButton("No", (d, which) -> showLogoutDialogNext = true)
                            .setOnCancelListener(d -> showLogoutDialogNext = true)
                            .show();
                });
            }
        }, "AndroidLogout");
    }

    /**
     * Returning false leaves the touch unconsumed, so the click listeners set earlier still fire.
     * The toast appears on each press-down, and the UP and CANCEL cases do nothing.
     */
    private void addTouchListeners(LinearLayout button, String title) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Toast.makeText(MainActivity.this, title, Toast.LENGTH_SHORT).show();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                return false;
            }
        });
    }

    private void updateBottomMenuColor(String url) {
        // A URL containing "login", "auth" or "signin" anywhere, even in its query string, gets
        // the blue tint; all others get purple.
        if (url.contains("login") || url.contains("auth") || url.contains("signin")) {
            int blueColor = ContextCompat.getColor(this, R.color.bottom_menu_blue);
            bottomMenu.setBackgroundTintList(ColorStateList.valueOf(blueColor));
        } else {
            int purpleColor = ContextCompat.getColor(this, R.color.bottom_menu_purple);
            bottomMenu.setBackgroundTintList(ColorStateList.valueOf(purpleColor));
        }
    }

    private void updateFloatingButtonVisibility(String url) {
        // Hidden after every page load; the scroll listener shows it again
        floatingFundWalletButton.setVisibility(View.GONE);
    }

    // Check that a URL points to the portal over https
    private boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        // equalsIgnoreCase returns false for a null argument, so a string without a scheme or
        // host, such as a relative path, is rejected.
        return "https".equalsIgnoreCase(uri.getScheme())
                && "vtu-portal.example".equalsIgnoreCase(uri.getHost());
    }

    // Check if the session cookie is present
    private boolean isSessionValid() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie("https://vtu-portal.example");
        // A plain substring test: any cookie whose name or value contains "session" passes.
        // getCookie returns null when nothing is stored for the origin.
        return cookies != null && cookies.contains("session");
    }

    // Redirect to the app's login activity
    private void redirectToAppLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the current task, so Back from the login screen cannot
        // return here; finish() also ends this instance directly.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Handle back button
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and asks before exiting only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                .setTitle("Exit App")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", (dialog, which) -> finish())
                .setNegativeButton("No", null)
                .show();
        }
    }

    // Logout logic
    public void logout() {
        // Must be set before the script runs so the resulting "/logout/" navigation passes
        // shouldOverrideUrlLoading instead of reopening the dialog.
        loggingOut = true;
        if (logoutProgressBar != null) logoutProgressBar.setVisibility(View.VISIBLE);
        // Click the Logout nav-link in the navbar
        String js = "var links = document.querySelectorAll('a.nav-link'); " +
                "for (var i = 0; i < links.length; i++) { " +
                "if (links[i].href && links[i].href.includes('logout')) { " +
                "links[i].click(); " +
                "break; " +
                "} " +
                "}";
        // The script clicks the first a.nav-link whose href contains "logout". Once it finishes, a
        // 1200 ms delay leaves time for that navigation before LoginActivity replaces this screen,
        // whether or not a link was found.
        webView.evaluateJavascript(js, value -> {
            // Always redirect to login screen after logout, no matter what happens
            webView.postDelayed(() -> {
                if (logoutProgressBar != null) logoutProgressBar.setVisibility(View.GONE);
                redirectToAppLogin();
            }, 1200);
        });
    }

    /**
     * Shared spinner for menu navigation: white when the current page is a profile page, otherwise
     * primary blue.
     */
    private void showMenuLoader() {
        if (logoutProgressBar != null) {
            // If on profile page, tint white, otherwise tint blue
            if (webView.getUrl() != null && webView.getUrl().contains("/profile")) {
                logoutProgressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            } else {
                logoutProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.primary_blue)));
            }
            logoutProgressBar.setVisibility(View.VISIBLE);
        }
        // Whichever comes first, this 1200 ms timer or onPageFinished, hides the spinner; the
        // other call then has no visible effect.
        webView.postDelayed(() -> {
            if (logoutProgressBar != null) {
                logoutProgressBar.setVisibility(View.GONE);
            }
        }, 1200); // Hide after 1.2 seconds
    }
}
