package cn.melneria.common.cache;

/**
 * Cache构造器。配置文件格式为：
 * <pre>
 *   <name>.capacity = <capacity>
 *   <name>.refresh.period = <refresh.period>
 * </pre>
 * 关于配置属性参考具体的实现类。
 */
public interface CacheBuilder {
	/**
	 * 根据配置项获取Cache实例。
	 * @param regionName 缓存的region（域）。
	 * @return
	 */
	Cache buildCache(String regionName) throws CacheException;
}
