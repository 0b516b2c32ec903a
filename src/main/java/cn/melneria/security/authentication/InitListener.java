/*
 * On web application start-up, reads the application name from the JNDI environment entry
 * java:comp/env/app-name, calls Client.init, and then hands the name to Client. A missing entry or
 * any other naming error is rethrown as a RuntimeException. In that case start-up stops before
 * Client is touched.
 */
package cn.melneria.security.authentication;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitListener implements ServletContextListener{
    
    public static final String ENTRY_APP_NAME = "app-name";
    private static final Log LOG = LogFactory.getLog(InitListener.class);

	public void contextInitialized(ServletContextEvent event) {
	    Context ctx = null;
	    String appName = null;
	    try {
	        ctx = new InitialContext();
		    appName = ctx.lookup("java:comp/env/" + ENTRY_APP_NAME).toString();
	    } catch (NamingException e) {
	        throw new RuntimeException(e);
	    } finally {
	        // Closing the context is best-effort: a failure there is only logged, so it cannot
	        // replace the lookup result or its exception.
	        if (ctx != null) {
	            try {
                    ctx.close();
                } catch (Exception e) {
                    LOG.error(e);
                }
	        }
	    }
        
	    Client.init();
	    Client.setApplication(appName);
	    LOG.info("Auth client init! appName : " + appName);
	}
	
	public void contextDestroyed(ServletContextEvent event) {
		LOG.info("InitListener Destroyed");
	}

}
