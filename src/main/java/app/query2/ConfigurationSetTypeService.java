/*
 * Builds a ConfigurationType summary of an application archive on top of a configuration set
 * store. The zip bytes come from the store when a set matches the given key, and otherwise from a
 * bundled asset named after the key. Either way they are parsed by a TablesGenerator, and any
 * failure yields null.
 */
package app.query2;

import android.content.res.AssetManager;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.service.ConfigurationSetServiceImpl;
import com.talrovik.ag.storage.couch.service.generation.TablesGenerator;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ZipApplicationContainer;
import com.obrolio.ObrolioLauncherApplication;

import app.access.ConfigurationSetAccess;
import app.provider.ConfigurationSetTypeProvider;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Service for configuration set/type maintenance.
 */
public class ConfigurationSetTypeService extends ConfigurationSetServiceImpl implements
		ConfigurationSetTypeProvider {

	/** Stored configuration set */
	ConfigurationSetAccess store;
	
	/**
	 * Constructor.
	 * 
	 * @param store Configuration set storable (couch db)
	 */
	public ConfigurationSetTypeService(ConfigurationSetAccess store) {
		super(store);
		this.store = store;
	}
	
	@Override
	public ConfigurationType summarizeConfiguration(String configSetId) {
		try {
			// The argument serves as the appId for the store lookup and, on a miss, as the asset
			// file name; for example "crm" opens "crm.zip".
			ConfigurationSet configSet = store.getConfigurationSetByName(configSetId);
			byte[] appNameBytes;
			if (configSet != null) {
				appNameBytes = store.getAppNameBytes(configSet);
			} else {
				// fall back to the bundled application archive
				AssetManager assetManager = ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets();
				InputStream inputStream = assetManager.open(configSetId + ".zip");
				// The finally block closes the asset stream even when reading it fails.
				try {
                appNameBytes = IOUtils.toByteArray(inputStream);
				} finally {
					inputStream.close();
				}
			}
			TablesGenerator tablesGenerator = new TablesGeneratorImpl();		
			// The archive is read from memory; false is passed to summarizeApplicationContent, and
			// only the configuration part of its result is kept.
			ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(appNameBytes));
			return tablesGenerator.summarizeApplicationContent(new ZipApplicationContainer(zipInputStream), false).getConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public String getConfigurationSetId(String appName) {
		// Delegates to the store, so it returns null when zero or several sets match.
		return store.getConfigurationSetId(appName);
	}
}
