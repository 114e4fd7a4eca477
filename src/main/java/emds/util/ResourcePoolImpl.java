package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Pool of at most maxSize resources made by a factory for one key. Initial resources are made
 * eagerly, further ones on demand; when all are in use, acquiring waits for a release.
 */
public class ResourcePoolImpl<R, K> {
//****************************************************************************
  private int maxSize;
  private ResourceFactory<R, K> factory;
  private K key;
  private List<R> all = new ArrayList<R>();
  private Deque<R> idle = new ArrayDeque<R>();
  // resources made or being made
  private int size;
//****************************************************************************
  public ResourcePoolImpl(int maxSize, ResourceFactory<R, K> factory, K key) {
    this.maxSize = maxSize;
    this.factory = factory;
    this.key = key;
  }
//****************************************************************************
  public synchronized void initialize(int initialCount, K key) throws EpiBaseException {
    while (size < Math.min(initialCount, maxSize)) {
      R resource = factory.createResource(key, true);
      all.add(resource);
      idle.push(resource);
      size++;
    }
  }
//****************************************************************************
  /**
   * @return a free resource, or null if none became free within millis
   */
  public R acquireResource(long millis) throws EpiBaseException {
    long end = System.currentTimeMillis() + millis;
    synchronized (this) {
      while (idle.isEmpty() && size >= maxSize) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        try {
          wait(left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      if (!idle.isEmpty()) {
        return idle.pop();
      }
      // the place is reserved here, the resource is made outside the lock
      size++;
    }
    R resource = null;
    try {
      resource = factory.createResource(key, false);
      return resource;
    } finally {
      synchronized (this) {
        if (resource != null) {
          all.add(resource);
        } else {
          size--;
          notify();
        }
      }
    }
  }
//****************************************************************************
  public synchronized void releaseResource(R resource) {
    idle.push(resource);
    notify();
  }
//****************************************************************************
  public synchronized void close() {
    for (R resource : all) {
      factory.freeResource(resource);
    }
    all.clear();
    idle.clear();
    size = 0;
  }
//****************************************************************************
}
