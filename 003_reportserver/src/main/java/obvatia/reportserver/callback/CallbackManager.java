/*
 * RMI-exported singleton holding one CallbackObjectReportServer per client identifier, in a map
 * guarded by synchronizing on the map itself. A client registers its identifier with
 * addCallbackObjectReportServer and then polls getCallbackObjectReportServerElements.
 */
package obvatia.reportserver.callback;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

public class CallbackManager extends UnicastRemoteObject implements ICallbackManager{

	private HashMap callbackObjectsReportServer = new HashMap();
	
	private static CallbackManager instance = null;
	
	private CallbackManager() throws RemoteException {
		super();
	}
	
	public static CallbackManager getInstance() throws RemoteException {
		if (instance == null) {
			instance = new CallbackManager();
		}
		return instance;
	}
	
	/**
	 * Returns null for an unregistered identifier, which the polling client takes as the cue to
	 * register; the update is built outside the map lock.
	 */
	public ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier) throws RemoteException {
		CallbackObjectReportServer storedCallbackObjectReportServer;
		synchronized (callbackObjectsReportServer) {
			storedCallbackObjectReportServer = (CallbackObjectReportServer) callbackObjectsReportServer.get(identifier);
		}
		if (storedCallbackObjectReportServer != null) {
			return storedCallbackObjectReportServer.createCallbackObjectReportServerUpdate();
		} else {
			return null;
		}
	}

	public void addCallbackObjectReportServer(String identifier) throws RemoteException{
		CallbackObjectReportServer callbackObjectReportServer = new CallbackObjectReportServer();
		synchronized (callbackObjectsReportServer) {
			// Registering an identifier again replaces its object, so its cache starts empty and
			// the next poll returns every current log entry.
			callbackObjectsReportServer.put(identifier, callbackObjectReportServer);
		}
			
	}
	
	
}
