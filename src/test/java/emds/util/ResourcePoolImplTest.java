/*
 * Tests ResourcePoolImpl with a factory that records every resource made and freed. One test grows
 * the pool to two resources, sees a further acquire time out with null, and checks that close
 * frees everything made. The other test has a thread wait on a full pool until a release wakes it.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ResourcePoolImplTest {

  // makes numbered resources and records which were made at initialisation and which were freed
  static class Factory implements ResourceFactory<String, String> {
    /**
     * Both lists are written from pool calls and, in the second test, from the waiter thread, so
     * the methods are synchronized.
     */
    List<String> made = new ArrayList<>(), freed = new ArrayList<>();

    public synchronized String createResource(String key, boolean isInit) {
      // A name is the key plus the count made so far, for example m0-init for the one made by
      // initialize and then m1.
      String r = key + made.size() + (isInit ? "-init" : "");
      made.add(r);
      return r;
    }

    public synchronized void freeResource(String r) {
      freed.add(r);
    }
  }

  @Test
  void growsLazilyToMaximumThenTimesOutAndCloseFreesAll() throws Exception {
    Factory f = new Factory();
    ResourcePoolImpl<String, String> pool = new ResourcePoolImpl<>(2, f, "m");
    pool.initialize(1, "m");
    assertEquals(List.of("m0-init"), f.made);
    assertEquals("m0-init", pool.acquireResource(10));
    assertEquals("m1", pool.acquireResource(10));
    long start = System.currentTimeMillis();
    // With both resources taken, the call waits about its timeout of 100 and then gives null
    // without making a third resource.
    assertNull(pool.acquireResource(100));
    assertTrue(System.currentTimeMillis() - start >= 90);
    assertEquals(2, f.made.size());
    pool.close();
    assertEquals(f.made, f.freed);
  }

  @Test
  void releaseWakesWaiter() throws Exception {
    Factory f = new Factory();
    ResourcePoolImpl<String, String> pool = new ResourcePoolImpl<>(1, f, "m");
    String r = pool.acquireResource(10);
    AtomicReference<String> got = new AtomicReference<>();
    Thread waiter = new Thread(() -> {
      try {
        got.set(pool.acquireResource(5000));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    waiter.start();
    // Polls until the waiter is in a timed wait inside acquireResource, so the release below
    // happens while it is blocked.
    while (waiter.getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(5);
    }
    pool.releaseResource(r);
    waiter.join(2000);
    assertEquals(r, got.get());
    // The waiter received the released resource, and no new one was made.
    assertEquals(1, f.made.size());
  }
}
