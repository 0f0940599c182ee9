package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {

	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDUniqueItem pdUniqueItem;
	private IPDRaggedItem pdRaggedItem;

	ABSResourceBundle res;

	/** Date format */
	protected SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

	/** Time format */
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");

	/** Record count for the G1 interface file */
	private long nG1;

	/** Record count for the G2 interface file */
	private long nG2;

	private ArrayList exportCustG1 = null;
	private ArrayList exportCustG2 = null;

	public int exportTransactionsForEnhancedInterface(Transaction trans, ScheduledProcessLogFile log, Customer customer,
			BufferedWriter file, CustomerGarmentDispenser cgd) throws ServerArchipelException, IOException {

		// Department and distribution point records are written only for enhanced dispensers.
		// Departments come before distribution points, so the 120 records precede the 130 records
		// in the file.
		if (!cgd.isEnhanced())
			return 0;
		int nrTransExported = 0;
		nrTransExported += exportDepartmentData(trans, log, customer, file);
		nrTransExported += exportDistributionPointData(trans, log, customer, file);
		return nrTransExported;
	}

	public int exportDistributionPointData(Transaction trans, ScheduledProcessLogFile log, Customer customer,
			BufferedWriter file) throws ServerArchipelException, IOException {
		ArrayList<DistributionPoint> distributionPointsNotExported = pdCustomerGarmentDispenser
				.getDistributionPointsNotExported(trans, customer.getID());
		// Null and empty lists both export nothing and return 0.
		if (distributionPointsNotExported == null || distributionPointsNotExported.size() == 0)
			return 0;
		int nrTransExported = 0;
		// A 130 record is fixed width: 3 + 6 + 2 + 40 + 12 + 30 + 2 + 30 + 1 = 126 characters,
		// plus CRLF. Every over-long field is cut to its width and logged, so the columns line up.
		for (DistributionPoint dp : distributionPointsNotExported) {
			file.write("130");
			String hlpStr; //Department Number (Char*6)
			hlpStr = String.valueOf(dp.getDepartment().getNumber()).trim();
			if (hlpStr.length() > 6) {
				hlpStr = hlpStr.substring(0, 6);
				log.addMessageLinePlusNewLine(
						"\t" + res.getString(" proxyPL_Message121") + " " + res.getString("proxyPL_Message83"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

			hlpStr = String.valueOf(dp.getDistributionPointNumber()).trim(); //DistributionPoint Number (2)
			if (hlpStr.length() > 2) {
				hlpStr = hlpStr.substring(0, 2);
				log.addMessageLinePlusNewLine(
						"\t" + res.getString("distribution_point") + " " + res.getString("Number") + " "
								+ res.getString(" proxyPL_Message86"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 2, ' '));

			// The description, cost center and delivery point values are used without a null
			// check, so each must be non-null.
			hlpStr = dp.getDescription(); //DistributionPoint Description (Char*40)
			if (hlpStr.length() > 40) {
				hlpStr = hlpStr.substring(0, 40);
				log.addMessageLinePlusNewLine("\t" + res.getString("distribution_point") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan40"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 40, ' '));

			hlpStr = dp.getCostCenter().getCode(); //Cost Center Number (Char*12)
			if (hlpStr.length() > 12) {
				hlpStr = hlpStr.substring(0, 12);
				log.addMessageLinePlusNewLine("\t" + res.getString("CostCenter") + " " + res.getString("code") + " "
						+ res.getString("proxyPL_Message712"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

			hlpStr = dp.getCostCenter().getDescription(); //CostCenter Description (Char*30)
			if (hlpStr.length() > 30) {
				hlpStr = hlpStr.substring(0, 30);
				log.addMessageLinePlusNewLine("\t" + res.getString("CostCenter") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan30"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

			hlpStr = dp.getDeliveryPoint().getCode();
			if (hlpStr.length() > 2) {
				hlpStr = hlpStr.substring(0, 2);
				log.addMessageLinePlusNewLine("\t" + res.getString("DeliveryPoint") + " " + res.getString("code") + " "
						+ res.getString(" proxyPL_Message86"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 2, ' '));

			hlpStr = dp.getDeliveryPoint().getDescription();
			if (hlpStr.length() > 30) {
				hlpStr = hlpStr.substring(0, 30);
				log.addMessageLinePlusNewLine("\t" + res.getString("DeliveryPoint") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan30"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

			// Active flag: "0" active, "1" inactive
			hlpStr = (dp.isActive() ? "0" : "1");
			file.write(hlpStr);
			file.write("\r\n");
			nrTransExported++;
		}
		return nrTransExported;
	}

	public int exportDepartmentData(Transaction trans, ScheduledProcessLogFile log, Customer customer,
			BufferedWriter file) throws ServerArchipelException, IOException {
		ArrayList<Department> departmentsNotExported = pdCustomerGarmentDispenser.getDepartmentsNotExported(trans,
				customer.getID());
		if (departmentsNotExported == null || departmentsNotExported.size() == 0)
			return 0;
		int nrTransExported = 0;
		// A 120 record is 3 + 6 + 40 + 1 = 50 characters plus CRLF. The number and description are
		// cut to 6 and 40 characters and padded on the right.
		for (Department dep : departmentsNotExported) {
			file.write("120");
			String hlpStr;
			//Department Number (Char*6)
			hlpStr = String.valueOf(dep.getNumber()).trim();
			if (hlpStr.length() > 6) {
				hlpStr = hlpStr.substring(0, 6);
				log.addMessageLinePlusNewLine(
						"\t" + res.getString(" proxyPL_Message121") + " " + res.getString("proxyPL_Message83"));
			}

			file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

			//Department Description (Char*40)
			hlpStr = dep.getDescription();
			if (hlpStr.length() > 40) {
				hlpStr = hlpStr.substring(0, 40);
				log.addMessageLinePlusNewLine("\t" + res.getString("msgSPDepartment") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan40"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 40, ' '));

			// Active flag: "0" active, "1" inactive
			hlpStr = (dep.isActive() ? "0" : "1");
			file.write(hlpStr);
			file.write("\r\n");
			nrTransExported++;
		}

		return nrTransExported;
	}

	/**
	 * 
	 * @param transactions
	 * @param prodCode
	 * @return the first entry with 20 as GDTransactionType and with prodCode as
	 *         ProductCode, null if there is none
	 */
	private GDTransaction checkIssueProdCode(ArrayList transactions, String prodCode) {
		Iterator it = transactions.iterator();

		while (it.hasNext()) {
			GDTransaction gdTrans = (GDTransaction) it.next();
			// A null product code never matches, even when prodCode is null.
			if ((gdTrans.getGdTransactionType() == 20) && (gdTrans.getProductCode() != null
					&& gdTrans.getProductCode().equals(prodCode))) {
				return gdTrans;
			}
		}

		return null;
	}

	private String getExportStr(String strRead, int posNr) {

		String hlpStr = "";

		// Null and empty input both give the two-character quoted empty string "". Unlike the
		// getters below, this result has no trailing comma.
		if (strRead == null || strRead.equals("")) {
			hlpStr = "\"\"";
			return hlpStr;
		}

		if (strRead.length() > posNr) {
			hlpStr = "\"" + strRead.substring(0, posNr).toString() + "\"";
		} else {
			hlpStr = "\"" + strRead + "\"";
		}

		return hlpStr;
	}

	/**
	 * Gets Garment Dispenser value as String for export
	 * 
	 * @param garmDisp Garment dispenser value, number, as String
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Garment dispenser value as String, up to 3 digits
	 */
	private String getGarmDispenser(String garmDisp, long gdID, ScheduledProcessLogFile log)
			throws ServerArchipelException {

		String hlpStr = "";
		// The value is cut to 3 characters whatever it holds. The length check below only logs and
		// does not change the result. "1234" exports as "123", and a null value exports as "".
		hlpStr = getExportStr(garmDisp, 3) + ",";
		String gdStr = "";

		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (garmDisp != null && !garmDisp.equals("") && garmDisp.length() > 3) {
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("GarmentDisp_NotNumeric1") + " " + garmDisp
						+ " " + res.getString("GarmentDisp_BigValue"));
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (Exception e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Function Code value as String for export
	 * 
	 * @param funcCode Function Code value as String
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Function Code value as String (2 Digit)
	 */
	private String getFunctionCode(String funcCode, long gdID, ScheduledProcessLogFile log)
			throws ServerArchipelException {

		String hlpStr = "";
		String gdStr = "";

		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (funcCode != null) {
				funcCode = funcCode.trim();
				// A non-numeric code becomes an empty field instead of being cut. For example "AB"
				// gives "", while "123" gives "12".
				if (!ABSUtil.containsJustDigits(funcCode) && !funcCode.equals("")) {
					hlpStr = "\"\",";
				} else {
					if (funcCode.length() > 2) {
						hlpStr = "\"" + funcCode.substring(0, 2) + "\",";
					} else {
						hlpStr = "\"" + funcCode + "\",";
					}
				}
			} else {
				hlpStr = "\"\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Primary ID value as String for export
	 * 
	 * @param primaryID Primary ID value as String
	 * @param gdID      Garment Dispenser Transaction ID; used for logging in case of
	 *                  errors
	 * @param log       Log file, used in case of exceptions (occur
	 * 
	 * @return Primary ID value as String, up to 15 digits
	 */
	private String getPrimaryID(String primaryID, long gdID, ScheduledProcessLogFile log) {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (primaryID == null) {
				hlpStr = "\"\",";
			} else if (primaryID.length() > 15) {
				// Primary IDs longer than 15 characters are cut to 15 and logged. Product codes
				// over 10 characters are cut to 10 in the same way.
				hlpStr = "\"" + primaryID.substring(0, 15) + "\",";
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("PrimaryID_BigStr1") + " " + primaryID + " "
						+ res.getString("PrimaryID_BigStr2"));
			} else {
				hlpStr = "\"" + primaryID + "\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Product Code value as String for export
	 * 
	 * @param prodCode Product Code value as String
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Product Code value as String, up to 10 digits
	 */
	private String getProductCode(String prodCode, long gdID, ScheduledProcessLogFile log) {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (prodCode == null || prodCode.equals("")) {
				hlpStr = "\"\",";
			} else {
				if (prodCode.length() > 10) {
					hlpStr = "\"" + prodCode.substring(0, 10) + "\",";
					log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("ProductCode_BigStr1") + " " + prodCode
							+ " " + res.getString("ProductCode_BigStr2"));
				} else {
					hlpStr = "\"" + prodCode + "\",";
				}
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Wearer Number value as String for export
	 * 
	 * @param wearerNr Wearer Number value
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Wearer Number value as String, up to 15 digits
	 */
	private String getWearerNumber(long wearerNr, long gdID, ScheduledProcessLogFile log)
			throws ServerArchipelException {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		String swearerNr;
		try {
			swearerNr = String.valueOf(wearerNr).trim();
			// Only a long with more than 15 characters is cut. A positive long has at most 19
			// digits, so the leading 15 digits are kept.
			if (swearerNr.length() > 15) {
				hlpStr = "\"" + swearerNr.substring(0, 15).toString() + "\",";
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("WearerNr_BigStr") + " " + swearerNr + " "
						+ res.getString("ProductCode_BigStr2"));
			} else {
				hlpStr = "\"" + swearerNr + "\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets AdminNr value as String for export: either CustomerEmployeeNumber, or
	 * WearerNumber when there is no CustomerEmployeeNumber
	 * 
	 * @param wearer Wearer
	 * @param gdID   Garment Dispenser Transaction ID; used for logging in case of
	 *               errors
	 * @param log    Log file, used in case of exceptions (occur
	 * 
	 * @return (Employee) AdminNr value as String
	 */
	private String getAdminNr(Wearer wearer, long gdID, ScheduledProcessLogFile log) throws ServerArchipelException {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}
		gdStr += res.getString("msgWarning") + ": ";

		try {
			if (wearer != null) {
				// A null or empty employee number falls back to the wearer number. A null wearer
				// gives "" and a warning line.
				if (wearer.getCustomerEmployeeNumber() == null || wearer.getCustomerEmployeeNumber().equals("")) {
					hlpStr = "\"" + wearer.getWearerNumber() + "\",";
				} else {
					hlpStr = "\"" + wearer.getCustomerEmployeeNumber() + "\",";
				}
			} else {
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("msgSPWearer") + " "
						+ res.getString("msgNoAdminNr"));
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Customer Number value as String for export
	 * 
	 * @param cust Customer
	 * @param gdID Garment Dispenser Transaction ID; used for logging in case of
	 *             errors
	 * @param log  Log file, used in case of exceptions (occur
	 * 
	 * @return Customer Number value as String
	 */
	private String getCustNr(Customer cust, long gdID, ScheduledProcessLogFile log) throws ServerArchipelException {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (cust != null) {
				String custNr = String.valueOf(cust.getNumber()).trim();

				hlpStr = "\"" + custNr + "\",";
			} else {
				hlpStr = "\"\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Set garment dispenser transaction status to the given exported status
	 * 
	 * @param gdTrans        Garment dispenser transaction
	 * @param statusExported Status: EXPORTED
	 * 
	 * @return True if status was set, false otherwise
	 */
	private boolean addGDTrans(Transaction trans, GDTransaction gdTrans, MyLogFile log, Status statusExported)
			throws ServerArchipelException {

		boolean statusUpd = false;

		try {
			// The status becomes exported only when the dispenser code is all digits. A store
			// failure is logged and returns false, so the transaction keeps its state in memory
			// but is not reported as exported.
			if (ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
				try {
					gdTrans.setStatus(statusExported);
					pdGDTransaction.store(trans, gdTrans);
					statusUpd = true;
				} catch (Exception e) {
					log.write(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
				}
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.write(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (IOException e1) {
			}
		}

		return statusUpd;
	}

	/**
	 * Get Secondary ID
	 * 
	 * @param gdTrans Garment dispenser transaction
	 * @param trans   Transaction
	 * 
	 * @return Secondary ID String associated with the transaction
	 */
	private String getSecondaryID(GDTransaction gdTrans, Transaction trans) {

		String strID = "";
		strID = gdTrans.getSecondaryID();

		// An empty secondary ID on the transaction is filled from the unique item found by primary
		// ID. Without a primary ID, the empty or null value is returned as it is.
		if (strID == null || strID.equals("")) {
			UniqueItem ui = null;
			RaggedItem rag = null;

			if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
				/** Search in unique items */
				try {
					ui = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(),
							gdTrans.getPrimaryID());
					if (ui != null) {
						strID = ui.getSecondaryID();
					}
				} catch (Exception e) {
					try {
						/** Search in ragged rack */

						rag = (RaggedItem) pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(),
								gdTrans.getBusinessUnit().getID());
						// This second lookup only runs when the unique-item lookup threw an
						// exception, not when it returned null. strID is still empty here, so a
						// ragged item's secondary ID fills it.
						if (rag != null && strID.equals("")) {
							strID = rag.getSecondaryID();
						}
					} catch (Exception e1) {
					}
				}
			}
		}

		return strID;
	}

	/**
	 * Check if secondary ID is valid.
	 * 
	 * @param exportSecondary True: there is a secondary ID on the unique item False
	 *                        : there is no secondary ID on the unique item
	 * @param gdTrans         Garment Dispenser Transaction
	 * @param trans           Transaction
	 * 
	 * @return True if secondary ID is valid, false otherwise.
	 * 
	 *         A secondary ID is considered valid if it exists in the case it is
	 *         necessary.
	 */
	private boolean isValidSecondaryID(boolean exportSecondary, GDTransaction gdTrans, Transaction trans) {

		if (gdTrans == null)
			return false;
		/**
		 * Return false only if this is a transaction of type 20 to 23, secondary IDs are
		 * exported (exportSecondary is true) and no secondary ID can be found.
		 */
		if ((gdTrans.getGdTransactionType() == 20
				|| gdTrans.getGdTransactionType() == 21
				|| gdTrans.getGdTransactionType() == 22
				|| gdTrans.getGdTransactionType() == 23)
				&& (exportSecondary == true)) {
			String strID = getSecondaryID(gdTrans, trans);
			if (strID != null && !strID.equals(""))
				return true;
			else
				return false;
		} else
			return true;

	}

	/**
	 * G1 and G2 are written independently of each other, so a failure on G1 does not stop G2.
	 */
	private void exportInterfaceType(String pathFile, ScheduledProcessLogFile log) {

		exportInInterfaceTypeFile(nG1, "G1", exportCustG1, pathFile, log);
		exportInInterfaceTypeFile(nG2, "G2", exportCustG2, pathFile, log);
	}

	private void exportInInterfaceTypeFile(long nRecord, String intType, ArrayList arrayRecord, String dirPath,
			ScheduledProcessLogFile log) {

		BufferedWriter writer = null;
		// Writes the G1 or G2 summary to <dirPath>/<intType>/DOWNLOAD/EXP2UNI.TXT. Each customer's
		// rows are read from <dirPath>/<custNr>/DOWNLOAD/EXP2UNI.TXT, so those per-customer files
		// must already exist when this runs.
		String pathFile = dirPath + File.separatorChar + intType + File.separatorChar + "DOWNLOAD";

		File dir = new File(pathFile);

		try {
			boolean folderCreated = false;
			if (!dir.isDirectory()) {
				folderCreated = dir.mkdirs();
				if (!folderCreated) {
					throw new IOException("Failed to create file!");
				}
			}

			/** Prepare file for export */
			pathFile = dir.getPath();
			pathFile += (File.separatorChar + "EXP2UNI.TXT");
			writer = new BufferedWriter(new FileWriter(pathFile));
			// Write header
			writer.write("\"0\",\""
					+ fmt.format(Calendar.getInstance().getTime()) + "\",");
			// The header is "0", date yyyyMMdd, time HHmm and the record count. For example
			// "0","20240131","0945","12" on one line, ending in CRLF.
			writer.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\",\"" + nRecord + "\"");
			writer.write("\r\n");

			// The records come from arrayRecord only when nRecord is positive. With a zero count
			// the file holds just the header, whatever arrayRecord contains.
			if (nRecord > 0L) {

				Iterator itCust = arrayRecord.iterator();
				while (itCust.hasNext()) {
					// Each element must be a boxed Long customer number. Any other type throws
					// ClassCastException, which is not caught here.
					long custNr = (Long) itCust.next();
					String pathCustFile = dirPath + File.separatorChar + String.valueOf(custNr) + File.separatorChar
							+ "DOWNLOAD" + File.separatorChar + "EXP2UNI.TXT";

					BufferedReader input = null;
					try {
						input = new BufferedReader(new FileReader(pathCustFile));

						String line = null; // not declared within while loop
						/*
						 * readLine is a bit quirky : it returns the content of a line MINUS the newline.
						 * it returns null only for the END of the stream. it returns an empty String if
						 * two newlines appear in a row.
						 */
						boolean firstLine = true;
						while ((line = input.readLine()) != null) {
							// Every per-customer file starts with its own "0" header. Skipping
							// that first line keeps a single header, the one written above, in the
							// combined file.
							if (firstLine) // skip first line, it is header"0"
							{
								firstLine = false;
								continue;
							}
							writer.write(line);
							writer.write("\r\n");
						}
					} catch (FileNotFoundException ex) {
						try {
							log.addMessageLinePlusNewLine(
									res.getString("msgErrorFileNotFound_") + " " + pathCustFile);
						} catch (ServerArchipelException e) {
						}
					} catch (IOException ex) {
						try {
							log.addMessageLinePlusNewLine(res.getString("msgErrorRead") + " " + pathCustFile);
						} catch (ServerArchipelException e) {
						}
					} finally {
						try {
							if (input != null) {
								// flush and close both "input" and its underlying FileReader
								input.close();
							}
						} catch (IOException ignored) {
						}
					}
				}
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));
			}
		}
	}

}
