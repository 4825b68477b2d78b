package com.alsaro.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsaro.standin.AlsaRoServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The configuration, settings and users pages and their access rules, then the users page's
 * pagination. The methods share one host and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest extends HostTestBase {

    @BeforeClass
    public static void sendShowMyIpToStandIn() {
        // the configuration page reads http://alsaro.com/show_my_ip: let the AlsaRo stand-in answer it
        System.setProperty("http.proxyHost", "localhost");
        // JUnit runs the superclass's @BeforeClass first, so alsaRo is already running when its
        // port is read here. These properties are JVM-wide and stay set after the class.
        System.setProperty("http.proxyPort", String.valueOf(alsaRo.getURI().getPort()));
    }

    private static String test(String publicKey, String privateKey, String salt, String server) throws Exception {
        // Posts with test=true and returns the raw body, which is the test button's whole answer,
        // e.g. success, invalid, or ip followed by the refused address.
        return new Browser("admin").post(CONFIGURATION, "test", "true", "publickey", publicKey, "privatekey", privateKey, "salt", salt, "server", server).body();
    }

    @Test
    public void configurationPageShowsPlaceholdersThenTheOneSavedRow() throws Exception {
        Browser admin = new Browser("admin");
        String page = admin.get(CONFIGURATION).body();
        assertTrue(page.contains("value=\"Enter your CP API Public Key here\""));
        assertTrue(page.contains("allow in your AlsaRo account: 127.0.0.1"));

        assertRedirect(CONFIGURATION, configure(alsaRoUrl));
        // The second save replaces the first rather than adding a row, so only the pub2 values
        // show.
        assertRedirect(CONFIGURATION, admin.post(CONFIGURATION, "publickey", "pub2", "privatekey", "secret2", "salt", "salt2", "server", alsaRoUrl));
        page = admin.get(CONFIGURATION).body();
        assertTrue(page.contains("value=\"pub2\"") && page.contains("value=\"secret2\"") && page.contains("value=\"salt2\""));
    }

    @Test
    public void testButtonAnswersAndSavesOnlyOnSuccess() throws Exception {
        assertEquals("invalid", test("pub", "wrong", SALT, alsaRoUrl));
        Server strict = AlsaRoServer.start("0", "pub", "secret", "10.9.9.9");
        try {
            assertEquals("ip 127.0.0.1", test("pub", "secret", SALT, "http://localhost:" + strict.getURI().getPort()));
        } finally {
            strict.stop();
        }
        assertEquals("success", test("pub", "secret", "tested-salt", alsaRoUrl));
        assertEquals("", test("other-pub", "secret", "", alsaRoUrl));

        String page = new Browser("admin").get(CONFIGURATION).body();
        assertTrue(page.contains("value=\"tested-salt\""));
        assertFalse(page.contains("other-pub"));
    }

    @Test
    public void settingsPageTurnsAlsaRoOnAndOff() throws Exception {
        configure(alsaRoUrl);
        Browser bob = new Browser("bob");
        assertTrue(bob.get(SETTINGS).body().contains("AlsaRo is <strong>off</strong>"));

        assertRedirect(SETTINGS, bob.post(SETTINGS, "CPEnabled", "true"));
        String page = bob.get(SETTINGS).body();
        assertTrue(page.contains("AlsaRo is <strong>on</strong>"));
        assertTrue(page.matches("(?s).*data-sid=\"[0-9a-f-]{36}\".*"));

        bob.post(SETTINGS, "CPEnabled", "false");
        assertTrue(bob.get(SETTINGS).body().contains("AlsaRo is <strong>off</strong>"));
    }

    @Test
    public void usersPageListsFiltersPagesAndSwitchesUsers() throws Exception {
        Browser admin = new Browser("admin");
        // gone is not a Jira user, yet it can be switched on; the list marks it as no longer a
        // Jira user.
        for (String user : new String[] { "alice", "bob", "carol", "gone" }) {
            admin.post(USERS, "change_cp", "true", "username", user, "cp_enabled", "true");
        }

        // Filter o matches bob, carol and gone but not alice, giving 3 rows; the ten page users
        // come in a later test, since usersPageLists sorts before usersPagination.
        String page = admin.get(USERS + "?userNameFilter=o").body();
        assertTrue(page.contains("<td>bob</td><td>on</td>") && page.contains("<td>carol</td>") && page.contains("(no longer a Jira user)"));
        assertFalse(page.contains("<td>alice</td>"));
        assertTrue(page.contains("1 to 3 of 3"));

        page = admin.get(USERS + "?max=2").body();
        assertTrue(page.contains("class=\"pagination\"") && page.contains("1 to 2 of 4"));

        page = admin.post(USERS, "change_cp", "true", "username", "alice", "cp_enabled", "false").body();
        assertTrue(page.contains("<td>alice</td><td>off</td>"));
    }

    @Test
    public void accessRules() throws Exception {
        Browser anonymous = new Browser(null);
        Browser admin = new Browser("admin");
        admin.post(USERS, "change_cp", "true", "username", "bob", "cp_enabled", "false");
        Browser bob = new Browser("bob");
        for (String page : new String[] { AUTHENTICATION, CONFIGURATION, SETTINGS, USERS }) {
            // The expected query is what the host's LoginUriProvider builds: the absolute page
            // URL, URL-encoded, as os_destination.
            assertRedirect("/login.jsp?os_destination=" + URLEncoder.encode(jiraUrl + page, StandardCharsets.UTF_8), anonymous.get(page));
            for (String method : new String[] { "HEAD", "PUT", "DELETE", "OPTIONS", "TRACE" }) {
                // Only GET and POST are served; any other method gets 400, even from the
                // administrator.
                assertEquals(method + " " + page, 400, admin.send(method, page, "").statusCode());
            }
        }
        // bob is not a system administrator, so the configuration and users pages refuse him with
        // 400, for reading and posting alike.
        assertEquals(400, bob.get(CONFIGURATION).statusCode());
        assertEquals(400, bob.post(CONFIGURATION, "publickey", "x", "privatekey", "x", "salt", "x", "server", "x").statusCode());
        assertEquals(400, bob.get(USERS).statusCode());
        assertEquals(400, bob.post(USERS, "change_cp", "true", "username", "bob", "cp_enabled", "false").statusCode());
    }

    /** The page links in order: [n] the current page, ... an ellipsis, <offset and >offset previous and next. */
    private static String pagination(String page) {
        Matcher matcher = Pattern.compile("<p class=\"pagination\">(.*)</p>").matcher(page);
        // An empty string means there is no pagination paragraph. For example, a previous arrow to
        // offset 4, link 1, the ellipsis, link 5 and bold 6 read as <4 1 ... 5 [6], and trim drops
        // the last space.
        return !matcher.find() ? "" : matcher.group(1)
                .replaceAll("<a class='icon icon-previous' href='alsaro-users\\?offset=(\\d+)[^>]*>.*?</a>", "<$1 ")
                .replaceAll("<a class='icon icon-next' href='alsaro-users\\?offset=(\\d+)[^>]*>.*?</a>", ">$1 ")
                .replaceAll("<strong>&#8230;</strong>", "... ").replaceAll("<strong>(\\d+)</strong>", "[$1] ")
                .replaceAll("<a href=[^>]*>(\\d+)</a>", "$1 ").trim();
    }

    @Test
    public void usersPaginationAndZeroLimit() throws Exception {
        Browser admin = new Browser("admin");
        for (int i = 0; i < 10; i++) {
            admin.post(USERS, "change_cp", "true", "username", "page" + i, "cp_enabled", "true");
        }
        String list = USERS + "?userNameFilter=page&max=";

        // max=4 over ten users gives pages 1 to 3, and next is offset 0 + 4 = 4.
        assertEquals("[1] 2 3 >4", pagination(admin.get(list + "4").body()));
        // With ten pages, only the first five, an ellipsis and the last are shown, and next goes
        // to offset 1.
        assertEquals("[1] 2 3 4 5 ... 10 >1", pagination(admin.get(list + "1").body()));
        // offset 5 at max 1 is page 6 (5 / 1 + 1); the links show page 1, pages 5 to 7 around it
        // and page 10, with previous offset 4 and next offset 6.
        assertEquals("<4 1 ... 5 [6] 7 ... 10 >6", pagination(admin.get(list + "1&offset=5").body()));
        String last = admin.get(list + "1&offset=9").body();
        // The last page has no next link, and its window runs back to 6.
        assertEquals("<8 1 ... 6 7 8 9 [10]", pagination(last));
        assertTrue(last.contains("10 to 10 of 10"));

        // max=0 shows all ten rows on one page rather than none.
        assertTrue(admin.get(list + "0").body().contains("1 to 10 of 10"));
    }
}
