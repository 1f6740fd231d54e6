/*
 * Drives AccountManager end to end under Robolectric against an ApiServer process started once per
 * class on the port of the API URL setting, so server users and connections persist between tests.
 * Each test starts logged out with a fresh random ANDROID_ID, so the device users of different
 * tests never clash. await and startedView poll while idling the main looper, which is what runs
 * ApiClient's posted callbacks. browse and fetch play the browser, turning the server's redirects
 * into calls on the view's WebViewClient.
 */
package com.galvera.Galvera.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvera.Galvera.communication.ContextHolder;
import com.galvera.Galvera.config.ClientCredentials;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.WebViewActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Each job through AccountManager, against the stand-in stubs/ApiServer.java started as the README does.
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * The server is started with this pair, and setUp puts the same pair in ClientCredentials, so
     * token requests match unless a test changes one side.
     */
    static final String CLIENT = "test-client", SECRET = "test-secret";
    /**
     * This list is synchronized because the reader thread adds lines while the test thread scans
     * them; await also holds the lock while it iterates.
     */
    static final List<String> serverOutput = Collections.synchronizedList(new ArrayList<String>());
    static Process server;

    String device;
    /**
     * Each test gets a new list, because JUnit makes a new instance for every test method.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    // Records each callback; returns drop, so a listener that drops is told once.
    class Recorder implements LoginListener, LogoutListener {
        /**
         * Defaults to true, so a Recorder normally reports once and is then removed.
         */
        boolean drop = true;
        public boolean onLogin(Account account) { events.add("login " + (account == null ? "none" : account.toJson())); return drop; }
        public boolean onError(Exception exception) { events.add("error " + exception.getMessage()); return drop; }
        public boolean onLogout(Account account) { events.add("logout " + account.toJson()); return drop; }
    }

    final ConnectCallback callback = new ConnectCallback() {
        public void onConnected() { events.add("connected"); }
        public void onError(Exception exception) { events.add("error " + exception.getMessage()); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // The server listens on the port the library sends requests to; the host is assumed to be
        // local.
        String port = String.valueOf(URI.create(Config.get("kGalveraAppAPIURLKey")).getPort());
        // Uses the running JVM's java launcher in single-file source mode; the relative path means
        // the working directory must be the project root.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", port, CLIENT, SECRET)
                .redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread(new Runnable() {
            public void run() {
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        serverOutput.add(line);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
        // The first line is printed only after server.start, so no request is sent before the
        // server is listening.
        while (serverOutput.isEmpty()) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor makes sure the port is released before the next test class starts a server.
        server.destroy();
        server.waitFor();
    }

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        ClientCredentials.clientId = CLIENT;
        ClientCredentials.clientSecret = SECRET;
        ClientCredentials.redirectUri = "x-galvera://auth";
        // Starts every test logged out without touching the saved preferences.
        AccountManager.currentAccount = null;
        // Gives a random identifier that no earlier test has registered on the server.
        device = "device-" + UUID.randomUUID();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    static void await(List<String> list, String text) throws InterruptedException {
        // 500 rounds of 20 ms give a wait of about 10 seconds before failing.
        for (int i = 0; i < 500; i++) {
            // Runs the callbacks that ApiClient has posted to the main looper; without this,
            // events would never fill.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (list) {
                for (String line : list) {
                    if (line.contains(text)) {
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("no \"" + text + "\" in " + list);
    }

    // Plays the host: the view started last, built as an activity.
    static WebViewActivity startedView() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the Intent that ViewLauncher.start launched; getNextStartedActivity removes
            // it, so a second call sees only later launches.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                // setup creates, starts and resumes the Activity, so onCreate has already called
                // loadUrl.
                return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no view started");
    }

    // Plays the browser and the user: asks the stand-in for the page the view loaded (posting
    // the form when given one) and hands the redirect to the view's WebViewClient.
    static void browse(WebViewActivity view, String form) throws Exception {
        // WebViewActivity's only content is the WebView it passed to setContentView.
        WebView webView = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        String location = fetch(shadowOf(webView).getLastLoadedUrl(), form);
        // Fails with the Location as its message unless the view intercepts it, which means the
        // Location must start with the redirect URI.
        assertTrue(location, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
    }

    // The answer's Location, or its body when it has none.
    static String fetch(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the server's Location header can be read instead of being
        // fetched.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            // Turning on output makes HttpURLConnection send a POST; without a form the request is
            // a GET.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        if (connection.getHeaderField("Location") != null) {
            return connection.getHeaderField("Location");
        }
        // On a status of 400 or more, getInputStream throws an IOException instead of returning a
        // body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String saved() {
        // Gives "" when nothing has been saved under the data key.
        return RuntimeEnvironment.getApplication().getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE).getString("data", "");
    }

    @Test
    public void ensureLoginCreatesTheDeviceUserAndSavesTheAccount() throws Exception {
        AccountManager.ensureLogin(true, new Recorder());
        // "login {" matches only a real account's JSON, because a null account is recorded as
        // "login none".
        await(events, "login {");

        Account account = AccountManager.getAccount();
        assertEquals(device, account.toJson().getString("name"));
        assertNotNull(account.getAccessToken());
        assertTrue(saved().contains(account.getAccessToken()));
    }

    @Test
    public void ensureLoginWithoutCreateOnAnUnknownDeviceGoesToOnError() throws Exception {
        // Without create, a device the server doesn't know must fail rather than register.
        AccountManager.ensureLogin(false, new Recorder());
        await(events, "error Device not found");
        assertNull(AccountManager.getAccount());
    }

    @Test
    public void ensureLoginWithARefusedTokenRequestGoesToOnError() throws Exception {
        // The server answers 401, and ApiClient's "HTTP 401 ..." message reaches onError.
        ClientCredentials.clientSecret = "wrong";
        AccountManager.ensureLogin(true, new Recorder());
        await(events, "error HTTP 401");
        assertNull(AccountManager.getAccount());
    }

    @Test
    public void loadRestoresTheSavedAccountAndDropsListenersThatReturnTrue() throws Exception {
        Recorder keep = new Recorder();
        // keep stays registered, while the second Recorder returns true and is dropped after its
        // first call.
        keep.drop = false;
        AccountManager.addLoginListener(keep);
        AccountManager.addLoginListener(new Recorder());
        AccountManager.updateAccount(new Account(new JSONObject("{\"id\":7,\"name\":\"kim\",\"access_token\":\"t7\"}")));
        // Both listeners heard the update: 2 events.
        assertEquals(2, events.size());

        AccountManager.currentAccount = null; // a restart
        AccountManager.load();
        // Removes keep so it is not left in AccountManager's list.
        AccountManager.removeLoginListener(keep);

        assertEquals("t7", AccountManager.getAccount().getAccessToken());
        // Only keep heard the reload, so 2 + 1 = 3 events, which shows the dropped listener was
        // not called again.
        assertEquals(3, events.size());
    }

    @Test
    public void logoutTellsWhichAccountLeftAndLeavesNothingToLoad() throws Exception {
        // This account has no access token, so nothing here asks the server.
        AccountManager.updateAccount(new Account(new JSONObject("{\"id\":8,\"name\":\"lee\"}")));
        AccountManager.addLogoutListener(new Recorder());
        AccountManager.logout();
        assertTrue(events.toString(), events.get(0).contains("logout") && events.get(0).contains("lee"));

        // A load after logout must find nothing saved.
        AccountManager.load();
        assertNull(AccountManager.getAccount());
    }

    @Test
    public void resetVerificationLetsAFormVerifiedDeviceLogInAgain() throws Exception {
        // POSTing the device's name to the authorize page creates a verified user of that name;
        // the redirect to "x" is ignored.
        fetch(Config.get("kGalveraAuthorizeURLKey") + "?client_id=" + CLIENT + "&redirect_uri=x", "name=" + device);
        AccountManager.ensureLogin(true, new Recorder());
        await(events, "error Device already verified");

        // resetVerification reports to no callback, so the test waits for the server to log the
        // reset request.
        AccountManager.resetVerification();
        await(serverOutput, "/connect/verify/reset?identifier=" + device);
        AccountManager.ensureLogin(true, new Recorder());
        await(events, "login {");
        assertEquals(device, AccountManager.getAccount().toJson().getString("name"));
    }

    @Test
    public void checkVerifiedDeviceAsksTheServer() throws Exception {
        AccountManager.checkVerifiedDevice();
        // Only checks that the request reached the server with this device's identifier.
        await(serverOutput, "GET /verified?identifier=" + device);
    }

    @Test
    public void loginThroughTheAuthViewSavesTheAccountOfThatName() throws Exception {
        AccountManager.login(new Recorder());
        // The form name differs from the device identifier, which shows the account comes from the
        // code exchange, not from ANDROID_ID.
        browse(startedView(), "name=ana-" + device);
        await(events, "login {");

        Account account = AccountManager.getAccount();
        assertEquals("ana-" + device, account.toJson().getString("name"));
        assertTrue(saved().contains(account.getAccessToken()));
    }

    @Test
    public void loginCancelledOrWithAnUnknownClientGoesToOnError() throws Exception {
        AccountManager.login(new Recorder());
        // Back gives result code 0, which login is expected to report as "Auth canceled".
        startedView().onBackPressed();
        await(events, "error Auth canceled");

        ClientCredentials.clientId = "unknown";
        AccountManager.login(new Recorder());
        // With an unknown client id, the plain GET is redirected with error=invalid_client, so the
        // view ends with code 1.
        browse(startedView(), null);
        await(events, "error Auth failed");
        assertNull(AccountManager.getAccount());
    }

    @Test
    public void connectServiceAddsAMissingConnectionThroughTheViewOnce() throws Exception {
        AccountManager.ensureLogin(true, new Recorder());
        await(events, "login {");

        AccountManager.connectService("twitter", callback);
        // The connect page redirects with service=twitter and no error, so the view ends with code
        // 2.
        browse(startedView(), null);
        await(events, "connected");
        String token = AccountManager.getAccount().getAccessToken();
        // Confirms through the server's own list that the connection was really stored.
        assertTrue(fetch(Config.get("kGalveraAppAPIURLKey") + "/me/connections?access_token=" + token, null).contains("\"twitter\""));

        events.clear();
        // Different case on purpose: an existing connection must be found without regard to case,
        // with no new view opened.
        AccountManager.connectService("TWITTER", callback);
        await(events, "connected");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void connectServiceWhileLoggedOutSignsInFirst() throws Exception {
        AccountManager.connectService("github", callback);
        // The first view is the sign-in page, so sign-in has to come before the connection view.
        browse(startedView(), "name=" + device);
        // The second view is the connection view, opened once the login has finished.
        browse(startedView(), null);
        await(events, "connected");
        assertFalse(events.toString(), events.toString().contains("error"));
    }
}
