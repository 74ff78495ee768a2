/*
 * Relaunches a configured boot app on boot-completed and media-mounted broadcasts and, once both
 * events have been seen, starts an hourly update alarm. Two static flags remember events across
 * separate broadcasts. When both are true they are reset and startUpdateAlarm runs, so a later
 * pair has to arrive before it runs again. Every broadcast, whatever its action, also runs
 * startAppOnBoot and enqueues WatchDogUpgrade.
 */
package com.obrolio.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import logging.Logger;

import app.diagnostics.PrefsHelper;
import files.AppFileLocator;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;

import java.io.File;

public class CommandReciever extends BroadcastReceiver {

	private static final String TAG = CommandReciever.class.getName();
	private static boolean bootCompleted;
	private static boolean mediaMounted;
	private final static String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	private final static String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
	private static UpdateAppAlarmReceiver updateAppAlarmReceiver;

	private static boolean isAlarmStarted(Context context) {
		try {
			Intent alarmIntent = new Intent(context, UpdateAppAlarmReceiver.class);
			// FLAG_NO_CREATE returns an existing matching PendingIntent or null without creating
			// one, so non-null means the alarm broadcast is already registered; any exception
			// counts as not started.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (pendingIntent != null) return true;
		}
		catch (Exception ex){}
		return false;
	}

	private boolean isSDCardMounted(){
		String state=Environment.getExternalStorageState();
		// Polls the storage state once a second and returns false after 15 waits without
		// "mounted", or on interrupt, so a boot broadcast can block for about 15 seconds.
		int delay = 15;
		while (!state.equals("mounted")) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
			state=Environment.getExternalStorageState();
			if (--delay <= 0) {
				return false;
			}
		}
		return true;
	}

	private void startAppOnBoot(Context context) {
		StorageHandler.getInstanceWithContext(context);
		// "$none" is both the default and the marker for no boot app, matched ignoring case.
		String bootApp = PrefsHelper.getDefaultString("PREF_KEY_BOOT_APP", "$none");
		if (!bootApp.equalsIgnoreCase("$none")) {
			File configSet = AppFileLocator.instance.getAppFile(new ObrolioApp(bootApp));
			// When the app's file is absent, its configuration set, looked up by app name in the
			// "system" store, is deployed before any launch.
			if (!configSet.exists()) {
				ConfigurationSetHandler.deployConfigSetById(StorageHandler.getInstance().createDocumentStore("system").getConfigurationSetId(bootApp), false, false);
			}
			// The launch happens only if a boot broadcast has arrived since the flags were last
			// reset.
			if (bootCompleted) {
				PackageManager manager = context.getPackageManager();
				Intent i;
				try {
					i = manager.getLaunchIntentForPackage(context.getPackageName());
					if (i == null)
						throw new PackageManager.NameNotFoundException();
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.putExtra(Intent.EXTRA_TEXT, PrefsHelper.getDefaultString("PREF_KEY_BOOT_APP", "$none"));
					i.putExtra("appName", PrefsHelper.getDefaultString("PREF_KEY_BOOT_APP", "$none"));
					i.putExtra("appProcessId", android.os.Process.myPid());
					context.startActivity(i);
				} catch (PackageManager.NameNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static void startUpdateAlarm(Context context) {
		// Runs when no alarm PendingIntent exists or when this process has no receiver yet; after
		// a process restart the static field is null, so this branch runs even if the alarm
		// exists.
		if (!isAlarmStarted(context) || updateAppAlarmReceiver == null) {
			// Set the alarm here.
			updateAppAlarmReceiver = new UpdateAppAlarmReceiver();
			updateAppAlarmReceiver.SetAlarm(AlarmManager.INTERVAL_HOUR);
			updateAppAlarmReceiver.executeUpdate();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log(Logger.LogCategory.OTHER, TAG, "onReceive(): " + intent.getAction()); 
		if (intent.getAction() != null && intent.getAction().equals(BOOT_COMPLETED)) {
			CommandReciever.bootCompleted = true;	
			Logger.log(Logger.LogCategory.OTHER, TAG, "onReceive(): " + "BOOT_COMPLETED"); 
			if (isSDCardMounted()) {
				CommandReciever.mediaMounted = true;
				Logger.log(Logger.LogCategory.OTHER, TAG, "onReceive(): " + "MEDIA_MOUNTED"); 
			}
		} else if (intent.getAction() != null && intent.getAction().equals(MEDIA_MOUNTED)) {
			CommandReciever.mediaMounted = true;
			Logger.log(Logger.LogCategory.OTHER, TAG, "onReceive(): " + "MEDIA_MOUNTED");
		}
		
		startAppOnBoot(context);
		
		if (CommandReciever.mediaMounted && CommandReciever.bootCompleted) {
			Logger.log(Logger.LogCategory.OTHER, TAG, "onReceive(): " + "MEDIA_MOUNTED|BOOT_COMPLETED");
			CommandReciever.mediaMounted = false;
			CommandReciever.bootCompleted = false;
			startUpdateAlarm(context);
		}
		
		WatchDogUpgrade.enqueueSelf();
	}
}
