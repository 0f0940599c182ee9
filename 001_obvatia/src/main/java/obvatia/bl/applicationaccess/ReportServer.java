/*
 * Describes a report server as a persistent object: its host name, port, RMI port, active flag and
 * the cluster it belongs to, all held as plain fields with no checks. The ID constructor runs the
 * no-argument one first and then sets the ID.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class ReportServer extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ReportServer() {
		super();
	}

	public ReportServer(long id) {
		this();
		setID(id);
	}

	private boolean active;
	private String hostName;
	private int portNumber;
	private ReportServerCluster reportServerCluster;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

	private int rmiPortNumber;

	public void setRMIPortNumber(int rmiPortNumber) {
		this.rmiPortNumber = rmiPortNumber;
	}


	/**
	 * Both spellings of the RMI port accessors read and write the same rmiPortNumber field, so a
	 * value set through one is seen through the other.
	 */
	public int getRMIPortNumber() {
		return rmiPortNumber;
	}

	public int getRmiPortNumber() {
		return rmiPortNumber;
	}

	public void setRmiPortNumber(int rmiPortNumber) {
		this.rmiPortNumber = rmiPortNumber;
	}

}
