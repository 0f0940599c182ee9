/*
 * Holds the mail settings for one document type of a plant: copy and blind-copy addresses, sender
 * account, subject, body and a delay. getBodyForPassword builds the text of a mail that must carry
 * a web user's password, using PASSWORD_PLACEHOLDER to find the insertion point.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.Plant;
import obvatia.bl.PersistentObject;

public class EmailSetting extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public EmailSetting() {
		super();
	}

	public EmailSetting(long id) {
		this();
		setID(id);
	}

	private Plant plant;
	private int documentType;
	private String toCC;
	private String toBCC;
	private String fromAccount;
	private String subject;
	private String body;
	/**
	 * A plain int whose unit is not stated here; it is 0 until set.
	 */
	private int delay;

	public String getToCC() {
		return toCC;
	}

	public void setToCC(String toCC) {
		this.toCC = toCC;
	}

	public String getToBCC() {
		return toBCC;
	}

	public void setToBCC(String toBCC) {
		this.toBCC = toBCC;
	}

	public String getFromAccount() {
		return fromAccount;
	}

	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	/** Where a mail body takes the password of a web user. */
	public static final String PASSWORD_PLACEHOLDER = "%PASSWORD%";

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	/**
	 * The body with the password in the place of the placeholder, or after the body when it has
	 * none.
	 */
	public String getBodyForPassword(String password) {
		// A null body counts as empty, so the result is never null.
		String text = body == null ? "" : body;
		if (text.contains(PASSWORD_PLACEHOLDER)) {
			// Replaces every occurrence, and a null password becomes an empty string; for example,
			// body "Your password: %PASSWORD%" with "abc" gives "Your password: abc".
			return text.replace(PASSWORD_PLACEHOLDER, password == null ? "" : password);
		}
		// Without a placeholder, the password is appended on a new line only when the body is not
		// empty: "Hello" with "abc" gives "Hello", the platform line separator, then "abc", while
		// an empty body gives just "abc".
		return text + (text.length() > 0 ? System.getProperty("line.separator") : "") + (password == null ? "" : password);
	}

}
