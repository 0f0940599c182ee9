/*
 * Persistent, described record of a cluster of application servers: one master server, a list of
 * member entries that each carry their own status, an integer type, a code and a shut-down time.
 * It holds data only, and callers fill it and read it through the accessors. ApplicationAccessMgr
 * hands the whole object to the persistence layer when cluster shut-downs are updated.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;

import java.sql.Timestamp;

import obvatia.bl.PersistentObjectDesc;

public class AppServerCluster extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public AppServerCluster() {
		super();
	}

	public AppServerCluster(long id) {
		this();
		setID(id);
	}

	private ApplicationServer masterApplicationServer;
	/**
	 * Member entries are AppServerClusterContent objects, which are themselves application
	 * servers. The list is kept by reference and stays null until set.
	 */
	private ArrayList<AppServerClusterContent> allApplicationServers;
	private int type;
	private String code;
	/**
	 * Stays null until set; the setter stores the Timestamp as given.
	 */
	private Timestamp timeToShutDown;

	public ApplicationServer getMasterApplicationServer() {
		return masterApplicationServer;
	}

	public void setMasterApplicationServer(ApplicationServer masterApplicationServer) {
		this.masterApplicationServer = masterApplicationServer;
	}

	public ArrayList<AppServerClusterContent> getAllApplicationServers() {
		return allApplicationServers;
	}

	public void setAllApplicationServers(ArrayList<AppServerClusterContent> allApplicationServers) {
		this.allApplicationServers = allApplicationServers;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Timestamp getTimeToShutDown() {
		return timeToShutDown;
	}

	public void setTimeToShutDown(Timestamp timeToShutDown) {
		this.timeToShutDown = timeToShutDown;
	}

}
