/*
 * Remote control of a running report server: its state, start and stop, its log, the database it
 * works on, and the callback manager. setServerUI gives the server a console it can call back
 * through IReportServerUI.
 */
package obvatia.reportserver;

import obvatia.reportserver.callback.ICallbackManager;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What the report server's console asks of the running report server over RMI.
 */
public interface IReportServerMgr extends Remote
{
	int getServerState() throws RemoteException;

	void setServerUI(IReportServerUI serverUI) throws RemoteException;

	void startServer() throws RemoteException;

	boolean stopServer() throws RemoteException;

	void addToLog(String msg) throws RemoteException;

	String getDBSID() throws RemoteException;

	String getDBUser() throws RemoteException;

	boolean isEnterpriseModeEnabled() throws RemoteException;

	ICallbackManager getCallbackManager() throws RemoteException;
}
