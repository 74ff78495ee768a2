/*
 * Installs zipped configuration sets into per-app folders. Archives arrive from the "system"
 * document store (deployConfigSetById) or from bundled assets copied under a FromAssets_ prefix
 * (deployFromAssets). Both go through deployArchive. Unless forced, it deploys only when the
 * app_version in the zip's settings/common.xml is higher than the installed one. deployConfigSet
 * never touches an app in use and only shows an update dialog for it. Otherwise it moves the old
 * folder aside, unzips, processes persistent variables, evicts cached tables for the app, and
 * deletes the zip. The slow deletions run on background threads.
 */
package com.obrolio.storage;

import android.os.Build;

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;

import app.actions.AgUserClient;
import app.actions.DeviceSerial;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

import app.diagnostics.AppUpdater;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.DialogHelper;
import app.diagnostics.NumberUtils;
import utils.ResourceParser;

import app.resources.ResourceManager;

import app.query2.TableRepository;

import logging.Logger;
import logging.Logger.LogCategory;

import api.ApiPaths;

import files.AppStorage;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

@SuppressWarnings("WeakerAccess")
public abstract class ConfigurationSetHandler {

	private static final String TAG = "com.obrolio.storage.b";

	static String getTag() {
		return TAG;
	}


	public static Boolean hasZipArchive(String appName) {
		File file = AppStorage.INSTANCE.getConfigSetsFolder().getFile(appName + ".zip");
		return file.exists();
	}


