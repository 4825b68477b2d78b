package com.alsaro.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The second-factor gate, the authentication page and the answer to the challenge. The methods
 * share one host and run in name order, so the gate is first seen unconfigured.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends HostTestBase {
    /**
     * Reads the selector from the challenge form's hidden input; sid fails the test, with the
     * whole page as its message, when there is none.
     */
    private static final Pattern SID = Pattern.compile("name=\"token_selector\" value=\"([^\"]+)\"");

    private static String sid(String page) {
        Matcher matcher = SID.matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void gateRedirectsEnabledUsersOnceConfigured() throws Exception {
        new Browser("alice").post(SETTINGS, "CPEnabled", "true");
        // alice is already enabled, yet before any configuration is saved the gate lets her
        // through.
        assertEquals(200, new Browser("alice").get(DASHBOARD).statusCode());

        // saving the configuration fires the reload event that the gate listens to
        assertRedirect(CONFIGURATION, configure(alsaRoUrl));
        Browser alice = new Browser("alice");
        assertRedirect(AUTHENTICATION, alice.get(DASHBOARD));
        // 404 rather than 302 means the gate let the REST path through to the host, which has no
        // such page.
        assertEquals(404, alice.get("/rest/api/2/myself").statusCode());
        assertRedirect(AUTHENTICATION, alice.get("/secure/download/report"));
        assertEquals(200, new Browser("bob").get(DASHBOARD).statusCode());
        // bob never turned AlsaRo on and the anonymous browser has no user, so both reach the
        // dashboard.
        assertEquals(200, new Browser(null).get(DASHBOARD).statusCode());
    }

    @Test
    public void pageShowsChallengeOrLetsUserWithoutTokenThrough() throws Exception {
        configure(alsaRoUrl);
        new Browser("alice").post(SETTINGS, "CPEnabled", "true");
        new Browser("carol").post(SETTINGS, "CPEnabled", "true");

        sid(new Browser("alice").get(AUTHENTICATION).body());

        Browser carol = new Browser("carol");
        assertRedirect(AUTHENTICATION, carol.get(DASHBOARD));
        assertRedirect(DASHBOARD, carol.get(AUTHENTICATION));
        assertEquals(200, carol.get(DASHBOARD).statusCode());
    }

    @Test
    public void wrongPasscodeShowsErrorAndRightOneLetsUserIn() throws Exception {
        configure(alsaRoUrl);
        new Browser("alice").post(SETTINGS, "CPEnabled", "true");
        Browser alice = new Browser("alice");

        String page = alice.get(AUTHENTICATION).body();
        assertFalse(page.contains("not accepted"));
        assertRedirect(AUTHENTICATION, alice.post(AUTHENTICATION, "token_selector", sid(page), "cp_phc", "000000"));
        // The selector for the next answer is read again from the reloaded page.
        page = alice.get(AUTHENTICATION).body();
        assertTrue(page.contains("not accepted"));

        assertRedirect(DASHBOARD, alice.post(AUTHENTICATION, "token_selector", sid(page), "cp_phc", PASSCODE));
        assertTrue(alice.get(DASHBOARD).body().contains("Logged in as alice"));
        assertEquals(404, alice.get("/browse/TEST-1").statusCode());
    }
}
