/*
 * Holds one 2g and two 5g best-channel numbers with three channel-keyed maps of WifiData lists,
 * and flattens it all into one map through toMutableMap. The setters turn null into an empty map,
 * so the getters and copyList never see null.
 */
package com.meltara.flutter.plugins.model

class RecWifiInfo {

    var best2gChannel: Int = 0
    var best5gChannel1: Int = 0
    var best5gChannel2: Int = 0

    private var channel2gList: Map<Int, List<WifiData>> = mutableMapOf()

    private var channel5gList1: Map<Int, List<WifiData>> = mutableMapOf()

    private var channel5gList2: Map<Int, List<WifiData>> = mutableMapOf()

    fun get5gChannel2List(): Map<Int, List<WifiData>> = channel5gList2

    // A null list is stored as an empty map
    fun set5gChannel2List(channel5gList2: Map<Int, List<WifiData>>?) {
        this.channel5gList2 = channel5gList2 ?: mutableMapOf()
    }

    fun get2gChannelList(): Map<Int, List<WifiData>> = channel2gList

    fun set2gChannelList(channel2gList: Map<Int, List<WifiData>>?) {
        this.channel2gList = channel2gList ?: mutableMapOf()
    }

    fun get5gChannel1List(): Map<Int, List<WifiData>> = channel5gList1

    fun set5gChannel1List(wifi5gList: Map<Int, List<WifiData>>?) {
        channel5gList1 = wifi5gList ?: mutableMapOf()
    }

    /**
     * Builds a new map with the same channel keys, replacing each WifiData with the result of its
     * own toMutableMap; an empty source gives an empty map.
     */
    private fun copyList(source: Map<Int, List<WifiData>>): Map<Any, Any> {
        return mutableMapOf<Any, Any>().apply {
            source.forEach { (key, value) ->
                this[key] = value.map {
                    it.toMutableMap()
                }
            }
        }
    }

    /**
     * The three channel ints go in as they are, and each list map passes through copyList, so the
     * result holds no WifiData objects.
     */
    fun toMutableMap() = mutableMapOf<Any, Any>(
        "best2gChannel" to best2gChannel,
        "best5gChannel1" to best5gChannel1,
        "best5gChannel2" to best5gChannel2,
        "channel2gList" to copyList(channel2gList),
        "channel5gList1" to copyList(channel5gList1),
        "channel5gList2" to copyList(channel5gList2)
    )
}
