/*
 * ProxyAppServer sends every proxied call through invoke. Connection-type RMI exceptions from
 * invoke make the client reconnect and send once more.
 */
package obvatia.proxy;

import java.rmi.Remote;

/**
 * The one remote entry of the application server (bound as "RemoteBridge"): runs the method of
 * the invocation on the server object behind its interface, for the session it names.
 */
public interface IRemoteBridge extends Remote {

	RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception;
}
