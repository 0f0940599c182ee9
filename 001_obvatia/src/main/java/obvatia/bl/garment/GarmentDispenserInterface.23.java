package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject
{
	private GarmentService garmentService;
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearer pdWearer;
	private IPDScan pdScan;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    ABSResourceBundle res;
    
    private Stay stayClean;
    private Stay stayIssue; 
    private Stay staySoil;
    
    private TransactionType transactionTypeClean;
    private TransactionType transactionTypeIssue; 
    private TransactionType transactionTypeSoil;
    
    private ScanProcedures scanProcedures;
    
    private ArrayList custImported = null;


    /**
     * Imports one dispenser file and returns [imported lines, failed lines, data lines], or null
     * if the file cannot be opened or read. Each accepted line is committed on its own, so lines
     * before a failing line stay stored.
     */
    private ArrayList importGDUnimatInformation(Transaction trans, ScheduledProcessLogFile log, 
												String path, 
												boolean interfaceType, 
												Stay stay, 
												TransactionType transactionType,
												boolean hasKuaAdvanced) throws ServerArchipelException
	{
    	BusinessUnit custBU = null;
    	Customer customer = null;
    	Iterator itCust;
    	ArrayList pairSuccessError = null;
		String idCode = null;
		String flagCode = null;
		String artCode = null;
		String dateTime = null;
		String dateReturned = null;
		String timeReturned = null;
		String dateIssue = null;
		String timeIssue = null;
		String dateReceived = null;
		String timeReceived = null;
		Long wearerNumber = null;
		Long customerNumber = null;
		String containerId = null;
		String unimat = null;
		String admNumber = null;
		String deptNumber = null;
		String sizeCode = null;
		Timestamp timeStamp = null;
		int crtLine = 0;
		int noOfImportedLines = 0;
		int noOfImportedFlags = 0;
		
        // The header line is left out of the line counts in the returned list.
        int nrLinesHeader = 1;

		BufferedReader bufferedReader = null;
        String errorMsg = "";
        String transaction= "";
        int nrOfRecords = 0;
        String hlpStr = null;
		
        try
        {
            bufferedReader = new BufferedReader(new FileReader(path));
			String importLine = null;
        	try
        	{
        		while ((importLine = bufferedReader.readLine()) != null)
        		{
       				crtLine ++;
        			int lastIndex = 0;
        			int prevIndex = 0;
        			// The first line is the header. It is never treated as a transaction line.
        			if (crtLine == 1)
        			{
        				//header line: the number of records follows the third comma
        				lastIndex = importLine.indexOf(",", 2);
        				prevIndex = lastIndex;
        				lastIndex = importLine.indexOf(",", lastIndex + 1);
            			prevIndex = lastIndex;
        				lastIndex = importLine.indexOf(",", lastIndex + 1);
            			// Everything after the third comma is taken as the record count. A count
            			// that is not a number makes parseInt throw, and the outer handler then
            			// ends the whole import.
            			String recordStr = getStrUnimat(lastIndex, importLine.length(), importLine);
            			errorMsg = res.getString("msgWrongRecordNr") + " " + getStrUnimat(lastIndex, importLine.length(), importLine);
        				nrOfRecords = Integer.parseInt(recordStr);
            			// The header's count includes the header line itself. So a header value of
            			// 5 with 4 data lines gives 4 == crtLine - 1 at the end.
            			nrOfRecords --;
        				continue;
        			}
        			ArrayList posibleTrans = new ArrayList();
        			posibleTrans.add("1");
        			posibleTrans.add("2");
        			posibleTrans.add("3");
        			// The transaction number is the single character at index 1. Only 1 (soiled),
        			// 2 (issue) and 3 (clean) are handled.
        			String transNr = importLine.substring(1,2);
        			if (!posibleTrans.contains(importLine.substring(1,2)))
        			{
        				//skip lines without a known transaction nr
            			writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
            			continue;
        			}
        			// The readable transaction name is used only in error log entries.
        			transaction = transNr; 
        			if(transNr.equals("3"))
        			{
        				transaction = res.getString("Clean_in_garment");
        			}
        			else if (transNr.equals("2"))
        			{
        				transaction = res.getString("Desk_scan_issue_to");
        			}
        			else if (transNr.equals("1"))
        			{
        				transaction = res.getString("Soiled_in_garment");
        			}
        			
        			try {
        			
            			// The ID code starts at index 3 and ends at the first comma found from
            			// index 5 on. The remaining fields are read comma by comma, so their order
            			// must match the file layout for each transaction number.
            			lastIndex = importLine.indexOf(",", 5);
        				idCode = getStrUnimat(3, lastIndex, importLine);
            			prevIndex = lastIndex;
            			lastIndex = importLine.indexOf(",", lastIndex + 1);
            			
            			if (transNr.equals("1"))
            			{
                			flagCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			dateReturned = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			timeReturned = getStrUnimat(prevIndex, lastIndex, importLine);
                			dateTime = dateReturned + timeReturned;
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			containerId = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			unimat = getStrUnimat(prevIndex, lastIndex, importLine);
            			}
            			if (transNr.equals("2"))
            			{
                			artCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			// errorMsg is set before each parse that can fail, so the catch blocks
                			// below log the value that could not be read.
                			errorMsg = res.getString("msgWrongCustomer") + " " + getStrUnimat(prevIndex, lastIndex, importLine);
                			customerNumber = Long.parseLong(getStrUnimat(prevIndex, lastIndex, importLine));
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			admNumber = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			dateIssue = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			timeIssue = getStrUnimat(prevIndex, lastIndex, importLine);
                			dateTime = dateIssue + timeIssue;
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			unimat = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			deptNumber = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			// The wearer number is the last field, so it runs to the end of the
                			// line.
                			String wearerStr = getStrUnimat(prevIndex, importLine.length(), importLine);
			                errorMsg = res.getString("msgWrongWearer") + " " + wearerStr;
			                wearerNumber = Long.parseLong(wearerStr);
            			}
            			if (transNr.equals("3"))
            			{
                			artCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			dateReceived = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			timeReceived = getStrUnimat(prevIndex, lastIndex, importLine);
                			dateTime = dateReceived + timeReceived;
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			unimat = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);
            			}
            			
            			// The last two flags follow interfaceType. When interfaceType is true the
            			// code is looked up as a secondary ID, otherwise as a primary ID, which
            			// matches the wording of the error messages below.
            			long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !interfaceType, interfaceType);
            			if (uniqueItemID > 0)
            			{
                			
            				errorMsg = res.getString("msgWrongDateTime") + " " + dateTime;
            				java.util.Date utilDate=null;
            				// A date or time that cannot be parsed only skips this line, and
            				// nothing is stored for it.
            				try {
            					timeStamp = ABSUtil.getTimestampFromString2(dateTime);
            					utilDate = new java.util.Date(timeStamp.getTime());
            				} catch (Exception exx) {
                				writeImportError(log, crtLine, importLine, transaction, errorMsg);
            					continue;
            				}
            				errorMsg = "";
            				UniqueItem uniqueItem = null;
            				// Only non-pool items are processed. Other items are logged and
            				// skipped.
            				if (pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID))
            				{
		                		uniqueItem = new UniqueItemNonPool(uniqueItemID);
	            				ArrayList uiFlags = null;
	            				pdUniqueItem.loadInfo(trans, uniqueItem);
	            				pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool)uniqueItem);
	            				pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
	            				customer = pdCustomer.getCustomerMinimalInfo(trans, uniqueItem.getCustomer().getID());
            					// Only issue lines carry a customer number. For those lines it
            					// must match the item's customer.
            					if (transNr.equals("2"))
            					{
	            					if (customer.getNumber() != customerNumber)
	            					{
			                			writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));
			                			// The first count is successful lines and the second is
			                			// failed lines, kept per customer and written back after
			                			// the loop.
			                			addCustlines(customer.getID(), 0, 1);
	                					continue;
	            					}
            					}
	            				
            					CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
        						custBU = customer.getDefaultBU();
            					// Set in advance so that a failed dispenser load is reported with
            					// the customer number.
            					errorMsg = res.getString("msgGarmDispNotSet") + " " + customer.getNumber();
	            				pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
	            				setInterfaceType(customerGarmentDispenser.getInterfaceI()); 
	            				boolean processTransAsOutscan = customerGarmentDispenser.isProcessOutscan();
	            				boolean noRegularOutscan = false;
	            				if (customerGarmentDispenser.getNoRegularOutscan() > 0)
	            				{
	            					noRegularOutscan = true;
	            				}
	            				boolean processTransAsInscan = customerGarmentDispenser.isProcessInscan();
            					uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
	            				pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());
	            				pdUniqueItem.loadSecondaryIDInfo(trans, uniqueItem);
		            			
		            			
		            			UniqueItem uiOutScan = null;
		            			boolean hasOutScan = false;
		            			// The garment outscan needs the advanced option, the dispenser's
		            			// outscan setting, and an issue line. A ScanException skips only
		            			// this line; any other error is rethrown.
		            			if (hasKuaAdvanced && processTransAsOutscan && transNr.equals("2"))
		            			{	//Garmentoutscan need to be processed
		            				try {
		            					scanProcedures.getUniqueItemForOutScan(trans, uniqueItem, log);
		            					hasOutScan = true;
		            				}
		                			catch (ScanException ex) {
	                					hasOutScan = false;
	                					writeImportError(log, crtLine, importLine, transaction, res.getString("msgOutScanNotProcessed") + " "  + ex.getMessage(), customer);
	                					addCustlines(customer.getID(), 0, 1);
			                			continue;
	                				}
	            					catch (Exception e) {
	                					hasOutScan = false;
	                					errorMsg = e.getMessage();
	    								ExceptionHandlerServer.handle(e);
	                					addCustlines(customer.getID(), 0, 1);
	    								throw e;
	                				}
		            			}
		            			
		            			UniqueItem uiInScan = null;
		            			boolean hasInScan = false;
		            			// The garment inscan needs the advanced option, the dispenser's
		            			// inscan setting, and a soiled line. It is run only after the scan
		            			// record has been created.
		            			if (hasKuaAdvanced && processTransAsInscan && transNr.equals("1"))
		            			{	//Garmentinscan need to be processed
		            				try {
		            					scanProcedures.getUniqueItemForInScan(trans, uniqueItem, log);
		            					hasInScan = true;
		            				}
		            				catch (ScanException ex) {
	                					hasInScan = false;
	                					writeImportError(log, crtLine, importLine, transaction, res.getString("msgInScanNotProcessed") + " "  + ex.getMessage(), customer);
	                					addCustlines(customer.getID(), 0, 1);
			                			continue;
	                				}
	                				catch (Exception e) {
	                					hasInScan = false;
	                					errorMsg = e.getMessage();
	    								ExceptionHandlerServer.handle(e);
            							addCustlines(customer.getID(), 0, 1);
	    								throw e;
	                				}
		                		}
								UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)uniqueItem;
		        				pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);
			            		if (uniqueItemNonPool.getWearerEmployment() != null)
			            		{
			            			pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
			            			pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
			            		}
		            			Scan scan = new Scan();

			            		long newWearerEmploymentID = -1l; 
		                		// The wearer number is only read from issue lines, so this block
		                		// runs only for transaction 2.
		                		if (wearerNumber != null)
		                		{
									long newWearerID = -1;
			            			try {
										newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
			            			} catch (Exception e) {
			            				newWearerID = -1;
			            				if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
	                					{
			                				writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearer") + " " + wearerNumber + " " + res.getString("msgForCust") + " " + customer.getNumber() + " " + res.getString("msgdoesnotexist"), customer);
	                						addCustlines(customer.getID(), 0, 1);
			                				continue;
			            				}
			            			}
			                		if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID())
			                		{
			                			//wearer id for scanned item is not same as the imported wearer's
                						if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                						{
	                						writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearer") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " " + res.getString("msgForCust") + " " + customer.getNumber() + " " + res.getString("msgIsNotPool"), customer);
                							addCustlines(customer.getID(), 0, 1);
					                	continue;
				                	}
			                			//using pool => look for wearer that uses this garment dispenser
                						if (newWearerID == -1)
                						{
		                					newWearerEmploymentID  = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, uniqueItemNonPool.getWearerEmployment().getWearer().getID());									
                						}
                						else
                						{
		                					newWearerEmploymentID  = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);									
                						}
                						// -1 means no employment with a dispenser was found. The
                						// scan then falls back to the item's current employment
                						// below and a warning is logged, but the line is still
                						// imported.
                						if (newWearerEmploymentID != -1)
                						{
	                						uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
	                						scan.setWearerEmploymentLink(uniqueItemNonPool.getLastWearerEmploymentLink());
                						}
                						else
                						{
		                					writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearer") + " " + wearerNumber.longValue() + " " + res.getString("msgIsNotUsingGD") + " " + res.getString("msgScanLinkedToPool") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true, customer);
                						}
                						if (newWearerID == -1)
                						{
				                		writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearerPoolForGD") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true, customer);
                						}
				                	}
			                		
		                		}
		            			
		            			if (hasOutScan)
		            			{
			                		try {
			                			// When regular outscans are turned off, only pool-dummy
			                			// items get a delivery scan.
			                			if (!noRegularOutscan)
			                				scanProcedures.processGDOutScan(trans, uniqueItem, true, custBU, timeStamp, newWearerEmploymentID);
			                			else if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
			                			{
			                				scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(trans, uniqueItemNonPool);
			                			}
			                		}
		                			catch (UniqueConstrainedException uex) {
		                				errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + timeStamp;
		                				ExceptionHandlerServer.handle(uex);
            							addCustlines(customer.getID(), 0, 1);
		        			            throw uex;
		                			}
	            					catch (Exception e) {
		                				errorMsg = e.getMessage();
		    							ExceptionHandlerServer.handle(e);
            							addCustlines(customer.getID(), 0, 1);
		    							throw e;
		                			}
		            			}
                				
			                	// Flags are only set for soiled lines that have a non-blank flag
			                	// code. The code itself is kept as the flag's free text.
			                	if (transNr.equals("1") && flagCode != null && !flagCode.trim().equals(""))
			                	{
			                		//get Flag
	                				long flagID = -1l;
			                		//set flag on item
			                		try {
					            		long autoFlagID = HelperService.getIDByCode(trans, "AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
					            		Flag flag = garmentService.getFlagForAutomaticFlagID(trans, autoFlagID);
	            						if (flag != null)
	            							flagID = flag.getID();
			                		} catch (ExhaustedResultSetException e) {
			                			//no automatic flag connected to the garment dispenser event: nothing to set
			                		}
	                				if (flagID != -1l)
	                				{
			                			try {
			                				// This lookup succeeds if the item already has this
			                				// flag. In that case nothing is added, so importing
			                				// the same line twice does not set the flag twice.
			                				HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItemID, "FLAG_ID", flagID);
			                			} catch (ExhaustedResultSetException erse)
		                				{
			                				//flag not yet set on this item
			                				UniqueItemFlag uif = new UniqueItemFlag(flagID);
					                        // The flag starts on the return date of the line.
					                        java.sql.Date date = getSQLDateFromString(dateReturned);
					                        uif.setStartDate(date);
					                        uif.setFreeText(flagCode);
					                        uif.setSystemUserID(trans.getSysUserID());
					                        uif.setDbFlag('I');
					                        if (uiFlags == null)
					                        	uiFlags = new ArrayList();
							        		uiFlags.add(uif);
			                			}
	                				}
			                	}
			                	
			                	// The previous stay must be saved before the stay is changed,
			                	// because the scan record copies both values.
			                	uniqueItem.setPrevStay(uniqueItem.getStay());
	            				if(transNr.equals("3"))
	            				{
	            					//garment is clean
	            					uniqueItem.setStay(stayClean);
	            					// This overwrites the transactionType parameter, so the value
	            					// passed in by the caller is not used for processed lines.
	            					transactionType = transactionTypeClean;
	            				}
	            				else if (transNr.equals("2"))
	            				{
	            					//garment is issued
	            					uniqueItem.setStay(stayIssue);
	            					transactionType = transactionTypeIssue;
	            				}
	            				else if (transNr.equals("1"))
	            				{
	            					//garment is soiled
	            					uniqueItem.setStay(staySoil);
	            					transactionType = transactionTypeSoil;
	            				}
	            				uniqueItem.setStayChangeDate(timeStamp);
	            				uniqueItem.setLastScanDate(timeStamp);
                				
			                	try {
			                		pdUniqueItem.storeInfo(trans, uniqueItem);
			                	}
								catch (Exception e) {
										errorMsg = e.getMessage();
										ExceptionHandlerServer.handle(e);
                						addCustlines(customer.getID(), 0, 1);
					    				throw e;
								}
                				// The line counts as imported once the item is stored. Flag and
                				// scan failures after this point are rethrown without adding an
                				// error count.
                				noOfImportedLines = noOfImportedLines + 1;
            					addCustlines(customer.getID(), 1, 0);
                				if (uiFlags != null)
                				{
				                	try {
				                		pdUniqueItemFlag.storeAll(trans, uniqueItemID, uiFlags);
                						// This counts lines that had flags stored, not the number
                						// of flags.
                						noOfImportedFlags = noOfImportedFlags + 1;
									}
									catch (Exception e) {
											errorMsg = e.getMessage();
											ExceptionHandlerServer.handle(e);
					    					throw e;
									}
                				}
                				
                				scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                				scan.setScanStation(null);
								scan.setScanTimestamp(timeStamp);
								scan.setPrimaryID(uniqueItem.getPrimaryID());
								scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
								scan.setSecondaryID(uniqueItem.getSecondaryID());
			            		scan.setCustomerLink(new CustomerLink(customer.getID()));
			            		if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null)
			            			scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
			            		// A wearer employment chosen in the pool logic above takes
			            		// precedence over the item's own employment.
			            		if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null)
			            			scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
			            		scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			            		scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		                		scan.setStatus(uniqueItem.getStatus());
		                		scan.setStay(uniqueItem.getStay());
		                		scan.setPrevStay(uniqueItem.getPrevStay());
		                		scan.setIssueDate(null);
		                		scan.setReasonCode(null);
		                		scan.setCustomerOwned(uniqueItem.isCustomerOwned());
		                		// Year, week and day number all come from the scan timestamp of
		                		// the line.
		                		scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
		                		scan.setWeek(ABSUtil.getWeekNumber(utilDate));
		                		scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));
		                		if (uniqueItem.getUniqueItemFixedInfo() != null)
		                			scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		                		scan.setTransactionType(transactionType);
		                		// Set before create so that a duplicate scan is reported with its
		                		// ID and timestamp.
		                		errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
				                pdScan.create(trans, scan);
			                	
			                	if (hasInScan)
		            			{				                		
			                		try {
			                			scanProcedures.processGDInScan(trans, uniqueItem, custBU, timeStamp); 
			                		}
		                			catch (UniqueConstrainedException uex) {
		                				errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + timeStamp;
		                				ExceptionHandlerServer.handle(uex);
        			                    throw uex;
		                			}
	            					catch (Exception e) {
		                				errorMsg = e.getMessage();
		    							ExceptionHandlerServer.handle(e);
		    							throw e;
		                			}
		            			}
		                		
                				// Each line is committed by itself. A later failure only rolls
                				// back the uncommitted line.
                				trans.commit();
		                		
            				}
            				else
            				{
            					//=> wrong uniqueitem type ==> uniqueitem is not a non-pool item
                				errorMsg = res.getString("msgUniqueitem") + " " + (interfaceType ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode + " " + res.getString("msgNonPoolItem");
                				writeImportError(log, crtLine, importLine, transaction, errorMsg);
            				}
            			}
        				else
        				{
                			errorMsg = res.getString("msgUniqueitem") + " " + (interfaceType ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode + " " + res.getString("msgdoesnotexist");
                			writeImportError(log, crtLine, importLine, transaction, errorMsg);
        				}
        			}
        			catch (IOException ioe)
        			{
        				writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);
        				trans.rollback();
            			continue;
        			}
            		catch (ServerArchipelException e) {
        				writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);
        				trans.rollback();
            			continue;
            		}
        		}

        		// Failing to update the dispenser statistics is logged but does not change the
        		// returned counts.
        		try {
        			errorMsg = res.getString("msgUpdateCustGarmDispenser");
        			itCust = custImported.iterator();
        			while (itCust.hasNext())
        			{
        				Customer c = (Customer)(itCust.next());
        				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(c.getID());
        				pdCustomerGarmentDispenser.loadInfo(trans, cgd);
        				// The last-import date is the server's current date, not a date taken from
        				// the file.
        				cgd.setLastImport(new java.sql.Date(System.currentTimeMillis()));
        				//contractWeeksLeft holds the number of imported transactions, custInterfaceID the number of failed ones
        				cgd.setNumberTransImported((int)c.getContractWeeksLeft());
        				cgd.setNumberErrors((int)c.getCustInterfaceID());
        				pdCustomerGarmentDispenser.storeInfo(trans, cgd);
        			}
        		} catch (Exception e) {
            		writeImportError(log, crtLine, importLine, transaction, res.getString("errorMsg"));
                	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            	}

        		// The file is reported as complete only if the number of data lines read equals
        		// the header count minus one.
        		if(nrOfRecords == crtLine - 1)
        		{
        			errorMsg = res.getString("msgLastLineOK");
        			log.addMessageLinePlusNewLine(errorMsg);
        		}
        		else
        		{
        			errorMsg = res.getString("msgReadNotOK");
        			log.addMessageLinePlusNewLine(errorMsg);
        		}
        	}
        	catch (Exception e)
        	{
        		writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
            	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            	trans.rollback();
            }
        }
		catch (FileNotFoundException e)
		{
			errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			// The finally block still runs, but null is returned because finally does not return a
			// value.
			return null;
		}
		catch (ServerArchipelException ex)
		{
			//DAO exception
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
			
		} catch (Exception exx)
		{
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		}
		finally
		{
			try
			{
				if (bufferedReader != null)
				{
					bufferedReader.close();
				}
			}
			catch (IOException ioe)
			{
				ExceptionHandlerServer.handle(ioe);
			}
			// For example, 11 lines read with 7 imported gives [7, 3, 10]. An empty file gives
			// crtLine 0 and therefore negative counts.
			nrLinesHeader=1;
			pairSuccessError = new ArrayList();
			pairSuccessError.add(new Integer(noOfImportedLines));
			pairSuccessError.add(new Integer(crtLine - nrLinesHeader - noOfImportedLines));
			pairSuccessError.add(new Integer(crtLine - nrLinesHeader));
		}
		return pairSuccessError;
	}

	
}
