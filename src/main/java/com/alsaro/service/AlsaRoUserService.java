package com.alsaro.service;

import com.alsaro.model.AlsaRoUserRecord;
import com.alsaro.model.entity.AlsaRoUser;

public interface AlsaRoUserService {

  public abstract int getUsersCount(String userNameFilter);

  /**
   * A null userNameFilter lists all users; an offset or limit of zero is not applied.
   */
  public abstract AlsaRoUserRecord[] getUsers(String userNameFilter, int offset, int limit);

  public abstract AlsaRoUser getUserSettings(String username);

  public abstract void saveUserSettings(String username, boolean enabled);
}
