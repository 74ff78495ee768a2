/*
 * A WorkManager worker that checks for over-the-air launcher updates. enqueueSelf registers one
 * unique periodic request named after the class, repeating every 15 minutes. Each run calls
 * checkForNewVersion, which first records the OTA repository in use. It then starts
 * DownloadOtaManager.check only when OTA is enabled and the package-install gate passes. All
 * exceptions are caught and printed, so a run never fails.
 */
package com.obrolio.services.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import logging.Logger;
import logging.Logger.LogCategory;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.utils.update.DownloadOtaManager;

import java.util.concurrent.TimeUnit;


public class WatchDogUpgrade extends Worker {
    private static String TAG = WatchDogUpgrade.class.getName();

    public WatchDogUpgrade(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Logger.log(LogCategory.SERVICE, TAG, "doWork()");
        checkForNewVersion();
        // Success is returned even when the check threw, because checkForNewVersion swallows its
        // exceptions. As a result, WorkManager never retries or backs off this work.
        return ListenableWorker.Result.success();
    }

    public static void checkForNewVersion() {
        try {
            Logger.log(LogCategory.SERVICE, TAG, "checkIfNewVersionObrolioLauncher()");
            // Recording the repository happens before the two gates, so it runs even when OTA is
            // disabled.
            DownloadOtaManager.INSTANCE.checkAndStoreOTARepoUsed(ObrolioLauncherApplication.getInstance());
            Logger.log(LogCategory.SERVICE, TAG, "Check 1: " + DownloadOtaManager.INSTANCE.isOtaEnabled());
            Logger.log(LogCategory.SERVICE, TAG, "Check 2: "
                    + DownloadOtaManager.INSTANCE.canInstallPackagesLauncherOrNotAvailable
                    (ObrolioLauncherApplication.getInstance().getApplicationContext()));

            // The same two conditions that were just logged are evaluated again here, and both
            // must hold before a download check starts.
            if (DownloadOtaManager.INSTANCE.isOtaEnabled() && DownloadOtaManager.INSTANCE.canInstallPackagesLauncherOrNotAvailable(
					ObrolioLauncherApplication.getInstance().getApplicationContext())) {
				Logger.log(LogCategory.SERVICE, TAG, "DownloadOtaManager start check");
				DownloadOtaManager.INSTANCE.check(ObrolioLauncherApplication.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enqueueSelf() {
        Logger.log(LogCategory.SERVICE, TAG, "enqueueSelf()");
        WorkManager.getInstance(ObrolioLauncherApplication.getInstance())
                .enqueueUniquePeriodicWork(
                        WatchDogUpgrade.class.getName(),
						ExistingPeriodicWorkPolicy.KEEP,
                        buildPeriodicRequest()
                );
    }

    private static PeriodicWorkRequest buildPeriodicRequest() {
        // 15 minutes is the shortest interval WorkManager accepts for periodic work.
        return new PeriodicWorkRequest.Builder(WatchDogUpgrade.class, 15, TimeUnit.MINUTES).build();
    }
}
