/*
 * A persistent report server cluster holding the list of its report servers and an integer
 * round-robin value, both kept as given without checks.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.PersistentObject;

public class ReportServerCluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ReportServerCluster() {
		super();
	}

	public ReportServerCluster(long id) {
		this();
		setID(id);
	}

	private ArrayList<ReportServer> allReportServers;

	/**
	 * Returns the stored list itself, so changes to it change the cluster's list; it stays null
	 * until set.
	 */
	public ArrayList<ReportServer> getAllReportServers() {
		return allReportServers;
	}

	public void setAllReportServers(ArrayList<ReportServer> allReportServers) {
		this.allReportServers = allReportServers;
	}

	private int roundRobin;

	public void setRoundRobin(int roundRobin) {
		this.roundRobin = roundRobin;
	}


	public int getRoundRobin() {
		return roundRobin;
	}

}
