/*
 * Receives telephony callbacks, copies their values into the shared CellTracker, then has the
 * tracker redraw its lines, overlay and map and, when cell writing is on, log a row tagged with
 * the trigger. Cell location changes fill either GSM fields or CDMA ids, track sector wrap against
 * the previous cell, and request a location lookup keyed by those ids. Signal updates store GSM,
 * CDMA, EVDO and LTE readings and, on LTE, schedule a cell-info poll after 10 seconds. Data
 * connection changes record the network type that the next signal update reads to decide whether
 * LTE is current.
 */
package com.example.myandroid;

import android.media.ToneGenerator;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;

final class CellPhoneStateListener extends PhoneStateListener {
    final CellTracker tracker;

    CellPhoneStateListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override // PhoneStateListener
    public final void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        // Cleared before the null check, so even a null location drops the previous base-station
        // coordinates.
        tracker.bsLon = tracker.bsLat = 0.0d;
        if (cellLocation != null) {
            Log.v("onCellLocationChanged", "cellLocation " + cellLocation);
            // Only a non-null location refreshes the fix time; cellTimeBase keeps the time of the
            // last accepted cell change.
            tracker.lastFixTime = System.currentTimeMillis();
            tracker.cellTimeBase = tracker.lastFixTime;
            // Raw coordinates start at Integer.MAX_VALUE as a no-value marker; only the CDMA
            // branch below replaces them.
            tracker.bsLatRaw = tracker.bsLonRaw = Integer.MAX_VALUE;
            tracker.clearBaseLocation();
            // Read after clearBaseLocation, so bsFixed reflects the cleared state rather than the
            // previous cell.
            tracker.bsFixed = tracker.isBaseFixed();
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                if (CellTracker.debugEnabled) {
                    Log.v("onCellLocationChanged", "GsmCellLocation: " + gsmLocation);
                }
                tracker.cid = gsmLocation.getCid();
                // Integer.MAX_VALUE is folded into -1 so downstream code sees one marker value for
                // it; lac gets the same treatment below.
                if (tracker.cid == Integer.MAX_VALUE) {
                    tracker.cid = -1;
                }
                // Splits the cid into its low 16 bits and the bits above them, e.g. cid 74565
                // (0x12345) gives gsmRoundCid 9029 and gsmRoundLac 1; cid -1 gives -1 and 65535,
                // since % keeps the sign while >>> shifts in zeros.
                tracker.gsmRoundCid = tracker.cid % 65536;
                tracker.gsmRoundLac = tracker.cid >>> 16;
                tracker.lac = gsmLocation.getLac();
                if (tracker.lac == Integer.MAX_VALUE) {
                    tracker.lac = -1;
                }
                tracker.psc = gsmLocation.getPsc();
                // CDMA ids are zeroed so a GSM fix never carries ids left from an earlier CDMA
                // fix.
                tracker.systemId = tracker.networkId = tracker.basestationId = 0;
                // Computed from the new cid before the comparisons below, which still read lastCid
                // and lastWrapValue from the previous fix.
                tracker.wrapValue = tracker.gsmSector(tracker.cid);
                // Wrap tracking. wrapOffset resets when the LAC changes or wrapValue is not
                // positive. It is recomputed only when the cid changed within the wrapMask bits
                // alone. An offset beyond ±1 calls wrapDown or wrapUp, e.g. wrapValue 2 after 5
                // gives -3. If the cid is unchanged, wrapOffset keeps its previous value.
                if (tracker.lac != tracker.lastLac || tracker.wrapValue <= 0) {
                    tracker.wrapOffset = 0;
                } else if (tracker.cid != tracker.lastCid) {
                    // True only when the two cids differ solely in bits inside wrapMask; a change
                    // outside those bits sets the offset to 0 instead.
                    if (((tracker.cid ^ tracker.lastCid) & (~tracker.wrapMask)) == 0) {
                        tracker.wrapOffset = tracker.wrapValue - tracker.lastWrapValue;
                        if (tracker.wrapOffset < -1) {
                            tracker.wrapDown();
                        } else if (tracker.wrapOffset > 1) {
                            tracker.wrapUp();
                        }
                    } else {
                        tracker.wrapOffset = 0;
                    }
                }
                // LTE MCC/MNC are used only when both are known (non-negative); otherwise the
                // SIM's codes key the lookup.
                if (tracker.lteMcc < 0 || tracker.lteMnc < 0) {
                    tracker.mmapRequestLocation(tracker.simMcc, tracker.simMnc, tracker.lac, tracker.cid, true);
                } else {
                    tracker.mmapRequestLocation(tracker.lteMcc, tracker.lteMnc, tracker.lac, tracker.cid, true);
                }
                // Network info is reread only when the MNC or LAC changed, and the last values are
                // stored after the read, so repeated fixes in one area skip it.
                if (tracker.netMnc != tracker.lastNetMnc || tracker.lac != tracker.lastLac) {
                    tracker.readNetworkInfo();
                    tracker.lastNetMnc = tracker.netMnc;
                    tracker.lastLac = tracker.lac;
                }
                // Updated only after the wrap logic above, which needs the previous values; doing
                // this earlier would make the cid look unchanged and leave wrapOffset stale.
                if (tracker.cid != tracker.lastCid) {
                    tracker.lastCid = tracker.cid;
                }
                if (tracker.wrapValue != tracker.lastWrapValue) {
                    tracker.lastWrapValue = tracker.wrapValue;
                }
                // cellType is PHONE_TYPE_GSM, PHONE_TYPE_CDMA, or PHONE_TYPE_NONE for any other
                // class. It selects how the cell and signal lines are drawn.
                tracker.cellType = TelephonyManager.PHONE_TYPE_GSM;
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                if (CellTracker.debugEnabled) {
                    Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaLocation);
                }
                tracker.basestationId = cdmaLocation.getBaseStationId();
                tracker.networkId = cdmaLocation.getNetworkId();
                tracker.systemId = cdmaLocation.getSystemId();
                // Raw coordinates are stored before convertBaseStation runs below.
                tracker.bsLatRaw = cdmaLocation.getBaseStationLatitude();
                tracker.bsLonRaw = cdmaLocation.getBaseStationLongitude();
                // Below API 21 the LTE TAC and CI are read through reflected methods held by the
                // tracker; each is invoked only if present. Any exception from a call or its
                // Integer cast is logged, and a field not yet assigned keeps its earlier value.
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        if (tracker.getLteTacMethod != null) {
                            tracker.lteTac = (Integer) tracker.getLteTacMethod.invoke(cdmaLocation);
                        }
                        if (tracker.getLteCellIdMethod != null) {
                            tracker.lteCi = (Integer) tracker.getLteCellIdMethod.invoke(cdmaLocation);
                        }
                        if (tracker.getLteTacMethod != null && tracker.getLteCellIdMethod != null && CellTracker.debugEnabled) {
                            Log.w("onCellLocationChanged", "TAC: " + tracker.lteTac + " CI: " + tracker.lteCi);
                        }
                    } catch (Exception e) {
                        Log.e("onCellLocationChanged", "Exception " + e);
                    }
                }
                tracker.convertBaseStation();
                // GSM fields are zeroed, with psc set to -1.
                tracker.lac = 0;
                tracker.cid = 0;
                tracker.gsmRoundCid = 0;
                tracker.gsmRoundLac = 0;
                tracker.psc = -1;
                // Same wrap rule as the GSM branch, keyed by system and network id in place of LAC
                // and by base station id in place of cid.
                tracker.wrapValue = tracker.cdmaSector(tracker.basestationId);
                if (tracker.systemId != tracker.priorSystemId || tracker.networkId != tracker.priorNetworkId || tracker.wrapValue <= 0) {
                    tracker.wrapOffset = 0;
                } else if (tracker.basestationId != tracker.priorBasestationId) {
                    if (((tracker.basestationId ^ tracker.priorBasestationId) & (~tracker.wrapMask)) == 0) {
                        tracker.wrapOffset = tracker.wrapValue - tracker.lastWrapValue;
                        if (tracker.wrapOffset < -1) {
                            tracker.wrapDown();
                        } else if (tracker.wrapOffset > 1) {
                            tracker.wrapUp();
                        }
                    } else {
                        tracker.wrapOffset = 0;
                    }
                }
                // CDMA lookups are keyed by network MCC, system id, network id and base station
                // id, with the final flag false where the GSM path passes true.
                tracker.mmapRequestLocation(tracker.netMcc, tracker.systemId, tracker.networkId, tracker.basestationId, false);
                // Prior ids are refreshed only after the wrap check and the lookup above, which
                // compare against them.
                if (tracker.systemId != tracker.priorSystemId || tracker.networkId != tracker.priorNetworkId) {
                    tracker.readNetworkInfo();
                    tracker.priorSystemId = tracker.systemId;
                    tracker.priorNetworkId = tracker.networkId;
                }
                if (tracker.basestationId != tracker.priorBasestationId) {
                    tracker.priorBasestationId = tracker.basestationId;
                }
                if (tracker.wrapValue != tracker.lastWrapValue) {
                    tracker.lastWrapValue = tracker.wrapValue;
                }
                tracker.cellType = TelephonyManager.PHONE_TYPE_CDMA;
            } else {
                // Any other CellLocation class zeroes both id sets and returns early, skipping the
                // redraw, overlay, row write and centering below; the error row is written only in
                // debug mode.
                Log.e("onCellLocationChanged", "not GSM or CDMA class " + cellLocation.getClass());
                Log.e("onCellLocationChanged", "not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
                tracker.lac = 0;
                tracker.cid = 0;
                tracker.gsmRoundCid = 0;
                tracker.gsmRoundLac = 0;
                tracker.psc = -1;
                tracker.networkId = 0;
                tracker.systemId = 0;
                tracker.basestationId = 0;
                tracker.cellType = TelephonyManager.PHONE_TYPE_NONE;
                if (CellTracker.debugEnabled) {
                    tracker.writeCellString("// ERROR: onCellLocationChanged " + cellLocation + "\n");
                }
                return;
            }
            // Both handled branches reach here; operator line mode 2 is shown only once the base
            // station has a location.
            tracker.updateCellLine(true, tracker.cellType);
            if (tracker.bsLocated) {
                tracker.updateOperatorLine(2);
            }
            tracker.showBaseOverlay(tracker.bsLocated, tracker.wrapValue);
            // A row is written only when cell writing is enabled and the stream is open.
            if (CellTracker.cellWrite && tracker.cellStream != null) {
                tracker.writeCellRow(UpdateTrigger.BASE);
            }
            if (tracker.autoCenter) {
                tracker.centerMap(false);
            }
        } else {
            Log.e("onCellLocationChanged", "null cellLocation");
        }
    }

    @Override // PhoneStateListener
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Fix time is refreshed even for a null argument, unlike onCellLocationChanged.
        tracker.lastFixTime = System.currentTimeMillis();
        tracker.signalTimeBase = tracker.lastFixTime;
        if (signalStrength != null) {
            if (CellTracker.debugEnabled) {
                Log.v("onSignalStrengthsChanged", signalStrength.toString());
            }
            tracker.isGsmOrLte = signalStrength.isGsm();
            // A mismatch between the signal's GSM flag and the phone type is only logged, not
            // acted on.
            if (tracker.isGsmOrLte != tracker.isGsmPhone && CellTracker.debugEnabled) {
                Log.w("onSignalStrengthsChanged", "bIsGsmOrLte " + tracker.isGsmOrLte + " bPhoneGsmFlag " + tracker.isGsmPhone);
            }
            tracker.gsmSignal = signalStrength.getGsmSignalStrength();
            tracker.gsmBer = signalStrength.getGsmBitErrorRate();
            tracker.cdmaDbm = signalStrength.getCdmaDbm();
            tracker.cdmaEcio = signalStrength.getCdmaEcio();
            tracker.evdoDbm = signalStrength.getEvdoDbm();
            tracker.evdoEcio = signalStrength.getEvdoEcio();
            tracker.evdoSnr = signalStrength.getEvdoSnr();
            // EVDO SNR of Integer.MAX_VALUE is stored as -1, the same marker used for cid and lac.
            if (tracker.evdoSnr == Integer.MAX_VALUE) {
                tracker.evdoSnr = -1;
            }
            tracker.extractLteSignal(signalStrength);
            // networkType is set in onDataConnectionStateChanged. lteSignalKnown is overwritten
            // from it, and the warning logs the earlier value when the two disagree.
            boolean isLte = tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;
            if (isLte != tracker.lteSignalKnown) {
                Log.w("onSignalStrengthsChanged", "bIsLte " + tracker.lteSignalKnown + " (NetworkType)");
            }
            tracker.lteSignalKnown = isLte;
            tracker.updateCellLine(false, tracker.cellType);
            tracker.updateSignalLine(tracker.cellType);
            tracker.updateEvdoLine();
            // Operator line mode 3 while on LTE, mode 1 on the first update after LTE ends
            // (lastLteState still true), otherwise no change.
            if (tracker.lteSignalKnown) {
                tracker.updateOperatorLine(3);
            } else if (tracker.lastLteState) {
                tracker.updateOperatorLine(1);
            }
            if (CellTracker.cellWrite && tracker.cellStream != null) {
                tracker.writeCellRow(UpdateTrigger.SSI);
            }
            // Stored after the checks above so the next update can detect the LTE-to-non-LTE
            // transition.
            tracker.lastLteState = tracker.lteSignalKnown;
            if (tracker.autoCenter) {
                tracker.centerMap(false);
            }
            // On LTE with polling on, pollRunnable is posted to run after 10000 ms (10 s); each
            // qualifying update posts it again.
            if (tracker.lteSignalKnown && CellTracker.pollEnabled) {
                if (CellTracker.debugEnabled) {
                    Log.i("onSignalStrengthsChanged", "Posting call to getAllCellInfos (for networktype LTE)");
                }
                tracker.handler.postDelayed(tracker.pollRunnable, 10000L);
            }
            return;
        }
        Log.e("onSignalStrengthsChanged", "signalStrenghts null");
    }

    @Override // PhoneStateListener
    public final void onCellInfoChanged(List<CellInfo> cellInfos) {
        // A null list is logged and dropped; otherwise it is processed with the flag false, where
        // CellInfoPollTask passes true.
        if (cellInfos == null) {
            Log.e("onCellInfoChanged", "Null cellInfos");
        } else {
            tracker.processCellInfos(cellInfos, false);
        }
    }

    @Override // PhoneStateListener
    public final void onDataActivity(int dataActivity) {
        String dataDirection;
        // Each known activity code is only logged, with the current data state, in debug mode;
        // unknown codes do nothing.
        switch (dataActivity) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                dataDirection = "DATA_ACTIVITY_NONE " + tracker.dataState;
                if (CellTracker.debugEnabled) {
                    Log.i("onDataActivity", dataDirection);
                }
                return;
            case TelephonyManager.DATA_ACTIVITY_IN:
                dataDirection = "DATA_ACTIVITY_IN " + tracker.dataState;
                if (CellTracker.debugEnabled) {
                    Log.i("onDataActivity", dataDirection);
                }
                return;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dataDirection = "DATA_ACTIVITY_OUT " + tracker.dataState;
                if (CellTracker.debugEnabled) {
                    Log.i("onDataActivity", dataDirection);
                }
                return;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dataDirection = "DATA_ACTIVITY_INOUT " + tracker.dataState;
                if (CellTracker.debugEnabled) {
                    Log.i("onDataActivity", dataDirection);
                }
                return;
        }
    }

    @Override // PhoneStateListener
    public final void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        tracker.lastFixTime = System.currentTimeMillis();
        tracker.networkTimeBase = tracker.lastFixTime;
        // This networkType is what onSignalStrengthsChanged compares against NETWORK_TYPE_LTE.
        tracker.networkType = networkType;
        tracker.dataState = state;
        String dataConnString = "DATA " + CellTracker.dataStateName(state) + " " + tracker.networkTypeName(networkType);
        // Stays -1 when sounds are off; otherwise a ToneGenerator tone for connect or disconnect
        // on EVDO-A, 1xRTT, LTE or eHRPD, and 0 for any other type or state, e.g. DATA_CONNECTED
        // on LTE selects TONE_CDMA_ALERT_INCALL_LITE.
        int sound = -1;
        if (CellTracker.soundEnabled) {
            if (state == TelephonyManager.DATA_CONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        sound = ToneGenerator.TONE_DTMF_6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        sound = ToneGenerator.TONE_DTMF_3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        sound = ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        sound = ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE;
                        break;
                    default:
                        sound = 0;
                        break;
                }
            } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        sound = ToneGenerator.TONE_DTMF_4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        sound = ToneGenerator.TONE_DTMF_1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        sound = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        sound = ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE;
                        break;
                    default:
                        sound = 0;
                        break;
                }
            } else {
                sound = 0;
            }
        }
        // The toast is shown for every state change, with the sound value chosen above.
        tracker.showToast(dataConnString, sound);
        if (CellTracker.debugEnabled) {
            Log.i("onDataConnectionState", dataConnString);
        }
        // Leaving LTE resets the four LTE readings to defaultSignalValue(); entering LTE marks the
        // LTE signal known ahead of the next signal update.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            tracker.lteSignalStrength = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.defaultSignalValue();
        } else {
            tracker.lteSignalKnown = true;
        }
        if (CellTracker.cellWrite && tracker.cellStream != null) {
            tracker.writeCellRow(UpdateTrigger.DATA);
        }
        if (tracker.autoCenter) {
            tracker.centerMap(false);
        }
        tracker.updateEvdoLine();
        tracker.updateLteLine();
        tracker.updateLteSignalLine();
    }
}
