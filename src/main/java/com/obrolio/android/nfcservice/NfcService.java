/*
 * Reads NFC tags delivered to the host activity and can write text to them. The constructor needs
 * an Activity; it sets defaults and prepares foreground dispatch, and the lifecycle callbacks turn
 * dispatch on and off. handleIntent accepts the three NFC discovery actions, builds the tag data
 * with TagReader and passes it through the read-interval gate in shouldProcessTag. It then gives
 * feedback and shows an optional progress dialog, and readTagInBackground does the tag I/O on a
 * worker thread. deliverResult returns to the main thread to close the dialog, store the result,
 * notify the listener and hand the data to the base class.
 */
package com.obrolio.android.nfcservice;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.Locale;

import nfc.NfcServiceData;

import nfc.HapticMode;
import nfc.IdType;
import nfc.ReadResult;
import nfc.WriteMode;

import app.nfc.IntentTextExtractor;
import app.nfc.NdefHelper;
import app.nfc.TagReader;

import ui.DialogHelper;
import ui.SoundPlayer;

import app.service.ServiceBase;
import app.service.ServiceResult;
import listeners.ScanService;

/**
 * Utility class for reading NFC tags.
 */
public class NfcService extends ServiceBase implements ScanService {

	static private final String LOG_TAG = "com.obrolio.android.nfcservice.b";

	/**
	 * Called on the main thread, with true only when the tag operation ended with
	 * ReadResult.SUCCESS.
	 */
	public interface ResultListener {
		public void onResult(boolean isSuccess);
	}

	private ReadResult readResult = null;
	/**
	 * Carries the worker thread's result from readTagInBackground into deliverResult on that same
	 * thread.
	 */
	private final ThreadLocal<ReadResult> threadResult = new ThreadLocal<>();
	private String lastMessage = null;

	private Context context2;
	/**
	 * When true, NDEF tags get a busy mark written after processing; when false, an existing mark
	 * is removed first.
	 */
	private boolean busy = false;
	private boolean skipNdef = false;
	private boolean silent = false;
	private boolean reprocess = false;
	/**
	 * Public and static, so shared by all instances. Once true, no more interval warnings are
	 * shown, and shouldProcessTag refuses tags after the interval has passed.
	 */
	public static boolean warningShown = false;

	private HapticMode feedbackMode = HapticMode.NONE;
	private IdType idType = IdType.TAGID;

	/**
	 * Static so the static dialog code in isNdefReady and showWirelessDialog can use these texts
	 * without an instance.
	 */
	private static String cancelText;
	private static String okText;
	private static String questionText;
	private String progressMessage;
	private String notSupportedText;
	private static String adapterRequiredText;
	private String securityErrorText;
	private String vibrateErrorText;
	private String alertFileText;
	private String supportedTypesText;
	private String sameTagText;
	private String noReadText1;
	private String noReadText2;
	private String noReadText3;
	private String tagId;

	public String writeData = null;

	// Customisable items
	private boolean feedbackEnabled;
	/**
	 * Stored in milliseconds; the constructor sets 5 seconds, which is 5000.
	 */
	private int readIntervalMillis = 0;
	/**
	 * Used by getLocalizedString for every default text; shared by all instances.
	 */
	private static Locale locale;
	private String soundFile = null;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;

	ProgressDialog progressDialog = null;

	/**
	 * Keeps a second enable-NFC dialog from opening until a button of the first one is pressed.
	 */
	private static boolean dialogShown = false;

	public ResultListener listener = null;

	private ReadIntervalTimer timer;

