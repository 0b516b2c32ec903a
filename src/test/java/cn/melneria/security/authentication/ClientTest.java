/*
 * Tests the user directory and InitListener against the test /security.properties and a fake JNDI.
 * setUp points InitialContext at the Jndi factory and empties the shared config. tearDown drops
 * the bindings and reloads the file, so later tests still see the directory.
 */
package cn.melneria.security.authentication;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientTest {
	/** JNDI of the test: a Context that only looks up and closes. */
	public static class Jndi implements InitialContextFactory {
		/**
		 * Static, so a test can bind names before any context is made from this factory.
		 */
		static final Map BINDINGS = new HashMap();

		public Context getInitialContext(Hashtable env) {
			return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class[] {Context.class},
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) throws NameNotFoundException {
							// Unbound names raise NameNotFoundException just as a real lookup
							// would, and every other method returns null.
							if (method.getName().equals("lookup") && !BINDINGS.containsKey(args[0])) {
								throw new NameNotFoundException(String.valueOf(args[0]));
							}
							return method.getName().equals("lookup") ? BINDINGS.get(args[0]) : null;
						}
					});
		}
	}

	@Before
	public void setUp() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		// Client.init merges into the shared config, so clearing it here gives each test an empty
		// directory.
		Client.getConfig().clear();
	}

	@After
	public void tearDown() {
		Jndi.BINDINGS.clear();
		Client.init();
	}

	@Test
	public void userDirectory() {
		Client.init();
		assertEquals("bob", Client.getUser("1002").getName());
		assertEquals(1002, Client.getUser("1002").getId());
		assertNull(Client.getUser("4242"));
		// 4242 has no entry and is skipped. The list keeps alice and carol in request order, so
		// index 1 is carol.
		List users = Client.getUsers(Arrays.asList(new String[] {"1001", "4242", "1003"}));
		assertEquals(2, users.size());
		assertEquals("carol", ((UserInfo) users.get(1)).getName());
		assertTrue(Client.isAdmin(1));
		assertFalse(Client.isAdmin(1001));
	}

	@Test
	public void listenerInitializesClient() {
		Jndi.BINDINGS.put("java:comp/env/" + InitListener.ENTRY_APP_NAME, "demo");
		// The test passes a null event, and the application name comes from the bound JNDI entry.
		new InitListener().contextInitialized(null);
		assertEquals("alice", Client.getUser("1001").getName());
	}

	@Test
	public void listenerFailsWithoutAppName() {
		try {
			new InitListener().contextInitialized(null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NameNotFoundException);
		}
		// The config is still empty, so the failing lookup must happen before the file is loaded.
		assertTrue(Client.getConfig().isEmpty());
	}
}
