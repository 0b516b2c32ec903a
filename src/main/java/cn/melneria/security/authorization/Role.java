/*
 * A mutable bean for a named role of one application. It holds no function list of its own,
 * because functions are attached to a role by its id. The id is filled in when the role is
 * created.
 */
package cn.melneria.security.authorization;

/**
 * 角色, 一组功能项.
 */
public class Role {
	private int id;
	private String name;
	private String description;
	private int rank;
	private String application;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
