/*
 * Adapts an OSCache GeneralCacheAdministrator to the Cache interface. Every key passes through
 * String.valueOf before it reaches the administrator, so the keys 1 and "1" share one entry and a
 * null key is stored as "null".
 */
package cn.melneria.common.cache;

import java.util.Properties;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

/**
 * 基于OSCache的Cache实现。缓存项写入refreshPeriod秒后过期，过期后get返回null。
 * @see OSCacheBuilder
 */
public class OSCache implements Cache {
	private GeneralCacheAdministrator admin;
	private int refreshPeriod;
	private String regionName;

	/**
	 * @param cfg OSCache配置, 如cache.capacity.
	 * @param refreshPeriod 缓存刷新周期(秒).
	 * @param regionName 缓存的region（域）.
	 */
	public OSCache(Properties cfg, int refreshPeriod, String regionName) {
		this.admin = new GeneralCacheAdministrator(cfg);
		this.refreshPeriod = refreshPeriod;
		this.regionName = regionName;
	}

	public Object get(Object key) throws CacheException {
		String k = String.valueOf(key);
		try {
			// The second argument makes any entry older than refreshPeriod seconds count as stale.
			return admin.getFromCache(k, refreshPeriod);
		} catch (NeedsRefreshException e) {
			//没有或已过期, 释放OSCache为该key加的更新锁.
			admin.cancelUpdate(k);
			return null;
		}
	}

	public void put(Object key, Object value) throws CacheException {
		admin.putInCache(String.valueOf(key), value);
	}

	public void update(Object key, Object value) throws CacheException {
		// An update is a plain overwrite through put.
		put(key, value);
	}

	public void remove(Object key) throws CacheException {
		admin.removeEntry(String.valueOf(key));
	}

	public void clear() throws CacheException {
		admin.flushAll();
	}

	public void destroy() throws CacheException {
		admin.destroy();
	}

	/**
	 * The region name is only stored and returned here; the administrator is never told about it.
	 */
	public String getRegionName() {
		return regionName;
	}
}
