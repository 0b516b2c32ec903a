/*
 * Integration tests for Facade on an H2 database named "facade", separate from the one main opens.
 * init loads the directory and initialises Facade once for the whole class. Before each test,
 * clean empties the ACL, role-function and role tables and clears Facade's cache, so grants and
 * cached rights do not carry over; the function rows stay. The test directory has 1001 alice, 1002
 * bob and 1003 carol, and 1 is an admin.
 */
package cn.melneria.security.authorization;

import static cn.melneria.security.authorization.Example.READ;
import static cn.melneria.security.authorization.Example.WRITE;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.melneria.security.authentication.Client;
import cn.melneria.security.authentication.UserInfo;

public class FacadeTest {
	private static DataSource dataSource;

	@BeforeClass
	public static void init() throws Exception {
		Client.init();
		dataSource = Example.openDatabase("facade");
		Facade.init(Example.APPLICATION, Example.Department.class, dataSource);
	}

	@Before
	public void clean() throws Exception {
		// The tables that hold role ids are emptied before sec_role itself.
		sql("delete from sec_acl");
		sql("delete from sec_role_function");
		sql("delete from sec_role");
		Facade.clearCache();
	}

	private static void sql(String sql, Object... params) throws Exception {
		Connection conn = dataSource.getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameter indexes start at 1.
			ps.setObject(i + 1, params[i]);
		}
		ps.executeUpdate();
		conn.close();
	}

	private static Role role(String name) {
		Role role = new Role();
		role.setName(name);
		// createRole returns a role whose generated id is filled in, and later calls pass that id
		// back to Facade.
		return Facade.createRole(role);
	}

	@Test
	public void initNeedsApplicationAndDataSource() {
		try {
			// The two-argument init is expected to reject a null application or a null DataSource
			// with IllegalArgumentException.
			Facade.init(null, dataSource);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			Facade.init(Example.APPLICATION, null);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void functionsOfApplication() {
		List functions = Facade.getFunctions();
		// openDatabase inserts three functions, but one belongs to "other", so only two are
		// listed, with "write" second.
		assertEquals(2, functions.size());
		assertEquals("write", ((Function) functions.get(1)).getName());
	}

	@Test
	public void roleLifecycle() {
		Role a = role("a");
		Role b = role("b");
		// Role ids are expected to be consecutive.
		assertEquals(a.getId() + 1, b.getId());
		a.setDescription("changed");
		Facade.updateRole(a);
		assertEquals("changed", Facade.getRole(a.getId()).getDescription());
		assertEquals(Example.APPLICATION, Facade.getRole(a.getId()).getApplication());
		assertEquals(2, Facade.getRoles().size());

		Facade.addACLItem(a.getId(), 1001);
		// Removing the role also drops its grant, as the empty user list below shows.
		Facade.removeRole(a.getId());
		assertNull(Facade.getRole(a.getId()));
		assertEquals(1, Facade.getRoles().size());
		assertTrue(Facade.listUsersInApplication().isEmpty());
	}

	@Test
	public void functionsInRole() {
		Role role = role("r");
		Facade.addFunctionToRole(role.getId(), WRITE);
		Facade.addFunctionToRole(role.getId(), READ);
		List functions = Facade.listFunntionsInRole(role.getId());
		assertEquals(2, functions.size());
		// WRITE was added first but READ is listed first, so the list is not in insertion order.
		assertEquals(READ, ((Function) functions.get(0)).getId());
		Facade.removeFunctionFromRole(role.getId(), READ);
		assertEquals(WRITE, ((Function) Facade.listFunntionsInRole(role.getId()).get(0)).getId());
	}

	@Test
	public void aclOnResourceAndRoot() {
		Role role = role("r");
		Facade.addACLItem("sales", role.getId(), 1002);
		Facade.addACLItem("hr", role.getId(), 1002);
		Facade.addACLItem(role.getId(), 1001);

		List sales = Facade.listACLOfResource("sales");
		assertEquals(1, sales.size());
		ACLItem item = (ACLItem) sales.get(0);
		assertEquals("sales", item.getResource().getId());
		assertEquals("r", item.getRole().getName());
		assertEquals("bob", item.getUser().getName());
		ACLItem root = (ACLItem) Facade.listACLOfRoot().get(0);
		// Root grants come back carrying the shared RootResource instance itself.
		assertSame(Resource.RootResource, root.getResource());
		assertEquals(1001, root.getUser().getId());
		// 1002 holds grants on both "sales" and "hr".
		assertEquals(2, Facade.listACLOfUser(1002).size());

		Facade.removeACLItem("sales", role.getId(), 1002);
		assertTrue(Facade.listACLOfResource("sales").isEmpty());
		Facade.removeACLByResource("hr");
		assertTrue(Facade.listACLOfUser(1002).isEmpty());
		Facade.removeACLItem(role.getId(), 1001);
		assertTrue(Facade.listACLOfRoot().isEmpty());
	}

	@Test
	public void applicationUsers() {
		Role role = role("r");
		Facade.addACLItem("sales", role.getId(), 1002);
		// 4242 is granted but missing from the directory, so only bob is listed. User 1 has no
		// grant yet counts as an application user because it is an admin, while carol has neither.
		Facade.addACLItem(role.getId(), 4242);
		List users = Facade.listUsersInApplication();
		assertEquals(1, users.size());
		assertEquals("bob", ((UserInfo) users.get(0)).getName());
		assertTrue(Facade.isApplicationUser(1002));
		assertTrue(Facade.isApplicationUser(1));
		assertFalse(Facade.isApplicationUser(1003));
	}

	@Test
	public void rightOnResourceThroughAncestorAndOnRoot() {
		Role role = role("r");
		Facade.addACLItem("sales", role.getId(), 1002);
		Facade.addACLItem(role.getId(), 1001);
		// An ACL item grants nothing until its role holds the function. The function added below
		// takes effect without clearing the cache.
		assertFalse(Facade.hasRight("sales/east", READ, 1002));
		Facade.addFunctionToRole(role.getId(), READ);
		assertTrue(Facade.hasRight("sales/east", READ, 1002));
		assertFalse(Facade.hasRight("hr", READ, 1002));
		// The grant on "sales" does not reach the root, while 1001's root grant also covers "hr".
		assertFalse(Facade.hasRight(READ, 1002));
		assertTrue(Facade.hasRight(READ, 1001));
		assertTrue(Facade.hasRight("hr", READ, 1001));
		Facade.checkRight("sales/east", READ, 1002);
		Facade.checkRight(READ, 1001);
		try {
			Facade.checkRight("hr", READ, 1002);
			fail();
		} catch (SecurityException e) {
		}
		try {
			Facade.checkRight(WRITE, 1001);
			fail();
		} catch (SecurityException e) {
		}
		Facade.removeFunctionFromRole(role.getId(), READ);
		assertFalse(Facade.hasRight("sales/east", READ, 1002));
	}

	@Test
	public void adminHasEveryRight() {
		assertTrue(Facade.isAdmin(1));
		assertFalse(Facade.isAdmin(1001));
		// Admin 1 holds no grant at all here, yet has WRITE on "hr".
		assertTrue(Facade.hasRight("hr", WRITE, 1));
		Facade.checkAdmin(1);
		try {
			Facade.checkAdmin(1001);
			fail();
		} catch (SecurityException e) {
		}
	}

	@Test
	public void clearCacheDropsCachedRights() throws Exception {
		Role role = role("r");
		Facade.addFunctionToRole(role.getId(), READ);
		assertFalse(Facade.hasRight(READ, 1003));
		// This insert bypasses Facade, so the next check still returns the cached false until
		// clearCache runs.
		sql("insert into sec_acl (resource_id, role_id, user_id, application) values (?, ?, ?, ?)",
				Resource.RootResource.getId(), role.getId(), 1003, Example.APPLICATION);
		assertFalse(Facade.hasRight(READ, 1003));
		Facade.clearCache();
		assertTrue(Facade.hasRight(READ, 1003));
	}
}
