/*
 * Preloads on the main thread every app screen marked keep-in-memory that has no registered view,
 * then reports completion. run only posts one Runnable to the main looper, so the loading happens
 * on the UI thread after run returns. interrupt sets a flag that the loop checks before each
 * screen. A finished pass sets activity.isPaused and sends resultHandler a message carrying
 * BaseEvent.DEFAULT_FLAG; an interrupted pass sends nothing.
 */
package com.obrolio.layout;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.action.BaseEvent;
import app.diagnostics.LayoutUtils;
import files.AppFileLocator;

import com.obrolio.activities.LayoutActivity;

public class LayoutLoaderThread extends Thread {

		private LayoutActivity activity;
		private boolean interruptRequested = false;
		private Handler resultHandler;
		public Handler callbackHandler;
		
		public LayoutLoaderThread(LayoutActivity activity, Handler resultHandler, Handler callbackHandler) {
			this.resultHandler = resultHandler;
			this.activity = activity;
			this.callbackHandler = callbackHandler;
		}
		
		/**
		 * The posted work runs after this thread's run has returned, so the thread's own interrupt
		 * status can't stop it; only the flag does.
		 */
		@Override
        public void interrupt() {
                super.interrupt();
                interruptRequested = true;
        }
		
		@Override
		 public void run() {
			 this.setName("child");
		     Handler mHandler = new Handler(Looper.getMainLooper());
		     mHandler.post(new Runnable() {

		    	 @Override
		    	 public void run() {
		    		 // preload the layouts marked to be kept in memory that are not loaded yet
		    		 for (String screenId : AppFileLocator.instance.getAppRegistry().listAppIds()) {
		    			 if (interruptRequested) return;
						 // A screen is loaded only when its layout id resolves to -1 against
						 // activity.screenIds and no view is registered under that result.
						 if (!ViewRegistry.hasView(LayoutUtils.getResourceId(LayoutUtils.getLayoutViewId(activity, screenId), activity.screenIds)) && LayoutUtils.getResourceId(LayoutUtils.getLayoutViewId(activity, screenId), activity.screenIds) == -1) {
							 boolean keepInMemory = LayoutUtils.isKeepInMemory(screenId);
							 if (keepInMemory) {
								 LayoutUtils.loadLayout(LayoutUtils.getLayoutViewId(activity, screenId), activity.getResources().getConfiguration().orientation, true);
							 }
						 }
		    		 }
		    		 activity.isPaused = true;
		    		 Message msg = resultHandler.obtainMessage();
		             msg.obj = BaseEvent.DEFAULT_FLAG;
		             resultHandler.sendMessage(msg);
		    	 }
		    	 
		     });
		 }
	}
