/*
 * A mutable Map.Entry whose key and value are replaced together by setEntry, so one instance can
 * be reused for successive pairs.
 */
package app.storage;

import java.util.Map;

public class KeyValueEntry<K,V> implements Map.Entry<K,V> {
    private K key;
    private V value;

    public void setEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        // Returns the previous value, as Map.Entry requires.
        V old = this.value;
        this.value = value;
        return old;
    }

    public String toString() {
        return "[" + key + ":" + value +"]";
    }
}
