package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class HFReaderConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public HFReaderConfiguration() {
		super();
	}

	public HFReaderConfiguration(long id) {
		this();
		setID(id);
	}

	private Object username;
	private String password;
	private long readerId;

	public Object getUsername() {
		return username;
	}

	public void setUsername(Object username) {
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

}
