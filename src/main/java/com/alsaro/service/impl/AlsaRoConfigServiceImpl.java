/*
 * Treats the first AlsaRoConfig row found in ActiveObjects as the plugin configuration.
 * getAlsaRoConfig returns that row, or null when none exists. saveAlsaRoConfig overwrites all five
 * fields of the same row, creating one first if the table is empty. Both methods share the
 * injected ActiveObjects instance.
 */
package com.alsaro.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.alsaro.model.entity.AlsaRoConfig;
import com.alsaro.service.AlsaRoConfigService;
import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService({AlsaRoConfigService.class})
@Named("AlsaRoConfigService")
public class AlsaRoConfigServiceImpl implements AlsaRoConfigService {
	private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");

	private final ActiveObjects activeObjects;

	@Inject
	public AlsaRoConfigServiceImpl(@ComponentImport final ActiveObjects activeObjects) {
		// Fails at construction with a NullPointerException, rather than on first use, if no
		// ActiveObjects is injected.
		this.activeObjects = Preconditions.checkNotNull(activeObjects);
	}

	/* (non-Javadoc)
	 * @see com.alsaro.service.AlsaRoConfigService#getAlsaRoConfig()
	 */
	@Override
	public AlsaRoConfig getAlsaRoConfig() {
		log.info("Reading AlsaRo configuration");
		
		final AlsaRoConfig[] cpConfigs = activeObjects.find(AlsaRoConfig.class);

		// Null tells callers that nothing has been saved yet, so they must handle it.
		if (cpConfigs.length == 0) {
			return null;
		}
		
		// If several rows exist, only the first one returned is used, which is the same row that
		// saving picks.
		return cpConfigs[0];
	}
	
	/* (non-Javadoc)
	 * @see com.alsaro.service.AlsaRoConfigService#saveAlsaRoConfig(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void saveAlsaRoConfig(String publicKey, String privateKey, String salt, String server, boolean required) {
		log.info("Saving AlsaRo configuration");
		
		final AlsaRoConfig[] cpConfigs = activeObjects.find(AlsaRoConfig.class);
		AlsaRoConfig cpConfig;

		// Creating a row only when none exists keeps repeated saves from adding more rows.
		if (cpConfigs.length == 0) {
			cpConfig = activeObjects.create(AlsaRoConfig.class);
		} else {
			cpConfig = cpConfigs[0];
		}
			
		// TODO: we shouldn't store plain text private key
		cpConfig.setPublicKey(publicKey);
		cpConfig.setPrivateKey(privateKey);
		cpConfig.setSalt(salt);
		cpConfig.setServer(server);
		cpConfig.setRequired(required);
		cpConfig.save();
	}
}
