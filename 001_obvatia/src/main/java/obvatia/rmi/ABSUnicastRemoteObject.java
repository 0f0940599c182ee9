/*
 * Base class whose no-argument constructor, through UnicastRemoteObject, exports the object on an
 * anonymous port, so a subclass can be reached by RMI as soon as it is constructed.
 */
package obvatia.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** The remote objects of the programs (application server, report server): exported for RMI when made. */
public class ABSUnicastRemoteObject extends UnicastRemoteObject {

	private static final long serialVersionUID = 1L;

	protected ABSUnicastRemoteObject() throws RemoteException {
		super();
	}
}
