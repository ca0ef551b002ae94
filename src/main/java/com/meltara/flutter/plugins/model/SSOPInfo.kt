/*
 * Gson model: the top-level object carries an error code and one Data object, and each Data
 * property takes its value from the JSON key named in its @SerializedName, for example "c_down"
 * into cDown. Every constructor parameter has a default, so keys missing from the JSON keep their
 * empty strings, zeros, false or null.
 */
package com.meltara.flutter.plugins.model

import com.google.gson.annotations.SerializedName

data class SSOPInfo(
    @SerializedName("data")
    var data: Data = Data(),
    @SerializedName("errcode")
    var errcode: String = ""
) {
    /**
     * Holds the payload fields. Its databind property is another Data of the same shape, so nested
     * payloads can be read one level at a time, and databind stays null when the JSON has no
     * "databind" key.
     */
    data class Data(
        @SerializedName("c_down")
        var cDown: Int = 0,
        @SerializedName("con_down")
        var conDown: Int = 0,
        @SerializedName("dist")
        var dist: String = "",
        @SerializedName("dist_code")
        var distCode: String = "",
        @SerializedName("e_time")
        var eTime: String = "",
        @SerializedName("first_order")
        var firstOrder: String = "",

        @SerializedName("exp_date_last")
        var expDateLast: String = "",
        @SerializedName("has_order")
        var hasOrder: Boolean = false,
        @SerializedName("ip")
        var ip: String = "",
        @SerializedName("isAutoPay")
        var isAutoPay: Boolean = false,
        @SerializedName("isp")
        var isp: String = "",
        @SerializedName("isp_code")
        var ispCode: Int = 0,
        @SerializedName("istrail")
        var istrail: Boolean = false,
        @SerializedName("lan")
        var lan: String = "",
        @SerializedName("m_down")
        var mDown: Int = 0,
        @SerializedName("nextPayDate")
        var nextPayDate: String = "",
        @SerializedName("order_end")
        var orderEnd: String = "",
        @SerializedName("pid")
        var pid: String = "",
        @SerializedName("port")
        var port: String = "",
        @SerializedName("s_time")
        var sTime: String = "",
        @SerializedName("srv_now")
        var srvNow: String = "",
        @SerializedName("status")
        var status: String = "",
        @SerializedName("trail")
        var trail: Boolean = false,

        @SerializedName("databind")
        var databind: Data? = null

    )


}
