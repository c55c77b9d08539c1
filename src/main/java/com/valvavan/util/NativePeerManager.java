/*
 * Releases native peers once their owning Java objects become unreachable. register pairs a
 * PhantomReference to the owner, enqueued on a shared ReferenceQueue, with the peer in an identity
 * map. A background thread started by getInstance blocks on that queue, removes the matching entry
 * and calls release. unregister drops a peer's entry, so collecting its owner no longer triggers a
 * release. The map is guarded by its own monitor, while thread start and stop use the manager's
 * monitor.
 */
package com.valvavan.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class NativePeerManager {
  private static NativePeerManager instance;

  /**
   * Every PhantomReference created by register is queued here when its owner becomes phantom
   * reachable.
   */
  private ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
  private Thread releaserThread;
  /**
   * Keying by the reference object keeps each PhantomReference strongly reachable, which it must
   * be to get enqueued. An identity map matches the object that the queue hands back.
   */
  private IdentityHashMap<PhantomReference<Object>, NativePeer> peers;

  public static synchronized NativePeerManager getInstance() {
    if (instance == null) {
      instance = new NativePeerManager();
      instance.startReleaser();
    }
    return instance;
  }

  private NativePeerManager() {
    peers = new IdentityHashMap<PhantomReference<Object>, NativePeer>(5000);
  }

  /**
   * A null owner or peer is ignored. Each call creates a new reference, so every registration is
   * its own entry, even for the same owner.
   */
  public void register(Object obj, NativePeer peer) {
    if (obj != null && peer != null) {
      PhantomReference ref = new PhantomReference(obj, referenceQueue);

      synchronized (peers) {
        NativePeer oldPeer = peers.put(ref, peer);
        if (oldPeer != null) {
          UpLog.logError(this, "******************** this should never happen !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
      }
    }
  }

  /**
   * Scans linearly for the first entry whose peer is identical, and obj is not used. If that
   * reference is still enqueued later, the releaser finds no entry and only logs.
   */
  public void unregister(Object obj, NativePeer peer) {
    synchronized (peers) {
      Set<Map.Entry<PhantomReference<Object>, NativePeer>> entrySet = peers.entrySet();
      PhantomReference<Object> ref = null;

      for (Map.Entry<PhantomReference<Object>, NativePeer> entry : entrySet) {
        if (entry.getValue() == peer) {
          ref = entry.getKey();
          break;
        }
      }

      if (ref != null) {
        peers.remove(ref);
      }
    }
  }

  /**
   * Returns the live map; the releaser thread modifies it under its monitor, so iteration needs
   * synchronized(peers).
   */
  public IdentityHashMap<PhantomReference<Object>, NativePeer> getPeers() {
    return peers;
  }

  /**
   * getInstance calls this once. A second call while running only logs.
   */
  public synchronized void startReleaser() {
    if (releaserThread == null) {
      releaserThread = new Thread(
          new Releaser(),
          "Examplecorp Native Peer Releaser"
      );
      releaserThread.start();
    } else {
      UpLog.logInfo("Releaser already started");
    }
  }

  /**
   * The interrupt wakes the thread from referenceQueue.remove with InterruptedException, which
   * ends its loop. Clearing the field lets a later startReleaser create a new thread.
   */
  public synchronized void stopReleaser() {
    if (releaserThread != null) {
      releaserThread.interrupt();
      releaserThread = null;
    }
  }

  private class Releaser implements Runnable {
    public void run() {
      while (true) {
        try {
          // Blocks until some registered owner has been collected.
          Reference<? extends Object> ref = referenceQueue.remove();
          NativePeer peer;
          synchronized (peers) {
            // The queue returns the same reference object used as the key, so the identity lookup
            // finds the entry unless unregister already removed it.
            peer = peers.remove(ref);
          }
          if (peer != null) {
            // release runs on the releaser thread without the peers lock held.
            peer.release();
          } else {
            UpLog.logInfo("No peer found for reference, perhaps its been released manually: " + ref);
          }
        } catch (InterruptedException x) {
          break;
        }
      }
    }
  }
}
