package obvatia.bl.applicationaccess;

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

	private String toCC;
	private String toBCC;
	private String fromAccount;
	private String subject;
	private Object body;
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

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

}
