/*
 * Servlet filter that sends users enabled for AlsaRo to the authentication servlet before they
 * reach other pages. On the first request it loads the configuration, and it loads it again on
 * each AlsaRoConfigReloadEvent. If the configuration is null or any of its key, salt or server
 * fields is null, all requests pass. A session holding CP_AUTHENTICATED, an anonymous request or
 * an unprotected path passes straight on. Users who are not enabled get the flag on their first
 * protected request. init registers the filter for events and destroy unregisters it.
 */
package com.alsaro.plugin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alsaro.events.AlsaRoConfigReloadEvent;
import com.alsaro.model.entity.AlsaRoConfig;
import com.alsaro.model.entity.AlsaRoUser;
import com.alsaro.service.AlsaRoConfigService;
import com.alsaro.service.AlsaRoUserService;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AlsaRoAuthenticationFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");
    private static final String PLUGIN_STORAGE_KEY = "com.alsaro.plugin.settings";
    private static final String PLUGIN_STORAGE_KEYED = "com.alsaro.plugin.AlsaRoSettings";
    /**
     * Same key string as in AlsaRoAuthentication, where a successful verification or a server
     * failure sets this attribute.
     */
    private static final String CP_AUTHENTICATED = "com.alsaro.plugin.AlsaRoAuthenticated";
    private static final String CP_AUTHENTICATION_DENIED = "com.alsaro.plugin.AlsaRoAuthenticationDenied";
    private static final String CP_AUTHENTICATION_SUCCESS = "com.alsaro.plugin.AlsaRoAuthenticationSuccess";

    /**
     * Request attribute compared with LOGIN_SUCCESS; any other non-null value makes doFilter throw
     * for users who are not enabled.
     */
    private static final String OS_AUTHSTATUS_KEY = "os_authstatus";
    private static final String LOGIN_SUCCESS = "success";

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final AlsaRoConfigService cpConfigService;
    private final AlsaRoUserService cpUserService;
    private final EventPublisher eventPublisher;

    /**
     * setupOk is set only by initialize. initialized becomes true on the first call and is never
     * reset, so later changes arrive only through onReload.
     */
    private boolean setupOk = false;
    private boolean initialized = false;
    private AlsaRoConfig cpConfig;

    /**
     * Relative to the context path. isUnprotectedPage returns true for it, so the redirect to it
     * does not send the user back to itself.
     */
    private String loginUrl = "/plugins/servlet/alsaro-authentication";
    private String mobileLoginUrl = "/plugins/servlet/mobile/login";

    // Default not protected directories
    private String[] defaultUnprotectedDirs = new String[]{"/secure/useravatar", "/download/", "/rest/", "/plugins/servlet/dev-toolbar", "/logout", "/secure/Logout!default.jspa", "/login.jsp", "/images/icons/"};
    /**
     * Prefix list filled in init; "/rest/" matches any REST path, and "/logout" matches any path
     * starting with it.
     */
    private ArrayList<String> unprotectedDirs;

    public AlsaRoAuthenticationFilter(@ComponentImport UserManager userManager,
                                     @ComponentImport LoginUriProvider loginUriProvider,
                                     @ComponentImport TemplateRenderer templateRenderer,
                                     @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                     @ComponentImport EventPublisher eventPublisher,
                                     AlsaRoConfigService cpConfigService,
                                     AlsaRoUserService cpUserService)
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.cpConfigService = cpConfigService;
        this.cpUserService = cpUserService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void init(FilterConfig filterConfig)
    {
        // init must run before doFilter, because isUnprotectedPage iterates unprotectedDirs and
        // onReload needs the event registration.
        log.info("Initializing AlsaRo filter");

        // Add not protected directories
        unprotectedDirs = new ArrayList<String>(Arrays.asList(defaultUnprotectedDirs));

        // Subscribe to configuration reload events
        eventPublisher.register(this);
    }

    private void initialize(){

        log.info("AlsaRo filter: Loading configuration");

        // The service may return null; the check below turns that into setupOk false instead of an
        // exception.
        cpConfig = cpConfigService.getAlsaRoConfig();

        // Reset first, so that a reload with incomplete settings turns filtering off. The required
        // flag plays no part in this check.
        setupOk = false;

        // Check if AlsaRo configuration are set up
        if((cpConfig != null) && (cpConfig.getPublicKey() != null) && (cpConfig.getPrivateKey() != null) && (cpConfig.getSalt() != null) &&(cpConfig.getServer() != null)){
            setupOk = true;
        }

        log.info("Setup ok = " + (setupOk ? "true" : "false"));
        initialized = true;
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // getSession() creates a session for every filtered request, including anonymous ones.
        HttpSession session = httpRequest.getSession();
        Principal principal = httpRequest.getUserPrincipal();

        // If settings not initialized
        if(!initialized) {
            initialize();
        }

        // With incomplete configuration, every request passes through unchecked.
        if(!setupOk) {
            chain.doFilter(request, response);
            return;
        }

        // Only the attribute's presence is tested; its value is never inspected.
        String cpStatus = session.getAttribute(CP_AUTHENTICATED) == null ? CP_AUTHENTICATION_DENIED : CP_AUTHENTICATION_SUCCESS;

        // If user already authenticated in this or previous session
        if(cpStatus.equals(CP_AUTHENTICATION_SUCCESS)) {
            chain.doFilter(request, response);
            return;
        }

        // Anonymous requests pass on, so Jira's own login handling applies to them.
        String username = userManager.getRemoteUsername(httpRequest);
        if (username == null)
        {
            chain.doFilter(request, response);
            return;
        }

        AlsaRoUser userSettings = cpUserService.getUserSettings(username);
        // A missing user record counts as not enabled.
        boolean cpEnabled = userSettings != null ? userSettings.getEnabled() : false;

        String contextPath = httpRequest.getContextPath();
        // Strips the context path: with context "/jira", "/jira/secure/Dashboard.jspa" becomes
        // "/secure/Dashboard.jspa". With a root context "", the URI is unchanged.
        String url = httpRequest.getRequestURI().replaceFirst(contextPath, "");

        log.debug("url = " + url +"; username = "+username + "; cpEnabled = " + (cpEnabled ? "true" : "false") +"; cpStatus = " + cpStatus);

        // Check unprotected requests
        if(!isUnprotectedPage(url)){

            // When User auth not success (e.g. ldap) then leave jira processing
            if(request.getAttribute(OS_AUTHSTATUS_KEY) != null && !cpEnabled && principal != null) {
                // This branch applies only to users who are not enabled and have a principal. A
                // non-success status throws; "success" falls through to the chain without setting
                // the flag, so the check repeats on each request.
                if (!request.getAttribute(OS_AUTHSTATUS_KEY).equals(LOGIN_SUCCESS)) {
                    throw new ServletException("OAuth authentication failed");
                }
            } else if (principal != null) {
                // If user not enabled for AlsaRo protection
                if (!cpEnabled) {
                    // Setting the flag lets later requests in this session leave early at the
                    // session check.
                    session.setAttribute(CP_AUTHENTICATED, true);
                    chain.doFilter(request, response);
                    // Enabled users without the flag are redirected; only the servlet sets the
                    // flag for them. Requests with no principal fall through to the chain below.
                    return;
                } else {
                    // Redirect to AlsaRo authentication
                    redirectCPAuth(httpRequest, httpResponse, contextPath);
                    return;
                }
            }
        }

        // Reached for unprotected pages, requests without a principal, and users who are not
        // enabled with a successful os_authstatus.
        chain.doFilter(request, response);
    }


    //Redirect to AlsaRo authentication
    private void redirectCPAuth(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String contextPath) throws IOException
    {
        // A committed response can no longer be redirected; doFilter then returns anyway, so the
        // chain is not called for this request.
        if (!httpServletResponse.isCommitted())
        {
            httpServletResponse.sendRedirect(contextPath + loginUrl);
        } else {
            log.warn("Could not redirect to AlsaRo auth page because request is already committed.");
        }
    }

    // check is it unprotected page
    private boolean isUnprotectedPage(String url){

        log.debug("isUnprotectedPage: url = " + url);

        // return true for AlsaRo auth page
        if(url.equals(loginUrl)) return true;

        // Prefix match, so "/download/file.zip" is unprotected because of "/download/".
        for (String dir : unprotectedDirs)
        {
            if (url.startsWith(dir))
            {
                return true;
            }
        }

        // Exact match only, unlike the prefix list.
        if(url.equals(mobileLoginUrl)) return true;

        log.debug("isUnprotectedPage: return FALSE");
        return false;
    }

    // redirect user to the login page if user not logged in to Jira
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Sends the user to Jira login with the current URL, query included, as the return target.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    // Get current url
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Reruns initialize, which replaces cpConfig and recomputes setupOk. Session flags already set
     * are left as they are, so sessions that have passed keep passing.
     */
    @EventListener
    public void onReload(AlsaRoConfigReloadEvent event) {
        // Force Configuration reload
        initialize();
    }

    //Destroy plugin
    @Override
    public void destroy() {
        log.debug("AlsaRo filter: destroy");
        // Matches the register call in init, so the publisher stops delivering reload events to
        // this filter.
        eventPublisher.unregister(this);
    }
}