	public NfcService(Context contxt) {
		super(contxt, "NFCSERVICE_CODE");

		// With a non-activity context the constructor returns early, so context2, the adapter and
		// the timer stay null.
		if (!(contxt instanceof Activity)) {
			DialogHelper
					.showMessage(
							contxt,
							"Context has to be activity that hosts nfc service. Service not initialised properly",
							0);
			return;
		}

		context2 = contxt;
		setReading(true);
		// Runs before the timer is created, so the timer starts with 5000 ms.
		setReadIntervalSeconds(5);
		setFeedbackEnabled(true);
		setFeedbackMode(HapticMode.VIBRATE);
		setReprocess(false);
		setupForegroundDispatch();

		if (this.timer == null) {
			this.timer = new ReadIntervalTimer();
			timer.setIntervalMillis(readIntervalMillis);
		}
	}

	@Override
	public void onStart() {
		// The platform throws IllegalStateException when the activity is not in the foreground; it
		// is ignored here, and onResumeReceived enables dispatch again.
		if (nfcAdapter != null) {
			if (nfcAdapter.isEnabled()) {
				try {
					nfcAdapter.enableForegroundDispatch(
							(Activity) context2, pendingIntent, intentFilters,
							techLists);
				} catch (IllegalStateException ex) {
				}
			}
		}
	}

	@Override
	public void onResumeReceived() {
		super.onResumeReceived();
		if (nfcAdapter != null) {
			if (nfcAdapter.isEnabled()) {
				if (context2 instanceof Activity) {
					try {
						nfcAdapter.enableForegroundDispatch(
								(Activity) context2, pendingIntent,
								intentFilters, techLists);
					} catch (SecurityException ex) {
						// Without permission the message is shown and the host activity is
						// finished.
						DialogHelper.showMessageAndFinish(context2,
								getSecurityErrorText(),
								getLocalizedString(context2, R.string.app_name),
								true);
					} catch (IllegalStateException ex) {
					} catch (Exception ex) {
						ex.printStackTrace();						
					}
				}
			}
		}
	}

	@Override
	public void onPauseReceived() {
		super.onPauseReceived();
		if (nfcAdapter != null) {
			if (context2 instanceof Activity) {
				try {
					// Dispatch is turned off whenever the host pauses, and turned back on in
					// onResumeReceived.
					nfcAdapter.disableForegroundDispatch((Activity) context2);
				} catch (SecurityException ex) {
					DialogHelper.showMessageAndFinish(context2,
							getSecurityErrorText(),
							getLocalizedString(context2, R.string.app_name),
							true);
				}
			}
		}
	}

	@Override
	public void onStop() {
		if (nfcAdapter != null) {
			if (context2 instanceof Activity) {
				try {
					nfcAdapter.disableForegroundDispatch((Activity) context2);
				} catch (IllegalStateException ex) {
				}
			}
		}
	}

	/**
	 * Checks if NFC service is ready for scanning.
	 * 
	 * @param showErrors
	 *            if set to <b>true</b> the adapter is checked and error
	 *            dialogues will be shown
	 * @return true if ready, false otherwise
	 */
	public static boolean isNfcReady(final Context context, boolean showErrors) {
		// With showErrors false this returns true without looking at the adapter.
		if (showErrors) {
			final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
			if (nfcAdapter == null) {
				DialogHelper
						.showDialog(context, getAdapterRequiredText(context),
								DialogHelper.noIcon, "Error",
								true, 0);
				return false;
			}

			if (!nfcAdapter.isEnabled()) {
				showWirelessDialog(context);
				return false;
			}
		}
		return true;
	}

