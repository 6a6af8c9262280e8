/*
 * Tests SocketTubePool against a connector the test drives: it hands out tubes over empty
 * in-memory streams, reports a given IOException, or never answers. The tests cover reuse of a
 * recycled tube, closing of expired tubes, tubes of the old session after reset, tubes returned
 * after close, alloc failing when no connection comes, and reaping down to a minimum number of
 * idle tubes. Each tube's close callback adds it to the shared closed set, and that set is how the
 * tests see which tubes the pool closed.
 */
package com.amazon.dax.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.dax.bits.LazyClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class SocketTubePoolTest {

	private static final InetSocketAddress ADDR = new InetSocketAddress("127.0.0.1", 8111);

	/** Tubes over in-memory streams; their "sockets" record being closed. */
	private final Set<ClientTube> closed = new HashSet<>();

	private ClientTube tube(SessionVersion session, long expiryMillis) throws IOException {
		// The one-element array lets the close lambda refer to the tube it is passed to, because
		// the lambda is built before the constructor returns and so cannot capture a local that is
		// still unassigned.
		ClientTube[] made = new ClientTube[1];
		made[0] = new ClientTube(() -> closed.add(made[0]), session, "test-agent", expiryMillis,
				new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
		return made[0];
	}

	/** A connector driven by the test: it hands out new tubes, an error, or nothing at all. */
	class TestConnector extends DaxConnectorBase {
		final List<ClientTube> made = new ArrayList<>();
		IOException failure;
		boolean silent;

		TestConnector() {
			super(new Connector(2000), 1000, 10, "test-agent", 1000, LazyClock.instance(), 0);
		}

		@Override
		public Future<?> connect(SocketAddress addr, int timeoutMs, SessionVersion session, Connector.Listener<ClientTube> listener) {
			// tube() declares IOException but connect cannot throw it, so a failure is rethrown
			// unchecked.
			try {
				if (failure != null) {
					// A set failure wins over silent: the listener gets a null tube and that
					// exception. When silent, the listener is never called at all.
					listener.handle(null, failure);
				} else if (!silent) {
					ClientTube t = tube(session, Long.MAX_VALUE);
					made.add(t);
					listener.handle(t, null);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// The returned future is complete in every case, so the pool cannot learn the outcome
			// from it, only from the listener.
			return CompletableFuture.completedFuture(null);
		}
	}

	@Test
	void allocConnectsAndRecycledTubeIsHandedOutAgain() throws Exception {
		TestConnector connector = new TestConnector();
		SocketTubePool pool = new SocketTubePool(ADDR, SessionVersion.create(), connector, null, 500);
		// With no idle tube, the first alloc must connect, so the connector has made exactly one
		// tube.
		ClientTube first = pool.alloc();
		assertEquals(1, connector.made.size());
		pool.recycle(first);
		assertEquals(1, pool.size());
		// The recycled tube comes back without a second connection, and it is marked as used.
		assertSame(first, pool.alloc());
		assertEquals(1, connector.made.size());
		assertTrue(first.mUsed);
	}

	@Test
	void expiredTubeIsClosedNotPooled() throws Exception {
		SessionVersion session = SessionVersion.create();
		SocketTubePool pool = new SocketTubePool(ADDR, session, new TestConnector(), null, 500);
		// An expiry one millisecond before the clock's current time makes recycle treat the tube
		// as expired.
		ClientTube old = tube(session, LazyClock.instance().getCurrentTime() - 1);
		pool.recycle(old);
		assertEquals(0, pool.size());
		assertTrue(closed.contains(old));
	}

	@Test
	void resetBumpsTheSessionAndDropsIdleTubes() throws Exception {
		SessionVersion session = SessionVersion.create();
		SocketTubePool pool = new SocketTubePool(ADDR, session, new TestConnector(), null, 500);
		ClientTube idle = tube(session, Long.MAX_VALUE);
		ClientTube broken = tube(session, Long.MAX_VALUE);
		ClientTube inFlight = tube(session, Long.MAX_VALUE);
		pool.recycle(idle);
		// Both tubes were made with the session from before reset. The reset closes the broken
		// tube and the idle one, and a tube of that older session recycled afterwards is closed
		// and not pooled.
		pool.reset(broken);
		assertEquals(0, pool.size());
		assertTrue(closed.contains(broken) && closed.contains(idle));
		// a tube of the old session coming back is closed
		pool.recycle(inFlight);
		assertEquals(0, pool.size());
		assertTrue(closed.contains(inFlight));
	}

	@Test
	void allocTimesOutNamingTheEndpoint() {
		TestConnector connector = new TestConnector();
		// A silent connector never calls the listener, so alloc can end only on its own. The
		// five-second bound checks that it gives up with a ConnectException naming the address and
		// does not hang.
		connector.silent = true;
		SocketTubePool pool = new SocketTubePool(ADDR, SessionVersion.create(), connector, null, 200);
		long start = System.nanoTime();
		ConnectException e = assertThrows(ConnectException.class, pool::alloc);
		assertTrue(e.getMessage().contains(ADDR.toString()));
		assertTrue(System.nanoTime() - start < 5_000_000_000L);

		connector.silent = false;
		// When the connector reports an error, alloc throws a ConnectException whose cause is that
		// same IOException instance.
		connector.failure = new IOException("refused");
		ConnectException withCause = assertThrows(ConnectException.class, pool::alloc);
		assertSame(connector.failure, withCause.getCause());
	}

	@Test
	void closeClosesIdleTubesAndRefusesLaterOnes() throws Exception {
		SessionVersion session = SessionVersion.create();
		SocketTubePool pool = new SocketTubePool(ADDR, session, new TestConnector(), null, 500);
		ClientTube idle = tube(session, Long.MAX_VALUE);
		pool.recycle(idle);
		pool.close();
		assertTrue(closed.contains(idle));
		ClientTube late = tube(session, Long.MAX_VALUE);
		pool.recycle(late);
		assertTrue(closed.contains(late));
		assertEquals(0, pool.size());
	}

	@Test
	void reapKeepsTheMinimumIdleTubes() throws Exception {
		SessionVersion session = SessionVersion.create();
		// The extra constructor argument of 2 is the number of idle tubes the second reap leaves
		// in place.
		SocketTubePool pool = new SocketTubePool(ADDR, session, new TestConnector(), null, 500, 2);
		List<ClientTube> tubes = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			tubes.add(tube(session, Long.MAX_VALUE));
			pool.recycle(tubes.get(i));
		}
		// The first reap closes nothing, and all four tubes stay. The second reap brings the pool
		// down to two.
		pool.reapIdleTubes();
		assertEquals(4, pool.size());
		pool.reapIdleTubes();
		assertEquals(2, pool.size());
		// the two pushed first sat unused at the bottom of the stack
		assertTrue(closed.contains(tubes.get(0)) && closed.contains(tubes.get(1)));
		assertFalse(closed.contains(tubes.get(3)));
		// The tube recycled last is handed out first, so idle tubes come back in last-in,
		// first-out order.
		assertSame(tubes.get(3), pool.alloc());
	}
}
