/*
 * ProxyAppServer's implementation puts in the current session and retries after a lost connection.
 */
package obvatia.proxy;

/** Sends an invocation to a server, the way the client reaches it. */
public interface IRemoteBridgeClientInvoker {

	RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception;
}
