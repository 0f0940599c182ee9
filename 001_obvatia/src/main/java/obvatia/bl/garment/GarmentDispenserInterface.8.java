package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Writes the garment-dispenser export file for each customer due for export. Every record is a
 * fixed-width line that starts with a three-character record type and ends with CRLF.
 */
public class GarmentDispenserInterface extends MethodObject {

	
	private Session session;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDUniqueItem pdUniqueItem;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWearerFunction pdWearerFunction;
	private IPDRaggedItem pdRaggedItem;
	
	ABSResourceBundle res; 
	
	// !!! CustomersToExport can be one or several
	// customers and process logging should give
	// details per customer !!!
	public void exportToKRGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
		
		// Every transaction that is handled, whether written, filtered out or errored, gets this
		// status stored. The only exceptions are type 90, types that fall to the default branch,
		// and lines dropped by a continue.
		Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
		
		String errorMsg = null;
		
		long nrTransExportedAll = 0;
		long nrTransAll = 0;
		long nrErrorsAll = 0;
		
		try {
			boolean exportSecondary = false;
			String path;
			// The sentinel "-1" means "no fixed code". Record 400 then writes the looked-up
			// dispenser number instead of the setting value.
			String ssGarmentDispenserFixCode = "-1";
			
			// errorMsg is set before each lookup so the catch reports the setting that was being
			// read. The third lookup does not reset it, so a failure there is reported under
			// EXPORTSECONDARYIDCODE.
			try {
				errorMsg = res.getString(" proxyPL_Message6") + " " + 
							
							"PATHFORTRANSFERGDINFO" + " "+ res.getString("msgnot_defined_");
				path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
				
				errorMsg = res.getString(" proxyPL_Message6") + " " + 
				
				"EXPORTSECONDARYIDCODE" + " "+ res.getString("msgnot_defined_");
				exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
				
				ssGarmentDispenserFixCode = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "GARMENTSDISPENSERFIXCODE");
			} catch (Exception e) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			// java.sql.Date is used here so that it can be compared with customer.getDateActive()
			// through compareSQLDates.
			java.util.Date now = new Date(System.currentTimeMillis());
			
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 2, 2);
			if (customers == null || customers.size() == 0) {
				return;
			}

			for (Iterator it = customers.iterator(); it.hasNext();) {
				
				// Check if interface for customer allows dates for export
 
				ArrayList gdNATransactions = new ArrayList();
				
				Customer customer = (Customer)it.next();
				log.addMessageLinePlusNewLine(res.getString("Customer") + " "+customer.getNumber() + " " + res.getString("msgInterfaceKR"));
				
				// A customer whose active date is still in the future is skipped, and no file is
				// created for them.
				if(ABSUtil.compareSQLDates(customer.getDateActive(), now)>0) {
					log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
					continue;
				}
				
				// Not for database SMG: recalled non-pool items get a return to stock or rag transaction
				if (!"SMG".equals(AppServer.getInstance().getDatabaseCode())) {
					ArrayList uiRecall = pdUniqueItem.getNonPoolItemsForRecall(trans,customer.getID());			
					if(uiRecall!=null && uiRecall.size() > 0){
						for(Iterator uiRecallIt = uiRecall.iterator(); uiRecallIt.hasNext(); ){
							UniqueItemNonPool ui = (UniqueItemNonPool)uiRecallIt.next();
							pdWearerEmployment.createGDTransactionForReturnToStockOrRag(trans, ui.getBusinessUnit(), ui.getWearerEmployment(), ui, ui.getSizeDefinition(), null, false);
						}
					}
				}
				
				// The file is still written when the list is empty: it then holds just the header
				// and the 999 trailer.
				ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(), 2);
				if (transactions == null || transactions.size() == 0) {
					log.addMessageLinePlusNewLine("\t" + res.getString("There_are_no2"));
				} 
				nrTransAll += transactions.size();
				
				// Each customer writes to <path>/<customer number>/DOWNLOAD, and the folder is
				// created when it does not exist. If creation fails, the exception goes to the
				// outer catch, which rolls back the whole run.
				String path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

				// Check if directory path exists if no, create !
				File dir = new File(path2);
				boolean folderCreated = false;
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if(!folderCreated)
						throw new Exception("Failed to create file!");
				}
				
				// Set the path to the new created directory
				path2 = dir.getPath();
				
				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
				pdCustomerGarmentDispenser.loadInfo(trans, cgd);
				
				String fileNameKR = getKRFileName(cgd.isEnhanced());
				
				String fileName = path2 + File.separatorChar + fileNameKR;				
				File tempKRFile = null;
				
				// The file is first written under a temporary name in the same directory and
				// renamed in the finally block, so readers never see a partial file. The prefix is
				// the base name up to and including the dot. For example, "ABC.dat" gives the
				// prefix "ABC." and a temporary file like "ABC.123.tmp".
				if(cgd.isEnhanced()){
					tempKRFile = File.createTempFile(fileNameKR.substring(0,fileNameKR.indexOf(".dat")+1), ".tmp",dir);
				} else {
					tempKRFile = File.createTempFile(fileNameKR.substring(0,fileNameKR.indexOf(".TXT")+1), ".TMP", dir);
				}
					
				BufferedWriter file = null;
				
				try {
					
					// create and open the file
					try {
						// If the file cannot be opened, this customer is skipped. The finally
						// block still runs but does nothing, because file is null.
						file = new BufferedWriter(new FileWriter(tempKRFile));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						continue;
					}
					// Header record "000" holds the file name padded to 40 characters and a
					// timestamp built from two-character parts, with the month counted from 1.
					file.write("000");
					file.write("  "); 
					String hlpStr = fileNameKR;
					hlpStr = ABSUtil.rightPad(hlpStr, 40, ' ');
					file.write(hlpStr);
					file.write("  ");
					Calendar cal = Calendar.getInstance();
					file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + 
								ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND))));
					file.write("\r\n");
					
					//----------------------------------------------------------------------------
					// create a reference collection to check if current transaction type 
					// has to be exported or skipped; we do this, because for enhanced
					// interface, we export now 600 and 601 transaction types
					// if a customer is recorded as not enhanced then the 600 and 601
					// transaction types are excluded
					ArrayList<Integer> transactionsExcludedFromExportToGD = new ArrayList<Integer>();
					// Dispenser records 400 and 401 (types 10 to 14) are left out when
					// isExportToGD is off. Entitlement records 600 and 601 (types 50 to 52) also
					// need the enhanced flag.
					if (!cgd.isExportToGD()) {
						transactionsExcludedFromExportToGD.add(11);
						transactionsExcludedFromExportToGD.add(10);
						transactionsExcludedFromExportToGD.add(14);
						transactionsExcludedFromExportToGD.add(13);
						transactionsExcludedFromExportToGD.add(12);
					}
					if (!cgd.isExportToGD() || !cgd.isEnhanced()) {
						transactionsExcludedFromExportToGD.add(51);
						transactionsExcludedFromExportToGD.add(50);
						transactionsExcludedFromExportToGD.add(52);
					}
					
					//----------------------------------------------------------------------------
	
					long nrTransExported = 0;
					long nrErrors = 0;
					long prevWearerNr = -1;
					String prdCode = "";
					String sizeCode = "";
					
					// Go through transactions
					for (Iterator it2 = transactions.iterator(); it2.hasNext();) {
						GDTransaction gdTrans = (GDTransaction) it2.next();
						
						// Type 90 lines are not written. They are collected and marked as exported
						// in bulk after the file is done.
						if (gdTrans.getGdTransactionType() == 90) {
							gdNATransactions.add(gdTrans.getID());
							continue;
						}
						
						// The wearer number is logged once per run of consecutive lines for the
						// same wearer. This depends on the query returning transactions grouped by
						// wearer.
						if (prevWearerNr != gdTrans.getWearerNumber()) {
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message71") + " " + gdTrans.getWearerNumber());
							prevWearerNr = gdTrans.getWearerNumber();
						}
						
						// Because of the first two operands, the exclusion list is consulted only
						// when both isExportToGD and isEnhanced are false. A line that fails this
						// test is not written, but its status is still set to exported below.
						if (cgd.isExportToGD() || cgd.isEnhanced() || transactionsExcludedFromExportToGD == null || !transactionsExcludedFromExportToGD.contains(gdTrans.getGdTransactionType())) {
							switch (gdTrans.getGdTransactionType()) {
								case 10:
								case 11:
								case 14:
									long dispenserNr = 0;
									if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
										try {
											// A dispenser code that does not resolve drops the
											// line and counts an error. An empty code leaves
											// dispenserNr at 0.
											dispenserNr = HelperService.getIDByCode(trans,"GARMENTDISPENSER","DISPENSERNUMBER","CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " 
													+ gdTrans.getGarmentDispenserCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}

									file.write("400");
									// Wearer number or admin number, depending on the customer setting
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									if (gdTrans.getCardNumber() != null && !gdTrans.getCardNumber().equals(""))
										hlpStr = gdTrans.getCardNumber();
									file.write(ABSUtil.rightPad(hlpStr,24,' '));
									hlpStr = "";
									if (gdTrans.getWearerName() != null && !gdTrans.getWearerName().equals(""))
										hlpStr = gdTrans.getWearerName();
									file.write(ABSUtil.rightPad(hlpStr,40,' '));
									hlpStr = "";
									if (gdTrans.getWearerFirstName() != null && !gdTrans.getWearerFirstName().equals(""))
										hlpStr = gdTrans.getWearerFirstName();
									if (hlpStr.length() > 20)
										hlpStr = hlpStr.substring(0,20);									
									file.write(ABSUtil.rightPad(hlpStr,20,' '));
									hlpStr = String.valueOf(customer.getNumber()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									
									hlpStr = String.valueOf(gdTrans.getDepartmentNumber()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									
									// Enhanced customers get the distribution point number in this
									// 12-character slot, and other customers get the cost center
									// code.
									if(cgd.isEnhanced()){
										hlpStr = String.valueOf(pdWearerEmployment.getDistributionPointNumberForExportToGD(trans, customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber()));
									} else{
										hlpStr = pdWearerEmployment.getCostCenterCodeForInitialUpload(trans, customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber()).trim();
									}
									
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									Calendar cal2 = Calendar.getInstance();
									if (gdTrans.getWearerDateActive() != null) {
										cal2.setTime(gdTrans.getWearerDateActive());
										// Dates are written as YYYYMMDD in 8 characters. A missing
										// date becomes 8 spaces so the later fields keep their
										// columns.
										file.write(String.valueOf(cal2.get(Calendar.YEAR)) + 
												ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + 
												ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
									} else {
										file.write(ABSUtil.rightPad(" ", 8, ' '));								
									}
									if (gdTrans.getWearerDateInactive() != null) {
										cal2.setTime(gdTrans.getWearerDateInactive());
										file.write(String.valueOf(cal2.get(Calendar.YEAR)) + 
												ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + 
												ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
									} else {
										file.write(ABSUtil.rightPad(" ", 8, ' '));
									}
									if(!ssGarmentDispenserFixCode.equals("-1")){									
										hlpStr = String.valueOf(ssGarmentDispenserFixCode);
									} else{
										hlpStr = String.valueOf(dispenserNr).trim();
									}
									
									// This field is only two characters wide, so a value such as
									// 123 is written as "12".
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									
									hlpStr = String.valueOf(gdTrans.getCredit()).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									hlpStr = "";
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals(""))
										hlpStr = gdTrans.getFunctionCode();
									file.write(ABSUtil.rightPad(hlpStr,6,' '));
									file.write("\r\n");
									
									break;
								case 12:
								case 13:
									
									file.write("401");
									// Wearer number or admin number, depending on the customer setting
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									file.write("\r\n");
									break;
									
								case 20:
									UniqueItem ui = null;
									RaggedItem rag = null;
									
									// An item that is not found as a unique item is looked for as
									// a ragged item. It is dropped only when secondary ids are
									// being exported and neither lookup finds it.
									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
										try {
											ui = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());											
										} catch(Exception e){ 		
											rag = ((RaggedItem) pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID()));
											if(rag==null && exportSecondary) {
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " 
														+ gdTrans.getPrimaryID() 
														+ "." + res.getString("Line_not_exported"));
												nrErrors += 1;
												continue;
											}
										}
									String secondaryID = "";
									secondaryID = gdTrans.getSecondaryID();
									
									// With exportSecondary, the item's secondary id replaces the
									// id carried by the transaction. Even a non-empty transaction
									// value is overwritten, unlike in record 501.
									if( exportSecondary && ui != null ){
										if((secondaryID==null || secondaryID.equals("")) &&
												(ui.getSecondaryID()==null || ui.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										secondaryID = ui.getSecondaryID();
									}
									
									if( exportSecondary && rag != null ){
										if((secondaryID==null || secondaryID.equals("")) &&
												(rag.getSecondaryID()==null || rag.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										secondaryID = rag.getSecondaryID(); 
									}
										
									long dispenserNr1 = 0;
									if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
										try {
											dispenserNr1 = HelperService.getIDByCode(trans,"GARMENTDISPENSER","DISPENSERNUMBER","CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " 
													+ gdTrans.getGarmentDispenserCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
									file.write("500");
									hlpStr = "";
									// The first 24-character field holds the primary id, or the
									// secondary id when exportSecondary is set. In that case the
									// second field carries the primary id, and otherwise it is
									// blank.
									if (!exportSecondary) {
										if (gdTrans.getPrimaryID() == null)
											gdTrans.setPrimaryID("");
										if (gdTrans.getPrimaryID().length() > 24) { 
											hlpStr = gdTrans.getPrimaryID().substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message90") + " " + gdTrans.getPrimaryID() + " " + res.getString("proxyPL_Message721"));
										} else { 
											hlpStr = ABSUtil.rightPad(gdTrans.getPrimaryID(),24,' ');
										}
									} else {
										if (secondaryID == null)
											secondaryID = "";
										if (secondaryID.length() > 24) { 
											hlpStr = secondaryID.substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message94") + " " + secondaryID + " " + res.getString("proxyPL_Message721"));
										} else { 
											hlpStr = ABSUtil.rightPad(secondaryID,24,' ');
										}
									}
									file.write(hlpStr);

									//next field contains PrimaryID if SecondaryID is used
									hlpStr = ABSUtil.rightPad(" ", 24, ' ');
									if (exportSecondary){
										if (gdTrans.getPrimaryID() == null)
											gdTrans.setPrimaryID("");
										if (gdTrans.getPrimaryID().length() > 24) {
											hlpStr = gdTrans.getPrimaryID().substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message90") + " " + gdTrans.getPrimaryID() + " " + res.getString("proxyPL_Message721"));
										} else {
											hlpStr = ABSUtil.rightPad(gdTrans.getPrimaryID(),24,' ');
										}
									}
									file.write(hlpStr);
									hlpStr = "";
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getProductCode(),1);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));									
									
									hlpStr = "";
									if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getSizeCode(),2);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									// Pool dummy items are written with an empty wearer field.
									if(gdTrans.isDummyForPool()!=null && gdTrans.isDummyForPool())
										hlpStr = "";
									else{
										hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
										if (hlpStr.length() > 12) {
											hlpStr = hlpStr.substring(0,12);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
										}
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));

									hlpStr = String.valueOf(customer.getNumber()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									
									hlpStr = String.valueOf(dispenserNr1).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									file.write("\r\n");
									break;
								case 21:
								case 22:
								case 23:
									
									UniqueItem ui1 = null;
									RaggedItem rag1 = null;
									
									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
										try {
											ui1 = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());											
										} catch(Exception e){ 		
											rag1 = ((RaggedItem) pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID()));
											if(rag1==null && exportSecondary) {
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " 
														+ gdTrans.getPrimaryID() 
														+ "." + res.getString("Line_not_exported"));
												nrErrors += 1;
												continue;
											}
										}
									
									String secondaryID1 = ""; 
									secondaryID1 = gdTrans.getSecondaryID();
									
									if( exportSecondary && ui1 != null ){
										if((secondaryID1==null || secondaryID1.equals("")) &&
												(ui1.getSecondaryID()==null || ui1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										// For record 501, the transaction's own secondary id wins,
										// and the unique item's id is used only to fill an empty
										// value.
										if(secondaryID1==null || secondaryID1.equals("")){
											secondaryID1 = ui1.getSecondaryID();
										}
									}
									
									if( exportSecondary && rag1 != null ){
										if((secondaryID1==null || secondaryID1.equals("")) &&
												(rag1.getSecondaryID()==null || rag1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										secondaryID1 = rag1.getSecondaryID(); 
									}					
									file.write("501");
									hlpStr = "";
									if (!exportSecondary) {
										if (gdTrans.getPrimaryID() == null)
											gdTrans.setPrimaryID("");
										if (gdTrans.getPrimaryID().length() > 24) {
											hlpStr = gdTrans.getPrimaryID().substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message90") + " " + gdTrans.getPrimaryID() + " " + res.getString("proxyPL_Message721"));
										} else {
											hlpStr = ABSUtil.rightPad(gdTrans.getPrimaryID(),24,' ');
										}
									} else {
										if (secondaryID1 == null)
											secondaryID1 = "";
										if (secondaryID1.length() > 24) {
											hlpStr = secondaryID1.substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message94") + " " + secondaryID1 + " " + res.getString("proxyPL_Message721"));
										} else {
											hlpStr = ABSUtil.rightPad(secondaryID1,24,' ');
										}
									}
									file.write(hlpStr);
									file.write("\r\n");
									break;
								case 30:
								case 31:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										file.write("100");
										prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
										file.write(ABSUtil.rightPad(prdCode,12,' '));
										hlpStr = pdProductListPerCustomer.getPLPCDescriptionForInitialUpload(trans, customer.getID(), gdTrans.getProductCode(), gdTrans.getSizeCode());
										file.write(ABSUtil.rightPad(hlpStr,30,' '));
										file.write("\r\n");
								
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									
									break;
								case 32:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										file.write("101");
										prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
										file.write(ABSUtil.rightPad(prdCode,12,' '));
										file.write("\r\n");
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 33:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals("")) {
											file.write("300");
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
											sizeCode = getLegacyCode(trans, gdTrans.getSizeCode(),2);
											file.write(ABSUtil.rightPad(sizeCode,12,' '));
											file.write("\r\n");
										} else {
											log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message720") + " " + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 34:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals("")) {
											file.write("301");
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
											sizeCode = getLegacyCode(trans, gdTrans.getSizeCode(),2);
											file.write(ABSUtil.rightPad(sizeCode,12,' '));
											file.write("\r\n");
										} else {
											log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message720") + " " + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 40:
								case 41:
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")) {
										long wfID = -1;
										try {
											wfID = HelperService.getIDByCode(trans,"WEARERFUNCTION","WEARERFUNCTION_ID","CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getFunctionCode());
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_wearerfunction") + " " 
													+ gdTrans.getFunctionCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										WearerFunction wearerFunction = new WearerFunction(wfID);
										try {
											pdWearerFunction.loadInfo(trans, wearerFunction);
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_wearerfunction") + " " 
													+ gdTrans.getFunctionCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										
										file.write("200");
										file.write(ABSUtil.rightPad(gdTrans.getFunctionCode(),6,' '));
										file.write(ABSUtil.rightPad(wearerFunction.getDescription(),30,' '));
										// The literal "0" is a one-character field between the
										// description and the product code. The credit that
										// follows is zero-padded on the left to two digits, so 5
										// becomes "05".
										file.write("0");
										if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
										} else {
											file.write(ABSUtil.rightPad(" ",12,' '));
										}
										hlpStr = String.valueOf(gdTrans.getCredit()).trim();
										if (hlpStr.length() > 2) {
											hlpStr = hlpStr.substring(0,2);
											log.addMessageLinePlusNewLine("\t" + res.getString("credit") + " " + res.getString(" proxyPL_Message86"));
										}
										file.write(ABSUtil.LeftPad(hlpStr,2,'0'));
										file.write("\r\n");
	
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message719") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 42:
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")) {
										file.write("201");
										file.write(ABSUtil.rightPad(gdTrans.getFunctionCode(),6,' '));
										if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
										} else {
											file.write(ABSUtil.rightPad(" ",12,' '));
										}
										file.write("\r\n");
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message719") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
									
									
								case 50:
								case 51:
									file.write("600");
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getProductCode(),1);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));									
									hlpStr = "";
									if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getSizeCode(),2);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = String.valueOf(gdTrans.getCredit()).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("credit") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									hlpStr = String.valueOf(gdTrans.getChangesPerWeek()).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));							
									//indicate with 1 if grant is a personalized item and 0 if not
									if(gdTrans.isPersonalizedItem()){
										hlpStr="1";
									} else{
										hlpStr="0";
									}
									if(gdTrans.isDummyForPool()!=null && gdTrans.isDummyForPool())
										hlpStr = "0";
								
									file.write(hlpStr);
	
									file.write("\r\n");						
									
									break;
								case 52:
									file.write("601");
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getProductCode(),1);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));									
									hlpStr = "";
									if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getSizeCode(),2);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									file.write("\r\n");									
									
									break;
								// Unknown types skip the status update as well, so they stay
								// pending and come up again in the next run.
								default:
									// Other transaction types are skipped and keep their status
									continue;
							}
							nrTransExported++;
						}
						// A failure to store the status is counted as an error but does not stop
						// the file.
						try {
							gdTrans.setStatus(statusExported);
							pdGDTransaction.store(trans, gdTrans);
						}
						catch (Exception e) {
							log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
							nrErrors++;
						}
					}					
					// Append the transactions of the enhanced interface
					nrTransExported += exportTransactionsForEnhancedInterface(trans, log, customer, file,cgd);
					
					file.write("999\r\n");
					log.addMessageLinePlusNewLine("Export " + fileNameKR);
					log.addMessageLinePlusNewLine(">" + nrTransExported + res.getString("transactions_exported") + " " + nrErrors + " " + res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
					log.addMessageLinePlusNewLine("");
					if (gdNATransactions!= null && gdNATransactions.size() != 0)
						pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions,2);
					
					cgd.setLastExport(new Date(System.currentTimeMillis())); 
					cgd.setNumberTransExported((int)nrTransExported);
					// The stored error count is total minus exported. It therefore also includes
					// type 90 lines and filtered lines, and can differ from nrErrors.
					cgd.setNumberErrors((int)(transactions.size() - (long)nrTransExported));
					pdCustomerGarmentDispenser.store(trans, cgd);
	
					nrTransExportedAll += nrTransExported;
					nrErrorsAll += nrErrors;
					
				} catch (IOException | ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e,res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
					log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
					
				}finally{
					// The temporary file is renamed even after an IO error in the try, so a partly
					// written file can end up under the final name.
					if (file != null)
						try {
							file.flush();
							file.close();
							//rename temp file 
							File fileKR=new File(fileName);
							boolean isFileRenamed = false;
							isFileRenamed = tempKRFile.renameTo(fileKR);
							if( !isFileRenamed ){
								log.addMessageLinePlusNewLine(res.getString("fileNotRenamed") + " " + tempKRFile +"\r\n");
							}
							
						} catch(Exception e) {
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200")+ " " + fileNameKR
									+ "\t" + e.getMessage() +"\r\n" +  res.getString("msgFailedExportGD"));
							// A close or rename failure zeroes the exported total for all
							// customers. Together with any errors, this makes the check after
							// commit throw.
							nrTransExportedAll = 0;
							ExceptionHandlerServer.handle(e);
						}
				}
			}
			
			trans.commit();
			
		} 
		catch (Exception e) {
			trans.rollback();
			try {
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
				// ignore
			}			
			ExceptionHandlerServer.handle(e);
			return;
		}

		// The run fails only when there was input, nothing was exported, and errors occurred.
		// Partial errors only set the plant process status to 6.
		if (nrTransAll > 0 && nrTransExportedAll == 0 && nrErrorsAll > 0){
			throw new ServerArchipelException(res.getString("msgFailedExportGD"));
	    }
		
		if( nrErrorsAll > 0 ){
			plantprocess.setStatus(6);
		}
	}
}
