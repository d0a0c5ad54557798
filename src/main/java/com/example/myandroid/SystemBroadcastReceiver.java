/*
 * Handles system broadcasts for airplane mode, power, battery and connectivity, dispatching on the
 * action string. Airplane-mode changes toast the state and refresh phone type and info;
 * BATTERY_OKAY restarts listeners, while a low or hot battery stops them and calls exitApp with a
 * reason trigger. Battery updates also store percent, volts, temperature and technology for the
 * battery line. Connectivity changes log details in debug mode, then start an IP lookup, refresh
 * the phone type and repeat the cell location request with GSM or CDMA keys.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

final class SystemBroadcastReceiver extends BroadcastReceiver {
    final CellTracker tracker;

    SystemBroadcastReceiver(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The last segment of the action prefixes the messages built below.
        String shortName = CellTracker.lastSegment(action);
        switch (action) {
            case "android.intent.action.AIRPLANE_MODE":
                tracker.airplaneMode = intent.getBooleanExtra("state", false);
                String modeString = tracker.airplaneMode ? "ON" : "OFF";
                String airplaneMsg = shortName + " " + modeString;
                tracker.showToast(airplaneMsg, ToneGenerator.TONE_DTMF_1);
                if (CellTracker.debugEnabled) {
                    Log.i("onReceive", airplaneMsg);
                }
                tracker.updatePhoneType();
                tracker.readPhoneInfo();
                break;
            // Power disconnect and connect are accepted but do nothing.
            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                break;
            case "android.intent.action.BATTERY_OKAY":
                tracker.showToast("Battery OKAY", 0);
                tracker.startListeners();
                break;
            case "android.intent.action.BATTERY_CHANGED":
                int health = intent.getIntExtra("health", 0);
                tracker.batteryPlugType = intent.getIntExtra("plugged", 0);
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                // Percent is level scaled by scale with integer division, e.g. level 45, scale 200
                // gives 22; without a usable scale a level in 0..100 is taken as the percent, and
                // anything else falls back to 50.
                if (scale > 0) {
                    tracker.batteryPercent = (level * 100) / scale;
                } else if (level >= 0 && level <= 100) {
                    tracker.batteryPercent = level;
                } else {
                    tracker.batteryPercent = 50;
                }
                // Voltage is divided by 1000 and temperature by 10, e.g. 4150 gives 4.15 V and 312
                // gives 31.2 C.
                tracker.batteryVolts = intent.getIntExtra("voltage", 0) / 1000.0f;
                tracker.batteryTemp = intent.getIntExtra("temperature", 0) / 10.0f;
                tracker.batteryTechnology = intent.getStringExtra("technology");
                tracker.updateBatteryLine();
                // The three checks are separate ifs with no early exit, so one broadcast can
                // trigger more than one; thresholds are 9 percent or less, overheat health, and
                // 55.0 C or more.
                if (tracker.batteryPercent <= 9) {
                    tracker.stopListeners();
                    String lowBatt = "Battery low (" + tracker.batteryPercent + "% " + tracker.batteryVolts + " V)";
                    tracker.showToast(lowBatt, 0);
                    tracker.exitApp(lowBatt, UpdateTrigger.BLOW);
                }
                if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    tracker.stopListeners();
                    String overheat = "Battery overheat (" + tracker.batteryTemp + " C)";
                    tracker.showToast(overheat, 0);
                    tracker.exitApp(overheat, UpdateTrigger.THIGH);
                }
                if (tracker.batteryTemp >= 55.0f) {
                    tracker.stopListeners();
                    String hot = "Battery too hot (" + tracker.batteryTemp + " C)";
                    tracker.showToast(hot, 0);
                    tracker.exitApp(hot, UpdateTrigger.THIGH);
                }
                break;
            case "android.intent.action.BATTERY_LOW":
                // BATTERY_LOW stops listeners and exits regardless of the stored percent.
                tracker.stopListeners();
                tracker.showToast("Battery low", 0);
                tracker.exitApp("Battery low", UpdateTrigger.VLOW);
                break;
            case "android.intent.action.ACTION_POWER_CONNECTED":
                break;
            case "android.net.conn.CONNECTIVITY_CHANGE":
                boolean isFailover = intent.getBooleanExtra("isFailover", false);
                boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
                String reason = intent.getStringExtra("reason");
                String extraInfo = intent.getStringExtra("extraInfo");
                // The detail string is extended only in debug mode and logged only then.
                String connDetails = shortName;
                if (CellTracker.debugEnabled) {
                    connDetails = connDetails + " FailOver: " + isFailover + " NoConnectivity: " + noConnectivity;
                    connDetails = connDetails + " ExtraReason: " + reason + " ExtraExtra: " + extraInfo;
                }
                NetworkInfo otherInfo = intent.getParcelableExtra("otherNetwork");
                if (otherInfo != null && CellTracker.debugEnabled) {
                    connDetails = connDetails + " Other network " + CellTracker.describeNetwork(otherInfo);
                }
                NetworkInfo currentNetwork = tracker.connectivityManager.getActiveNetworkInfo();
                if (CellTracker.debugEnabled) {
                    connDetails = connDetails + " " + CellTracker.describeNetwork(currentNetwork);
                }
                if (CellTracker.debugEnabled) {
                    Log.i("onReceive", connDetails);
                }
                // On API 17 and up, the networkType extra is looked up through the
                // ConnectivityManager and only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    int originType = intent.getIntExtra("networkType", 0);
                    NetworkInfo originInfo = tracker.connectivityManager.getNetworkInfo(originType);
                    if (CellTracker.debugEnabled) {
                        Log.i("onReceive", CellTracker.lastSegment(action) + " Action caused by " + CellTracker.describeNetwork(originInfo));
                    }
                }
                tracker.startIpLookup();
                tracker.updatePhoneType();
                // GSM phones prefer LTE MCC/MNC when both are non-negative, as in
                // CellPhoneStateListener; other phones use the network MCC with system, network
                // and base station ids.
                if (tracker.isGsmPhone) {
                    if (tracker.lteMcc >= 0 && tracker.lteMnc >= 0) {
                        tracker.mmapRequestLocation(tracker.lteMcc, tracker.lteMnc, tracker.lac, tracker.cid, true);
                    } else {
                        tracker.mmapRequestLocation(tracker.simMcc, tracker.simMnc, tracker.lac, tracker.cid, true);
                    }
                } else {
                    tracker.mmapRequestLocation(tracker.netMcc, tracker.systemId, tracker.networkId, tracker.basestationId, false);
                }
                break;
            default:
                // Actions without a case are logged as errors and otherwise ignored.
                Log.e("onReceive", "Unknown broadcast action " + action);
                break;
        }
    }
}
