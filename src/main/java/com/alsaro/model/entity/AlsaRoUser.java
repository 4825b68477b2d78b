package com.alsaro.model.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface AlsaRoUser extends Entity{
    /**
     * User username
     *
     * @return
     */

    public String getUsername();

    /**
     * AlsaRo enabled
     *
     * @return
     */
    public boolean getEnabled();

    /**
     * Set the username for the record
     * @param username
     */
    public void setUsername(String username);

    /**
     * Set the enabled state for the user
     * @param enabled
     */
    public void setEnabled(boolean enabled);

}
