/*
 * Serves the admin page that lists users with their enabled flag, filtered by name and split into
 * pages. GET and POST share the same admin check and both end in renderPage. renderPage reads
 * offset, max and userNameFilter from the request, fetches one page of users and the total count,
 * and builds the pagination links as an HTML string. A POST carrying change_cp first sets one
 * named user's flag, then re-renders with the same paging parameters. Other HTTP methods answer
 * 400.
 */
package com.alsaro.plugin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alsaro.model.AlsaRoUserRecord;
import com.alsaro.service.AlsaRoUserService;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AlsaRoUsers extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");
    private static final String PLUGIN_STORAGE_KEY = "com.alsaro.plugin.settings";

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Supplies both the page of user records and the total count for the same filter, and stores
     * admin changes.
     */
    private final AlsaRoUserService cpUserService;


    public AlsaRoUsers(@ComponentImport UserManager userManager,
                            @ComponentImport LoginUriProvider loginUriProvider,
                            @ComponentImport TemplateRenderer templateRenderer,
                            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                            AlsaRoUserService cpUserService)
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.cpUserService = cpUserService;
    }

    /**
     * Renders one page of the list; a missing or non-numeric offset or max falls back to 0 or 20.
     */
    private void renderPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // parse the request parameters
        int offset = 0;
        try { offset = Integer.parseInt(request.getParameter("offset")); } catch (Exception ex) { }
        int max = 20;
        try { max = Integer.parseInt(request.getParameter("max")); } catch (Exception ex) { }
        String userNameFilter = request.getParameter("userNameFilter");
        // An empty filter is treated as no filter, so the service gets null and the page links
        // carry no filter parameter.
        if (userNameFilter != null && userNameFilter.equals("")) {
            userNameFilter = null;
        }
        String usernameFilterQuery = "";
        if (userNameFilter != null) {
            // The filter is URL-encoded once here and appended to every generated link so paging
            // keeps the current filter.
            usernameFilterQuery = "&userNameFilter=" + URLEncoder.encode(userNameFilter, "UTF-8");
        }

        AlsaRoUserRecord[] users = cpUserService.getUsers(userNameFilter, offset, max);

        // The count uses the same filter as the page query, so it matches the list being paged.
        int userCount = cpUserService.getUsersCount(userNameFilter);

        // logic for the "pagination"

        Map<String, Object> context = Maps.newHashMap();

        // Pagination is built only when more users exist than fit on one page.
        if (max < userCount)
        {
            // Pages are zero-based: 250 users at 20 per page give totalPages 13, and offset 40
            // gives currentPage 2; an offset between page starts rounds up, so offset 30 also
            // gives page 2.
            int totalPages = (int) Math.ceil((double) userCount / max);
            int currentPage = (int) Math.ceil((double) offset / max);
            String pagination = "";

            // Seven slots hold page numbers, with -1 meaning an ellipsis and -2 an unused slot;
            // half is 3.
            int numberOfLinks = 7;
            int[] pageNumbers = new int[numberOfLinks];
            int half = numberOfLinks / 2;
            int i,k;
            // Few pages: every page gets a slot and the rest are marked unused, e.g. 4 pages fill
            // slots 0 to 3 and leave slots 4 to 6 unused.
            if (totalPages <= numberOfLinks) {
                for (i=0; i<numberOfLinks; i++) {
                    if (i < totalPages) {
                        pageNumbers[i] = i;
                    } else {
                        pageNumbers[i] = -2;
                    }
                }
            } else {
                // we have more than numberOfLinks total pages
                if (currentPage <= half) {
                    // Near the start (currentPage 3 or lower): the first five pages, an ellipsis,
                    // then the last page; with 13 pages this shows 1 2 3 4 5 … 13.
                    for (i=0; i<numberOfLinks-2; i++) {
                        pageNumbers[i] = i;
                    }
                    pageNumbers[numberOfLinks-2] = -1;
                    pageNumbers[numberOfLinks-1] = totalPages-1;
                } else if (currentPage >= totalPages-1-half) {
                    // Near the end (currentPage at least totalPages-4): the first page, an
                    // ellipsis, then the last five; with 13 pages and currentPage 9 or more this
                    // shows 1 … 9 10 11 12 13.
                    pageNumbers[0] = 0;
                    pageNumbers[1] = -1;
                    k = 2;
                    for (i=totalPages-(numberOfLinks-2); i<totalPages; i++) {
                        pageNumbers[k] = i;
                        k++;
                    }
                } else {
                    // Middle: the loop runs from currentPage-1 to currentPage+1, filling slots 2
                    // to 4, so with 13 pages and currentPage 6 this shows 1 … 6 7 8 … 13.
                    pageNumbers[0] = 0;
                    pageNumbers[1] = -1;
                    k = 2;
                    for (i=currentPage-half+2; i<currentPage+half-1; i++) {
                        pageNumbers[k] = i;
                        k++;
                    }
                    pageNumbers[numberOfLinks-2] = -1;
                    pageNumbers[numberOfLinks-1] = totalPages-1;
                }
            }

            // Turns slots into HTML: the current page is bold, other pages link to offset page*max
            // with the same max and filter, and labels are shown one-based.
            for (i=0; i<numberOfLinks; i++) {
                if (pageNumbers[i] == -2) {
                    // unused slot when there are fewer pages than links
                } else if (pageNumbers[i] == -1) {
                    pagination += "<strong>&#8230;</strong>";
                } else if (pageNumbers[i] == currentPage) {
                    pagination += "<strong>" + (pageNumbers[i]+1) + "</strong>";
                } else {
                    pagination += "<a href='alsaro-users?offset=" + pageNumbers[i]*max + "&max=" + max + usernameFilterQuery + "'>" + (pageNumbers[i]+1) + "</a>";
                }
            }

            // On the last page only a Previous link is added before the numbers, on the first page
            // only a Next link after them, and in between both; Next from page 0 points at offset
            // max.
            if (currentPage+1 == totalPages) {
                pagination = "<a class='icon icon-previous' href='alsaro-users?offset=" + ((currentPage-1)*max) + "&max=" + max + usernameFilterQuery + "'><span>&lt;&lt; Previous</span></a>" + pagination;
            } else if (currentPage == 0) {
                pagination += "<a class='icon icon-next' href='alsaro-users?offset=" + (max) + "&max=" + max + usernameFilterQuery + "'><span>Next &gt;&gt;</span></a>";
            } else {
                pagination = "<a class='icon icon-previous' href='alsaro-users?offset=" + ((currentPage-1)*max) + "&max=" + max + usernameFilterQuery + "'><span>&lt;&lt; Previous</span></a>" + pagination;
                pagination += "<a class='icon icon-next' href='alsaro-users?offset=" + ((currentPage+1)*max) + "&max=" + max + usernameFilterQuery + "'><span>Next &gt;&gt;</span></a>";
            }


            // Passed as prebuilt HTML; the key is absent when everything fits on one page.
            context.put("paginationWithHtml", pagination);
        }

        // put some variables
        context.put("users", users);
        context.put("max", max);
        // The filter text is echoed back, empty when none is set.
        context.put("unf", (userNameFilter != null) ? userNameFilter : "");
        // The shown range is one-based: offset 40 with 20 returned users gives 41 to 60.
        context.put("ur_start", offset+1);
        context.put("ur_end", offset+users.length);
        context.put("ur_count", userCount);

        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render("templates/users.vm", context, response.getWriter());
    }

    /**
     * Admin only: a logged-in non-admin gets 400 and an anonymous request is sent to login.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String username = userManager.getRemoteUsername(request);
        if (username != null && !userManager.isSystemAdmin(username)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (username == null)
        {
            redirectToLogin(request, response);
            return;
        }

        renderPage(request, response);
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername(request);
        if (username != null && !userManager.isSystemAdmin(username)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (username == null)
        {
            redirectToLogin(request, response);
            return;
        }
        // The change runs only when change_cp is present; the target user comes from the form, and
        // only cp_enabled equal to true enables them.
        if (request.getParameter("change_cp") != null) {
            String requestUsername = request.getParameter("username");
            String requestEnabled = request.getParameter("cp_enabled");
            // The admin change is logged with the user name and the requested value before it is
            // saved.
            log.info("Admin change: username = " + requestUsername + ", enabled = " + requestEnabled);

            this.cpUserService.saveUserSettings(requestUsername, requestEnabled.equals("true"));

        }

        // Re-renders directly instead of redirecting, so the paging and filter parameters from
        // this request are reused.
        renderPage(request, response);
    }


    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Sends the user to login with the full current URL, query included, so the list returns
        // at the same page and filter.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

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