	private static void copyStreamToFile(InputStream in, File outputFile) throws IOException {
		try (OutputStream out = new FileOutputStream(outputFile)) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) >= 0) {
				out.write(buffer, 0, length);
			}
		}
	}


	/**
	 * Returns the written file, or null on IOException. Once the copy starts, try-with-resources
	 * closes the source stream whatever happens, so callers must not reuse it.
	 */
	private static File writeStreamToFile(String absolutePath, InputStream source) {
		try {
			File file = new File(absolutePath);
			if (!file.exists()) {
				//noinspection ResultOfMethodCallIgnored
				file.getParentFile().mkdirs();
			}
			try (InputStream in = source; FileOutputStream output = new FileOutputStream(file)) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
				output.flush();
			}

			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	private static void deployConfigSet(File zipFile, boolean isCurrentlyUsed) {
		final long startTime = System.currentTimeMillis();

		// Every occurrence of either string is removed from the file name. For example,
		// "FromAssets_crm.zip" and "crm.zip" both give "crm".
		final String appName = zipFile.getName()
				.replace("FromAssets_", "")
				.replace(".zip", "");
		LogCategory logCategory = LogCategory.DATABASE;
		Logger.log(logCategory, TAG, "Starting deployment:" + appName);

		// An app in use is never overwritten, not even by a forced deploy. The server is asked for
		// the user's apps so an update dialog can be shown, and the zip stays on disk for a later
		// attempt.
		if (isCurrentlyUsed) {
			refreshAppVersion(appName);
			Logger.log(logCategory, TAG, "Skipping deployment of config set: " + appName + " , app is currently used.");
			return;
		}

		AppStorage storage = AppStorage.INSTANCE;
		File zipAppFolder = storage.getAppFolder(new ObrolioApp(appName));
		if (zipAppFolder.exists()) {
			Logger.log(logCategory, TAG, "Deleting existing deployed config set:" + appName);
			// Renaming frees the app folder name at once, so the unzip below can start while the
			// slow recursive delete runs on a background thread. If the rename fails, the folder
			// is deleted synchronously instead.
			final File deleted = storage.getAppsRootFolder().resolve("forDelete_" + appName);
			if (!zipAppFolder.renameTo(deleted)) {
				try {
					FileUtils.deleteDirectory(zipAppFolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Delete the renamed folder on a separate thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final long startTime = System.currentTimeMillis();
						FileUtils.deleteDirectory(deleted);
						Logger.log(LogCategory.DATABASE, TAG, "Deleting existing deployed configuration set complete: " + appName);
						Logger.log(LogCategory.SPEED, TAG, "Deleting existing deployed configuration set complete: " + (System.currentTimeMillis() - startTime) / 1000.0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		Logger.log(logCategory, TAG, "Deploying config set: " + appName);
		// A failed unzip ends the deployment here and keeps the zip.
		if (!unzipArchive(zipFile, storage.getAppFolder(new ObrolioApp(appName)))) {
			return;
		}

		VariablesLoader.processPersistentVariables(appName);
		Logger.log(logCategory, TAG, "Configuration set deployed:" + appName + " ver.: " + getZipAppVersion(zipFile));
		Logger.log(LogCategory.SPEED, TAG, "Configuration set deployed: " + (System.currentTimeMillis() - startTime) / 1000.0);

		// Eviction by the app name runs only after the new files are in place and the variables
		// are processed.
		TableRepository.evictByPrefix(appName);

		final File finalZipFile = zipFile;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final long startTime = System.currentTimeMillis();
				finalZipFile.delete();
				Logger.log(LogCategory.DATABASE, TAG, "Deleting local zip config set complete: " + appName);
				Logger.log(LogCategory.SPEED, TAG, "Deleting local zip config set complete: " + (System.currentTimeMillis() - startTime) / 1000.0);
			}
		}).start();
	}


	/**
	 * The storage context must be a LayoutActivity with an SSO user, because the cast and
	 * getTicket run on the caller's thread before any request. The user record is fetched on the
	 * io scheduler, and the dialog is shown on the main thread.
	 */
	public static void refreshAppVersion(String appName) {
		String ticket = ((LayoutActivity) StorageHandler.getInstance().getContext()).getSsoUser().getTicket();
		final String url = ApiPaths.forPath("api/ag/user" +
						"?launcherVersion=" + ConnectivityUtil.getLauncherVersion() +
						"&deviceSerialNumber=" + DeviceSerial.getSerial() +
						"&androidApiVersion=" + Build.VERSION.SDK_INT
		).getUrl();

		Single
			.fromCallable(() -> AgUserClient.fetchAgUserByTicket(url, ticket))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SingleObserver<AgUserAndroid>() {
				@Override
				public void onSuccess(AgUserAndroid o) {
					handleUser(o);
				}

				private void showAppDialog(AgUserAndroid user, boolean userExists) {
					// If the app is missing from the user's app list, no dialog is shown; the case
					// is only logged in the exception category.
					AgAppAndroid agApp = AppUpdater.findApplication(user, appName);
					if (agApp == null) {
						Logger.log(LogCategory.EXCEPTION, TAG, "Cannot find obrolio app in obrolio user object: " + appName);
						return;
					}
					DialogHelper.INSTANCE.showUpdateDialog(
						appName,
						agApp.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()),
						userExists ? agApp.getVersion() : ""
					);
				}

				@Override
				public void onSubscribe(Disposable disposable) {}

				public void handleUser(AgUserAndroid response) {
					this.showAppDialog(response, true);
				}

				@Override
				public void onError(Throwable t) {
					// On a failed request the activity's stored AgUser is used instead and no
					// version is passed. The dialog therefore still appears when the server can't
					// be reached.
					this.showAppDialog(((LayoutActivity) StorageHandler.getInstance().getContext()).getAgUser(), false);
				}
			});
	}


	/**
	 * Returns a two-element array holding the written zip and its name without ".zip". For
	 * example, document name "crm.zip" gives {file, "crm"}. Returns null when the document is
	 * missing or writing fails.
	 */
	private static Object[] downloadArchiveById(String documentId) {
		NamedFilterInputStream data = StorageHandler.getInstance().createDocumentStore("system").getConfigurationSetArchiveById(documentId);
		if (data == null) {
			Logger.log(LogCategory.DATABASE, TAG, "Cannot find obrolio app in db with id: " + documentId);
			return null;
		}

		File outputFile = AppStorage.INSTANCE.getConfigSetsFolder().getOutputFile(data.getName());
		// writeStreamToFile returns null on IOException, and exists() also confirms that the file
		// is present on disk.
		if (writeStreamToFile(outputFile.getAbsolutePath(), data) == null || !outputFile.exists()) {
			Logger.log(LogCategory.DATABASE, TAG, "Configuration set local failed to create at config sets folder: " + data.getName());
			return null;
		}

		Logger.log(LogCategory.DATABASE, TAG, "Configuration set local created for: " + data.getName());
		return new Object[] {outputFile, data.getName().replace(".zip", "")};
	}


	/**
	 * Listing the asset root first makes a missing asset return null instead of throwing from
	 * open. The copy gets the FromAssets_ prefix, which deployConfigSet strips when it derives the
	 * app name.
	 */
	private static File extractFromAssets(String appName) {
		try {
			if (!Arrays.asList(ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets().list("")).contains(appName + ".zip")) {
				return null;
			}
			InputStream assetFile = ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets().open(appName + ".zip");
			if (assetFile == null) {
				return null;
			}
			return writeStreamToFile(AppStorage.INSTANCE.getConfigSetsFolder().getOutputFile("FromAssets_" + appName + ".zip").getAbsolutePath(), assetFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns null when no settings common.xml exists, which isZipNewerThanInstalled treats as
	 * "deploy". A non-decimal app_version counts as 0.0, so any zip with a positive version
	 * replaces it.
	 */
	private static Double getInstalledAppVersion(String appName) {
		final long startTime = System.currentTimeMillis();
		File file = AppStorage.INSTANCE.getAppSettings(new ObrolioApp(appName)).getFile("common.xml");
		if (!file.exists()) {
			Logger.log(LogCategory.DATABASE, TAG, "App is not installed: " + appName);
			return null;
		}

		String appVer = ResourceParser.readStringFromFile(file, "app_version");
		if (NumberUtils.isDecimal(appVer)) {
			Logger.log(LogCategory.SPEED, TAG, "Getting installed app version: " + (System.currentTimeMillis() - startTime) / 1000.0);
			return Double.parseDouble(appVer);
		} else {
			return 0.;
		}
	}


	/**
	 * Returns 0.0 when the entry is missing, is not a number, or the zip can't be read. Such a zip
	 * never beats an installed version of 0.0 or higher.
	 */
	private static Double getZipAppVersion(File zipFile) {
		final long startTime = System.currentTimeMillis();
		try {
			try (ZipFile zip = new ZipFile(zipFile)) {
				ZipEntry entry = zip.getEntry("settings/common.xml");
				if (entry != null) {
					try (InputStream stream = zip.getInputStream(entry)) {
						String appVer = ResourceParser.readStringFromStream(stream, "app_version");
						if (NumberUtils.isDecimal(appVer)) {
							Logger.log(LogCategory.SPEED, TAG, "Get local zip app version: " + (System.currentTimeMillis() - startTime) / 1000.0);
							return Double.parseDouble(appVer);
						} else {
							Logger.log(LogCategory.DATABASE, TAG, "Local zip version is not number: " + appVer);
						}
					}
				}
			}
			Logger.log(LogCategory.DATABASE, TAG, "Local zip was not found: " + zipFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0.0;
	}


	public static void deployConfigSetById(String documentKey, boolean isCurrentlyUsed, boolean forceDeploy) {
		Object[] zipFileIdAppName = downloadArchiveById(documentKey);
		if (zipFileIdAppName == null || zipFileIdAppName.length <= 0 ) return;
		deployArchive((File) zipFileIdAppName[0], (String) zipFileIdAppName[1], isCurrentlyUsed, forceDeploy);
	}


	public static void deployArchive(File zipFile, String appCodeName, boolean isCurrentlyUsed, boolean forceDeploy) {
		if (zipFile == null) {
			Logger.log(LogCategory.DATABASE, TAG, "Local zip not found.");
			return;
		}

		// forceDeploy skips only the version comparison. isCurrentlyUsed is still honoured inside
		// deployConfigSet.
		if (!forceDeploy && !isZipNewerThanInstalled(zipFile, appCodeName)) {
			return;
		}

		deployConfigSet(zipFile, isCurrentlyUsed);
	}


	public static void deployFromAssets(String appName, boolean forceDeploy) {
		File zipFile = extractFromAssets(appName);
		// Asset deploys are never treated as in use, so a newer or forced asset zip replaces the
		// installed folder.
		deployArchive(zipFile, appName, false, forceDeploy);
	}


	/**
	 * Example: installed 1.2 and zip 1.3 give true. Equal versions give false, so redeploying the
	 * same version needs forceDeploy.
	 */
	public static boolean isZipNewerThanInstalled(File zipFile, String appName) {
		Double appVer;
		double zipAppVer;

		if ((appVer = getInstalledAppVersion(appName)) == null) {
			return true;
		}
		zipAppVer = getZipAppVersion(zipFile);

		Logger.log(LogCategory.DATABASE, TAG, "Checking app update : " + appName + ",  local app zip version: " + zipAppVer + " vs installed app version: " + appVer);
		return zipAppVer > appVer;
	}


	/**
	 * deleteQuietly handles its own errors, so only a failing directory delete reaches the catch.
	 */
	public static void deleteConfigSet(String appName) {
		final AppStorage storage = AppStorage.INSTANCE;
		final File archive = storage.getConfigSetsFolder().getFile(appName + ".zip");
		final File appFolder = storage.getAppFolder(new ObrolioApp(appName));
		try {
			if (archive.exists()) {
				FileUtils.deleteQuietly(archive);
			}
			if (appFolder.exists()) {
				FileUtils.deleteDirectory(appFolder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns true after all entries are written. Returns false, after showing a warning dialog,
	 * on any failure. Entries written before a failure stay on disk.
	 */
	public static boolean unzipArchive(File archive, File target) {
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                File file = new File(target, entry.getName());
                String targetPath = target.getCanonicalPath() + File.separator;
                // Resolving both paths canonically turns an entry like "../x" into a path outside
                // target, which throws and is reported through the outer catch. The trailing
                // separator keeps a sibling folder such as "target-old" from passing the prefix
                // test for "target".
                if (!(file.getCanonicalPath() + File.separator).startsWith(targetPath)) {
                    throw new SecurityException();
                }
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.mkdirs();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
						copyStreamToFile(in, file);
					}
                }
            }
            try {
                // A failure while closing is reported but still returns true, because every entry
                // has already been written.
                zip.close();
            } catch (Exception e) {
                e.printStackTrace();
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
                        ResourceManager.getInstance().resolveString("@string/$msgBoxConfigurationSetHandlerError") + e.getMessage());
            }
            return true;
        } catch (Exception e) {
			e.printStackTrace();
			DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
					ResourceManager.getInstance().resolveString("@string/$msgBoxConfigurationSetHandlerError") + e.getMessage());
			return false;
        }
    }

}
