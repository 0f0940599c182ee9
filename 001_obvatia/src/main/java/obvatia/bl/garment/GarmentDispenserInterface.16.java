package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenserMessage;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {
	private Charset asciiCharset;

	private Session session;

	private IPDCustomer pdCustomer;

	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	private IPDGDTransaction pdGDTransaction;

	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;

	private IPDLanguage pdLanguage;

	private IPDPlant pdPlant;

	private IPDGarmentDispenserMessage pdGarmentDispenserMessage;

	ABSResourceBundle res;

	private Stay stayClean;

	private Stay stayIssue;

	private Stay staySoil;

	private TransactionType transactionTypeClean;

	private TransactionType transactionTypeIssue;

	private TransactionType transactionTypeSoil;

	private ArrayList plantCodesWithKUAModule;

	/*
	 * Holds the plant used in processing (scanning).
	 */
	private Plant processPlant = null;

	private ScanProcedures scanProcedures;

	private boolean hasProcessedErrors = false;

	/**
	 * Import all the information for a Customer from files and save it to DB.
	 * 
	 * @param trans
	 *            Transaction used for the import.
	 * @param log
	 *            Process log file that has been run.
	 * @param innitialPath
	 *            The root folder holding the customers' import folders.
	 * @param customer
	 *            Customer to import for.
	 * @param isExportSecondary
	 *            Passed on to the import of the single files.
	 * @param hasKuaAdvanced
	 *            Passed on to the import of the single files.
	 * @param plantprocess
	 *            The running plant process.
	 * @throws Exception
	 */
	protected void importGDForCustomer(Transaction trans, ScheduledProcessLogFile log, String innitialPath,
			Customer customer, boolean isExportSecondary, boolean hasKuaAdvanced, PlantProcess plantprocess)
			throws Exception {

		// Error message to be displayed if any error occurs
		String errorMsg = "";
		// A flag that is set to true when an import file is found for the
		// customer
		boolean findFile = false;

		try {

			String strCustomerNumber = String.valueOf(customer.getNumber());
			// get the customer
			pdCustomer.loadInfo(trans, customer);

			BusinessUnit bu = customer.getDefaultBU();

			// get interface type
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
			// errorMsg is set before each risky step so that the outer catch logs the message for
			// the step that failed.
			errorMsg = res.getString("msgGarmDispNotSet") + " " + strCustomerNumber;
			try {
				// A customer without a dispenser record throws here, and the import quietly stops
				// for that customer with no log entry.
				pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
			} catch (Exception e) {
				// no garment dispenser set for this customer
				return;
			}

			// -- print the interface type and general separator
			setInterfaceType(customerGarmentDispenser.getInterfaceI());
			String strInterfaceType = "";
			// Interface 6 stops the import before anything is logged, and interfaces 3 and 4 only
			// get a header here, since no import branch below handles them. Any other value logs
			// an empty interface name.
			switch (customerGarmentDispenser.getInterfaceI()) {
			case 1:
				strInterfaceType = res.getString("msgInterfaceLCT");
				break;
			case 2:
				strInterfaceType = res.getString("msgInterfaceKR");
				break;
			case 3:
				strInterfaceType = res.getString("msgInterfaceUnimat");
				break;
			case 4:
				strInterfaceType = res.getString("msgInterfaceUnimatCheckIn");
				break;
			case 5:
				strInterfaceType = res.getString("msgInterfaceABSStandard");
				break;
			case 6:
				return;
			}
			log.addMessageLinePlusNewLine("");
			log.addMessageLinePlusNewLine(
					">>>" + res.getString("Customer") + " " + strCustomerNumber + " " + customer.getName() + " "
							+ strInterfaceType);
			log.addMessageLinePlusNewLine("");

			// define import folders
			String path = innitialPath + strCustomerNumber + File.separatorChar + "UPLOAD" + File.separatorChar;
			File file = new File(path);
			File renamedFile = null;

			// if the directory exists the process continues
			if (file.exists() && file.isDirectory()) {

				// create processed folder
				File processedDir = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed");
				boolean folderCreated = false;
				// The Processed folder must exist before any file is moved into it; if it cannot
				// be created, the whole customer import is aborted through the outer catch.
				if (!processedDir.exists() || !processedDir.isDirectory()) {
					folderCreated = processedDir.mkdir();
					if (!folderCreated)
						throw new Exception("Failed to create dir!");
				}

				long noOfImportedLines = 0;
				long noOfErrors = 0;
				long noOfImportedLinesPerFile = 0;
				ArrayList pairImportedAndErrors = null;

				// IMPLEMENT IMPORT FOR EACH INTERFACE
				if (customerGarmentDispenser.getInterfaceI() == 1) {// LCT Interface
					// ---- IMP_GD.txt
					file = new File(path + File.separatorChar + "IMP_GD.txt");
					if (!file.exists())
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar
								+ "IMP_GD.txt");
					else {
						// The plant language is loaded only when it is missing, and it is then
						// filled out before it is switched into the session.
						if (processPlant.getLanguage() == null)
							pdPlant.loadInfo(trans, processPlant);
						pdLanguage.loadInfo(trans, processPlant.getLanguage());
						// The session language is changed to the plant language only for the two
						// set-up calls and is restored straight afterwards, so the log messages
						// keep the user's language.
						Language l = session.getCurrentLanguage();
						session.setCurrentLanguage(processPlant.getLanguage());
						SessionCache.setSessionVariable(ScanMgr.class, "plantProcess", plantprocess);
						scanProcedures.setPlantProcess(plantprocess);
						session.setCurrentLanguage(l);
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "IMP_GD.txt");
						log.addMessageLinePlusNewLine("");

						/**
						 * Find configuration for unique ids generation for the
						 * current customer.
						 */
						ArrayList idConfigurations = null;
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
						sc.addCondition("generateIDCodes", 1, Boolean.valueOf(true), 9);
						// The unique-id configuration is looked up for the customer's default
						// business unit. If the lookup fails, only a log entry is written and the
						// import runs with no configuration.
						sc.addCondition("businessUnit", 1, Long.valueOf(customer.getDefaultBU().getID()), 9);
						try {
							idConfigurations = pdUniqueIdConfiguration.getCollection(trans, sc);
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailToRetrieveIDConfig"));
							idConfigurations = null;
						}

						// Determine the ID generation configuration
						UniqueIdConfiguration idConfig = null;
						if (idConfigurations != null && idConfigurations.size() > 0) {
							Iterator it = idConfigurations.iterator();
							// The first configuration that generates id codes is used; any others
							// are ignored.
							while (it.hasNext() && idConfig == null) {
								UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
								if (config.isGenerateIDCodes())
									idConfig = config;
							}
						}

						// import from IMP_GD
						pairImportedAndErrors = importGDWearerInformation(trans, log, path + File.separatorChar + "IMP_GD.txt",
								customer, customerGarmentDispenser, isExportSecondary, idConfig);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							// The import result lists imported lines, rejected lines and read
							// lines at indexes 0, 1 and 2; the wearer import may add counts from
							// index 3 on.
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLinePlusNewLine("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLinePlusNewLine("");

							// addition
							if (pairImportedAndErrors.size() > 3) {
								int addOpOk = ((Integer) pairImportedAndErrors.get(3)).intValue();
								int changeOpOk = ((Integer) pairImportedAndErrors.get(4)).intValue();
								int deleteOpOk = ((Integer) pairImportedAndErrors.get(5)).intValue();
								int issueOpOk = ((Integer) pairImportedAndErrors.get(6)).intValue();
								int ragOpOk = ((Integer) pairImportedAndErrors.get(7)).intValue();
								log.addMessageLineOnlyInASCIIfile("");
								log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
								log.addMessageLinePlusNewLine(String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
								log.addMessageLinePlusNewLine(String.valueOf(ragOpOk) + " " + res.getString("msgTotalRagged"));
								log.addMessageLinePlusNewLine("");
							}
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "IMP_GD_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "IMP_GD.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

					// ---- GD_CLEAN.txt
					file = new File(path + File.separatorChar + "GD_CLEAN.txt");
					if (!file.exists()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar + "GD_CLEAN.txt");
					} else {
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "GD_CLEAN.txt");
						log.addMessageLinePlusNewLine("");

						// import from GD_CLEAN
						pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + "GD_CLEAN.txt",
								customer, 0, isExportSecondary, stayClean,
								transactionTypeClean, hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
								customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLinePlusNewLine("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLinePlusNewLine("");
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "GD_CLEAN_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "GD_CLEAN.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

					// ---- GD_ISSUE.txt
					file = new File(path + File.separatorChar + "GD_ISSUE.txt");
					if (!file.exists()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar + "GD_ISSUE.txt");
					} else {
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "GD_ISSUE.txt");
						log.addMessageLinePlusNewLine("");

						// import from GD_ISSUE
						pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + "GD_ISSUE.txt",
								customer, 1, isExportSecondary, stayIssue,
								transactionTypeIssue, hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
								customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLineOnlyInASCIIfile("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("");
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "GD_ISSUE_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "GD_ISSUE.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

					// ---- GD_SOIL.txt
					file = new File(path + File.separatorChar + "GD_SOIL.txt");
					if (!file.exists()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar + "GD_SOIL.txt");
					} else {
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "GD_SOIL.txt");
						log.addMessageLinePlusNewLine("");
						log.addMessageLinePlusNewLine("");

						// import from GD_SOIL
						pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + "GD_SOIL.txt",
								customer, 2, isExportSecondary, staySoil,
								transactionTypeSoil, hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
								customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLineOnlyInASCIIfile("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("");
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "GD_SOIL_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "GD_SOIL.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

				} else if (
				// KR Interface
				customerGarmentDispenser.getInterfaceI() == 2) {
					// --- skip TMP entries
					FilenameFilter fileNameFilter = new FilenameFilter() {

						// Only an entry whose whole name is TMP, in any case, is skipped; anything
						// else found in the folder is passed on to the name check below.
						public boolean accept(File dir, String name) {
							if (name.toUpperCase().equals("TMP"))
								return false;
							return true;
						}
					};

					/**
					 * The files are imported in the order they were last
					 * modified, oldest first.
					 */
					File[] importFiles = file.listFiles(fileNameFilter);
					// Sorting by last-modified time makes older files import before newer ones, so
					// later transactions in a newer file apply on top of earlier ones.
					Arrays.sort(importFiles, new Comparator<File>() {
						public int compare(File f1, File f2) {
							return Long.compare(f1.lastModified(), f2.lastModified());
						}
					});

					for (int idx = 0; idx < importFiles.length; idx++) {
						String importFileName = importFiles[idx].getName();
						boolean invalidImportFileName = true;

						// The .txt name is only valid for a dispenser that is not enhanced;
						// IMPORTKR.dat is accepted in either case because the || binds outside the
						// && clause.
						if ((!customerGarmentDispenser.isEnhanced()
								&& "IMPORTKR.txt".equalsIgnoreCase(importFileName))
								|| "IMPORTKR.dat".equalsIgnoreCase(importFileName)) {
							invalidImportFileName = false;
						} else if (importFileName.length() == 19 && importFileName.startsWith("r")
								&& importFileName.endsWith(".dat")) {
							invalidImportFileName = false;
							// check importFileName is a valid date time
							String maskImportFileName = "yyyyMMddHHmmss";
							SimpleDateFormat sdfImportFileName = new SimpleDateFormat(maskImportFileName);
							// SimpleDateFormat is lenient by default, so a name such as
							// r20231345... would parse by rolling over into a later date;
							// formatting the parsed date again and comparing it with the input
							// rejects any stamp that is not an exact, real date and time.
							try {
								// For a 19-character name "r" + 14 digits + ".dat", this takes
								// characters 1 to 14, the yyyyMMddHHmmss part.
								String s = importFileName.substring(1, maskImportFileName.length() + 1);
								java.util.Date d = sdfImportFileName.parse(s);
								String s2 = sdfImportFileName.format(d);
								if (!s.equals(s2))
									invalidImportFileName = true;
							} catch (ParseException pEx) {
								invalidImportFileName = true;
							}
						}

						// A file with an invalid name is left in UPLOAD, not moved, so it is
						// reported again on every run until it is renamed or removed.
						if (invalidImportFileName) {
							log.addMessageLinePlusNewLine(
									res.getString("msgInvalidFileName") + " " + path + File.separatorChar + importFileName);
							// Status 3 is set for a bad file name, and also below when errors
							// occur and no line was imported; status 6 is used when errors occur
							// but some lines were imported.
							plantprocess.setStatus(3);
							continue;
						}
						File importFile = new File(file.getPath(), importFileName);

						// set find file
						findFile = true;

						// import from file
						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + importFileName);
						if (customerGarmentDispenser.getInterfaceI() == 2) {
							pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + importFileName,
									customer, 3, isExportSecondary, null, null, hasKuaAdvanced,
									customerGarmentDispenser.isProcessOutscan(),
									customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
							if (pairImportedAndErrors != null) {
								int importLineCounter = (Integer) pairImportedAndErrors.get(0);
								// hasProcessedErrors is a field and is not reset in this method,
								// so its value comes from the import calls and may carry over from
								// an earlier file.
								if (hasProcessedErrors) {
									if (importLineCounter == 0) {
										plantprocess.setStatus(3);
									} else {
										plantprocess.setStatus(6);
									}
								}
							}
						}
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							// assign total
							noOfImportedLines += noOfImportedLinesPerFile;
							// assign errors
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							noOfErrors += noErrorsPerFile;
							// number readed
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLineOnlyInASCIIfile("\r\n");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("\r\n");
						}

						try {
							// The time-stamped name keeps several files of the same base name
							// apart in Processed; an existing file with the same stamp is deleted
							// first because renameTo fails if the target exists on some platforms.
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + importFileName.substring(0, importFileName.lastIndexOf("."))
									+ "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
									+ ".dat");

							errorMsg = res.getString("msgUnableToMove") + " " + importFileName + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							// importFile is moved, not file, because in this branch file still
							// points to the UPLOAD directory itself.
							renamingFile = importFile.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}
				} else if (
				// ABS Standard Interface
				customerGarmentDispenser.getInterfaceI() == 5) {
					String fileName = "";
					File directoryForLogs = new File(path);

					try {
						// mkdir returns false and does not throw when the folder already exists;
						// the catch only logs an unexpected failure.
						directoryForLogs.mkdir();

					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					}

					File[] listOfLogFiles = directoryForLogs.listFiles();
					String fileNamePL = "processlog";
					// listFiles returns null if the path is not a readable directory, so a failed
					// mkdir leads to a NullPointerException here, which the outer handler catches.
					if (listOfLogFiles.length == 0) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(
								res.getString("msgFile") + " " + path + File.separatorChar + fileNamePL);
					} else {
						try {
							for (File fileIt : listOfLogFiles) {
								if (fileIt.isFile()) {
									boolean isErrorImportingLogFile = false;
									fileNamePL = fileIt.getName();
									if (fileNamePL.toLowerCase().contains("processlog")) {
										File filePL = new File(fileNamePL);
										BufferedReader bufferedReader = null;
										errorMsg = "";
										long transactionID = 0;
										int crtLine = 0;
										log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + fileNamePL);
										FileInputStream readingfile = new FileInputStream(path + File.separatorChar + filePL);
										bufferedReader = new BufferedReader(
												new InputStreamReader(readingfile, asciiCharset));

										String importLine = null;
										try {
											while ((importLine = bufferedReader.readLine()) != null) {
												try {
													crtLine++;
													// The limit -1 keeps trailing empty fields, so a
													// line ending in ";;" still yields every column and
													// the index reads below stay in range.
													String[] importline = importLine.split(";", -1);
													int i = 0;
													// Field order is transaction id; code; priority;
													// notification id; field index; remark. The first
													// three are required, and a parse failure there
													// aborts the line.
													transactionID = Long.parseLong(importline[i++]);
													String transactionCode = importline[i++];
													int priority = Integer.parseInt(importline[i++]);
													String uniqueNotificationID = "";
													// Each optional field advances i whether or not it
													// is empty, so the following fields keep their
													// column positions.
													if (importline[i] != null && !importline[i].trim().equals(""))
														uniqueNotificationID = importline[i++];
													else
														i++;
													long fieldIndex = -1;
													if (importline[i] != null && !importline[i].trim().equals(""))
														fieldIndex = Long.parseLong(importline[i++]);
													else
														i++;
													String gdtremark = "";
													if (importline[i] != null && !importline[i].trim().equals(""))
														gdtremark = importline[i++];
													else
														i++;

													long garmentDispenserMessageID = -1;
													// A notification code that is not stored yet gets a
													// new interface-5 message with the remark as its
													// text; a code that is known is attached to the
													// transaction instead.
													if (uniqueNotificationID != null
															&& !uniqueNotificationID.equals("")) {
														garmentDispenserMessageID = pdGarmentDispenserMessage
																.getGDMForCode(trans, uniqueNotificationID);
														if (garmentDispenserMessageID < 0) {
															GarmentDispenserMessage gdm = new GarmentDispenserMessage();
															gdm.setInterfaceType(5);
															gdm.setCode(uniqueNotificationID);
															gdm.setMessage(gdtremark);
															gdm.setDescription(gdtremark);
															pdGarmentDispenserMessage.create(trans, gdm);
															garmentDispenserMessageID = gdm.getID();
														} else {
															GarmentDispenserMessage garmDM = new GarmentDispenserMessage(
																	garmentDispenserMessageID);
															pdGarmentDispenserMessage.load(trans, garmDM);
															GDTransaction gdtransac = new GDTransaction(transactionID);
															pdGDTransaction.load(trans, gdtransac);
															gdtransac.setGarmentDispenserMessage(garmDM);
															pdGDTransaction.store(trans, gdtransac);
														}

													}

													// Each line is committed on its own, so a failing
													// line is rolled back alone and the lines before it
													// stay stored.
													pdGDTransaction.updateGDTransactionForABSExport(trans, transactionID, priority,
															garmentDispenserMessageID, fieldIndex, gdtremark);
													trans.commit();
												} catch (ServerArchipelException ex) {
													ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
													trans.rollback();
												}

											}

										} catch (IOException | ServerArchipelException e) {

											writeImportError(log, crtLine, importLine, String.valueOf(transactionID),
													res.getString("msgLineFormat"));
											isErrorImportingLogFile = true;
											ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
											trans.rollback();
										} finally {
											try {
												if (bufferedReader != null) {
													bufferedReader.close();
												}

											} catch (IOException ioe) {
												ExceptionHandlerServer.handle(ioe);
											}
										}

										// The customer number is taken from the file name as the
										// text between the first and second underscore, e.g.
										// processlog_1234_x.txt gives 1234. A name without two
										// underscores throws, and the outer catch then stops
										// processing the remaining files.
										String custNumber = fileNamePL.substring(fileNamePL.indexOf("_") + 1);
										custNumber = custNumber.substring(0, custNumber.indexOf("_"));
										// Integer.parseInt limits the number to int range, even
										// though it is stored in a long.
										long customerNumber = Integer.parseInt(custNumber);
										// This runs after the file has been read, so transactions
										// that did not appear in the log are updated only once all
										// its lines are handled.
										pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(trans,
												customerNumber);
										trans.commit();

										try {
											renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar
													+ "Processed" + File.separatorChar
													+ ""
															+ fileNamePL
																	.substring(0, fileNamePL.lastIndexOf(".")) + "_"
													+ ABSUtil.getTimestampToString(
															new Timestamp(System.currentTimeMillis()))
													+ (isErrorImportingLogFile ? ".ERR": ".OK"));

											errorMsg = res.getString("msgUnableToMove") + " " + fileNamePL + " "
													+ res.getString("msgToDir") + " " + "Processed";

											// delete existing one
											boolean removedFile = false;
											if (renamedFile.exists()) {
												removedFile = renamedFile.delete();
												if (!removedFile)
													throw new Exception("Error deleting file!");
											}

											boolean renamingFile = false;
											renamingFile = fileIt.renameTo(renamedFile);
											if (!renamingFile)
												throw new Exception("Error renaming file!");

											// advise user of the process
											log.addMessageLinePlusNewLine(
													res.getString("Original_file_is_") + " " + renamedFile);

											// make sure the upload folder still exists
											try {
												directoryForLogs.mkdir();

											} catch (Exception ex) {
												ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
											}
										} catch (Exception e) {
											// if it can't move the file to the
											// processed folder
											// it will issue a message.
											log.addMessageLinePlusNewLine(errorMsg, 3);
										}
									} else if (fileNamePL.toLowerCase().contains("gd2abs")
											|| (fileNamePL.toLowerCase().contains("gdscans"))) {
										file = new File(path, fileNamePL);
										fileName = fileNamePL;
									}
								}
							}

						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
					}

					// When no gd2abs or gdscans file was found, file still points to the existing
					// UPLOAD directory, so this test is true and the directory itself is passed to
					// the import. The return just below is reached only if the folder has
					// vanished, and it skips storing the import counts.
					if (!file.exists()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(
								res.getString("msgFile") + " " + path + File.separatorChar + fileName);
						return;
					} else {
						findFile = true;

						// import the gd2abs / gdscans file
						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + fileName);

						/**
						 * Find configuration for unique ids generation for the
						 * current customer.
						 */
						ArrayList idConfigurations = null;
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
						sc.addCondition("generateIDCodes", 1, Boolean.valueOf(true), 9);
						sc.addCondition("businessUnit", 1, Long.valueOf(customer.getDefaultBU().getID()), 9);
						try {
							idConfigurations = pdUniqueIdConfiguration.getCollection(trans, sc);
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailToRetrieveIDConfig"));
							idConfigurations = null;
						}

						// Determine the ID generation configuration
						UniqueIdConfiguration idConfig = null;
						if (idConfigurations != null && idConfigurations.size() > 0) {
							Iterator it = idConfigurations.iterator();
							while (it.hasNext() && idConfig == null) {
								UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
								if (config.isGenerateIDCodes())
									idConfig = config;
							}
						}

						// import from file
						pairImportedAndErrors = importGDInformationForABSStandardInterface(trans, log,
								path + File.separatorChar + fileName, customer, customerGarmentDispenser, isExportSecondary, idConfig);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLinePlusNewLine("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLinePlusNewLine("");

							// addition
							if (pairImportedAndErrors.size() > 3) {
								int addOpOk = ((Integer) pairImportedAndErrors.get(3)).intValue();
								int changeOpOk = ((Integer) pairImportedAndErrors.get(4)).intValue();
								int deleteOpOk = ((Integer) pairImportedAndErrors.get(5)).intValue();
								int issueOpOk = ((Integer) pairImportedAndErrors.get(6)).intValue();
								log.addMessageLineOnlyInASCIIfile("");
								log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
								log.addMessageLinePlusNewLine("");
							}
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + fileName.substring(0, fileName.lastIndexOf("."))
									
									+ "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
									
									+ ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + fileName + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}
				}

				// nothing to store when no import file was found
				if (!findFile) {
					return;
				}

				// save this timestamp and info regarding number of imported
				// files.
				customerGarmentDispenser.setLastImport(new Date(System.currentTimeMillis()));
				// The running totals are longs and are cast to int when stored; they would wrap if
				// they went past the int range.
				customerGarmentDispenser.setNumberTransImported((int) noOfImportedLines);
				customerGarmentDispenser.setNumberErrors((int) noOfErrors);
				pdCustomerGarmentDispenser.storeInfo(trans, customerGarmentDispenser);

				// the Unimat interfaces keep their transactions in created
				// status
				if (customerGarmentDispenser.getInterfaceI() != 3
						&& customerGarmentDispenser.getInterfaceI() != 4)
				pdGDTransaction.updateExportCreatedToSent(trans, customer.getID(), plantCodesWithKUAModule);
				trans.commit();

			} else {
				// if the folder doesn't exist then it will issue a message
				// with this.
				log.addMessageLinePlusNewLine(
						res.getString("msgWrongDir") + " " + path + "." + res.getString("msgNoFilesReceived"));
				return;
			}

		} catch (Exception e) {
			// A failure anywhere not handled on its own logs the current step's message, then
			// rolls back every change not yet committed. Earlier per-line commits in the ABS
			// Standard branch stay in place.
			log.addMessageLinePlusNewLine(errorMsg, 3);
			ExceptionHandlerServer.handle(e);
			trans.rollback();
			return;
		} finally {
			// The finally block always writes a line break to the ASCII log, so the next
			// customer's section starts on a new line even after an early return.
			log.addMessageLineOnlyInASCIIfile("\r\n");
		}
	}
}
