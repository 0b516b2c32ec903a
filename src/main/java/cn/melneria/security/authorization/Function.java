/*
 * A mutable bean for one permission point, holding a numeric id, a name, a rank and the owning
 * application. The same id may appear under different applications.
 */
package cn.melneria.security.authorization;

/**
 * 功能项(权限点).
 */
public class Function {
	private int id;
	private String name;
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
