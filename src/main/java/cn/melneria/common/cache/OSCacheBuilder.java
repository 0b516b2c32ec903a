/*
 * Creates OSCache regions whose capacity and refresh period come from Properties in two layers.
 * setConfig reads the builder-wide cache.capacity and refresh.period values. buildCache then reads
 * <region>.capacity and <region>.refresh.period, passing the builder-wide values as the defaults.
 * Every value is checked against a fixed range, and a value outside that range is logged and
 * replaced by the default rather than moved to the nearest bound.
 */
package cn.melneria.common.cache;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于OSCache实现的Cache构造器。配置如： 
 * <pre>
 *    <parent>.capacity 缓存容量.
 *    <parent>.refresh.period 缓存刷新时间间隔.
 *    默认的Cache实现，更新缓存时也会更新其创建时间，这样当缓存过期时，
 *    就不能取得而获得最后时刻的版本。所以这里缓存刷新周期采用绝对过期时间,
 *    而不是相对过期时间。
 * </pre>
 * @see OSCache
 * @see com.opensymphony.oscache.base.Notifier
 */
public class OSCacheBuilder implements CacheBuilder {
	static final Log LOG = LogFactory.getLog(OSCacheBuilder.class);
	
	static final String REFRESH_PERIOD = "refresh.period";
	static final String CAPACITY = "capacity";
	static final String OSCACHE_CAPACITY = "cache.capacity";
	//容量缺省值.
	static final int DEFAULT_CAPACITY = 1000;
	//容量最小值.
	static final int MIN_CAPACITY = 1;
	//容量最大值.
	static final int MAX_CAPACITY = 100000;
	//缺省刷新周期.
	static final int DEFAULT_REFRESH_PERIOD = 1000;//秒.
	static final int MIN_REFRESH_PERIOD = 1;//秒.
	/**
	 * Four hours, or 14400 seconds, is the largest accepted period.
	 */
	static final int MAX_REFRESH_PERIOD = 4 * 60 * 60;//秒.
	
	/**
	 * This stays null when the no-argument constructor is used and setConfig is never called;
	 * buildCache then uses capacity and refreshPeriod as they stand.
	 */
	private Properties config;
	private int capacity = DEFAULT_CAPACITY;
	private int refreshPeriod = DEFAULT_REFRESH_PERIOD;

	public OSCacheBuilder() {
	}
	
	public OSCacheBuilder(Properties config) {
		if (config != null) {
			setConfig(config);
		}
	}
	
	public void setConfig(Properties config) {
    	this.config = config;
    	capacity = limitCapacity(PropertiesHelper.getInt(OSCACHE_CAPACITY, config, DEFAULT_CAPACITY));
    	refreshPeriod = limitRefreshPeriod(PropertiesHelper.getInt(REFRESH_PERIOD, config, DEFAULT_REFRESH_PERIOD));
	}
	
	/**
	 * @see cn.melneria.common.cache.CacheBuilder#buildCache(java.lang.String)
	 */
	public Cache buildCache(String region) throws CacheException {
		Properties cfg = new Properties();
		int rp = refreshPeriod;
		if (config == null) {
			cfg.put(OSCACHE_CAPACITY, capacity + "");
		} else {
			// For example, example.capacity=0 lies outside [1, 100000], so 1000 is used. The
			// result goes to OSCache as a string under cache.capacity.
			cfg.put(OSCACHE_CAPACITY, limitCapacity(PropertiesHelper.getInt(region + '.' + CAPACITY, config, capacity)) + "");
			// The region's period, in seconds, is passed separately to OSCache together with the
			// region name.
			rp = limitRefreshPeriod(PropertiesHelper.getInt(region + '.' + REFRESH_PERIOD, config, refreshPeriod));
		}
		return new OSCache(cfg, rp, region);
	}

	private int limitCapacity(int capacity) {
		// An out-of-range value falls back to DEFAULT_CAPACITY rather than MIN or MAX, so 200000
		// becomes 1000, not 100000.
		if (capacity < MIN_CAPACITY || capacity > MAX_CAPACITY) {
			LOG.info("capacity out of limit range [" + MIN_CAPACITY + ", " + MAX_CAPACITY + "]:" + capacity);
			return DEFAULT_CAPACITY;
		}
		return capacity;
	}
	
	private int limitRefreshPeriod(int refreshPeriod) {
		if (refreshPeriod < MIN_REFRESH_PERIOD || refreshPeriod > MAX_REFRESH_PERIOD) {
			LOG.info("refreshPeriod out of limit range [" + 
					MIN_REFRESH_PERIOD + ", " + MAX_REFRESH_PERIOD + "]:" + refreshPeriod);
			return DEFAULT_REFRESH_PERIOD;
		}
		return refreshPeriod;
	}
}
