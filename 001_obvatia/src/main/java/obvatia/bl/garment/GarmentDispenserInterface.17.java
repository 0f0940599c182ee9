package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenserMessage;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {

	private Charset asciiCharset;


	private IPDGDTransaction pdGDTransaction;
	private IPDWorkOrder pdWorkOrder;
	private IPDGarmentDispenserMessage pdGarmentDispenserMessage;
	ABSResourceBundle res;


	/**
	 * Imports every file whose name contains "processlog" from the given directory, then every
	 * WNCScans_*.csv file. Each file is moved to the Processed subdirectory with a timestamp
	 * suffix afterwards.
	 */
	protected void importGDForWalkNCloset(Transaction trans, ScheduledProcessLogFile log, String initialPath, boolean isExportSecondary, PlantProcess plantprocess) throws Exception {
		String errorMsg = "";
		try {
			File file = new File(initialPath);
			File renamedFile = null;
			long noOfImportedLines = 0;
			long noOfErrors = 0;
			long noOfImportedLinesPerFile = 0;
			ArrayList pairImportedAndErrors = null;

			/*
			 * Import the process log files; the customer number is taken from
			 * the file name, between the first and the second '_'
			 */
			File directoryForLogs = new File(initialPath);
			try {
				// mkdir on an existing directory just returns false; the result is not checked.
				directoryForLogs.mkdir();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			File[] listOfLogFiles = directoryForLogs.listFiles();
			String fileNamePL="processlog";

			// listFiles returns null when the path is not a readable directory, which fails here
			// and is caught by the outer handler.
			if (listOfLogFiles.length == 0) {
				
				log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + initialPath + File.separatorChar + fileNamePL);

			} else {
				try {
					for (File fileIt : listOfLogFiles) {

						if (fileIt.isFile()) {
							// Set only when reading the file fails; it selects the .ERR suffix
							// instead of .OK when the file is moved.
							boolean isErrorImportingLogFile=false;
							fileNamePL = fileIt.getName();
							if (fileNamePL.toLowerCase().contains("processlog")) {
								File filePL = new File(fileNamePL);
								BufferedReader bufferedReader = null;
								String importLine = null;
								errorMsg = "";
								long transactionID = 0;
								int crtLine = 0;

								log.addMessageLinePlusNewLine(res.getString("msgImport") + " "+ fileNamePL);
								FileInputStream readingfile = new FileInputStream(initialPath + File.separatorChar+ filePL);
								bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
								try {
									while ((importLine = bufferedReader.readLine()) != null) {
										try {
											crtLine++;

											String[] importline =
												 importLine.split(";", -1);
											int i = 0;

											// Line format: transaction ID;transaction code;priority;unique notification ID;field index;remark

											String str=importline[i++];
											// A line without a transaction ID is reported and
											// skipped; the rest of the file still imports.
											if (str==null || str.isEmpty()) {
												writeImportError(log, crtLine, importLine, "", res.getString("msgInvalidTransactionID"),false);
												continue;
											}
											transactionID = Long.parseLong(str);
											String transactionCode = importline[i++];
											int priority =Integer.parseInt(importline[i++]);
											String uniqueNotificationID="";
											if (importline[i] != null
													&& !importline[i].trim().equals("")) {
												uniqueNotificationID =importline[i++];
											}
											else i++;
											long fieldIndex = -1;
											if (importline[i] != null
													&& !importline[i].trim().equals("")) {
												fieldIndex =Long.parseLong(importline[i++]);
											}
											else i++;
											
											
											String gdtremark="";
											if (importline[i] != null
													&& !importline[i].trim()
															.equals("")) {
												gdtremark = importline[i++];
											}
											else i++;
											
											long garmentDispenserMessageID=-1;
											
											// A notification ID that has no message yet creates
											// one with interface type 5. An existing message is
											// linked to the transaction only if a GDTransaction
											// with that ID exists.
											if (uniqueNotificationID!=null && !uniqueNotificationID.equals(""))
											{
												garmentDispenserMessageID = pdGarmentDispenserMessage.getGDMForCode(trans,uniqueNotificationID);
												if (garmentDispenserMessageID < 0) {
													GarmentDispenserMessage gdm = new GarmentDispenserMessage();
													gdm.setInterfaceType(5);
													gdm.setCode(uniqueNotificationID);
													if (gdtremark.length()>0)
														gdm.setMessage(gdtremark.substring(0, gdtremark.length() -1));
													gdm.setDescription(gdtremark);
													
													pdGarmentDispenserMessage.create(trans, gdm);
													garmentDispenserMessageID = gdm.getID();
												}
												else
												{
													GarmentDispenserMessage garmDM =new GarmentDispenserMessage(garmentDispenserMessageID);
													pdGarmentDispenserMessage.load(trans,garmDM);
													GDTransaction gdtransac =new GDTransaction(transactionID);
													long gdID=-1;
													try{
														gdID = HelperService.getIDByCode(trans, "GDTransaction", "GDTransaction_ID", "GDTransaction_ID", transactionID);

													}catch (ExhaustedResultSetException e) {
														gdID=-1;
														String pattern= res.getString("msgGarmentTransactionNotExists");
														MessageFormat messageForm = new MessageFormat("");
														messageForm.applyPattern(pattern);
														writeImportError(log, crtLine, importLine, transactionID+"",  messageForm.format(new String[] {String.valueOf(transactionID)}));
													}	
													if (gdID>0)
													{
														pdGDTransaction.load(trans,gdtransac);
														gdtransac.setGarmentDispenserMessage(garmDM);
														pdGDTransaction.store(trans, gdtransac);
													}
												}
											}

											pdGDTransaction.updateGDTransactionForABSExport(
													 trans, 
													 transactionID,  
													 priority,  
													 garmentDispenserMessageID, fieldIndex,
													 gdtremark);
											// Each line commits on its own, so a failure rolls
											// back only the line being processed.
											trans.commit();
										} catch (ServerArchipelException ex) {
											ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
											trans.rollback();
										}
									}
									
								} catch (IOException | ServerArchipelException e) {
									// Reached on a read failure or a server error thrown outside
									// the per-line handler. Parse errors such as
									// NumberFormatException and a short line's
									// ArrayIndexOutOfBounds are not caught here; they leave the
									// loop and go to the outer handler.
									writeImportError(log, crtLine, importLine, String.valueOf(transactionID), res.getString("msgLineFormat"));
									isErrorImportingLogFile = true;
									ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
									trans.rollback();
								} finally {
									try {
										if (bufferedReader != null)
											bufferedReader.close();
									} catch (IOException ioe) {
										ExceptionHandlerServer.handle(ioe);
									}
								}

								
								// The customer number lies between the first and the second '_'.
								// For example "processlog_1234_x.txt" gives 1234. A name without a
								// second '_' throws, and the rest of the log files are skipped.
								String custNumber = fileNamePL.substring(fileNamePL.indexOf("_") + 1);
								custNumber = custNumber.substring(0,custNumber.indexOf("_"));
								long customerNumber = Integer.parseInt(custNumber);
								// Runs after the whole file, even when reading it failed part way.
								pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(trans,customerNumber);

								trans.commit();
								
								
								try {
									// rename original file
									renamedFile = new File(initialPath + File.separatorChar + "Processed" + File.separatorChar
											+ fileNamePL.substring(0, fileNamePL.lastIndexOf("."))
											+ "_"
											+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
											+ (isErrorImportingLogFile? ".ERR"
													: ".OK"));

									errorMsg = res.getString("msgUnableToMove") + " " + fileNamePL + " "
											+ res.getString("msgToDir") + " " + "Processed";
									boolean removedFile = false;
									// Any earlier file with the same target name is removed first,
									// since renameTo can fail when the target exists.
									if (renamedFile.exists()) {
										removedFile = renamedFile.delete();
										if (removedFile == false)
											throw new Exception("Error deleting file!");
									}
									boolean renamingFile = false;
									// renameTo returns false rather than throwing, so it is turned
									// into an exception to reach the "unable to move" message.
									renamingFile = fileIt.renameTo(renamedFile);
									if (renamingFile == false)
										throw new Exception("Error renaming file!");

									log.addMessageLinePlusNewLine(res.getString("Original_file_is_")
											+ " " + renamedFile);
									try {
										directoryForLogs.mkdir();
									} catch (Exception ex) {
										ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
									}
								} catch (Exception e) {
									log.addMessageLinePlusNewLine(errorMsg,
											3);
								}
							}
						}
					}

				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
			}

			File directoryForScans = new File(initialPath);
			// Listed again because processed log files have been moved out of this directory by
			// now.
			File[] listOfScanFiles = directoryForScans.listFiles();
			ArrayList<String> listOfScanFilesToBeProcessed = new ArrayList<String>();

			for (File scanFile : listOfScanFiles) {
				if (scanFile.isFile()) {
					String scanFileName = scanFile.getName();
					if (scanFileName.startsWith("WNCScans_") && scanFileName.endsWith(".csv")) {
						listOfScanFilesToBeProcessed.add(scanFileName);
					}
				}
			}

			for (String scanFileName : listOfScanFilesToBeProcessed) {
				file = new File(initialPath + File.separatorChar + scanFileName);
				log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + scanFileName);
				
				pairImportedAndErrors = importGDInfoForWNCInterface(trans,
						log, initialPath + File.separatorChar + scanFileName,
						isExportSecondary);// 0: imported
				noOfImportedLinesPerFile = 0;
				// The result list holds: 0 imported, 1 errors, 2 lines read, and, when it has more
				// than three entries, 3 added, 4 cancelled, 5 surplus, 6 changed code.
				if (pairImportedAndErrors != null) { 
					noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors
							.get(0)).intValue();
					noOfImportedLines += noOfImportedLinesPerFile;
					noOfErrors += ((Integer) pairImportedAndErrors.get(1))
							.intValue(); // 1: no of errors

					int noErrorsPerFile = ((Integer) pairImportedAndErrors
							.get(1)).intValue();
					int noReaded = ((Integer) pairImportedAndErrors.get(2))
					.intValue(); 
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(noReaded + " "
							+ res.getString("lines_readed"));
					log.addMessageLinePlusNewLine(noOfImportedLinesPerFile + " "
							+ res.getString("lines_imported"));
					log.addMessageLinePlusNewLine(noErrorsPerFile + " "
							+ res.getString("lines_rejected"));
					log.addMessageLinePlusNewLine("");					
					// These extra counts are read but not logged.
					if (pairImportedAndErrors.size()>3)
					{
						int noGdAdded = ((Integer) pairImportedAndErrors
								.get(3)).intValue();
						int noGDCancelled = ((Integer) pairImportedAndErrors
								.get(4)).intValue();
						int noGDSurplus = ((Integer) pairImportedAndErrors
								.get(5)).intValue();
						int noGdChangeCode = ((Integer) pairImportedAndErrors
								.get(6)).intValue();
						log.addMessageLinePlusNewLine("");
					}
				}

				try {
					// rename original file
					renamedFile = new File(initialPath + File.separatorChar
							+ "Processed" + File.separatorChar
							+ scanFileName.substring(0, scanFileName.lastIndexOf("."))
							+ "_"
							+ ABSUtil.getTimestampToString(new Timestamp(System
									.currentTimeMillis())) + ".txt");

					errorMsg = res.getString("msgUnableToMove") + " " + scanFileName + " "
							+ res.getString("msgToDir") + " " + "Processed";
					boolean removedFile = false;
					if (renamedFile.exists()) {
						removedFile = renamedFile.delete();
						if (removedFile == false)
							throw new Exception("Error deleting file!");
					}
					boolean renamingFile = false;
					renamingFile = file.renameTo(renamedFile);
					if (renamingFile == false)
						throw new Exception("Error renaming file!");

					log.addMessageLinePlusNewLine(res.getString("Original_file_is_")
							+ " " + renamedFile);
				} catch (Exception e) {
					log.addMessageLinePlusNewLine(errorMsg,
							3);
				}
			}

			// Final commit for anything left open by the scan file imports.
			trans.commit();

		} catch (Exception e) {
			// errorMsg holds the last message set, which may belong to an earlier step.
			log.addMessageLinePlusNewLine(errorMsg,
					3);
			ExceptionHandlerServer.handle(e);
			trans.rollback();
		} finally {
			log.addMessageLineOnlyInASCIIfile(" ");
		}
	}


	private Date getDateFromString(String str) {
		// Defaults to modulo 9, the DDMMYYYY reading of the string.
		return getDateFromString(str, 9);
	}

	private Date getDateFromString(String str, int modulo) {
		if ((str == null) || str.trim().equals(""))
			return null;

		int i = 0;
		switch (modulo) {
			case 8 : {
				i = 4;
				break;
			}
			case 9 : {
				i = 0;
				break;
			}
			default : {
				i = 0;
				break;
			}
		}
		int year = 0, month = 0, day = 0;
		try {
			Calendar cal = Calendar.getInstance();
			String dummyStr = null;
			Integer dummyInteger = null;

			// Offsets are taken modulo the format length. With modulo 9 and i=0 the year comes
			// from 4..8, month from 2..4 and day from 0..2 (DDMMYYYY). With modulo 8 and i=4 the
			// year is (8%8..12%8) = 0..4, month 6..8, day 4..6 (YYYYMMDD).
			dummyStr = str.substring((4 + i) % modulo, (8 + i) % modulo);
			dummyInteger = Integer.valueOf(dummyStr);
			year = dummyInteger.intValue();

			// Out-of-range parts give null rather than an exception; any parse failure is also
			// caught below and gives null.
			if (year < 1900 || year > 9999)
				return null;

			cal.set(Calendar.YEAR, year);

			// The end index is not reduced modulo, so with modulo 8 it is 8, not 0; reducing it
			// would give substring(6, 0) and throw.
			dummyStr = str.substring((2 + i) % modulo, 4 + i);
			dummyInteger = Integer.valueOf(dummyStr);
			month = dummyInteger.intValue();
			if (month < 1 || month > 12)
				return null;
			// ABS month -> JAVA month
			cal.set(Calendar.MONTH, ABSUtil.fromABSToJavaMonth(dummyInteger
					.intValue()));

			int maxDayOfMonth = ABSUtil.getMaxDayOfMonth(year, ABSUtil
					.fromABSToJavaMonth(month));

			dummyStr = str.substring((0 + i) % modulo, (2 + i) % modulo);
			dummyInteger = Integer.valueOf(dummyStr);
			day = dummyInteger.intValue();
			if (day < 1 || day > maxDayOfMonth)
				return null;
			cal.set(Calendar.DAY_OF_MONTH, day);

			return new java.sql.Date(cal.getTime().getTime());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns 0 when there are no lines or no product. Size and finishing method must not be null
	 * once a line matches the product.
	 */
	private int getAmountFromWorkOrderLines(ArrayList workOrdersLines, Product product, SizeDefinition size,
			FinishingMethod fin, boolean freeAmount) {
		if (workOrdersLines == null || workOrdersLines.size() == 0)
			return 0;

		if (product == null)
			return 0;
		int amount = 0;
		Iterator it = workOrdersLines.iterator();

		while (it.hasNext()) {
			WorkOrderLine line = (WorkOrderLine) it.next();
			// Lines whose reason code has inventory trigger 5 count only toward the free amount;
			// all other lines count only toward the regular amount.
			if ((freeAmount && line.getReasonCode().getInventoryTrigger() != 5)
					|| (!freeAmount && line.getReasonCode().getInventoryTrigger() == 5))
				continue;

			if (line.getProduct().getID() != product.getID())
				continue;
			if ((line.getSizeDefinition().getID() != size.getID())) {
				continue;
			}
			if ((line.getFinishingMethod().getID() != fin.getID())) {
				continue;
			}
			// Outstanding amount is ordered minus filled minus cancelled, e.g. 10 - 6 - 1 = 3; the
			// sum over matching lines may be zero or negative.
			amount += line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled();

		}

		return amount;
	}

	/**
	 * True when the wearer has a positive outstanding amount for the inventory item's product,
	 * size and finishing method, checking free lines first and regular lines only if the free
	 * amount is not positive.
	 */
	private boolean wearerHasOutstandingWorkorders(Transaction trans, long wearerEmplID, WearerInventory wi)
			throws ServerArchipelException {
		ArrayList workOrdersLines = null;

		try {
			// A failed lookup is handled here and treated as no work orders, so the method then
			// returns false.
			workOrdersLines = pdWorkOrder.getAmountsCollection(trans, wearerEmplID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		if (workOrdersLines == null || workOrdersLines.size() <= 0)
			return false;
		int amnt = 0;
		boolean bool = false;

		// check the free amount first, then the regular amount
		amnt = getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), 
				wi.getSizeDefinition(), 	wi.getFinishingMethod(), true);
		bool = amnt > 0;

		if (!bool) {
			amnt = getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), 
					wi.getSizeDefinition(), wi.getFinishingMethod(), false);
		}
		bool = amnt > 0;
		if (bool)
			return true;
		else
			return false;
	}

}
