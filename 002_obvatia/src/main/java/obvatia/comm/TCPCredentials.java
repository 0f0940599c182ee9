/*
 * Plain mutable holder of a user name, password and reader ID. None of the values is checked, and
 * readerID stays 0 until it is set.
 */
package obvatia.comm;

/**
 * The login of a TCP/IP reader that asks for one (user name, password and the ID of the reader).
 */
public class TCPCredentials {

	private String username;
	private String password;
	private long readerID;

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

	public long getReaderID() {
		return readerID;
	}

	public void setReaderID(long readerID) {
		this.readerID = readerID;
	}
}
