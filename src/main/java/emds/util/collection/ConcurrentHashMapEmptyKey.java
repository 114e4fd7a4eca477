/*
 * Lets a ConcurrentHashMap, which rejects null keys, take a null key by mapping it to a private
 * sentinel on the way in and back to null when entries are read through entrySet. Lookups, puts
 * and removals are delegated directly; other AbstractMap operations use the entry-set view.
 */
package emds.util.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map that also takes the null ("empty") key, kept under a private stand-in object.
 */
public class ConcurrentHashMapEmptyKey<K, V> extends AbstractMap<K, V> {
//****************************************************************************
  private static final Object EMPTY_KEY = new Object();
  private Map<Object, V> map = new ConcurrentHashMap<Object, V>();
//****************************************************************************
  private static Object wrap(Object key) {
    // No caller key can equal this fresh private object, so get(null) and put(null, v) reach the
    // same entry.
    return key == null ? EMPTY_KEY : key;
  }
//****************************************************************************
  public V get(Object key) {
    return map.get(wrap(key));
  }

  public V put(K key, V value) {
    // A null value still throws NullPointerException from the backing map.
    return map.put(wrap(key), value);
  }

  public V remove(Object key) {
    return map.remove(wrap(key));
  }

  public boolean containsKey(Object key) {
    return map.containsKey(wrap(key));
  }

  public int size() {
    return map.size();
  }
//****************************************************************************
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<Entry<K, V>>() {
      public int size() {
        return map.size();
      }

      public Iterator<Entry<K, V>> iterator() {
        final Iterator<Entry<Object, V>> it = map.entrySet().iterator();
        return new Iterator<Entry<K, V>>() {
          public boolean hasNext() {
            return it.hasNext();
          }

          @SuppressWarnings("unchecked")
          public Entry<K, V> next() {
            Entry<Object, V> entry = it.next();
            // Identity is enough, since only this class holds EMPTY_KEY.
            K key = entry.getKey() == EMPTY_KEY ? null : (K)entry.getKey();
            // Entries are detached copies, so their setValue does not reach the map.
            return new SimpleEntry<K, V>(key, entry.getValue());
          }

          public void remove() {
            it.remove();
          }
        };
      }
    };
  }
//****************************************************************************
}
