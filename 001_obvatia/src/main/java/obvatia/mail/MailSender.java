/*
 * Set the server, port and login through the setters, then call a sendEmail overload. The two
 * short forms pass through to the array form, which builds a new mail session from the current
 * settings on every call, so a change takes effect on the next send. A message is multipart: a
 * UTF-8 text part first, then one part for each attachment file. Every MessagingException,
 * including one from a malformed address, becomes a SendEmailException with the cause text
 * attached.
 */
package obvatia.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends e-mails through an SMTP server (with a user name it logs on, and it uses TLS when the
 * server offers it), with files attached.
 */
public class MailSender {

	private String smtpServer;
	/**
	 * The default is 25. Port 465 also switches on implicit SSL in sendEmail, while STARTTLS is
	 * requested on every port.
	 */
	private int mailPort = 25;
	private String userName;
	private String password;
	private boolean debug = false;

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Writes the SMTP dialogue to the console. */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Sends a text to one address. */
	public void sendEmail(String to, String from, String subject, String body) throws SendEmailException {
		// The (String[]) cast selects the array overload. The null cc, bcc and files lists add
		// nothing.
		sendEmail(new String[] { to }, null, null, from, subject, body, (String[]) null);
	}

	/** Sends a text with one file attached (null: none). */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String file) throws SendEmailException {
		sendEmail(to, cc, bcc, from, subject, body, file == null ? null : new String[] { file });
	}

	/** Sends a text with files attached (null: none). */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String[] files) throws SendEmailException {
		// This is checked first, so no session is built for a missing or blank server name.
		if (smtpServer == null || smtpServer.trim().length() == 0)
			throw new SendEmailException("No SMTP server set", null);
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer.trim());
		props.put("mail.smtp.port", String.valueOf(mailPort));
		props.put("mail.smtp.starttls.enable", "true");
		if (mailPort == 465)
			props.put("mail.smtp.ssl.enable", "true");
		// Login happens only with a non-blank user name. A null password is sent as an empty one.
		final boolean auth = userName != null && userName.trim().length() > 0;
		props.put("mail.smtp.auth", String.valueOf(auth));
		jakarta.mail.Session session = jakarta.mail.Session.getInstance(props, auth ? new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(userName, password == null ? "" : password);
			}
		} : null);
		session.setDebug(debug);
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, addresses(to));
			msg.setRecipients(Message.RecipientType.CC, addresses(cc));
			msg.setRecipients(Message.RecipientType.BCC, addresses(bcc));
			// A null subject or body becomes empty text instead of failing.
			msg.setSubject(subject == null ? "" : subject, "UTF-8");
			msg.setSentDate(new Date());
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body == null ? "" : body, "UTF-8");
			content.addBodyPart(text);
			if (files != null) {
				for (String f : files) {
					// Blank entries are skipped, but a named file that does not exist stops the
					// whole send before anything goes out.
					if (f == null || f.trim().length() == 0)
						continue;
					File file = new File(f);
					if (!file.isFile())
						throw new SendEmailException("Attachment not found: " + f, null);
					MimeBodyPart part = new MimeBodyPart();
					part.setDataHandler(new DataHandler(new FileDataSource(file)));
					part.setFileName(file.getName());
					content.addBodyPart(part);
				}
			}
			msg.setContent(content);
			// The check runs after all three lists are set, so a mail with only BCC recipients
			// still passes. A mail with no recipient in any list is not sent.
			if (msg.getAllRecipients() == null || msg.getAllRecipients().length == 0)
				throw new SendEmailException("No recipient given", null);
			Transport.send(msg);
		}
		catch (MessagingException e) {
			// The exception's toString travels as the original message, next to the short text.
			throw new SendEmailException("E-mail could not be sent: " + e.getMessage(), e.toString());
		}
	}

	/**
	 * Each non-blank entry may hold several addresses separated by commas or semicolons, so an
	 * entry with two addresses joined by a semicolon gives two results. Null or all-blank input
	 * gives an empty array. A malformed entry throws AddressException, which sendEmail turns into
	 * a SendEmailException.
	 */
	private static Address[] addresses(String[] list) throws AddressException {
		ArrayList<Address> result = new ArrayList<Address>();
		if (list != null)
			for (String a : list)
				if (a != null && a.trim().length() > 0)
					for (InternetAddress ia : InternetAddress.parse(a.replace(';', ',')))
						result.add(ia);
		return result.toArray(new Address[0]);
	}
}
