/*
 * Looks up the object bound under the name RemoteBridge in an RMI registry, through a JNDI context
 * built from the host and port. It can log each step of the lookup to the error log. The class
 * holds only this static lookup and a protected constructor.
 */
package obvatia.proxy;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import obvatia.util.ExceptionHandler;

/** How a program finds the remote bridge of an application server: in the RMI registry of the server, by JNDI. */
public class ProxyAppServerCommon {

	private static final String REMOTE_BRIDGE_NAME = "RemoteBridge";

	private static final String RMI_CONTEXT_FACTORY = "com.sun.jndi.rmi.registry.RegistryContextFactory";

	protected ProxyAppServerCommon() {
	}

	/**
	 * The remote bridge bound in the RMI registry on host:port; with logLookup the lookup and its
	 * outcome are written to the error log.
	 */
	public static IRemoteBridge retreiveRemoteBridge(boolean logLookup, String host, int port) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, RMI_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, "rmi://" + host + ":" + port);
		if (logLookup)
			ExceptionHandler.addToLog("Looking up " + REMOTE_BRIDGE_NAME + " on " + host + ":" + port);
		Context ctx = new InitialContext(env);
		try {
			IRemoteBridge bridge = (IRemoteBridge) ctx.lookup(REMOTE_BRIDGE_NAME);
			if (logLookup)
				ExceptionHandler.addToLog(REMOTE_BRIDGE_NAME + " found on " + host + ":" + port);
			return bridge;
		}
		catch (NamingException e) {
			if (logLookup)
				ExceptionHandler.addToLog(REMOTE_BRIDGE_NAME + " not found on " + host + ":" + port + ": " + e);
			// The NamingException goes back to the caller unchanged, after the failure has been
			// logged.
			throw e;
		}
		finally {
			// The context is closed whether the lookup returned a bridge or threw.
			ctx.close();
		}
	}
}
