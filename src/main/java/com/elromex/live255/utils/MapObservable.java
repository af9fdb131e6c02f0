/*
 * Keeps a key-value map and notifies registered observers whenever an entry is added or removed or
 * the map is cleared. put and remove change the map first and then dispatch an Event carrying the
 * type, key and, for additions, the value. Observers are called synchronously in registration
 * order on the calling thread.
 */
package com.elromex.live255.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapObservable<K, V> {

    private ArrayList<Observer> mObservers = new ArrayList<Observer>();

    private Map<K, V> mMap = new HashMap<K, V>();

    /**
     * Never overwrites: an existing key keeps its old value, no event fires, and false is
     * returned.
     */
    public boolean put(K key, V value) {
        boolean modified = !mMap.containsKey(key);
        if (modified) {
            mMap.put(key, value);
            dispatchEvent(new Event(Type.ADD, key, value));
        }
        return modified;
    }

    public boolean remove(K key) {
        boolean modified = mMap.containsKey(key);
        if (modified) {
            mMap.remove(key);
            dispatchEvent(new Event(Type.REMOVE, key));
        }
        return modified;
    }

    public void clear() {
        // CLEAR is dispatched even when the map was already empty; its event has a null key and
        // value.
        mMap.clear();
        dispatchEvent(new Event(Type.CLEAR, null));
    }

    /**
     * Returns the live backing map, so changes made through it bypass the events.
     */
    public Map<K, V> getMap() {
        return mMap;
    }

    public boolean containsKey(K key) {
        return mMap.containsKey(key);
    }

    public enum Type {

        ADD, REMOVE, CLEAR,
    }

    public abstract static class Observer {

        abstract public void onEvent(final Event e);
    }

    public static class Event {

        private Type type;

        private Object key;

        private Object value;

        /**
         * Used for REMOVE and CLEAR, so getValue() returns null for those events.
         */
        public Event(Type type, Object key) {
            this(type, key, null);
        }

        public Event(Type type, Object key, Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }

    public void dispatchEvent(final Event event) {
        for (Observer observer : mObservers) {
            observer.onEvent(event);
        }
    }

    /**
     * The same observer may be added twice, and it is then notified twice per event.
     */
    public void registerObserver(Observer observer) {
        mObservers.add(observer);
    }
}
