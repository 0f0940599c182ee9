/*
 * Handles the UHF reader work that touches the database: storing a reader configuration's status,
 * mailing a status change to the recipients in the plant's email setting, and counting items per
 * production process buffer. The status and buffer methods run in the caller's Transaction and
 * leave ending it to the caller. The mail method takes its own transaction from TransactionManager
 * and releases it in finally. Nothing in this class assigns the three persistence fields, so they
 * have to be filled in before any method uses them.
 */
package obvatia.bl.uhf;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dal.uhf.IPDUhfReaderConfiguration;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.ProductionProcessBufferDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
		// With no row yet, a new one is built around a configuration object that carries only the
		// ID, and the ID that create returns is written back. The new object stays local, so the
		// caller's variable still holds null afterwards.
		if (readerStatus == null) {
			readerStatus = new UHFReaderStatus();
			readerStatus.setUhfReaderConfiguration(new UhfReaderConfiguration(uhfReaderConfigurationId));
			readerStatus.setStatus(status);
			readerStatus.setStatusTimestamp(new Timestamp(System.currentTimeMillis()));
			readerStatus.setID(pdUhfReaderStatus.create(trans, readerStatus));
		} else {
			// uhfReaderConfigurationId is not used in this branch; the row keeps the configuration
			// it already has, and only the status and timestamp change.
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
			// A configuration without a plant has no settings to look up, so the method returns
			// without sending mail.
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
			// When several settings match, only the first one is used.
			EmailSetting emailSetting = (EmailSetting) settings.get(0);
			AppServer appServer = AppServer.getInstance();
			MailSender mailSender = new MailSender();
			// The SMTP server, port, user name and password are read per plant from AppServer
			// settings.
			mailSender.setSmtpServer(appServer.getStringSettingValue(configuration.getPlant(), "SMTPSERVERNAME"));
			mailSender.setMailPort(appServer.getIntSettingValue(configuration.getPlant(), "MAILPORT"));
			mailSender.setUserName(appServer.getStringSettingValue(configuration.getPlant(), "MAILUSERNAME"));
			mailSender.setPassword(appServer.getStringSettingValue(configuration.getPlant(), "MAILUSERPASSWORD"));
			// For example, failure true for a reader on port 5084 gives "UHF reader
			// <ipAddress>:5084 failed (<now>)", with the time in Timestamp's text form.
			String text = "UHF reader " + configuration.getIpAddress() + ":" + configuration.getPortNumber()
					+ (failure ? " failed" : " is connected again") + " (" + new Timestamp(System.currentTimeMillis()) + ")";
			// A configured body comes first and the status line follows after a line break;
			// without a configured body, the status line is the whole body.
			String body = emailSetting.getBody() == null ? text : emailSetting.getBody() + System.getProperty("line.separator") + text;
			// Recipients may be separated by semicolons or commas, so "a;b,c" splits into three
			// entries. Surrounding spaces are not trimmed, and a null field gives no recipients of
			// that kind.
			String[] to = emailSetting.getToCC() == null ? new String[0] : emailSetting.getToCC().split("[;,]");
			String[] bcc = emailSetting.getToBCC() == null ? new String[0] : emailSetting.getToBCC().split("[;,]");
			// The CC argument is always empty, and the setting's toCC goes to the To list. A null
			// subject falls back to the status line.
			mailSender.sendEmail(to, new String[0], bcc, emailSetting.getFromAccount(),
					emailSetting.getSubject() == null ? text : emailSetting.getSubject(), body, (String) null);
		} catch (Exception e) {
			// Every failure, from loading to sending, is only logged, so the method returns
			// normally and the caller cannot tell whether a mail went out.
			ExceptionHandlerServer.handleWithLogOnly(e, "Error sending the mail about UHF reader " + uhfReaderConfigurationId);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The production process buffers of the plant per production process (in process and code
	 * order), each with the number of unique items of the plant now in it that match the filter.
	 */
	public Map<Integer, List<ProductionProcessBufferDTO>> findProductionProcessBuffersPerPlant(Transaction trans, long plantID,
			FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException {
		Map<Integer, List<ProductionProcessBufferDTO>> buffers = new LinkedHashMap<Integer, List<ProductionProcessBufferDTO>>();
		List<Long> values = new ArrayList<Long>();
		// The item count is a correlated subquery for each buffer, so a buffer with no matching
		// items still appears, with a count of 0.
		StringBuilder sql = new StringBuilder(
				"SELECT PPB.PRODUCTIONPROCESSBUFFER_ID, PPB.CODE, PPB.DESCRIPTION, PPB.PRODUCTIONPROCESS, \n" +
				"       (SELECT COUNT(*) FROM UNIQUEITEMBUFFERINFO UBI \n" +
				"         WHERE UBI.PRODPROCESSBUFFER_ID = PPB.PRODUCTIONPROCESSBUFFER_ID \n" +
				"           AND UBI.PLANT_ID = ? ");
		// values holds the bind parameters in exactly the order their ? marks appear: the
		// subquery's plant, then the optional filters, then the outer plant. For example, filters
		// with only productID 7 and customerID 3 give [plantID, 7, 3, plantID].
		values.add(Long.valueOf(plantID));
		// A null filter, or one with every ID null, counts all of the plant's items in each
		// buffer. The filters that are set all apply together, so a product group and a product
		// must both match.
		if (filterOptions != null) {
			if (filterOptions.getProductGroupID() != null) {
				sql.append("\n           AND UBI.PRODUCT_LINK_ID IN (SELECT P.PRODUCT_ID FROM PRODUCT P WHERE P.PRODUCTGROUP_ID = ?) ");
				values.add(filterOptions.getProductGroupID());
			}
			if (filterOptions.getProductID() != null) {
				sql.append("\n           AND UBI.PRODUCT_LINK_ID = ? ");
				values.add(filterOptions.getProductID());
			}
			if (filterOptions.getSizeDefinitionID() != null) {
				sql.append("\n           AND UBI.SIZEDEFINITION_LINK_ID = ? ");
				values.add(filterOptions.getSizeDefinitionID());
			}
			if (filterOptions.getCustomerID() != null) {
				sql.append("\n           AND UBI.RELATEDCUSTOMER_LINK_ID = ? ");
				values.add(filterOptions.getCustomerID());
			}
		}
		sql.append(") NUMBEROFITEMS \n" +
				"  FROM PRODUCTIONPROCESSBUFFER PPB \n" +
				" WHERE PPB.PLANT_ID = ? \n" +
				" ORDER BY PPB.PRODUCTIONPROCESS, PPB.CODE");
		values.add(Long.valueOf(plantID));

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			int idx = 1;
			for (Long value : values)
				stmt.setLong(idx++, value.longValue());
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductionProcessBufferDTO buffer = new ProductionProcessBufferDTO();
				buffer.setId(rs.getLong(1));
				buffer.setCode(rs.getString(2));
				buffer.setDescription(rs.getString(3));
				buffer.setProductionProcess(rs.getInt(4));
				buffer.setNumberOfItems(rs.getInt(5));
				// Rows arrive ordered by process and then by code, and the LinkedHashMap keeps
				// keys in the order first seen, so iteration follows ascending process and each
				// list keeps code order.
				Integer process = Integer.valueOf(buffer.getProductionProcess());
				List<ProductionProcessBufferDTO> list = buffers.get(process);
				if (list == null) {
					list = new ArrayList<ProductionProcessBufferDTO>();
					buffers.put(process, list);
				}
				list.add(buffer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return buffers;
	}

}
