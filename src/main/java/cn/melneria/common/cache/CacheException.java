package cn.melneria.common.cache;

/**
 * 缓存操作异常。
 */
public class CacheException extends RuntimeException {
}
