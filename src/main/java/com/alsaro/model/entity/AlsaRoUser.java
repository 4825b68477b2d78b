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
     * @param id
     */
    public void setUsername(String id);

    /**
     * Set the enabled state for the user
     * @param enabled
     */
    public void setEnabled(boolean enabled);

}
