package com.alsaro.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alsaro.standin.AlsaRoServer;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlsaRoUtilsTest {
    private static Server alsaRo;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        alsaRo = AlsaRoServer.start("0", "pub", "secret", "any", "u1=123456");
        url = "http://localhost:" + alsaRo.getURI().getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        alsaRo.stop();
    }

    @Test
    public void sessionComesBackWithIdAndWrongKeyIsRefused() throws Exception {
        AlsaRoUtils.AlsaRoResponse session = new AlsaRoUtils("pub", "secret", url).getSession("u1", "10.1.1.1", true);
        assertTrue(session.is("valid"));
        assertTrue(session.is("token"));
        assertNotNull(session.get("id"));

        // Only the private key differs, so the signature check fails.
        AlsaRoUtils.AlsaRoResponse refused = new AlsaRoUtils("pub", "wrong", url).getSession("u1", "10.1.1.1", true);
        assertEquals(false, refused.is("valid"));
        assertEquals("incorrect-signature", refused.get("error"));
    }
}
