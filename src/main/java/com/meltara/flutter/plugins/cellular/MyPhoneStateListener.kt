/*
 * Tracks telephony state for one SIM slot described by slotInfo and pushes each update into it.
 * The constructor binds the listener to the slot's subscription id, registers for call, service,
 * cell location and signal callbacks, and resets dbm, cid and lac; dispose stops those callbacks.
 * Each callback writes into slotInfo or slotInfo.slot.cell, then calls slotInfo.onChange with its
 * own code: 1 for signal, 2 for service state, 3 for cell location, 4 for call state.
 */
package com.meltara.flutter.plugins.cellular

import android.content.Context
import android.os.Build
import android.telephony.CellLocation
import android.telephony.CellSignalStrengthNr
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation

import com.blankj.utilcode.util.NetworkUtils
import com.meltara.flutter.plugins.utils.Utils

import java.util.Locale

class MyPhoneStateListener(private val slotInfo: SlotInfo, private val context: Context) :
    PhoneStateListener() {
    /**
     * A reading of 100 or more is clamped on read and stored back, so a stored 120 is returned as
     * -50 and stays -50.
     */
    var dbm = com.meltara.flutter.plugins.utils.PhoneStateListener.INVALID
        get() {
            if (field >= 100) {
                field = -50
            }
            return field
        }
    var cid: Int = 0
    var lac: Int = 0

    init {
        // Writes slotInfo.subId into every field declared on the platform PhoneStateListener whose
        // name contains "subid" in any case, before listen runs, so the registration carries this
        // slot's id.
        for (f in PhoneStateListener::class.java.declaredFields) {
            val name = f.name.lowercase(Locale.ROOT)
            if (name.contains("subid")) {
                try {
                    f[this] = slotInfo.subId
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            }
        }
        // tell system service about our new listener.
        try {
            val tm = TeleMgrUtil.getService(context)
            tm.listen(
                this,
                LISTEN_CALL_STATE or LISTEN_SERVICE_STATE or LISTEN_CELL_LOCATION or LISTEN_SIGNAL_STRENGTHS
            )
        } catch (e: SecurityException) {
            // If listen throws SecurityException, the object is still built but is not registered,
            // so no callbacks arrive.
            e.printStackTrace()
        }
        dbm = com.meltara.flutter.plugins.utils.PhoneStateListener.INVALID
        cid = 0xFFFF
        lac = 0xFFFF
    }


    override fun onCallStateChanged(state: Int, ignored: String?) {
        slotInfo.onChange(4)
    }

    override fun onCellLocationChanged(location: CellLocation?) {
        super.onCellLocationChanged(location)
        // Each location change puts a new Cell in place; setCellLocation fills it, and later
        // signal updates write into the same object.
        slotInfo.slot.cell = Cell()
        slotInfo.setCellLocation(location, slotInfo.slot.cell)
        if (location is GsmCellLocation) {
            // When Utils.networkType() is below 4, cid keeps its low 16 bits (0x1234ABCD gives
            // 0xABCD); otherwise cid % 256 keeps the last byte of a non-negative id (0xCD).
            cid =
                if (Utils.networkType() < 4) location.cid and 0xffff else location.cid % 256
            lac = location.lac
        } else if (location is CdmaCellLocation) {
            cid = location.baseStationId
            lac = location.systemId
        }
        slotInfo.onChange(3)
    }

    override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
        super.onDataConnectionStateChanged(state, networkType)
    }

    override fun onServiceStateChanged(serviceState: ServiceState) {
        super.onServiceStateChanged(serviceState)
        slotInfo.servieState = serviceState
        slotInfo.onChange(2)
    }

    override fun onSignalStrengthsChanged(sStrength: SignalStrength) {
        super.onSignalStrengthsChanged(sStrength)
        slotInfo.setSignal(sStrength, slotInfo.slot.cell)
        var rawDbm = com.meltara.flutter.plugins.utils.PhoneStateListener.INVALID
        try {
            val method = SignalStrength::class.java.getDeclaredMethod("getDbm")
            method.isAccessible = true
            // The value from the reflected getDbm is used first; a failure or INVALID falls
            // through to the per-network fallbacks below.
            rawDbm = method.invoke(sStrength) as Int
            dbm = rawDbm
        } catch (e: Exception) {
        }
        if (rawDbm == com.meltara.flutter.plugins.utils.PhoneStateListener.INVALID) {
            // For type 5 on API 29 or later, the first NR reading supplies dbm. An empty list or
            // an older API leaves dbm unchanged.
            if (Utils.networkType() == 5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cellSignalStrengths =
                        sStrength.getCellSignalStrengths(
                            CellSignalStrengthNr::class.java
                        )
                    if (cellSignalStrengths.isNotEmpty()) {
                        val css = cellSignalStrengths[0]
                        dbm = css.dbm
                    }
                }
            } else if (Utils.networkType() == 4) {
                try {
                    // For type 4, dbm comes from the private mLteRsrp field by reflection; a
                    // failure leaves the previous value.
                    val lteRSRP = SignalStrength::class.java.getDeclaredField("mLteRsrp")
                    lteRSRP.isAccessible = true
                    dbm = lteRSRP.getInt(sStrength)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                sStrength.cdmaDbm
            } else {
                if (sStrength.isGsm) {
                    val asu = sStrength.gsmSignalStrength
                    // Converts GSM ASU to dBm: asu 20 gives 20 * 2 - 113 = -73, and 99 or above
                    // gives -133.
                    dbm = if (asu < 99) asu * 2 - 113 else -133
                } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_2G) {
                    val cdmaDbm = sStrength.cdmaDbm
                    // CDMA and EVDO readings are used as they are below 99; otherwise dbm is -133.
                    dbm = if (cdmaDbm < 99) cdmaDbm else -133
                } else {
                    val evdoDbm = sStrength.evdoDbm
                    dbm = if (evdoDbm < 99) evdoDbm else -133
                }
            }
        }
        slotInfo.onChange(1)
    }


    fun dispose() {
        //取消注册
        val tm = TeleMgrUtil.getService(context)
        // Unregisters from the same service used in init, which ends all four kinds of callback.
        tm.listen(this, PhoneStateListener.LISTEN_NONE)
    }

}
