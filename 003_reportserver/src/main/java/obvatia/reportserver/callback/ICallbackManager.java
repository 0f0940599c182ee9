/*
 * Both methods are keyed by the same identifier string, one per console:
 * addCallbackObjectReportServer registers it and getCallbackObjectReportServerElements fetches its
 * pending changes.
 */
package obvatia.reportserver.callback;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Hands each console, by its identifier, what changed on the report server since its last call.
 */
public interface ICallbackManager extends Remote {

	ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier) throws RemoteException;

	void addCallbackObjectReportServer(String identifier) throws RemoteException;
}
