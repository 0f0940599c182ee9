package obvatia.callback;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The processes that the server runs for its clients, by the identifier of their CallbackObject. */
public interface ICallbackManager extends Remote {

	/** The state of the process since the last call (its unread messages), or null when it is not known (yet). */
	CallbackObject getCallbackObject(String identifier) throws RemoteException;

	/** Asks the process to stop. */
	void cancelProcess(String identifier) throws RemoteException;

	/** Forgets the process. */
	void removeCallbackObject(String identifier) throws RemoteException;
}
