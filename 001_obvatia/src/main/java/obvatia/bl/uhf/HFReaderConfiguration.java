/*
 * A persistent record of an HF reader's settings: the reader id, a user name and password, and a
 * sensor flag, with plain accessors.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class HFReaderConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public HFReaderConfiguration() {
		super();
	}

	public HFReaderConfiguration(long id) {
		// Runs the no-argument constructor first, then sets the id through setID.
		this();
		setID(id);
	}

	private String username;
	private String password;
	private long readerId;
	private boolean sensor;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getReaderId() {
		return readerId;
	}

	public void setReaderId(long readerId) {
		this.readerId = readerId;
	}

	public boolean isSensor() {
		return sensor;
	}

	public void setSensor(boolean sensor) {
		this.sensor = sensor;
	}

}
