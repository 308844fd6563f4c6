/*
 * Reads stored settings and device facts through PreferenceDatabase and Build, and turns them into
 * a long series of App tracking calls under categories such as Setup, Ultimate, Config, Stats,
 * Conn, Apps and Custom. logSettings is the single entry point. It first reports device and
 * edition details, then, only while the master switch is on, the chosen profile, connection times
 * and the per-feature options of custom and advanced profiles. Most settings become one flag per
 * possible value, so a single stored number fans out into several true/false events. Edition and
 * profile checks decide which groups are reached, and App.dispatchTracking closes every run.
 */
package com.bravalia.juicedefender;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;

public final class SettingsReporter {
	/**
	 * Each key is read from PreferenceDatabase at the point of use, so keys such as masterenabled
	 * or dataenabled are fetched many times. The one ordering rule is that the dispatchTracking
	 * call comes last, after every track call on every path.
	 */
	protected static void logSettings() {
		// Version strings get a "v" prefix, so a stored appversion of "3.1" is sent as "v3.1" and
		// SDK level 10 as "v10".
		App.trackEvent("Setup", "Version", "v"+PreferenceDatabase.getString("appversion"));
		App.trackEvent("Setup", "Android", "v"+Build.VERSION.SDK_INT);
		int phonetype = PreferenceDatabase.getInt("phonetype");
		// The phone type is compared with three TelephonyManager constants, each in its own event,
		// so at most one of the three is true. A type matching none of them, such as
		// PHONE_TYPE_SIP, reports all three as false.
		App.trackEventValue("Setup", "Phone", "CDMA", phonetype==TelephonyManager.PHONE_TYPE_CDMA);
		App.trackEventValue("Setup", "Phone", "GSM", phonetype==TelephonyManager.PHONE_TYPE_GSM);
		App.trackEventValue("Setup", "Phone", "none", phonetype==TelephonyManager.PHONE_TYPE_NONE);
		App.trackEvent("Setup", "Device", Build.MODEL);
		// hasroot is read here and again below, where it decides whether the root-only checks are
		// sent at all.
		App.trackEventValue("Setup", "Rooted", "", PreferenceDatabase.getBoolean("hasroot"));
		
		// datalen is read once and reused in the Custom section, where datalen>0 is the test for
		// whether data options apply.
		int datalen = PreferenceDatabase.getInt("datalen");
		// With no telephony radio the whole Datalen group is skipped, so none of its six flags is
		// sent.
		if (phonetype!=TelephonyManager.PHONE_TYPE_NONE) {
			// The first four labels get a "g" suffix on API level 9 and above and none below. For
			// example, datalen 1 on API 10 is reported as "Tg" and on API 8 as "T". The last two
			// labels never take the suffix.
			String g = Build.VERSION.SDK_INT<9?"":"g";
			App.trackEventValue("Setup", "Datalen", "F"+g, datalen==0);
			App.trackEventValue("Setup", "Datalen", "T"+g, datalen==1);
			App.trackEventValue("Setup", "Datalen", "C"+g, datalen==2);
			App.trackEventValue("Setup", "Datalen", "A"+g, datalen==3);
			App.trackEventValue("Setup", "Datalen", "R", datalen==4);
			App.trackEventValue("Setup", "Datalen", "P", datalen==5);
		}
		
		App.trackEventValue("Setup", "4G", "", PreferenceDatabase.getBoolean("4gworks"));
		// The three root-only capabilities are sent only for rooted devices. Without root these
		// events are not sent at all, rather than sent as false.
		if (PreferenceDatabase.getBoolean("hasroot")) {
			App.trackEventValue("Setup", "Allow root", "", PreferenceDatabase.getBoolean("allowroot"));
			App.trackEventValue("Setup", "AOSP", "", PreferenceDatabase.getBoolean("3gworks"));
			App.trackEventValue("Setup", "CPU", "", PreferenceDatabase.getBoolean("cpuworks"));
		}
		// Edition 3 and edition 2 each set one flag, and any other edition leaves both false. The
		// version key read next follows the same value: pversion for 2, uversion for 3, and
		// nothing otherwise.
		App.trackEventValue("Ultimate", "Ultimate", "", App.edition==3);
		App.trackEventValue("Ultimate", "Plus", "", App.edition==2);
		if (App.edition==2) App.trackEvent("Ultimate", "PVersion", "v"+PreferenceDatabase.getInt("pversion"));
		else if (App.edition==3) App.trackEvent("Ultimate", "UVersion", "v"+PreferenceDatabase.getInt("uversion"));
		// Only editions above 1 reach the WTF flag and the seed flags.
		if (App.edition>1) {
			App.trackEventOptional("Ultimate", "WTF", "", !PreferenceDatabase.getBoolean("masterenabled"), App.edition>=2);
			// nexttrack is reported as a set of flags keyed on exact values, each listed value
			// mapping to one short label.
			long seed = PreferenceDatabase.getLong("nexttrack");
			// within the first 48 hours after the first tracking the seed is reported as -2
			if (PreferenceDatabase.getLong("firsttrack")+48*60*60*1000>System.currentTimeMillis()) seed = -2;
			App.trackEventValue("Ultimate", "S", "ne", seed==-2 );
			// Every seed above 43 shares this one flag, while 1 to 12 each have an exact-match
			// flag below. A seed of 0, of 13 to 43, or a negative value other than -2 sets none of
			// them.
			App.trackEventValue("Ultimate", "S", "ha", seed>43 );
			App.trackEventValue("Ultimate", "S", "mip", seed==7 );
			App.trackEventValue("Ultimate", "S", "ipn", seed==1 );
			App.trackEventValue("Ultimate", "S", "amd", seed==10 );
			App.trackEventValue("Ultimate", "S", "nmm", seed==3 );
			App.trackEventValue("Ultimate", "S", "wla", seed==5 );
			App.trackEventValue("Ultimate", "S", "sia", seed==12 );
			App.trackEventValue("Ultimate", "S", "cip", seed==4 );
			App.trackEventValue("Ultimate", "S", "nmu", seed==2 );
			App.trackEventValue("Ultimate", "S", "ace", seed==11 );
			App.trackEventValue("Ultimate", "S", "haa", seed==8 );
			App.trackEventValue("Ultimate", "S", "amu", seed==9 );
			App.trackEventValue("Ultimate", "S", "ipk", seed==6 );
		}
		// Everything from here to the end of the method, except the final dispatch, runs only
		// while masterenabled is true. With it off, the report ends after the Ultimate group.
		App.trackEventValue("Config", "Enabled", "", PreferenceDatabase.getBoolean("masterenabled"));
		if (PreferenceDatabase.getBoolean("masterenabled")) {
			int profile = PreferenceDatabase.getInt("profile");
			// The stats value sent with each profile event is raised to at least 100: a stored 40
			// is sent as 100, while a stored 250 stays 250.
			int stats = Math.max(100, PreferenceDatabase.getInt("stats"));
			// plus is true for editions 2 and 3 and ultimate only for 3, so edition 3 also passes
			// every later plus check.
			boolean plus = App.edition>=2;
			boolean ultimate = App.edition==3;
			// Exactly one of three label families is used: "U " for edition 3, "P " for edition 2,
			// and unprefixed below that. The unprefixed family has no Extreme entry. Throughout
			// the method the profile values pair as 1 Default, 3 Aggressive, 2 Extreme, 4 Custom
			// and 5 Advanced.
			if (ultimate) {
				App.trackEventConditional("Stats", "U Default", "", stats, profile==1);
				App.trackEventConditional("Stats", "U Aggressive", "", stats, profile==3);
				App.trackEventConditional("Stats", "U Extreme", "", stats, profile==2);
				App.trackEventConditional("Stats", "U Custom", "", stats, profile==4);
				App.trackEventConditional("Stats", "U Advanced", "", stats, profile==5);
			} else {
				if (plus) {
					App.trackEventConditional("Stats", "P Default", "", stats, profile==1);
					App.trackEventConditional("Stats", "P Aggressive", "", stats, profile==3);
					App.trackEventConditional("Stats", "P Extreme", "", stats, profile==2);
					App.trackEventConditional("Stats", "P Custom", "", stats, profile==4);
					App.trackEventConditional("Stats", "P Advanced", "", stats, profile==5);
				} else {
					App.trackEventConditional("Stats", "Default", "", stats, profile==1);
					App.trackEventConditional("Stats", "Aggressive", "", stats, profile==3);
					App.trackEventConditional("Stats", "Custom", "", stats, profile==4);
					App.trackEventConditional("Stats", "Advanced", "", stats, profile==5);
				}
			}

			// The thresholds below treat dataconntime as milliseconds, comparing it against
			// seconds times 1000.
			long connTime = PreferenceDatabase.getLong("dataconntime");
			// tabletmode only swaps the label between "Data" and "Cell". The thresholds and the
			// per-phone-type mean events are the same in both branches.
			if (!PreferenceDatabase.getBoolean("tabletmode")) {
				// The "<" buckets are cumulative, not exclusive. A connTime of 4000 sets "<3"
				// false and "<5", "<8", "<11" and "<15" true, while ">15" is exactly the negation
				// of "<15".
				App.trackEventValue("Conn", "Data", "<3", connTime<3*1000);
				App.trackEventValue("Conn", "Data", "<5", connTime<5*1000);
				App.trackEventValue("Conn", "Data", "<8", connTime<8*1000);
				App.trackEventValue("Conn", "Data", "<11", connTime<11*1000);
				App.trackEventValue("Conn", "Data", "<15", connTime<15*1000);
				App.trackEventValue("Conn", "Data", ">15", connTime>=15*1000);
				// The mean is whole seconds from integer division, so 4999 ms is sent as 4. Only
				// the event matching the stored phone type gets a true condition.
				App.trackEventConditional("Conn", "Data mean CDMA", "", (int)(connTime/1000), phonetype==TelephonyManager.PHONE_TYPE_CDMA);
				App.trackEventConditional("Conn", "Data mean GSM", "", (int)(connTime/1000), phonetype==TelephonyManager.PHONE_TYPE_GSM);
			} else {
				App.trackEventValue("Conn", "Cell", "<3", connTime<3*1000);
				App.trackEventValue("Conn", "Cell", "<5", connTime<5*1000);
				App.trackEventValue("Conn", "Cell", "<8", connTime<8*1000);
				App.trackEventValue("Conn", "Cell", "<11", connTime<11*1000);
				App.trackEventValue("Conn", "Cell", "<15", connTime<15*1000);
				App.trackEventValue("Conn", "Cell", ">15", connTime>=15*1000);
				App.trackEventConditional("Conn", "Cell mean CDMA", "", (int)(connTime/1000), phonetype==TelephonyManager.PHONE_TYPE_CDMA);
				App.trackEventConditional("Conn", "Cell mean GSM", "", (int)(connTime/1000), phonetype==TelephonyManager.PHONE_TYPE_GSM);
			}
			// WiFi timings are sent only for plus editions. connTime is overwritten with the wifi
			// value here, so the data time is no longer held after this point.
			if (plus) {
				connTime = PreferenceDatabase.getLong("wificonntime");
				App.trackEventConditional("Conn", "WiFi mean", "", (int)(connTime/1000), true);
				App.trackEventValue("Conn", "WiFi", "<3", connTime<3*1000);
				App.trackEventValue("Conn", "WiFi", "<5", connTime<5*1000);
				App.trackEventValue("Conn", "WiFi", "<8", connTime<8*1000);
				App.trackEventValue("Conn", "WiFi", "<11", connTime<11*1000);
				App.trackEventValue("Conn", "WiFi", "<15", connTime<15*1000);
				App.trackEventValue("Conn", "WiFi", ">15", connTime>=15*1000);
			}
			// WiMax timing needs both 4gworks and a 4gsys value of exactly 2. Its cumulative
			// buckets use 5, 10, 15 and 30 seconds instead of the 3 to 15 used for data and WiFi,
			// so 12000 ms sets "<15" and "<30" true.
			if (PreferenceDatabase.getBoolean("4gworks") && PreferenceDatabase.getInt("4gsys")==2) {
				long wimaxConnTime = PreferenceDatabase.getLong("4gconntime");
				App.trackEventConditional("Conn", "WiMax mean", "", (int)(wimaxConnTime/1000), true);
				App.trackEventValue("Conn", "WiMax", "<5", wimaxConnTime<5*1000);
				App.trackEventValue("Conn", "WiMax", "<10", wimaxConnTime<10*1000);
				App.trackEventValue("Conn", "WiMax", "<15", wimaxConnTime<15*1000);
				App.trackEventValue("Conn", "WiMax", "<30", wimaxConnTime<30*1000);
				App.trackEventValue("Conn", "WiMax", ">30", wimaxConnTime>=30*1000);
			}
			// This sends one flag per profile value; a profile outside 1 to 5 leaves all five
			// false.
			App.trackEventValue("Config", "Profile", "Default", profile==1);
			App.trackEventValue("Config", "Profile", "Aggressive", profile==3);
			App.trackEventValue("Config", "Profile", "Extreme", profile==2);
			App.trackEventValue("Config", "Profile", "Custom", profile==4);
			App.trackEventValue("Config", "Profile", "Advanced", profile==5);
			// The Aggressive profile on a plus edition reports batterythreshold against four exact
			// percentages, and any other stored value leaves all four false. The same key is
			// reported again under "Battery threshold" for plus editions with the advanced
			// profile.
			if (profile==3 && plus) {
				int batterythreshold = PreferenceDatabase.getInt("batterythreshold");
				App.trackEventValue("Config", "Aggr battery", "15%", batterythreshold==15);
				App.trackEventValue("Config", "Aggr battery", "25%", batterythreshold==25);
				App.trackEventValue("Config", "Aggr battery", "35%", batterythreshold==35);
				App.trackEventValue("Config", "Aggr battery", "50%", batterythreshold==50);
			}

			// App lists are sent for every profile except Default. The action label gains " aggr"
			// for profile 3 and " extr" for profile 2, so profile 3 yields "Apps enable aggr"
			// while profiles 4 and 5 keep the bare label.
			if (profile!=1) {
				String appsEnable = "Apps enable";
				if (profile==3) appsEnable+=" aggr";
				if (profile==2) appsEnable+=" extr";
				// Each stored entry produces one event carrying only the first element of
				// PreferenceDatabase.split on ';'. An empty array sends nothing.
				for (String t:PreferenceDatabase.getStringArray("appsen")) {
					App.trackEvent("Apps", appsEnable, PreferenceDatabase.split(t, ';')[0]);
				}
				String appsEnableOff = "Apps enable/off";
				if (profile==3) appsEnableOff+=" aggr";
				if (profile==2) appsEnableOff+=" extr";
				for (String t:PreferenceDatabase.getStringArray("appsenoff")) {
					App.trackEvent("Apps", appsEnableOff, PreferenceDatabase.split(t, ';')[0]);
				}
				String appsDisable = "Apps disable";
				if (profile==3) appsDisable+=" aggr";
				if (profile==2) appsDisable+=" extr";
				for (String t:PreferenceDatabase.getStringArray("appsdis")) {
					App.trackEvent("Apps", appsDisable, PreferenceDatabase.split(t, ';')[0]);
				}
			}
			// The Custom group covers only profiles 4 and 5. advanced marks profile 5, and many
			// options below are sent only for it.
			if (profile==4 || profile==5) {
				App.trackEventValue("Config", "Help", "", PreferenceDatabase.getBoolean("showhelp"));
				boolean advanced = profile==5;

				// In each trackEventOptional call, the final boolean is a gate built from the
				// options it depends on. Here the gate is datalen above 0, and the two follow-ups
				// also need dataenabled and the advanced profile.
				App.trackEventOptional("Custom", "Data", "", PreferenceDatabase.getBoolean("dataenabled"), datalen>0);
				App.trackEventOptional("Custom", "Data Force Disable", "", PreferenceDatabase.getBoolean("datadisableonwifi"), datalen>0 && PreferenceDatabase.getBoolean("dataenabled") && advanced);
				App.trackEventOptional("Custom", "Tablet Mode", "", PreferenceDatabase.getBoolean("tabletmode"), datalen>0 && PreferenceDatabase.getBoolean("dataenabled") && advanced);
				
				App.trackEventOptional("Custom", "WiFi", "", PreferenceDatabase.getBoolean("wifienabled"), plus);
				// The auto-disable gate adds the condition that locationenabled is off, on top of
				// plus and wifienabled.
				App.trackEventOptional("Custom", "WiFi Auto Disable", "", PreferenceDatabase.getBoolean("wifiautodisable"), plus && PreferenceDatabase.getBoolean("wifienabled") && !PreferenceDatabase.getBoolean("locationenabled"));
				App.trackEventOptional("Custom", "WiFi preferred", "", PreferenceDatabase.getBoolean("wifipreferred"), PreferenceDatabase.getBoolean("wifienabled"));
				
				App.trackEventOptional("Custom", "4G", "", PreferenceDatabase.getBoolean("4genabled"), PreferenceDatabase.getBoolean("4gworks"));
				App.trackEventOptional("Custom", "4G Disable on WiFi", "", PreferenceDatabase.getBoolean("4gdisableonwifi"), PreferenceDatabase.getBoolean("4genabled") && PreferenceDatabase.getBoolean("4gworks"));
				App.trackEventOptional("Custom", "4G Auto Disable", "", PreferenceDatabase.getBoolean("4gautodisable"), PreferenceDatabase.getBoolean("4genabled") && PreferenceDatabase.getBoolean("4gworks"));
				
				// The 3G, sync, keep-enabled and CPU options are sent only for the advanced
				// profile.
				if (advanced) {
					App.trackEventOptional("Custom", "3G", "", PreferenceDatabase.getBoolean("3genabled"), PreferenceDatabase.getBoolean("3gworks"));
					App.trackEventOptional("Custom", "3G Disable on WiFi", "", PreferenceDatabase.getBoolean("3gdisableonwifi"), PreferenceDatabase.getBoolean("3genabled") && PreferenceDatabase.getBoolean("3gworks"));
				
					// syncping splits syncenabled into two flags that are never both true. Sync
					// enabled without ping sets the first, sync enabled with ping sets the second,
					// and sync disabled sets neither.
					App.trackEventValue("Custom", "AutoSync enabled", "", PreferenceDatabase.getBoolean("syncenabled") && !PreferenceDatabase.getBoolean("syncping"));
					App.trackEventValue("Custom", "AutoSync ping", "", PreferenceDatabase.getBoolean("syncenabled") && PreferenceDatabase.getBoolean("syncping"));
					
					App.trackEventValue("Custom", "Keep enabled Data", "", PreferenceDatabase.getBoolean("basedata"));
					App.trackEventOptional("Custom", "Keep enabled WiFi", "", PreferenceDatabase.getBoolean("basewifi"), plus && PreferenceDatabase.getBoolean("wifienabled"));
					App.trackEventOptional("Custom", "Keep enabled 3G", "", PreferenceDatabase.getBoolean("base3g"), PreferenceDatabase.getBoolean("3gworks") && PreferenceDatabase.getBoolean("3genabled"));
					App.trackEventOptional("Custom", "Keep enabled 4G", "", PreferenceDatabase.getBoolean("base4g"), PreferenceDatabase.getBoolean("4gworks") && PreferenceDatabase.getBoolean("4genabled"));
					App.trackEventOptional("Custom", "Keep enabled Sync", "", PreferenceDatabase.getBoolean("basesync"), PreferenceDatabase.getBoolean("syncenabled") && !PreferenceDatabase.getBoolean("syncping"));
					
					
					App.trackEventOptional("Custom", "CPU", "", PreferenceDatabase.getBoolean("cpuenabled"), PreferenceDatabase.getBoolean("cpuworks"));
				}
				
				App.trackEventValue("Custom", "Schedule", "", PreferenceDatabase.getBoolean("scheduleenabled"));
				// schedulefrequency is an int of milliseconds matched against exact values.
				// Editions below plus report only 15m and 30m under "Schedule freq", while plus
				// editions report five values from 5m to 2h under "Schedule freq U". 2*60*60*1000
				// is 7,200,000, well inside int range.
				App.trackEventOptional("Custom", "Schedule freq", "15m", PreferenceDatabase.getInt("schedulefrequency")==15*60*1000, !plus);
				App.trackEventOptional("Custom", "Schedule freq", "30m", PreferenceDatabase.getInt("schedulefrequency")==30*60*1000, !plus);
				App.trackEventOptional("Custom", "Schedule freq U", "5m", PreferenceDatabase.getInt("schedulefrequency")==5*60*1000, plus);
				App.trackEventOptional("Custom", "Schedule freq U", "15m", PreferenceDatabase.getInt("schedulefrequency")==15*60*1000, plus);
				App.trackEventOptional("Custom", "Schedule freq U", "30m", PreferenceDatabase.getInt("schedulefrequency")==30*60*1000, plus);
				App.trackEventOptional("Custom", "Schedule freq U", "1h", PreferenceDatabase.getInt("schedulefrequency")==60*60*1000, plus);
				App.trackEventOptional("Custom", "Schedule freq U", "2h", PreferenceDatabase.getInt("schedulefrequency")==2*60*60*1000, plus);
				if (advanced) {
					// Durations are exact matches on 30000, 60000, 120000 and 300000 ms; any other
					// value leaves all four false.
					App.trackEventValue("Custom", "Schedule duration", "30s", PreferenceDatabase.getInt("scheduleduration")==30*1000);
					App.trackEventValue("Custom", "Schedule duration", "1m", PreferenceDatabase.getInt("scheduleduration")==60*1000);
					App.trackEventValue("Custom", "Schedule duration", "2m", PreferenceDatabase.getInt("scheduleduration")==120*1000);
					App.trackEventValue("Custom", "Schedule duration", "5m", PreferenceDatabase.getInt("scheduleduration")==5*60*1000);
					// Per-feature schedule flags are sent only when schedulecontrols is on, each
					// gated like the matching base option above.
					if (PreferenceDatabase.getBoolean("schedulecontrols")) {
						App.trackEventOptional("Custom", "Schedule enable Data", "", PreferenceDatabase.getBoolean("scheduledata"), PreferenceDatabase.getBoolean("dataenabled") && datalen>0);
						App.trackEventOptional("Custom", "Schedule enable WiFi", "", PreferenceDatabase.getBoolean("schedulewifi"), plus && PreferenceDatabase.getBoolean("wifienabled"));
						App.trackEventOptional("Custom", "Schedule enable 3G", "", PreferenceDatabase.getBoolean("schedule3g"), PreferenceDatabase.getBoolean("3genabled") && PreferenceDatabase.getBoolean("3gworks"));
						App.trackEventOptional("Custom", "Schedule enable 4G", "", PreferenceDatabase.getBoolean("schedule4g"), PreferenceDatabase.getBoolean("4genabled") && PreferenceDatabase.getBoolean("4gworks"));
						App.trackEventOptional("Custom", "Schedule enable Sync", "", PreferenceDatabase.getBoolean("schedulesync"), PreferenceDatabase.getBoolean("syncenabled"));
					}
				}
				
				if (plus) {
					App.trackEventValue("Custom", "Night", "", PreferenceDatabase.getBoolean("nightenabled"));
					if (PreferenceDatabase.getBoolean("nightenabled")) {
						// Stored start and end values are halved by integer division and given
						// ":00", so nightstart 44 and nightstart 45 are both sent as "22:00".
						App.trackEvent("Custom", "Night start", (PreferenceDatabase.getInt("nightstart")/2)+":00");
						App.trackEvent("Custom", "Night end", (PreferenceDatabase.getInt("nightend")/2)+":00");							
					}
					if (ultimate && advanced && PreferenceDatabase.getBoolean("nightenabled")) {
						// The adaptive values are divided by 60000 as longs and turned into
						// strings, so 90000 becomes "1" and 30000 becomes "0".
						App.trackEvent("Custom", "Night adaptive start", PreferenceDatabase.getInt("nightadaptivestart")/60000L+"");							
						App.trackEvent("Custom", "Night adaptive end", PreferenceDatabase.getInt("nightadaptiveend")/60000L+"");							
						App.trackEventValue("Custom", "Night silent", "", PreferenceDatabase.getBoolean("nightsilent"));
						App.trackEventValue("Custom", "Night vibrate", "", PreferenceDatabase.getBoolean("nightvibrate"));
						App.trackEventValue("Custom", "Night airplane", "", PreferenceDatabase.getBoolean("nightairplane"));
						// The alarm flag is true only while nightstartonclock is off, so it and
						// the clock flag below are never both true.
						App.trackEventValue("Custom", "Night alarm", "", PreferenceDatabase.getBoolean("nightendonalarm") && !PreferenceDatabase.getBoolean("nightstartonclock"));
						App.trackEventValue("Custom", "Night clock", "", PreferenceDatabase.getBoolean("nightstartonclock"));
					}
				}
				
				// Peak and weekend settings are reached only for edition 3 with the advanced
				// profile.
				if (ultimate && advanced) {
					App.trackEventValue("Custom", "Peak", "", PreferenceDatabase.getBoolean("peakenabled"));
					if (PreferenceDatabase.getBoolean("peakenabled")) {
						App.trackEvent("Custom", "Peak start", (PreferenceDatabase.getInt("peakstart")/2)+":00");
						App.trackEvent("Custom", "Peak end", (PreferenceDatabase.getInt("peakend")/2)+":00");
						// A peakfrequency of 0 is labelled "ON". The other labels are exact
						// millisecond matches for 2, 5 and 15 minutes.
						App.trackEventValue("Custom", "Peak freq", "ON", PreferenceDatabase.getInt("peakfrequency")==0);
						App.trackEventValue("Custom", "Peak freq", "2m", PreferenceDatabase.getInt("peakfrequency")==2*60*1000);
						App.trackEventValue("Custom", "Peak freq", "5m", PreferenceDatabase.getInt("peakfrequency")==5*60*1000);
						App.trackEventValue("Custom", "Peak freq", "15m", PreferenceDatabase.getInt("peakfrequency")==15*60*1000);
						if (PreferenceDatabase.getBoolean("peakcontrols")) {
							App.trackEventOptional("Custom", "Peak enable Data", "", PreferenceDatabase.getBoolean("peakdata"), PreferenceDatabase.getBoolean("dataenabled") && datalen>0);
							App.trackEventOptional("Custom", "Peak enable WiFi", "", PreferenceDatabase.getBoolean("peakwifi"), plus && PreferenceDatabase.getBoolean("wifienabled"));
							App.trackEventOptional("Custom", "Peak enable 3G", "", PreferenceDatabase.getBoolean("peak3g"), PreferenceDatabase.getBoolean("3genabled") && PreferenceDatabase.getBoolean("3gworks"));
							App.trackEventOptional("Custom", "Peak enable 4G", "", PreferenceDatabase.getBoolean("peak4g"), PreferenceDatabase.getBoolean("4genabled") && PreferenceDatabase.getBoolean("4gworks"));
							App.trackEventOptional("Custom", "Peak enable Sync", "", PreferenceDatabase.getBoolean("peaksync"), PreferenceDatabase.getBoolean("syncenabled"));
						}
					}
					App.trackEventValue("Custom", "Weekend", "", PreferenceDatabase.getBoolean("weenabled"));
					// Weekend sub-options are sent only when weenabled is on, using the same
					// exact-match frequencies, durations and halved start and end hours as the
					// weekday settings.
					if (PreferenceDatabase.getBoolean("weenabled")) {
						App.trackEventValue("Custom", "Weekend Schedule", "", PreferenceDatabase.getBoolean("wescheduleenabled"));
						App.trackEventValue("Custom", "Weekend Schedule freq U", "5m", PreferenceDatabase.getInt("weschedulefrequency")==5*60*1000);
						App.trackEventValue("Custom", "Weekend Schedule freq U", "15m", PreferenceDatabase.getInt("weschedulefrequency")==15*60*1000);
						App.trackEventValue("Custom", "Weekend Schedule freq U", "30m", PreferenceDatabase.getInt("weschedulefrequency")==30*60*1000);
						App.trackEventValue("Custom", "Weekend Schedule freq U", "1h", PreferenceDatabase.getInt("weschedulefrequency")==60*60*1000);
						App.trackEventValue("Custom", "Weekend Schedule freq U", "2h", PreferenceDatabase.getInt("weschedulefrequency")==2*60*60*1000);
						if (advanced) {
							App.trackEventValue("Custom", "Weekend Schedule duration", "30s", PreferenceDatabase.getInt("wescheduleduration")==30*1000);
							App.trackEventValue("Custom", "Weekend Schedule duration", "1m", PreferenceDatabase.getInt("wescheduleduration")==60*1000);
							App.trackEventValue("Custom", "Weekend Schedule duration", "2m", PreferenceDatabase.getInt("wescheduleduration")==120*1000);
							App.trackEventValue("Custom", "Weekend Schedule duration", "5m", PreferenceDatabase.getInt("wescheduleduration")==5*60*1000);
						}
						App.trackEventValue("Custom", "Weekend Night", "", PreferenceDatabase.getBoolean("wenightenabled"));
						if (PreferenceDatabase.getBoolean("wenightenabled")) {
							// These use the same halving as the other start and end values, so 13
							// is sent as "6:00".
							App.trackEvent("Custom", "Weekend Night start", (PreferenceDatabase.getInt("wenightstart")/2)+":00");
							App.trackEvent("Custom", "Weekend Night end", (PreferenceDatabase.getInt("wenightend")/2)+":00");
						}
						App.trackEventValue("Custom", "Weekend Peak", "", PreferenceDatabase.getBoolean("wepeakenabled"));
						if (PreferenceDatabase.getBoolean("wepeakenabled")) {
							App.trackEvent("Custom", "Weekend Peak start", (PreferenceDatabase.getInt("wepeakstart")/2)+":00");
							App.trackEvent("Custom", "Weekend Peak end", (PreferenceDatabase.getInt("wepeakend")/2)+":00");
						}
					}
				}
				
				// The Battery event is gated on edition 3, while the threshold below needs plus
				// and the advanced profile.
				App.trackEventOptional("Custom", "Battery", "", PreferenceDatabase.getBoolean("batteryenabled"), ultimate);
				if (plus && advanced) {
					int batterythreshold = PreferenceDatabase.getInt("batterythreshold");
					App.trackEventValue("Config", "Battery threshold", "15%", batterythreshold==15);
					App.trackEventValue("Config", "Battery threshold", "25%", batterythreshold==25);
					App.trackEventValue("Config", "Battery threshold", "35%", batterythreshold==35);
					App.trackEventValue("Config", "Battery threshold", "50%", batterythreshold==50);
				}
				
				App.trackEventOptional("Custom", "Screen", "", PreferenceDatabase.getBoolean("screenenabled"), ultimate);
				// Whether the screen sub-options are sent depends only on the stored
				// screenenabled, not on the edition gate passed to the Screen event above.
				if (PreferenceDatabase.getBoolean("screenenabled")) {
					App.trackEventValue("Custom", "Screen After unlock", "", PreferenceDatabase.getBoolean("screenonlyafterunlock"));
					App.trackEventValue("Custom", "Screen Ignore on low battery", "", PreferenceDatabase.getBoolean("screenignoreonlowbattery"));
					if (PreferenceDatabase.getBoolean("screencontrols") && advanced) {
						App.trackEventOptional("Custom", "Screen enable Data", "", PreferenceDatabase.getBoolean("screendata"), PreferenceDatabase.getBoolean("dataenabled") && datalen>0);
						App.trackEventOptional("Custom", "Screen enable WiFi", "", PreferenceDatabase.getBoolean("screenwifi"), plus && PreferenceDatabase.getBoolean("wifienabled"));
						App.trackEventOptional("Custom", "Screen enable 3G", "", PreferenceDatabase.getBoolean("screen3g"), PreferenceDatabase.getBoolean("3genabled") && PreferenceDatabase.getBoolean("3gworks"));
						App.trackEventOptional("Custom", "Screen enable 4G", "", PreferenceDatabase.getBoolean("screen4g"), PreferenceDatabase.getBoolean("4genabled") && PreferenceDatabase.getBoolean("4gworks"));
						App.trackEventOptional("Custom", "Screen enable Sync", "", PreferenceDatabase.getBoolean("screensync"), PreferenceDatabase.getBoolean("syncenabled"));
					}
				}
				
				App.trackEventOptional("Custom", "Traffic", "", PreferenceDatabase.getBoolean("trafficenabled"), ultimate);
				if (PreferenceDatabase.getBoolean("trafficenabled")) {
					// Traffic presets are matched as threshold and interval pairs: 1 with 5000 is
					// low, 10 with 15000 is normal, and 100 with 30000 is high. Any other pair
					// leaves all three false.
					App.trackEventValue("Custom", "Traffic low", "", PreferenceDatabase.getInt("trafficthreshold")==1 && PreferenceDatabase.getInt("trafficinterval")==5000);
					App.trackEventValue("Custom", "Traffic normal", "", PreferenceDatabase.getInt("trafficthreshold")==10 && PreferenceDatabase.getInt("trafficinterval")==15000);
					App.trackEventOptional("Custom", "Traffic high", "", PreferenceDatabase.getInt("trafficthreshold")==100 && PreferenceDatabase.getInt("trafficinterval")==30000, ultimate);
				}
				
				App.trackEventOptional("Custom", "Apps", "", PreferenceDatabase.getBoolean("appsenabled"), plus);
				// The watcher flag is sent under the Setup category even though it sits inside the
				// Custom group.
				if (PreferenceDatabase.getBoolean("appsenabled")) {
					App.trackEventValue("Setup", "Apps watcher", "", PreferenceDatabase.getBoolean("activitywatcher"));
				}
				// Per-app radio flags need three things: apps enabled, the advanced profile and
				// appscontrols, with each flag gated like its base option.
				if (PreferenceDatabase.getBoolean("appsenabled") && advanced && PreferenceDatabase.getBoolean("appscontrols")) {
					App.trackEventOptional("Custom", "Apps enable Data", "", PreferenceDatabase.getBoolean("appsdata"), PreferenceDatabase.getBoolean("dataenabled") && datalen>0);
					App.trackEventOptional("Custom", "Apps enable WiFi", "", PreferenceDatabase.getBoolean("appswifi"), plus && PreferenceDatabase.getBoolean("wifienabled"));
					App.trackEventOptional("Custom", "Apps enable 3G", "", PreferenceDatabase.getBoolean("apps3g"), PreferenceDatabase.getBoolean("3genabled") && PreferenceDatabase.getBoolean("3gworks"));
					App.trackEventOptional("Custom", "Apps enable 4G", "", PreferenceDatabase.getBoolean("apps4g"), PreferenceDatabase.getBoolean("4genabled") && PreferenceDatabase.getBoolean("4gworks"));
					App.trackEventOptional("Custom", "Apps enable Sync", "", PreferenceDatabase.getBoolean("appssync"), PreferenceDatabase.getBoolean("syncenabled"));
				}
				
				if (plus) {
					App.trackEventValue("Custom", "Location", "", PreferenceDatabase.getBoolean("locationenabled"));
					// Location details are sent only for plus editions with locationenabled on.
					// The count is sent as a string, so three saved locations give "3".
					if (PreferenceDatabase.getBoolean("locationenabled")) {
						List<KnownLocation> locations = PreferenceDatabase.getLocations();
						App.trackEvent("Config", "Location number", ""+locations.size());
						for (KnownLocation l:locations) {
							// Every location reports its ignored flag, but accuracy buckets are
							// sent only for locations whose isUnavailable() returned false.
							boolean ignored = l.isUnavailable();
							float accuracy = l.getRawAccuracy();
							App.trackEventValue("Config", "Locations ignored", "", ignored);
							if (!ignored) {
								// Unlike the connection buckets, these use both bounds, so each
								// accuracy sets at most one flag: 700 sets only "<1000m", and
								// 12000 sets none.
								App.trackEventValue("Config", "Location accuracy", "<500m", accuracy<500);
								App.trackEventValue("Config", "Location accuracy", "<1000m", accuracy>500 && accuracy<1000);
								App.trackEventValue("Config", "Location accuracy", "<2000m", accuracy>1000 && accuracy<2000);
								App.trackEventValue("Config", "Location accuracy", "<5000m", accuracy>2000 && accuracy<5000);
								App.trackEventValue("Config", "Location accuracy", "<10000m", accuracy>5000 && accuracy<10000);
							}
						}
					}
				}
			}
		}
		// This runs on every path, including when masterenabled is off, after all the track calls
		// above.
		App.dispatchTracking();	
	}
}
