/*
 * A state number and a list of log entries. Since it is returned over RMI and is not Remote, an
 * implementation must be serializable.
 */
package obvatia.reportserver.callback;

import java.util.ArrayList;

/**
 * The report server's state and the log entries a console has not seen yet.
 */
public interface ICallbackObjectReportServerElements {

	int getReportServerState();

	void setReportServerState(int reportServerState);

	ArrayList getLogs();

	void setLogs(ArrayList logs);
}
