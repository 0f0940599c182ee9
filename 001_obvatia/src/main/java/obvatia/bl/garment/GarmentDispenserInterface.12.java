package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/** This class is used to interface to the garment dispenser system.
 */
public class GarmentDispenserInterface extends MethodObject {

    private Session session;
    
    private IPDWearerEmployment pdWearerEmployment;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;
    private IPDQualityGrade pdQualityGrade;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDWearer pdWearer;
    private IPDRaggedItem pdRaggedItem;
	ABSResourceBundle res;
    
    
    /** Exports the garment dispenser transactions of the plant's customers to export files.
     * @param trans the transaction to use
     * @param log The log file to write to.
     * @param plantprocess the plant process to use
     */
    public void exportToLCTGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;
        
        try {
			boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// Width of the garment ID field, in both Exp2gd.txt and Garmflag.txt: 16 chars for
			// LTS, BOH and VOS, 15 for everyone else. Longer IDs are cut and logged as errors;
			// shorter ones are padded.
			int IDCodeLength = (isLTS || isBOH || isVOS) ? 16 : 15;
			// Width of the size field and of the three empty l2, l3 and l4 fields: 10 chars for
			// LTS and 3 for the rest.
			int sizeCodeLength = (isLTS) ? 10 : 3;
			// Fixed record width used to pad the two header lines: 105 for BOH and VOS, 133 for
			// LTS, and 104 for every other company. The 132 branch is never reached, because it
			// needs isLTS to be false inside a branch where only isLTS can be true.
			int totalLength = (isLTS || isBOH || isVOS) ? ((isBOH || isVOS) ? 105 : ((isLTS) ? 133 : 132)) : 104;
			
			String path, IPDRule;
			boolean exportSecondary = false;
			
			//get path for storing export files
			try {
				IPDRule="PATHFORTRANSFERGDINFO";
				errorMsg=res.getString(" proxyPL_Message6")+" "+IPDRule+" "+res.getString("msgnot_defined_");
				path = (String)AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(),IPDRule);

				//get exportSecondary rule
				IPDRule="EXPORTSECONDARYIDCODE";
				errorMsg=res.getString(" proxyPL_Message6")+" "+IPDRule+" "+res.getString("msgnot_defined_");
				exportSecondary = (Boolean)AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(),IPDRule);
			} catch (Exception e) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				ExceptionHandlerServer.handle(e);
				// If either setting is missing, the run stops before any customer is processed.
				// errorMsg names the rule that was being read at the moment of failure.
				return;
			}
			
			java.util.Date now = new java.sql.Date(System.currentTimeMillis());

			//first select all the customers to export this day
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 1, 1);
			if (customers == null || customers.size() == 0) return;
			
			//preload grade code
			ArrayList grades = pdQualityGrade.getCollection(trans,null);

			//for each customer, get all his transactions that have to be exported and export them					
			for (Iterator it = customers.iterator();it.hasNext();) {
				// These counters are reset for each customer. The prevWearer values start at -1 so
				// the first transaction always counts as a new wearer. prevWearerErr limits the
				// pool-wearer warning to one per wearer across a run of consecutive transactions.
				long nrTransExported=0, nrErrors=0, prevWearerNr=-1, nrFlags=0, nrErrorsFlags=0, prevWearerErr=-1;
				ArrayList gdNATransactions = new ArrayList();//transactions for non applicable wearers
				Customer customer=(Customer)it.next();
				log.addMessageLinePlusNewLine(res.getString("Customer")+" "+customer.getNumber()+" "+res.getString("msgInterfaceLCT"));
				// A customer whose active date is still in the future is skipped. Its transactions
				// stay unexported until that date arrives.
				if (ABSUtil.compareSQLDates(customer.getDateActive(), now)>0) {
					log.addMessageLinePlusNewLine("\t"+res.getString("msgNoExportInterfaceDate")+" "+customer.getDateActive());
					continue;
				}
				//get transactions to export for this customer
				ArrayList transactions=pdGDTransaction.getCollectionToExport(trans, customer.getID(), 1);
				if (transactions == null || transactions.size()==0) {
					log.addMessageLinePlusNewLine("\t"+res.getString("There_are_no2"));
					continue;
				}
				
				//idCodes of garments
				ArrayList idCodes = new ArrayList();
				
				//make directory and work further with it
				String path2 = path+File.separatorChar+customer.getNumber()+File.separatorChar+"DOWNLOAD";
				File dir = new File(path2);
				boolean folderCreated = false;
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if (!folderCreated) {
						// This exception is caught by the outer handler, which rolls back the
						// whole transaction. Customers already processed lose their status
						// updates, but the files they wrote stay on disk.
						throw new Exception("Failed to create file!");
					}
				} 
				
				path2=dir.getPath();
				//now create the export file
				String fileName = path2+File.separatorChar+"Exp2gd.txt";
				BufferedWriter file = null;
				BufferedWriter fileGarm = null;
				try {
					try {
						file = new BufferedWriter(new FileWriter(fileName));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message301")+" "+fileName+" "+ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						// A file that cannot be opened skips only this customer. Its transactions
						// keep their status and are picked up again on the next run. The finally
						// block still closes whichever writer was opened.
						continue;
					}

					try {
						fileGarm = new BufferedWriter(new FileWriter(path2+File.separatorChar+"Garmflag.txt"));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message301")+" "+path2+File.separatorChar+"Garmflag.txt"+" "+ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						continue;
					}

					//write first line - searchname of customer
					file.write(ABSUtil.rightPad(customer.getSearchName(), totalLength,' ')+"\r\n");
					//write another line = date_time_nr_transactions
					Calendar cal = Calendar.getInstance();
					//count first the number of transactions OK
					int noOfTransactionsOK = getNrOfTransactionsOK(trans,customer,transactions,grades,exportSecondary);
					// Second header line: day, month, hour and minute as two digits each, then the
					// count of exportable transactions left-padded with zeros to 4. At 9:05 on 3
					// March with 27 transactions it is "030309050027". A count above 9999 makes
					// the field longer than 4 chars.
					String hlpp = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1))+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+ABSUtil.LeftPad(String.valueOf(noOfTransactionsOK), 4,'0');
					file.write(ABSUtil.rightPad(hlpp, totalLength,' ')+"\r\n");

					//now export each transaction for this customer
					for (Iterator it2=transactions.iterator();it2.hasNext();) {
						GDTransaction gdTrans = (GDTransaction)it2.next();
						
						//these transaction types are not exported, only marked as exported afterwards
						if (gdTrans.getGdTransactionType() == 31 ||
								gdTrans.getGdTransactionType() == 32 ||
								gdTrans.getGdTransactionType() == 33 ||
								gdTrans.getGdTransactionType() == 34 ||
								gdTrans.getGdTransactionType() == 40 ||
								gdTrans.getGdTransactionType() == 41 ||
								gdTrans.getGdTransactionType() == 42 ||
								gdTrans.getGdTransactionType() == 50 ||
								gdTrans.getGdTransactionType() == 51 ||
								gdTrans.getGdTransactionType() == 52 ) {
							gdNATransactions.add(Long.valueOf(gdTrans.getID()));
							continue;
						}
						
						if (prevWearerNr!=gdTrans.getWearerNumber()) {
							//only for first transactions of the wearer
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message71")+" "+gdTrans.getWearerNumber());
							prevWearerNr = gdTrans.getWearerNumber();
						}

						if (gdTrans.getGdTransactionType() == 20) {
							//check the wearer number against the pool setting of the wearer
							long wearerID = -1;
							try {
								wearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(gdTrans.getWearerNumber()));
							} catch (ExhaustedResultSetException ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex,"");
							}
							// The pool check only warns and adds to the error count; the line is
							// still exported. A pool wearer is expected to have a number starting
							// with "999", and any other wearer must not.
							if (wearerID>0) {
								Wearer wer = new Wearer(wearerID);
								try {
									pdWearer.loadInfo(trans, wer);
								} catch (Exception ex) {
									ExceptionHandlerServer.handle(ex);
								}
								//wearer number beginning with 999 => pool wearer
								if (wer.isDummyForPool()) {//should contain WEARERID beginning with '999'
									//check and write warning if invalid
									String wearerNrAsString = String.valueOf(gdTrans.getWearerNumber());
									boolean wearerValid = false;
									if (wearerNrAsString.length()>3 && wearerNrAsString.substring(0,3).equals("999"))
										wearerValid = true;
									if (!wearerValid && prevWearerErr!=gdTrans.getWearerNumber()) { 
										log.addMessageLinePlusNewLine("\t"+res.getString("msgPoolWearer")+" "+gdTrans.getWearerNumber()+" "+res.getString("msgPoolWearer1"));
										nrErrors++;
										prevWearerErr = gdTrans.getWearerNumber();
									}
								
								} else {//wearer should _NOT_ contain WEARERID beginning with '999'
									//check and write warning if invalid
									String wearerNrAsString = String.valueOf(gdTrans.getWearerNumber());
									boolean wearerInValid = false;
									if (wearerNrAsString.length()>3 && wearerNrAsString.substring(0,3).equals("999"))
										wearerInValid = true;
									if (wearerInValid && prevWearerErr!=gdTrans.getWearerNumber()) { 
										log.addMessageLinePlusNewLine("\t"+res.getString("msgPoolWearer2")+" "+gdTrans.getWearerNumber()+" "+res.getString("msgPoolWearer3"));
										nrErrors++;
										prevWearerErr = gdTrans.getWearerNumber();
									}									
								}
								
							}//if (wearer valid)
						}
						
						long dispenserNr = 0;//garment dispenser nr
						if (gdTrans.getGarmentDispenserCode()!=null && !gdTrans.getGarmentDispenserCode().equals("")) {
							try {
								dispenserNr=HelperService.getIDByCode (trans, "GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
							} catch (ExhaustedResultSetException e) {
								log.addMessageLinePlusNewLine("\t"+res.getString("No_garment_dispenser")+" "+gdTrans.getGarmentDispenserCode()+"."+res.getString("Line_not_exported"));
								nrErrors++;
								// An unknown dispenser code skips the line, and the transaction is
								// neither stored nor marked. An empty code leaves dispenserNr at
								// 0.
								continue;
							}
						}

						boolean isNewGrade = false;
						try
                        { 
						    isNewGrade = isGradeNew(gdTrans.getGradeCode(),grades);
						}
						catch (Exception e) {
							log.addMessageLinePlusNewLine("\t"+res.getString("No_qualitygrade_found")+" "+gdTrans.getGradeCode()+"."+res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}
						
						//load uniqueItem to copy flags for HMF files
						UniqueItem ui = null;
						RaggedItem rag = null;
						//load uniqueItem based on primaryID
						if (gdTrans.getPrimaryID()!=null && !gdTrans.getPrimaryID().equals("")) {
							try {
								ui = pdUniqueItem.getUniqueItemByIDCode(trans,gdTrans.getBusinessUnit().getID(),gdTrans.getPrimaryID());
							} catch (Exception e) {
								//try loading this item from raggeditem if not found in uniqueitem
								rag=(RaggedItem)pdRaggedItem.getRaggedItem(trans,gdTrans.getPrimaryID(),gdTrans.getBusinessUnit().getID());
								// A garment missing from both the unique items and the ragged
								// items only stops the line when secondary IDs are exported.
								// Otherwise the line is still written using the primary ID.
								if (rag==null) {
									//not found...write error - there is no id code or it cannot be found in DB
									if (exportSecondary) {
										log.addMessageLinePlusNewLine("\t"+res.getString("UniqueItem_not_found")+" "+gdTrans.getPrimaryID()+"."+res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
								} 
							}
						}

						//secondaryID - try taking data from unique item or from gdtransaction;
						String secondaryID = "";
						secondaryID = gdTrans.getSecondaryID();
						if (exportSecondary && ui!=null) {
							if ((secondaryID==null || secondaryID.equals("")) && (ui.getSecondaryID()==null || ui.getSecondaryID().equals(""))) {
									log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+res.getString("Line_not_exported"));
									nrErrors++;
									// When exportSecondary is set, the secondary ID from the
									// unique item replaces the one on the transaction, even if
									// that value is empty, provided the transaction supplied one.
									// The line is skipped only when both sources are empty.
									continue;
							} else secondaryID = ui.getSecondaryID();
						}

						if (exportSecondary && rag!=null) {
							if ((secondaryID==null || secondaryID.equals("")) && (rag.getSecondaryID()==null || rag.getSecondaryID().equals(""))) {		
								log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							} else secondaryID = rag.getSecondaryID();
						}

						//write transactions data...
						//1.Transaction type
						file.write(GDTransaction.getExportGDTransactionType(gdTrans.getGdTransactionType()));
						//2.Wearer number
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans.getWearerNumber()),15,'0'));
						//3.wearer name [16]
						//log a warning for error and cut the wearer name to first 16 chars
						if (gdTrans.getWearerName() == null) gdTrans.setWearerName("");
						if (gdTrans.getWearerName().length()>16) {
							file.write(gdTrans.getWearerName().substring(0,16));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message72")+" "+gdTrans.getWearerName()+" "+res.getString(" proxyPL_Message76"));
							nrErrors++;
						} else {
							file.write(ABSUtil.rightPad(gdTrans.getWearerName(),16,' '));
						}
						
						//4.Article number
						String prdCode = "";
						// For types 10-14 the department number fills the 6-char article field in
						// place of the product's legacy code.
						if (gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 11 || gdTrans.getGdTransactionType() == 14 || gdTrans.getGdTransactionType() == 13 || gdTrans.getGdTransactionType() == 12) {
							//for these types the department number is written as article nr
							if (String.valueOf(gdTrans.getDepartmentNumber()).length()>6) {
								file.write(String.valueOf(gdTrans.getDepartmentNumber()).substring(0,6));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message99")+" "+res.getString(" proxyPL_Message83"));
								nrErrors++;
							} else file.write(ABSUtil.rightPad(String.valueOf(gdTrans.getDepartmentNumber()),6,' '));
						} else {
							prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
							if (prdCode != null) {
								if (prdCode.length()>6) {
                                    file.write(prdCode.substring(0,6));
								    log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message91")+" "+res.getString(" proxyPL_Message83"));
								    nrErrors++;
			                    } else file.write(ABSUtil.rightPad(prdCode,6,' '));
		                    } else {
								file.write(ABSUtil.rightPad(" ",6,' '));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message91")+" "+res.getString("is_not_filled_"));
								nrErrors++;
		                    }
						}
						//5.Garment ID - IDCodeLength chars
						if (!exportSecondary) {
							if (gdTrans.getPrimaryID()==null) gdTrans.setPrimaryID("");
							//log a warning for error and cut the primary id code to first IDCodeLength chars
							if (gdTrans.getPrimaryID().length()>IDCodeLength) {
								file.write(gdTrans.getPrimaryID().substring(0,IDCodeLength));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message90")+" "+gdTrans.getPrimaryID()+" "+res.getString(" proxyPL_Message93_2")+IDCodeLength+res.getString(" proxyPL_Message93_3")+IDCodeLength+" "+res.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else file.write(ABSUtil.LeftPad(gdTrans.getPrimaryID(),IDCodeLength,'0'));
						} else {
							if (secondaryID==null) secondaryID = "";
							//log a warning for error and cut the secondary id code to first IDCodeLength chars
							if (secondaryID.length()>IDCodeLength) {
								file.write(secondaryID.substring(0,IDCodeLength));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message94")+" "+secondaryID+" "+res.getString(" proxyPL_Message93_2")+IDCodeLength+res.getString(" proxyPL_Message93_3")+IDCodeLength+" "+res.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else file.write(ABSUtil.LeftPad(secondaryID,IDCodeLength,'0'));
						}
						//6.Date of transaction ddmmyyyy
						cal = Calendar.getInstance();
						cal.setTime(gdTrans.getCreationDate());
						file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + String.valueOf(cal.get(Calendar.YEAR)));
						//7.Size of the garment [sizeCodeLength]
						String sizeCode = "";
						if (gdTrans.getSizeCode()==null) gdTrans.setSizeCode("");
						// Unlike the product code, the size code's legacy value is used without a
						// null check.
						sizeCode = getLegacyCode(trans, gdTrans.getSizeCode(),2);
						
						if (sizeCode.length()>sizeCodeLength) { //cut the sizecode
							file.write(sizeCode.substring(0,sizeCodeLength));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message95")+" "+sizeCode+" "+res.getString(" proxyPL_Message96"));
							nrErrors++;
						} else file.write(ABSUtil.rightPad(sizeCode,sizeCodeLength,' '));
						//8.Garment dispenser number + flag - personalized garments or not
						String hlpStr = "";
						hlpStr = "00";
						boolean is90 = false;
						try {
							is90= pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(trans, customer.getNumber(), gdTrans.getWearerNumber());
						} catch (Exception e) {
							//catch any error
							ExceptionHandlerServer.handle(e);
						}
						if (is90) hlpStr = "90";
						// Dispenser number followed by "90" when all of the wearer's inventory
						// lines hold personalized garments, otherwise "00". LeftPad to width 1
						// does not cut, so a dispenser number of 12 yields "1290" and shifts every
						// field after it.
						file.write(ABSUtil.LeftPad(String.valueOf(dispenserNr),1,'0')+hlpStr);

						//9.RFIDcardnr [10]
						if (gdTrans.getCardNumber()==null) gdTrans.setCardNumber("");
						//log a warning for error and cut the RFIDcard to first 10 chars
						if (gdTrans.getCardNumber().length()>10) {
							file.write(gdTrans.getCardNumber().substring(0,10));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_ErrorMessage2")+" "+gdTrans.getCardNumber()+" "+res.getString(" proxyPL_Message84"));
							nrErrors++;
						} else file.write(ABSUtil.LeftPad(gdTrans.getCardNumber(),10,' '));

						//10. area where to place garment
						file.write("00");
						//11. SEX
						if (gdTrans.getSex()!=null) file.write(gdTrans.getSex());
						else file.write(" ");
						//12. Function code
						if (gdTrans.getFunctionCode()==null) gdTrans.setFunctionCode("");
						//log a warning for error and cut the function code to first 2 chars
						if (gdTrans.getFunctionCode().length()>2) {
							file.write(gdTrans.getFunctionCode().substring(0,2));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message85")+" "+gdTrans.getFunctionCode()+" "+res.getString(" proxyPL_Message86"));
							nrErrors++;
						} else file.write(ABSUtil.rightPad(gdTrans.getFunctionCode(),2,' '));
						
						//13. l2, l3, l4
						file.write(ABSUtil.rightPad("",sizeCodeLength,' '));
						file.write(ABSUtil.rightPad("",sizeCodeLength,' '));
						file.write(ABSUtil.rightPad("",sizeCodeLength,' '));
						//14. grade: new or not
						if (gdTrans.getGradeCode()!=null && !gdTrans.getGradeCode().equals(""))
							file.write(isNewGrade ? "N" : "G");
						else file.write(" ");
						//15. nr of washings
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans.getNumberOfWashings()),4,'0'));
						//16. date inactive
						if (gdTrans.getWearerDateInactive()!=null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(), ABSUtil.getABSMaxDate())!=0) {
							cal = Calendar.getInstance();
							cal.setTime(gdTrans.getWearerDateInactive());
							file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + String.valueOf(cal.get(Calendar.YEAR)));
						} else file.write("        ");
						//newLine
						file.write("\r\n");

						nrTransExported++;
						
						//copy the flags from this uniqueItem to HMF - if uniqueItem exists and not yet exported
						String idCode = (exportSecondary) ? secondaryID : gdTrans.getPrimaryID();
						// Each ID code gets its flags written to Garmflag.txt only once per
						// customer, even when several transactions refer to the same garment.
						// Garments found only as a ragged item (ui is null) never get flag lines.
						if (ui!=null && !idCodes.contains(idCode)) {//uniqueItem exists and not yet exported
							idCodes.add(idCode);
							ArrayList flags = pdUniqueItemFlag.loadAll(trans,ui.getID(), true);
							if (flags!=null && flags.size()>0) {
								for (Iterator itF=flags.iterator();itF.hasNext();) {
									UniqueItemFlag uif = (UniqueItemFlag)itF.next();
									if (uif.isExportToGarmentDispenser()) {
										//export this garment to HMF file - idCode, flag...
										if (idCode.length()>IDCodeLength) {
											fileGarm.write(idCode.substring(0,IDCodeLength));
											log.addMessageLinePlusNewLine("\t\t"+res.getString(" proxyPL_Message90")+" "+idCode+" "+res.getString(" proxyPL_Message93_2")+IDCodeLength+res.getString(" proxyPL_Message93_3")+IDCodeLength+" "+res.getString(" proxyPL_Message93_4"));
											nrErrorsFlags++;
										} else 
											fileGarm.write(ABSUtil.rightPad(idCode, IDCodeLength, ' '));
										//export code of the flag for the legacy system
										if (uif.getExportGDCode()!=null && !uif.getExportGDCode().equals("")) {
											if (uif.getExportGDCode().length()>2) {//log a warning and cut first 2 chars
												log.addMessageLinePlusNewLine("\t\t"+res.getString("Flag_export_code")+" "+uif.getExportGDCode()+" "+res.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif.getExportGDCode().substring(0,2));
											} else fileGarm.write(ABSUtil.rightPad(uif.getExportGDCode(),2,' '));
										} else {//no legacy flag code found in flag...so take the flag code and write it instead
											log.addMessageLinePlusNewLine("\t\t"+res.getString("Flag_export_code_not")+" "+uif.getCode()+" "+res.getString("instead_"));
											nrErrorsFlags++;
											if (uif.getCode().length()>2) {//log a warning and cut first 2 chars
												log.addMessageLinePlusNewLine("\t\t"+res.getString("Flag_code")+" "+uif.getCode()+" "+res.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif.getCode().substring(0,2));
											} else fileGarm.write(ABSUtil.rightPad(uif.getCode(),2,' '));
										}
										fileGarm.write("\r\n");
										nrFlags++;
									}
								}
							}
						}					
						
						//finally mark this transaction as exported to GD
						gdTrans.setStatus(statusExported);
						pdGDTransaction.store(trans, gdTrans);
					}
					//line with EOF
					fileGarm.write("\r\n");

					log.addMessageLinePlusNewLine("Export "+"exp2gd"+".txt");
					log.addMessageLinePlusNewLine(">"+nrTransExported+res.getString("transactions_exported")+" "+nrErrors+" "+res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("Export "+"garmflag"+".txt");
					log.addMessageLinePlusNewLine(">"+nrFlags+res.getString("flags_exported_")+" "+nrErrorsFlags+" "+res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer")+" "+customer.getNumber()+" "+res.getString("msgcreated_succesfully_in")+" "+fileName);
					log.addMessageLinePlusNewLine("");
					
					//mark transactions for not applicable wearers as exported
					if (gdNATransactions!=null && gdNATransactions.size()!=0)
						pdGDTransaction.setNAGDTransactionsExported(trans,customer.getID(), gdNATransactions,1);
					
					//update info for customer garment dispenser
					CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
					pdCustomerGarmentDispenser.loadInfo(trans,cgd);
					cgd.setLastExport(new java.sql.Date(System.currentTimeMillis()));
					cgd.setNumberTransExported((int)nrTransExported);
					// Skipped transactions (types 31-52) count as errors here too, because
					// transactions.size() still includes them. This figure can therefore differ
					// from nrErrors, which counts logged problems, and a line may be cut yet still
					// exported.
					cgd.setNumberErrors((int)(transactions.size()-nrTransExported));
							
					pdCustomerGarmentDispenser.store(trans, cgd);
				} finally {
					try {
						if (file!=null)
							file.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e,"");
					}
					try {
						if (fileGarm!=null)
							fileGarm.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e,"");
					}
						
				}
			}
			// One commit covers every customer, and any exception rolls all of them back together.
			trans.commit();

		} catch (Exception e) {
			trans.rollback();
			try {
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+" "+e.getMessage());
			} catch (ServerArchipelException e1) {
			}
			ExceptionHandlerServer.handle(e);
		}
		
	}
}
