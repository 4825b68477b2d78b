// Stand-in for SAL's com.atlassian.sal.api.auth.LoginUriProvider (sal-api is not served here).
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    /** The login page, which goes on to returnUri after the login. */
    URI getLoginUri(URI returnUri);
}
