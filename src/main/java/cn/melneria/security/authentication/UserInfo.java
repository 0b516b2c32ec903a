/*
 * An immutable pair of a numeric user id and its display name, built by Client.
 */
package cn.melneria.security.authentication;

/**
 * 用户信息.
 */
public class UserInfo {
	private long id;
	private String name;

	public UserInfo(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
