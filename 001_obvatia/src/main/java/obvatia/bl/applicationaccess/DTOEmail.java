/*
 * Bundles what sending a mail needs: a MailSender, the SMTP server name and port, a login name and
 * password, and the recipient. Serializing an instance also serializes the MailSender it holds, so
 * that object must itself be serializable or null.
 */
package obvatia.bl.applicationaccess;

import obvatia.mail.MailSender;

import java.io.Serializable;

public class DTOEmail implements Serializable {

	private static final long serialVersionUID = 1L;

	private MailSender mailSender;
	private String smtpServerName;
	/**
	 * Defaults to 0 until set; nothing here checks that it is a valid port number.
	 */
	private int mailPort;
	private String mailUserName;
	private String mailUserPass;
	private String mailTo;

	public MailSender getMailSender() {
		return mailSender;
	}

	public void setMailSender(MailSender mailSender) {
		this.mailSender = mailSender;
	}

	public String getSmtpServerName() {
		return smtpServerName;
	}

	public void setSmtpServerName(String smtpServerName) {
		this.smtpServerName = smtpServerName;
	}

	public int getMailPort() {
		return mailPort;
	}

	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}

	public String getMailUserName() {
		return mailUserName;
	}

	public void setMailUserName(String mailUserName) {
		this.mailUserName = mailUserName;
	}

	public String getMailUserPass() {
		return mailUserPass;
	}

	public void setMailUserPass(String mailUserPass) {
		this.mailUserPass = mailUserPass;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

}
