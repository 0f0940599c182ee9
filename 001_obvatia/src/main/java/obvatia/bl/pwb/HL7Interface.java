/*
 * doImport lists the unread files of the configured folder in name order and reads each one whole.
 * It walks the segments, keeping the trigger event of the latest MSH, and hands each PID to
 * processPatient. That method issues an update through executeUpdate on the shared transaction.
 * Each file ends in one commit, or one rollback on any error.
 */
package obvatia.bl.pwb;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.apache.log4j.Logger;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Imports the HL7 (version 2) patient administration messages of a plant's care homes from the
 * files in its HL7IMPORTDIR. The client is the one whose admin number is the patient ID of the PID
 * segment (field 3): an admission or update (ADT A01, A04, A08) takes over the name (field 5,
 * family^given) and the gender (field 8); a discharge (ADT A03) ends the client on the date of the
 * message. A file read is renamed to <name>.done.
 */
public class HL7Interface implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(HL7Interface.class);

	/**
	 * Transient, so a deserialized copy has null session and transaction, while plant is
	 * serialized with the object.
	 */
	private final transient Session session;
	private final transient Transaction trans;
	private final Plant plant;

	public HL7Interface(Session session, Transaction trans, Plant plant) {
		this.session = session;
		this.trans = trans;
		this.plant = plant;
	}

	public void doImport() throws ServerArchipelException {
		String importDir = AppServer.getInstance().getStringSettingValue(plant, "HL7IMPORTDIR");
		// A missing or blank setting, or a folder that listFiles can't read, gives null, and the
		// import then does nothing.
		File[] files = (importDir == null || importDir.trim().length() == 0) ? null
				: new File(importDir.trim()).listFiles((dir, name) -> !name.toLowerCase().endsWith(".done"));
		if (files == null)
			return;
		// Files run in path name order, so with a.hl7 and b.hl7 the updates from b.hl7 come last
		// and win for the same patient.
		Arrays.sort(files);
		for (File file : files) {
			try {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				// Reset for each file, so a PID before the file's first MSH is skipped, and each
				// later MSH replaces the event.
				String event = null;
				for (String segment : text.split("[\r\n]+")) {
					String[] fields = segment.split("\\|", -1);
					if (fields[0].equals("MSH") && fields.length > 8) {
						// MSH-9 is the message type (ADT^A01); MSH-1 is the separator itself, so
						// its fields are one position lower in the split
						String[] type = fields[8].split("\\^", -1);
						// Only the trigger event is kept: ADT^A08 gives A08, so the message type
						// is not checked. A type with no second component gives null, and PIDs are
						// then skipped until the next MSH.
						event = type.length > 1 ? type[1] : null;
					} else if (fields[0].equals("PID") && fields.length > 5 && event != null) {
						// PID fields are not shifted the way MSH fields are, so pid[3] is PID-3;
						// the length check guarantees that pid[5] exists.
						processPatient(event, fields);
					}
				}
				// One commit covers all the messages of a file, so an error in any segment also
				// rolls back the updates made earlier from that file.
				trans.commit();
			} catch (Exception e) {
				trans.rollback();
				ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
				continue;
			}
			// Reached only after a commit, so a failed file keeps its name and the next run reads
			// it again.
			file.renameTo(new File(file.getPath() + ".done"));
			logger.info("HL7 messages imported from " + file.getPath());
		}
	}

	private void processPatient(String event, String[] pid) throws Exception {
		String patientID = pid[3].split("\\^", -1)[0].trim();
		// the admin number of a client is numeric; other patient IDs name no client
		if (!patientID.matches("\\d+"))
			return;
		// Only digits reach this line, but more than 19 of them overflow long and throw
		// NumberFormatException, which rolls back the file.
		Long adminNumber = Long.valueOf(patientID);
		if (event.equals("A03")) {
			// The date is today's date on the server clock, not one taken from the message. Every
			// client with this admin number is updated, and no matching client is not an error.
			executeUpdate("update CLIENT set DATEINACTIVE = ? where ADMINNUMBER = ?", new java.sql.Date(System.currentTimeMillis()), adminNumber);
		} else if (event.equals("A01") || event.equals("A04") || event.equals("A08")) {
			String[] name = pid[5].split("\\^", -1);
			// A PID shorter than nine fields, or a blank gender, stores null.
			String gender = pid.length > 8 ? pid[8].trim() : "";
			// A PID-5 of A^B stores NAME A and FIRSTNAME B; A alone leaves FIRSTNAME null, and an
			// empty PID-5 stores an empty name.
			executeUpdate("update CLIENT set NAME = ?, FIRSTNAME = ?, GENDER = ? where ADMINNUMBER = ?", name[0].trim(),
					name.length > 1 ? name[1].trim() : null, gender.length() == 0 ? null : gender, adminNumber);
		}
	}

	private void executeUpdate(String sql, Object... params) throws Exception {
		PreparedStatement stmt = null;
		try {
			// The connection belongs to the transaction, so only the statement is closed here;
			// parameters bind by position from 1, in the order given.
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}
}
