/*
 * Stores a per-user enabled flag as AlsaRoUser rows in ActiveObjects and joins them with Jira
 * accounts from the UserManager for listing. getUsersCount and getUsers build the same username
 * substring filter, so counts and pages agree, and getUsers adds offset and limit for paging.
 * saveUserSettings finds an existing row through getUserSettings and updates it, creating a row
 * only when no username matches.
 */
package com.alsaro.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.alsaro.model.AlsaRoUserRecord;
import com.alsaro.model.entity.AlsaRoUser;
import com.alsaro.service.AlsaRoUserService;
import com.google.common.base.Preconditions;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService({AlsaRoUserService.class})
@Named("AlsaRoUserService")
public class AlsaRoUserServiceImpl implements AlsaRoUserService {
  private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");

  private final ActiveObjects activeObjects;
  private final UserManager userManager;

  @Inject
  public AlsaRoUserServiceImpl(@ComponentImport final ActiveObjects activeObjects) {
    this.activeObjects = Preconditions.checkNotNull(activeObjects);

    // Taken from ComponentAccessor rather than injected, held for the service's lifetime, and used
    // by getUsers to resolve accounts.
    userManager = ComponentAccessor.getUserManager();
  }

  /* (non-Javadoc)
	 * @see com.alsaro.service.AlsaRoUserService#getUsersCount(java.lang.String)
	 */
  public int getUsersCount(String userNameFilter) {
    Query q = Query.select();

    // A null userNameFilter counts every user; otherwise usernames containing userNameFilter
    // anywhere match, the same filter getUsers applies.
    if (userNameFilter != null)
      q = q.where("USERNAME LIKE ?", "%" + userNameFilter + "%");

    int nr_users = 0;

    // Any failure from the count query is reported as zero users rather than thrown.
    try {
      nr_users = activeObjects.count(AlsaRoUser.class, q);
    } catch(Exception e) {
      return 0;
    }

    return nr_users;
  }

  /* (non-Javadoc)
	 * @see com.alsaro.service.AlsaRoUserService#getUsers(java.lang.String, int, int)
	 */
  public AlsaRoUserRecord[] getUsers(String userNameFilter, int offset, int limit) {
    log.info("Getting AlsaRo user list");

    ArrayList<AlsaRoUserRecord> users = new ArrayList<AlsaRoUserRecord>();

    Query q = Query.select();

    if (userNameFilter != null)
      q = q.where("USERNAME LIKE ?", "%" + userNameFilter + "%");

    // Zero means the offset or limit is not applied. For example, offset 20 with limit 10 yields
    // the 21st to 30th matching rows, while 0 and 0 yield every match.
    if (offset != 0)
      q = q.offset(offset);

    if (limit != 0)
      q = q.limit(limit);
    
    AlsaRoUser[] cp_users;
    
    try {
      cp_users = activeObjects.find(AlsaRoUser.class, q);
    } catch(Exception e) {
      // On any query failure an empty array is returned, the same result as when nothing matches.
      return users.toArray(new AlsaRoUserRecord[users.size()]);
    }

    for (int i = 0; i < cp_users.length; ++i) {
      // Each stored username is resolved to its Jira account, and the stored enabled flag is
      // copied onto the resulting record.
      ApplicationUser user = userManager.getUserByName(cp_users[i].getUsername());

      AlsaRoUserRecord cp_user = new AlsaRoUserRecord(user);
      cp_user.setEnabled(cp_users[i].getEnabled());

      users.add(cp_user);
    }

    return users.toArray(new AlsaRoUserRecord[users.size()]);
  }

  /* (non-Javadoc)
	 * @see com.alsaro.service.AlsaRoUserService#getUserSettings(java.lang.String)
	 */
  public AlsaRoUser getUserSettings(String username) {
    log.debug("Getting AlsaRo settings for user " + username);

    // Loads every AlsaRoUser row and compares usernames in memory with exact, case-sensitive
    // equals, returning the first match or null.
    final AlsaRoUser[] users = activeObjects.find(AlsaRoUser.class);
    if (users == null)
      return null;

    for (int i = 0; i < users.length; ++i) {
      if (users[i].getUsername().equals(username)) {
        log.info("Found settings for user " + username);
        return users[i];
      }
    }

    return null;
  }

  /* (non-Javadoc)
	 * @see com.alsaro.service.AlsaRoUserService#saveUserSettings(java.lang.String, boolean)
	 */
  public void saveUserSettings(String username, boolean enabled) {
    log.info("Saving AlsaRo settings for user " + username + ", " + (enabled ? "true" : "false"));

    // Reusing an existing row keeps repeated saves to one row per username. A new row gets its
    // username before the enabled flag is set.
    AlsaRoUser settings = getUserSettings(username);
    if (settings == null) {
      log.info("Adding settings for user " + username);
      settings = activeObjects.create(AlsaRoUser.class);
      settings.setUsername(username);
    }
    log.info("AlsaRo is " + (enabled ? "enabled" : "disabled") + " for user " + username);
    settings.setEnabled(enabled);
    // Saving here writes both a new row's username and the enabled flag; until then the changes
    // exist only on the entity.
    settings.save();
  }
}
