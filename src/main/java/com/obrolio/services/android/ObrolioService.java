/*
 * Runs the app as a foreground data-sync service. Creating it posts an ongoing notification that
 * opens StartActivity. Every start command starts replication polling and makes sure the
 * replicator watchdog is running. Destroy or a system timeout removes the notification and stops
 * the service. START_STICKY asks the system to recreate the service after it is killed, and onBind
 * returning null means clients can start it but never bind to it.
 */
package com.obrolio.services.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obrolio.R;
import com.obrolio.activities.StartActivity;

import app.actions.ReplicationNotifier;

import app.replication.ReplicatorRegistry;

public class ObrolioService extends Service {

    /**
     * Matches the requested class name against the running-service list. Passing Integer.MAX_VALUE
     * means the list is not cut short. Since API 26 the system reports only the caller's own
     * services, which still covers this app's services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	private void startForegroundNotification() {
		try {
			Intent serviceIntent = new Intent(this, StartActivity.class);
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 1 identifies this PendingIntent. FLAG_IMMUTABLE is required for
			// PendingIntents on API 31 and later.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
			// On API 26 and later a notification channel with this id has to exist before posting,
			// or the notification is not shown.
			Notification notification = new NotificationCompat.Builder(this, "ObrolioServiceChannel")
					.setContentTitle("")
					.setContentText("")
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.ic_launcher_notificationbar_turquoise_turquoise)
					.setOngoing(true)
					.build();

			// The overload that takes a service type exists only from API 29. The data-sync type
			// has to match the type declared for this service in the manifest.
			if (Build.VERSION.SDK_INT >= 29) {// Android API 29 level
				startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			} else {
				startForeground(1, notification);
			}
			final NotificationManager notMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Posting under the same id 1 replaces the notification startForeground already shows
			// rather than adding a second one.
			notMan.notify(1, notification);
		} catch (Exception e) {
			// A failing startForeground, for example one the system refuses, is caught here, so
			// the service keeps running without foreground status.
			e.printStackTrace();
		}
	}

	private void stopForegroundAndSelf() {
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundNotification();
	}

	@Override
	public void onDestroy() {
		stopForegroundAndSelf();
		ReplicationNotifier.getInstance().stopPolling();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ReplicationNotifier.getInstance().startPolling();
		ReplicatorRegistry.getInstance().ensureWatchdogRunning();
		return Service.START_STICKY;
	}

	@Override
	public void onTimeout(int startId, int fgsType) {
		stopForegroundAndSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
