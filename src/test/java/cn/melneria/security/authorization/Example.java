/*
 * A runnable walkthrough of the authorization API on an in-memory H2 database in Oracle mode.
 * openDatabase builds the schema and the function rows. main then initialises Client before
 * Facade, creates two roles, and grants one role on the root and the other on "sales". Finally it
 * prints role sizes, ACL lists and permission checks. FacadeTest reuses the constants, Department
 * and openDatabase.
 */
package cn.melneria.security.authorization;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import cn.melneria.security.authentication.Client;

/**
 * 调用方示例: 在H2(Oracle模式, 代替Oracle)上建表, 初始化Facade, 授权并检查权限.
 */
public class Example {
	static final String APPLICATION = "example";
	static final int READ = 1;
	static final int WRITE = 2;

	/**
	 * 示例的资源类: id形如"sales/east", 自身、各级上级和根上的授权都对它有效.
	 */
	public static class Department implements Resource {
		private String id;

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return id;
		}

		/**
		 * For "sales/east" the loop first adds "sales/east", then cuts at the last '/' to get
		 * "sales". Next, lastIndexOf gives -1, which Math.max turns into 0; the empty string ends
		 * the loop, and the root id is appended. An empty id yields only the root id.
		 */
		public List getAncestors() {
			List ids = new ArrayList();
			for (String s = id; s.length() > 0; s = s.substring(0, Math.max(s.lastIndexOf('/'), 0))) {
				ids.add(s);
			}
			ids.add(RootResource.getId());
			return ids;
		}
	}

	/**
	 * 打开内存数据库, 执行security.sql并插入应用的功能项.
	 */
	static DataSource openDatabase(String name) throws SQLException {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below is
		// closed, so later connections from this DataSource still find the tables.
		ds.setURL("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		Connection conn = ds.getConnection();
		conn.createStatement().execute("runscript from 'classpath:/security.sql'");
		PreparedStatement ps = conn.prepareStatement("insert into sec_function (id, name, rank, application) values (?, ?, ?, ?)");
		// Each row holds an id, a name and an application, and the id is reused as the rank. The
		// third row repeats READ's id under another application, so the example application sees
		// only two functions.
		Object[][] functions = {{READ, "read", APPLICATION}, {WRITE, "write", APPLICATION}, {READ, "read", "other"}};
		for (int i = 0; i < functions.length; i++) {
			ps.setObject(1, functions[i][0]);
			ps.setObject(2, functions[i][1]);
			ps.setObject(3, functions[i][0]);
			ps.setObject(4, functions[i][2]);
			ps.executeUpdate();
		}
		conn.close();
		return ds;
	}

	public static void main(String[] args) throws Exception {
		Client.init();
		Facade.init(APPLICATION, Department.class, openDatabase("example"));

		Role reader = new Role();
		reader.setName("reader");
		Facade.createRole(reader);
		Facade.addFunctionToRole(reader.getId(), READ);
		Role editor = new Role();
		editor.setName("editor");
		Facade.createRole(editor);
		Facade.addFunctionToRole(editor.getId(), READ);
		Facade.addFunctionToRole(editor.getId(), WRITE);

		// A grant without a resource id goes on the root, so alice's reader role applies
		// everywhere. bob's editor role covers "sales" and everything below it.
		Facade.addACLItem(reader.getId(), 1001);
		Facade.addACLItem("sales", editor.getId(), 1002);

		List roles = Facade.getRoles();
		for (int i = 0; i < roles.size(); i++) {
			Role role = (Role) roles.get(i);
			System.out.println("role " + role.getId() + " " + role.getName() + ": " + Facade.listFunntionsInRole(role.getId()).size() + " functions");
		}
		print("ACL of root", Facade.listACLOfRoot());
		print("ACL of sales", Facade.listACLOfResource("sales"));
		print("ACL of user 1002", Facade.listACLOfUser(1002));
		// "sales" is among the ancestors of sales/east, so this prints true. "hr" has no such
		// ancestor, so the next line prints false.
		System.out.println("bob may write sales/east: " + Facade.hasRight("sales/east", WRITE, 1002));
		System.out.println("bob may write hr: " + Facade.hasRight("hr", WRITE, 1002));
		System.out.println("alice may read: " + Facade.hasRight(READ, 1001));
		System.out.println("alice may write: " + Facade.hasRight(WRITE, 1001));
	}

	static void print(String title, List acl) {
		System.out.println(title + ":");
		for (int i = 0; i < acl.size(); i++) {
			ACLItem item = (ACLItem) acl.get(i);
			System.out.println("  " + item.getResource().getId() + " " + item.getRole().getName() + " " + item.getUser().getName());
		}
	}
}
