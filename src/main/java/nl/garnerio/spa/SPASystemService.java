/*
 * A long-running, unbound Android service that keeps a partial wake lock, watches for power
 * connect and disconnect, and raises sound alerts for pagings stored in PagingContentProvider.
 * onCreate builds one shared SoundPool and two timers that poll the provider: one plays a reminder
 * while any paging is unhandled, the other beeps for a recent unhandled fire alarm. A start
 * command with action "spa.smsreceiver" schedules the babysitter alarm, loads the paging named by
 * its "smsId" extra, plays its beep-code sound, vibrates, passes it to the transport and may open
 * IncomingPageActivity. The telephony call state is checked throughout to lower or skip sound and
 * vibration during a call.
 */
package nl.garnerio.spa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import nl.garnerio.spa.database.PagingContentProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPASystemService extends Service {

	/**
	 * Taken from the runtime class, so a subclass would log under its own simple name; onCreate
	 * uses it to name the SLF4J logger.
	 */
	private final String TAG = getClass().getSimpleName();

	public static final String ALARM_HANDLED_INTENT = "nl.garnerio.spa.intent.action.ALARM_HANDLED";

	protected static final String REMOTE_DIAG_PREFIX = "SPA";

	/**
	 * Static, and assigned only in onCreate; the timer tasks, receivers and other methods all log
	 * through it, so they rely on onCreate having run first.
	 */
	private static Logger mLogger = null;

	protected static char SMS_DELIMITING_CHAR = '\'';

	/**
	 * Important static variables to check whenever the SMS parsing on the App-side is changed
	 */
	protected static int NUMBER_MANDATORY_DELIMITING_CHARS = 7;
	/**
	 * Seven delimiting characters split a new-paging message into 7 + 1 = 8 fields.
	 */
	protected static int NUMBER_MANDATORY_FIELDS_NEW_SMS = NUMBER_MANDATORY_DELIMITING_CHARS + 1;
	protected static int NUMBER_MANDATORY_FIELDS_REMOVE_SMS = 3;

	/**
	 * Acquired in onCreate and released in onDestroy, keeping the CPU awake for the service's
	 * whole life so the timer tasks still run with the screen off.
	 */
	protected PowerManager.WakeLock mWakeLock;

	protected BatteryChangeReceiver mBattReceiver = null;

	/**
	 * Replaced by each soundAlertSMS call that finds a sound; every player it creates releases
	 * itself in its completion listener.
	 */
	protected MediaPlayer receivedSMSPlayer;

	protected IntentFilter mPDRIntentFilter;
	protected IntentFilter mSMSIntentFilter;

	protected SoundPool mSoundPool;

	protected TelephonyManager telephonyManager;

	/**
	 * Both loaded flags are set together by the single load listener, on the first load that
	 * completes, whatever its sample id or status.
	 */
	protected boolean recurringAlarmSoundLoaded = false;
	protected TimerTask recurringAlarmTask;
	protected Timer recurringAlarmTimer;
	protected int recurringAlarmSound;

	protected boolean silentAlarmLoaded = false;
	protected TimerTask silentAlarmTask;
	protected Timer silentAlarmTimer;
	protected int silentAlarmSound;

	/**
	 * The newest unhandled fire alarm gets a beep every 5 000 ms while less than 30 000 ms have
	 * passed since it was received, so about six beeps per alarm.
	 */
	protected static long SILENT_ALARM_DURATION = 30 * 1000;
	protected static long SILENT_ALARM_INTERVAL = 5 * 1000;

	protected static long ACTIVE_ALARM_REMINDER_INTERVAL = 10 * 1000;

	/**
	 * timeSilentAlarmStarted is written only by startSilentAlarm; lastReceivedSilentAlarm is
	 * overwritten on every silent-alarm tick that finds an alarm.
	 */
	protected long timeSilentAlarmStarted = 0;
	protected long lastReceivedSilentAlarm = 0;

	/**
	 * Each name begins with a slash because soundAlertSMS appends it directly to the absolute path
	 * of the public ringtones directory.
	 */
	protected String ringtoneFireAlarm = "/brandalarm.mp3";
	protected String ringtoneReception = "/receptieoproep.mp3";
	protected String ringtoneAlarm = "/oproep.mp3";
	protected String ringtoneAssistance = "/assistentieoproep.mp3";
	protected String ringtonePhonecall = "/telefoon.mp3";
	protected String ringtoneFrontDoor = "/voordeur.mp3";

	/**
	 * Absolute STREAM_MUSIC indices set before an asset sound plays; they are not scaled to the
	 * stream maximum, which is only logged.
	 */
	protected int RINGTONE_VOLUME_STANDARD = 12;
	protected int RINGTONE_VOLUME_DURING_CALL = 6;

	@Override
	public void onCreate() {
		super.onCreate();

		mLogger = LoggerFactory.getLogger(TAG);

		mLogger.info("SPA Service Started.");

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running but lets the screen and keyboard light turn off.
		mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SPASystemService");
		mWakeLock.acquire();

		// initialize battery notifications
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		mBattReceiver = new BatteryChangeReceiver();
		registerReceiver(mBattReceiver, filter);

		// from api 21 the SoundPool is built with AudioAttributes, before that only a stream type can be passed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Two streams let the reminder and the silent-alarm beep overlap when both timers fire
			// together.
			mSoundPool = new SoundPool.Builder().setMaxStreams(2)
					.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build()).build();
		} else {
			mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}

		// Registered before the loads below so no completion can be missed.
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sample, int status) {
				mLogger.debug("Timer sounds loaded");

				recurringAlarmSoundLoaded = true;
				silentAlarmLoaded = true;
			}
		});

		try {
			mLogger.debug("Loading timer sounds");
			// load returns the sample ids later used by play and unload; if openFd throws on the
			// first, the second is not loaded and both ids stay 0.
			recurringAlarmSound = mSoundPool.load(getAssets().openFd("reminder.mp3"), 1);
			silentAlarmSound = mSoundPool.load(getAssets().openFd("0beep.mp3"), 1);
		} catch (Exception ex) {
			mLogger.error("Exception while trying to load timer sounds : " + ex.toString());
		}

		// output the native sample rate, because that might affect some android devices
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager myAudioMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			String nativeSampleRate = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			mLogger.warn("Native OUTPUT_SAMPLE_RATE is : " + nativeSampleRate);
		}

		// Shared by both timer tasks, onStartCommand and soundAlertSMS; CALL_STATE_OFFHOOK is
		// treated as a call in progress.
		telephonyManager = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		// remind with a sound while there are unhandled pagings and no call is active
		recurringAlarmTimer = new Timer("RecurringAlarmTimer", true);
		recurringAlarmTask = new TimerTask() {
			@Override
			public void run() {
				Cursor c = getContentResolver().query(PagingContentProvider.URI_PAGINGS, null, "pagingstate = 0", null, null);
				int numberAlarms = 0;
				if (c != null) {
					numberAlarms = c.getCount();
					c.close();
				}
				// The reminder needs all three: at least one paging with pagingstate 0, no call
				// off hook, and the sample loaded.
				if (numberAlarms > 0 && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK && recurringAlarmSoundLoaded) {
					mSoundPool.play(recurringAlarmSound, 0.5f, 0.5f, 1, 0, 1);
					mLogger.debug("Playing recurring alarm sound");
				}
			}
		};

		mLogger.debug("Setting Timer recurring alarm");
		// First run 10 000 ms after creation, then every 10 000 ms at a fixed rate.
		recurringAlarmTimer.scheduleAtFixedRate(recurringAlarmTask, 10000, ACTIVE_ALARM_REMINDER_INTERVAL);

		// play the silent alarm beep while the latest unhandled fire alarm is still within its duration
		silentAlarmTimer = new Timer("SilentAlarmTimer", true);
		silentAlarmTask = new TimerTask() {
			@Override
			public void run() {
				// Sorted newest first, so moveToFirst below lands on the most recently received
				// unhandled fire alarm.
				Cursor c = getContentResolver().query(PagingContentProvider.URI_PAGINGS, null, "firealarm = 1 AND pagingstate = 0", null, "receivedtime DESC");
				if (c != null) {
					int numberAlarms = c.getCount();
					if (numberAlarms > 0) {
						c.moveToFirst();
						lastReceivedSilentAlarm = c.getLong(c.getColumnIndex("receivedtime"));

						// Example: an alarm received at T gives a beep at T + 12 000 because 12
						// 000 < 30 000; at T + 31 000 only the expiry message is logged.
						if (System.currentTimeMillis() < lastReceivedSilentAlarm + SILENT_ALARM_DURATION) {
							if (silentAlarmLoaded) {
								// Volume 0.7 when no call is active, lowered to 0.5 during a call;
								// the beep is played in both cases.
								if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
									mSoundPool.play(silentAlarmSound, 0.7f, 0.7f, 1, 0, 1);
								} else {
									mSoundPool.play(silentAlarmSound, 0.5f, 0.5f, 1, 0, 1);
								}
								mLogger.debug("Playing silent alarm sound");
							}
						} else mLogger.debug("Silent alarms are active but duration time has expired");
					}
					c.close();
				}
			}
		};

		mLogger.debug("Setting Timer silent alarm");
		// Starts after 9 000 ms, one second before the reminder timer's first run, then every 5
		// 000 ms.
		silentAlarmTimer.scheduleAtFixedRate(silentAlarmTask, 9000, SILENT_ALARM_INTERVAL);

		// Check-in state is resumed only once the transport reports the app as initialized.
		if (SPAGlobal.getSPATransport().isAppInitialized()) {
			((SPAGlobal)getApplicationContext()).resumeCheckInState(false, true);
		} else
			Log.d(TAG, "onCreate: Not showing resumeCheckInState as the app is not initialized yet");

		checkIfDefaultSMSHandler();

	}

	/**
	 * Only logs a warning; no handler registration happens here.
	 */
	private void checkIfDefaultSMSHandler() {
		mLogger.warn("Not running SMS inbox build, not registering as default SMS handler");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		mLogger.warn("onLowMemory() called, thus Service might be destroyed !");
	}

	@Override
	public void onTrimMemory(int passedLevel) {
		super.onTrimMemory(passedLevel);

		mLogger.info("onTrimMemory() called with level : " + passedLevel);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Release only when held, since releasing a wake lock that is not held throws.
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}

		// The timers are cancelled before the SoundPool is released so no further scheduled tick
		// starts on a released pool.
		recurringAlarmTimer.cancel();
		silentAlarmTimer.cancel();

		unregisterReceiver(mBattReceiver);

		mSoundPool.unload(recurringAlarmSound);
		mSoundPool.unload(silentAlarmSound);
		mSoundPool.release();

		mLogger.info("SPA Service Stopped.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		mLogger.info("onStartCommand(), Received start id " + startId + ": " + intent);

		// A null intent, as a sticky restart can deliver, or a null action is only logged; actions
		// other than "spa.smsreceiver" do nothing.
		if (intent != null) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals("spa.smsreceiver")) {
					// schedule the babysitter if it isn't scheduled yet
					Intent babysitIntent = new Intent(getBaseContext(), ServiceStarterActivity.class);
					babysitIntent.setAction("spa.babysit");
					// With FLAG_NO_CREATE, getActivity returns null when no matching PendingIntent
					// exists, so this tests for an existing babysitter without creating one.
					boolean alarmActive = (PendingIntent.getActivity(getBaseContext(), 0, babysitIntent,
							PendingIntent.FLAG_NO_CREATE) != null);
					if (!alarmActive) {
						babysitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mLogger.debug("Setting SPA babysitter");
						PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, babysitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
						// First trigger after ALARM_INTERVAL_5_MINS, then repeating inexactly at
						// that interval with RTC_WAKEUP, which wakes the device.
						am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ServiceStarterActivity.ALARM_INTERVAL_5_MINS,
								ServiceStarterActivity.ALARM_INTERVAL_5_MINS, pendingIntent);
					} else {
						mLogger.debug("Babysitter already scheduled...");
					}

					// -1 marks a missing extra and stops processing below.
					int receivedId = intent.getIntExtra("smsId", -1);
					if (receivedId != -1) {
						mLogger.info("onStartCommand(), Received Paging id : " + receivedId);
						ContentResolver cr = getApplicationContext().getContentResolver();
						// The selection is built from an int, so only digits reach the query text.
						Cursor c = cr.query(PagingContentProvider.URI_PAGINGS, null, "p_id = " + receivedId, null, null);

						if (c != null && c.getCount() != 0) {
							mLogger.info("onStartCommand(), Retrieved cursor is not empty");
							try {
								PagingMessage receivedPaging = SPAGlobal.getSPATransport().convertFromCursor(c);

								// A sound that cannot be played is only logged; the vibration,
								// the transport notification and the activity start still follow.
								try {
									// Any exception from the sound is logged here instead of
									// aborting the remaining steps.
									soundAlertSMS(receivedPaging);
								} catch (Exception ex) {
									mLogger.error("onStartCommand(), Error playing the alarm-sound : " + ex.toString());
								}
								// Vibration is skipped during a call; this uses SPAGlobal's
								// vibrate, not the private one in this class.
								if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
									((SPAGlobal) getApplicationContext()).vibrate();
								}

								SPAGlobal.getSPATransport().receivedPagingMessage(receivedPaging);

								// The incoming-page screen opens only for an add operation whose
								// id is above 0.
								if (receivedPaging.getOperatie() == SPAGlobal.INEX_OPERATION_ADD_ALARM && receivedPaging.getId() > 0 ) {
									mLogger.debug("Starting IncomingPageActivity, adding paging_index with number : " + receivedPaging.getId());

									final Intent in = new Intent(getApplicationContext(), IncomingPageActivity.class);
									in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
									in.putExtra("PAGING_INDEX", receivedPaging.getId());
									startActivity(in);
								}
							} catch (Exception ex) {
								mLogger.error("onStartCommand(), Error trying to retrieve received SMS : " + ex.toString());
							} finally {

								// Closes the cursor whether the paging was processed or an
								// exception was caught.
								c.close();
							}
						} else {
							mLogger.warn("onStartCommand(), retrieved an empty cursor !");
							if (c != null) {
								c.close();
							}
						}
					} else {
						mLogger.warn("onStartCommand(), passed paging-id is -1 (default value) !");
					}
				}
			} else {
				mLogger.warn("onStartCommand(), getAction or Intent returns NULL !");
			}
		} else {
			mLogger.warn("onStartCommand(), getAction or Intent returns NULL !");
		}

		// START_STICKY has the system recreate the service after it is killed, possibly calling
		// here with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is only ever started.
		return null;
	}


	private void soundAlertSMS(PagingMessage passedSMS) throws Exception {
		AssetFileDescriptor afd = null;
		String alternateSound = null;

		File path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_RINGTONES);
		mLogger.debug("soundAlertSMS() called, found ringtones path :" + path.toString());

		// Nothing plays for a remove operation or a paging with id 0.
		if (passedSMS.getOperatie() != SPAGlobal.INEX_OPERATION_REMOVE_ALARM && passedSMS.getId() != 0) {
			int code = passedSMS.getBeepcode();
			mLogger.debug("Starting to play paging-alarm sound, with code : " + code);

			// a custom ringtone in the public ringtones folder takes precedence over the bundled asset
			switch (code) {
				case 0:
					if (((SPAGlobal) this.getApplicationContext()).hasExternalStoragePublicRingtone(ringtoneFireAlarm))
						alternateSound = path.getAbsolutePath() + ringtoneFireAlarm;
					else
						afd = getAssets().openFd("0beep.mp3");
					break;
				case 1:
					if (((SPAGlobal) this.getApplicationContext()).hasExternalStoragePublicRingtone(ringtoneAlarm))
						alternateSound = path.getAbsolutePath() + ringtoneAlarm;
					else
						afd = getAssets().openFd("1beep.mp3");
					break;
				case 2:
					if (((SPAGlobal) this.getApplicationContext()).hasExternalStoragePublicRingtone(ringtoneReception))
						alternateSound = path.getAbsolutePath() + ringtoneReception;
					else
						afd = getAssets().openFd("2beep.mp3");
					break;
				case 3:
					if (((SPAGlobal) this.getApplicationContext()).hasExternalStoragePublicRingtone(ringtonePhonecall))
						alternateSound = path.getAbsolutePath() + ringtonePhonecall;
					else
						afd = this.getAssets().openFd("3beep.mp3");
					break;
				case 4:
					if (((SPAGlobal) this.getApplicationContext()).hasExternalStoragePublicRingtone(ringtoneFrontDoor))
						alternateSound = path.getAbsolutePath() + ringtoneFrontDoor;
					else
						afd = this.getAssets().openFd("4beep.mp3");
					break;
				case 5:
					if (((SPAGlobal) this.getApplicationContext()).hasExternalStoragePublicRingtone(ringtoneAssistance))
						alternateSound = path.getAbsolutePath() + ringtoneAssistance;
					else
						afd = this.getAssets().openFd("5beep.mp3");
					break;
				case 6:
					afd = this.getAssets().openFd("6beep.mp3");
					break;
				case 7:
					afd = this.getAssets().openFd("7beep.mp3");
					break;
				case 8:
					afd = this.getAssets().openFd("8beep.mp3");
					break;
				case 9:
					// Code 9 leaves both sources null, so no sound is played.
					afd = null;
					break;
				case 98:
					afd = this.getAssets().openFd("tourdefrancetoeter1.mp3");
					break;
				case 99:
					afd = this.getAssets().openFd("heb je even.mp3");
					break;
				default:
					afd = this.getAssets().openFd("d6000beep9.mp3");
					break;
			}

			// Only the asset branch sets the stream volume; a ringtone-file sound plays at
			// whatever volume the stream already has.
			if (afd != null) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

				// if we are in a call, then overrule the default volume and set it to a low value
				// this way the operator won't be beeped at max-volume on the back of an ear/microphone
				if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {

					am.setStreamVolume(AudioManager.STREAM_MUSIC, RINGTONE_VOLUME_DURING_CALL, 0);
					mLogger.debug("Phone is calling, playing media with volume : " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + max);
				} else {
					am.setStreamVolume(AudioManager.STREAM_MUSIC, RINGTONE_VOLUME_STANDARD, 0);
					mLogger.debug("Phone is not calling, playing media with volume : " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + max);
				}

				mLogger.debug("Creating and starting MediaPlayer for alarm-sound");

				receivedSMSPlayer = new MediaPlayer();
				receivedSMSPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mLogger.debug("Finished playing alarm-sound, releasing mediaplayer");
						mediaPlayer.release();
					}
				});
				// The caller may close the descriptor once setDataSource returns, so the asset
				// descriptor is closed before prepare.
				receivedSMSPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				// prepare blocks until the player is ready, so start can follow directly.
				receivedSMSPlayer.prepare();

				receivedSMSPlayer.start();
			} else if (alternateSound != null) {
				receivedSMSPlayer = new MediaPlayer();
				// Here playback is started from the prepared listener instead of a direct start
				// call after prepare.
				receivedSMSPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						mediaPlayer.start();
					}
				});
				receivedSMSPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.release();
					}
				});
				receivedSMSPlayer.setDataSource(alternateSound);
				receivedSMSPlayer.prepare();
			}
		}
	}

	/**
	 * The pattern starts at once with five 500 ms buzzes, each followed by a 300 ms pause, 4 000
	 * ms in all; repeat index -1 plays it once.
	 */
	private void vibrate() {

		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator()) {
			long[] pattern = {0, 500, 300, 500, 300, 500, 300, 500, 300, 500, 300};
			v.vibrate(pattern, -1);
		} else {
			mLogger.warn("vibrate(), actually no vibrator available :(");
		}
	}

	/**
	 * Cancels and purges any current silent-alarm timer, then runs silentAlarmTask on a new,
	 * non-daemon timer immediately and every SILENT_ALARM_INTERVAL, recording the start time.
	 */
	private void startSilentAlarm() {
		if (silentAlarmTimer != null) {
			silentAlarmTimer.cancel();
			silentAlarmTimer.purge();
		}

		silentAlarmTimer = new Timer();

		timeSilentAlarmStarted = System.currentTimeMillis();

		silentAlarmTimer.schedule(silentAlarmTask, 0, SILENT_ALARM_INTERVAL);
	}

	/**
	 * Cancelling stops further ticks; purge drops the cancelled tasks from the timer's queue.
	 */
	public void stopSilentAlarm() {
		if (silentAlarmTimer != null) {
			silentAlarmTimer.cancel();
			silentAlarmTimer.purge();
		}
	}

	/**
	 * An inner class, so startActivity and registerReceiver run on the enclosing service.
	 */
	public class BatteryChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Disconnecting power opens DeviceCheckoutActivity for check-in with buttons hidden;
			// reconnecting opens it for check-out.
			if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				mLogger.warn("Power disconnected , starting DeviceCheckoutActivity with CheckIn, power level is : " + getBatteryLevel());

				final Intent in = new Intent(context, DeviceCheckoutActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				in.putExtra("action", DeviceCheckoutActivity.FUNCTIONALITY_CHECK_IN);
				in.putExtra("showbuttons", false);
				startActivity(in);

			} else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
				mLogger.warn("Battery getting LOW!!!");
			} else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				mLogger.warn("Power reconnected, starting DeviceCheckoutActivity with CheckOut, power level is : " + getBatteryLevel());
				final Intent in = new Intent(context, DeviceCheckoutActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				in.putExtra("action", DeviceCheckoutActivity.FUNCTIONALITY_CHECK_OUT);
				startActivity(in);
			}
		}

		public float getBatteryLevel() {

			int level = -1;
			int scale = -1;

			// read the sticky battery broadcast, falls back to 50% when unavailable
			Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryIntent != null) {
				level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			}

			// Example: level 45 and scale 100 give 45.0, level 3 and scale 4 give 75.0; if either
			// extra is missing, 50.0 is returned.
			return level != -1 && scale != -1 ? ((float) level / scale * 100.0f) : 50.0f;
		}
	}

	/**
	 * On receipt, plays the reminder asset once with STREAM_MUSIC raised to its maximum, logging
	 * any exception instead of throwing.
	 */
	public class PowerDownReceiver extends BroadcastReceiver {

		private final String TAG = getClass().getSimpleName();

		@Override
		public void onReceive(Context context, Intent intent) {

			mLogger.info("Received PowerDown System Message !!!");

			try {
				AssetFileDescriptor afd = getAssets().openFd("reminder.mp3");
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Unlike soundAlertSMS, this sets the stream to its full maximum and ignores the
				// call state.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

				mLogger.debug("Creating and starting MediaPlayer for alarm-sound");
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

				player.prepare();
				player.start();
			} catch (Exception e) {
				mLogger.error("Caught Exception : " + e.toString() + " whilst trying to play sound during SHUTDOWN of system !");
			}
		}
	}

}
