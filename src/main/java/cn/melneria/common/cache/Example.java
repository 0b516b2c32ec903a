/*
 * Shows the cache in use. main builds an OSCacheBuilder from the optional /oscache.properties
 * resource and gives it to an Example, which builds the "example" region. main then calls compute
 * three times with the same number. compute runs the loop only when the cache has no value for the
 * number, so later calls can return the stored result.
 */
package cn.melneria.common.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Example {

	CacheBuilder cacheBuilder;
	Cache cache;

	public static void main(String[] args) throws IOException {
		CacheBuilder cacheBuilder = new OSCacheBuilder(Example.loadConfig());
		Example example = new Example();
		example.setCacheBuilder(cacheBuilder);
		//run.
		System.out.println(example.compute(1000000000L));
		System.out.println(example.compute(1000000000L));
		System.out.println(example.compute(1000000000L));
	}

	public void setCacheBuilder(CacheBuilder cacheBuilder) {
		this.cacheBuilder = cacheBuilder;
		cache = cacheBuilder.buildCache("example");
	}

	long compute(long num) {
		long start = System.currentTimeMillis();

		String key = String.valueOf(num);
		// The number's decimal text is the key; a null result means a miss, and only then is
		// computeImpl run and its result stored.
		Long result = (Long) cache.get(key);
		if (result == null) {
			result = new Long(computeImpl(num));
			cache.put(key, result);
		}
		System.out.println("Time Usage: " + (System.currentTimeMillis() - start));
		return result.longValue();
	}

	/**
	 * For num of 3 or more the result is 1 plus the sum of 1..num. For example, 3 gives 1+1+2+3 =
	 * 7, and 1000000000 gives 500000000500000001, which still fits in a long.
	 */
	long computeImpl(long num) {
		if (num < 3) {
			return num;
		}
		long result = 1;
		for (long i = 1; i <= num; i++) {
			result += i;
		}
		return result;
	}

	static Properties loadConfig() throws IOException {
		InputStream is = Example.class.getResourceAsStream("/oscache.properties");
		Properties prop = new Properties();
		// A missing resource leaves the Properties empty, so the builder falls back to its
		// defaults.
		if (is != null) {
			try {
				prop.load(is);
			} finally {
				is.close();
			}
		}
		return prop;
	}
}
