/*
 * Contract to read and save the stored configuration: keys, salt, server and required flag.
 */
package com.alsaro.service;

import com.alsaro.model.entity.AlsaRoConfig;

public interface AlsaRoConfigService {

  public abstract AlsaRoConfig getAlsaRoConfig();

  public abstract void saveAlsaRoConfig(String publicKey, String privateKey, String salt, String server, boolean required);
}
