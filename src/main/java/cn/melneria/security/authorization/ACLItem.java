/*
 * A mutable bean for one grant: a user, the role given to that user, the resource the grant
 * applies to, and the application it belongs to. Callers fill it through the setters and read it
 * back when they list grants.
 */
package cn.melneria.security.authorization;

import cn.melneria.security.authentication.UserInfo;

/**
 * 一条权限记录: 用户在资源上拥有的角色.
 */
public class ACLItem {
	private String application;
	private Resource resource;
	private Role role;
	private UserInfo user;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}
}
