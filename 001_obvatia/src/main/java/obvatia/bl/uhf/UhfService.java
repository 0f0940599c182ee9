package obvatia.bl.uhf;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dal.uhf.IPDUhfReaderConfiguration;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

/**
 * What the UHF manager does inside its transactions: the status of the readers and the mail about
 * a change of it.
 */
@Service
public class UhfService extends GenericService {

	/** The document type of the email settings for the mail about a reader's status. */
	public static final long EMAIL_DOCUMENT_TYPE_UHF_READER_STATUS = 20L;

	private IPDUHFReaderStatus pdUhfReaderStatus;
	private IPDUhfReaderConfiguration pdUhfReaderConfiguration;
	private IPDEmailSetting pdEmailSetting;

	/**
	 * Stores the status of the reader configuration: in its status row, or in a new row when it has
	 * none yet.
	 */
	public void updateStatusForUhfReaderConfiguration(Transaction trans, UHFReaderStatus readerStatus, long uhfReaderConfigurationId, int status)
			throws ServerArchipelException {
		if (readerStatus == null) {
			readerStatus = new UHFReaderStatus();
			readerStatus.setUhfReaderConfiguration(new UhfReaderConfiguration(uhfReaderConfigurationId));
			readerStatus.setStatus(status);
			readerStatus.setStatusTimestamp(new Timestamp(System.currentTimeMillis()));
			readerStatus.setID(pdUhfReaderStatus.create(trans, readerStatus));
		} else {
			readerStatus.setStatus(status);
			readerStatus.setStatusTimestamp(new Timestamp(System.currentTimeMillis()));
			pdUhfReaderStatus.store(trans, readerStatus);
		}
	}

	/**
	 * Mails that the reader failed or is connected again, following the email setting of its plant
	 * for reader status mails; a plant without such a setting gets no mail.
	 */
	public void sendEmailForUhfReaderStatusChange(long uhfReaderConfigurationId, boolean failure) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			UhfReaderConfiguration configuration = new UhfReaderConfiguration(uhfReaderConfigurationId);
			pdUhfReaderConfiguration.load(trans, configuration);
			if (configuration.getPlant() == null) {
				return;
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PLANT_ID", 1, Long.valueOf(configuration.getPlant().getID()), 9);
			sc.addCondition("documentType", 1, Long.valueOf(EMAIL_DOCUMENT_TYPE_UHF_READER_STATUS), 9);
			ArrayList settings = pdEmailSetting.getCollection(trans, sc);
			if (settings == null || settings.isEmpty()) {
				return;
			}
			EmailSetting emailSetting = (EmailSetting) settings.get(0);
			AppServer appServer = AppServer.getInstance();
			MailSender mailSender = new MailSender();
			mailSender.setSmtpServer(appServer.getStringSettingValue(configuration.getPlant(), "SMTPSERVERNAME"));
			mailSender.setMailPort(appServer.getIntSettingValue(configuration.getPlant(), "MAILPORT"));
			mailSender.setUserName(appServer.getStringSettingValue(configuration.getPlant(), "MAILUSERNAME"));
			mailSender.setPassword(appServer.getStringSettingValue(configuration.getPlant(), "MAILUSERPASSWORD"));
			String text = "UHF reader " + configuration.getIpAddress() + ":" + configuration.getPortNumber()
					+ (failure ? " failed" : " is connected again") + " (" + new Timestamp(System.currentTimeMillis()) + ")";
			String body = emailSetting.getBody() == null ? text : emailSetting.getBody() + System.getProperty("line.separator") + text;
			String[] to = emailSetting.getToCC() == null ? new String[0] : emailSetting.getToCC().split("[;,]");
			String[] bcc = emailSetting.getToBCC() == null ? new String[0] : emailSetting.getToBCC().split("[;,]");
			mailSender.sendEmail(to, new String[0], bcc, emailSetting.getFromAccount(),
					emailSetting.getSubject() == null ? text : emailSetting.getSubject(), body, (String) null);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error sending the mail about UHF reader " + uhfReaderConfigurationId);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

}
