/*
 * Reacts to the service's events on one Android Handler, choosing what to do by each Message's
 * integer what code: connectivity, screen, radio, battery, schedule, night, peak and lock events.
 * Each call stamps controller.service.lastCheckTime and holds the controller's wake lock, then
 * reads and changes state shared on ControllerThread (screen, network, power, night and peak
 * flags) and on its service (settings, system managers, AlarmManager). Radio states are stored in
 * PreferenceDatabase, and radio changes are asked of the controller through setState, updateStates
 * and applyStates. Timed follow-ups are armed as AlarmManager PendingIntents or delayed messages,
 * and some branches call handleMessage again with a rewritten what code. At the end the call's run
 * time is added to controller.busyTime and the wake lock drops to a 500 ms hold.
 */
package com.bravalia.juicedefender;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.text.format.DateUtils;

/**
 * Dispatches through one long if-else chain on message.what; several branches feed back into it by
 * queuing codes on this handler (8, 53, 114) or by rewriting message.what and calling
 * handleMessage directly, which reruns the timestamp, wake lock and timing steps for the nested
 * call.
 */
final class ServiceHandler extends Handler {

	/**
	 * Holds no state of its own: every flag, timer and setting used below lives on this controller
	 * or on controller.service, so all changes are visible to the controller's other methods.
	 */
	final ControllerThread controller;

	ServiceHandler(ControllerThread controller) {
		this.controller = controller;
	}

