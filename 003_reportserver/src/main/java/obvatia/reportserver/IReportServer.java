/*
 * Remote interface for the report server; every call goes through RMI, so callers must handle
 * RemoteException, and the export also declares plain Exception.
 */
package obvatia.reportserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The report server as the registry hands it out to the application server: a ping, and a report
 * exported on the report server, answered with the file's path and its number of pages.
 */
public interface IReportServer extends Remote
{
	void testPing() throws RemoteException;

	ArrayList exportReportOnServerAndReturnPageCount(Properties requestProp, String workstationCode, String pdfExportPath, int exportType)
			throws RemoteException, Exception;
}
