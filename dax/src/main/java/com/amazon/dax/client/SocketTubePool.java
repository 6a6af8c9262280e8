package com.amazon.dax.client;

import com.amazon.dax.bits.LazyClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Default implementation of TubePool.
 */
public class SocketTubePool implements TubePool {

	/**
	 * Idle tubes form a singly linked stack through mNextTube headed by mHeadTube; mLastActiveTube
	 * marks the deepest tube taken since the last reap, and mActiveOffset is its distance from the
	 * head.
	 */
	private static final Log LOG = LogFactory.getLog(SocketTubePool.class);

	private static final long DEFAULT_TIMEOUT_NS = TimeUnit.MILLISECONDS.toNanos(1000);
	private static final long LOG_INTERVAL_NS = TimeUnit.SECONDS.toNanos(1);
	private static final int DEFAULT_MIN_IDLE_SIZE = 1;

	private final DaxConnectorBase mConnector;

	@SuppressWarnings("JdkObsolete")
	private final InetSocketAddress mSockAddr;
	private final int mConnectTimeoutMs;
	private final long mTimeoutNanos;

	private final Lock mLock = new ReentrantLock();
	private final Condition mAvail = mLock.newCondition();

	private final LazyClock mClock;

	private final int mMinIdleSize;

	protected ClientTube mHeadTube;
	protected ClientTube mLastActiveTube;
	protected SessionVersion mSession;

	private boolean mClosed;
	private int mIdleSize;
	private int mActiveOffset;
	private int mWaiters;

	private Throwable mLastConnectError;
	/**
	 * Starts in the past so the first connect error is logged immediately.
	 */
	private long mNextLogTime = System.nanoTime() - LOG_INTERVAL_NS - 1;

	/**
     * Create a SocketTubePool instance.
	 *
     * @param hostname, hostname
     * @param port, port number
     */
    public SocketTubePool(String hostname, int port, String userAgent) {
    	this(new InetSocketAddress(hostname, port), userAgent);
    }

	/**
     * Create a SocketTubePool instance.
	 *
     * @param hostname, hostname
     * @param port, port number
     */
    public SocketTubePool(String hostname, int port, DaxConnectorBase connector) {
    	this(new InetSocketAddress(hostname, port), SessionVersion.create(), connector, null);
    }

    /**
     * Create a SocketTubePool instance.
     *
     * @param sockAddr
     * @param userAgent
     */
    @SuppressWarnings("JdkObsolete")
	public SocketTubePool(InetSocketAddress sockAddr, String userAgent) {
    	this(sockAddr, SessionVersion.create(), new DaxConnector(new Connector(2000), 60000, 100, userAgent), null);
    }

	/**
     * Create a SocketTubePool instance.
	 *
     * @param hostname, hostname
     * @param port, port number
	 * @param userAgent, the user agent string used for connections from this pool
	 * @param tubeTtlMs, the longest a tube in this pool can be idle before it gets reaped
	 */
    public SocketTubePool(String hostname, int port, String userAgent, long tubeTtlMs) {
        this(new InetSocketAddress(hostname, port), userAgent, LazyClock.instance(), tubeTtlMs);
    }

    /**
     * Create a SocketTubePool instance.
     *
     * @param sockAddr, socket address
	 * @param userAgent, the user agent string used for connections from this pool
     */
    @SuppressWarnings("JdkObsolete")
	public SocketTubePool(InetSocketAddress sockAddr, String userAgent, LazyClock clock, long tubeTtlMs) {
    	this(sockAddr, SessionVersion.create(),
    		new DaxConnector(new Connector(2000), 60000, 100, userAgent, clock, tubeTtlMs), null, clock);
    }

	/**
     * Create a SocketTubePool instance.
	 *
     * @param hostname, hostname
     * @param port, port number
	 * @param userAgent, the user agent string used for connections from this pool
	 * @param tubeTtlMs, the longest a tube in this pool can be idle before it gets reaped
	 */
    public SocketTubePool(String hostname, int port, String userAgent, long tubeTtlMs, DaxConnectorBase daxConnector) {
        this(new InetSocketAddress(hostname, port), userAgent, LazyClock.instance(), tubeTtlMs, daxConnector);
    }

