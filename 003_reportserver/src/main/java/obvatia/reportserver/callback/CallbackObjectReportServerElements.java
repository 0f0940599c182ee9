/*
 * Serializable snapshot for clients holding a server state code, starting at 5, and a list of new
 * log entry texts that setLogs replaces rather than extends.
 */
package obvatia.reportserver.callback;

import java.io.Serializable;
import java.util.ArrayList;

public class CallbackObjectReportServerElements implements ICallbackObjectReportServerElements, Serializable {

	int reportServerState = 5; 
	
	private ArrayList logEntries = new ArrayList();
	
	public int getReportServerState() {
		return reportServerState;
	}

	public void setReportServerState(int reportServerState) {
		System.out.println("Report server state : " + reportServerState);
		this.reportServerState = reportServerState;
	}

	public ArrayList getLogs() {
		return logEntries;
	}

	public void setLogs(ArrayList logs){
		logEntries = logs;
	}



};
