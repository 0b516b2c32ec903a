/*
 * Checks the caches that OSCacheBuilder builds. It covers the per-region keys <region>.capacity
 * and <region>.refresh.period, the shared cache.capacity and refresh.period defaults, the
 * put/update/remove/clear operations, and a caller that answers from its cache.
 */
package cn.melneria.common.cache;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class OSCacheBuilderTest {

	/**
	 * Stores "0" to count-1 under equal keys in that order, so the lowest numbers are the oldest
	 * entries.
	 */
	private static void fill(Cache cache, int count) {
		for (int i = 0; i < count; i++) {
			cache.put(String.valueOf(i), String.valueOf(i));
		}
	}

	@Test
	public void regionCapacityAndRefreshPeriod() throws Exception {
		Properties config = new Properties();
		config.setProperty("short.capacity", "2");
		config.setProperty("short.refresh.period", "1");
		Cache cache = new OSCacheBuilder(config).buildCache("short");
		// Three puts into a region of capacity 2 push out "0". After 1.1 s, the 1-second period
		// has expired "2".
		fill(cache, 3);
		assertNull(cache.get("0"));
		assertEquals("2", cache.get("2"));
		Thread.sleep(1100);
		assertNull(cache.get("2"));
	}

	@Test
	public void defaultsAndFallbackOutOfRange() throws Exception {
		Properties config = new Properties();
		config.setProperty("cache.capacity", "3");
		config.setProperty("refresh.period", "1");
		config.setProperty("big.capacity", "100001");
		config.setProperty("big.refresh.period", "0");
		OSCacheBuilder builder = new OSCacheBuilder(config);
		Cache other = builder.buildCache("other");
		// "other" has no keys of its own, so it takes capacity 3 and period 1, and four puts evict
		// "0".
		fill(other, 4);
		assertNull(other.get("0"));
		assertEquals("1", other.get("1"));
		Cache big = builder.buildCache("big");
		// big's out-of-range values are expected not to apply. It holds 1000 entries, so "0" of
		// the 1001 is dropped, and "1" survives the sleep.
		fill(big, 1001);
		assertNull(big.get("0"));
		Thread.sleep(1100);
		assertNull(other.get("3"));
		assertEquals("1", big.get("1"));

		// The builder without a config is expected to give the same 1000-entry capacity.
		Cache unconfigured = new OSCacheBuilder().buildCache("none");
		fill(unconfigured, 1001);
		assertNull(unconfigured.get("0"));
		assertEquals("1", unconfigured.get("1"));
	}

	@Test
	public void updateRemoveAndClear() {
		Cache cache = new OSCacheBuilder().buildCache("ops");
		assertNull(cache.get("a"));
		cache.put("a", "1");
		cache.put("b", "2");
		cache.update("a", "3");
		assertEquals("3", cache.get("a"));
		cache.remove("a");
		assertNull(cache.get("a"));
		assertEquals("2", cache.get("b"));
		cache.clear();
		assertNull(cache.get("b"));
	}

	@Test
	public void exampleAnswersFromCache() throws Exception {
		Example example = new Example();
		example.setCacheBuilder(new OSCacheBuilder(Example.loadConfig()));
		long sum = example.compute(1000);
		// compute stores its result under the String key "1000". After that entry is replaced with
		// 7, the next call returns 7, which shows it reads the cache.
		assertEquals(new Long(sum), example.cache.get("1000"));
		example.cache.put("1000", new Long(7));
		assertEquals(7, example.compute(1000));
	}
}