    /**
     * Create a SocketTubePool instance.
     *
     * @param sockAddr, socket address
	 * @param userAgent, the user agent string used for connections from this pool
     */
    @SuppressWarnings("JdkObsolete")
	public SocketTubePool(InetSocketAddress sockAddr, String userAgent, LazyClock clock, long tubeTtlMs,
			DaxConnectorBase daxConnector) {
    	this(sockAddr, SessionVersion.create(), daxConnector, null, clock);
    }

    @SuppressWarnings("JdkObsolete")
	public SocketTubePool(InetSocketAddress sockAddr, SessionVersion session,
    		DaxConnector connector, ClientTube tube) {
    	this(sockAddr, session, connector, tube, LazyClock.instance());
    }

    public SocketTubePool(InetSocketAddress sockAddr, SessionVersion session,
    		DaxConnectorBase connector, ClientTube tube) {
    	this(sockAddr, session, connector, tube, LazyClock.instance());
    }

    public SocketTubePool(InetSocketAddress sockAddr, SessionVersion session,
    		DaxConnectorBase connector, ClientTube tube, LazyClock clock) {
    	this(sockAddr, session, connector, tube, -1, clock, DEFAULT_MIN_IDLE_SIZE);
    }

    @SuppressWarnings("JdkObsolete")
	public SocketTubePool(InetSocketAddress sockAddr,
    		SessionVersion session, DaxConnectorBase connector, ClientTube tube, int timeoutMs) {
    	this(sockAddr, session, connector, tube, timeoutMs, LazyClock.instance(), DEFAULT_MIN_IDLE_SIZE);
    }

	@SuppressWarnings("JdkObsolete")
	public SocketTubePool(InetSocketAddress sockAddr,
		SessionVersion session, DaxConnectorBase connector, ClientTube tube, int timeoutMs, int minIdleSize) {
		this(sockAddr, session, connector, tube, timeoutMs, LazyClock.instance(), minIdleSize);
	}

    @SuppressWarnings("JdkObsolete")
	public SocketTubePool(InetSocketAddress sockAddr,
    		SessionVersion session, DaxConnectorBase connector, ClientTube tube, int timeoutMs, LazyClock clock,
			int minIdleSize) {
		mSockAddr = sockAddr;
		mSession = session;
		mConnector = connector;
		mConnectTimeoutMs = timeoutMs;
		// A non-positive connect timeout falls back to 1000 ms for the wait in alloc, while the
		// raw value is still passed to the connector.
		mTimeoutNanos = mConnectTimeoutMs <= 0 ? DEFAULT_TIMEOUT_NS :
				TimeUnit.MILLISECONDS.toNanos(mConnectTimeoutMs);
		mMinIdleSize = minIdleSize <= 0 ? DEFAULT_MIN_IDLE_SIZE : minIdleSize;
		mIdleSize = 0;
		mHeadTube = tube;
		if (tube != null) {
			mLastActiveTube = tube;
			mIdleSize = 1;
		}
		mActiveOffset = 0;
		mClock = (clock != null) ? clock: LazyClock.instance();
	}

