/*
 * Keeps one process state per identifier in a map: the server fills it with addCallbackObject, and
 * the client reads, cancels and forgets entries through the remote interface. Every map access is
 * synchronized on the single instance, so a poll, a cancel and a new registration never
 * interleave. A cancel can come before the server has registered its copy. In that case
 * cancelProcess leaves a placeholder, and addCallbackObject carries its flag over to the real
 * object.
 */
package obvatia.callback;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

/**
 * The server side of the progress reports: the CallbackObjects of the running processes by
 * their identifier. Exported for RMI, so the client reaches it as a remote object (it is
 * handed out by AppServer.getCallbackManager).
 */
public class CallbackManager extends UnicastRemoteObject implements ICallbackManager {

	private static final long serialVersionUID = 1L;

	/**
	 * Made lazily by getInstance; the export happens in the UnicastRemoteObject constructor, so an
	 * export failure surfaces there as an IllegalStateException.
	 */
	private static CallbackManager instance;

	private final HashMap<String, CallbackObject> callbackObjects = new HashMap<String, CallbackObject>();

	private CallbackManager() throws RemoteException {
		super();
	}

	public static synchronized CallbackManager getInstance() {
		if (instance == null) {
			try {
				instance = new CallbackManager();
			}
			catch (RemoteException e) {
				throw new IllegalStateException("Callback manager cannot be exported", e);
			}
		}
		return instance;
	}

	/** Keeps the server's copy of a process; a cancel asked for before the copy came is kept. */
	public synchronized void addCallbackObject(CallbackObject callbackObject) {
		// put returns the object it replaced; when that was a placeholder from an early
		// cancelProcess, or an earlier copy already cancelled, the new object is cancelled too so
		// the request is not lost.
		CallbackObject before = callbackObjects.put(callbackObject.getIdentifier(), callbackObject);
		if (before != null && before.isProcessCancelled())
			callbackObject.cancelProcess();
	}

	public synchronized CallbackObject getCallbackObject(String identifier) {
		CallbackObject co = callbackObjects.get(identifier);
		// A snapshot is returned, not the live object, so each call drains the messages taken so
		// far; every message reaches only the first poll after it was added.
		return co == null ? null : co.takeSnapshot();
	}

	public synchronized void cancelProcess(String identifier) {
		CallbackObject co = callbackObjects.get(identifier);
		if (co == null) {
			// Unknown identifier: a placeholder carrying only the cancel flag is stored, so a
			// later addCallbackObject with the same identifier starts cancelled.
			co = new CallbackObject(identifier);
			callbackObjects.put(identifier, co);
		}
		co.cancelProcess();
	}

	public synchronized void removeCallbackObject(String identifier) {
		callbackObjects.remove(identifier);
	}
}
