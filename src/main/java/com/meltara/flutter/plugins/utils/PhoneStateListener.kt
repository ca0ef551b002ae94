/*
 * Tracks the radio state of one SIM slot. The listener registers itself with TelephonyManager when
 * constructed, then keeps the latest signal level in dBm, cell id and area code as the framework
 * calls back. After each signal or location update it passes itself to onChange. The signal level
 * comes from a hidden getDbm method when possible, with fallbacks chosen by network type. dispose
 * must be called to unregister it.
 */
package com.meltara.flutter.plugins.utils

import android.content.Context
import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellLocation
import android.telephony.CellSignalStrengthNr
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.meltara.flutter.plugins.cellular.SubMgrUtil

class PhoneStateListener(var context: Context,
                         var cardIndex: Int = 0,
                         var onChange: (PhoneStateListener) -> Unit = {}) : android.telephony.PhoneStateListener() {
    var cellLocation: CellLocation? = null
    var serviceState: ServiceState? = null
    var signalStrength: SignalStrength? = null
    var cid: Int
    var lac: Int
    var dbm: Int
        // values of 100 and above are replaced by -50
        get() {
            if (field >= 100) field = -50
            return field
        }

    init {
        // Any slot index above zero is clamped to 1. The subscription id for that slot, or -1 when
        // SubMgrUtil has none, is written by reflection into the base class's private mSubId
        // field. Reflection errors are ignored and leave that field unchanged.
        if (cardIndex > 0) {
            cardIndex = 1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    val mSubId: Int =
                        (SubMgrUtil.subIds(cardIndex)?.getOrNull(0) ?: -1)
                    if (mSubId != Int.MAX_VALUE) {
                        val mSubIdField = android.telephony.PhoneStateListener::class.java.getDeclaredField("mSubId")
                        mSubIdField.isAccessible = true
                        mSubIdField.set(this, mSubId)
                    }
                } catch (e: Exception) {
                }
            }
        }

        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).apply {
            // Of the events requested here, only the signal, cell location and service state
            // callbacks are overridden in this class.
            this.listen(
                this@PhoneStateListener,
                LISTEN_SIGNAL_STRENGTHS or LISTEN_DATA_CONNECTION_STATE or LISTEN_CALL_STATE or LISTEN_SERVICE_STATE or LISTEN_CELL_LOCATION
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val cellInfoList = allCellInfo
                if (null != cellInfoList) {
                    for (cellInfo in cellInfoList) {
                        if (cellInfo is CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            cellInfo.apply {
                                dbm = cellSignalStrength.rsrp
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoNr) {
                            cellInfo.apply {
                                dbm = cellSignalStrength.dbm
                            }
                        }
                        if (cellInfo is CellInfoGsm) {
                            cellInfo.apply {
                                dbm = cellSignalStrength.dbm
                            }
                        }
                        if (cellInfo is CellInfoCdma) {
                            cellInfo.apply {
                                dbm = cellSignalStrength.dbm
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo is CellInfoWcdma) {
                            cellInfo.apply {
                                dbm = cellSignalStrength.dbm
                            }
                        }
                    }
                }
            }
        }

        // Until the callbacks deliver values, dbm holds INVALID (read back as -50), and cid and
        // lac hold 65535.
        dbm = INVALID
        cid = 65535
        lac = 65535
    }

    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
        super.onSignalStrengthsChanged(signalStrength)
        this.signalStrength = signalStrength
        // rawDbm stays INVALID when getDbm is missing or throws, and only that case reaches the
        // fallbacks below.
        var rawDbm = INVALID
        try {
            val m = SignalStrength::class.java.getDeclaredMethod("getDbm")
            m.isAccessible = true
            rawDbm = m.invoke(signalStrength) as Int
            dbm = rawDbm
        } catch (e: Exception) {
        }


        if (rawDbm == INVALID) {
            // The fallback depends on Utils.networkType(): 5 takes the first NR strength on API 29
            // and later, 4 reads the private mLteRsrp field, and any other value uses the legacy
            // GSM, CDMA or EVDO readings.
            if (Utils.networkType() == 5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cellSignalStrengthNrList =
                        signalStrength.getCellSignalStrengths(CellSignalStrengthNr::class.java)

                    if (cellSignalStrengthNrList.isNotEmpty())
                        dbm = cellSignalStrengthNrList[0].dbm

                }
            } else if (Utils.networkType() == 4) {
                try {
                    val f = SignalStrength::class.java.getDeclaredField("mLteRsrp")
                    f.isAccessible = true
                    dbm = f.getInt(signalStrength)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                signalStrength.cdmaDbm

            } else {
                if (signalStrength.isGsm) {
                    var gsmDbm: Int = signalStrength.gsmSignalStrength
                    // Converts GSM ASU to dBm. ASU 20 gives 20*2-113 = -73, while 99 and above
                    // give -133.
                    dbm = if ((gsmDbm < 99)) gsmDbm * 2 - 113 else -133
                } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_2G) {
                    dbm = signalStrength.cdmaDbm.let {
                        if (it < 99) it else -133
                    }
                } else {
                    dbm = signalStrength.evdoDbm.let {
                        if (it < 99) it else -133
                    }
                }
            }

        }

        onChange.invoke(this)
    }


    override fun onCellLocationChanged(location: CellLocation?) {
        super.onCellLocationChanged(location)

        this.cellLocation = location

        when (location) {
            is GsmCellLocation -> {
                // Below network type 4, cid keeps the low 16 bits, so 0x0001ABCD gives 0xABCD.
                // Otherwise cid % 256 keeps the low byte of a non-negative id, so 300 gives 44.
                if (Utils.networkType() < 4) {
                    cid = location.cid and 0xffff
                } else {
                    cid = location.cid % 256
                }

                lac = location.lac
                LogUtils.d("onCellLocationChanged ${(location.cid and 0xffff)} ${(location.cid % 256)} $lac ${location.psc}")
            }
            is CdmaCellLocation -> {
                // For CDMA, the base station id and the system id go into cid and lac. Other
                // location types, including null, leave both unchanged but still trigger onChange.
                cid = location.baseStationId
                lac = location.systemId
            }
        }

        onChange.invoke(this)
    }

    override fun onServiceStateChanged(serviceState: ServiceState?) {
        super.onServiceStateChanged(serviceState)
        // Only stored; onChange is not called for service state.
        this.serviceState = serviceState
    }

    fun dispose() {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.apply {
            this.listen(this@PhoneStateListener, LISTEN_NONE)
        }
    }

    companion object {
        /**
         * All instances share this sentinel; the callbacks store it in dbm when no reading is
         * available.
         */
        var INVALID = Integer.MAX_VALUE
    }
}