	@Override
	public ClientTube alloc() throws IOException {
		Future<?> job = null;
		ClientTube tube = null;
		SessionVersion session = null;

		// Where we are in timeout count down.
		long nanos = mTimeoutNanos;

		boolean waiting = false;

		// Lock held while we update mWaiters count.
		mLock.lock();
		try {
			for (;;) {
				// Get and short-circuit if there is a tube available.
				tube = tryTakeHeadTube();
				if (tube != null) {
					return tube;
				}

				if (nanos <= 0) {
					// No idle tubes, fail if we are out of time.
					Throwable lce = mLastConnectError;
					IOException e = new ConnectException("Timeout waiting for an available tube. Endpoint : " +
							mSockAddr.toString());
					if (lce != null) {
						e.initCause(lce);
					}
					throw e;
				}

				// Only one connect job is kept in flight per caller; a finished job allows a new
				// attempt while time remains.
				if (job == null || job.isDone()) {
					if (!waiting && mClosed) {
						// When closed, increment mWaiters so the "last" waiter knows it needs to close the tube.
						mWaiters++;
						waiting = true;
					}

					// No active connect job, start one.
					session = mSession;
					// The lock is released around connect because the connector's callback
					// reenters recycle or setLastError, which take the same lock.
					mLock.unlock();
					try {
						job = connect(session);
					} finally {
						mLock.lock();
					}

					// Check again to be responsive to new instances.
					tube = tryTakeHeadTube();
					if (tube != null) {
						return tube;
					}
				}

				// Pool content for the session may have changed before our
				// connection attempt was even dispatched. In order to be responsive,
				// kick off another connection attempt immediately for new session.
				SessionVersion newSession;
				if (session != null && (newSession = mSession) != session) {
					session = newSession;
                    // Effectively, the prior connect job no longer matters.
                    // If we wind up short-circuiting at the top of the loop,
                    // we might "leak" a connection.
                    job = null;
					continue;
				}

				try {
					// No take choice but to wait until:
					// 1) someone recycles a connection (each has it's own connect thread)
					// 2) time runs out (and we report an error)
					if (!waiting && mClosed) {
						// When closed, increment mWaiters so the "last" waiter knows it needs to close the tube.
						mWaiters++;
						waiting = true;
					}
					// awaitNanos returns remaining time, which reaches zero or below to end the
					// loop with a timeout.
					nanos = mAvail.awaitNanos(nanos);
				} catch (InterruptedException ie) {
					throw new InterruptedIOException();
				}
			}
		} finally {
			if (waiting) {
				// Update mWaiters count since we are no longer a waiter.
				mWaiters--;
			}
			if (tube != null) {
				// A tube's first use passes the signal on, so another waiter can check the pool or
				// start its own connect.
				if (!tube.mUsed) {
					mAvail.signal();
				}
				tube.mUsed = true;
			}
			ClientTube toClose = null;
			// After close, the last departing waiter clears tubes that arrived while others were
			// still waiting.
			if (mClosed && mWaiters <= 0 && mHeadTube != null) {
				// Clean up if we can. There may be multiple tubes available.
				// Handle the cases when close is waiting for waiters to exit, or right after with no waiters.
				toClose = clearTubeList();
			}
			mLock.unlock();
			// Close outside of lock.
			closeAll(toClose);
		}
	}

	@Override
	public void recycle(ClientTube tube) {
		if (tube == null) {
			return;
		}

		// Whether the tube was put back into the pool; otherwise it gets closed outside of the lock.
		boolean pooled = false;
		mLock.lock();
		try {
			// Expired tubes are closed instead of pooled; the signal lets a waiter start a fresh
			// connect.
			if (isExpired(tube)) {
				mAvail.signal();
			} else if (tube.mVersion != mSession) {
				// Check the version under lock.
				// No one gets callbacks, allowing a new version to be setup.
				// Any waiters get connect jobs and wait for callback.

				if (mClosed) {
					mAvail.signal(); // Make sure any waiters see that we're closed..
				}
			} else if (!(mClosed && mWaiters <= 0)) {
				tube.mNextTube = mHeadTube;
				mHeadTube = tube;
				mIdleSize++;
				if (mLastActiveTube != null) {
					// A push puts one more tube above the marker, so its distance from the head
					// grows by one.
					mActiveOffset++;
				}

				mAvail.signal();
				pooled = true;
			}
		} finally {
			mLock.unlock();
		}
		if (!pooled) {
			tube.close();
		}
	}

	@Override
	public void reset(ClientTube tube) {
		if (tube == null) {
			return;
		}
		tube.close();

		mLock.lock();
		try {
			// Only the first reset for a session clears the pool; tubes of an already-bumped
			// session change nothing.
			if (tube.mVersion != mSession) {
				return;
			}

			versionBump();

			// Can do close without lock (could other than one out, anyway)
			// but broadcast is cheap since whoever is getting network error
			// probably has nothing else to do.
			tube = clearTubeList();
			mAvail.signalAll();
		} finally {
			mLock.unlock();
		}

		closeAll(tube);
	}

