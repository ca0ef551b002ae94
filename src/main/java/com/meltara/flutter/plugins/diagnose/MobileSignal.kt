package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.meltara.flutter.plugins.utils.PhoneStateListener

class MobileSignal(context: Context) : BaseDiagnose(context) {

    var dbm = PhoneStateListener.INVALID


    override fun run() {
        super.run()
        // A reading may come through the callback or already be set right after construction.
        // Either way setResult is called and the listener is disposed. A change before any signal
        // reading (the cell location comes first) is not one.
        var reported = false
        PhoneStateListener(context, onChange = {
            if (it.signalStrength == null) return@PhoneStateListener
            dbm = it.dbm
            reported = true
            setResult(dbm, it)
            it.dispose()
        }).also {
            if (!reported && dbm != PhoneStateListener.INVALID)
                setResult(dbm, it)
        }
    }


    private fun setResult(dbm: Int, phoneState: PhoneStateListener){
        // p1 is the threshold in dBm, so a reading at or below it counts as poor (2). For example,
        // -105 with the default -100 gives 2.
        if(dbm <= param("p1", -100)){
            end(2,"$dbm dBm 差")
        }else{
            end(1,"$dbm dBm 优")
        }
        phoneState.dispose()
    }


    override fun key() = KEY

    companion object{

        /**
         * 信号强度
         * */
        const val KEY = 3
    }

    override fun formatMsg(msg: String): String {
        // Replaces "#A" in the configured title with the current dBm value.
        return msg.replace("#A", dbm.toString())
    }

}
