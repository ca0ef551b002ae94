package com.meltara.basis.util;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * In-process event bus: one MutableLiveData per channel name, created on first use and kept for
 * the life of the process.
 */
public class LiveDataBus {

    private static final Map<String, MutableLiveData<Object>> channels = new HashMap<>();

    /**
     * Synchronized so that two threads asking for a new key get one shared channel instead of each
     * creating its own.
     */
    public static synchronized MutableLiveData<Object> getInstance(String key) {
        MutableLiveData<Object> channel = channels.get(key);
        if (channel == null) {
            // An observer that joins after a post still receives the last value, as LiveData keeps
            // it.
            channel = new MutableLiveData<>();
            channels.put(key, channel);
        }
        return channel;
    }
}
