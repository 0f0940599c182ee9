package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject
{
	// Session and PD's used in the class.
	private Session session;
	private IPDCustomer pdCustomer;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDWearer pdWearer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductSize pdProductSize;
	private IPDWearerFunction pdWearerFunction;
	private IPDStandardInventory pdStandardInventory;
	
	// Bundle.
	ABSResourceBundle res;
	
	// Used for interface type
	private int interfaceType;
	
	// Used for Unimat to have all records in the end
	private ArrayList recordsUnimat = null;
	
	/**
	 * Flags the gdTransactions selected 'from everything' to status Exported
	 * <br><b> The method is not using the log File because all the information needed
	 * for the selection of gdTransactions is displayed on the screen <b>
	 * 
	 * @param proxyPL
	 * @param customerID
	 * @param minGDCode
	 * @param maxGDCode
	 * @throws ServerArchipelException
	 */
	public void exportFlagAsSend(
									ProxyCallbackProgressListener proxyPL, 
									long customerID, 
									String minGDCode,
									String maxGDCode
								) throws ServerArchipelException
	{
		Transaction trans = TransactionManager.getInstance().getTransaction(session);
		
		try
		{

			//SelectionCriteria with all the criterias for the current customerID, GD Code interval, creation date up to today
			//and the possible statuses needed ("added" , "edited", "printed")
			SelectionCriteria sc = null;
			sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(customerID), 9 );
	 		sc.addCondition("garmentDispenserCode", 4, minGDCode, 9);
	 		sc.addCondition("garmentDispenserCode", 5, maxGDCode, 9);
			// The creation date bound is today, built from the current time, so transactions
			// created later today still fall inside it.
			java.util.Date today = new java.sql.Date(System.currentTimeMillis());
	 		sc.addCondition("creationDate", 5, today, 9);
	 				 								
			//Adding the possible statuses: "10" - "Added", "11" - "Edited", "20" - "Printed"
			ArrayList possibleStatuses = new ArrayList();
			
			// Only transactions in these three statuses are selected. Transactions already
			// exported are left out, so running this twice does not pick them up again.
			possibleStatuses.add("10");
			possibleStatuses.add("11");
			possibleStatuses.add("20");
			
			sc.addCondition("possibleStatuses", 1, possibleStatuses, 9);
			
			//Loading the gdTransactions collection with the specified criteria 
			ArrayList gdTransaction = pdGDTransaction.getCollection(trans, sc);
			
			Iterator it = gdTransaction.iterator();
			
			// Every selected transaction is moved to status "30" for "GD", looked up in the
			// session locale. The lookup is done once, outside the loop.
			Status statusExported = new Status( AppServer.getInstance().getStatusID("GD", "30", session.getLocale()) );

			while( it.hasNext() )
			{
				GDTransaction gdtransaction = (GDTransaction) it.next();
				
				//Flagging the gdTransaction to exported status
				gdtransaction.setStatus(statusExported);
				// A failed store is handled for that transaction alone and the loop goes on. The
				// commit below then saves every transaction that did store, so the run can end
				// part-way flagged.
				try
				{
					pdGDTransaction.store(trans, gdtransaction);
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
			}
	
			trans.commit();
			proxyPL.setMessage(res.getString("msgUpdateAsSent"));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			trans.rollback();
			proxyPL.setMessage(res.getString("proxyPL_Message87") + " " + e.getMessage() );
			proxyPL.endProcess(session);
			return;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * It will generate the file with all the information wich does not need to be dependent on gdTransactions
	 * 
	 * @param trans
	 * @param proxyPL
	 * @param log
	 * @param file
	 * @param customerID
	 * @param minGDCode
	 * @param maxGDCode
	 * @param fromIssueDate
	 * @param toIssueDate
	 * @param exportGarments
	 * @param cgd
	 * @throws IOException
	 * @throws ServerArchipelException
	 */
	public void exportFixedInfo(
									Transaction trans, 
									ProxyCallbackProgressListener proxyPL,
									ScheduledProcessLogFile log,
									java.io.BufferedWriter file, 
									long customerID,  
									String minGDCode,
									String maxGDCode,
									java.sql.Date fromIssueDate,
									java.sql.Date toIssueDate,
									boolean exportGarments,
									CustomerGarmentDispenser cgd
								)throws IOException, ServerArchipelException 
	{
		Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
		
		proxyPL.setMessage( res.getString("proxyPL_Message700") );
		log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));
		
		//Loading the plantLanguage; used to load the products
		long plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
		
		//if the interface type is Unimat then there is no need to load certain data
		if ( interfaceType != 3 && interfaceType != 4 )
		{
			proxyPL.setMessage( "\t" + res.getString("proxyPL_Message703") );
			ArrayList garmentDispensers = pdGarmentDispenser.getGarmentDispensersForInitialUpload(trans, customerID, minGDCode, maxGDCode);
			
			//If no Garment Dispensers are found we should inform the user 
			if( garmentDispensers == null || garmentDispensers.size() == 0)
			{
				proxyPL.setMessage( "\t" + res.getString("proxyPL_Message701") );
				log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701") );
			}
			
			// The null case is reported above but not returned from, so a null list fails here
			// with a NullPointerException. An empty list just gives a bar of zero units.
			proxyPL.setNoOfUnitsBar( garmentDispensers.size() );
			
			//Garment Dispensers will be exported first
			Iterator it = garmentDispensers.iterator();
			
			while( it.hasNext() )
			{
				GarmentDispenser gd = (GarmentDispenser) it.next();
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message702") + " " + gd.getDispenserNumber());
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message702") + " " + gd.getDispenserNumber());
				
				//Type of record - '700'
				file.write("700");
	
				// Adding the garment dispenser number, right padded with " " to 2 characters
				String hlpStr = String.valueOf(gd.getDispenserNumber());
				// This pads the dispenser number to 2 characters, but a longer number is not cut
				// and would widen the record.
				file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
				
				// Adds the customer number to the 700 record, cut to 12 characters and right padded with " "
				hlpStr = String.valueOf(customer.getNumber());
				// Customer numbers longer than 12 characters are cut to 12 after a warning. A
				// 14-digit number such as 12345678901234 is written as 123456789012, keeping the
				// fixed-width "700" record at 3+2+12 characters.
				if( hlpStr.length() > 12 )
				{
					proxyPL.setMessage( "\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					hlpStr = hlpStr.substring(0, 12);
				}
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				
				file.write("\r\n");
				proxyPL.incrementBar();
			}
			
			
			//Loading products per customer;
			proxyPL.setMessage( "\t" + res.getString("proxyPL_Message704") );
			ArrayList products = pdProductListPerCustomer.getPLPCForInitialUpload(trans, customerID, plantLanguageID);
			
			//If no products are found we should inform the user
			if( products == null || products.size() == 0)
			{
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message705") );
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message705") );
			}
			
			proxyPL.setNoOfUnitsBar(products.size());
			
			//First there will be exported the product record
			Iterator it1 = products.iterator();
			
			while( it1.hasNext() )
			{
				Product p = (Product) it1.next();
				String prodDesc = "";
				
				// The long description in the session language is used when it is non-empty.
				// Otherwise the short description is used, and null becomes "".
				if (p.getLongDescription(session.getCurrentLanguage()) != null
						&& p.getLongDescription(session.getCurrentLanguage()).getDescription() != null
						&& !p.getLongDescription(session.getCurrentLanguage()).getDescription().equals(""))
					prodDesc = p.getLongDescription(session.getCurrentLanguage()).getDescription();
				else
					prodDesc = p.getDescription(session.getCurrentLanguage()).getDescription();
				
				if( prodDesc == null )
					prodDesc = "";
				
				//trimming the string if it is longer than 30 characters
				if( prodDesc.length() > 30 )
				{
					prodDesc = prodDesc.substring(0, 30);
				}
				
				proxyPL.setMessage( "\t\t" + res.getString("Product") + " " + p.getCode() + " " + prodDesc );
				log.addMessageLinePlusNewLine("\t\t" + res.getString("Product") + " " + p.getCode() + " " + prodDesc );
					
				//Type of record - '100'
				file.write("100");
				
				//Product code (from the company)
				String hlpStr = p.getCode();
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				
				//Product description
				file.write(ABSUtil.rightPad( prodDesc , 30, ' '));
				
				file.write("\r\n");
				proxyPL.incrementBar();
			}
			
			//Then the "300" records - the sizes assigned to each product
			if( products != null && products.size() != 0 )
			{
				proxyPL.setMessage( "\t" + res.getString("proxyPL_Message706") );
				proxyPL.setNoOfUnitsBar( products.size() );
				
				Iterator it2 = products.iterator();
				while( it2.hasNext() )
				{
					Product p = (Product) it2.next();
					proxyPL.setMessage("\t\t" + res.getString("Product") + " " + p.getCode());
					log.addMessageLinePlusNewLine("\t\t" + res.getString("Product") + " " + p.getCode());
					
					long productID = p.getID();
					
					ArrayList sizes = new ArrayList();
					// Special-size products export every defined size; regular products export
					// only the sizes chosen in the customer's product list.
					if (p.isSpecialSize())	//load all sizes for specials
						sizes = pdProductSize.loadAll(trans, productID);
					else	//load only selected sizes for regulars
						sizes = pdProductListPerCustomer.getPLPCSizesForInitialUpload(trans, customerID, productID);

					if( sizes == null || sizes.size() == 0 ){
						proxyPL.setMessage( "\t\t\t" + res.getString("proxyPL_Message707") );
						log.addMessageLinePlusNewLine("\t\t\t" + res.getString("proxyPL_Message707") );
					}
					else
					{
						Iterator iSize = sizes.iterator();
						
						int sizeExported = 0;
						while( iSize.hasNext() )
						{
							SizeDefinition s = (SizeDefinition) iSize.next();

							// The "*" size code is never written as a "300" record. A product
							// whose only size is "*" gets the "no sizes" message instead.
							if (!s.getCode().equals("*"))
							{
								proxyPL.setMessage( "\t\t\t" + res.getString("proxyPL_Message722") + " " + s.getCode() );
								log.addMessageLinePlusNewLine("\t\t\t" + res.getString("proxyPL_Message722") + " " + s.getCode() );
								
								//Type of record '300'
								file.write("300");
							
								//adding the code of the product
								String hlpStr = p.getCode();
								file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
								
								//Adding the size code
								hlpStr = s.getCode();
								file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
							
								file.write("\r\n");
								sizeExported++;
							}
						}
						
						if( sizeExported == 0 )
						{
							proxyPL.setMessage( "\t\t\t" + res.getString("proxyPL_Message707") );
							log.addMessageLinePlusNewLine("\t\t\t" + res.getString("proxyPL_Message707") );
						}
						else
						{
							// The bar is advanced only for products that wrote at least one size,
							// so the bar may not reach its full length.
							proxyPL.incrementBar();
						}
					}
				}
			}
		}
		// Exporting the wearer functions
		
		if ( interfaceType != 3 && interfaceType != 4 )
		{
			// Loading the wearer functions according to the customerID
			proxyPL.setMessage( "\t" + res.getString("proxyPL_Message708") );
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
			
			ArrayList wearerFunctions = pdWearerFunction.getCollection(trans, sc);
			
			// If no Wearer Functions are found ithere will be an error message displayed on screen
			if( wearerFunctions == null || wearerFunctions.size() == 0 )
			{
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message709") );
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message709") );
			}
			else
			{
				proxyPL.setNoOfUnitsBar(wearerFunctions.size());
				Iterator it3 = wearerFunctions.iterator();
				while( it3.hasNext() )
				{
					WearerFunction wf = (WearerFunction) it3.next();
					
					proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
					log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
					
					//Loading the standardInventories of the wearer function
					ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(trans, wf.getID());
					
					// A wearer function with no standard inventory still gets one "200" record,
					// with an empty product code and an allowance of "00". This keeps the function
					// present in the file.
					if( stdInv == null || stdInv.size() == 0 )
					{
						//adding the wearer function code
						file.write("200");
						String hlpStr = "";
						// The export code is preferred over the function code when it is
						// non-empty. The same choice is used for every "200" record.
						if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))hlpStr = wf.getExportGDCode();
						else
							hlpStr = wf.getCode();
						// The function code is padded to 6 characters but not cut, so a longer
						// code shifts the later fields.
						file.write(ABSUtil.rightPad(hlpStr, 6, ' '));
						
						//adding the wearer function description
						hlpStr = wf.getDescription();
						file.write(ABSUtil.rightPad(hlpStr, 30, ' '));
						
						//adding default value (unused field) '0'
						hlpStr = "0";
						file.write(hlpStr);
						
						//adding the product code
						hlpStr = "";
						file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
						
						//adding the allowance value (Dispense Count)
						hlpStr = "0";
						file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
						
						file.write("\r\n");
					}
					else
					{
						Iterator it4 = stdInv.iterator();
										
						//building the 200 record type
						while( it4.hasNext() )
						{							
							StandardInventory sy = (StandardInventory) it4.next();
							
							//adding the wearer function code
							file.write("200");
							String hlpStr = "";
							if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))hlpStr = wf.getExportGDCode();
							else
								hlpStr = wf.getCode();
							file.write(ABSUtil.rightPad(hlpStr, 6, ' '));
							
							//adding the wearer function description
							hlpStr = wf.getDescription();
							file.write(ABSUtil.rightPad(hlpStr, 30, ' '));
							
							//adding default value (unused field) '0'
							hlpStr = "0";
							file.write(hlpStr);
							
							//adding the product code
							hlpStr = (sy.getProduct().getLegacyProductCode()==null)?sy.getProduct().getCode():sy.getProduct().getLegacyProductCode();
							
							file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
							
							//adding the allowance value (Dispense Count)
							hlpStr = String.valueOf(sy.getDispenseCredit());
							// The dispense credit is left-padded with zeros to 2 digits, so 5 is
							// written as "05".
							file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
							
							file.write("\r\n");
						}
					}
					
					proxyPL.incrementBar();
				}
			}
		}
		
		//Exporting departments and distribution points for enhanced cgds
		if ( interfaceType == 2 && cgd != null && cgd.isEnhanced())
		{
			exportDepartmentData(trans, log, customer, file);
			exportDistributionPointData(trans, log, customer, file);
		}
	}
	
	private void exportProductPerWearerFunctionUnimat( Transaction trans, 
													   ProxyCallbackProgressListener proxyPL, 
													   ScheduledProcessLogFile log, 
													   java.io.BufferedWriter file, 
													   long customerID
													 ) throws IOException, ServerArchipelException 
	{
		// This list is created on the first call only and never cleared here, so records from
		// every call are collected in it until it is written out.
		if ( recordsUnimat == null ) recordsUnimat = new ArrayList();
		
		// Loading the wearer functions according to the customerID
		proxyPL.setMessage( "\t" + res.getString("proxyPL_Message708") );
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
		
		Customer cust = null;
		try  
		{ 
			// If the customer load fails, cust stays null. getAddWearerFunction then fails on
			// customer.getID() and returns a partial record.
			cust = pdCustomer.getCustomerMinimalInfo(trans, customerID); 
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
		}
		
		ArrayList wearerFunctions = pdWearerFunction.getCollection(trans, sc);
		
		// If no Wearer Functions are found ithere will be an error message displayed on screen
		if( wearerFunctions == null || wearerFunctions.size() == 0 )
		{
			proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message709") );
			log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message709") );
		}
		else
		{
			proxyPL.setNoOfUnitsBar(wearerFunctions.size());
			Iterator it3 = wearerFunctions.iterator();
			while( it3.hasNext() )
			{
				WearerFunction wf = (WearerFunction) it3.next();
				
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
				
				long wearerNr = 0;
				long wearerID = -1;
				
				// For UNIMAT there will be a dummy wearer attached to the wearer function 
				// Loading the dummy wearer to attach it to the wer function then
				if ( wf.getDummyForPoolWearer() != null )
				{
					// The dummy pool wearer stands in for the whole function. Its number and ID
					// are used for the record and for the dispenser lookup.
					wearerNr = wf.getDummyForPoolWearer().getWearerNumber();
					wearerID = wf.getDummyForPoolWearer().getID();
					
					// Loading the first garment dispenser code for the wearer
					// Or the first garment dispenser code released in case the wearer has no asigned gd
					String garmCode = pdGarmentDispenser.getFirstGarmentDispenserCodeFromWearer(trans, wearerID);
					
					// If the garmCode is null or ""; the first garment will be loaded
					if( garmCode == null || garmCode.equals(""))
						garmCode = pdGarmentDispenser.getFirstGarmentDispenserCode(trans, customerID, false);
					
					// A dispenser code that is not all digits skips the whole wearer function, so
					// none of its "A" or "C" records are written. The progress bar is still
					// advanced so its count stays in step.
					if (! ABSUtil.containsJustDigits(garmCode) )
					{
						log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode + " " + res.getString("GarmentDisp_NotNumeric2") );
						proxyPL.incrementBar();
						continue;
					}
					
					Wearer wearer = new Wearer();
					if ( wf.getDummyForPoolWearer() != null )	
					{
						wearer = wf.getDummyForPoolWearer();
						
						// Loading the wearer information to use it on the exported file 
						try
						{
							// If loading the wearer info fails, the failure is only logged and the
							// record is still built from the wearer as it stands.
							pdWearer.loadInfo(trans, wearer);
						}
						catch (Exception ex)
						{
							log.addMessageLinePlusNewLine("\t" + res.getString("msgErrorWhenLoadWearerInfo") + " " + wf.getDummyForPoolWearer().getWearerNumber()); 
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
						}
					}
					
					
					// Adding the wearer function to the exported file list
					// Will contain the following:
					// --> Format of the record for Wearer
					String hlpStr = getAddWearerFunction(wearerNr, 
														 wearer, 
														 garmCode, 
														 wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode() : (wf.getCode() != null && !wf.getCode().isEmpty() ? wf.getCode() : ""), 
														 cust, 
														 -1, 
														 log);
					recordsUnimat.add(hlpStr);
					
					//Loading the standardInventories of the wearer function
					ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(trans, wf.getID());
					
					if ( stdInv != null && stdInv.size() > 0 )	
					{
						Iterator it4 = stdInv.iterator();
						
						//building the product/wearer function records
						while( it4.hasNext() )
						{							
							StandardInventory sy = (StandardInventory) it4.next();
							
							//adding the product code
							String prodcode = (sy.getProduct().getLegacyProductCode()==null)?sy.getProduct().getCode():sy.getProduct().getLegacyProductCode();
							// This replaces the value from the line above. The legacy product code
							// is used only when it is neither null nor empty; otherwise the
							// product code is used.
							if (sy.getProduct().getLegacyProductCode() == null || sy.getProduct().getLegacyProductCode().equals(""))prodcode = sy.getProduct().getCode();
							else 
								prodcode = sy.getProduct().getLegacyProductCode();
							
							
							// Exporting product/wearer function
							hlpStr = getAddProductWearerFunction(wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode() : (wf.getCode() != null && !wf.getCode().isEmpty() ? wf.getCode() : ""), 
																 prodcode, 
																 garmCode, 
																 -1, 
																 log);
							recordsUnimat.add(hlpStr);
						}
					}
					
					proxyPL.incrementBar();

				}
				else
				{
					// A wearer function without a dummy pool wearer is skipped with a log line,
					// and no records are written for it.
					log.addMessageLinePlusNewLine("\t" + res.getString("WearerFunctionCode") + " " + wf.getCode() + " " + res.getString("msgErrorDummyWearer"));
					proxyPL.incrementBar();
					continue;
				}	
			}
		}
	}
	
	/**
	 * Builds the "A" record of a wearer function for Unimat
	 */
	private String getAddWearerFunction(
											long wearerNumber, 
											Wearer wer, 
											String garmDispCode, 
											String funcCode,
											Customer customer, 
											long gdID, 
											ScheduledProcessLogFile log
										) throws ServerArchipelException
	{
		// This builds a comma-separated record of quoted fields. The first field is always "A",
		// and any exception is logged and swallowed, so callers may get a truncated record.
		String hlpStr = "\"A\",";
		
		try
		{
			hlpStr = hlpStr + getWearerNumber(wearerNumber, gdID, log);
			hlpStr = hlpStr + getAdminNr(wer, gdID, log);
			hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);
			hlpStr = hlpStr + getFunctionCode(funcCode, gdID, log);
			
			// Loading the description of the wearer function with the given code
			String desc = "";
			if ( funcCode != null && !funcCode.equals("") )
			{
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("code", 1, funcCode, 9);
				sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
				
				// The description comes from the first wearer function matching the code for this
				// customer. If none matches, the field is written as an empty quoted value.
				ArrayList wf = pdWearerFunction.getShortCollection(sc);
				if ( wf != null )
				{
					Iterator itwf = wf.iterator();
					if ( itwf.hasNext() )
					{
						WearerFunction wearerfunction = (WearerFunction) itwf.next();
						if ( wearerfunction.getDescription() != null )
							desc = wearerfunction.getDescription();
					}
				}
			}
			
			hlpStr = hlpStr + "\"" + desc + "\",";
			hlpStr = hlpStr + getCustNr(customer, gdID, log);
			// The "A" record ends with an empty quoted field and no trailing comma, so it needs no
			// trimming step like the "C" record does.
			hlpStr = hlpStr + "\"\"";
		}
		catch (Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch (ServerArchipelException e1) {}
		}
		
		return hlpStr;
	}
	
	/**
	 * Builds the "C" record (product per wearer function) for Unimat
	 */
	private String getAddProductWearerFunction(
													String funcCode, 
													String prodCode, 
													String garmDispCode, 
													long gdID,
													ScheduledProcessLogFile log
												) throws ServerArchipelException
	{
		String hlpStr = "";
		
		try
		{
			hlpStr = "\"C\",";
			hlpStr = hlpStr + getProductCode(prodCode, gdID, log);
			hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);
			hlpStr = hlpStr + getFunctionCode(funcCode, gdID, log);
			
			// Removing the last ","
			hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
		}
		catch (Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch (ServerArchipelException e1) {}
		}
		
		return hlpStr;
	}
}
