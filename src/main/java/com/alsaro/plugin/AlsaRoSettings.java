/*
 * Serves each logged-in user's own settings page, with no admin check. GET shows whether the
 * feature is enabled for the user and, when the global configuration has all four values, asks the
 * remote service for a session and passes its id to the template as sid. The session is keyed by a
 * SHA-1 of the username plus the stored salt, so the raw username is not sent. POST stores the
 * user's enabled flag and redirects back to GET.
 */
package com.alsaro.plugin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alsaro.model.entity.AlsaRoConfig;
import com.alsaro.model.entity.AlsaRoUser;
import com.alsaro.service.AlsaRoConfigService;
import com.alsaro.service.AlsaRoUserService;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AlsaRoSettings extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");
    private static final String PLUGIN_STORAGE_KEY = "com.alsaro.plugin.settings";
    private static final String PLUGIN_STORAGE_KEYED = "com.alsaro.plugin.AlsaRoSettings";

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Read-only here: supplies the global keys, salt and server needed to open the session.
     */
    private final AlsaRoConfigService cpConfigService;
    /**
     * Stores the per-user enabled flag: read by GET, written by POST.
     */
    private final AlsaRoUserService cpUserService;

    public AlsaRoSettings(@ComponentImport UserManager userManager,
                            @ComponentImport LoginUriProvider loginUriProvider,
                            @ComponentImport TemplateRenderer templateRenderer,
                            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                            AlsaRoConfigService cpConfigService,
                            AlsaRoUserService cpUserService)
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.cpConfigService = cpConfigService;
        this.cpUserService = cpUserService;
    }

    /**
     * Any logged-in user may view this page; anonymous requests go to login.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String username = userManager.getRemoteUsername(request);
        if (username == null)
        {
            redirectToLogin(request, response);
            return;
        }

        Map<String, Object> context = Maps.newHashMap();

        AlsaRoUser cpUserSettings = cpUserService.getUserSettings(username);

        // A user with no stored settings counts as disabled.
        boolean cpEnabled = (cpUserSettings != null) ? cpUserSettings.getEnabled() : false;

        // "1" when AlsaRo is enabled for the user, null otherwise
        context.put("CPEnabledTrue", cpEnabled ? "1" : null);

        // Failures from the config service or the remote call are logged and the page is still
        // rendered, possibly with no sid entry at all.
        try {
            String publicKey = null;
            String privateKey = null;
            String salt = null;
            String server = null;

            // get the config parameters
            AlsaRoConfig cpConfig = cpConfigService.getAlsaRoConfig();
            if (cpConfig != null) {
                publicKey = cpConfig.getPublicKey();
                privateKey = cpConfig.getPrivateKey();
                salt = cpConfig.getSalt();
                server = cpConfig.getServer();
            }

            // need all 4 parameters to create a AlsaRo session
            if (publicKey == null || privateKey == null || salt == null || server == null) {

                // sid is put as null rather than left out, so the template gets the key whenever
                // this path completes.
                context.put("sid", null);

            } else {

                AlsaRoUtils alsaRo =  new AlsaRoUtils(
                    publicKey,
                    privateKey,
                    server
                );

                // get the ip address from HTTP headers
                String ipAddress = request.getHeader("X-FORWARDED-FOR");
                if (ipAddress == null) {
                    ipAddress = request.getRemoteAddr();
                }

                // The session id sent is the hex SHA-1 of the username followed by the salt, e.g.
                // user bob with salt s hashes the string bobs, so the same user maps to the same
                // id as long as the salt is unchanged.
                AlsaRoUtils.AlsaRoResponse alsaRoSession = alsaRo.getSession(
                    Hashing.sha1().hashString(username + salt, Charsets.UTF_8).toString(),
                    ipAddress,
                    false
                );

                // Only a valid answer exposes the session id; any rejection leaves sid null.
                if (alsaRoSession.is("valid")) {
                    context.put("sid", alsaRoSession.get("id"));
                } else {
                    context.put("sid", null);
                }
            }
        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace.
            log.error(ex.getMessage());
        }

        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render("templates/settings.vm", context, response.getWriter());
    }

    /**
     * The username comes from the session, not the form, so a user changes only their own flag;
     * only the exact value true enables, any other value disables.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername(req);
        if (username == null)
        {
            redirectToLogin(req, response);
            return;
        }

        cpUserService.saveUserSettings(username, req.getParameter("CPEnabled").equals("true"));

        // redirect to the view page
        response.sendRedirect("alsaro-settings");
    }


    /**
     * Sends the user to login with this page as the return target.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Unlike the other two servlets, only the request URL is used and any query string is dropped,
     * so login returns to the bare page.
     */
    private URI getUri(HttpServletRequest request)
    {
        StringBuffer builder = request.getRequestURL();
        return URI.create(builder.toString());
    }

    // for the following HTTP methods, respond with an HTTP 400 error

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
