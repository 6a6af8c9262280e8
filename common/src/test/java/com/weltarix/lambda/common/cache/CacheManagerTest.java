/*
 * Exercises the singleton cache registry. Caches are configured by name with an expiry in minutes
 * and an entry capacity, then looked up by name in any letter case. Configuring a name again swaps
 * in a new empty cache, and a null expiry gives entries that never expire after write. Unknown or
 * null names raise InternalServiceException.
 */
package com.weltarix.lambda.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weltarix.lambda.common.exception.InternalServiceException;

import java.util.concurrent.TimeUnit;

import org.cache2k.Cache;
import org.cache2k.operation.CacheInfo;
import org.junit.jupiter.api.Test;

class CacheManagerTest {

	private final CacheManager manager = CacheManager.getInstance();

	@Test
	void configuredCacheIsFoundInAnyLetterCase() throws Exception {
		// The two numbers are expiry minutes and entry capacity. The expiry of 5 becomes 300000 ms
		// after write, and the capacity is 2.
		Cache<String, Integer> prices = manager.configureCache("Prices", String.class, Integer.class, 5, 2);
		prices.put("sku-1", 10);
		Cache<String, Integer> found = manager.getCache("PRICES");
		assertSame(prices, found);
		assertEquals(10, found.get("sku-1"));

		CacheInfo info = CacheInfo.of(prices);
		assertEquals(2, info.getEntryCapacity());
		assertEquals(TimeUnit.MINUTES.toMillis(5), info.getExpiryAfterWriteTicks());

		// configuring the name again replaces it with a fresh, empty cache
		Cache<String, Integer> again = manager.configureCache("prices", String.class, Integer.class, 5, 2);
		// The lookup under a third spelling returns the replacement, so the old cache is no longer
		// reachable by name.
		assertSame(again, manager.getCache("Prices"));
		assertNull(again.get("sku-1"));

		// With null expiry, the write-expiry ticks read Long.MAX_VALUE, so entries never expire
		// after write.
		Cache<String, String> eternal = manager.configureCache("Stores", String.class, String.class, null, null);
		assertEquals(Long.MAX_VALUE, CacheInfo.of(eternal).getExpiryAfterWriteTicks());
	}

	@Test
	void unknownOrNullNameIsRefused() {
		assertThrows(InternalServiceException.class, () -> manager.getCache("never-configured"));
		assertThrows(InternalServiceException.class, () -> manager.getCache(null));
		assertThrows(InternalServiceException.class, () -> manager.configureCache(null, String.class, String.class, 1, 1));
	}
}
