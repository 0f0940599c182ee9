/*
 * A persistent object pointing to one ApplicationServer, built like FailOverMaster; the id
 * constructor sets only the ID and leaves the server null until it is set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class FailOverProcess extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public FailOverProcess() {
		super();
	}

	public FailOverProcess(long id) {
		this();
		setID(id);
	}

	private ApplicationServer applicationServer;

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

}
