/*
 * Active Objects entity for a stored configuration record: a key pair, salt, server address and a
 * required flag. Each is read and written through its paired getter and setter.
 */
package com.alsaro.model.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface AlsaRoConfig extends Entity {

    public String getPublicKey();
    public String getPrivateKey();
    public String getSalt();
    public String getServer();
    public boolean getRequired();

    public void setPublicKey(String publicKey);
    public void setPrivateKey(String privateKey);
    public void setSalt(String salt);
    public void setServer(String server);
    public void setRequired(boolean required);
}
