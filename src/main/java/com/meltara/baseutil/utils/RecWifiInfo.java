/*
 * Holds one preferred channel for 2.4G and two for 5G, each alongside a map from channel number to
 * the WifiData entries seen on it. The three channel ints are package-private and default to 0,
 * while the maps are reached through getters and setters. toMutableMap turns the whole object into
 * nested HashMaps built from each entry's own toMutableMap.
 */
package com.meltara.baseutil.utils;

import com.meltara.flutter.plugins.model.WifiData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecWifiInfo {
    // 2.4优选信道
    int best2gChannel = 0;
    // 5.8优选信道
    int best5gChannel1 = 0;
    /**
     * Second 5G preferred channel, reported alongside channel5gList2 in toMutableMap.
     */
    int best5gChannel2 = 0;

    /**
     * The fields start as empty maps, and each setter replaces a null argument with an empty map,
     * so toMutableMap can iterate all three maps without a null check.
     */
    private Map<Integer, List<WifiData>> channel2gList = new HashMap<>();
    private Map<Integer, List<WifiData>> channel5gList1 = new HashMap<>();
    private Map<Integer, List<WifiData>> channel5gList2 = new HashMap<>();

    public Map<Integer, List<WifiData>> get5gChannel2List() {
        return channel5gList2;
    }

    public void set5gChannel2List(Map<Integer, List<WifiData>> channel5gList2) {
        this.channel5gList2 = channel5gList2 == null ? new HashMap<>() : channel5gList2;
    }

    public Map<Integer, List<WifiData>> get2gChannelList() {
        return channel2gList;
    }

    public void set2gChannelList(Map<Integer, List<WifiData>> channel2gList) {
        this.channel2gList = channel2gList == null ? new HashMap<>() : channel2gList;
    }


    public Map<Integer, List<WifiData>> get5gChannel1List() {
        return channel5gList1;
    }


    public void set5gChannel1List(Map<Integer, List<WifiData>> wifi5gList) {
        this.channel5gList1 = wifi5gList == null ? new HashMap<>() : wifi5gList;
    }

    /**
     * Reads the fields when called and returns keys best2gChannel, best5gChannel1, best5gChannel2
     * and the three list maps, keeping channel numbers as keys and converting each list entry with
     * WifiData.toMutableMap. The maps are anonymous HashMap subclasses filled in instance
     * initializers, so the returned map and the nested maps each keep a reference to this
     * RecWifiInfo.
     */
    public HashMap<Object, Object> toMutableMap() {

        return new HashMap() {
            {
                put("best2gChannel", best2gChannel);
                put("best5gChannel1", best5gChannel1);
                put("best5gChannel2", best5gChannel2);
                // Each channel's list becomes a new ArrayList of converted maps; the source lists
                // are left untouched.
                put("channel2gList", new HashMap() {
                    {
                        for (Map.Entry<Integer, List<WifiData>> map : channel2gList.entrySet()) {
                            List<Map<Object, Object>> list = new ArrayList<>();
                            for (WifiData wifiData : map.getValue()) {
                                list.add(wifiData.toMutableMap());
                            }

                            put(map.getKey(), list);
                        }
                    }
                });
                put("channel5gList1", new HashMap() {
                    {
                        for (Map.Entry<Integer, List<WifiData>> map : channel5gList1.entrySet()) {
                            List<Map<Object, Object>> list = new ArrayList<>();
                            for (WifiData wifiData : map.getValue()) {
                                list.add(wifiData.toMutableMap());
                            }
                            put(map.getKey(), list);
                        }
                    }
                });
                put("channel5gList2", new HashMap() {
                    {
                        for (Map.Entry<Integer, List<WifiData>> map : channel5gList2.entrySet()) {
                            List<Map<Object, Object>> list = new ArrayList<>();
                            for (WifiData wifiData : map.getValue()) {
                                list.add(wifiData.toMutableMap());
                            }
                            put(map.getKey(), list);
                        }
                    }
                });
            }
        };


    }
}