	@Override
	public void close() {
		// Prevent future recycles of tubes from being accepted.
		//   This prevents incrementing a "previous" pool version.
		ClientTube head;
		mLock.lock();
		try {
			mClosed = true;
			// Bumping the session makes recycle refuse tubes from connects still in flight.
			versionBump();

			head = clearTubeList();
			mAvail.signalAll();
		} finally {
			mLock.unlock();
		}
		closeAll(head);

		// Waiters will clean up after when they wake up.
	}

	/**
	 * Test helper.
	 * Not used by normal operations.
	 */
	int waiters() {
		mLock.lock();
		try {
			return mWaiters;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Test helper.
	 * Not used by normal operations.
	 */
	int size() {
		mLock.lock();
		try {
			return mIdleSize;
		} finally {
			mLock.unlock();
		}
	}

	private void versionBump() {
		// Assume under lock.
		mSession = SessionVersion.create();
	}

	private ClientTube tryTakeHeadTube() {
		// Assume under lock.
		ClientTube tube = mHeadTube;
		if (tube != null) {
			mHeadTube = tube.mNextTube;
			// Taking the marked tube moves the marker up to the new head.
			if (mLastActiveTube == tube) {
				mLastActiveTube = mHeadTube;
				mActiveOffset = 0;
			} else if (mLastActiveTube != null) {
				mActiveOffset--;
			}

			tube.mNextTube = null;
			mIdleSize--;
		}
		return tube;
	}

	private ClientTube clearTubeList() {
		// Assume under lock.
		ClientTube head = mHeadTube;
		mHeadTube = null;
		mLastActiveTube = null;
		mActiveOffset = 0;
		mIdleSize = 0;
		return head;
	}

	@SuppressWarnings("JdkObsolete")
	private void setLastError(InetSocketAddress addr, Throwable e) {
		// Limit updates, logging, and signaling.
		mLock.lock();

		mLastConnectError = e;
		long now = System.nanoTime();
		// Subtraction compare keeps the interval check correct across nanoTime wraparound.
		if ((mNextLogTime - now) <= 0) {
			LOG.warn("error connecting to " + addr + " " + e, e);
			// Log error every so often, or once per alloc call.
			mNextLogTime = now + LOG_INTERVAL_NS;
		}

		// Blocked alloc callers might like to see this propagated
		mAvail.signal();

		mLock.unlock();
	}

	private static void closeAll(ClientTube head) {
		while (head != null) {
			// Keep head chaining set up for caller of clearTubeList...
			ClientTube next = head.mNextTube;
			head.mNextTube = null;
			head.close();

			head = next;
		}
	}

	protected boolean isExpired(ClientTube tube) {
		// Long.MAX_VALUE means the tube never expires.
		return tube.mTubeExpiryTimeMillis != Long.MAX_VALUE &&
				(mClock.getCurrentTime() - tube.mTubeExpiryTimeMillis) >= 0;
	}

	private Future<?> connect(SessionVersion session) {
		return mConnector.connect(mSockAddr, mConnectTimeoutMs, session, new Connector.Listener<ClientTube>() {
			@Override
			public void handle(ClientTube value, Throwable e) {
				if (e != null) {
					setLastError(mSockAddr, e);
				} else {
					recycle(value);
				}
			}
		});
	}

	@Override
	public void reapIdleTubes() {
		ClientTube toReap = null;

		mLock.lock();
		try {
			// Tubes below mLastActiveTube were not taken since the last reap; all but enough to
			// keep mMinIdleSize are cut off and closed.
			if (mLastActiveTube != null && mIdleSize > mMinIdleSize) {
				toReap = mLastActiveTube.mNextTube;
				ClientTube prev = mLastActiveTube;
				// number of idle tubes after mLastActiveTube (including mLastActiveTube)
				int idleTubeCount = mActiveOffset + 1;

				while (toReap != null && idleTubeCount < mMinIdleSize) {
					prev = toReap;
					toReap = toReap.mNextTube;
					idleTubeCount++;
				}
				prev.mNextTube = null;
				mIdleSize = idleTubeCount;
			}
			// Starts a new observation period: the next reap treats as unused anything not taken
			// until then.
			mLastActiveTube = mHeadTube;
			mActiveOffset = 0;
		} finally {
			mLock.unlock();
		}

		closeAll(toReap);
	}
}