	public final void handleMessage(Message message) {
		// radioState uses 1 for off and 2 for on in the state-reading branches, matching the 'on'
		// and 'sys' preference keys; oldCheckTime is reused as a scratch duration in several
		// branches.
		int radioState;
		long oldCheckTime;
		
		// Every branch bases alarm deadlines and elapsed-time checks on this stamp; a nested
		// handleMessage call overwrites it with a newer time.
		controller.service.lastCheckTime = System.currentTimeMillis();
		// The 8000 ms timed hold covers slow branches such as the BSSID polling (up to 2500 ms)
		// and the 3500 ms cell radio refresh in code 4; it is released at the end of the method.
		controller.wakeLock.acquire(8000);

		if (2 == message.what)
			controller.checkRunningApps();
		else if (3 == message.what)
		{
			// connectivity changed
			int oldNetworkType = controller.networkType;
			// The network type is derived in steps: the active network first, then a connected
			// WiFi network overrides it, then a connected WiMax network if fourGWorks allows that
			// probe; -1 means no connected network.
			NetworkInfo networkInfo = controller.service.connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo == null)
				controller.networkType = -1;
			else if (!networkInfo.isConnected())
				controller.networkType = -1;
			else {
				controller.networkType = networkInfo.getType();
				// getType values 2 to 5 are ConnectivityManager's mobile variants (MMS, SUPL, DUN,
				// HIPRI), so they fold into 0, TYPE_MOBILE; the branches below only test -1, 0, 1
				// and 6.
				if (controller.networkType >= 2
						&& controller.networkType <= 5)
					controller.networkType = 0;
			}
			networkInfo = controller.service.connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A connected WiFi interface wins even when another network is active, and WiMax is
			// then not probed.
			if (networkInfo != null && networkInfo.isConnected())
				controller.networkType = 1;
			else if (controller.service.fourGWorks) {
				networkInfo = controller.service.connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
				if (networkInfo != null && networkInfo.isConnected())
					controller.networkType = 6;
			}
			// Records an edge on the stat PreferenceDatabase.statCpu, with the flag true while no
			// network is connected, stamped with this call's time.
			PreferenceDatabase.recordStatEdge(PreferenceDatabase.statCpu,			controller.networkType == -1,
					controller.service.lastCheckTime);
	        // Math.max keeps the highest type seen, so once any connection has been reported
	        // lastNetworkType does not return to -1; code 53 tests it.
	        controller.lastNetworkType = Math.max(controller.lastNetworkType, controller.networkType);

			// Saved so the home-network log and lock rearm further down run only on a real change,
			// and so the mobile branch can put it back.
			boolean wasAtHomeNetwork = controller.atHomeNetwork;
			// Any connection first clears atHomeNetwork (WiFi sets it again further down), marks
			// data as connected and drops a queued code 4, the cell radio refresh used while
			// mobile data has not connected.
			if (controller.networkType != -1) {
				controller.atHomeNetwork = false;
				controller.dataConnected = true;
				this.removeMessages(4);
			}
			
			boolean ssidChanged = false;
			// The access point can change without the network type changing only while WiFi stays
			// connected across two events, so only then is the BSSID compared.
			if (controller.networkType == 1 && oldNetworkType == 1) {
				String ssid = controller.service.wifiManager
						.getConnectionInfo().getBSSID();
				// The BSSID can lag behind the connected event, so it is polled up to 5 more times
				// with 500 ms sleeps, blocking this handler for at most 2500 ms, then falls back
				// to the [UNAVAILABLE] marker that is also stored in currentWifiSsid.
				for (int retryCount = 5; retryCount > 0 && ssid == null; ssid = controller.service.wifiManager
						.getConnectionInfo().getBSSID()) {
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							"BSSID not detected yet!");
					SystemClock.sleep(500);
					retryCount --;
				}
				if (ssid == null)
					ssid = "[UNAVAILABLE]";
				// currentWifiSsid is filled from getBSSID further down, so this compares access
				// point identifiers.
				ssidChanged = ! ssid.equals(controller.currentWifiSsid);
				if (ssidChanged)
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							"Switched to a different WiFi network: " + ssid
									+ " (old: " + controller.currentWifiSsid
									+ ")");
			}
			
			// Everything below runs only on a change of network type or access point; repeated
			// events for the same connection do nothing beyond the steps above.
			if (controller.networkType != oldNetworkType || ssidChanged) {
				if (controller.networkType == -1) {
					PreferenceDatabase.logInfo("JuiceDefender.Service", "Disconnected");
					// A zero start time makes a later 'now minus start' measurement far larger
					// than its window, so no connect delay is recorded from a disconnected state.
					controller.lastDataTime = 0L;
					controller.lastWifiTime = 0L;
					controller.lastWimaxTime = 0L;
				} else {
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							new StringBuilder("Connected: ")
							.append(controller.networkType == 0 ? "mobile"
                                            : controller.networkType == 1 ? "WiFi"
                                            : "WiMax").toString());
					// A sync change held back until a network exists is applied now through
					// toggleAutoSync.
					if (controller.syncPending) {
						controller.syncPending = false;
						controller.toggleAutoSync(2, false);
					}
					// mobileOn is set by code 112 when a schedule window starts with no network;
					// the SCHEDULE_STOP alarm is then armed from this first connection,
					// scheduleDuration later. Request code 0 with FLAG_UPDATE_CURRENT yields the
					// same PendingIntent each time, so arming it again replaces the earlier alarm.
					if (controller.mobileOn) {
						controller.mobileOn = false;
						PendingIntent pendingIntent = PendingIntent.getBroadcast(
								controller.service, 0, new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP"),
								PendingIntent.FLAG_UPDATE_CURRENT);
						controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
								controller.service.lastCheckTime
										+ controller.service.scheduleDuration,
								pendingIntent);
					} else if (controller.wimaxOn) {
						// The same deferral applies to the peak window started by code 124 without
						// a network, which ends peakDuration after this connection.
						controller.wimaxOn = false;
						PendingIntent pendingIntent = PendingIntent.getBroadcast(
								controller.service, 0, new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP"),
								PendingIntent.FLAG_UPDATE_CURRENT);
						controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
								controller.service.lastCheckTime
										+ controller.service.peakDuration,
								pendingIntent);
					}
					// The key is controller.decodeString(0, 13) plus 'c'. When the stored time is
					// more than 172800000 ms older than now, a LicenseChecker is created, but only
					// while a code 53 message is queued and no backgroundTask exists, so an
					// existing task is not replaced.
					oldCheckTime = PreferenceDatabase
							.getLong(controller.decodeString(0, 13) + "c");
					if (172800000L + oldCheckTime < controller.service.lastCheckTime) {
						if (controller.service.controller.handler.hasMessages(53))
							if (controller.service.backgroundTask == null)
								controller.service.backgroundTask = new LicenseChecker(
										controller.service, App.licenseKey, App.licenseSalt,
										controller);
						}
				}
				
				// Leaving WiFi stops cell training and credits the time spent at the current known
				// location, before the WiFi fields are cleared at the end of this block.
				if (oldNetworkType == 1) {
					if (controller.service.locationEnabled) {
						if (controller.service.phoneListener != null) {
							controller.service.telephonyManager
									.listen(controller.service.phoneListener, PhoneStateListener.LISTEN_NONE);
							controller.service.phoneListener = null;
						}
						// addTime gets the connection length: connected at 1000000 and left at
						// 1600000 gives 600000 ms. A true result logs the confidence and saves the
						// location.
						if (controller.currentKnownLocation != null
								&& controller.lastConnectTime > 0L && controller.currentKnownLocation.addTime(controller.service.lastCheckTime - controller.lastConnectTime)) {
							PreferenceDatabase.logInfo("JuiceDefender.Service",
									new StringBuilder(
											"Training for location ")
                                            .append(controller.currentKnownLocation.getRawProvider())
											.append(": ")
											.append(controller.currentKnownLocation
													.getConfidence()).append("% complete")
									.toString());
							PreferenceDatabase.saveLocation(controller.currentKnownLocation);
						}
						// Zeroed so a later disconnect without a new WiFi connect does not credit
						// the same time again.
						controller.lastConnectTime = 0;
					}
					if (controller.service.locationEnabled
							|| controller.service.wifiAutoDisableEnabled) {
						// If the stored 'wifion' state is 2 (on), the WiFi auto-disable intent is
						// armed 60000 ms out, leaving a minute for a new connection before WiFi is
						// switched off.
						if (PreferenceDatabase.getInt("wifion") == 2)
							controller.service.alarmManager
									.set(AlarmManager.RTC,
											60000L
													+ controller.service.lastCheckTime,
											controller.service.wifiAutoDisableIntent);
					}
					controller.service.phoneListener = null;
					// Code 12 with state 0 lifts the data, 4G and 3G holds that the WiFi connect
					// block set; 4G and 3G take part only when their disable-on-WiFi options are
					// on, as in that block.
					controller
							.setState(controller.service.dataEnabled,
									0, 12, 0, null);
					controller.setState(controller.service.fourGEnabled & controller.service.fourGDisableOnWifi, 3, 
							12, 0, null);
					controller.setState(controller.service.threeGEnabled & controller.service.threeGDisableOnWifi, 2, 
							12, 0, null);
					controller.currentWifiSsid = null;
					controller.currentKnownLocation = null;
				} else if (oldNetworkType == 6) {
					// Leaving WiMax follows the WiFi case: the cell listener is removed, the WiMax
					// auto-disable is armed 120000 ms out if '4gon' is 2, and the data hold set on
					// connect is lifted.
					if (controller.service.wifiPhoneListener != null) {
						controller.service.telephonyManager
								.listen(controller.service.wifiPhoneListener, PhoneStateListener.LISTEN_NONE);
						controller.service.wifiPhoneListener = null;
					}
					if (controller.service.fourGAutoDisable) {
						if (PreferenceDatabase.getInt("4gon") == 2)
							controller.service.alarmManager
									.set(AlarmManager.RTC,
											120000L
													+ controller.service.lastCheckTime,
											controller.service.wimaxAutoDisableIntent);
					}
					controller
							.setState(controller.service.dataEnabled,
									0, 12, 0, null);
				}
				
				// On a WiFi connect the other radios' start times are cleared, and this time
				// becomes lastConnectTime for the location credit given on disconnect.
				if (controller.networkType == 1) {
					controller.lastDataTime = 0;
					controller.lastWimaxTime = 0;
					controller.lastConnectTime = controller.service.lastCheckTime;
					// The connect delay is now minus lastWifiTime minus 3000 ms, kept only between
					// 0 and 30000 ms and blended as 17/20 old plus 3/20 new: stored 10000 and
					// measured 5000 give (170000 + 15000) / 20 = 9250.
					oldCheckTime = (controller.service.lastCheckTime - controller.lastWifiTime) - 3000;
					if(oldCheckTime < 30000L
							&& oldCheckTime > 0L)
						PreferenceDatabase.putLong("wificonntime", (17L * PreferenceDatabase.getLong("wificonntime") + 3L * oldCheckTime) / 20L);
					// The home network matches the configured name against the SSID with its
					// quotes removed; a null SSID leaves atHomeNetwork false, as set above.
					if (controller.service.timeoutHomeEnabled) {
						String ssid = controller.service.wifiManager
								.getConnectionInfo().getSSID();
						if (ssid != null)
							controller.atHomeNetwork = controller.service.timeoutHomeNetwork
									.equals(DeviceUtil.stripQuotes(ssid));
					}
					// A connection cancels pending location checks (code 10), both WiFi
					// auto-disable alarms and a queued code 104, so WiFi is not switched off under
					// a live connection.
					controller.handler.removeMessages(10);
					controller.service.alarmManager.cancel(controller.service.wifiAutoDisableIntent);
					controller.service.alarmManager.cancel(controller.service.wifiAutoDisableClearIntent);
					controller.handler.removeMessages(104);
					// Kept for the access point comparison above and used as the key for
					// known-location lookups.
					controller.currentWifiSsid = controller.service.wifiManager
							.getConnectionInfo().getBSSID();
					if (controller.currentWifiSsid == null)
						controller.currentWifiSsid = "[UNAVAILABLE]";
					if (controller.service.locationEnabled) {
						// When no known location exists for this BSSID, updateWifiLocation(false)
						// is called and the lookup is repeated; the result can still be null.
						controller.currentKnownLocation = PreferenceDatabase.findLocation(controller.currentWifiSsid);
						if (controller.currentKnownLocation == null) {
							controller
									.updateWifiLocation(false);
							controller.currentKnownLocation = PreferenceDatabase.findLocation(controller.currentWifiSsid);
						} else
							controller
									.updateWifiLocation(true);
						// For a location still in training, the current cell's hashCode is offered
						// to saveIfMatch, and if cell data is incomplete a CellTrainingListener
						// follows cell changes until the leaving-WiFi block removes it.
						if (controller.currentKnownLocation != null
								&& !controller.currentKnownLocation
										.isReliable()) {
							CellLocation location = controller.service.telephonyManager
									.getCellLocation();
							if (location != null)
								PreferenceDatabase.saveIfMatch(
										controller.currentKnownLocation,
										location.hashCode());
							if (!controller.currentKnownLocation
									.isCellComplete()) {
								controller.service.phoneListener = new CellTrainingListener(
										this);
								controller.service.telephonyManager
										.listen(
												controller.service.phoneListener,
												PhoneStateListener.LISTEN_CELL_LOCATION);
							}
						}
					}
					// Codes 10 and 15 for radio 1 are reset to state 0, lifting auto-disable and
					// location holds on WiFi while it is connected.
					controller.setState((controller.service.wifiEnabled|controller.service.locationEnabled), 
							1, 10, 0, null);
					controller.setState((controller.service.wifiEnabled|controller.service.locationEnabled), 
							1, 15, 0, null);
					// Data gets state 1 when dataDisableOnWifi is set and 4 otherwise; 4G and 3G
					// get state 1 only when their disable-on-WiFi options are on, with the
					// wifi_connected text.
					controller
							.setState(controller.service.dataEnabled,
									0,
									12,
									controller.service.dataDisableOnWifi ? 1
											: 4, controller.service.getString(R.string.wifi_connected));
					controller.setState(controller.service.fourGEnabled & controller.service.fourGDisableOnWifi, 3, 
							12, 1, controller.service.getString(R.string.wifi_connected));
					controller.setState(controller.service.threeGEnabled & controller.service.threeGDisableOnWifi, 2, 
							12, 1, controller.service.getString(R.string.wifi_connected));
				} else if (controller.networkType == 6) {
					controller.lastDataTime = 0;
					// The same blended delay as for WiFi, with a 90000 ms window and the key
					// '4gconntime'.
					oldCheckTime = (controller.service.lastCheckTime - controller.lastWimaxTime) - 3000;
					if(oldCheckTime < 90000L
							&& oldCheckTime > 0L)
						PreferenceDatabase.putLong("4gconntime",
								(17L * PreferenceDatabase.getLong("4gconntime") + 3L * oldCheckTime) / 20L);
					controller.service.alarmManager.cancel(controller.service.wimaxAutoDisableIntent);
					controller.service.alarmManager.cancel(controller.service.wimaxAutoDisableClearIntent);
					// With 4G location on, the current cell's hashCode is learned and a
					// CellChangeListener is registered; the leaving-WiMax block removes it.
					if (controller.service.location4GEnabled) {
						CellLocation location = controller.service.telephonyManager
								.getCellLocation();
						if (location != null)
							PreferenceDatabase.addCellId(location
									.hashCode());
						controller.service.wifiPhoneListener = new CellChangeListener();
						controller.service.telephonyManager.listen(
								controller.service.wifiPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
						controller.setState(true, 3, 15, 0, null);
					}
					controller.setState(
							controller.service.dataEnabled,
									0,
									12,
									controller.service.dataDisableOnWifi ? 1
											: 4, controller.service.getString(R.string.wimax_connected));
				} else if (controller.networkType == 0) {
					// 'dataon' 1 means data is stored as off although a mobile link came up: it is
					// stored as 2, toggleData(1) is called, and atHomeNetwork is restored because
					// a mobile link has no home network.
					if (PreferenceDatabase.getInt("dataon") == 1) {
						PreferenceDatabase.putInt("dataon", 2);
						controller.toggleData(1);
						controller.atHomeNetwork = wasAtHomeNetwork;
					} else {
						// Otherwise the mobile connect delay is blended into 'dataconntime' within
						// a 60000 ms window.
						oldCheckTime = (controller.service.lastCheckTime - controller.lastDataTime) - 3000;
						if (oldCheckTime < 60000L
								&& oldCheckTime > 0L)
							PreferenceDatabase.putLong("dataconntime",
									(17L * PreferenceDatabase.getLong("dataconntime") + 3L * oldCheckTime) / 20L);
					}
				}

                // A home-network change while the screen is off is rerun as code 27, so the
                // pending lock alarm is rebuilt with the other timeout; message.what stays 27
                // afterwards.
                if (controller.atHomeNetwork != wasAtHomeNetwork) {
                    PreferenceDatabase.logInfo(
                            "JuiceDefender.Service",
                            new StringBuilder("Went ")
                                    .append(controller.atHomeNetwork ? "into"
                                            : "away from")
                                    .append(" home network").toString());
                    if (!controller.screenOn) {
                        message.what = 27;
                        this.handleMessage(message);
                    }
                }
				// Code 1 refreshes the notification after each handled connectivity change.
				controller.postMessage(1);
			}
		} else if (100 == message.what) {
			// Code 100 turns the light sensor on, then decides whether the code 101 screen-on path
			// runs now.
			if (controller.service.brightnessEnabled)
				controller.setLightSensorActive(true);
			// Without the lock timeout feature (the else below), code 101 is posted when the
			// screen feature does not wait for unlock or no keyguard is showing.
			if (controller.service.timeoutEnabled) {
				// keyguardLocked survives only while the keyguard is still showing; an expected
				// keyguard that is gone is logged as a warning.
				boolean inRestrictedMode = controller.service.keyguardManager.inKeyguardRestrictedInputMode();
				if (! inRestrictedMode && controller.keyguardLocked)
					PreferenceDatabase.logWarning("JuiceDefender.Service",
							"Keyguard expected!");
				controller.keyguardLocked = (controller.keyguardLocked & inRestrictedMode);
				if (! controller.keyguardLocked) {
					PreferenceDatabase.recordStatEdge(PreferenceDatabase.statBluetooth, false, controller.service.lastCheckTime);
					// Unless the lock screen activity should be shown (keyguard option on and
					// 'lockvisible' set), the unlocked state goes straight to code 101.
					if (! controller.service.timeoutKeyguardEnabled || ! PreferenceDatabase.getBoolean("lockvisible")) {
						message.what = 101;
						this.handleMessage(message);
					}
				}
			} else if ( (controller.service.screenEnabled && ! controller.service.screenOnlyAfterUnlock) || ! controller.service.keyguardManager.inKeyguardRestrictedInputMode())
				controller.postMessage(101);
		} else if (101 == message.what) {
			// The screenOn flag makes code 101 act once per screen-on; code 102 clears it.
			if (! controller.screenOn) {
				PreferenceDatabase.logInfo("JuiceDefender.Service",
						"Screen on (user present)");
				// controller.lastCheckTime records the latest user activity; codes 27 and 122 and
				// the night check below compare against it.
				controller.lastCheckTime = controller.service.lastCheckTime;
				controller.screenOn = true;
				// Delayed CPU and GPS reductions queued at screen off (codes 15 and 16) are
				// removed before full CPU and GPS are restored.
				if (controller.service.cpuEnabled) {
					this.removeMessages(15);
					controller
							.setMaxCpu(controller.service.cpuMax, false);
				}
				if (controller.service.gpsEnabled) {
					this.removeMessages(16);
					controller.toggleGps(2, false);
				}

				if (controller.service.appsEnabled)
					controller.computeAppModes();

				// Screen-on boosts apply unless screenIgnoreOnLowBattery is set and powerState is
				// 1, the low-battery state from code 114. updateStates gets reason 6 and state 2,
				// which code 102 lifts with applyStates and state 0.
				if (controller.service.screenEnabled && 
						(! controller.service.screenIgnoreOnLowBattery || controller.powerState != 1)) {
					if (controller.service.locationEnabled)
					    controller.checkWifiLocation(false);
					if (controller.service.location4GEnabled)
					    controller.checkCellLocation(false);
					controller.updateStates(					
					controller.service.dataEnabled
					& controller.service.screenData,
					controller.service.wifiEnabled
					& controller.service.screenWifi,
					controller.service.threeGEnabled & controller.service.screenThreeG,
					controller.service.fourGEnabled & controller.service.screenFourG,
					(controller.service.syncEnabled | controller.service.syncPing)
					& controller.service.screenSync,
					6, 2, null);
					// 3G also has its code 8 hold cleared and its timeout alarm cancelled.
					if (controller.service.threeGEnabled
							& controller.service.screenThreeG) {
						controller.setState(true, 2, 8, 0, null);
						controller.service.alarmManager.cancel(controller.service.threeGTimeoutIntent);
					}
				}
				// While the screen is on the lock timeout is cancelled and the keyguard disabled;
				// code 102 arms the timeout again.
				if (controller.service.timeoutEnabled) {
					controller.service.alarmManager.cancel(controller.service.lockTimeoutIntent);

					controller.service.keyguardLock.disableKeyguard();
					controller.keyguardLocked = false;
					if (controller.service.timeoutKeyguardEnabled)
						controller.service.alarmManager.cancel(controller.service.keyguardTimeoutIntent);
				}

				// During a night with end-on-alarm, code 122 reruns after 300000 ms to recompute
				// the end; if now is past nightEnd minus nightAdaptiveEnd, code 123 ends the night
				// at once.
				if (controller.nightRunning) {
					if(controller.service.nightEndOnAlarm)
						controller.postMessageDelayed(122, 300000L);
					if (controller.service.nightEnd - controller.service.nightAdaptiveEnd < controller.service.lastCheckTime)
						controller.postMessage(123);
				}
				// checkClockApp gets 15000 here and 0 at screen off.
				if (controller.service.nightStartOnClock)
					controller.checkClockApp(15000L);				
			}
		} else if (1 == message.what)
			controller.updateNotification();
		else if (6 == message.what)
			controller.adjustLightLevel();
		else if (20 == message.what) {
			try {
				radioState = 1;
				// getMobileDataMethod is invoked by reflection on the connectivity manager: true
				// maps to 2 and false to 1, the encoding of 'dataon'; any exception from the call
				// lands in the catch below.
				if ((Boolean) controller.service.getMobileDataMethod.invoke(controller.service.connectivityManager, new Object[0]))
					radioState = 2;
				// Acts on a change from the stored 'dataon', or when data is on while 'datasys'
				// still says 1. Stored 2 becomes 1 when data went off. Code 18 then gets state 0
				// when on, else 4 unless 'datapersist' is 1.
				if (radioState != PreferenceDatabase.getInt("dataon")
						|| (radioState == 2 && PreferenceDatabase.getInt("datasys") == 1)) {
					PreferenceDatabase.putInt("datasys", radioState);
					if (PreferenceDatabase.getInt("dataon") == 2
							&& radioState == 1)
						PreferenceDatabase.putInt("dataon", 1);
					controller
							.setState(
									controller.service.dataEnabled,
									0,
									18,
									radioState == 2 ? 0 : (PreferenceDatabase.getInt("datapersist") != 1) ? 4 : 0, null);
				}
				// The 3G check broadcast is sent whenever 3G control is on, changed or not.
				if (controller.service.threeGEnabled)
					controller.service.sendBroadcast(new Intent("com.bravalia.juicedefender.system.action.CHECK_3G"));
			} catch (Exception exception) {
				PreferenceDatabase.logError("JuiceDefender.Service",
						"Error getting mobile data state!");
			}
		} else if (21 == message.what) {
			radioState = 0;
			// ENABLED or ENABLING maps to 2, DISABLED or DISABLING to 1; any other state stays 0
			// and is only logged.
			int wifiState = controller.service.wifiManager.getWifiState();
			if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING)
				radioState = 2;
			else if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING)
				radioState = 1;

			if (radioState == 0)
				PreferenceDatabase.logWarning("JuiceDefender.Service",
						"WiFi state unknown!");
			else {
				int oldState = PreferenceDatabase.getInt("wifion");
				// The WiFi auto-disable alarm is cancelled on every known state; it is armed again
				// below only when WiFi is on.
				controller.service.alarmManager
						.cancel(controller.service.wifiAutoDisableIntent);
				// On a user change both stored states are updated, timeTable[1][10] is zeroed and
				// a queued code 14 removed. Turning on sets code 18 state 2 and posts code 14
				// after 120000 ms, which sets it back to 0.
				if (radioState != oldState) {
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							new StringBuilder("WiFi ").append(
									Service.enabledString(radioState == 2))
									.append(" by user").toString());

					PreferenceDatabase.putInt("wifisys", radioState);
					PreferenceDatabase.putInt("wifion", radioState);
					controller.service.timeTable[1][10] = 0;

					controller.handler.removeMessages(14);

					if (radioState == 2) {
						controller.setState((controller.service.wifiEnabled|controller.service.locationEnabled),
								1, 18, 2, null);

						controller.postMessageDelayed(14, 120000L);
					} else {
						// When WiFi goes off with no connection and no radio 1 code 15 entry, the
						// last fix's provider name is used as the key to find a known location.
						if (controller.currentWifiSsid == null
								&& controller.service.locationEnabled
								&& controller.service.timeTable[1][15] == 0
								&& controller.service.lastLocation != null) {
							String provider = controller.service.lastLocation
									.getProvider();
							KnownLocation knownLocation = PreferenceDatabase
									.findLocation(provider);
							if (knownLocation != null) {
								float distance = knownLocation
										.distanceToRaw(controller.service.lastLocation);
								// A distance below 1.0 counts as the same spot; otherwise
								// updateBoth may refine the fused and raw positions, which are
								// then logged and saved, and scheduleLocationDelay gets the
								// distance.
								if (distance < 1.0F) {
									PreferenceDatabase.logInfo("JuiceDefender.Service",
											"Location coincides completely!");
									controller.scheduleLocationDelay(1.0F);
								} else {
									if (knownLocation
											.updateBoth(controller.service.lastLocation)) {
										PreferenceDatabase.logInfo(
												"JuiceDefender.Service",
												new StringBuilder(
														"Updated WiFi location for network ")
														.append(provider)
														.append(": ")
														.append(
																ControllerThread
																		.formatLocation(knownLocation
																				.getFused()))
														.toString());
										PreferenceDatabase.logInfo(
												"JuiceDefender.Service",
												new StringBuilder(
														"Updated cell location for network ")
														.append(provider)
														.append(": ")
														.append(
																ControllerThread
																		.formatLocation(knownLocation
																				.getRaw()))
														.toString());
										PreferenceDatabase.saveLocation(knownLocation);
									}
									controller.scheduleLocationDelay(knownLocation
											.distanceToRaw(controller.service.lastLocation));
								}
							}
						}
						// Switched off by the user: code 18 gets state 4 unless 'wifipersist' is
						// 1.
						controller.setState((controller.service.wifiEnabled|controller.service.locationEnabled),
								1,
								18,
								PreferenceDatabase.getInt("wifipersist") != 1 ? 4 : 0, null);
					}
				}

				// With WiFi on, a scan starts (pausing 200 ms if it fails), code 13 queues a
				// reconnect after 2500 ms, and the 60000 ms auto-disable is armed when location or
				// auto-disable is on.
				if (radioState == 2) {
					if (!controller.service.wifiManager.startScan())
						SystemClock.sleep(200L);
					controller.postMessageDelayed(13, 2500L);
					if (controller.service.locationEnabled
							|| controller.service.wifiAutoDisableEnabled)
						controller.service.alarmManager
								.set(AlarmManager.RTC,
										60000L
												+ controller.service.lastCheckTime,
										controller.service.wifiAutoDisableIntent);
					if (controller.service.locationEnabled)
						controller.checkWifiLocation(radioState != oldState);
				}
			}
		} else if (22 == message.what) {
			radioState = 0;
			// DeviceUtil.getWimaxState gives 1 for off and 3 for on here; 0 is stored in '4gon' as
			// unknown, and any other value is ignored.
			int state = DeviceUtil.getWimaxState();
			if (state == 1)
				radioState = 1;
			else if (state == 3)
				radioState = 2;

			if (state == 1 || state == 3 || state == 0) {
				if (radioState == 0) {
					PreferenceDatabase.logWarning("JuiceDefender.Service",
							"Unknown WiMax status!");
					PreferenceDatabase.putInt("4gon", 0);
				} else {

					controller.service.alarmManager
							.cancel(controller.service.wimaxAutoDisableIntent);

					int oldState = PreferenceDatabase.getInt("4gon");
					// The same change handling as WiFi with the '4g' keys: on posts code 17 after
					// 300000 ms, off uses state 4 unless '4gpersist' is 1.
					if (radioState != oldState) {
						PreferenceDatabase.logInfo("JuiceDefender.Service",
								new StringBuilder("WiMax ")
										.append(
												Service
														.enabledString(radioState == 2))
										.append(" by user").toString());

						PreferenceDatabase.putInt("4gsys", radioState);
						PreferenceDatabase.putInt("4gon", radioState);

						controller.handler.removeMessages(17);

						if (radioState == 2) {
							controller.setState((controller.service.fourGEnabled|controller.service.location4GEnabled),
									3, 18, 2, null);

							controller.postMessageDelayed(17, 300000L);
						} else if (radioState == 1)
							controller.setState((controller.service.fourGEnabled|controller.service.location4GEnabled),
									3,
									18,
									PreferenceDatabase.getInt("4gpersist") != 1 ? 4 : 0, null);
					}

					// The cell location is checked on every known state and forced when the state
					// changed.
					if (controller.service.location4GEnabled) {
						controller.checkCellLocation(radioState != oldState);

					}

					// WiMax auto-disable uses a 120000 ms delay.
					if (radioState == 2) {
						if (controller.service.fourGAutoDisable)
							controller.service.alarmManager
									.set(AlarmManager.RTC,
											120000L
													+ controller.service.lastCheckTime,
											controller.service.wimaxAutoDisableIntent);
					}
				}
			}
		} else if (26 == message.what) {
			// Code 26 carries the 3G state in arg1 with the same 1/2 encoding and is dropped while
			// ignoreThreeGState is set.
			if (!controller.service.ignoreThreeGState) {
				int userState = message.arg1;
				if (userState != PreferenceDatabase.getInt("3gon")) {
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							new StringBuilder("3G ").append(
									Service.enabledString(userState == 2))
									.append(" by user").toString());

					PreferenceDatabase.putInt("3gon", userState);
					PreferenceDatabase.putInt("3gsys", userState);

					if (userState == 2)
						controller.setState(controller.service.threeGEnabled,
								2, 18, 0, null);
					else
						controller.setState(controller.service.threeGEnabled,
								2, 18, 4, null);

				} else if (userState == 2) {
					// A repeated 'on' report measures the toggle time as now minus lastRadio3GTime
					// minus 300 ms, blended into '3gtoggletime' within 60000 ms. lastRadio3GTime
					// is then zeroed, so a further report gives a huge gap and is not recorded.
					long toggleTime = (controller.service.lastCheckTime - controller.lastRadio3GTime) - 300;
					if (toggleTime < 60000L
							&& toggleTime > 0L)
						PreferenceDatabase.putLong("3gtoggletime", (17L * PreferenceDatabase.getLong("3gtoggletime") + 3L * toggleTime) / 20L);
					controller.lastRadio3GTime = 0L;
				}
			}
		} else if (23 == message.what) {
			try {
				radioState = 1;
				// getMasterSyncMethod is invoked with a null receiver, as a static method;
				// failures go to App.logError.
				if ((Boolean) controller.service.getMasterSyncMethod
						.invoke(null, new Object[0]))
					radioState = 2;
				if (radioState != PreferenceDatabase.getInt("syncon")) {
					PreferenceDatabase.logInfo("JuiceDefender.Service", new StringBuilder(
							"User ").append(Service.enabledString(radioState))
									.append(" AutoSync").toString());
					PreferenceDatabase.putInt("syncon", radioState);
					PreferenceDatabase.putInt("syncsys", radioState);
					if (radioState == 2)
						controller
								.setState(controller.service.syncEnabled, 4, 18, 0, null);
					else
						controller
								.setState(
										controller.service.syncEnabled,
										4,
										18,
										PreferenceDatabase.getInt("syncpersist") != 1 ? 4 : 0, null);
				}
			} catch (Exception exception) {
				App.logError(exception);
			}
		} else if (25 == message.what) {
			// Background data and airplane mode follow the same pattern: derive 1 or 2, and on a
			// change store both the 'on' and 'sys' keys before applying the radio states.
			if (controller.service.connectivityManager.getBackgroundDataSetting())
				radioState = 2;
			else
				radioState = 1;

			if (radioState != PreferenceDatabase.getInt("bgdataon")) {
				PreferenceDatabase.logInfo(
						"JuiceDefender.Service",
						new StringBuilder("User ").append(Service.enabledString(radioState)).append(" Background Data").toString());

				PreferenceDatabase.putInt("bgdataon", radioState);
				PreferenceDatabase.putInt("bgdatasys", radioState);
				if (radioState == 2)
					controller.setState(controller.service.backgroundDataControl, 4, 18, 0,
                            null);
				else
					controller.setState(controller.service.backgroundDataControl,
							4, 18, PreferenceDatabase.getInt("bgdatapersist") != 1 ? 4 : 0, null);

			}
		} else if (24 == message.what) {
			if (Settings.System.getInt(controller.service.contentResolver,
					Settings.System.AIRPLANE_MODE_ON, 0) == 1)
				radioState = 2;
			else
				radioState = 1;

			if (radioState != PreferenceDatabase.getInt("airplaneon")) {
				PreferenceDatabase.logInfo(
						"JuiceDefender.Service",
						new StringBuilder("User ").append(
								Service.enabledString(radioState)).append(
								" airplane mode").toString());
				PreferenceDatabase.putInt("airplaneon", radioState);
				PreferenceDatabase.putInt("airplanesys", radioState);
				// Airplane mode off restores the radios under reason 17 with state 0. On keeps
				// WiFi and 4G only when 'airplanewifi' is set, and uses state 4 unless
				// 'airplanepersist' is 2.
				if (radioState == 1)
					controller
							.updateStates(
									controller.service.dataEnabled,
									controller.service.wifiEnabled,
									controller.service.threeGEnabled, controller.service.fourGEnabled,
									false,
									17,
									0,
									null);
				else
					controller
							.updateStates(
									controller.service.dataEnabled,
									controller.service.wifiEnabled
												&& PreferenceDatabase.getBoolean("airplanewifi"),
									controller.service.threeGEnabled,
									controller.service.fourGEnabled && PreferenceDatabase.getBoolean("airplanewifi"),
									false,
									17,
									PreferenceDatabase.getInt("airplanepersist") != 2 ? 4 : 0, null);
			}
		} else if (103 == message.what) {
			// traffic check, only while an enabled radio is still on
			if ((controller.service.dataEnabled
					&& controller.service.statusIcons[0] != 1)
					|| (controller.service.wifiEnabled
							&& controller.service.statusIcons[1] != 1)
					|| (controller.service.fourGEnabled
							&& controller.service.statusIcons[3] != 1)
					|| (controller.service.syncEnabled
							&& controller.service.statusIcons[4] != 1)) {
				// For each of the five radios, timeTable slots 7 down to 1 are searched for a
				// state 2 entry, marking radios held on by another reason.
				boolean recentlyOn[] = new boolean[5];
				for (int radio = 0; radio <= 4; radio++) {
					for (int slot = 7; slot > 0; slot--)
						if (controller.service.timeTable[radio][slot] == 2) {
							recentlyOn[radio] = true;
							break;
						}
				}

				// The check ends when every enabled radio among data, WiFi, 4G and sync is held on
				// elsewhere or shows icon state 1; the closing updateStates uses reason 9 when
				// traffic control is on, else 8.
				if ((! controller.service.dataEnabled
						|| recentlyOn[0]
						|| controller.service.statusIcons[0] == 1)
						&& (! controller.service.wifiEnabled
								|| recentlyOn[1]
								|| controller.service.statusIcons[1] == 1)
						&& (! controller.service.fourGEnabled
								|| recentlyOn[3]
								|| controller.service.statusIcons[3] == 1)
						&& (! controller.service.syncEnabled
								|| recentlyOn[4]
								|| controller.service.statusIcons[4] == 1)) {
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							"Traffic check no longer necessary");
					controller
							.updateStates(
									controller.service.dataEnabled,
									controller.service.wifiEnabled, false, controller.service.fourGEnabled, controller.service.syncEnabled, (controller.service.trafficEnabled ? 9 : 8),
									0, null);
				} else if (!controller.service.trafficEnabled)
					controller
							.updateStates(
									controller.service.dataEnabled,
									controller.service.wifiEnabled, false, controller.service.fourGEnabled,
									controller.service.syncEnabled,
									8,
									0,
									null);
				else if (controller.powerState != 1 && controller.service.trafficCounter.getTotalBytes() >= controller.trafficThreshold<<10) {						
					// trafficThreshold is in KB and is shifted to bytes, so 50 becomes 50 << 10 =
					// 51200 bytes. Enough traffic, outside low battery, delays the disable:
					// interval and threshold grow by their configured steps while the interval is
					// below 120000 ms, and the check is rescheduled.
					PreferenceDatabase.logInfo(
							"JuiceDefender.Service",
							new StringBuilder("Data traffic detected (").append(
									controller.service.trafficCounter.totalBytes
											/ 1024).append("KB/").append(
									controller.trafficCheckInterval / 1000L)
									.append("s), delaying disable")
									.toString());
					if (controller.trafficCheckInterval < 120000L) {
						controller.trafficCheckInterval += controller.service.trafficInterval;
						controller.trafficThreshold += controller.service.trafficThreshold;
					}
					controller.scheduleTrafficCheck();
				} else
					controller
							.updateStates(
									controller.service.dataEnabled, controller.service.wifiEnabled, controller.service.threeGEnabled, controller.service.fourGEnabled,
									controller.service.syncEnabled, 9, 0, null);
			}
		
		} else if (102 == message.what) {
			// Code 102 handles screen off; the time is stored first, so the lock and night logic
			// measure from screen off.
			controller.lastCheckTime = controller.service.lastCheckTime;
			
			if (controller.service.brightnessEnabled)
				controller.setLightSensorActive(false);
			// When the lock timeout is on and the device is not locked, a screen already off with
			// 'lockvisible' set starts the lock activity again.
			if (controller.service.timeoutEnabled
					&& ! controller.keyguardLocked) {
				if (! controller.screenOn 
						&& controller.service.timeoutKeyguardEnabled
						&& PreferenceDatabase.getBoolean("lockvisible"))
					controller.service.startActivity(controller.service.lockIntent);
			}
			if (controller.screenOn) {
				PreferenceDatabase.logInfo("JuiceDefender.Service", "Screen off");
				if (controller.service.timeoutEnabled) {
					controller.service.alarmManager
							.cancel(controller.service.lockTimeoutIntent);
					// The lock alarm fires after timeoutHome on the home network and after
					// timeoutLock elsewhere; a zero timeoutKeyguard shows the lock activity at
					// once through code 109, otherwise an alarm delays it.
					controller.service.alarmManager
							.set(AlarmManager.RTC_WAKEUP,
									controller.service.lastCheckTime
											+ (controller.atHomeNetwork ? controller.service.timeoutHome
													: controller.service.timeoutLock),
									controller.service.lockTimeoutIntent);
					PreferenceDatabase.recordStatEdge(PreferenceDatabase.statBluetooth, 
							true, controller.service.lastCheckTime);
					if (controller.service.timeoutKeyguardEnabled) {
						if (controller.service.timeoutKeyguard > 0) {
							controller.service.alarmManager
									.cancel(controller.service.keyguardTimeoutIntent);
							controller.service.alarmManager
									.set(AlarmManager.RTC_WAKEUP,
											controller.service.lastCheckTime
													+ controller.service.timeoutKeyguard,
											controller.service.keyguardTimeoutIntent);
						} else {
							message.what = 109;
							this.handleMessage(message);
						}
					}
				}
				controller.screenOn = false;
				// Screen-on boosts are lifted with applyStates, reason 6 and state 0, matching
				// code 101; reason 14 is then applied with 3G and sync passed as false.
				if (controller.service.screenEnabled)
					controller.applyStates(
											controller.service.dataEnabled
											& controller.service.screenData, controller.service.wifiEnabled
											& controller.service.screenWifi, controller.service.threeGEnabled & controller.service.screenThreeG, controller.service.fourGEnabled & controller.service.screenFourG, 
											(controller.service.syncEnabled | controller.service.syncPing)
											& controller.service.screenSync, 
											6, 0, null);
				if (controller.service.appsEnabled)
					controller.computeAppModes();

				if (controller.nightRunning && controller.service.nightEndOnAlarm)
					controller.postMessage(122);
				
				if (controller.service.nightStartOnClock)
					controller.checkClockApp(0L);

				controller
						.applyStates(
								controller.service.dataEnabled,
								controller.service.wifiEnabled,
								false,
								controller.service.fourGEnabled,
								false,
								14,
								0, null);

				// The CPU drop to cpuMid (code 15) and GPS off (code 16) wait 15000 and 60000 ms;
				// code 101 removes them if the screen comes back first.
				if (controller.service.cpuEnabled) {
					controller.postMessageDelayed(15, 15000L);
				}
				if (controller.service.gpsEnabled)
					controller.postMessageDelayed(16, 60000L);

			}
		} else if (16 == message.what)
			controller.toggleGps(1, false);
		else if (15 == message.what)
			controller.setMaxCpu(controller.service.cpuMid, false);
		else if (10 == message.what)
			controller.checkLocationChange();
		else if (11 == message.what)
			controller.updateWifiLocation(false);
		else if (13 == message.what) {
			// Code 13 is the delayed reconnect queued after WiFi is switched on.
			controller.service.wifiManager.reconnect();
		} else if (12 == message.what)
			controller.setState(true, message.arg1,
					message.arg2, 0, null);
		else if (104 == message.what) {
			// Code 104 is the WiFi auto-disable. With location on it sets code 15 state 1 and
			// counts a visit to the last fix's location; otherwise it sets code 10 state 1 and
			// arms the clear intent 900000 ms later, and code 105 sets that code back to 0.
			if (controller.service.locationEnabled) {
				controller
						.setState(true, 1, 15, 1,
								null);
				if (controller.service.lastLocation != null) {
					KnownLocation loc = PreferenceDatabase.findLocation(controller.service.lastLocation.getProvider());
					if (loc != null) {
						if (loc.updateCount(true)) {
							PreferenceDatabase.logInfo("JuiceDefender.Service",
									new StringBuilder(
											"Training for location ")
											.append(loc.getRawProvider()).append(
													": ").append(
													loc.getConfidence())
											.append("% complete")
											.toString());
							PreferenceDatabase.saveLocation(loc);
						}
					} else
						PreferenceDatabase.logWarning("JuiceDefender.Service",
								"Current location is still unknown!");
				}
			} else {
				controller
						.setState(true, 1, 10, 1,
								null);
				controller.service.alarmManager
						.set(AlarmManager.RTC,
								900000L
										+ controller.service.lastCheckTime,
								controller.service.wifiAutoDisableClearIntent);
			}
		} else if (105 == message.what)
			controller
					.setState(true, 1, 10, 0,
							null);
		else if (14 == message.what)
			controller
					.setState(true, 1, 18, 0,
							null);
		else if (119 == message.what) {
			// Codes 119 and 120 do the same for radio 3, and code 17 ends the code 18 hold set by
			// code 22.
			controller
					.setState(true, 3, 10, 1,
							null);
			controller.service.alarmManager
					.set(AlarmManager.RTC,
							900000L
									+ controller.service.lastCheckTime,
							controller.service.wimaxAutoDisableClearIntent);
		} else if (120 == message.what)
			controller
					.setState(true, 3, 10, 0,
							null);
		else if (17 == message.what)
			controller
					.setState(true, 3, 18, 0,
							null);
		else if (106 == message.what) {
			// Codes 106, 107 and 108 set reason 14 to states 2, 1 and 0, then refresh the
			// notification.
			controller.updateStates(controller.service.dataEnabled, controller.service.wifiEnabled, false, controller.service.fourGEnabled, false, 14, 2, null);
			controller.updateNotification();
		} else if (107 == message.what) {
			controller.updateStates(controller.service.dataEnabled, controller.service.wifiEnabled, false, controller.service.fourGEnabled, false, 14, 1, null);
			controller.updateNotification();
		} else if (108 == message.what) {
			controller.updateStates(controller.service.dataEnabled, controller.service.wifiEnabled, false, controller.service.fourGEnabled, false, 14, 0, null);
			controller.updateNotification();
		} else if (109 == message.what) {
			// Code 109 marks the lock screen as visible before starting it.
			PreferenceDatabase.putBoolean("lockvisible", true);
			controller.service.startActivity(controller.service.lockIntent);
		} else if (110 == message.what) {
			// Code 110 is run as code 100.
			message.what = 100;
			this.handleMessage(message);
		} else if (27 == message.what) {
			controller.service.alarmManager.cancel(controller.service.lockTimeoutIntent);
			// Code 27 arms the lock alarm from the screen-off time in controller.lastCheckTime,
			// not from now. The logged remaining time is screen-off minus now plus the timeout:
			// off 60000 ms ago with timeoutLock 300000 gives (-60000 + 300000) / 1000 = 240 s.
			controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP, controller.lastCheckTime	+ (
					controller.atHomeNetwork ? controller.service.timeoutHome
									: controller.service.timeoutLock),
					controller.service.lockTimeoutIntent);
			oldCheckTime = controller.lastCheckTime - controller.service.lastCheckTime;
			PreferenceDatabase
					.logInfo(
							"JuiceDefender.Service",
							new StringBuilder(
									"Device lock timeout updated, will lock in ").append(
									(oldCheckTime + (controller.atHomeNetwork ? controller.service.timeoutHome
											: controller.service.timeoutLock)) / 1000L).append(
									"s").toString());

		} else if (111 == message.what) {
			// Code 111 locks the device: keyguard state and a stat edge are recorded, then the
			// keyguard is enabled again; with the keyguard option the lock activity starts with
			// 'lockvisible' false.
			controller.keyguardLocked = true;
			PreferenceDatabase.recordStatEdge(PreferenceDatabase.statBluetooth, false, controller.service.lastCheckTime);
			controller.service.keyguardManager.exitKeyguardSecurely(null);
			controller.service.keyguardLock.reenableKeyguard();
			PreferenceDatabase.logInfo("JuiceDefender.Service", "Device locked");
			if (controller.service.timeoutKeyguardEnabled) {
				PreferenceDatabase.putBoolean("lockvisible", false);
				controller.service.startActivity(controller.service.lockIntent);
			}
		} else if (112 == message.what) {
			// Code 112 starts a schedule window unless the battery is low (powerState 1); radios
			// get reason 2 with state 2, which code 113 lifts with state 0.
			if (controller.powerState != 1) {
				PreferenceDatabase.logInfo("JuiceDefender.Service", "Schedule start");
				if (controller.service.locationEnabled)
					controller.checkWifiLocation(false);
				if (controller.service.location4GEnabled)
				    controller.checkCellLocation(false);
				controller
						.updateStates(
								controller.service.dataEnabled
								& controller.service.scheduleData,
								controller.service.wifiEnabled
								& controller.service.scheduleWifi,
								controller.service.threeGEnabled & controller.service.scheduleThreeG,
								controller.service.fourGEnabled & controller.service.scheduleFourG,
								(controller.service.syncEnabled | controller.service.syncPing)
								& controller.service.scheduleSync, 2, 2, null);
				if (controller.service.threeGEnabled
						& controller.service.scheduleThreeG) {
					controller.setState(true, 2, 8, 0, null);
					controller.service.alarmManager.cancel(controller.service.threeGTimeoutIntent);
				}
				controller.service.alarmManager.cancel(controller.service.serviceCheckIntent);
				// The service check alarm is set at now plus 0x5265c00 ms divided by the
				// 'serviceping' preference.
				controller.service.alarmManager
						.set(AlarmManager.RTC,
								controller.service.lastCheckTime
										+ 0x5265c00L
										/ PreferenceDatabase.getLong("serviceping"),
								controller.service.serviceCheckIntent);
				// With no network the stop alarm is deferred through mobileOn, to be armed by the
				// connect branch of code 3; otherwise it fires after scheduleDuration.
				if (controller.networkType == -1)
					controller.mobileOn = true;
				else {
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							controller.service, 0, new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP"),
							PendingIntent.FLAG_UPDATE_CURRENT);
					controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
							controller.service.lastCheckTime
									+ controller.service.scheduleDuration,
							pendingIntent);
				}
			}
		} else if (113 == message.what) {
			PreferenceDatabase.logInfo("JuiceDefender.Service", "Schedule stop");
			controller
					.applyStates(
							controller.service.dataEnabled
							& controller.service.scheduleData,
							controller.service.wifiEnabled
							& controller.service.scheduleWifi,
							controller.service.threeGEnabled & controller.service.scheduleThreeG,
							controller.service.fourGEnabled & controller.service.scheduleFourG,
							(controller.service.syncEnabled | controller.service.syncPing)
							& controller.service.scheduleSync, 2, 0, null);
		} else if (114 == message.what) {
			// Queued copies of code 114 are removed first, so several charger events close
			// together cause one more evaluation.
			controller.handler.removeMessages(114);
			int prevState = controller.powerState;
			// A null receiver returns the sticky battery intent. A missing level or scale counts
			// as 100%; level 45 of scale 200 gives 22%.
			Intent intent = controller.service.registerReceiver(null, new IntentFilter(
									Intent.ACTION_BATTERY_CHANGED));
			int batteryValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int batteryPct = batteryValue < 0 || batteryScale <= 0 ? 100
					: batteryValue * 100 / batteryScale;
			// powerState is 0 normally, 1 below batteryThreshold when battery control is on, and 2
			// on an enabled AC or USB charger, which overrides low battery.
			controller.powerState = 0;
			if (batteryPct < controller.service.batteryThreshold && controller.service.batteryEnabled) 
			{
				PreferenceDatabase.logInfo("JuiceDefender.Service", "Battery low!");
				controller.powerState = 1;
			}
			// EXTRA_PLUGGED is 0 on battery, so chargeState > 0 below means any power source is
			// connected.
			int chargeState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (chargeState == BatteryManager.BATTERY_PLUGGED_AC && controller.service.chargerAcEnabled)
				controller.powerState = 2;
			if (chargeState == BatteryManager.BATTERY_PLUGGED_USB && controller.service.chargerUsbEnabled)
				controller.powerState = 2;

			controller.service.alarmManager
					.cancel(controller.service.batteryCheckIntent);
			if (controller.service.batteryEnabled) {
				// The next check, in minutes, is half the distance to the threshold clamped to
				// 5..30: 80% with threshold 20 gives 30, 25% gives 5. No check is scheduled while
				// low and unplugged.
				if (controller.powerState == 0 || chargeState > 0)
					controller.service.alarmManager
							.set(AlarmManager.RTC,
							Math.max(5, Math.min(30, Math.abs(batteryPct
							- controller.service.batteryThreshold) / 2)) * 60000L
												+ controller.service.lastCheckTime,
											controller.service.batteryCheckIntent);
			}
			// Only a change of powerState reapplies apps, location and radios, with reason 4 and
			// powerState as the state; charging also lifts the 3G code 8 hold.
			if (controller.powerState != prevState) {
				if (controller.service.appsEnabled) {
					controller.loadAppLists();
					controller.computeAppModes();
				}
				if (controller.service.locationEnabled
						&& controller.powerState != 1)
					controller.checkWifiLocation(false);
				if (controller.service.location4GEnabled
						&& controller.powerState != 1)
					controller.checkCellLocation(false);
				controller
						.updateStates(
								controller.service.dataEnabled, controller.service.wifiEnabled, controller.service.threeGEnabled, controller.service.fourGEnabled,
								controller.service.syncEnabled, 4,
								controller.powerState,
								null);
				if (controller.service.threeGEnabled && controller.powerState == 2) {
					controller.setState(true, 2, 8, 0, null);
					controller.service.alarmManager.cancel(controller.service.threeGTimeoutIntent);
				}
			}
			// The statIdle edge is true while powerState is 2.
			PreferenceDatabase.recordStatEdge(PreferenceDatabase.statIdle, controller.powerState==2,
					controller.service.lastCheckTime);
		} else if (4 == message.what) {
			// Code 4 acts only while data's icon is 2 and no connection has come, since a connect
			// removes code 4. dataLength 1 or 2 turns mobile data off, waits 3500 ms and turns it
			// on, only at call state 0 (idle); dataLength 3 refreshes the preferred APN.
			if (controller.service.statusIcons[0] == 2 && ! controller.dataConnected) {
				if (controller.service.dataLength == 1
						|| controller.service.dataLength == 2) {
					if (controller.service.telephonyManager.getCallState() == 0) {
						PreferenceDatabase
								.logWarning("JuiceDefender.Service",
										"Mobile data not yet connected, refreshing cell radio");
						controller.setMobileData(false);

						SystemClock.sleep(3500L);

						controller.setMobileData(true);
					}
				} else if (controller.service.dataLength == 3) {
					DeviceUtil.refreshPreferredApn(controller.service.contentResolver);

				}
			}
		} else if (115 == message.what) {
			controller.setState(true, 2, 8, 0, null);
		}
		else if (8 == message.what) {
			// Code 8 updates stats every 600000 ms; removing queued copies first keeps a single
			// timer running.
			controller.handler.removeMessages(8);
			PreferenceDatabase.updateStats();
			controller.service.statsLevel = PreferenceDatabase.getInt("stats");
			this.sendEmptyMessageDelayed(8, 600000L);
		}
		else if (116 == message.what)
			controller.checkThirdPartyApps();
		else if (30 == message.what)
			controller.checkClockApp(15000L);
		else if (121 == message.what) {
			if (controller.service.sunTimesEnabled)
				controller.updateSunTimes();
		} else if (122 == message.what) {
			// night schedule start
			if (controller.screenOn)
				controller.lastCheckTime = controller.service.lastCheckTime;
			// With airplane night mode and call state not 0 (a call in progress), the start is
			// retried in 1800000 ms.
			if (controller.service.nightAirplane
					&& controller.service.telephonyManager.getCallState() != 0) {
				controller.service.alarmManager.set(AlarmManager.RTC, 1800000L
						+ controller.service.lastCheckTime, controller.service.nightStartIntent);

				PreferenceDatabase.logInfo("JuiceDefender.Service", "Night schedule delayed, phone off hook");
				
			} else if (controller.service.nightAdaptiveStart > 0L && 1800000L
					+ controller.lastCheckTime > controller.service.lastCheckTime
					&& controller.service.nightStart
							+ controller.service.nightAdaptiveStart > controller.service.lastCheckTime) {
				// Adaptive start: if the user was active within 1800000 ms and now is before
				// nightStart plus nightAdaptiveStart, the start is retried in 1800000 ms, or
				// skipped when that retry would reach nightEnd.
				if (1800000L + controller.service.lastCheckTime < controller.service.nightEnd) {
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							"Night schedule delayed, user activity detected");
					controller.service.alarmManager
							.set(AlarmManager.RTC,
									1800000L
											+ controller.service.lastCheckTime,
									controller.service.nightStartIntent);

				} 
				else {
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							"Night schedule skipped!");

				}
			} else {
				// Adaptive end: activity after nightEnd minus nightAdaptiveEnd skips the night.
				if (controller.service.nightAdaptiveEnd > 0L
						&& controller.service.nightEnd - controller.service.nightAdaptiveEnd < controller.lastCheckTime) 
				{
					PreferenceDatabase.logInfo("JuiceDefender.Service",
							"Night schedule skipped!");
				} 
				else
				{
					// Entering the night suspends the regular schedule, reapplies the peak
					// schedule, sets the ringer to 1 with nightVibrate or 0 without, and sets
					// airplane mode; reruns such as the 122 posted by code 101 only recompute the
					// end.
					if (!controller.nightRunning) {
						PreferenceDatabase.logInfo("JuiceDefender.Service",
								"Night schedule start");
						controller.nightRunning = true;
						controller.service.scheduleAlarm(false);
						controller.service.schedulePeakSchedule(controller.peakRunning);
						if (controller.service.nightSilent)
							controller.setRingerMode(controller.service.nightVibrate ? 1 : 0, false);
						if (controller.service.nightAirplane)
							controller.toggleAirplaneMode(2, false);
					}
					// nightEnd moves forward in 86400000 ms steps until it is no longer behind
					// now; a value 10 hours behind gains one step. With end-on-alarm an earlier
					// next alarm wins, and the stop alarm fires 15000 ms before the end.
					while (controller.service.nightEnd < controller.service.lastCheckTime)
						controller.service.nightEnd += 86400000L;
					long endTime = controller.service.nightEnd;
					if (controller.service.nightEndOnAlarm) {
						long alarmTime = controller.service.nextAlarmTime();
						if (alarmTime > 0L)
							endTime = Math.min(alarmTime, endTime);
					}

					PreferenceDatabase.logInfo("JuiceDefender.Service", new StringBuilder(
							"Night schedule end set at ")
							.append(DateUtils.formatDateTime(
									controller.service, endTime, DateUtils.FORMAT_SHOW_TIME)).toString());
					controller.service.alarmManager.cancel(controller.service.nightStopIntent);
					controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP, endTime - 15000,
							controller.service.nightStopIntent);
					// Night holds apply as reason 3 state 1, lifted by code 123 with state 0.
					controller
							.updateStates(
									controller.service.dataEnabled,
									controller.service.wifiEnabled,
									controller.service.threeGEnabled,
									controller.service.fourGEnabled,
									controller.service.syncEnabled, 3, 1, null);
				}
			}
		} else if (123 == message.what) {
			// Code 123 ends a running night: the regular schedule resumes only if enabled and no
			// peak runs, the ringer returns to 2, airplane mode is set to 1, and nightStart is
			// advanced by days to arm the next night.
			if (controller.nightRunning) {
				PreferenceDatabase.logInfo("JuiceDefender.Service",
						"Night schedule end");
				controller.nightRunning = false;
				controller.service.scheduleAlarm(controller.service.scheduleEnabled
						& !controller.peakRunning);
				controller.service
						.schedulePeakSchedule(controller.peakRunning);
				controller.setRingerMode(2, true);
				controller.toggleAirplaneMode(1, true);
				controller
						.updateStates(
								controller.service.dataEnabled,
								controller.service.wifiEnabled,
								controller.service.threeGEnabled, controller.service.fourGEnabled,
								controller.service.syncEnabled, 3, 0, null);
				while (controller.service.nightStart < controller.service.lastCheckTime)
					controller.service.nightStart += 86400000L;
				controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nightStart,
						controller.service.nightStartIntent);
			}

		} else if (124 == message.what) {
			// Code 124 mirrors code 112 for the peak window: reason 5 with state 2, and wimaxOn
			// defers the PEAK_SCHEDULE_STOP alarm until a connection.
			if (controller.powerState != 1) {
				PreferenceDatabase.logInfo("JuiceDefender.Service",
						"Schedule start (peak)");
				if (controller.service.locationEnabled)
					controller.checkWifiLocation(false);
				if (controller.service.location4GEnabled)
					controller.checkCellLocation(false);
				controller
						.updateStates(
								controller.service.dataEnabled & controller.service.peakData,
								controller.service.wifiEnabled & controller.service.peakWifi,
								controller.service.threeGEnabled & controller.service.peakThreeG,
								controller.service.fourGEnabled & controller.service.peakFourG,
								(controller.service.syncEnabled | controller.service.syncPing) & controller.service.peakSync, 5,
								2, null);
				if (controller.service.threeGEnabled
						& controller.service.peakThreeG) {
					controller.setState(true, 2, 8, 0, null);
					controller.service.alarmManager.cancel(controller.service.threeGTimeoutIntent);
				}
				if (controller.networkType == -1)
					controller.wimaxOn = true;
				else {
					PendingIntent pendingIntent = PendingIntent
							.getBroadcast(controller.service, 0,
									new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP"),
									PendingIntent.FLAG_UPDATE_CURRENT);
					controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
							controller.service.lastCheckTime
									+ controller.service.peakDuration,
							pendingIntent);

				}
			}
		} else if (125 == message.what) {
			PreferenceDatabase.logInfo("JuiceDefender.Service", "Schedule stop (peak)");
			controller
					.applyStates(
							controller.service.dataEnabled
							& controller.service.peakData,
							controller.service.wifiEnabled & controller.service.peakWifi,
							controller.service.threeGEnabled & controller.service.peakThreeG,
							controller.service.fourGEnabled & controller.service.peakFourG,
							(controller.service.syncEnabled | controller.service.syncPing)
							& controller.service.peakSync, 5, 0, null);
		} else if (126 == message.what) {
			// Code 126 starts the peak period: the regular schedule is suspended and peak
			// scheduling armed, and only with peakFrequency 0 are peak radios applied at once. The
			// PEAK_STOP alarm at peakEnd replaces any earlier one.
			controller.peakRunning = true;
			PreferenceDatabase.logInfo("JuiceDefender.Service", "Peak schedule start");
			controller.service.scheduleAlarm(false);
			controller.service.schedulePeakSchedule(true);
			if (controller.service.peakFrequency == 0L) {
				if (controller.service.locationEnabled)
					controller.checkWifiLocation(false);
				if (controller.service.location4GEnabled)
					controller.checkCellLocation(false);
				controller
						.updateStates(
								controller.service.dataEnabled
								& controller.service.peakData,
								controller.service.wifiEnabled
								& controller.service.peakWifi,
								controller.service.threeGEnabled & controller.service.peakThreeG,
								controller.service.fourGEnabled & controller.service.peakFourG,
								(controller.service.syncEnabled | controller.service.syncPing)
								& controller.service.peakSync, 5, 2, null);
			}

			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					controller.service, 0, new Intent("com.bravalia.juicedefender.action.PEAK_STOP"),
					PendingIntent.FLAG_UPDATE_CURRENT);
			controller.service.alarmManager.cancel(pendingIntent);
			controller.service.alarmManager.set(AlarmManager.RTC,
					controller.service.peakEnd, pendingIntent);
		} else if (127 == message.what) {
			// Code 127 ends the peak period, resumes the regular schedule unless a night runs, and
			// lifts reason 5.
			controller.peakRunning = false;
			PreferenceDatabase.logInfo("JuiceDefender.Service", "Peak schedule end");
			controller.service.schedulePeakSchedule(false);
			controller.service.scheduleAlarm(controller.service.scheduleEnabled
					& !controller.nightRunning);
			controller
					.updateStates(
							controller.service.dataEnabled
							& controller.service.peakData,
							controller.service.wifiEnabled & controller.service.peakWifi,
							controller.service.threeGEnabled & controller.service.peakThreeG,
							controller.service.fourGEnabled & controller.service.peakFourG,
							(controller.service.syncEnabled | controller.service.syncPing)
							& controller.service.peakSync, 5, 0, null);
		} else if (128 == message.what) {
			// App lists reload even when app control is off; modes are computed only when it is
			// on.
			controller.loadAppLists();
			if(controller.service.appsEnabled)
				controller.computeAppModes();
		} else if (129 == message.what) {
			if (controller.service.brightnessEnabled)
				controller.setLightSensorActive(false);
		} else if (130 == message.what) {
			if (controller.service.brightnessEnabled)
				controller.setLightSensorActive(true);
		} else if (117 == message.what)
        {
			// Charger events queue code 114 instead of running it, so the battery is read after
			// this call returns.
			this.sendEmptyMessage(114);
            PreferenceDatabase.logInfo("JuiceDefender.Service", "Charger connected");
        }
		else if (118 == message.what)
        {
			this.sendEmptyMessage(114);
            PreferenceDatabase.logInfo("JuiceDefender.Service", "Charger disconnected");
        }
		else if (50 == message.what)
			controller.initState(true);
		else if (51 == message.what)
			controller.initState(false);			
		else if (53 == message.what) {
			// Code 53 compares 'nexttrack' plus a constant with now; while no connection has been
			// seen it retries in 900000 ms, otherwise it sets the boolean key from
			// controller.decodeString(1, 13).
			if (2.01312E8 + PreferenceDatabase.getLong("nexttrack") < controller.service.lastCheckTime) {
				if (controller.lastNetworkType == -1)
					controller.handler.sendEmptyMessageDelayed(53, 900000);
				else
					PreferenceDatabase.putBoolean(
							controller.decodeString(1, 13), true);
			}
		} else if (52 == message.what) {
			// Code 52 applies reason 20 with state 0 to all five radios, then clears the
			// preference cache.
			controller
					.updateStates(
							true,
							true,
							true,
							true,
							true,
							20,
							0, null);
			PreferenceDatabase.clearCache();
		}
		// The run time is measured from the stamp taken at entry; only 2000 ms or more is logged,
		// and only while the screen is on or the screen feature is off.
		oldCheckTime = System.currentTimeMillis() - controller.service.lastCheckTime;
		if (oldCheckTime >= 100L && (! controller.service.screenEnabled
				|| controller.screenOn))
			if (oldCheckTime >= 2000L)
				PreferenceDatabase.logInfo("JuiceDefender.Service", (new StringBuilder(
								String.valueOf(oldCheckTime))).append("ms elapsed").toString());
		// busyTime adds up run times and is written to the statScreen stat and reset once it
		// passes 5000 ms.
		controller.busyTime += oldCheckTime ;
		if (controller.busyTime > 5000L) {
			PreferenceDatabase.recordStat(
					PreferenceDatabase.statScreen, controller.busyTime, controller.service.lastCheckTime);
			controller.busyTime = 0L;
		}
		// The 8000 ms hold is released and replaced by a 500 ms timed hold, keeping the CPU awake
		// briefly after each message.
		controller.wakeLock.release();

		controller.wakeLock.acquire(500L);
		return;
	}
}
