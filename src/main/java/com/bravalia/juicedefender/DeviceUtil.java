/*
 * Static helpers that control power-related device features: mobile data through reflected system
 * services or a telephony binder, APN rows in the telephony carriers provider, WiMax through a
 * reflected manager, CPU frequency limits through commands run under su, and listener registration
 * on a reflected manager. Shared state lives in static fields. Reflective Method and manager
 * objects are cached by enableDataControl, isWimaxEnabled and initDefaultManager. lastOutput is
 * overwritten by each root-shell run and read by callers right after it. setJuiceApnState and
 * restoreApns share the "activeapns" and "preferapn" entries in PreferenceDatabase, so the ids
 * recorded when APNs are altered are the ones restored later. invokeSetMobileData,
 * setTelephonyDataEnabled, getWimaxState and setWimaxEnabled use fields that stay null until
 * enableDataControl or isWimaxEnabled has filled them.
 */
package com.bravalia.juicedefender;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class DeviceUtil {

    /**
     * One Runtime shared by every root helper to start the su process.
     */
    private static Runtime runtime = Runtime.getRuntime();


    /**
     * Binder interface found by the telephony path of enableDataControl; setTelephonyDataEnabled
     * clears it after a RemoteException so the next enableDataControl looks it up again.
     */
    private static ITelephony telephony = null;
    /**
     * Reflected setter taking a boolean, cached by enableDataControl when its connectivity path
     * succeeds and set back to null whenever that path is not chosen.
     */
    private static Method mobileDataMethod = null;
    /**
     * Manager object and its two reflected methods; all three are filled by isWimaxEnabled and
     * read by getWimaxState and setWimaxEnabled.
     */
    private static Object wimaxManager = null;
    private static Method wimaxStateMethod = null;
    private static Method setWimaxEnabledMethod = null;
    /**
     * Filled together by initDefaultManager; a null defaultManager means the lookup has not
     * succeeded yet.
     */
    private static Object defaultManager = null;
    private static Method registerMethod = null;
    private static Method unregisterMethod = null;

    /**
     * Carrier rows are addressed by their "id" column in the queries and updates below; preferapn
     * holds the id of the preferred row.
     */
    private static final Uri carriersUri =  Uri.parse("content://telephony/carriers");
    private static final Uri preferApnUri =  Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Single-column projection used only to read the id of the preferred APN.
     */
    private final static String[] idProjection = new String[] { "_id" };

    /* =============================================================
     * WiMax Methods
     * ============================================================= */

    /**
     * Obtain WiMax state (enabled, disabled, etc).
     * 
     * @return WiMax state
     */
    public static int getWimaxState()
    {
        // Stays 0 when the reflective call throws for any reason, including a call made before
        // isWimaxEnabled has cached the manager and method.
        int result = 0;
        try
        {
            // The returned Integer is unboxed; isWimaxEnabled treats the values 1 and 3 as
            // enabled.
            result = (Integer) wimaxStateMethod.invoke(wimaxManager);
        }
        catch (Exception e) {
            e.printStackTrace();
            PreferenceDatabase.logWarning("JuiceDefender.Util", "Error getting WiMax state!");
            }
        return result;
    }

    /* =============================================================
     *  Shell Tools
     * ============================================================= */

    protected static String lastOutput;

    /**
     * Helper for root commands, calls <code>execAsRoot</code>
     * @param cmd Command to run
     * @return Command exit code
     */
    public static int runRootCommand(String cmd)
    {
        // The result is the shell exit code, or -2 when su could not be started or the wait was
        // interrupted.
        return execAsRoot(cmd);
    }


    /*
     * Decodes a string stored in charTable as a linked list of symbols,
     * followed by the list starting at suffixIndex when suffixIndex <= 20.
     */
    private static final String decodeTableString(int index, int suffixIndex)
    {
        // Each header slot holds a pointer to the first node of a chain. A node is two ints, a
        // symbol number at p and the next pointer at p+1, and the character for symbol k sits at
        // slot 26 + k*12.
        StringBuilder msg = new StringBuilder();
        int p = charTable[index];
        // Any pointer of 21 or less ends a chain, because the slots up to 21 are headers and never
        // nodes.
        while (p > 21) {
            int tsymbol = charTable[p];
            msg.append(Character.toString((char) charTable[26 + tsymbol * 12]));
            p = charTable[p + 1];
        }
        // Callers pass 26 to mean no suffix. With a suffix, for example decodeTableString(1, 3),
        // the chain from header 1 is followed by the chain from header 3.
        if(suffixIndex <= 20){
            p = charTable[suffixIndex];
            while (p > 21) {
                int tsymbol = charTable[p];
                msg.append(Character.toString( (char) charTable[26 + tsymbol * 12 ]));
                p = charTable[p + 1];
            }
        }        
        return msg.toString();
    }

    /**
     * Lookup table read only by decodeTableString: header pointers at the start, then symbol/next
     * node pairs and character slots spaced twelve apart.
     */
    private static final int[] charTable = {
        673, 0x21, 131, 423, 652, 0x93, 175, 243,
        387, 30, 598, 204, 344, 70, 415, 476,
        663, 417, 489, 660, 285, 182, 305, 293,
        312, 16, 119, 38, 399, 126, 38, 391,
        305, 37, 75, 29, 635, 207, 77, 17,
        561, 41, 571, 7, 81, 25, 384, 7,
        283, 327, 117, 282, 24, 139, 17, 39,
        126, 29, 645, 17, 600, 50, 67, 253,
        2, 72, 106, 17, 358, 292, 23, 413,
        17, 287, 69, 17, 360, 30, 186, 17,
        370, 16, 255, 0x01, 34, 546, 36, 146,
        19, 683, 8, 403, 19, 537, 37, 617,
        19, 90, 73, 139, 37, 159, 40, 407,
        41, 444, 37, 317, 37, 576, 101, 17,
        471, 242, 27, 666, 209, 17, 499, 7,
        161, 301, 121, 23, 264, 0x01, 94, 37,
        619, 17, 216, 13, 250, 21, 104, 37,
        526, 8, 14, 15, 64, 10, 479, 16,
        582, 111, 32, 22, 592, 40, 656, 7,
        45, 0x02, 503, 19, 18, 98, 78, 17,
        356, 16, 588, 40, 177, 41, 293, 318,
        8, 7, 46, 14, 296, 41, 590, 13,
        378, 41, 602, 16, 259, 305, 112, 288,
        41, 467, 13, 233, 29, 224, 19, 173,
        0x01, 212, 95, 16, 4, 16, 352, 83,
        16, 214, 19, 8, 12, 515, 111, 0x03,
        548, 232, 19, 555, 37, 129, 40, 574,
        37, 235, 114, 195, 7, 0x02, 17, 584,
        7, 13, 19, 119, 13, 419, 110, 32, 
        607, 29, 16, 22, 43, 7, 239, 22,
        165, 87, 99, 18, 643, 7, 179, 17,
        704, 16, 9, 687, 7, 197, 116, 11, 
        637, 19, 245, 35, 267, 239, 41, 210,
        15, 716, 68, 18, 658, 40, 675, 157,
        17, 0, 37, 276, 19, 281, 87, 23, 
        10, 18, 354, 16, 19, 0x02, 309, 23, 
        141, 40, 103, 34, 612, 38, 257, 87, 
        32, 463, 35, 395, 253, 322, 100, 19, 
        654, 41, 689, 8, 677, 17, 20, 41,
        474, 44, 70, 18, 333, 19, 679, 19, 
        531, 7, 195, 4, 11, 316, 102, 29, 
        28, 114, 7, 12, 142, 7, 5, 37, 
        519, 250, 89, 79, 7, 411, 41, 163, 
        7, 59, 10, 52, 19, 307, 79, 101, 
        30, 311, 9, 47, 37, 633, 12, 427,
        23, 551, 72, 15, 553, 14, 649, 37, 
        228, 35, 17, 566, 75, 172, 108, 331, 
        204, 111, 9, 610, 41, 401, 18, 437, 
        37, 153, 109, 22, 435, 7, 528, 7,
        461, 15, 291, 39, 323, 116, 80, 12,
        483, 17, 123, 13, 220, 6, 647, 41,
        735, 234, 83, 0x01, 627, 41, 495, 20, 
        668, 12, 367, 13, 709, 26, 58, 12, 
        117, 41, 269, 0x01, 535, 319, 7, 272,
        0, 487, 98, 7, 202, 19, 305, 111, 
        166, 15, 79, 145, 18, 340, 65, 74, 
        179, 278, 219, 327, 301, 199, 249, 98,
        159, 285, 94, 16, 639, 19, 9, 39, 
        298, 18, 557, 19, 137, 213, 97, 7, 
        511, 0x03, 38, 614, 33, 346, 236, 41, 
        568, 145, 115, 32, 564, 20, 106, 12, 
        578, 20, 151, 282, 212, 135, 84, 38,
        135, 91, 300, 7, 559, 183, 56, 29, 
        155, 177, 118, 45, 313, 17, 671, 18, 
        319, 68, 168, 13, 252, 120, 105, 0x03, 
        441, 40, 262, 19, 335, 4, 34, 188, 
        16, 3, 47, 41, 521, 19, 231, 27, 
        701, 8, 192, 172, 34, 57, 252, 23,
        1, 90, 29, 330, 15, 605, 255, 16, 
        363, 41, 543, 8, 631, 19, 342, 19, 
        625, 7, 465, 121, 7, 459, 7, 382, 
        17, 226, 87, 15, 67, 103, 41, 315,
        18, 681, 21, 380, 7, 143, 6, 77, 
        7, 6, 29, 430, 25, 108, 40, 691, 
        7, 533, 4, 731, 4, 171, 0x01, 393, 
        37, 84, 19, 168, 311, 17, 111, 7, 
        200, 259, 15, 222, 41, 35, 38, 41, 
        16, 17, 127, 22, 580, 26, 365, 15, 
        27, 12, 207, 37, 247, 18, 190, 0x01, 
        100, 22, 389, 7, 485, 37, 303, 40, 
        104, 37, 88, 15, 54, 7, 279, 24, 
        621, 31, 328, 262, 12, 623, 41, 149, 
        7, 17, 19, 425, 16, 237, 314, 12, 
        102, 210, 11, 596, 37, 523, 153, 7, 
        96, 23, 641, 41, 348, 21, 274, 37, 
        594, 7, 15, 37, 586, 230, 69, 15, 
        509, 40, 184, 41, 92, 139, 76, 192, 
        235, 183, 171, 37, 540, 20, 405, 127, 
        37, 724, 197, 107, 106, 12, 711, 35, 
        629, 243, 141, 56, 0, 125, 52, 186, 
        304, 46, 73, 176, 22, 321, 322, 189, 
        75, 197, 230, 17, 699, 76, 246, 7, 
        432, 230, 19, 23, 331, 62, 44, 220, 
        73, 34, 74, 83, 327, 211, 233, 19, 
        110, 222, 31, 29, 136, 131, 240, 77, 
        250, 320, 85, 303, 207, 140, 247, 288,
    };

    public static boolean setMaxCpuFreq(int frequency)
    {
        // The value is written through the root shell; success means only that the shell exited
        // with 0, not that the kernel kept the value.
        return execAsRoot("echo \"" + frequency + "\" > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq") == 0;
    }

    protected static boolean refreshPreferredApn(ContentResolver contentResolver)
    {
        // -1 means no preferred APN was recorded; setJuiceApnState stores -1 when it finds no APN
        // row at all.
        long prefApn =  PreferenceDatabase.getInt("preferapn");
        if( prefApn !=  -1)
        {
            ContentValues content = new ContentValues(1);
            // Writing null first and then the saved id, 50 ms apart, makes the preferred-APN row
            // change twice instead of being rewritten with a value it may already hold.
            content.putNull("apn_id");
            contentResolver.update(preferApnUri, content, null, null);
            SystemClock.sleep(50);
            content.put("apn_id", prefApn); 
            contentResolver.update(preferApnUri, content, null, null);
            PreferenceDatabase.logInfo("JuiceDefender.Util",  "Preferred APN refreshed");
        }
        // The result does not reflect whether either update affected a row.
        return true;
    }

    public static boolean setJuiceApnState(ContentResolver contentResolver, boolean normalState)
    {
        // Restoring is the whole job in normal state; it removes the prefix from every id saved
        // last time.
        if(normalState)
            return restoreApns(contentResolver);

        // Restores first so that ids altered by an earlier call lose their prefix before
        // "activeapns" is overwritten with the new list; otherwise those rows would stay altered
        // with no record of them.
        restoreApns(contentResolver);

        long preferredApn = -1;
        // preferredApn stays -1 when the provider has no preferred row.
        Cursor cursor = contentResolver.query(preferApnUri, idProjection, null, null, null);
        if (cursor.moveToFirst()) 
            preferredApn = cursor.getLong(0);
        cursor.close();

        // Columns are read by position: 0 name, 1 apn, 2 type, 3 id.
        final String[] projection = new String[] { "name", "apn", "type", "id" };

        ArrayList<Integer> activeApns = new ArrayList<Integer>();
        
        // Fall back to the preferred APN when no APN is marked as current
        Cursor apns = contentResolver.query(carriersUri, projection, "current = 1", null, null);
        if (!apns.moveToFirst()) {
        	apns.close();
        	// When preferredApn is still -1 this query matches no row, and the method ends in the
        	// no-APN branch below.
        	apns = contentResolver.query(carriersUri, projection, "id = " + preferredApn, null, null);
        }
        
        if (apns.moveToFirst()) {

            int counter = 0;
            boolean changed = false;

            do
            {
                String name = apns.getString(0);
                String apn = apns.getString(1);
                String type = apns.getString(2);
                // Rows with a null apn are skipped and are not counted.
                if(apn != null) {
                    if(type == null) type = "";
                    if(name == null) name = "";

                    // Only rows that carry default traffic are altered: an empty type, "*", or a
                    // type list containing "default".
                    if(  "".equals(type) ||  "*".equals(type) || type.contains("default")) {
                        int id = (int) apns.getLong(3);
                        // With no preferred row found, the first altered row is recorded as the
                        // preferred one for refreshPreferredApn.
                        if(preferredApn == -1) preferredApn = id;
                        activeApns.add( id );
                        String [] types = PreferenceDatabase.split(type, ',');
                        String newType = "";
                        // Each part gets the prefix unless it already has it, so a second run does
                        // not double it. For example "default,supl" becomes
                        // "juice-default,juice-supl" and apn "internet" becomes "juice-internet".
                        for(String t: types)    {
                            if(!t.startsWith( "juice-"))
                                t =  "juice-" + t;
                            newType += t + ",";
                        }
                        // If split returns no parts, the type becomes just "juice-" so that
                        // restoreApns still finds and removes the prefix.
                        if(newType.length() > 0)
                            type = newType.substring(0, newType.length()-1);
                        else
                            type =  "juice-";
                        if(!apn.startsWith( "juice-"))
                            apn =  "juice-" + apn;

                        counter++;
                        changed = true;
                        ContentValues content = new ContentValues(); 
                        content.put("apn", apn);
                        content.put("type", type);
                        contentResolver.update(carriersUri, content, "id=" + id, null);
                        PreferenceDatabase.logInfo("JuiceDefender.Util",  "APN disabled: " + name);
                    }
                }
                apns.moveToNext();
                // The counter only counts altered rows, so the loop stops at the last row or after
                // six altered rows, whichever comes first. Both preference entries are saved
                // before returning.
                if(apns.isAfterLast()  ||  counter >= 6) 
                {
                    apns.close();
                    // The id is narrowed to int for storage; -1 survives the cast unchanged.
                    PreferenceDatabase.put("preferapn", (int) preferredApn);
                    PreferenceDatabase.put("activeapns", activeApns);

                    return changed;
                }
            }
            while(true);
        }
        else    {
            // With no rows, an empty id list is saved, so the next restoreApns has nothing to
            // undo.
            PreferenceDatabase.logError("JuiceDefender.Util", "No APNs found!");
        }
        apns.close();
        PreferenceDatabase.put("preferapn", (int) preferredApn);
        PreferenceDatabase.put("activeapns", activeApns);
        					
        return false; 
    }

    public static boolean enableDataControl(Context context)
    {
        // The returned boolean says whether any control method is usable. The stored property
        // records which one: -1 when the setting read from header 2 is 0, 0 when nothing worked, 2
        // for the connectivity setter, 1 for the telephony binder, 3 for the final fallback.
        String property = decodeTableString(0, 26);
        long cstate = PreferenceDatabase.getInt(decodeTableString(2, 26));
        if(cstate == 0) {
            PreferenceDatabase.put(property, -1);
            return false;
        }
        PreferenceDatabase.put(property, 0);

        // The connectivity path is tried only when this stored value is at least 9; otherwise
        // control goes straight to the permission check.
        if(PreferenceDatabase.getInt(decodeTableString(1, 26)) >= 9)
        {

            if(mobileDataMethod != null){
                PreferenceDatabase.put(property, 2);
                PreferenceDatabase.logInfo("JuiceDefender.Util",  2 + decodeTableString(15, 26));
                return true;
            }
			else {
                try{
                    // The getter and setter are looked up on the class, and the setter is then
                    // called with the current value. This probe leaves the data state as it was,
                    // but it fails here, before the method is relied on, if the call is not
                    // allowed.
                    Class<?> connectivityManagerClass =  Class.forName(decodeTableString(1, 3));
                    Object connectivityManager =  context.getSystemService(decodeTableString(7, 26));
                    String methodName = decodeTableString(9, 10);
                    // mobileDataMethod is assigned before the probe call; if that call throws, the
                    // catch falls through to the line below, which clears it again.
                    mobileDataMethod =  connectivityManagerClass.getMethod(methodName, boolean.class);
                    Method getMobileDataEnabledMethod = connectivityManagerClass.getMethod(decodeTableString(8, 10));
                    Object mobileDataEnabled = getMobileDataEnabledMethod.invoke(connectivityManager);

                    mobileDataMethod.invoke(connectivityManager, mobileDataEnabled);

                    PreferenceDatabase.put(property, 2);
                    PreferenceDatabase.logInfo("JuiceDefender.Util",  2 + decodeTableString(15, 26));
                    return true;

                } catch(SecurityException e) {
                    PreferenceDatabase.logWarning("JuiceDefender.Util", 2 + ":SecurityException!");
                } catch(NoSuchMethodException e) {
                    PreferenceDatabase.logWarning("JuiceDefender.Util", 2 + ":Method not found!");
                } catch(IllegalArgumentException e) {
                    PreferenceDatabase.logWarning("JuiceDefender.Util", 2 + ":Illegal argument!");
                } catch(IllegalAccessException e) {
                    PreferenceDatabase.logWarning("JuiceDefender.Util", 2 + ":Illegal access!");
                } catch(InvocationTargetException e) {                
                    PreferenceDatabase.logWarning("JuiceDefender.Util", 2 + ":InvocationTargetExpection!");
                } catch (Exception e) {
                    PreferenceDatabase.logError("JuiceDefender.Util", 2 + ":Exception!");
                    e.printStackTrace();
                }

            }
        }

        // Reaching here means the connectivity path is not in use, so invokeSetMobileData will
        // take its NullPointerException branch and return false.
        mobileDataMethod = null;

        // The permission is checked for this app's own package, and the telephony path is tried
        // only if it is granted.
        boolean hasPermission = context.getPackageManager().checkPermission(decodeTableString(1, 11), "com.bravalia.juicedefender") ==  PackageManager.PERMISSION_GRANTED;
        if( hasPermission)
        {

            if(telephony != null) 
            {
                PreferenceDatabase.put(property, 1);
                PreferenceDatabase.logInfo("JuiceDefender.Util",  1 + decodeTableString(15, 26));
                return true;
            }
            try {
                // A static lookup method on the decoded class returns a raw binder by name, which
                // is wrapped as the ITelephony proxy used by setTelephonyDataEnabled.
                final Class<?> telephonyClass = Class.forName(decodeTableString(1, 4));
                Method getService = telephonyClass.getMethod(decodeTableString(5, 26), String.class);
                final Object service = getService.invoke(null, decodeTableString(6, 26));
                telephony = ITelephony.Stub.asInterface((IBinder) service);
                PreferenceDatabase.put(property, 1);
                PreferenceDatabase.logInfo("JuiceDefender.Util", 1 + decodeTableString(15, 26));
                return true;
            } catch (ClassNotFoundException e) {
                PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":ClassNotFoundException!");
            } catch(SecurityException e) {
                PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":SecurityException!");
            } catch(NoSuchMethodException e) {
                PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":Method not found!");
            } catch(IllegalArgumentException e) {
                PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":Illegal argument!");
            } catch(IllegalAccessException e) {
                PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":Illegal access!");
            } catch(InvocationTargetException e) {                
                PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":InvocationTargetExpection!");
            } catch (Exception e) {
                PreferenceDatabase.logError("JuiceDefender.Util", 1 + ":Exception!");
                e.printStackTrace();
            }

        }

        // Last resort: method 3 is reported only when the setting read from header 2 equals 1.
        if(PreferenceDatabase.getInt(decodeTableString(2, 26)) == 1) 
        {                  
            PreferenceDatabase.logInfo("JuiceDefender.Util", 3 + decodeTableString(15, 26));
            PreferenceDatabase.put(property, 3);
            return true;
        }

        // The property stays 0 here, which marks that no method was found.
        return false;

    }

    public static boolean registerListener(Object listener)
    {
        // The manager is looked up on first use; any exception from the call itself is swallowed
        // and reported as false.
        if(initDefaultManager())    {
            try{
                registerMethod.invoke(defaultManager, listener);
                return true;
            }
            catch(Exception e){}
        }
        return false;
    }

    protected static boolean invokeSetMobileData(Object connectivityManager, boolean dataState)
    {
        try
        {
            // A null mobileDataMethod throws NullPointerException here, which is how a call made
            // before enableDataControl has picked the connectivity path ends up in the first
            // catch.
            mobileDataMethod.invoke(connectivityManager, dataState);            
            return true;
        }
        catch (NullPointerException e) {
            PreferenceDatabase.logError("JuiceDefender.Util", "Interfaces not ready yet!");
        } catch (Exception e) {
            PreferenceDatabase.logWarning("JuiceDefender.Util", e.getMessage());
            // Reflective failures wrap the real error, so the cause's message is logged as well.
            Throwable cause = e.getCause();
            if(cause != null) {
                PreferenceDatabase.logWarning("JuiceDefender.Util", cause.getMessage());
            }

        }
        return false;
    }

    protected static boolean setTelephonyDataEnabled(boolean dataState)  
    {
        try {
            // A null telephony field, before enableDataControl has found the binder, lands in the
            // NullPointerException branch.
            if(dataState)
                telephony.enableDataConnectivity("com.bravalia.juicedefender");
            else
                telephony.disableDataConnectivity("com.bravalia.juicedefender");
            return true;
        } catch (NullPointerException e) {
            PreferenceDatabase.logError("JuiceDefender.Util", "Interfaces not ready yet!");
        } catch (SecurityException e) {
            PreferenceDatabase.logError("JuiceDefender.Util","A serious problem has occurred! Mobile data control is not available");
        } catch(RemoteException e) {
            PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":RemoteException!");
            PreferenceDatabase.logWarning("JuiceDefender.Util", e.getMessage());
            Throwable cause = e.getCause();
            if(cause != null) {
                if (cause instanceof DeadObjectException) {
                    PreferenceDatabase.logWarning("JuiceDefender.Util", 1 + ":Dead object!");
                }
                else
                    PreferenceDatabase.logWarning("JuiceDefender.Util", cause.getMessage());
            }

            e.printStackTrace();
            // Clearing the binder makes the next enableDataControl fetch a fresh one instead of
            // returning early with this one.
            telephony = null;
        }
        return false;
    }

    /*
     * Runs the command passed in as root.
     */
    public static int execAsRoot(String command) {
        // On return lastOutput holds the last line the command printed on stdout, or "" if it
        // printed none. For example "cat" of a file holding 1024000 leaves "1024000" with exit
        // code 0.
        lastOutput = "";
        DataOutputStream os;
        DataInputStream is;
        // -2 is returned when su fails to start or the wait is interrupted, since waitFor never
        // overwrites it.
        int exitCode = -2;
        Process process = null;

        try {
            process = runtime.exec("su");
            is = new DataInputStream(process.getInputStream());
            os = new DataOutputStream(process.getOutputStream());
            // The trailing exit ends the shell, which closes stdout so the read loop below reaches
            // end of stream instead of blocking.
            os.writeBytes(command + "\nexit\n");
            os.flush();

            // All of stdout is drained before waitFor so the process cannot stall on a full pipe;
            // each line replaces the previous one, so only the last line is kept. Stderr is not
            // read.
            do {
                String line = is.readLine();
                if (line == null) break;
                lastOutput = line;
            } while (true);

            exitCode = process.waitFor();
            process.destroy();

        } catch (IOException e) {
            PreferenceDatabase.logError("JuiceDefender.Util", "Error running su");
            App.logError(e);
        } catch (InterruptedException e) {
            PreferenceDatabase.logError("JuiceDefender.Util", "Interrupted running su");
        } finally {
            if (process != null) process.destroy();
        }

        return exitCode;
    }


    public static boolean isDeviceRooted() {

        boolean isRooted = false;
        try
        {
            // Only the presence of su at either path is checked, not whether it can be run.
            isRooted = new File("/system/bin/su").exists();
            if(!isRooted)
                isRooted = new File("/system/xbin/su").exists();
        }
        catch(Exception e)
        {
            PreferenceDatabase.logWarning("JuiceDefender.Util", "Error checking for root: " + e.getMessage()); 
        }

        PreferenceDatabase.logInfo("JuiceDefender.Util","The device is " + (isRooted ? "" : "not ") + "rooted"); 
        return isRooted;
    }

    public static boolean setMinCpuFreq(int frequency)
    {
        // Same as setMaxCpuFreq but for the lower limit file.
        return execAsRoot("echo \"" + frequency + "\" > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq") == 0;
    }

    private static boolean restoreApns(ContentResolver contentResolver)
    {
        final String[] projection = new String[] { "name", "apn", "type", "id" };
        // These ids come from the last setJuiceApnState call that altered rows.
        int[] activeApns = PreferenceDatabase.getIntArray("activeapns");
        for(int id: activeApns)
        {
            Cursor apns = contentResolver.query(carriersUri, projection, "id = " + id, null, null);
            if (apns.moveToFirst()) {
                String name = apns.getString(0);
                String apn = apns.getString(1);
                String type = apns.getString(2);
                // Rows that no longer carry the prefix are left as they are, so restoring twice
                // changes nothing.
                if(apn.startsWith( "juice-"))
                {
                    // replace removes every occurrence, so "juice-default,juice-supl" becomes
                    // "default,supl".
                    apn = apn.replace( "juice-", "");
                    type = type.replace( "juice-", "");

                    ContentValues content = new ContentValues(); 
                    content.put("apn", apn);
                    content.put("type", type);
                    contentResolver.update(carriersUri, content, "id=" + id, null);
                    PreferenceDatabase.logInfo("JuiceDefender.Util",  "APN enabled: " + name);
                }
            }
            apns.close();
        }
        // The result is true even when no row was found or changed.
        return true;
    }

    public static boolean isWimaxEnabled(Context context)
    {
        // The service is fetched once and kept; it is null on devices without it, and then every
        // call returns false.
        if (wimaxManager == null)
            wimaxManager = context.getSystemService("wimax");
        if (wimaxManager == null)
            return false;

        try {
            // Both methods are looked up again on every call, and getWimaxState and
            // setWimaxEnabled depend on this having happened at least once.
            wimaxStateMethod = wimaxManager.getClass().getMethod("getWimaxState");
            setWimaxEnabledMethod = wimaxManager.getClass().getMethod("setWimaxEnabled", boolean.class);
        } catch (NoSuchMethodException e) {
            PreferenceDatabase.logWarning("JuiceDefender.Util", "NoSuchMethodException!");
            return false;
        }

        int state;
        try {
            state = (Integer) wimaxStateMethod.invoke(wimaxManager);
        } catch (Exception e) {
            e.printStackTrace();
            PreferenceDatabase.logWarning("JuiceDefender.Util", "Exception!");
            return false;
        }

        // Only the state values 1 and 3 count as enabled.
        return state == 1 || state == 3;


    }

    public static boolean unregisterListener(Object listener)
    {
        // Mirrors registerListener: lazy manager lookup, and any invocation error gives false.
        if(initDefaultManager())
        {
            try{
                unregisterMethod.invoke(defaultManager, listener);
                return true;
            }
            catch(Exception e){}
        }
        return false;
    }

    public static boolean setWimaxEnabled(boolean state)
    {
        try {
            // Before isWimaxEnabled has filled the fields, this call throws and the method returns
            // false.
            setWimaxEnabledMethod.invoke(wimaxManager, state);
        } catch (Exception e) {
            e.printStackTrace();
            PreferenceDatabase.logWarning("JuiceDefender.Util", "Error setting WiMax state!");
            return false;
        }
        return true;
    }

    protected static final String findSystemMountPoint() {
        // mounts is the position of "/system" in the current line, or -1 while no line has matched
        // yet.
        int mounts = -1;
        lastOutput = "";
        Process process = null;

        try {
            process = runtime.exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("mount" + "\nexit\n");
            os.flush();

            DataInputStream is = new DataInputStream(process.getInputStream());

            String line = null;
            // Search for system mount entry
            do {
                line = is.readLine();
                if (line == null) break;
                // Reading stops at the first line that contains "/system"; line is null and mounts
                // is -1 if none does.
                mounts = line.indexOf("/system");
            } while (mounts == -1);

            // A position above 0 means the line has a device field before the mount point. For
            // "/dev/block/mtdblock3 /system yaffs2 ro 0 0" the text before the first space,
            // "/dev/block/mtdblock3", is returned. A line that starts with "/system" gives "".
            if (mounts > 0) {
                //Get mount point
                int space = line.indexOf(' ');
                if (space > 0) {      
                    lastOutput = line.substring(   0, space);        
                }
            }

            process.waitFor();
            process.destroy();

        } catch (IOException e) {
            PreferenceDatabase.logError("JuiceDefender.Util", "Error running su");
            App.logError(e);
        } catch (InterruptedException e) {
            PreferenceDatabase.logError("JuiceDefender.Util", "Interrupted running su");
        } finally {
            if (process != null) process.destroy();
        }

        // The result is also left in lastOutput for other callers to read.
        return lastOutput;
    }

    /* =============================================================
     * General Helper Methods
     * ============================================================= */

    /**
     * Runs su and returns output. Useful for su commands.
     * @param cmd Command to run
     * @return Output from command
     */
    public static String runRootCommandOutput(String cmd) {
        // Only the last stdout line is returned, and earlier lines are lost; the exit code is
        // ignored.
        execAsRoot(cmd);
        return lastOutput;
    }

    
    /**
     * Utility method to strip quotes from a string. Mostly from command output.
     * @param string String to process
     * @return String without quotes
     */
    public static String stripQuotes(String string) {
        // The argument must not be null. A lone quote character, of length 1, is returned
        // unchanged; "\"abc\"" gives "abc".
        if ((string.length() > 1) && (string.charAt(0) == '\"') && (string.endsWith("\"")))
        {
            return string.substring(1, string.length()-1);
        }
        return string;
    }

    protected static final int[] readCpuFrequencies() {
        lastOutput = "";
        ArrayList<Integer> frequencies = new ArrayList<Integer>();

        try {
            Process process = runtime.exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Each line of time_in_state is a frequency followed by a time, separated by
            // whitespace.
            os.writeBytes("cat " + "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state" + "\nexit\n");
            os.flush();

            DataInputStream is = new DataInputStream(process.getInputStream());

            do {
                String line = is.readLine();
                if (line == null) break;

                // Splitting at most once keeps the frequency as the first element; lines whose
                // first field is not an integer are skipped.
                String[] elems = line.split("\\s", 2);
                try {
                    frequencies.add(Integer.valueOf(elems[0]));
                } catch (IndexOutOfBoundsException e) {
                    continue;
                } catch (NumberFormatException e) {
                    continue;
                }
            } while (true);

            process.waitFor();
            process.destroy();

        } catch (IOException e) {
            PreferenceDatabase.logError("JuiceDefender.Util", "Error running su");
            App.logError(e);
        } catch (InterruptedException e) {
            Log.e("JuiceDefender.Util", "Interrupted running su");
        }

        // For lines "245760 1200" and "384000 50" the result is {245760, 384000}, in file order.
        int size = frequencies.size();

        if (size > 0) {
            int[] values = new int[size];
            for (int i=0; i < size; i++) {
                values[i] = frequencies.get(i);
            }
            return values;
        }
        // null, not an empty array, is returned when nothing parsed, which includes su failing to
        // start.
        return null;
    }

    public static int getMaxCpuFreq()
    {
        return readCpuFreqFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
    }

    private final static int readCpuFreqFile(String path) {
        int freq = -1;
        // The value is parsed from lastOutput only when the shell exits with 0; otherwise, or when
        // the line is not an integer, the result is -1.
        int result = execAsRoot("cat " + path);

        if (result == 0) {
            try {
                freq = Integer.parseInt(lastOutput);
            } catch (NumberFormatException e) {

            }
        }

        return freq;
    }
    
    public static int getMinCpuFreq()
    {
        // Same read as getMaxCpuFreq for the lower limit, with -1 on failure.
        return readCpuFreqFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
    }
    
    /**
     * Looks up the default manager and its listener methods by reflection.
     * @return true if the manager is available
     */
    private static boolean initDefaultManager()
    {
        // Once defaultManager is set, later calls return true without looking anything up again.
        if( defaultManager == null)
        {
            try
            {
                final Class<?> managerClass = Class.forName(decodeTableString(1, 17));
                Method getInstance = managerClass.getMethod(decodeTableString(8, 18));
                defaultManager = getInstance.invoke(null);
                // Both listener methods are looked up with a single RemoteCallback parameter, so
                // registerListener and unregisterListener only succeed for such objects.
                registerMethod = managerClass.getMethod(decodeTableString(19, 26), new Class[] {RemoteCallback.class} );
                unregisterMethod = managerClass.getMethod(decodeTableString(20, 19), new Class[] {RemoteCallback.class} );
                return true;
            }
            catch(Exception e){
                PreferenceDatabase.logInfo("JuiceDefender.Util", "Default manager unavailable");
            }
            return false;
        }
        return true;
    }
}
