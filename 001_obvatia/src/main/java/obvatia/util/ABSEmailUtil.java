/*
 * Builds a DTOEmail from the mail settings of the plant of the session's current business unit,
 * read through AppServer. It also gives the DTO a MailSender set up with the same server, port,
 * user and password. Only the server name is checked; the port, user and password go in exactly as
 * AppServer returns them. With a positive user ID, the recipient address is read in the caller's
 * transaction.
 */
package obvatia.util;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;

/** The mail settings of the plant of a session, checked and ready for sending. */
public class ABSEmailUtil {

	/**
	 * The mail server settings of the plant of the session (SMTPSERVERNAME, MAILPORT,
	 * MAILUSERNAME, MAILUSERPASSWORD) with a mail sender set up with them, and the address of the
	 * user (-1: none) the mail goes to. A setting that is missing throws ServerArchipelException.
	 */
	public DTOEmail emailSettingValidations(Transaction trans, Session session, long sysUserID) throws ServerArchipelException {
		AppServer appServer = AppServer.getInstance();
		obvatia.bl.plant.Plant plant = session.getCurrentBusinessUnit().getPlant();
		DTOEmail dto = new DTOEmail();
		String smtpServer = appServer.getStringSettingValue(plant, "SMTPSERVERNAME");
		// A server name that is null or only blanks stops the method before anything is built, so
		// no sender is ever made without a host.
		if (smtpServer == null || smtpServer.trim().length() == 0)
			throw new ServerArchipelException("System setting SMTPSERVERNAME is not defined for plant " + plant.getCode(), null);
		int port = appServer.getIntSettingValue(plant, "MAILPORT");
		String user = appServer.getStringSettingValue(plant, "MAILUSERNAME");
		String password = appServer.getStringSettingValue(plant, "MAILUSERPASSWORD");
		dto.setSmtpServerName(smtpServer);
		dto.setMailPort(port);
		dto.setMailUserName(user);
		dto.setMailUserPass(password);
		MailSender sender = new MailSender();
		sender.setSmtpServer(smtpServer);
		sender.setMailPort(port);
		sender.setUserName(user);
		sender.setPassword(password);
		dto.setMailSender(sender);
		// A user ID of 0 or less leaves the recipient unset. Otherwise the EMAILADDRESS of the
		// SYSTEMUSER row with that ID is read, and a null result gives a null recipient.
		if (sysUserID > 0) {
			Object mailTo = HelperService.getObjectByCode(trans, "SYSTEMUSER", "EMAILADDRESS", 1, new String[] { "SYSTEMUSER_ID" }, new Object[] { Long.valueOf(sysUserID) });
			dto.setMailTo(mailTo == null ? null : mailTo.toString());
		}
		return dto;
	}
}
