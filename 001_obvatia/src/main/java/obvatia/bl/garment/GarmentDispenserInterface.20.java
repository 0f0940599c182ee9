package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Reads garment dispenser interface files line by line and turns each recognised line into unique
 * item, scan and delivery variation updates, committing per line.
 */
public class GarmentDispenserInterface extends MethodObject {
	private Charset asciiCharset;

	private Session session;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearer pdWearer;
	private IPDScan pdScan;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDInternetOrder pdInternetOrder;

	ABSResourceBundle res;

	private Stay stayIssue;
	private Stay staySoil;

	private TransactionType transactionTypeIssue;
	private TransactionType transactionTypeSoil;

	/**
	 * Imports one dispenser file. Lines starting with 110 record an issue, 120 a soil scan and 150
	 * a stock count; any other code is logged and skipped. isExportSecondary selects whether the
	 * first field is matched as a primary or a secondary ID.
	 */
	private ArrayList importGDInfoForWNCInterface(Transaction trans,
		ScheduledProcessLogFile log, String path, boolean isExportSecondary)
		throws ServerArchipelException
	{
		BufferedReader bufferedReader = null;
		String errorMsg = "";
		String transaction = "";
		int noOfImportedLines = 0;
		int crtLine = 0;
		//per-operation counters
		int addOpOk = 0;
		int changeOpOk = 0;
		int deleteOpOk = 0;
		int issueOpOk = 0;
		int ragOpOk = 0;

		ArrayList pairSuccessError = null;
		try {

			File file = new File(path);

			FileInputStream readingfile = new FileInputStream(file);

			bufferedReader = new BufferedReader(new InputStreamReader(readingfile, this.asciiCharset));
			
			//read line
			String importLine = null;
			try {
				// Every line that succeeds is committed on its own. Any exception inside this loop
				// leaves it, so the remaining lines of the file are not read.
				while ((importLine = bufferedReader.readLine()) != null) {
					crtLine++;
					int position = 0;
					// A trailing empty field is dropped by split with limit 0, so the field-count
					// checks below see only non-empty trailing values.
					String[] importline = importLine.split(";", 0);
					String code = importline[0];
					transaction = code;

					switch (code) {
						case "110" :
							transaction = res.getString("transGarmIssuedToWearer");
							break;
							
						case "120" :
							transaction = res.getString("transGarmSoilScanKIA");
							break;

						case "150" :
							transaction = res.getString("transStockCount");
							break;
												
						default :
							transaction = "";
							// An unknown code is logged and skipped without a commit and without
							// counting the line as imported.
							writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
							continue;
					}

					if (code.equals("110") || code.equals("120")) {
						int i = 1;
						String idCode = importline[i++];
						String dateString = importline[i++];

						String[] dateSplit = dateString.split("-", 0);
						// The date field is split on "-". The parts a-b-c are joined as a, then
						// the first two characters of c, then b, into the 8-character form
						// expected by getDateFromString. Any text after those two characters of c
						// is ignored.
						Date date = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2].substring(0, 2) + dateSplit[1]), 8);
						String unit = null;
						long wearerNumber = -1;
						String flagCode = null;
						if (code.equals("100"))
							 unit = importline[i++];
						// The wearer number is read only when at least one more field follows it.
						// Otherwise it stays -1 and is written to the scan as "-1".
						if (code.equals("110") && i < importline.length - 1)
							 wearerNumber = Long.parseLong(importline[i++]);
						if (code.equals("120") && i < importline.length - 1)
							 flagCode = importline[i++];
						
						//first get the unique item, check if exists
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						UniqueItem uniqueItem = null;
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgGarmentNotInDatabase"));
							// This is thrown on purpose to reach the outer catch. That catch logs
							// a line format error, rolls back the current line and stops the
							// import.
							throw new Exception();
						}

						//only non-pool garments can be loaded in the dispenser
						if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID) && code.equals("100")) {
							errorMsg = res.getString("msgGarmentNotLoadInDispenser");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}
						if (pdUniqueItem.isPoolItem(trans, uniqueItemID))
							uniqueItem = new UniqueItemPool(uniqueItemID);
						else
							uniqueItem = new UniqueItemNonPool(uniqueItemID);
						pdUniqueItem.loadInfo(trans, uniqueItem);

						CustomerGarmentDispenser customerGarmentDispenser = null; //customer
						long custID = -1;
						long distrPointID = -1;
						DistributionPoint dp = null;
						if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null
							&& ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint() != null) {
							distrPointID = uniqueItem.getDistributionPointID();
						} else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
							distrPointID = uniqueItem.getDistributionPointID();
						}
						// When the item has no current distribution point through its wearer
						// employment or pool assignment, the last distribution point it was seen
						// at is used.
						if (distrPointID <= 0 && uniqueItem.getLastDistributionPoint() != null) {
							distrPointID = uniqueItem.getLastDistributionPoint().getID();
						}
						if (distrPointID > 0) {
							dp = new DistributionPoint(distrPointID);
							pdDistributionPoint.load(trans, dp);
						}
						
						if (uniqueItem != null) {
							custID = pdUniqueItemNonPool.getCustomerForUINP(trans, uniqueItemID);
							// A negative customer ID means none is linked to the item, so the
							// customer of the distribution point's department is used instead.
							if (custID < 0 && dp != null) { //take the customer from last distribution point
								pdDepartment.load(trans, dp.getDepartment());
								if (dp.getDepartment() != null && dp.getDepartment().getCustomer() != null)
									custID = dp.getDepartment().getCustomer().getID();
							}
							//get the customer garment dispenser
							customerGarmentDispenser = new CustomerGarmentDispenser(custID);
							pdCustomerGarmentDispenser.load(trans, customerGarmentDispenser);
						}
						
						//for a soil scan, attach the garment dispenser flag if not yet present
						ArrayList uiFlags = null;
						if (code.equals("120") && flagCode != null && !flagCode.trim().equals("")) {
							long flagID = -1;
							try {
								// An automatic flag for garment dispenser events takes priority.
								// The flag code from the line is looked up only when no such flag
								// exists. The error message is prepared beforehand so it can be
								// logged if that second lookup also fails.
								flagID = HelperService.getIDByCode(trans, "AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
							} catch (ExhaustedResultSetException erse) {
								try {
									errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
									flagID = HelperService.getIDByCode(trans, "FLAG", "CODE", "FLAG_ID", flagCode);
								} catch (ExhaustedResultSetException erse1) {
									writeImportError(log, crtLine, importLine, transaction, errorMsg);
								}
							}
							if (flagID != -1) {
								try {
									// This lookup is only an existence check. Its result is
									// ignored, and an ExhaustedResultSetException means the flag
									// is not yet linked and must be added.
									HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", Long.valueOf(uniqueItemID), "FLAG_ID", Long.valueOf(flagID));
									// flag already linked to this unique item
								} catch (ExhaustedResultSetException erse) {
									UniqueItemFlag uif = new UniqueItemFlag(flagID);
									uif.setStartDate(new Date(date.getTime()));
									// The 'I' flag marks the link for insertion when the unique
									// item is stored.
									uif.setDbFlag('I');
									uiFlags = new ArrayList();
									uiFlags.add(uif);									
									uniqueItem.setAllUniqueItemFlags(uiFlags);
								}
							}
						}
						
						
						// update the stay of the unique item
						if (code.equals("110")) {
							uniqueItem.setStay(stayIssue);
						}
						if (code.equals("120")) {
							uniqueItem.setStay(staySoil);
						}

						// The stay change and last scan dates come from the line's date, not the
						// import time.
						uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
						uniqueItem.setLastScanDate(new Timestamp(date.getTime()));
						uniqueItem.setPrevStay(uniqueItem.getPrevStay());
						// update uniqueitem
						try {
							pdUniqueItem.storeInfo(trans, uniqueItem);
						} catch(Exception e) {
							errorMsg = e.getMessage();
							ExceptionHandlerServer.handle(e);
							// A failed store is rethrown, so the line is rolled back and the
							// import stops.
							throw e;
						}
						
						// create a scan for after update scan
						
						WearerEmployment we = null;
						if (!(uniqueItem instanceof UniqueItemPool)) {
							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
							pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);
							if (uniqueItemNonPool.getWearerEmployment() != null) {
								try {
									// load the wearer employment and the wearer
									pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
								  pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
									we = uniqueItemNonPool.getWearerEmployment();
								} catch (Exception e) {
									errorMsg = res.getString("msgLoadWearerEmployment");
									ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
								}
							}
						}
						Scan scan = new Scan();
						try {
							// Reset so that a failure before the message below is set reports the
							// exception's own message.
							errorMsg = null;
							scan.setBusinessUnit(uniqueItem.getBusinessUnit());
							scan.setPrimaryID(uniqueItem.getPrimaryID());
							scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
							scan.setScanTimestamp(new Timestamp(date.getTime()));
							scan.setSecondaryID(uniqueItem.getSecondaryID());
							if (we != null && scan.getWearerEmploymentLink() == null)
								scan.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
								
								scan.setDistributionPointLink(distrPointID > 0 ? new DistributionPointLink(distrPointID) : null);
							scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
							scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));						
							if (code.equals("110")) {
								scan.setStay(stayIssue);
								scan.setTransactionType(transactionTypeIssue);
								scan.setBatchnumber(""+wearerNumber);
							}
							if (code.equals("120")) {
								scan.setStay(staySoil);
								scan.setTransactionType(transactionTypeSoil);
							}
							scan.setPrevStay(uniqueItem.getPrevStay());
							scan.setScanStation(null);
							scan.setStatus(uniqueItem.getStatus());
							scan.setIssueDate(null);
							scan.setDaysLate(0);
							scan.setReasonCode(null);
							scan.setRoute(null);
							scan.setCustomerOwned(uniqueItem.isCustomerOwned());
							if (uniqueItem.getUniqueItemFixedInfo() != null)
								scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
							scan.setYear(ABSUtil.getYearNumberOfWeek(date));
							scan.setWeek(ABSUtil.getWeekNumber(date));
							scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
							// Set just before create, so a failure in create is reported as an
							// existing scan for this primary ID and timestamp. A failed scan does
							// not abort the line. The item update above is still committed.
							errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() +", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
						  pdScan.create(trans, scan);
						 
						} catch (Exception e) {
							errorMsg = (errorMsg == null ? e.getMessage() : errorMsg);
							ExceptionHandlerServer.handle(e);
						}
						
						//an issued pool garment with general pool ordering generates a delivery variation
						if (code.equals("110") && customerGarmentDispenser.getGeneralPoolOrdering() == 1 && uniqueItem.getPoolItem() == 1) {
							GarmentDispenser gd = null;
							if (pdCustomerGarmentDispenser.existsCGDForCustomer(trans, custID, -1)) {
								gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, custID,dp.getDeliveryPoint().getID());
							}
							if (distrPointID > 0) {
								boolean ssAddORSToExistingPN = AppServer.getInstance().getBooleanSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "ADDORSTOEXISTINGPN");
								boolean addToExistingPN = (uniqueItem.getProduct().getPackType() == 2 ? ssAddORSToExistingPN : false);
								// Delivery variations are dated with the import time, not the date
								// on the line.
								Date deliveryDate = new Date(System.currentTimeMillis());
								DeliveryVariations dv = pdDeliveryVariations.getDeliveryVariationsForIssuePool(trans, distrPointID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), deliveryDate);
								if (dv == null) {
									dv = new DeliveryVariations();
									dv.setDistributionPoint(new DistributionPoint(distrPointID));
									dv.setProduct(new Product(uniqueItem.getProduct().getID()));
									dv.setSizeDefinition(new SizeDefinition(uniqueItem.getSizeDefinition().getID()));
									dv.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
									dv.setDeliveryDate(deliveryDate);
									dv.setAmount(1);
									dv.setFixedAmount(false);
									dv.setProcessed(false);
									dv.setCauseNote(null);
									dv.setPackingNote(null);
									dv.setOrigin(6);
									dv.setSoilCountSubType(0);
									dv.setAdjustmentReason(null);
									dv.setUpdateRentQty(false);
									// gd is assigned only when the customer has a customer garment
									// dispenser.
									dv.setReference(gd.getCode());
									dv.setAddToExistingPN(addToExistingPN);
									dv.setSystemUserID(0L);
									pdDeliveryVariations.create(trans, dv);
								} else {
									// Each further issued pool garment for the same point,
									// product, size, finishing and date raises the existing
									// variation's amount by one instead of creating a new one.
									dv.setAmount(dv.getAmount() + 1);
									dv.setUpdateRentQty(false);
									dv.setReference(gd.getCode());
									dv.setAddToExistingPN(addToExistingPN);
									dv.setSystemUserID(0L);
									pdDeliveryVariations.store(trans, dv);
								}
							}
					}
						//update the import statistics of the customer garment dispenser
						customerGarmentDispenser.setLastImport(new java.sql.Date(System.currentTimeMillis()));
						// These counts are taken before the current line is counted. For example,
						// after 3 imported lines the 4th line stores 3 imported and 0 errors.
						customerGarmentDispenser.setNumberTransImported(noOfImportedLines);
						customerGarmentDispenser.setNumberErrors(crtLine - noOfImportedLines);
						pdCustomerGarmentDispenser.storeInfo(trans, customerGarmentDispenser);
					}
					
					if (code.equals("150")) { //stock count
						int i = 1;
						String idCode = importline[i++];
						String qtyString = importline[i++];
						// the quantity is only checked for its format
						Long.parseLong(qtyString);
						String dateString = importline[i++];
						String[] dateSplit = dateString.split("-", 0);
						// Unlike issue and soil lines, the whole third date part is used here. It
						// must therefore be exactly two characters to give an 8-character date.
						Date countDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
						
						String productCode = importline[i++];

						String sizeCode = null;
						
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						UniqueItem uniqueItem = null;
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgGarmentNotInDatabase"));
							throw new Exception();
						}
						// Stock counts are processed only for non-pool items.
						if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgGarmentNotInDatabase"));
							continue;
						}
						uniqueItem = new UniqueItemNonPool(uniqueItemID);
						pdUniqueItemNonPool.load(trans, (UniqueItemNonPool) uniqueItem);
						
						DistributionPoint dp = null;
						if(uniqueItem.getDistributionPointID()>0){
							dp = new DistributionPoint(uniqueItem.getDistributionPointID());
							pdDistributionPoint.load(trans, dp);
						} else {
							UniqueItemNonPool uinp = ((UniqueItemNonPool) uniqueItem);
							pdUniqueItemNonPool.load(trans,uinp );
							// This fallback requires the item to have a wearer employment with a
							// distribution point.
							dp = new DistributionPoint(uinp.getWearerEmployment().getDistributionPoint().getID());
						}
					
						
						pdInternetOrder.processImportStockCountTransaction(trans, uniqueItem, dp, countDate, productCode, sizeCode);
						}
					// Reached only by lines that passed every step, so crtLine minus this count
					// gives the skipped and failed lines.
					noOfImportedLines++;
					trans.commit();
				}

			} catch (Exception e) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage()); 
				// Only the line being processed is rolled back. Earlier lines are already
				// committed.
				trans.rollback();
			}

		} catch (FileNotFoundException e) {
			errorMsg = res.getString("msgImportFile") + " " + path + " "+res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException ioe) {
				ExceptionHandlerServer.handle(ioe);
			}
			// Result layout is imported count, error count, total lines read, then the add,
			// change, delete and issue counters. The catch blocks above return null, so callers
			// receive this list only when they are not reached.
			pairSuccessError = new ArrayList();
			pairSuccessError.add(Integer.valueOf(noOfImportedLines));
			pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines));
			pairSuccessError.add(Integer.valueOf(crtLine));
			
			pairSuccessError.add(Integer.valueOf(addOpOk));
			pairSuccessError.add(Integer.valueOf(changeOpOk));
			pairSuccessError.add(Integer.valueOf(deleteOpOk));
			pairSuccessError.add(Integer.valueOf(issueOpOk));
		}
		return pairSuccessError;
	}
	

}