	private void dismissDialog(ProgressDialog progressDialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private ProgressDialog showProgressDialog(String text) {
		return DialogHelper.createProgressDialog(context2, text, 0, false, 0, 0);
	}

	/**
	 * The pending intent relaunches the host activity's own class with SINGLE_TOP, so tag intents
	 * reach the running instance. FLAG_MUTABLE lets the system add the tag extras to it.
	 */
	private void setupForegroundDispatch() {
		if (pendingIntent == null) {
			pendingIntent = PendingIntent.getActivity(
					(Activity) context2,
					0,
					new Intent((Activity) context2, context2.getClass())
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					PendingIntent.FLAG_MUTABLE);
		}

		if (intentFilters == null) {
			intentFilters = new IntentFilter[] {
					new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
					new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
					new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED), };
		}

		// No tech lists, so only the three action filters select tags.
		techLists = null;

		if (nfcAdapter == null) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(context2);
		}
	}

	/**
	 * Sets the button OK text.
	 */
	public void setOkText(String nfcServiceButtonOK) {
		this.okText = nfcServiceButtonOK;
	}

	/**
	 * Sets the question text.
	 */
	public void setQuestionText(String nfcServiceQuestion) {
		this.questionText = nfcServiceQuestion;
	}

	/**
	 * Set to true if you do not want to look into the NDEF message although
	 * the tag has it.
	 */
	public void setSkipNdef(boolean skipNdef) {
		this.skipNdef = skipNdef;
	}

	public static void setLocale(Locale value) {
		locale = value;
	}

	public void setReading(boolean value) {
		isReading = value;
	}

	/**
	 * For example 3 becomes 3000. The timer picks up the new value only the next time
	 * shouldProcessTag restarts it.
	 */
	public void setReadIntervalSeconds(int value) {
		readIntervalMillis = 1000 * value;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean value) {
		silent = value;
	}

	public void setFeedbackEnabled(boolean value) {
		feedbackEnabled = value;
	}

	public ReadResult getReadResult() {
		return readResult;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public void setFeedbackMode(HapticMode feedbackMode) {
		this.feedbackMode = feedbackMode;
	}

	public void setSoundFile(String soundFileName) {
		soundFile = soundFileName;
	}

	public void setIdType(IdType idType) {
		this.idType = idType;
	}

	public void setWriteData(String writeData) {
		this.writeData = writeData;
	}

	/**
	 * VIBRATE buzzes for 250 ms. SOUND plays the chosen file, or else the bundled nfc_scan.mp3,
	 * and reports a missing asset. NONE has no case and does nothing.
	 */
	private void giveFeedback() {
		if (feedbackMode != null) {
			switch (feedbackMode) {
			case VIBRATE:
				Vibrator vibrator = (Vibrator) context2
						.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					try {
						vibrator.vibrate(250);
					} catch (SecurityException ex) {
						DialogHelper.showMessage(context2,
								getVibrateErrorText(),
								0);
					}
				}
				break;
			case SOUND:
				boolean result;
				if (soundFile != null) {
					SoundPlayer.playFile(context2, soundFile);
					break;
				}

				result = SoundPlayer.playAsset(context2, "nfc_scan.mp3");
				if (result == false) {
					DialogHelper.showMessage(context2, getAlertFileText()
							+ "nfc_scan.mp3 .\n"
							+ getSupportedTypesText(),
							0);
				}
				break;
			}
		}
	}

	/**
	 * When false, every tag inside the interval is refused; when true, only a repeat of the last
	 * accepted tag is refused.
	 */
	private boolean isReading = false;

	/**
	 * While the timer runs, a repeated tag (when reading) or any tag (when not reading) is
	 * refused, and a warning is shown once. A different tag while reading falls through and is
	 * accepted without restarting the timer. After the timer has passed, the timer restarts on a
	 * new thread and the tag is accepted, unless a warning was already shown. The message uses
	 * whole seconds: with a 5000 ms interval and 3200 ms left it shows 5 and 3, and 0 ms left
	 * shows the full 5.
	 */
	private boolean shouldProcessTag(String newTagId) {
		if (!timer.isPassed()) {
			if (isReading && isSameTag(newTagId)) {
				Log.d(LOG_TAG, "isReading: " + isReading + " check : "
						+ isSameTag(newTagId) + " isPassed : "
						+ timer.passed);
				if (warningShown == false) {
					DialogHelper
							.showMessage(
									context2,
									String.format("%s %s %s %s %s",
											this.getSameTagText(),
											readIntervalMillis / 1000, this.getNoReadText2(),
											(timer.getRemainingMillis() == 0 ? readIntervalMillis
													: timer.getRemainingMillis()) / 1000, this
													.getNoReadText3()),
									1);
					warningShown = true;
				}
				return false;
			} else if (!isReading) {
				if (warningShown == false) {
					DialogHelper
							.showMessage(
									context2,
									String.format("%s %s %s %s %s",
											this.getNoReadText1(),
											readIntervalMillis / 1000, this.getNoReadText2(),
											(timer.getRemainingMillis() == 0 ? readIntervalMillis
													: timer.getRemainingMillis()) / 1000, this
													.getNoReadText3()),
									1);
					warningShown = true;
				}
				return false;
			}
		} else if (!warningShown) {
			timer.setIntervalMillis(readIntervalMillis);
			timer.setPassed(false);
			new Thread(timer).start();
		}else{
			return false;
		}

		return true;
	}

	/**
	 * tagId holds the last accepted tag, so before any tag is accepted nothing counts as the same
	 * tag.
	 */
	private boolean isSameTag(String newTagId) {
		return tagId != null && tagId.equals(newTagId);
	}

	private void deliverResult(final ServiceResult serviceResult,
			final Intent intent) {

		// Read on the worker thread before posting, because the main thread's ThreadLocal copy
		// would be empty.
		final ReadResult tagResult = threadResult.get();
		Handler handler2 = new Handler(Looper.getMainLooper());
		handler2.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					dismissDialog(progressDialog);
				}

				readResult = tagResult;
				NfcService.ResultListener listener = NfcService.this.listener;
				if (listener != null) {
					listener.onResult(readResult == ReadResult.SUCCESS);
				}

				NfcService.this
						.deliverResult(serviceResult);
				// Calls the base class's handleIntent, not this override, so the tag is not
				// processed here a second time.
				NfcService.super.handleIntent(intent);
			}
		});
	}

	/**
	 * Tag I/O runs off the main thread. For NDEF tags, the steps run in a fixed order: remove a
	 * stale busy mark when not busy, read the text, write writeData, then set the busy mark when
	 * busy. Each write overwrites this read's result, so the result reported is that of the last operation
	 * run.
	 */
	private void readTagInBackground(final Intent intent,
			final NfcServiceData nfcServiceData) {
		Thread nfcReadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as success, so a tag where no read or write step fails reports SUCCESS.
				ReadResult tagResult = ReadResult.SUCCESS;
				try {
					boolean result = false;

					try {
						result = NdefHelper
								.isNdef(intent);
					} catch (IOException | SecurityException ex) {
						// If the NDEF check throws, result stays false and the tag takes the
						// non-NDEF path.
						ex.printStackTrace();
					}

					if (result) {

						if (!isBusy()) {
							if (NdefHelper
									.hasBusyMark(intent)) {
								
								tagResult = NdefHelper
										.writeBusyMark(intent, WriteMode.REMOVE);
							}
						}

						if (!skipNdef) {
							// Content already filled in by TagReader is kept and not read again.
							if (nfcServiceData.getContent() == null) {
								try {
									nfcServiceData
											.setContent(NdefHelper
													.readText(intent));
								} catch (IOException ex) {
									tagResult = ReadResult.READ_FAILED;
									ex.printStackTrace();
								}
							}
						}

						if (writeData != null) {
							tagResult = NdefHelper.writeText(
									intent, writeData);
						}

						if (isBusy()) {
							if (!NdefHelper
									.hasBusyMark(intent)) {
								tagResult = NdefHelper
										.writeBusyMark(intent, WriteMode.SET);
							}
						}
					} else {
						if (writeData != null) {
							// Tags without NDEF get writeData through IntentTextExtractor's own
							// encoding.
							tagResult = IntentTextExtractor.write(
									IntentTextExtractor.encode(writeData), intent);
						}
					}
				} catch (IllegalStateException | ArrayIndexOutOfBoundsException ex) {
					// These are printed, and the tag result stays whatever the last completed step
					// set.
					ex.printStackTrace();					
				}

				final ServiceResult result = new ServiceResult(nfcServiceData);
				Log.i("NFC", "TagID: " + nfcServiceData.getTagId() + "; Content: "
						+ nfcServiceData.getContent() + ";");

				threadResult.set(tagResult);
				deliverResult(result, intent);
			}

		});
		nfcReadThread.start();
	}

	@Override
	public void handleIntent(final Intent intent) {

		String actionCmp1 = NfcAdapter.ACTION_NDEF_DISCOVERED;
		String actionCmp2 = NfcAdapter.ACTION_TECH_DISCOVERED;
		String actionCmp3 = NfcAdapter.ACTION_TAG_DISCOVERED;

		// Intents with any other action are ignored and are not passed to the base class.
		if (!actionCmp1.equals(intent.getAction())
				&& !actionCmp2.equals(intent.getAction())
				&& !actionCmp3.equals(intent.getAction()))
			return;

		String action = intent.getAction();
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Reset here, and replaced on the main thread by the worker's result in deliverResult.
		readResult = ReadResult.SUCCESS;

		// The NDEF messages extra is passed only when NDEF is not skipped.
		NfcServiceData nfcServiceData = TagReader
				.readTag(action, tag, !skipNdef ? intent.getParcelableArrayExtra(
						NfcAdapter.EXTRA_NDEF_MESSAGES) : null, intent, skipNdef);

		if (reprocess) {
			nfcServiceData = TagReader
					.readAdditionalData(nfcServiceData, tag);
		}

		// A refused tag gets no feedback, no I/O and no result delivery.
		if ((shouldProcessTag(nfcServiceData.getTagId()) == false)) {
			return;
		}

		// Updated only for accepted tags, so isSameTag compares against the last tag that was
		// processed.
		tagId = nfcServiceData.getTagId();

		if (this.feedbackEnabled) {
			giveFeedback();
		}

		// A dialog is shown only if a progress message was set, and any previous one is closed
		// first.
		if (progressMessage != null) {
			dismissDialog(progressDialog);
			progressDialog = showProgressDialog(progressMessage);
		}

		readTagInBackground(intent, nfcServiceData);
	}

	/**
	 * Tags arrive as intents (handleIntent); an activity result is not this service's.
	 */
	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The scan is over: a progress dialog still shown is closed.
	 */
	@Override
	public void finishScan() {
		dismissDialog(progressDialog);
		progressDialog = null;
	}

	/**
	 * Each text getter returns the text set through its setter, or else the resource in the chosen
	 * locale.
	 */
	private String getAlertFileText() {
		return alertFileText != null ? alertFileText
				: getLocalizedString(context2,
						R.string.nfcServiceMsgNfcAlertFileRequired);
	}

	public void setAlertFileText(String alertFileText) {
		this.alertFileText = alertFileText;
	}

	private String getSupportedTypesText() {
		return supportedTypesText != null ? supportedTypesText
				: getLocalizedString(context2,
						R.string.nfcServiceMsgNfcSupportedAssetFileTypes);
	}

	public void setSupportedTypesText(String supportedTypesText) {
		this.supportedTypesText = supportedTypesText;
	}

	public IdType getIdType() {
		return idType;
	}

	private String getSameTagText() {
		return sameTagText != null ? sameTagText : getLocalizedString(context2,
				R.string.nfcServiceMsgNoReadIntervalPart1SameTag);
	}

	public void setSameTagText(String sameTagText) {
		this.sameTagText = sameTagText;
	}

	private String getNoReadText1() {
		return noReadText1 != null ? noReadText1 : getLocalizedString(context2,
				R.string.nfcServiceMsgNoReadIntervalPart1);
	}

	public void setNoReadText1(String noReadText1) {
		this.noReadText1 = noReadText1;
	}

	private String getNoReadText2() {
		return noReadText2 != null ? noReadText2 : getLocalizedString(context2,
				R.string.nfcServiceMsgNoReadIntervalPart2);
	}

	public void setNoReadText2(String noReadText2) {
		this.noReadText2 = noReadText2;
	}

	private String getNoReadText3() {
		return noReadText3 != null ? noReadText3 : getLocalizedString(context2,
				R.string.nfcServiceMsgNoReadIntervalPart3);
	}

	public void setNoReadText3(String noReadText3) {
		this.noReadText3 = noReadText3;
	}

	public boolean isBusy() {
		return busy;
	}

	private String getSecurityErrorText() {
		return securityErrorText != null ? securityErrorText
				: getLocalizedString(context2,
						R.string.nfcServiceMsgSecurityException);
	}

	public void setSecurityErrorText(String securityErrorText) {
		this.securityErrorText = securityErrorText;
	}

	public void setVibrateErrorText(String vibrateErrorText) {
		this.vibrateErrorText = vibrateErrorText;
	}

	private String getVibrateErrorText() {
		return vibrateErrorText != null ? vibrateErrorText
				: getLocalizedString(context2,
						R.string.nfcServiceMsgSecutiryExceptionVibrate);
	}

	public void setBusy(boolean value) {
		busy = value;
	}

	/**
	 * Static, because showWirelessDialog is static and passes its own context.
	 */
	private static String getOkText(Context ctx) {
		return okText != null ? okText : getLocalizedString(ctx,
				R.string.nfcServiceOk);
	}

	private static String getQuestionText(Context ctx) {
		return questionText != null ? questionText : getLocalizedString(ctx,
				R.string.nfcServiceQuestion1);
	}

	public void setAdapterRequiredText(String value) {
		adapterRequiredText = value;
	}

	private static String getAdapterRequiredText(Context ctx) {
		return adapterRequiredText != null ? adapterRequiredText
				: getLocalizedString(ctx,
						R.string.nfcServiceMsgNfcAdapterRequired);
	}

	private static String getCancelText(Context ctx) {
		return cancelText != null ? cancelText : getLocalizedString(ctx,
				R.string.nfcServiceCancel);
	}

	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}

	/**
	 * Workaround for retrieving a text resource in the selected language.
	 */
	private static String getLocalizedString(Context ctx, int id) {
		Configuration conf = new Configuration();
		conf.locale = locale;
		ctx.getResources().updateConfiguration(conf, null);
		return ctx.getResources().getString(id);
	}

	/*
	 * Asks the user to enable NFC in the wireless settings.
	 */
	private static void showWirelessDialog(Context ctx) {
		final Context context = ctx;
		// The dialog is built on every call but shown only when none is open.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getQuestionText(ctx))
				.setCancelable(false)
				.setPositiveButton(getOkText(ctx),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent4 = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent4);
								// Both buttons clear the flag, so the next isNfcReady check can
								// ask again.
								dialogShown = false;
							}
						})
				.setNegativeButton(getCancelText(ctx),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialogShown = false;
							}
						});

		Dialog alert = builder.create();

		if (!dialogShown) {
			alert.show();
			dialogShown = true;
		}
	}

	/**
	 * When true, handleIntent also asks TagReader.readAdditionalData for more data before the
	 * interval check.
	 */
	public void setReprocess(boolean reprocess) {
		this.reprocess = reprocess;
	}

	/**
	 * Null means no progress dialog is shown while the tag is processed.
	 */
	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}

	public void setNotSupportedText(String notSupportedText) {
		this.notSupportedText = notSupportedText;
	}

	/**
	 * One listener at a time; a new one replaces the old.
	 */
	public void setListener(NfcService.ResultListener listener) {
		this.listener = listener;
	}

}
