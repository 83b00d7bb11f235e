package com.netease.mpay.widget;

import java.util.HashMap;

/**
 * Hands out ids for callbacks so they can travel through intents. Ids start at 0; a negative id
 * stands for no callback.
 */
public class CallbackRegistry<T> {
    private final HashMap<Long, T> callbacks = new HashMap<Long, T>();
    private long nextId = 0;

    public synchronized long register(T callback) {
        long id = nextId++;
        callbacks.put(id, callback);
        return id;
    }

    /**
     * Null for an unknown or removed id.
     */
    public synchronized T get(long id) {
        return callbacks.get(id);
    }

    public synchronized void remove(long id) {
        callbacks.remove(id);
    }
}
