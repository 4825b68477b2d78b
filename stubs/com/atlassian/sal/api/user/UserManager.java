// Stand-in for SAL's com.atlassian.sal.api.user.UserManager (sal-api is not served here).
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    /** The logged-in user's name, or null for an anonymous request. */
    String getRemoteUsername(HttpServletRequest request);

    boolean isSystemAdmin(String username);
}
