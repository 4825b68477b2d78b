package com.alsaro.plugin;

import static org.junit.Assert.assertEquals;

import com.alsaro.standin.AlsaRoServer;
import com.alsaro.standin.JiraHost;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the AlsaRo stand-in and the Jira stand-in host with the plugin, and browses the host over HTTP.
 */
public abstract class HostTestBase {
    static final String DASHBOARD = "/secure/Dashboard.jspa";
    static final String AUTHENTICATION = "/plugins/servlet/alsaro-authentication";
    static final String CONFIGURATION = "/plugins/servlet/alsaro-configuration";
    static final String SETTINGS = "/plugins/servlet/alsaro-settings";
    static final String USERS = "/plugins/servlet/alsaro-users";
    static final String SALT = "pepper";
    static final String PASSCODE = "123456";

    static Server alsaRo;
    static Server jira;
    static String alsaRoUrl;
    static String jiraUrl;

    @BeforeClass
    public static void startHosts() throws Exception {
        // alice's passcode is keyed by userId("alice"), the hash of her name with SALT, which is
        // also the salt that configure saves.
        alsaRo = AlsaRoServer.start("0", "pub", "secret", "any", userId("alice") + "=" + PASSCODE);
        alsaRoUrl = "http://localhost:" + alsaRo.getURI().getPort();
        jira = JiraHost.start("0", "admin:admin", "alice", "bob", "carol");
        jiraUrl = "http://localhost:" + jira.getURI().getPort();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        jira.stop();
        alsaRo.stop();
    }

    static String userId(String username) {
        // SHA-1 of the name followed by SALT, in lowercase hex: alice is hashed as alicepepper,
        // giving 40 hex digits.
        return Hashing.sha1().hashString(username + SALT, Charsets.UTF_8).toString();
    }

    static HttpResponse<String> configure(String server) throws Exception {
        return new Browser("admin").post(CONFIGURATION, "publickey", "pub", "privatekey", "secret", "salt", SALT, "server", server);
    }

    static void assertRedirect(String path, HttpResponse<String> response) {
        // Java's HttpClient does not follow redirects unless told to, so the 302 itself arrives
        // here.
        assertEquals(302, response.statusCode());
        assertEquals(jiraUrl + path, response.headers().firstValue("Location").orElse(null));
    }

    /** One user's browser: its own HTTP session, logged in at the start unless the user is null. */
    static class Browser {
        /**
         * Each instance has its own CookieManager, so the session cookie from login stays with
         * this browser only.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        Browser(String user) throws Exception {
            if (user != null) {
                // Logs in with the user name alone; the redirect that answers the login is not
                // followed.
                post("/login.jsp", "os_username", user);
            }
        }

        HttpResponse<String> get(String path) throws Exception {
            return send("GET", path, "");
        }

        HttpResponse<String> post(String path, String... fields) throws Exception {
            StringBuilder form = new StringBuilder();
            // fields alternate name and value; names go unencoded, and an odd count throws at the
            // last name.
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return send("POST", path, form.toString());
        }

        HttpResponse<String> send(String method, String path, String form) throws Exception {
            // Every method, GET included, carries the form body and its content type, with an
            // empty body when there are no fields.
            HttpRequest request = HttpRequest.newBuilder(URI.create(jiraUrl + path)).method(method, HttpRequest.BodyPublishers.ofString(form))
                    .header("Content-Type", "application/x-www-form-urlencoded").build();
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }
}
