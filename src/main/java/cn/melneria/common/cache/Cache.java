package cn.melneria.common.cache;

/**
 * 公共缓存接口。
 * 
 */
public interface Cache {
	
	/**
	 * 根据key获取对应缓存值。
	 * @param key 缓存key.
	 * @return 返回加载到的缓存值, 缓存中没有该值时返回null。
	 */
	Object get(Object key) throws CacheException;
	
	/**
	 * 向缓冲中添加key的值.
	 * @param key
	 * @param value
	 */
	void put(Object key, Object value) throws CacheException;
	
	/**
	 * 更新缓冲中key对应的对象值.
	 * @param key
	 * @param value
	 */
	void update(Object key, Object value) throws CacheException;
	
	/**
	 * 使key对应的对象缓冲数据作废.
	 * @param key
	 */
	void remove(Object key) throws CacheException;
	
	/**
	 * 使缓冲中所有数据作废.
	 *
	 */
	void clear() throws CacheException;
	
	/**
	 * 销毁缓存.
	 */
	void destroy() throws CacheException;

    /**
     * 获取当前Cache对应的region名.
     * @return
     */
    String getRegionName();
}
