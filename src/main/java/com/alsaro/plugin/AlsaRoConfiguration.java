/*
 * Serves the admin page for the plugin's global connection settings: a public key, a private key,
 * a salt and a server address. GET reads the stored configuration from the config service and
 * renders it into a template. Any value not yet set is replaced by prompt text, and the page also
 * shows this server's public address as seen by the remote service. POST either stores the
 * submitted values straight away or, when test=true, first asks the remote service for a session
 * with them and stores them only if it answers valid. After each store a reload event is
 * published. GET and POST share the same access check, and the other HTTP methods answer 400.
 */
package com.alsaro.plugin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alsaro.events.AlsaRoConfigReloadEvent;
import com.alsaro.model.entity.AlsaRoConfig;
import com.alsaro.service.AlsaRoConfigService;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AlsaRoConfiguration extends HttpServlet
{
    /**
     * Named logger shared by all three servlets rather than a per-class logger, so their output
     * goes to one category.
     */
    private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");
    private static final String PLUGIN_STORAGE_KEY = "com.alsaro.plugin.settings";

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Holds the stored configuration: GET reads it, and both POST branches write to it.
     */
    private final AlsaRoConfigService cpConfigService;
    /**
     * Used only to announce a configuration reload after a successful save.
     */
    private final EventPublisher eventPublisher;


    public AlsaRoConfiguration(@ComponentImport UserManager userManager,
                            @ComponentImport LoginUriProvider loginUriProvider,
                            @ComponentImport TemplateRenderer templateRenderer,
                            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                            @ComponentImport EventPublisher eventPublisher,
                            AlsaRoConfigService cpConfigService)
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.cpConfigService = cpConfigService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Builds the template context from the stored configuration; each of the four setting keys is
     * always filled, either with the stored value or with a fallback, so the template never sees a
     * missing key.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String username = userManager.getRemoteUsername(request);
        // A logged-in user who is not a system admin gets HTTP 400; an anonymous request falls
        // through to the login redirect below, which returns to this page after login.
        if (username != null && !userManager.isSystemAdmin(username)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (username == null)
        {
            redirectToLogin(request, response);
            return;
        }

        Map<String, Object> context = Maps.newHashMap();

        String publicKey;
        String privateKey;
        String salt;
        String server;

        // get the config parameters
        AlsaRoConfig cpConfig = this.cpConfigService.getAlsaRoConfig();

        // The assignment inside the condition reads the field only when a configuration exists, so
        // a missing configuration and a null field both lead to the prompt text.
        if (cpConfig != null && (publicKey = cpConfig.getPublicKey()) != null) {
            context.put("publickey", publicKey);
        } else {
            context.put("publickey", "Enter your CP API Public Key here");
        }

        if (cpConfig != null && (privateKey = cpConfig.getPrivateKey()) != null) {
            context.put("privatekey", privateKey);
        } else {
            context.put("privatekey", "Enter your CP API Private Key here");
        }

        if (cpConfig != null && (salt = cpConfig.getSalt()) != null) {
            context.put("salt", salt);
        } else {
            context.put("salt", "Enter a salt here.");
        }

        if (cpConfig != null && (server = cpConfig.getServer()) != null) {
            context.put("server", server);
        } else {
            // Unlike the other three, the server falls back to a real default address rather than
            // a prompt, so an untouched form already names a server.
            context.put("server", "https://alsaro.com");
        }

        // Fetched from the remote service on every page load, bounded by the timeouts in getMyIP;
        // an empty string if the lookup fails.
        context.put("ip", getMyIP());

        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render("templates/configuration.vm", context, response.getWriter());
    }

    /**
     * Handles two kinds of form post, chosen by the test parameter: absent or empty means save
     * directly, exactly true means check the credentials first and answer with a short status
     * word; any other value writes nothing and leaves the response body empty.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername(req);
        if (username != null && !userManager.isSystemAdmin(username)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (username == null)
        {
            redirectToLogin(req, response);
            return;
        }

        pluginSettingsFactory.createGlobalSettings();

        // Normalises a missing test parameter to the empty string so the comparison below treats
        // absent and empty alike.
        String test = "";

        if (req.getParameter("test") != null) {
            test = req.getParameter("test");
        }

        if (test.equals("")) {

            // log what we are going to save to the DB
            log.info("Saving configuration:");
            // Only the public key and server are logged in clear; the private key and salt are
            // masked.
            log.info("publickey = " + req.getParameter("publickey"));
            log.info("privatekey = [hidden]");
            log.info("salt = [hidden]");
            log.info("server = " + req.getParameter("server"));

            // Saves the submitted values as given, without checking them against the remote
            // service.
            this.cpConfigService.saveAlsaRoConfig(
                req.getParameter("publickey"),
                req.getParameter("privatekey"),
                req.getParameter("salt"),
                req.getParameter("server"),
                false
            );

            // fire a reload event for the AlsaRo API classes
            this.eventPublisher.publish(new AlsaRoConfigReloadEvent());

            // redirect to configuration page to reset the form posting
            response.sendRedirect("alsaro-configuration");

        } else if (req.getParameter("test").equals("true")) {

            // Test branch: the four values come from the form, not from storage, so unsaved edits
            // can be checked before they are kept.
            String publicKey = req.getParameter("publickey");
            String privateKey = req.getParameter("privatekey");
            String salt = req.getParameter("salt");
            String server = req.getParameter("server");

            String result = "no-info";
            // The client address comes from the X-FORWARDED-FOR header when a proxy sets it,
            // otherwise from the connection, and is sent with the session request.
            String ipAddress = req.getHeader("X-FORWARDED-FOR");
            if (ipAddress == null) {
                ipAddress = req.getRemoteAddr();
            }

            // If any field is empty no request is made and nothing is written, so the caller gets
            // an empty body rather than a status word.
            if (!publicKey.isEmpty() && !privateKey.isEmpty() && !salt.isEmpty() && !server.isEmpty()) {

                try {
                    AlsaRoUtils alsaRo = new AlsaRoUtils(
                        publicKey,
                        privateKey,
                        server
                    );

                    // Requests a session under the fixed id 1, used here only to see whether the
                    // remote service accepts these credentials; the third argument is true here,
                    // unlike the per-user call in the settings servlet.
                    AlsaRoUtils.AlsaRoResponse alsaRoSession = alsaRo.getSession("1", ipAddress, true);

                    // Only a valid answer stores the values and publishes the reload event; a
                    // rejected test leaves the stored configuration unchanged.
                    if (alsaRoSession.is("valid")) {
                        this.cpConfigService.saveAlsaRoConfig(
                            req.getParameter("publickey"),
                            req.getParameter("privatekey"),
                            req.getParameter("salt"),
                            req.getParameter("server"),
                            false
                        );
                        // fire a reload event for the AlsaRo API classes
                        this.eventPublisher.publish(new AlsaRoConfigReloadEvent());
                        result = "success";
                    } else {
                        // Maps the service's error code to the word the caller receives:
                        // incorrect-timestamp gives timestamp, ip-not-allowed gives ip followed by
                        // the refused address, a bad signature or request gives invalid, and any
                        // other code gives other.
                        String error = alsaRoSession.get("error");
                        if (error.equals("incorrect-timestamp")) {
                            result = "timestamp";
                        } else if (error.equals("ip-not-allowed")) {
                            result = "ip " + alsaRoSession.get("deniedIP");
                        } else if (error.equals("incorrect-signature") || error.equals("incorrect-api-request")) {
                            result = "invalid";
                        } else {
                            result = "other";
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while building the client or talking to the service is reported
                    // as other.
                    result = "other";
                }
                // The status word is sent as the whole body, with no template.
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            }
        }
    }

    /**
     * Sends the user to the host's login page, passing the full current URL so that login returns
     * here.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the requested URL with its query string, if any, so a request ending in ?x=1 yields
     * the same URL with ?x=1 kept.
     */
    private URI getUri(HttpServletRequest request)
    {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Asks the remote service which address this server's requests come from, reading the first
     * line of its reply and trimming it.
     */
    private String getMyIP() {
        BufferedReader in = null;

        String ipAddress = "";

        try {
            URLConnection connection = new URL("http://alsaro.com/show_my_ip").openConnection();
            // Both the connect and the read are capped by the same timeout the client utility
            // uses, so a slow service delays the page only by a bounded time.
            connection.setConnectTimeout(AlsaRoUtils.TIMEOUT_MS);
            connection.setReadTimeout(AlsaRoUtils.TIMEOUT_MS);
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // An empty reply makes readLine return null, and the resulting exception is caught
            // below like any other failure.
            ipAddress = in.readLine().trim();
        } catch (Exception ex) {
            // Every failure, network or parsing, leaves the address empty instead of failing the
            // page.
            ipAddress = "";
        } finally {
            // The reader is closed on every path, and an error while closing is ignored so it
            // cannot replace the result.
            try { if (in != null) in.close(); } catch (Exception ex) { }
        }
        return ipAddress;
    }

    /**
     * This and the four handlers after it reject their HTTP method with 400; only GET and POST do
     * work.
     */
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
}
