package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {
	private Session session;

	private IPDCustomer pdCustomer;

	private IPDWearerEmployment pdWearerEmployment;

	ABSResourceBundle res;

	/**
	 * This method exports info about garments in circulation into the ASCII file Garment.txt
	 * in the customer's DOWNLOAD folder.
	 *
	 * @param proxyPL
	 *            - progress listener
	 * @param customerID
	 *            - unified customer code
	 * @param minGDCode -
	 *            minimum garment dispenser code
	 * @param maxGDCode -
	 *            maximum garment dispenser code
	 * @param fromIssueDate -
	 *            from issue date
	 * @param toIssueDate -
	 *            to issue date
	 * @throws ServerArchipelException
	 */
	public void exportGarments(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode,
			String maxGDCode, Date fromIssueDate, Date toIssueDate) throws ServerArchipelException {
		String path = "";
		Transaction trans = null;
		MyLogFile log = null;
		BufferedWriter file = null;
		try {
			boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

			boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// The ID code field is 16 characters wide for the LTS, BOH and VOS companies and 15
			// for every other company; longer IDs are cut and shorter ones are zero-padded on the
			// left.
			int IDCodeLength = (isLTS || isBOH || isVOS) ? 16 : 15;
			// Only LTS gets a 10-character size code field; all others get 3. The three blank
			// filler fields near the end of each record use the same width, so the record length
			// depends on the company.
			int sizeCodeLength = isLTS ? 10 : 3;

			trans = TransactionManager.getInstance().getTransaction(session);

			// find customer info
			Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
			log = new MyLogFile("InitialUpload_ExportGarments_Customer" +
					customer.getNumber() + res.getString("KEY3") +
					ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
			log.write(res.getString("msgProcess_started_on") + " " + new java.util.Date());
			proxyPL.setMessage(res.getString(" proxyPL_Message88"));
			log.write(res.getString(" proxyPL_Message88"));
			boolean exportSecondary = false;
			try {
				path = AppServer.getInstance().getStringSettingValue(
						session.getCurrentBusinessUnit().getPlant(),
						"PATHFORTRANSFERGDINFO");
			} catch (Exception e) {
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + " "
						+ "PATHFORTRANSFERGDINFO" + " "
						+ res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
				log.write(res.getString(" proxyPL_Message6") + " "
						+ "PATHFORTRANSFERGDINFO" + " "
						+ res.getString("msgnot_defined_"));
				ExceptionHandlerServer.handle(e);
				return;
			}
			try {
				exportSecondary = AppServer.getInstance().getBooleanSettingValue(
						session.getCurrentBusinessUnit().getPlant(),
						"EXPORTSECONDARYIDCODE");
			} catch (Exception e) {
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + " "
						+ "EXPORTSECONDARYIDCODE" + " "
						+ res.getString("msgnot_defined_"));
				log.write(res.getString(" proxyPL_Message6") + " "
						+ "EXPORTSECONDARYIDCODE" + " "
						+ res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			// Output goes to <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD, and the folder is
			// created if it is missing.
			path += File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
			File dir = new File(path);
			boolean folderCreated = false;
			if (!dir.isDirectory()) {
				folderCreated = dir.mkdirs();
				if (!folderCreated) {
					throw new Exception("Failed to create file!");
				}
			}
			path = dir.getPath();
			String fileName = path + File.separatorChar + "Garment.txt";
			// create file
			try {
				// FileWriter truncates any existing Garment.txt, so an earlier export is
				// overwritten before the garment query runs.
				file = new BufferedWriter(new FileWriter(fileName));
			} catch (Exception ex) {
				proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
				proxyPL.endProcess(session);
				log.write(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
				ExceptionHandlerServer.handle(ex);
				return;
			}

			ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(
					trans, customerID, minGDCode, maxGDCode,
					fromIssueDate, toIssueDate);
			// When there are no garments the method returns before anything is written, so
			// Garment.txt is left open and empty, the transaction is never committed, and
			// endProcess is not called on this path.
			if (garments == null || garments.size() == 0) {
				proxyPL.setMessage(res.getString(" proxyPL_Message89"));
				log.write(res.getString(" proxyPL_Message89"));
				return;
			}
			// write head line -- customer's name
			file.write(customer.getSearchName() + "\r\n");
			// write second line - date, time and number of garments
			Calendar cal = Calendar.getInstance();
			// Second header line is DDMMHHmm plus the garment count zero-padded to 4 digits, e.g.
			// 5 March 14:07 with 37 garments gives "050314070037"; Calendar months are 0-based,
			// hence the 1 +.
			file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
					+ ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))
					+ ABSUtil.LeftPad(String.valueOf(garments.size()), 4, '0')
					+ "\r\n");
			proxyPL.setNoOfUnitsBar(garments.size());
			String prdCode = "";
			String sizeCode = "";
			Iterator it = garments.iterator();
			long prevWearer = -1;
			UniqueItemNonPool ui;
			while (it.hasNext()) {
				ui = (UniqueItemNonPool)it.next();
				// A wearer message is logged only when the wearer number changes, so it appears
				// once per run of consecutive garments for the same wearer.
				if (prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber()) {
					proxyPL.setMessage(res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
					log.write(res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
					prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
				}
				// With EXPORTSECONDARYIDCODE on, a garment with a null or empty secondary ID is
				// skipped, but the bar still advances so the progress count matches
				// garments.size() from the header.
				if (exportSecondary && (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message92") +
							" " + ui.getPrimaryID()	+ "." + res.getString("Line_not_exported"));
					log.write("\t"+res.getString(" proxyPL_Message92") +
							" " + ui.getPrimaryID()	+ "." + res.getString("Line_not_exported"));
					proxyPL.incrementBar();
					continue;
				}
				if (exportSecondary) {
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message94")+
							" " + ui.getSecondaryID());
					log.write("\t"+res.getString(" proxyPL_Message94")+
							" " + ui.getSecondaryID());
				} else {
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message90")+
							" " + ui.getPrimaryID());
					log.write("\t"+res.getString(" proxyPL_Message90")+
							" " + ui.getPrimaryID());
				}
				// Every garment record starts with record type "2". The field widths below are
				// fixed because the receiving side reads by column position.
				file.write("2");
				// write the wearer number
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber()), 15, '0'));
				String hlpStr = ui.getWearerEmployment().getWearer().getSearchName();
				if (hlpStr.length() > 16) {
					hlpStr = hlpStr.substring(0, 16);
				}
				file.write(ABSUtil.rightPad(hlpStr, 16, ' '));
				// write the garment type
				prdCode = (ui.getProduct().getLegacyProductCode() == null) ?
						ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
				// An empty legacy product code falls back to the product code just like a null one
				// does; this overrides the conditional assigned just above.
				if (ui.getProduct().getLegacyProductCode() == null
						|| ui.getProduct().getLegacyProductCode().equals("" ))
					prdCode = ui.getProduct().getCode();
				else
					prdCode = ui.getProduct().getLegacyProductCode();
				// The garment type field is a fixed 6 characters, e.g. "ABCDEFGH" is written as
				// "ABCDEF" and reported as truncated, while "AB" becomes "AB    ".
				if (prdCode.length() > 6) {
					file.write(prdCode.substring(0, 6));
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message91") + " " + prdCode + " " +
							res.getString(" proxyPL_Message83"));
					log.write("\t"+res.getString(" proxyPL_Message91") + " " + prdCode + " " +
							res.getString(" proxyPL_Message83"));
				} else {
					file.write(ABSUtil.rightPad(prdCode, 6, ' '));
				}
				// write the ID Code
				if	(!exportSecondary) {
					if (ui.getPrimaryID().length() > IDCodeLength) {
						file.write(ui.getPrimaryID().substring(0,IDCodeLength));
						proxyPL.setMessage("\t"+res.getString(" proxyPL_Message90")+
								" " + ui.getPrimaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t"+res.getString(" proxyPL_Message90")+
								" " + ui.getPrimaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					} else {
						file.write(ABSUtil.LeftPad(ui.getPrimaryID(), IDCodeLength, '0'));
					}
				} else {
					if (ui.getSecondaryID().length() > IDCodeLength) {
						file.write(ui.getSecondaryID().substring(0,IDCodeLength));
						proxyPL.setMessage("\t"+res.getString(" proxyPL_Message94")+
								" " + ui.getSecondaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t"+res.getString(" proxyPL_Message94")+
								" " + ui.getSecondaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					} else {
						file.write(ABSUtil.LeftPad(ui.getSecondaryID(), IDCodeLength, '0'));
					}
				}
				// write the last issue date
				if (ui.getUniqueItemFixedInfo().getLastIssueDate() == null ) {
					// A garment with no last issue date gets today's date instead, so this field
					// is never empty.
					cal.setTime(new Timestamp(System.currentTimeMillis()));
				} else {
					cal.setTime(ui.getUniqueItemFixedInfo().getLastIssueDate());
				}
				// The issue date is written as DDMMYYYY, e.g. 5 March 2024 gives "05032024".
				file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) +
						ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) +
						String.valueOf(cal.get(Calendar.YEAR)));
				// write the size code
				sizeCode = (ui.getSizeDefinition().getLegacySizeCode() == null) ?
						ui.getSizeDefinition().getCode() : ui.getSizeDefinition().getLegacySizeCode();
				if (sizeCode.length() > sizeCodeLength) {
					file.write(sizeCode.substring(0,sizeCodeLength));
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message95") + " " + sizeCode + " "
							+ res.getString(" proxyPL_Message96"));
					log.write("\t"+res.getString(" proxyPL_Message95") + " " + sizeCode + " "
							+ res.getString(" proxyPL_Message96"));
				} else {
					file.write(ABSUtil.rightPad(sizeCode, sizeCodeLength,' '));
				}
				// garment dispenser number, followed by "90" when all inventory lines have personalized garments
				hlpStr = "";
				// The flag stays "00" when the lookup throws; the error is handled and that record
				// is still written.
				hlpStr = "00";
				boolean is90 = false;
				try {
					// This lookup runs once per garment, not once per wearer, even when
					// consecutive garments belong to the same wearer.
					is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(trans, customer.getNumber(), ui.getWearerEmployment().getWearer().getWearerNumber());
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
				if (is90) {
					hlpStr = "90";
				}
				// A padding length of 1 only ensures at least one digit; a dispenser number with
				// more digits is written in full, which shifts every following column.
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getGarmentDispenser().getDispenserNumber()), 1, '0') +
						hlpStr);
				// fixed filler fields
				file.write("0000000000");
				file.write("00");
				file.write(" ");
				file.write("  ");
				file.write(ABSUtil.rightPad("", sizeCodeLength,' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength,' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength,' '));
				file.write(ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() ? "N" : "G");
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWashesTotal()), 4, '0'));
				file.write("        ");
				file.write("\r\n");
				proxyPL.incrementBar();
			}
			trans.commit();
			proxyPL.setMessage(res.getString("msgExport_files_for_customer")+" "+customer.getNumber()+" "+res.getString("msgcreated_succesfully_in")+" "+fileName);
			log.write(res.getString("msgExport_files_for_customer")+" "+customer.getNumber()+" "+res.getString("msgcreated_succesfully_in")+" "+fileName);
		} catch (ProcessCancelledException ex) {
			return;
		} catch (Exception ex) {
			proxyPL.setMessage(res.getString(" proxyPL_Message87")+" "+ex.getMessage());
			proxyPL.endProcess(session);
			try {
				if (log != null) {
					log.write(res.getString(" proxyPL_Message87")+" "+ex.getMessage());
				}
			} catch (IOException e) {
			}
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			if (log != null) {
				try {
					log.close();
				} catch (IOException e) {
				}
			}
			// The transaction is released on every path, including the early returns taken inside
			// the try block.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Delegates to the full overload of exportGarmentsKR.
	 */
	public void exportGarmentsKR(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log,
			BufferedWriter file, long customerID, String minGDCode,
			String maxGDCode, Date fromIssueDate, Date toIssueDate) throws IOException, ServerArchipelException {
		exportGarmentsKR(trans, proxyPL, log, file, customerID, minGDCode,
				maxGDCode, fromIssueDate, toIssueDate, false, null);
	}

}
