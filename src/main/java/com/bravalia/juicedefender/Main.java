/*
 * Runs the app's main settings screen. It loads a layout chosen by profile into a custom tab host,
 * turns each view's String tag into a RowTag, and then walks the view tree in applyViewState to
 * enable, show, check or relabel every row from values in PreferenceDatabase. Text rows get their
 * labels from the format* methods, called through tag.formatter. Most of those methods share one
 * StringBuilder, so they must run one at a time. onResume refreshes the flags for detected
 * packages; onPause schedules a service start 6 seconds later while pendingRestart is set, and the
 * next onResume cancels that alarm.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalia.widgets.RangeBar;
import com.bravalia.widgets.RangeBarListener;
import com.bravalia.widgets.TabHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Main extends Activity {

	boolean showHelp;
	/**
	 * Set when the background service's running state no longer matches the settings. onPause
	 * turns a true value into a delayed start alarm and then clears it, and formatStatusService
	 * reports it as a pending state.
	 */
	boolean pendingRestart = false;
	/**
	 * Holds pendingRestart while the apps screen is open. onActivityResult restores it from here,
	 * and refreshState does not re-derive the flag while this is true.
	 */
	private boolean wasEnabledBeforeApps = false;
	/**
	 * Set once system setup or system-package installation has begun. From then on, onPause and
	 * onResume skip their normal work for this instance.
	 */
	private boolean systemSetupPending = false;

	final RangeBarListener rangeChangeListener = new RangeChangeListener(this);

    /**
     * One instance of each listener type, each bound to this activity.
     */
    final View.OnClickListener radioClickListener = new PrimaryClickListener(this);
    final View.OnClickListener checkBoxClickListener = new SettingCheckListener(this);
    final View.OnClickListener expandClickListener = new ExpandToggleListener(this);
    final View.OnClickListener helpClickListener = new VisibilityToggleListener(this);

    /**
     * The view and tab recorded by scheduleViewUpdate just before it posts refreshRunnable.
     */
    View pendingView;
    int pendingTab;
	TabHost tabHost;

	/**
	 * Timeout choices in seconds, indexed by the stored timeout preferences. 999999 is a sentinel
	 * that formatDuration shows as the never string once it is multiplied by 1000. Example: index
	 * 3 is 120 s, shown as 2m.
	 */
	protected static final int[] timeoutValues = {15,30,60,2*60,5*60,10*60,15*60,60*60, 999999};
	/**
	 * Brightness steps indexed by brightnessmin, brightnessmid and brightnessmax. formatBrightness
	 * keeps min within 0..6, mid within 7..14 and max at 15 or above, so the three ranges never
	 * overlap. Example: indices 6, 9 and 15 show 20, 40 and 80.
	 */
	protected static final int[] brightnessValues= {-80,-60,-40,-20,0,10,20,25,30,40,45,50,55,60,70,80,90,100,125,150};
	/**
	 * Temperature steps shown by formatTemperature, indexed by the value stored under its first
	 * condition's key.
	 */
	protected static final int[] temperatureValues = {0,25,50,70,85,100};
	/**
	 * Millisecond offsets indexed by nightadaptivestart (clamped to 0..4) and nightadaptiveend
	 * (clamped to 7 and up); a zero entry means no bound on that side. Example: start index 2
	 * gives 1 h and end index 9 gives 30 min.
	 */
	protected static final int[] adaptiveStepMillis= {0,30*60*1000,60*60*1000,2*60*60*1000,3*60*60*1000,0,0,2*60*60*1000,60*60*1000,30*60*1000,0};

    /**
     * Package names probed in onResume; if any one of them is installed, hastaskkiller becomes
     * true.
     */
    private final String[] taskKillerPackages = new String[]{
            "com.rechild.advancedtaskkiller",
            "com.rechild.advancedtaskkillerpro",
            "com.rechild.cleaner",
            "biz.stachibana.TaskKiller",
            "com.bg.whitekiller",
            "com.petersun.bigkiller",
            "com.rhythm.hexise.task",
            "com.adao.android.atm",
            "com.advancekiller.pro",
            "com.bright.taskcleaner",
            "com.bright.taskcleaner.activity",
            "com.futonredemption.taskmanager",
            "com.futonredemption.taskmanager.donate",
            "com.memtaskcleaner.android",
            "com.curvefish.apps.processmanager.free"
    };

    /**
     * A single instance reused by every scheduleViewUpdate call, so removeCallbacks can cancel a
     * post that is still waiting.
     */
    private Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Tab index mirrored from the currenttab preference. Tab 1 is the start tab, which the back
     * key returns to before the activity closes.
     */
    private int currentTab = 1;
    /**
     * Frequency table loaded by updateCpuControls. The CPU bar positions index into it, and
     * formatCPUFreqs divides its entries by 1000 before showing them.
     */
    private int[] cpuFreqs;

    /**
     * Scratch buffer shared by most format* methods. Each call clears it first, and its text is
     * only valid until the next such call, so nesting one builder-based formatter inside another
     * would overwrite the outer text.
     */
    private final StringBuilder statusBuilder = new StringBuilder();
    /**
     * Second scratch buffer for text that must survive a call that reuses statusBuilder, as in
     * formatStatusSchedulesWeekend and the Wi-Fi details in formatStatusControls.
     */
    private final StringBuilder secondaryStatusBuilder = new StringBuilder();

	/**
	 * Turns milliseconds into a single whole unit and drops the remainder: 5400000 gives 1h, 90000
	 * gives 1m and 45000 gives 45s. The exact value 999999*1000 (999999000, still within int
	 * range) is the sentinel for the never string.
	 */
	private String formatDuration(int ms) {
		if (ms==999999*1000) {
			return getString(R.string.never);
		} else {
			if (ms >= 3600*1000) {
				return (ms/3600/1000) + "h";
			}
			if (ms >= 60*1000) {
				return (ms/60/1000) + "m";
			}
			return (ms/1000) + "s";
		}
	}
        
    /**
     * Adds offset to today's local midnight and formats the result as an abbreviated clock time.
     * Callers pass a half-hour slot times 30 minutes; slot 15 is 27000000 ms and shows as 7:30 in
     * the morning, in the device's 12- or 24-hour style.
     */
    private String formatTimeOfDay(long offset) {
    	Date date = new Date();
    	date.setHours(0);
    	date.setMinutes(0);
    	date.setSeconds(0);
        return DateUtils.formatDateTime(this, offset + date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);    	
    }

    /**
     * Adds ", " before every item except the first and returns the same builder so the caller can
     * chain the item. An empty builder gets no separator.
     */
    private static StringBuilder appendSeparator(StringBuilder builder) {
        if (0 < builder.length()) {
            builder.append(", ");
        }
        return builder;
    }

	/**
	 * Resets the one-shot action keys. The profile requested through dochooseprofile moves into
	 * chosenprofile and the request is cleared, the backup, hook-clearing and system-removal
	 * requests are reset, and zero and hundred are rewritten as fixed values.
	 */
	static void initDefaults() {
		PreferenceDatabase.putInt("zero", 0);
		PreferenceDatabase.putInt("hundred", 100);
		PreferenceDatabase.putInt("chosenprofile", PreferenceDatabase.getInt("dochooseprofile"));
		PreferenceDatabase.putInt("dochooseprofile", 0);
		PreferenceDatabase.putInt("dobackup", 0);
		PreferenceDatabase.putBoolean("doclearapihooks", false);
		PreferenceDatabase.putBoolean("doremovesystem", false);
	}

    /**
     * Syncs one row, and for visible container rows its whole subtree, with the current
     * preferences. Minimum levels only grow downward: level is the larger of the parent's and the
     * row's own. The row is enabled only if App.edition reaches that level, the tag allows it and
     * the parent is enabled. Example: a row with minLevel 1 under a parent at level 2 needs
     * edition 2. Views are changed only when their state differs, and an untagged row is skipped
     * together with its children.
     */
    final void applyViewState(View row, boolean parentEnabled, int parentLevel) {
        RowTag tag = (RowTag)row.getTag();
        if (null == tag) {
            return;
        }
        int level = Math.max(parentLevel, tag.minLevel);
        boolean enabled = (App.edition >= level) && tag.isAllowed() && parentEnabled;
        if (row.isEnabled() != enabled) {
            row.setEnabled(enabled);
        }
        int visibility = tag.visibility();
        if (visibility != row.getVisibility()) {
            row.setVisibility(visibility);
        }

        switch (tag.kind) {
            case 'a':
            case 'g':
                // Children of a container are only processed while the container is visible.
                if (visibility == View.VISIBLE) {
                    // Children are bound the first time the container is seen visible, because
                    // bindViewTags does not descend into hidden containers.
                    if (!tag.childrenBound) {
                        tag.childrenBound = true;
                        for (View child : tag.children) {
                            bindViewTags(child);
                        }
                    }
                    // Children inherit this row's enabled state and level, so disabling a
                    // container disables its whole subtree.
                    for (View child : tag.children) {
                        applyViewState(child, enabled, level);
                    }
                }
                break;

            case 'c':
                CheckBox checkBox = (CheckBox) row;
                boolean shouldBeChecked = tag.shouldBeChecked();
                if (checkBox.isChecked() != shouldBeChecked) {
                    checkBox.setChecked(shouldBeChecked);
                    return;
                }
                break;

            case 'r':
                CheckBox radio = (CheckBox) row;
                boolean checked = tag.shouldBeChecked();
                if (radio.isChecked() != checked) {
                    radio.setChecked(checked);
                    return;
                }
                break;

            // The formatter is called on this activity with the conditions array as its only
            // argument, which matches the Condition... signature of the format* methods below. The
            // text is set only when it differs from what is shown.
            case 'v':
                if (null == tag.formatter) {
                    break;
                }
                try {
                    // the conditions array is passed as the formatter's single varargs parameter
                    String text = (String)tag.formatter.invoke(this, (Object) tag.conditions);
                    TextView textView = (TextView) row;
                    if (!text.equals(textView.getText())) {
                        textView.setText(text);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                break;

            // Thumb i is set from the preference named by the i-th condition, so the order of the
            // conditions must match the order of the thumbs.
            case 'b':
                RangeBar rangeBar = (RangeBar) row;
                int index = 0;
                for (Condition condition : tag.conditions) {
                    rangeBar.setValue(index, PreferenceDatabase.getInt(condition.key));
                    index++;
                }
                break;
        }
    }

	/**
	 * Refreshes a single row, using its own current enabled state as the parent state and level 0,
	 * so only the row's own minLevel applies.
	 */
	final void setLabelText(View label) {
		applyViewState(label, label.isEnabled(), 0);
	}

	/**
	 * Profiles below 4 force easy mode and help text on; profiles 4 and up clear easy mode and
	 * leave help as it was. When first is true, the service is also switched on behind a progress
	 * dialog, which is handed to DialogDismissRunnable 200 ms later.
	 */
	private void applyProfileChanges(boolean first) {
		int profile = PreferenceDatabase.getInt("profile");
		PreferenceDatabase.putBoolean("easymode", profile < 4);
		if (profile < 4) {
			PreferenceDatabase.putBoolean("showhelp", true);
		}
		Service.applyProfileDefaults();
		if (first) {
			final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.please_wait_), getString(R.string.loading), true,false);
			PreferenceDatabase.putBoolean("masterenabled", true);	
			tabHost.postDelayed(new DialogDismissRunnable(this,progressDialog),200);
		}		
	}

    /**
     * Replaces a view's raw String tag with a RowTag built from it. It descends into children only
     * when the new tag has children and is visible; hidden subtrees are left for applyViewState to
     * bind later. The attached tag must still be a String, so a view should come through here only
     * once after its tag is set.
     */
    private final void bindViewTags(View row) {

        RowTag tag = null;
        Object attached = row.getTag();
        if (null != attached) {
            tag = new RowTag(this,(String)attached,row);
            row.setTag(tag);
        }

        if (null != tag && null != tag.children && tag.visibility() == View.VISIBLE) {
            tag.childrenBound = true;
            for (View child : tag.children) {
                bindViewTags(child);
            }
        }        
    }

    /**
     * Builds the whole screen. It applies the locale, sets the layout for the profile (5 gives the
     * expert layout, 4 the advanced one, anything else the basic one), wires the tab host and
     * binds all tags. onCreate and doSetLanguage both call it, and the stored tab is reset to 1
     * each time.
     */
    void setupContentView() {

    	App.applyLocale(getApplicationContext(),false);
        int contentView = R.layout.main;
        int profile = PreferenceDatabase.getInt("profile");
        if (profile == 5) {
        	contentView = R.layout.main_expert;
        } else if ( profile == 4) {
        	contentView = R.layout.main_advanced;
        }
        setContentView(contentView);
		
        tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setOnTabChangeListener(new TabChangeListener(this));

    	PreferenceDatabase.updateStats();
    	RangeBar scheduleBar = (RangeBar)findViewById(R.id.BarScheduleStart);
    	// The schedule bar's captions are two colons followed by the formatted stats; updateStats
    	// runs first so that value is current.
    	String captions= ":"+":"+formatStats();
        scheduleBar.setCaptions(captions);
        
        PreferenceDatabase.putInt("currenttab", 1);

        // Tags are bound only after the layout is set, and applyViewState later depends on the
        // RowTag objects created here.
        bindViewTags(tabHost);        
        
    	refreshLog();
    	
    	updateCpuControls();
    }
    
    /**
     * Only the expert profile with working CPU control fills cpuFreqs and the CPU bar. The bar's
     * maximum is the last frequency index (8 frequencies give 0..7), and its three thumbs take the
     * stored min, mid and max indices.
     */
    final void updateCpuControls() {
    	if (PreferenceDatabase.getBoolean("cpuworks") && PreferenceDatabase.getInt("profile") == 5) {
	        cpuFreqs = PreferenceDatabase.getIntArray("cpufreqs");
	
	        RangeBar barCPU = (RangeBar)findViewById(R.id.BarCPU);
	        barCPU.setMax(cpuFreqs.length - 1);
	        barCPU.setValue(0, PreferenceDatabase.getInt("cpuminindex"));
	        barCPU.setValue(1, PreferenceDatabase.getInt("cpumidindex"));
	        barCPU.setValue(2, PreferenceDatabase.getInt("cpumaxindex"));
    	}    	  
    }
     
	/**
	 * Each anchor method scrolls the stored current tab so that one section's view comes into
	 * sight.
	 */
	public void anchorConfigureApps() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.buttonConfigureApps));
	}
	public void anchorSchedule() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.includeschedule));
	}
	public void anchorWeekend() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.includescheduleweekend));
	}
	public void anchorMobileData() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.layoutmobiledata));
	}
	public void anchorBaseControls() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.layoutbasecontrols));
	}
	public void anchorTimeout() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.includetimeout));
	}
	public void anchorBrightness() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.includebrightness));
	}
	public void anchorCPU() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.includecpu));
	}
	public void anchorLocation() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.includelocation));
	}
	public void anchorBattery() {
		tabHost.scrollTabToView(PreferenceDatabase.getInt("currenttab"), findViewById(R.id.layoutbattery));
	}

	/**
	 * Reloads the tab and help state from preferences and re-applies every row from the tab host
	 * down. pendingRestart is re-derived only while the service should be on, no restart is
	 * pending yet and the apps screen is not out; in that case, a service that is not active marks
	 * a restart.
	 */
	final void refreshState() {
		
		showHelp = PreferenceDatabase.getBoolean("showhelp");
		boolean advancedControls = PreferenceDatabase.getBoolean("advancedcontrols");
        currentTab = PreferenceDatabase.getInt("currenttab");

        if (PreferenceDatabase.getBoolean("masterenabled") && !pendingRestart && !wasEnabledBeforeApps) {
            // The |= can only raise the flag; it is never cleared here.
            pendingRestart |= !App.isServiceActive();
        }
		tabHost.selectTab(currentTab);
        applyViewState(tabHost, true,0);
    }
        
    /**
     * Debounces refreshes: each call cancels the previous post, so of several calls within 100 ms
     * only the last one leads to a run of refreshRunnable.
     */
    final void scheduleViewUpdate(View view) {
    	pendingTab = currentTab;
    	pendingView = view;
        tabHost.removeCallbacks(refreshRunnable);
        tabHost.postDelayed(refreshRunnable, 100);    	
    }

    /**
     * Restores the flag saved by configureApps, and also marks a restart when the apps screen
     * (request code 2) came back with RESULT_OK. Any other request code only restores the flag.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        pendingRestart = wasEnabledBeforeApps;
      
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                pendingRestart = true;
            }
        }    	

    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When App.masterEnabled is false, an alternate screen with one button replaces the
		// settings. onResume, onPause and onKeyUp check the same flag.
		if (!App.masterEnabled) {
			getWindow().setBackgroundDrawable(null);
			// The beta build's button uninstalls the package whose name carries the .beta suffix.
			String uninstallPackage = "com.bravalia.juicedefender"+(App.beta?".beta":"");
	        setContentView(R.layout.checkcrack);
	        if (App.beta) {
	            ((TextView)findViewById(R.id.textcrackbeta)).setText(R.string.crack_beta);
	        	((TextView)findViewById(R.id.textcrack)).setText("");
	        	((Button)findViewById(R.id.buttoncrack)).setText(R.string.uninstall);
	        	findViewById(R.id.buttoncrack).setOnClickListener(new UninstallClickListener(this,uninstallPackage));
	        	return;
	        }
	        findViewById(R.id.buttoncrack).setOnClickListener(new CrackClickListener(this));

			return;
		}
		// If the system package check fails and allowsystem is set, installation runs on a
		// background thread and this activity finishes. systemSetupPending makes onPause skip the
		// backup and restart logic meanwhile.
		if (!SystemSetup.checkSystemPackage(this)) {
			if (PreferenceDatabase.getBoolean("allowsystem")) {
				systemSetupPending = true;
				ProgressDialog.show(this, getString(R.string.please_wait_), getString(R.string.please_wait), true, true);
				new Thread(new InstallSystemRunnable(this)).start();	
				this.finish();
				return;
			}
		}
		if (PreferenceDatabase.getBoolean("rootagain")) {
			allowRoot();
		}
		// random3 and random7 come from the clock and fall in 0..2 and 0..6; spreadTheWord uses
		// random7 to pick one of its seven texts.
		long now = System.currentTimeMillis();
		PreferenceDatabase.putInt("random3", (int)(now%3));
		PreferenceDatabase.putInt("random7", (int)(now%7));
		
		// The version stays empty when the package lookup fails.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo("com.bravalia.juicedefender", 0).versionName;
		} catch (NameNotFoundException e) {
		}
		String oldVersion = PreferenceDatabase.getString("appversion");
		
		// On a version change the previous version is kept in oldversion and the time of the
		// change is recorded.
		if (!version.equals(oldVersion)) {
			PreferenceDatabase.putString("oldversion", oldVersion);
			PreferenceDatabase.putString("appversion", version);
			PreferenceDatabase.putLong("updatedsince", now);
		}
		// isupdated is true only within 24 hours of a version change, and never while oldversion
		// is empty. Example: a change 5 hours ago with a saved previous version gives true.
		PreferenceDatabase.putBoolean("isupdated", PreferenceDatabase.getString("oldversion").length() == 0 ? false: (now - PreferenceDatabase.getLong("updatedsince") < (24L*3600L*1000L)));
 
		
		setupContentView();

		getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Returns false without calling super, so key presses are acted on only in onKeyUp.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back first returns to tab 1 and finishes the activity only from tab 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!App.masterEnabled) {
				this.finish();
				// On the alternate screen, back also ends the whole process.
				android.os.Process.killProcess(android.os.Process.myPid());
				return false;						
			}
			int current = this.tabHost.getCurrentTab();
			if (current != 1) {
				this.tabHost.selectTab(1);
				return false;
			} 
			this.finish();
		} else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_RIGHT || keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {
			if (!App.masterEnabled) {
				return false;
			}			
			// Left moves one tab back and right one tab forward; up and down give 0 and reselect
			// the current tab.
			int delta = keyCode==KeyEvent.KEYCODE_DPAD_LEFT ? -1 : (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0);
			int current = this.tabHost.getCurrentTab();
			this.tabHost.selectTab(current+delta);
		}
		return false;
	}
	
	/**
	 * Backs up settings, marks a restart if the service's running state differs from
	 * masterenabled, and while a restart is pending sets an alarm to start the service 6 seconds
	 * later with the target time as an extra. The flag is cleared afterwards in every case.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!App.masterEnabled) {
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		if (systemSetupPending) {
			return;
		}
		
		SettingsBackup.backupSettings(getApplicationContext(), false, true);
		
		if (PreferenceDatabase.getBoolean("masterenabled") != App.isServiceActive()) {
			pendingRestart = true;
		}
		
		if (pendingRestart) {
			long time = System.currentTimeMillis()+6000;
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so repeated pauses keep
			// only the latest alarm.
			PendingIntent intent = PendingIntent.getService(this, 0, new Intent(this, Service.class)
					.setAction("com.bravalia.juicedefender.action.SERVICE_USER").putExtra("time",time), PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager =  (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// An RTC alarm does not wake a sleeping device; it fires at the next wake-up once its
			// time has passed.
			alarmManager.set(AlarmManager.RTC, time, intent);
		}
		pendingRestart = false;
		
	}
	
	/**
	 * Refreshes every preference the rows depend on and then re-applies the tab host. Most
	 * detection flags are first set to false and only set back to true when the probe finds
	 * something, so removed packages clear them as well.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!App.masterEnabled) {
			return;
		}
		if (systemSetupPending) {
			return;
		}
		
		// Cancel all restarts
		AlarmManager alarmManager =  (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// This intent matches the one from onPause by component and action, and extras are not
		// part of that match. So the alarm set there is cancelled when the user comes back within
		// 6 seconds.
		PendingIntent intent = PendingIntent.getService(this, 0, new Intent(this, Service.class)
				.setAction("com.bravalia.juicedefender.action.SERVICE_USER"), PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(intent);

		// A check extra on the launching intent makes the edition be recomputed, and a changed
		// edition needs a restart.
		if (getIntent().getBooleanExtra("check", false)) {

			int oldEdition = App.edition;
			App.updateComponents(this);
			if (App.edition != oldEdition) {
				pendingRestart = true;
			}				
		}
		
		// hasapihooks counts the entries of both third-party lists, leaving out the uninstall
		// package in each. Example: an enable list holding the uninstall package and one other
		// entry, with an empty disable list, counts 1 and gives true.
		String uninstallPackage = getString(R.string.uninstall_package);

		List<String> enableApps = PreferenceDatabase.getStringList("3rdpartyenableapps");
		int size = enableApps.size();
		if (enableApps.contains(uninstallPackage)) {
			size--;
		}
		List<String> disableApps = PreferenceDatabase.getStringList("3rdpartydisableapps");
		size += disableApps.size();
		if (disableApps.contains(uninstallPackage)) {
			size--;
		}
		
		PreferenceDatabase.putBoolean("hasapihooks", size>0);
		 
		// One-shot keys are cleared, and chosenlocation goes back to 0, the value for no location
		// row chosen, since rows are numbered from 1.
		initDefaults();		
    	PreferenceDatabase.putInt("chosenlocation", 0);
    	// Location rows are rebuilt only for profiles 4 and above.
    	if (PreferenceDatabase.getInt("profile") >= 4) {
    		refreshLocations();
    	}
    	
		long now = System.currentTimeMillis();
        PackageManager packageManager = getPackageManager();
        
		// Each detection flag is reset before its package loop, so an app removed since the last
		// visit clears the flag.
		PreferenceDatabase.putBoolean("hasoverclockapp", false);
        String[] overclockPackages = new String[]{"com.mhuang.overclocking","org.freecoder.widgets.overclock","com.open.overclocker","pt.com.darksun.milestoneoverclock"};
        for (String packageName : overclockPackages) {
        	try {
				packageManager.getPackageInfo(packageName, 0);
				PreferenceDatabase.putBoolean("hasoverclockapp", true);
			} catch (NameNotFoundException e) {
			} 				
        }		
		
		// Non-negative checkSignatures results, meaning a signature match or neither package
		// signed, count as the companion app being present; a missing package gives a negative
		// value.
		boolean hasPlotter = packageManager.checkSignatures("com.bravalia.juicedefender", "com.bravalia.juiceplotter") >= 0;
		PreferenceDatabase.putBoolean("hasplotter", hasPlotter);
		boolean hasSeepu = packageManager.checkSignatures("com.bravalia.juicedefender", "com.bravalia.seepu") >= 0;
		PreferenceDatabase.putBoolean("hasseepu", hasSeepu);

		// Without the companion system package, the 3G control is marked as not working and its
		// setup flag is cleared.
		boolean has3g = false;
		try {
			packageManager.getPackageInfo("com.bravalia.juicedefender.system", 0);
			has3g = true;
		} catch (NameNotFoundException e) {
		} 				

		if (!has3g) {
			PreferenceDatabase.putBoolean("3gworks", false);
			PreferenceDatabase.putBoolean("setup3g", false);
		}
		
        String[] autoKillerPackages = new String[]{"com.rs.autokiller","com.rs.autorun"};
        PreferenceDatabase.putBoolean("hasautokiller", false);
        PreferenceDatabase.putBoolean("hastaskkiller", false);
        for (String packageName : autoKillerPackages) {
        	try {
				packageManager.getPackageInfo(packageName, 0);
				PreferenceDatabase.putBoolean("hasautokiller", true);
			} catch (NameNotFoundException e) {
			} 				
        }
        for (String packageName : taskKillerPackages) {
        	try {
				packageManager.getPackageInfo(packageName, 0);
				PreferenceDatabase.putBoolean("hastaskkiller", true);
			} catch (NameNotFoundException e) {
			} 				
        }

        Service.applyLegacyDefaults();
        
        int profile = PreferenceDatabase.getInt("profile");
        boolean justUpgraded = false;
        // Edition 1 with profile 2 moves to profile 3. justUpgraded then runs the first-time path
        // of applyProfileChanges and skips the rating prompt on this resume.
        if (App.edition == 1 && profile == 2) {
        	PreferenceDatabase.putInt("profile", 3);
        	justUpgraded = true;
        }
        applyProfileChanges(justUpgraded);
        
        if (!justUpgraded) {
        	// The rating prompt needs stats above 170, no earlier rating, the service enabled,
        	// more than 8 hours since the last visit and more than 7 days since firsttrack.
        	if (PreferenceDatabase.getInt("stats") > 170 && !PreferenceDatabase.getBoolean("rating")) {
            	if (PreferenceDatabase.getBoolean("masterenabled") && PreferenceDatabase.getLong("mainlastrun")+8*3600*1000L < now && PreferenceDatabase.getLong("firsttrack")+7*24*3600*1000L < now) {
                    new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.rating))
                    .setMessage(getString(R.string.really_awesome))
                    .setPositiveButton(getString(R.string.yes), new RatingPositiveListener(this))
                    .setNegativeButton(getString(R.string.no), new RatingNegativeListener())
                    .setNeutralButton(getString(R.string.later), new DismissDialogListener()).show();   	            		
            	}
        	}
        }
        // mainlastrun is written only after the prompt check, because that check needs the time of
        // the previous visit.
        PreferenceDatabase.putLong("mainlastrun", now);
        // allowapkinst mirrors the secure setting for installing apps from unknown sources, where
        // 1 means allowed.
        PreferenceDatabase.putBoolean("allowapkinst", Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1) ;
        
        refreshState();        
        // The stored tab is selected again after refreshState has applied every row.
        tabHost.selectTab(currentTab, true, true);
	}
	
	/**
	 * Opens the store listing and falls back to a web listing when nothing handles the market URI.
	 * Page tracking runs only if the store launch did not throw.
	 */
	public void getPlus()  {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravalia.juicedefender.plus&referrer=utm_source%3Djd%26utm_medium%3Dbtn%26utm_campaign%3Duj")));
			App.trackPage("getplus");
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://andappstore.com/AndroidApplications/apps/JuiceDefenderPlus")));
		}
	}
	/**
	 * Same store-then-web fallback as getPlus, for a different listing.
	 */
	public void getUltimate()  {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravalia.ultimatejuice&referrer=utm_source%3Djd%26utm_medium%3Dbtn%26utm_campaign%3Duj")));
			App.trackPage("getultimate");
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://andappstore.com/AndroidApplications/apps/UltimateJuice")));
		}
	}
	public void getSeepu() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravalia.seepu")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://andappstore.com/AndroidApplications/apps/SeePU")));
		}		
	}
	public void getPlotter() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravalia.juiceplotter")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://andappstore.com/AndroidApplications/apps/JuicePlotter")));
		}		
	}
	/**
	 * When no store app is present, nothing happens.
	 */
	public void getAutokiller() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rs.autokiller")));
		} catch (ActivityNotFoundException e) {
		}
	}
	/**
	 * A link that fails to open is only logged; tracking here follows a successful launch.
	 */
	public void getChangelog() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://juicedefender.com/changelog")));
			App.trackPage("chglog");
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Tracking runs before the launch, so the visit is recorded even if opening fails.
	 */
	public void goBravalia() {
		try {
			App.trackPage("ws");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bravalia.com")));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	public void goFacebook() {
		try {
			App.trackPage("facebook");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/juicedefender")));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void goTwitter() {
		try {
			App.trackPage("twitter");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/bravalia")));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	public void getSupport() {
		try {
			App.trackPage("support");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.juicedefender.com")));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the message by edition (3, 2, otherwise the basic one), fills in the formatted stats
	 * and appends the site address; the chooser lets the user pick the target app.
	 */
	public void brag() {
		// Add data to the intent, the receiving app will decide
	    // what to do with it.
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setData(Uri.parse("http://juicedefender.com"));

		int what = R.string.shameless_brag;
		if (App.edition == 3) {
		    what = R.string.shameless_ultimate;
		} else if (App.edition == 2) {
		    what = R.string.shameless_plus;
		} 
		String text = getString(what, formatStats());
	    intent.putExtra(Intent.EXTRA_TEXT, text+" "+"http://juicedefender.com");
	    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	    intent.setType("text/plain");

	    startActivity(Intent.createChooser(intent, null));
		Toast.makeText(this, "Whoa!", Toast.LENGTH_LONG).show();
		App.trackPage("brag");
	}

	public void spreadTheWord() {
		// Add data to the intent, the receiving app will decide
	    // what to do with it.
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setData(Uri.parse("http://juicedefender.com"));

		String[] choices = new String[]{
				getString(R.string.share_praise),
                getString(R.string.share_awesome),
                getString(R.string.share_nonrooted),
                getString(R.string.share_zoidberg),
                getString(R.string.share_tweet),
                getString(R.string.share_dear_friend),
                getString(R.string.share_spread)
        };
		// random7 is set in onCreate to a value in 0..6, so the text stays the same until the next
		// onCreate.
		String text = choices[PreferenceDatabase.getInt("random7")];
	    intent.putExtra(Intent.EXTRA_TEXT, text+" "+"http://juicedefender.com");
	    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	    intent.setType("text/plain");

	    startActivity(Intent.createChooser(intent, null));
		Toast.makeText(this, "Thank you!", Toast.LENGTH_LONG).show();
		App.trackPage("share");
	}
		
	/**
	 * Each reset delegates to the matching Service defaults method.
	 */
	public void resetAppsControls() {
		Service.setAppsDefaults();
	}
	public void resetPeakControls() {
		Service.setPeakDefaults();
	}
	public void resetScheduleControls() {
		Service.setScheduleDefaults();
	}
	public void resetScreenControls() {
		Service.setScreenDefaults();
	}
	/**
	 * Applies the profile staged in chosenprofile, clears the staged value and runs the first-time
	 * profile path, which also turns the service on.
	 */
	public void doChooseProfile() {
		PreferenceDatabase.putInt("profile", PreferenceDatabase.getInt("chosenprofile"));
		PreferenceDatabase.putInt("chosenprofile", 0);
		applyProfileChanges(true);
	}

	/**
	 * Rebuilds the whole content view after applying the locale, because text that is already
	 * inflated keeps the old language.
	 */
	public void doSetLanguage() {
		App.applyLocale(getApplicationContext(),true);
		setupContentView();
	}
	
	/**
	 * Moves to the next governor and wraps around: with 3 governors, index 2 becomes 0. Nothing
	 * changes while CPU control does not work.
	 */
	public void changeGovernor() {
		if (!PreferenceDatabase.getBoolean("cpuworks")) {
			return;
		}
		String[] govs = PreferenceDatabase.getStringArray("cpugovs");
        int currentIndex = PreferenceDatabase.getInt("cpugovindex");
        int newIndex = (currentIndex+1)%govs.length;
        PreferenceDatabase.putInt("cpugovindex", newIndex);
	}

	public void setup3g() {
		// The setup work runs on its own thread, away from the UI thread.
		new Thread(new Setup3gRunnable(this)).start();
	}
	
	public void setupCPU() {
		new Thread(new CpuSetupRunnable(this)).start();
	}

	/**
	 * Shows stats as a multiplier with two decimals when it is above 100, so 170 gives x1.70; 100
	 * or less gives N/A. The default locale is used, so the decimal separator may be a comma.
	 */
	public String formatStats(Condition... ignored) {
		int statsPercent = PreferenceDatabase.getInt("stats");
		if (statsPercent > 100) {
			return String.format("x%1.2f", 0.01f*statsPercent);
		}
		return "N/A";
	}

	/**
	 * A zero timestamp means no backup and shows N/A; any other timestamp is shown relative to
	 * now, with a minimum resolution of 0 and no flags.
	 */
	public String formatLastBackup(Condition... ignored) {
		long lastBackup = SettingsBackup.getBackupTimestamp(getApplicationContext());
		String text = "N/A";
		if (lastBackup != 0) {
			text = DateUtils.getRelativeTimeSpanString(lastBackup, System.currentTimeMillis(), 0L, 0).toString();
		}	
		return getString(R.string.last_backup_x, text);
	}
	
	/**
	 * Depends on brightnessenabled rather than on a temperature flag. cond[0] names the preference
	 * that holds the index into temperatureValues.
	 */
	public String formatTemperature(Condition... cond) {
		if ( PreferenceDatabase.getBoolean("brightnessenabled") ) {
			return getString(R.string.temperature_x, temperatureValues[PreferenceDatabase.getInt(cond[0].key)]);
		}
		return "";
	}
	
	/**
	 * Lists up to four app names from each of two lists, taking the second ;-separated field of
	 * each entry, so every entry needs at least two fields. The trailing comma is cut; more than
	 * four entries add an ellipsis, and otherwise a dash separates the first list from the second.
	 * Example: two entries in the first list and none in the second give the enable label, both
	 * names and a trailing dash. Unlike formatStatusApps, this does not check appsenabled.
	 */
	public String formatExtremeApps(Condition... ignored) {
		statusBuilder.setLength(0);
		String[] appsEnabled = PreferenceDatabase.getStringArray("appsen");
		if (appsEnabled.length > 0) {
			statusBuilder.append(getString(R.string.enable)).append(": ");
			for (int i=0,len=Math.min(appsEnabled.length,4); i<len; ++i) {
				statusBuilder.append(PreferenceDatabase.split(appsEnabled[i],';')[1]).append(", ");
			}
			statusBuilder.setLength(statusBuilder.length()-2);
			if (appsEnabled.length>4) {
				statusBuilder.append("... ");
			} else {
				statusBuilder.append(" - ");
			}
		}					
		appsEnabled = PreferenceDatabase.getStringArray("appsenoff");
		if (appsEnabled.length > 0) {
			statusBuilder.append(getString(R.string.disable_4g)).append(": ");
			for (int i=0,len=Math.min(appsEnabled.length,4); i<len; ++i) {
				statusBuilder.append(PreferenceDatabase.split(appsEnabled[i],';')[1]).append(", ");
			}
			statusBuilder.setLength(statusBuilder.length()-2);
			
			if (appsEnabled.length>4) {
				statusBuilder.append("... ");				
			}
		}
		return statusBuilder.toString();
	}	

	/**
	 * Same listing as formatExtremeApps plus a third list of fully disabled apps, and only while
	 * appsenabled is set; otherwise the text is empty.
	 */
	public String formatStatusApps(Condition... ignored) {
		statusBuilder.setLength(0);
		if (PreferenceDatabase.getBoolean("appsenabled")) {
			String[] appsEnabled = PreferenceDatabase.getStringArray("appsen");
			if (appsEnabled.length > 0)  {
				statusBuilder.append(getString(R.string.enable)).append(": ");
				for (int i=0,len=Math.min(appsEnabled.length, 4); i<len; ++i) {
					statusBuilder.append(PreferenceDatabase.split(appsEnabled[i],';')[1]).append(", ");
				}
				statusBuilder.setLength(statusBuilder.length()-2);
				if (appsEnabled.length>4) {
					statusBuilder.append("... ");
				} else {
					statusBuilder.append(" - ");
				}
			}					
			appsEnabled = PreferenceDatabase.getStringArray("appsenoff");
			if (appsEnabled.length > 0) {
				statusBuilder.append(getString(R.string.disable_4g)).append(": ");
				for (int i=0,len=Math.min(appsEnabled.length, 4); i<len; ++i) {
					statusBuilder.append(PreferenceDatabase.split(appsEnabled[i],';')[1]).append(", ");
				}
				statusBuilder.setLength(statusBuilder.length()-2);
				if (appsEnabled.length>4) {
					statusBuilder.append("... ");
				} else {
					statusBuilder.append(" - ");
				}
			}					
			appsEnabled = PreferenceDatabase.getStringArray("appsdis");
			if (appsEnabled.length > 0) {
				statusBuilder.append(getString(R.string.disable_all)).append(": ");
				for (int i=0,len=Math.min(appsEnabled.length, 4); i<len; ++i) {
					statusBuilder.append(PreferenceDatabase.split(appsEnabled[i],';')[1]).append(", ");
				}
				statusBuilder.setLength(statusBuilder.length()-2);
				if (appsEnabled.length>4) {
					statusBuilder.append("... ");
				}
			}					
		}
		return statusBuilder.toString();
	}	
	
	/**
	 * Clamps the stored screen index to 4 (5 minutes) and the lock index to 7 (1 hour) and writes
	 * the clamped values back, so later reads see them too. The home part is empty unless the home
	 * timeout is on. Example: indices 1 and 7 give 30s and 1h.
	 */
	public String formatTimeout(Condition... cond) {
		if ( PreferenceDatabase.getBoolean("timeoutenabled") ) {
			if (PreferenceDatabase.getInt("timeoutscreen") > 4) {
				PreferenceDatabase.putInt("timeoutscreen", 4);				
			}
			if (PreferenceDatabase.getInt("timeoutlock") > 7) {
				PreferenceDatabase.putInt("timeoutlock", 7);				
			}
			String home = "";
			if (PreferenceDatabase.getBoolean("timeouthomeenabled")) {
				// Table values are seconds, hence the factor of 1000 before formatDuration.
				home = getString(R.string.home_x, formatDuration(1000 * timeoutValues[PreferenceDatabase.getInt("timeouthome")]));
			}
			
			return getString(R.string.screen_x_lock_y_home_z, formatDuration(1000 * timeoutValues[PreferenceDatabase.getInt("timeoutscreen")]),formatDuration(1000 * timeoutValues[PreferenceDatabase.getInt("timeoutlock")]),home);
		}
		return "";
	}

	/**
	 * Name of the governor at cpugovindex, which changeGovernor keeps inside the array.
	 */
	public String formatCPUGovernor(Condition... cond) {
		if (PreferenceDatabase.getBoolean("cpuworks")) {
			return PreferenceDatabase.getStringArray("cpugovs")[PreferenceDatabase.getInt("cpugovindex")];
		}
		return "";
	}
	/**
	 * Each frequency is divided by 1000 before display, so 1200000 shows as 1200. cpuFreqs must
	 * already have been loaded by updateCpuControls.
	 */
	public String formatCPUFreqs(Condition... cond) {
		if (PreferenceDatabase.getBoolean("cpuworks")) {
			return getString(R.string.cpu_freqs_x_y_z, cpuFreqs[PreferenceDatabase.getInt("cpuminindex")]/1000, cpuFreqs[PreferenceDatabase.getInt("cpumidindex")]/1000, cpuFreqs[PreferenceDatabase.getInt("cpumaxindex")]/1000);
		}
		return "";
	}

	/**
	 * Clamps the three indices and writes them back before reading brightnessValues. Example: a
	 * stored mid of 3 becomes 7 and shows 25.
	 */
	public String formatBrightness(Condition... cond) {
		if ( PreferenceDatabase.getBoolean("brightnessenabled") ) {
			int mid = PreferenceDatabase.getInt("brightnessmid");
			int min = PreferenceDatabase.getInt("brightnessmin");
			int max = PreferenceDatabase.getInt("brightnessmax");
			if (mid < 7) {
				PreferenceDatabase.putInt("brightnessmid", mid = 7);
			} else if (mid > 14) {
				PreferenceDatabase.putInt("brightnessmid", mid = 14);
			}
			if (max < 15) {
				PreferenceDatabase.putInt("brightnessmax", max = 15);
			}
			if (min > 6) {
				PreferenceDatabase.putInt("brightnessmin", min = 6);
			}

			return 
				getString(R.string.brightness_x_y_z, brightnessValues[min],brightnessValues[mid],brightnessValues[max]);
		}
		return "";
	}


	/**
	 * trafficinterval and trafficstart are milliseconds, since they go straight to formatDuration;
	 * 300000 shows as 5m.
	 */
	public String formatTraffic(Condition... cond) {
		if ( PreferenceDatabase.getBoolean("trafficenabled") ) {
			return 
				getString(R.string.x_traffic_minutes_y_back_to_auto_within_z, PreferenceDatabase.getInt("trafficthreshold"), formatDuration(PreferenceDatabase.getInt("trafficinterval")), formatDuration(PreferenceDatabase.getInt("trafficstart")));
		}
		return "";
	}

	/**
	 * Joins the battery, screen and traffic trigger descriptions with commas. formatTraffic can be
	 * nested here because it builds its text with getString instead of statusBuilder.
	 */
	public String formatStatusTriggers(Condition... cond) {
		statusBuilder.setLength(0);
		if ( PreferenceDatabase.getBoolean("batteryenabled") ) {
			statusBuilder.append(getString(R.string.battery_)).append(" ").append(PreferenceDatabase.getInt("batterythreshold")).append("%");
		}
		if ( PreferenceDatabase.getBoolean("screenenabled") ) {
			if (statusBuilder.length() > 0) { statusBuilder.append(", "); }
			statusBuilder.append(getString(R.string.screen_));
			if (PreferenceDatabase.getBoolean("screenignoreonlowbattery")) { 
				statusBuilder.append(" (").append(getString(R.string.ignore_on_low_battery)).append(")");
			}
		}	

		if (PreferenceDatabase.getBoolean("trafficenabled")) {
			if (statusBuilder.length() > 0) { statusBuilder.append(", "); }
			statusBuilder.append(getString(R.string.traffic_)).append(" ").append(formatTraffic());
		}
		if (statusBuilder.length() == 0) {
			return "";
		}
		return statusBuilder.toString();
	}

	/**
	 * Comma-joined list of the enabled connection controls, each with its options in parentheses.
	 */
	public String formatStatusControls(Condition... cond) {
		statusBuilder.setLength(0);
		if ( PreferenceDatabase.getBoolean("dataenabled") ) {
			statusBuilder.append(getString(R.string.data));
			if (PreferenceDatabase.getBoolean("tabletmode")) {
				statusBuilder.append(" (").append(getString(R.string.wifi_hotspot)).append(')');
			}
		}
		if (PreferenceDatabase.getBoolean("wifienabled")) { 
			appendSeparator(statusBuilder).append(getString(R.string.wifi));
			// The Wi-Fi options are built separately so that empty parentheses can be dropped. "
			// (" alone is 2 characters, so a comma is added only after the first option. " ()" is
			// 3 characters, so the text is appended only when it is longer than 4.
			secondaryStatusBuilder.setLength(0);
			secondaryStatusBuilder.append(" (");
			if (PreferenceDatabase.getBoolean("wifipreferred")) { 
				secondaryStatusBuilder.append(getString(R.string.preferred));
			}
			if (PreferenceDatabase.getBoolean("wifiautodisable")) {
				if (secondaryStatusBuilder.length() > 2) { secondaryStatusBuilder.append(", "); }
				secondaryStatusBuilder.append(getString(R.string.disable));
			}
			secondaryStatusBuilder.append(")");
			if (secondaryStatusBuilder.length() > 4) {
				statusBuilder.append(secondaryStatusBuilder);
			}
		}
		if (PreferenceDatabase.getBoolean("3genabled")) {
			appendSeparator(statusBuilder).append(getString(R.string._3g));
		}	

		if (PreferenceDatabase.getBoolean("4genabled")) {
			appendSeparator(statusBuilder).append(getString(R.string._4g));
			if (PreferenceDatabase.getBoolean("4gautodisable")) {
				statusBuilder.append(" (").append(getString(R.string.disable)).append(")");
			}
		}	
		if (PreferenceDatabase.getBoolean("syncenabled")) {
			appendSeparator(statusBuilder).append(getString(R.string.sync));
			if (PreferenceDatabase.getBoolean("syncping")) { 
				statusBuilder.append(" (").append(getString(R.string.ping_)).append(")");
			}
		}
		return statusBuilder.toString();
	}

	/**
	 * cond[0] and cond[1] name half-hour slot preferences; slot 3 is 5400000 ms, which shows as
	 * 1:30 in the morning.
	 */
	public String formatStartEnd(Condition... cond) {
		return getString(R.string.start_x_end_y,
				formatTimeOfDay(PreferenceDatabase.getInt(cond[0].key)*1000L*60L*30L), 
				formatTimeOfDay(PreferenceDatabase.getInt(cond[1].key)*1000L*60L*30L)
		); 
	}

	public String formatUpdated(Condition... cond) {
		return getString(R.string.updated, PreferenceDatabase.getString("oldversion"));
	}

	public String formatVersionString(Condition... cond) {
		return getString(R.string.version_x, PreferenceDatabase.getString("appversion"));
	}

	/**
	 * Four states: active, active with a restart pending, inactive with a start pending (only
	 * while masterenabled), and disabled.
	 */
	public String formatStatusService(Condition... cond) {
		if (App.isServiceActive()) {
			return getString(pendingRestart ? R.string.watching_pending : R.string.watching_juice_locations);
		} 
		return getString((pendingRestart && PreferenceDatabase.getBoolean("masterenabled")) ? R.string.enabled_pending : R.string.disabled);
	}

    /**
     * Comma-joined list of the base connections that are switched on; empty when none is.
     */
    public String formatStatusBase(Condition... cond) {
        statusBuilder.setLength(0);
        if (PreferenceDatabase.getBoolean("basedata")) {
            statusBuilder.append(getString(R.string.data));
        }
        if (PreferenceDatabase.getBoolean("basewifi")) {
            appendSeparator(statusBuilder).append(getString(R.string.wifi));
        }
        if (PreferenceDatabase.getBoolean("base3g")) {
            appendSeparator(statusBuilder).append(getString(R.string._3g));
        }
        if ( PreferenceDatabase.getBoolean("base4g") ) {
            appendSeparator(statusBuilder).append(getString(R.string._4g));
        }
        if ( PreferenceDatabase.getBoolean("basesync") ) {
            appendSeparator(statusBuilder).append(getString(R.string.sync));
        }

        return statusBuilder.toString();
    }

    /**
     * Shows the saved home network name only while the home timeout is on; otherwise the anywhere
     * string.
     */
    public String formatHomeNetwork(Condition... cond) {
        if (PreferenceDatabase.getBoolean("timeouthomeenabled")) {
            return PreferenceDatabase.getString("timeouthomenetwork");
        }
        return getString(R.string.anywhere);
    }

    /**
     * Clamps both indices, maps them through adaptiveStepMillis and picks a message: the until
     * message when only the end is set, the from message when only the start is set, and the
     * from-until message when both are set. With neither set, the text is empty. Example: start 0
     * and end 8 give 0 and 1 h, so the until message is chosen.
     */
    public String formatAdaptiveStartEnd(Condition... cond) {
        if (PreferenceDatabase.getBoolean("nightenabled")) {
            int startMillis = PreferenceDatabase.getInt("nightadaptivestart");
            int endMillis = PreferenceDatabase.getInt("nightadaptiveend");
            if (startMillis > 4) {
                startMillis = 4;
                PreferenceDatabase.putInt("nightadaptivestart", 4);
            }
            if (endMillis < 7) {
                endMillis = 7;
                PreferenceDatabase.putInt("nightadaptiveend", 7);
            }
            startMillis = adaptiveStepMillis[startMillis];
            endMillis = adaptiveStepMillis[endMillis];
            int res = 0;
            if (startMillis == 0) {
                if (endMillis != 0) {
                    res = R.string.js_scroll_until_x;
                }
            } else if (endMillis == 0) {
                res = R.string.js_scroll_from_x;
            } else {
                res = R.string.js_scroll_from_x_until_y;
            }
            if (res == 0) {
                return "";
            }
            String start = formatDuration(startMillis);
            String end = formatDuration(endMillis);
            return getString(res,start,end);
        }
        return "";
    }

    /**
     * Reads conditions by position. 0 and 1 are the locked-screen flag and its duration. 2 to 4
     * are the night adaptive flag and its start and end slots. 5 to 8 are the automatic night
     * flag, its two slots and its duration, where 0 or less shows the uncharging text. A flag
     * counts only when it equals 1. Each part ends with ", ", and the last one is cut.
     */
    public String formatStatusSchedules(Condition... cond) {
        statusBuilder.setLength(0);
        if (PreferenceDatabase.getInt(cond[0].key) == 1) {
            statusBuilder.append(getString(R.string.screen_locked_7_)).append(" ").append(formatDuration(PreferenceDatabase.getInt(cond[1].key))).append(", ");
        }
        if (PreferenceDatabase.getInt(cond[2].key) == 1) {
            statusBuilder.append(getString(R.string.night_adaptive_)).append(" ").append(formatTimeOfDay(PreferenceDatabase.getInt(cond[3].key)*1000L*60L*30L)).append("->").append(formatTimeOfDay(PreferenceDatabase.getInt(cond[4].key)*1000L*60L*30L)).append(", ");
        }
        if (PreferenceDatabase.getInt(cond[5].key) == 1) {
            statusBuilder.append(getString(R.string.automatic_night_mode_)).append(" ");
            if (PreferenceDatabase.getInt(cond[8].key)>0) {
                statusBuilder.append(formatDuration(PreferenceDatabase.getInt(cond[8].key)));
            } else {
                statusBuilder.append(getString(R.string.uncharging));
            }
            statusBuilder.append(" ").append(formatTimeOfDay(PreferenceDatabase.getInt(cond[6].key)*1000L*60L*30L)).append("->").append(formatTimeOfDay(PreferenceDatabase.getInt(cond[7].key)*1000L*60L*30L)).append(", ");
        }
        if (statusBuilder.length() == 0) {
            return "";
        }
        return statusBuilder.substring(0,statusBuilder.length()-2);
    }

    /**
     * Comma-joined provider names of the locations that are not unavailable; empty when there are
     * none.
     */
    public String formatStatusLocation(Condition... cond) {
        statusBuilder.setLength(0);
        for (KnownLocation location : PreferenceDatabase.getLocations()) {
            if (!location.isUnavailable()) {
                statusBuilder.append(location.getFusedProvider()).append(", ");
            }
        }
        if ( statusBuilder.length()==0 ) {
            return "";
        }
        return statusBuilder.substring(0,statusBuilder.length()-2);
    }

    /**
     * Conditions from index 9 on are per-day flags, matched to the weeks array by i-9. The day
     * list is built in secondaryStatusBuilder because formatStatusSchedules, called afterwards
     * with the same conditions, clears statusBuilder. Example: flags 9 and 11 set give the first
     * and third day names, then ": " and the schedule text.
     */
    public String formatStatusSchedulesWeekend(Condition... cond) {
        secondaryStatusBuilder.setLength(0);
        String[] strings = getResources().getStringArray(R.array.weeks);
        for (int i=9;i<cond.length; ++i) {
            if (PreferenceDatabase.getInt(cond[i].key) == 1) {
                secondaryStatusBuilder.append(strings[i-9]).append(',');
            }
        }
        if (secondaryStatusBuilder.length() > 0) secondaryStatusBuilder.deleteCharAt(secondaryStatusBuilder.length()-1);
        secondaryStatusBuilder.append(": ");
        secondaryStatusBuilder.append(formatStatusSchedules(cond));
        return secondaryStatusBuilder.toString();
    }

	public void updateViewsThread() {
		// Posts MainStartTask to the UI thread, so any thread can call this.
		runOnUiThread(new MainStartTask(this));
	}

	/**
	 * Keeps only the entries equal to the uninstall package in both third-party lists and saves
	 * both lists.
	 */
	public void clearApiHooks() {
		
		List<String> enableApps = PreferenceDatabase.getStringList("3rdpartyenableapps");
		String uninstallPackage = getString(R.string.uninstall_package);

		// keep only the uninstall package entry
		enableApps.retainAll(Collections.singletonList(uninstallPackage));
		PreferenceDatabase.putStringList("3rdpartyenableapps", enableApps);
		
		List<String> disableApps = PreferenceDatabase.getStringList("3rdpartydisableapps");

		disableApps.retainAll(Collections.singletonList(uninstallPackage));
		PreferenceDatabase.putStringList("3rdpartydisableapps", disableApps);
	}       

	/**
	 * Shows a cancelable progress dialog and runs the setup on a new thread; the dialog is not
	 * kept in a field here.
	 */
	final void runSystemSetup() {
		ProgressDialog.show(this, getString(R.string.please_wait_), getString(R.string.please_wait), true,true);
		new Thread(new SystemSetupRunnable(this)).start();	
	}
	
	
	/**
	 * Clears pendingRestart before the root step starts on its own thread.
	 */
	public void allowRoot() {		
		pendingRestart = false;
		new Thread(new RootAllowRunnable(this)).start();
	}       
	/**
	 * With fulllog set, the recent log goes to one view with a limit of 250; otherwise it goes to
	 * the other view with a limit of 25.
	 */
	public void refreshLog() {
		if (PreferenceDatabase.getBoolean("fulllog")) {
			((TextView)findViewById(R.id.textTryLog)).setText(PreferenceDatabase.getRecentLog(250, true));
		} else {
			((TextView)findViewById(R.id.textLog)).setText(PreferenceDatabase.getRecentLog(25, false));
		}
	}

	/**
	 * Rebuilds one row per location, skipping those whose raw provider is [UNAVAILABLE], and tags
	 * each button with a string that holds the row's number, counted from 1. The rows are bound
	 * and applied at once because they were added after the screen's first binding. chosenlocation
	 * 0 means no row is chosen, and the action methods subtract 1 from it.
	 */
	public void refreshLocations() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.locationlayout);
		TextView summary;
		
		layout.removeAllViews();
		int count=1;
		for (KnownLocation location : PreferenceDatabase.getLocations()) {
			if ("[UNAVAILABLE]".equals(location.getRawProvider())) {
				continue;
			}
			View rowView = getLayoutInflater().inflate(R.layout.location_row,null);
			
			boolean ignored = location.isUnavailable();
			int confidence = location.getConfidence();
			
			summary = (TextView)rowView.findViewById(R.id.textLocationLabel);
			// Ignored locations say so; the others show their confidence only when it is below
			// 100.
			summary.setText(location.getFusedProvider()+" "+
					(ignored ? getString(R.string.ignored) : (confidence<100?getString(R.string.confidence_x, confidence) : ""))
					);

			summary = (TextView)rowView.findViewById(R.id.textLocationDescription);
    	    summary.setText(getString(R.string.location_radius_m_long_lat, (int)location.getRawAccuracy(), Location.convert(location.getRaw().getLongitude(),Location.FORMAT_DEGREES), Location.convert(location.getRaw().getLatitude(),Location.FORMAT_DEGREES)));

    	    View view = rowView.findViewById(R.id.buttonLocationIgnore);
            view.setTag("r;zero,=,"+(ignored ? 1 : 0)+":chosenlocation,@,"+count+";;;ignoreLocation");
			view = rowView.findViewById(R.id.buttonLocationView);
            view.setTag("r;chosenlocation,=,"+count+";;;viewLocation");
			view = rowView.findViewById(R.id.buttonLocationRetrain);
            view.setTag("r;chosenlocation,=,"+count+";;;refreshLocations");
			view = rowView.findViewById(R.id.buttonLocationTrain);
            view.setTag("g;;;chosenlocation,=,"+count);
			view = rowView.findViewById(R.id.buttonLocationClear);
            view.setTag("r;chosenlocation,=,"+count+";;;clearLocation");
			view = rowView.findViewById(R.id.buttonLocationRename);
            view.setTag("r;chosenlocation,=,"+count+";;;trainLocation");
			view = rowView.findViewById(R.id.buttonLocationClose);
            view.setTag("r;chosenlocation,=,0");
            layout.addView(rowView);
			
			++count;
		}
		// The container's String tag is set again on every rebuild, because the previous
		// bindViewTags call replaced it with a RowTag.
		layout.setTag("g;;locationenabled,=,1");
		bindViewTags(layout);
		applyViewState(layout, true, 0);
	}

	/**
	 * Resets the chosen location, saves it, reloads the list, clears the one-shot keys and
	 * chosenlocation, and rebuilds the rows.
	 */
	public void trainLocation() {
		KnownLocation location = PreferenceDatabase.getLocation(PreferenceDatabase.getInt("chosenlocation")-1);
		location.reset();
		PreferenceDatabase.saveLocation(location);
		PreferenceDatabase.loadLocations();
      	initDefaults();		
    	PreferenceDatabase.putInt("chosenlocation", 0);
    	refreshLocations();
    	
	}
	/**
	 * Removes the chosen location by list index (chosenlocation minus 1), then clears the
	 * selection and rebuilds the rows.
	 */
	public void clearLocation() {
		PreferenceDatabase.removeLocation(PreferenceDatabase.getInt("chosenlocation")-1);
      	initDefaults();		    	
    	PreferenceDatabase.putInt("chosenlocation", 0);
		refreshLocations();
	}

	/**
	 * Passes whether the location is currently usable to resetFusedTime, saves it and re-sorts the
	 * list before the rows are rebuilt.
	 */
	public void ignoreLocation() {
		KnownLocation location = PreferenceDatabase.getLocation(PreferenceDatabase.getInt("chosenlocation")-1);
		location.resetFusedTime(!location.isUnavailable());
		PreferenceDatabase.saveLocation(location);
		
		PreferenceDatabase.sortLocations();
      	initDefaults();		
    	PreferenceDatabase.putInt("chosenlocation", 0);
    	refreshLocations();
	}
	public void viewLocation() {
		KnownLocation location = PreferenceDatabase.getLocation(PreferenceDatabase.getInt("chosenlocation")-1);
		// Locale.US keeps a dot as the decimal separator inside the geo URI.
		String latitude = String.format(Locale.US, "%1.4f", location.getRaw().getLatitude());
		String longitude = String.format(Locale.US, "%1.4f", location.getRaw().getLongitude());
		// The zoom drops with accuracy: 400 gives 20-2=18, and 2500 gives 20-5=15.
		int zoom = 20-(int)Math.sqrt(location.getRaw().getAccuracy()/100);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+latitude+","+longitude+"?z="+zoom)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Maps app not found!", Toast.LENGTH_LONG).show();
		}
		// The selection is cleared even when no maps app is found.
		initDefaults();		
    	PreferenceDatabase.putInt("chosenlocation", 0);
	}	
	
	/**
	 * Differs from restoreSettingsAndLocations only in the boolean passed. Both re-run the
	 * first-time profile path, which also turns the service on.
	 */
	public void restoreSettings() {	
		SettingsBackup.restoreSettings(this.getApplicationContext(), false);
		applyProfileChanges(true);
	}	
	public void restoreSettingsAndLocations() {	
		SettingsBackup.restoreSettings(this.getApplicationContext(), true);
		applyProfileChanges(true);
	}
	public void backupSettings() {	
		SettingsBackup.backupSettings(this.getApplicationContext(), true, true);
	}
	/**
	 * Asks before sending; the positive button is handled by DebugLogDialogListener.
	 */
	public void sendLog() {
		new AlertDialog.Builder(this)
	    .setMessage(getString(R.string.upload_log_to_juice_defender_))
	    .setPositiveButton(getString(R.string.send_log), new DebugLogDialogListener(this))
	    .setNegativeButton(getString(R.string.no_thanks2), new DismissDialogListener())
	    .setCancelable(true).show();   	
	}	
	
	/**
	 * Only while sync control is on: screen sync follows background data or ping, and apps sync
	 * follows ping.
	 */
	public void setScreenSync() {
		if (PreferenceDatabase.getBoolean("syncenabled")) {
			PreferenceDatabase.putBoolean("screensync", PreferenceDatabase.getBoolean("bgdataenabled") || PreferenceDatabase.getBoolean("syncping"));
			PreferenceDatabase.putBoolean("appssync", PreferenceDatabase.getBoolean("syncping"));
		}
	}

	/**
	 * Offers anywhere first, then every configured network with an SSID of at least 3 characters,
	 * with quotes stripped. HomeNetworkItemListener gets the same list so that positions map back
	 * to names.
	 */
	public void pickHomeNetwork() {	
		WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> wifiConfigurations = wifiMan.getConfiguredNetworks();
		// none while WiFi is off
		if (wifiConfigurations == null) wifiConfigurations = new ArrayList<WifiConfiguration>();
		ArrayList<String> simpleStrings = new ArrayList<String>();
		simpleStrings.add(getString(R.string.anywhere));
		Iterator<WifiConfiguration> it = wifiConfigurations.iterator();
		while (it.hasNext()) {
			WifiConfiguration con= it.next();
			if (con.SSID == null || con.SSID.length()<3) {
				continue;
			}
			String ssid = DeviceUtil.stripQuotes(con.SSID);
			simpleStrings.add(ssid);
		}

		// A saved name longer than 3 characters stays selectable even when that network is no
		// longer configured.
		String homeNetwork =PreferenceDatabase.getString("timeouthomenetwork");			
		if (homeNetwork.length() > 3) {
			if (!simpleStrings.contains(homeNetwork)) {
				simpleStrings.add(homeNetwork);
			}
		}

		new AlertDialog.Builder(this)
        .setItems(simpleStrings.toArray(new String[simpleStrings.size()]), new HomeNetworkItemListener(this,simpleStrings))
        .setCancelable(true)
        .setOnCancelListener(new HomeNetworkCancelListener(this)).show();
	}

	/**
	 * LOCATION_PROVIDERS_ALLOWED is a comma-separated list of provider names. When it lacks the
	 * network provider, a dialog appears; pendingRestart is suspended while it shows, and the old
	 * value goes to the cancel listeners.
	 */
	public void checkLocationProvider() {
		String providers = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (providers != null&& !providers.contains(LocationManager.NETWORK_PROVIDER)) {
			boolean oldRestart = pendingRestart;
			pendingRestart = false;
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.location_settings_disables_))
			.setPositiveButton(getString(R.string.location), new LocationSettingsListener(this))
			.setNeutralButton(getString(R.string.cancel), new LocationNeutralListener(this,oldRestart))
			.setCancelable(true)
			.setOnCancelListener(new LocationCancelListener(this,oldRestart)).show();
		}		
	}

    /**
     * Turns the service setting off, starts the service at once with the current time, and posts
     * RemoveSystemRunnable 15 seconds later. The progress dialog cannot be cancelled meanwhile.
     */
    public void removeSystem() {
        PreferenceDatabase.putBoolean("masterenabled", false);
        pendingRestart = false;
        ProgressDialog.show(this, getString(R.string.please_wait_), getString(R.string.please_wait), true,false);

		startService(new Intent(this, Service.class)
				.setAction("com.bravalia.juicedefender.action.SERVICE_USER").putExtra("time",System.currentTimeMillis()));    	
    	
        tabHost.postDelayed(new RemoveSystemRunnable(this),15000);	
    }	
    
    /**
     * Parks pendingRestart in wasEnabledBeforeApps while the apps screen runs under request code
     * 2; onActivityResult puts it back.
     */
    public void configureApps() {
        wasEnabledBeforeApps = pendingRestart;
        pendingRestart = false;
        startActivityForResult(new Intent(this,Apps.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 2);
    }

    /**
     * Suspends restarts and marks setup as pending. If USB debugging is off, a dialog comes first
     * and its listeners decide what follows; otherwise setup runs directly.
     */
    public void setupSystem() {
        pendingRestart = false;
        systemSetupPending = true;
        if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 0) {
            new AlertDialog.Builder(this)
            .setMessage(getString(R.string.to_complete))

            .setPositiveButton(getString(R.string.ok), new SetupPositiveListener(this))
            .setNeutralButton(getString(R.string.cancel), new SetupNeutralListener(this)).show();
            return;
        }
        runSystemSetup();
    }

    /**
     * Inflates a fresh view each time, so its String tags can be bound and applied before the
     * dialog shows.
     */
    public void compareFeatures() {
        View customView = getLayoutInflater().inflate(R.layout.feature_comparison,null);
        bindViewTags(customView);
        applyViewState(customView, true, 0);

        new AlertDialog.Builder(this).setView(customView).setCancelable(true).show();        		
    }

}
