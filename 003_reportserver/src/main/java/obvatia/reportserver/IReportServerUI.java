/*
 * Callback side of the console. setTitle receives the server's host, port and database identity,
 * addMessage appends text, and showState receives a state number.
 */
package obvatia.reportserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The report server's console, which the server reaches over RMI: its title, its messages and the
 * server's state.
 */
public interface IReportServerUI extends Remote
{
	void setTitle(String hostName, int portNumber, String dbSID, String dbUser) throws RemoteException;

	void addMessage(String msg) throws RemoteException;

	void showState(int state) throws RemoteException;
}
