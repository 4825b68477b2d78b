/*
 * Servlet for the AlsaRo step that follows Jira login. GET first checks the Jira user, the session
 * flag and the user's enabled setting. It then asks the AlsaRo server for a session, using a
 * salted SHA-1 user id and the client address, and renders authentication.vm with the session id.
 * POST sends the posted token fields to the server for verification. On success it sets the
 * session flag CP_AUTHENTICATED and redirects to the dashboard; otherwise it stores cpStatus and
 * redirects back here, so the next GET shows the error. HEAD, PUT, DELETE, OPTIONS and TRACE
 * answer 400.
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
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AlsaRoAuthentication extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");
    private static final String PLUGIN_STORAGE_KEY = "com.alsaro.plugin.settings";
    private static final String PLUGIN_STORAGE_KEYED = "com.alsaro.plugin.AlsaRoSettings";
    /**
     * Session attribute key with the same string as AlsaRoAuthenticationFilter's constant, so
     * setting it here makes that filter pass every later request in the session.
     */
    private static final String CP_AUTHENTICATED = "com.alsaro.plugin.AlsaRoAuthenticated";

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final AlsaRoConfigService cpConfigService;
    private final AlsaRoUserService cpUserService;

    /**
     * Names of the request parameters that doPost reads as the challenge-response and passes to
     * AlsaRoUtils.verify.
     */
    public final static String CP_SELECTOR = "token_selector";
    public final static String CP_TOKEN_PHC = "cp_phc";
    public final static String CP_COL = "token_response_field_col";
    public final static String CP_ROW = "token_response_field_row";

    public AlsaRoAuthentication(@ComponentImport UserManager userManager,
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

    /*
     * Display login dialog, handle login interaction with user.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // A null username means no Jira user is logged in, so the user goes to the Jira login with
        // this URL as the return target.
        String username = userManager.getRemoteUsername(request);
        if (username == null)
        {
            redirectToLogin(request, response);
            return;
        }

        // getSession() creates a session if none exists, so setAttribute calls below always have a
        // session to write to.
        HttpSession session = request.getSession();

        // If user already authenticated in this or previous session
        Boolean isCPAuthenticated = (Boolean) session.getAttribute(CP_AUTHENTICATED);
        log.debug("isCPAuthenticated = " + isCPAuthenticated);

        // The attribute is null until some path sets it; the null check stops a
        // NullPointerException when the Boolean is unboxed.
        if(isCPAuthenticated != null && isCPAuthenticated){
            log.debug("redirectToHome");
            // Return the Jira dashboard
            redirectToHome(request, response);
            return;
        }

        // This will be passed to the authentication.vm template
        Map<String, Object> context = Maps.newHashMap();

        // A null result, meaning no stored record for the user, is handled the same as a disabled
        // user: straight to the dashboard.
        AlsaRoUser userSettings = cpUserService.getUserSettings(username);

        // If user not enabled for AlsaRo or user not configured
        if (userSettings == null || !userSettings.getEnabled()) {
            // Return the Jira dashboard
            redirectToHome(request, response);
            return;
        }

        // if alsaro id not set, then create a new session
        try {

            // Load configuration parameters
            AlsaRoConfig cpConfig = cpConfigService.getAlsaRoConfig();

            // Create an instance for the AlsaRoUtils
            AlsaRoUtils alsaRo = new AlsaRoUtils(cpConfig.getPublicKey(), cpConfig.getPrivateKey(), cpConfig.getServer());

            //Get user's IP address
            String ipAddress = request.getHeader("X-FORWARDED-FOR");
            // Without an X-FORWARDED-FOR header the socket's remote address is used; doPost
            // applies the same rule, so getSession and verify see the same address.
            if (ipAddress == null) {
                ipAddress = request.getRemoteAddr();
            }

            // Create userID hash by SHA-1 - 40 chars
            AlsaRoUtils.AlsaRoResponse alsaRoSession = alsaRo.getSession(Hashing.sha1().hashString(username + cpConfig.getSalt(), Charsets.UTF_8).toString(), ipAddress, true);

            // The user id is the hex SHA-1 of username followed by salt; for username "alice" and
            // salt "s", the hashed string is "alices". doPost builds the same id. If the response
            // does not report both valid and token, the user is let through, not blocked.
            if(!alsaRoSession.is("valid") || !alsaRoSession.is("token")){
                // Setting the flag here also makes the filter stop redirecting this session to the
                // authentication page.
                session.setAttribute(CP_AUTHENTICATED, true);
                redirectToHome(request, response);
                return;
            }

            // The server session id becomes the sid value the template receives.
            context.put("sid", alsaRoSession.get("id"));

        } catch (Exception ex) {
            // switch alsaro off - login to jira
            session.setAttribute(CP_AUTHENTICATED, true);
            // Any exception, including one from a null configuration or a failed server call, ends
            // like an invalid response: flag set and redirect to the dashboard.
            redirectToHome(request, response);
            return;
        }

        /**
         * If user has just came from error (resubmitted form)
         */

        String cpStatus = session.getAttribute("cpStatus") == null ? "false" : "true";
        // doPost sets cpStatus after a failed verification. Any non-null value counts as "true";
        // the stored string itself is never compared.
        log.debug("cpStatus = " + cpStatus);

        // Removing the attribute makes the error show only once; a further refresh renders the
        // page without it.
        if(cpStatus.equals("true")){
            // Clear flag from session
            session.removeAttribute("cpStatus");
            // Update Vm context flag
            context.put("error", true);
        }

        // The content type is set before getWriter so the writer uses UTF-8.
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render("templates/authentication.vm", context, response.getWriter());
    }


    /*
    * In case of POST: verifies AlsaRo challenge-response and performs login
    */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        // Same login check as doGet: without a Jira user, nothing below runs.
        String username = userManager.getRemoteUsername(req);
        if (username == null)
        {
            redirectToLogin(req, response);
            return;
        }

        HttpSession session = req.getSession();

        // Load configuration parameters
        AlsaRoConfig cpConfig = cpConfigService.getAlsaRoConfig();
        // The configuration is read outside any try block here, unlike doGet, so an exception at
        // this point propagates out of doPost.
        String publicKey = cpConfig.getPublicKey();
        String privateKey = cpConfig.getPrivateKey();
        String salt = cpConfig.getSalt();
        String server = cpConfig.getServer();

        log.debug("publicKey = " + publicKey + "; server = " + server);

        // Create an instance for the AlsaRoUtils and validate
        // Get user's address
        String ipAddress = req.getHeader("X-FORWARDED-FOR");
        // Same address rule as doGet, so verify is called with the address that the session
        // request used.
        if (ipAddress == null) {
            ipAddress = req.getRemoteAddr();
        }

        // Create userID hash
        String userID = Hashing.sha1().hashString(username + salt, Charsets.UTF_8).toString(); //Get hash (SHA-1 - 40 chars)

        log.debug("userID = " + userID + "; ipAddress = " + ipAddress);

        // if no alsaro token, then switch to form else verify client response
        String cp_selector = req.getParameter(CP_SELECTOR);
        String cp_token_phc = req.getParameter(CP_TOKEN_PHC);
        String cp_col = req.getParameter(CP_COL);
        String cp_row = req.getParameter(CP_ROW);

        log.debug("cp_selector = " + cp_selector + "; cp_token_phc = " + cp_token_phc + "; cp_col = " + cp_col + "; cp_row = " + cp_row);

        // AlsaRo is available
       if ((cp_selector != null)&& ((cp_token_phc != null) || (cp_col != null) || (cp_row != null))) {
           // Verification runs only when the selector is present together with at least one of
           // phc, col or row; otherwise the code skips to the redirect below without setting
           // cpStatus, so the page shows no error.
           try {
               AlsaRoUtils alsaRo = new AlsaRoUtils(publicKey, privateKey, server);

               log.debug("cp verify post data");

               // Arguments go in the order selector, row, col, phc, then the hashed user id and
               // client address.
               AlsaRoUtils.AlsaRoResponse cpresponse = alsaRo.verify(cp_selector, cp_row, cp_col, cp_token_phc, userID, ipAddress);

               // Only a valid response sets CP_AUTHENTICATED; this is the one path in doPost that
               // reaches the dashboard.
               if (cpresponse.is("valid")) {
                   log.info(username + " was AlsaRo authenticated");
                   session.setAttribute(CP_AUTHENTICATED, true);
                   redirectToHome(req, response);
                   return;
               } else {

                   log.error("CP verification for user " + username + " failed. Redirect to CP authentication");
                   // The flag is read and cleared by the next doGet, which then puts error=true
                   // into the template context.
                   session.setAttribute("cpStatus", "error");
               }
           }  catch (Exception ex) {
               // Unlike in doGet, an exception here fails closed: the user goes back to the
               // authentication page, whose GET contacts the server again and lets the user
               // through if that call fails.
               log.error(ex.getMessage());
               log.info("CP verification for user "+ username + " API failed");
               // Return to the authentication page, which checks the API again
               session.setAttribute("cpStatus", "error");
            }
       }

       // On invalid cp response redirect to authentication page
       response.sendRedirect("alsaro-authentication");

    }

   
    // redirect user to the login page if user not logged in to Jira
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The login URI carries the full current URL, including the query string, as the place to
        // return after login.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    // redirect user to the home page
    private void redirectToHome(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String contextPath = request.getContextPath();
        // The context path is added so the redirect works when Jira is not deployed at the root.
        response.sendRedirect(contextPath + "/secure/Dashboard.jspa");
    }

    // Get current url
    private URI getUri(HttpServletRequest request) {
        // getRequestURL leaves out the query string, so it is appended by hand; for example, /x
        // with query a=1 becomes /x?a=1.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    // Override not allowed methods
    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // HttpServlet's default doHead would run doGet logic; overriding it returns 400 instead.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * PUT, DELETE, OPTIONS and TRACE all answer 400 in the same way, so only GET and POST reach
     * the authentication logic.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
}
