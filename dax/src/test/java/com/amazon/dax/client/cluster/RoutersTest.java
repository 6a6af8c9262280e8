/*
 * Runs the same checks against RandomRouter and ThreadAffinityRouter, each built from an array of
 * routes and a leader count, and checks that Source.autoconf needs at least one seed. With three
 * routes and one leader, nextLeader always gives the first route, and nextAny never returns the
 * route it is passed; an empty router gives null for both calls.
 */
package com.amazon.dax.client.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.amazon.dax.client.HostPort;

import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class RoutersTest {

	private static void checkRouter(BiFunction<String[], Integer, Router<String>> make) {
		String[] routes = { "leader", "replica-1", "replica-2" };
		// With a leader count of 1, the first array element is the only leader.
		Router<String> router = make.apply(routes, 1);
		for (int i = 0; i < 50; i++) {
			assertEquals("leader", router.nextLeader(null));
			String prev = List.of("leader", "replica-1", "replica-2").get(i % 3);
			String next = router.nextAny(prev);
			assertNotEquals(prev, next);
			assertTrue(List.of("leader", "replica-1", "replica-2").contains(next));
		}
		assertEquals(3, router.size());
		assertEquals(1, router.leadersCount());

		Router<String> empty = make.apply(new String[0], 0);
		assertNull(empty.nextAny(null));
		assertNull(empty.nextLeader(null));
		// With a single route, nextAny returns that route even though it is the one passed in, as
		// there is no other.
		assertEquals("only", make.apply(new String[] { "only" }, 1).nextAny("only"));
		// A leader count larger than the array, or a null array, is refused.
		assertThrows(IllegalArgumentException.class, () -> make.apply(new String[] { "a" }, 2));
		assertThrows(IllegalArgumentException.class, () -> make.apply(null, 0));
	}

	@Test
	void randomRouter() {
		checkRouter(RandomRouter::new);
	}

	@Test
	void threadAffinityRouter() {
		checkRouter(ThreadAffinityRouter::new);
		ThreadAffinityRouter<String> router = new ThreadAffinityRouter<>(new String[] { "a", "b", "c", "d" }, 4);
		// Two calls from the same thread, both with no previous route, give the same route.
		assertEquals(router.nextAny(null), router.nextAny(null));
	}

	@Test
	void autoconfNeedsSeeds() {
		Cluster cluster = mock(Cluster.class);
		// No seeds, or a null seed array, is refused. One parsed seed is accepted with a mocked
		// cluster.
		assertThrows(IllegalArgumentException.class, () -> Source.autoconf(cluster));
		assertThrows(IllegalArgumentException.class, () -> Source.autoconf(cluster, (HostPort[]) null));
		Source.autoconf(cluster, HostPort.parse("dax://127.0.0.1"));
	}
}
