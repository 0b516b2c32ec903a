/*
 * A static user directory. init loads a properties file into one shared Properties object, and
 * each lookup reads the user.<id> and admin entries from it on every call. Because init merges
 * into whatever the object already holds, a caller that wants a fresh load clears getConfig()
 * first.
 */
package cn.melneria.security.authentication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 认证客户端。配置来自classpath下的/security.properties, 其中用户目录为：
 * <pre>
 *    user.<id> = <name>
 *    admin = <id>,<id>
 * </pre>
 */
public class Client {
	private static Properties config = new Properties();
	private static String application;

	/**
	 * 加载/security.properties配置.
	 */
	public static void init() {
		InputStream is = Client.class.getResourceAsStream("/security.properties");
		try {
			try {
				config.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the shared object itself, so any change made through it affects every later lookup.
	 */
	public static Properties getConfig() {
		return config;
	}

	public static void setApplication(String application) {
		Client.application = application;
	}

	/**
	 * @param id 用户Id.
	 * @return 用户信息, 用户目录中没有该用户时返回null.
	 */
	public static UserInfo getUser(String id) {
		String name = config.getProperty("user." + id);
		// The id is parsed only when a name exists for it, so a listed id that is not a number
		// throws NumberFormatException.
		return name == null ? null : new UserInfo(Long.parseLong(id), name);
	}

	/**
	 * @param ids List<String> 用户Id列表.
	 * @return List<UserInfo> 用户目录中有的用户.
	 */
	public static List getUsers(List ids) {
		List users = new ArrayList();
		for (int i = 0, c = ids.size(); i < c; i++) {
			UserInfo user = getUser((String) ids.get(i));
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	public static boolean isAdmin(long userId) {
		// With admin = "1, 7" the split yields ["1", "7"], so isAdmin(7) is true. Without an admin
		// entry the list is [""], and no id matches.
		return Arrays.asList(config.getProperty("admin", "").trim().split("\\s*,\\s*")).contains(String.valueOf(userId));
	}
}
