package cn.melneria.common.cache;

import java.util.Properties;

/**
 * 读取配置项的辅助类。
 */
public class PropertiesHelper {

	/**
	 * 获取key对应的整数值。
	 * @param key 配置项名.
	 * @param properties 配置.
	 * @param defaultValue 没有该配置项时的缺省值.
	 * @return
	 */
	public static int getInt(String key, Properties properties, int defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
