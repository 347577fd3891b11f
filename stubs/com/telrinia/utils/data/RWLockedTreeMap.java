// Stand-in for the outside utility library's RWLockedTreeMap, which no registry serves: only the members CSL calls.
package com.telrinia.utils.data;

import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A TreeMap guarded by a read-write lock.
 */
public class RWLockedTreeMap<K, V> {
    private final TreeMap<K, V> map = new TreeMap<K, V>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public V put(K key, V value) {
        lock.writeLock().lock();
        try {
            return map.put(key, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public V safeGet(K key) {
        lock.readLock().lock();
        try {
            return map.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }
}
