/*
 * Holds a Jira ApplicationUser with a mutable enabled flag. The user is fixed at construction, and
 * only the flag changes after that, through its setter.
 */
package com.alsaro.model;

import com.atlassian.jira.user.ApplicationUser;

public class AlsaRoUserRecord {
    private ApplicationUser user;

    // AlsaRo enabled
    private boolean cp_enabled;

    public AlsaRoUserRecord(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public boolean getEnabled() { return cp_enabled; }

    public void setEnabled(boolean enabled) {
        this.cp_enabled = enabled;
    }
}
