package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Contains the methods for the Status Quo Scheduler.
 */
public class StatusQuoScheduledProcess extends MethodObject
	{
	private Session session = null;
    private IPDSQItemInCirculation pdSQItemInCirculation = null;
    private long sizeStarID = -1;
    private boolean checkInvoicedBU = true;

    /**
     * Builds the status quo items in circulation for one header from several sources in turn:
     * wearer inventory stock, unique items, warehouse pools, wearer pools, optional rent on stock,
     * and return rent. It then updates the PLPC totals. Each later pass loads and adds to rows
     * written by an earlier pass.
     */
    @SuppressWarnings({"unchecked"})
    private void createSQItemsInCirculation(Transaction trans,
                                            StatusQuoHeader sqHeader,
                                            ScheduledProcessLogFile logOk,
                                            ScheduledProcessLogFile logFailed,
                                            boolean sqOnWearerLevel,
                                            boolean invoiceReplacements,
                                            boolean invoiceSubstitutes,
                                            Plant plant) throws ServerArchipelException
	{
	Connection conn = trans.getConnection();

	//Statements
	java.sql.PreparedStatement stmtA = null;
	java.sql.PreparedStatement stmtPLPC = null;
	java.sql.PreparedStatement stmtB = null;
	java.sql.PreparedStatement stmtC = null;
	java.sql.PreparedStatement stmtD = null;
	java.sql.PreparedStatement stmtFinMeth = null;
	java.sql.PreparedStatement idStmt = null;
	java.sql.PreparedStatement stmtB2 = null;
    java.sql.PreparedStatement stmtB3 = null;
    java.sql.PreparedStatement stmtReturnRent = null;
    String idSqlStmt="";
	java.sql.PreparedStatement stmtStoreInfo = null;
	java.sql.ResultSet rsA = null;
	java.sql.ResultSet rsB = null;
	java.sql.ResultSet rsC = null;
	java.sql.ResultSet rsB2 = null;
    java.sql.ResultSet rsB3 = null;
    java.sql.ResultSet rsReturnRent = null;

	//Booleans
	boolean foundPLPC = false;

	//Objects
	Customer customer = new Customer();
	Department dep = new Department();
	DistributionPoint dip = new DistributionPoint();
	WearerEmployment we = new WearerEmployment();
	Product product = new Product();
	SizeDefinition size = new SizeDefinition();
	FinishingMethod finMeth = new FinishingMethod();
	EmblemTemplate emblemTemplate = new EmblemTemplate();
	SQItemInCirculation sqItem = new SQItemInCirculation();

	//Longs
	long weID = 0; 
	long seasonTypeID = 0; 
	long sqItemID = 0;
	long emblemTemplateID = 0;
	long countCustomerRentStop = 0;
	long countWearerInvRentStop = 0;
	long qtyRentStop = 0;
	long countQtyReplacement = 0;
	long countQtySubstitute = 0;
	long countQtyRentDepositStock = 0;
	long countQtyAssigned = 0;
	long countQtyLease = 0;
	long countQtyFreeSeason = 0;
	long countQtyFullyAmortized = 0;

    // Integers
    int billingMeth = 0;    //billing method
    int percAfterDeprec = 0;
    int inventoryBillingType = 0;
    int seasonalRent = 0;

	//Booleans
	boolean isActive = false;
	boolean depositStockAllowed = false;

	//counters
	long countNUI = 0;
	long countFreeNUI = 0;
	long countUI = 0;
	long countCustomerOwnedUI = 0;
	long countExtraGarmentUI = 0;
    long countFullRentUI = 0;
	  //Get the Status IDs
	long statusInCirculationID = AppServer.getInstance().getStatusID("UI",
	    "20", session.getLocale());
	long statusAssignedID = AppServer.getInstance().getStatusID("UI", "30",
	    session.getLocale());

    //PLPC
    ArrayList plpc = new ArrayList(2);

    long flagReplacementID = -1;
    Flag flagReplacement = null;
    try
    	{
    	// Auto flags 4 and 12 are used as the replacement and substitute flags. A failed lookup
    	// leaves the ID at -1.
    	flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4,
                                          session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null?
                                          session.getCurrentBusinessUnit().getPlant().getID() : -1);
    	}   	
	catch (Exception ex) 
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
    	
    if(flagReplacement!= null)
    	{
        flagReplacementID = flagReplacement.getID();
    	}
    long stayDepositStockID = AppServer.getInstance().getStayID(1, 37, session.getLocale());
    long stayOutscanAtCustomerID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
    long flagSubstituteID = -1;
    Flag flagSubstitute = null;
    
    try
    {
    flagSubstitute = AppServer.getInstance().getAutoFlag(trans, 12
                                        ,session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null
                                        ? session.getCurrentBusinessUnit().getPlant().getID() : -1);
    }
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
  
    if(flagSubstitute!= null)
    	{
    	flagSubstituteID = flagSubstitute.getID();
    	}
    
    long sysUserID = session.getSysUserProfile().getID();

    boolean useRentOnStock=false;
	try
		{
		useRentOnStock = AppServer.getInstance().hasModule(plant.getCode(), "RENTONSTOCK");
		} 
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}

	boolean useRentBasedOnReturnWeeks=false;
	try {
		useRentBasedOnReturnWeeks = AppServer.getInstance().hasModule(plant.getCode(), "RENTBASEDONRETURNWEEKS");
	} catch (Exception ex) 
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
	
    boolean settlementActive=false;
    try {
        settlementActive = AppServer.getInstance().getBooleanSettingValue(plant,"SETTLEMENTACTIVE");
    } catch (Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
    }
    
	int inactivePLPC = 0;
	try 
		{		
		inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
		} 
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
    
	int underUseMethod = 0;
	try 
		{		
		underUseMethod = AppServer.getInstance().getIntSettingValue(plant, "UNDERUSEMETHOD");
		} 
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
		
	int bm3MaxInvReduceDeposit = 0;//Default value of the setting
	try {
		bm3MaxInvReduceDeposit = AppServer.getInstance().getIntSettingValue(plant,"BM3MAXINVREDUCEDEPOSIT");
	} catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
    }		

	try
	    {
        stmtA = prepareSQItemInCircOnWearerInventory(conn, sqOnWearerLevel);
		stmtB = prepareSQItemInCircOnUniqueItem(conn, sqOnWearerLevel);
        stmtB2 = prepareSQItemInCircOnUniqueItemPool(conn);
        stmtB3 = prepareSQItemInCircOnUniqueItemPoolDummy(conn);

		if(useRentOnStock)
			{
			stmtC = prepareSQItemInCircOnUniqueItemForRent(conn, sqOnWearerLevel);
			// idSqlStmt is the base SQL for the key lookup. The fallback code after a failed
			// insert appends a wearer condition to it.
			idSqlStmt = prepareSQItemIDOnUniqueItemForRent(conn);
			}

		if(useRentBasedOnReturnWeeks && !settlementActive)
			{
            stmtReturnRent = prepareSQItemInCircForReturnRent(conn,sqOnWearerLevel,inactivePLPC);
            idSqlStmt = prepareSQItemIDOnUniqueItemForRent(conn);
			}

		stmtD = prepareSQTotalItemsInCirculationInThePLPC(conn);

		stmtPLPC = prepareActivePLPC(conn, inactivePLPC);

		stmtFinMeth = prepareWearerInventoryFinishingMethod(conn, sqOnWearerLevel);
		if(ServerMgr.getInstance().getServerType() != 0)
			{
			stmtStoreInfo = prepareStoreInfoSQItemInCirculation(conn);	
			}

		/************************************************
		 Create sqItems on wearer level with stock items
		 per product in the wearer's inventory
		 ************************************************/
		int param = 1;
		if (ServerMgr.getInstance().getServerType() == 0) {
            param = getBindSQItemInCircOnWearerInventoryOracle(stmtA, param, sqHeader, flagReplacementID, flagSubstituteID);
        } else {
            param = getBindSQItemInCircOnWearerInventoryMSSql(stmtA, param, sqHeader, flagReplacementID, flagSubstituteID);
		}
		// The bind order must match the placeholders of the statement built by
		// prepareSQItemInCircOnWearerInventory. The invoice business unit is bound only when
		// checkInvoicedBU is true.
		stmtA.setLong(param++, sqHeader.getProcessBusinessUnit().getID()); // To check if the Process business unit for stock items

		if (checkInvoicedBU)
			{
			stmtA.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		rsA = stmtA.executeQuery();

		try
			{
			while (rsA.next())
				{									
				// The same sqItem, customer, department and other objects are reused for every
				// row. Each row resets them before they are filled in.
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setStatusQuoHeader(sqHeader);
				// yearWeek is year*100 plus week, so year 2000 week 7 gives 200007.
				sqItem.setYearWeek(sqHeader.getYear() * 100 + sqHeader.getWeek());
				
				dep.setID(rsA.getLong(param++)); //1
				dip.setID(rsA.getLong(param++)); //2
				
				weID = rsA.getLong(param++); //3
				if(rsA.wasNull())
					{
					sqItem.setWearerEmployment(null);
					}
				else
					{
					we.setID(weID);
					sqItem.setWearerEmployment(we);
					}

				product.setID(rsA.getLong(param++)); //4
				size.setID(rsA.getLong(param++)); //5
				finMeth.setID(rsA.getLong(param++)); //6

				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);
				sqItem.setFinishingMethod(finMeth);

				customer.setID(rsA.getLong(param++)); //7
				customer.setNumber(rsA.getLong(param++)); //8
				product.setCode(rsA.getString(param++)); //9
				size.setCode(rsA.getString(param++)); //10
				finMeth.setCode(rsA.getString(param++)); //11
				// -999 marks a null column, for the emblem and for the sqItem ID alike.
				emblemTemplateID = rsA.getLong(param++); //12 emblem
				if (rsA.wasNull())
					{
					emblemTemplateID = -999;
					}
				
				sqItem.setMaxInv(rsA.getLong(param++)); //13 maxstock
				sqItem.setChangesPerWeek(rsA.getLong(param++)); //14 changeweek
				sqItem.setMaxFreeInv(rsA.getLong(param++)); //15 maxfree

				countNUI = rsA.getLong(param++); //16 NUI
				countQtyAssigned = rsA.getLong(param++); //17 assigned
				countFreeNUI = rsA.getLong(param++); //18 freeNUI 
				countCustomerRentStop = rsA.getLong(param++); //19 Customer Rent Stop
				countWearerInvRentStop = rsA.getLong(param++); //20 RentStop overrule
				countQtyFreeSeason = rsA.getLong(param++); //21 SeasonType
                countQtyReplacement = rsA.getLong(param++); //22 replacement products
                countQtySubstitute = rsA.getLong(param++); //23 substitute products
				
				//Get the active PLPC
				foundPLPC = false;

				try
					{
					foundPLPC = getActivePLPC(trans, stmtPLPC, plpc, sqHeader.getWeek(), customer,
					    product, size, finMeth, sizeStarID,
					    sqHeader.getStatusQuoDate(), true, logOk, logFailed,
					    inactivePLPC);
					
					if (foundPLPC)
						{
						// PLPC list layout: 0 billing method, 1 season type, 2 emblem template, 3
						// deposit stock allowed (Y/N), 4 percentage after depreciation, 5 active
						// (Y/N), 6 inventory billing type, 7 seasonal rent.
						billingMeth = ((Integer) plpc.get(0)).intValue(); 
						seasonTypeID = ((Long) plpc.get(1)).longValue(); 
						if (!sqOnWearerLevel)
							{
							// Without wearer-level status quo, the emblem comes from the PLPC
							// rather than from the wearer inventory.
							emblemTemplateID = ((Long) plpc.get(2)).longValue(); 
							}
						percAfterDeprec = ((Integer) plpc.get(4)).intValue(); 
						isActive = ((String) plpc.get(5)).equals("Y"); //Active
						inventoryBillingType = ((Integer) plpc.get(6)).intValue();
                        seasonalRent = ((Integer) plpc.get(7)).intValue();//seasonRent
						}
					else
						{
						isActive = false;	
						}
					}
				catch (Exception ex)
					{
					// A PLPC lookup failure is reported but does not stop the loop. The values
					// from the previous row then stay in effect.
					ExceptionHandlerServer.handle(ex);
					}
				//Set the emblem
				if (emblemTemplateID != -999)
					{
					emblemTemplate.setID(emblemTemplateID);
					sqItem.setEmblemTemplate(emblemTemplate);
					}
				else
					{
					sqItem.setEmblemTemplate(null);	
					}
				
				if (foundPLPC)
					{
					//Set the totalcircinv
					if (!isActive && inactivePLPC == 2)
						{
						sqItem.setTotalCircInv(sqItem.getTotalCircInv());
						}
					else
						{
						sqItem.setTotalCircInv(sqItem.getTotalCircInv() + countNUI);
						}	
					
					//Set assigned
					sqItem.setQtyAssigned(countQtyAssigned);
	
					//Set freeNUI
					sqItem.setFreeIssuedCircInv(countFreeNUI);
	
					//Set RentStop overrule (by stock)
					if (countCustomerRentStop > 0)
						{
						sqItem.setQtyCustomerRentStop(countNUI);
						sqItem.setMaxInv(0);
						}
					else
						{
						//Set RentStop overrule (by garment)
						sqItem.setQtyRentStop(countWearerInvRentStop);
						if (sqItem.getQtyRentStop() > 0)
							{
							sqItem.setMaxInv(0);	
							}
	
						//Set SeasonType 
						if (!(seasonTypeID > 0) || (seasonTypeID > 0 && (seasonalRent == 0 || seasonalRent == 1)))
							{
	                            sqItem.setFreeSeasonCircInv(countQtyFreeSeason);
							}
						/*---------------------------------------------
						 Get the Billing method
						 ---------------------------------------------*/
						//in BM3 the difference between the total circulated items and the free
						//issued items on the status quo date is rented on a per piece basis
						if (((billingMeth == 3)
								|| (underUseMethod == 4
										&& billingMeth == 2))
								&& (isActive || inactivePLPC == 0))
							{
                            sqItem.setQtyReplacement(countQtyReplacement);
							if (invoiceReplacements)
								{
                                countQtyReplacement = 0;
								}
                            sqItem.setQtySubstitute(countQtySubstitute);
							if (invoiceSubstitutes)
								{
                                countQtySubstitute = 0;
								}
							sqItem.setQtyRentedPerPiece(countNUI
															- countQtyAssigned
															- countFreeNUI
															- countWearerInvRentStop
															- countQtyFreeSeason
                                    - countQtyReplacement
                                    - countQtySubstitute);
	
							//if there is an emblem---> residual value
							if (sqItem.getEmblemTemplate() != null)
								{
								sqItem.setQtyRentEmblem(countNUI
																- countQtyAssigned
																- countFreeNUI
																- countWearerInvRentStop
																- countQtyFreeSeason);
								}
							}
						else
						//in other billing methods, the quantity in stock which is not
						//assigned, free issued or rent stopped, is rented on a pool basis...
						{
						// In the other billing methods, inactive PLPCs still count for pool rent
						// when SQINACTIVEPLPC is 1.
						if (isActive || inactivePLPC == 1)
							{
							sqItem.setQtyRentedOther(countNUI
													- countQtyAssigned
													- countFreeNUI
													- countWearerInvRentStop
													- countQtyFreeSeason);
									
							//if there is an emblem---> residual value
							if (sqItem.getEmblemTemplate() != null)
								{
								sqItem.setQtyRentEmblem(countNUI
																- countQtyAssigned
																- countFreeNUI
																- countWearerInvRentStop
																- countQtyFreeSeason);
								}
							}
						}
						} //end getRentStop
	
					if (billingMeth == 3 && percAfterDeprec > 0)
						{
						sqItem.setChargeAfterDepreciation(true);
						}
	
					// Quantities can go negative after the subtractions above, so they are floored
					// at 0 before storing.
					if (sqItem.getQtyRentedPerPiece() < 0)
						{
						sqItem.setQtyRentedPerPiece(0);
						}
	
					if (sqItem.getQtyRentedOther() < 0)
						{
						sqItem.setQtyRentedOther(0);
						}
						
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}// end if foundPLPC
				} // end of while
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create sqItem " + sqItem);
			throw ex;
			}

		/***************************************************************
		 * Create sqItems on wearer and wearerinventory level with
		 * unique items per distribution point
		 ***************************************************************/
		param = 1;
		stmtB.setLong(param++, sqHeader.getID());
		stmtB.setLong(param++, sqHeader.getID());
		stmtB.setLong(param++, sqHeader.getID());
		stmtB.setLong(param++, sqHeader.getID());
		if (ServerMgr.getInstance().getServerType() == 0){
			param = getBindSQItemInCircOnUniqueItemOracle(stmtB, param, sqHeader, statusInCirculationID, statusAssignedID, stayDepositStockID, flagReplacementID, flagSubstituteID);
        } else {
			param = getBindSQItemInCircOnUniqueItemMSSql(stmtB, param, sqHeader, statusInCirculationID, statusAssignedID, stayDepositStockID, flagReplacementID, flagSubstituteID);
		}
		stmtB.setLong(param++, sqHeader.getProcessBusinessUnit().getID()); // To check if the Process business unit for assigned items

		if(checkInvoicedBU)
			{
			stmtB.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		stmtB.setLong(param++, statusInCirculationID);
		stmtB.setLong(param++, statusAssignedID);
		
		rsB = stmtB.executeQuery();

		try
			{

			while (rsB.next())
				{
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setID(-1);
				sqItem.setStatusQuoHeader(sqHeader);
				sqItem.setYearWeek(sqHeader.getYear() * 100 +
					sqHeader.getWeek());

				dep.setID(rsB.getLong(param++)); //1
				dip.setID(rsB.getLong(param++)); //2

				weID = rsB.getLong(param++); //3
				if (!sqOnWearerLevel)
				{
				sqItem.setWearerEmployment(null);
				}
				else
				{
				we.setID(weID);
				sqItem.setWearerEmployment(we);
				}

				product.setID(rsB.getLong(param++)); //4
				size.setID(rsB.getLong(param++)); //5

				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);

				//retrieve the finishing method via wearerInventory
				long finMethID = rsB.getLong(param++); //6
				if (rsB.wasNull())
					{
					finMethID = getFinishingMethodFromWearerInventory(stmtFinMeth, sqOnWearerLevel, dip.getID(), weID, product.getID(), size.getID());
					}
				finMeth.setID(finMethID);
				sqItem.setFinishingMethod(finMeth);

				customer.setID(rsB.getLong(param++)); //7
				customer.setNumber(rsB.getLong(param++)); //8
				product.setCode(rsB.getString(param++)); //9
				size.setCode(rsB.getString(param++)); //10
				finMeth.setCode(rsB.getString(param++)); //11
				sqItemID = rsB.getLong(param++); //12
				if (rsB.wasNull())
					{
					sqItemID = -999;
					}
				emblemTemplateID = rsB.getLong(param++); //13 emblem
				if (rsB.wasNull())
					{
					emblemTemplateID = -999;	
					}
				
				countUI = rsB.getLong(param++); //14 UI
				countCustomerOwnedUI = rsB.getLong(param++); //15 customer own garments
				countExtraGarmentUI = rsB.getLong(param++); //16 extra garment
				countCustomerRentStop = rsB.getInt(param++); //17 Customer Rent Stop
				countWearerInvRentStop = rsB.getInt(param++); //18 RentStop overrule
				countQtyFreeSeason = rsB.getLong(param++); //19 SeasonType
				countFullRentUI = rsB.getLong(param++); //20 full rent
				countQtyFullyAmortized = rsB.getLong(param++); //21 Amortized
				countQtyAssigned = rsB.getLong(param++); //22 Assigned
				countQtyLease = rsB.getLong(param++); //23 Leased
                countQtyReplacement = rsB.getLong(param++); //24 Replacement
                countQtySubstitute = rsB.getLong(param++); //25 Substitute
                countQtyRentDepositStock = rsB.getLong(param++); //26 DEPOSIT_STOCK

				// When an sqItem already exists for this key, it is loaded first so that the
				// counts below add to its stored values instead of replacing them.
				if (sqItemID != -999)
					{
					sqItem.setID(sqItemID);
					pdSQItemInCirculation.loadInfo(trans, sqItem, true);
					}

				//Get the active PLPC
				foundPLPC = false;

				try
					{
					foundPLPC = getActivePLPC(trans, stmtPLPC, plpc, sqHeader.getWeek(), customer,
					    product, size, finMeth, sizeStarID,
					    sqHeader.getStatusQuoDate(), false, logOk, logFailed, inactivePLPC);

					if (foundPLPC)
						{
						billingMeth = ((Integer) plpc.get(0)).intValue(); 
						seasonTypeID = ((Long) plpc.get(1)).longValue(); 
						if (!sqOnWearerLevel)
							{
							emblemTemplateID = ((Long) plpc.get(2)).longValue();
							}
						depositStockAllowed = ((String) plpc.get(3)).equals("Y");
						percAfterDeprec = ((Integer) plpc.get(4)).intValue();
						isActive = ((String) plpc.get(5)).equals("Y"); //Active
						inventoryBillingType = ((Integer) plpc.get(6)).intValue();
                        seasonalRent = ((Integer) plpc.get(7)).intValue();//seasonRent
						}
					else
						{
						isActive = false;	
						}
					}
				catch (Exception ex)
					{
					ExceptionHandlerServer.handle(ex);
					}

				//Set the emblem
				if (sqItemID == -999)
					{
					if (emblemTemplateID != -999)
						{
						emblemTemplate.setID(emblemTemplateID);
						sqItem.setEmblemTemplate(emblemTemplate);
						}
					else
						{
						sqItem.setEmblemTemplate(null);	
						}
					}
				
				//Set the totalcircinv
				if (!isActive && inactivePLPC == 2)
					{
					sqItem.setTotalCircInv(sqItem.getTotalCircInv());
					}
				else
					{
					sqItem.setTotalCircInv(sqItem.getTotalCircInv() + countUI);
					}

				//Set the assigned
				sqItem.setQtyAssigned(sqItem.getQtyAssigned() + countQtyAssigned);

				//Set the customer's own stock
				sqItem.setCogCircInv(countCustomerOwnedUI);

                //Set the leased stock
                sqItem.setQtyRentedOther(sqItem.getQtyRentedOther() + countQtyLease);

				//Set freeNUI (to be free issued)
				sqItem.setFreeIssuedCircInv(sqItem.getFreeIssuedCircInv() +
				 														countExtraGarmentUI);
				long diff = countUI - countQtyAssigned - countCustomerOwnedUI -
				 						countQtyLease - countExtraGarmentUI - countQtyFullyAmortized;
				//Set RentStop overrule (by stock)
				if (countCustomerRentStop > 0)
					{
					sqItem.setQtyCustomerRentStop(sqItem.getQtyCustomerRentStop() + diff);
					sqItem.setMaxInv(0);
					}
				else
					{
					//Set RentStop overrule (by garment)
					sqItem.setQtyRentStop(sqItem.getQtyRentStop() +
																countWearerInvRentStop);

					//Set SeasonType 
					if (seasonTypeID > 0 && (!(seasonTypeID > 0) || (seasonalRent != 0 && seasonalRent != 1)))
						{
						countQtyFreeSeason = 0;
						}
					else
						{
						sqItem.setFreeSeasonCircInv(sqItem.getFreeSeasonCircInv() +
																			countQtyFreeSeason);
						}

					//Set fully amortized items
					sqItem.setQtyFullyAmortized(sqItem.getQtyFullyAmortized() +
																			countQtyFullyAmortized);

					//Set replacement products
                    sqItem.setQtyReplacement(sqItem.getQtyReplacement() +
                        countQtyReplacement);

					//Reduce the max inventory by the replacements (BM3 per pool)
					if (!invoiceReplacements && billingMeth == 3 && 
							inventoryBillingType == 2)
						{
						// The max inventory is reduced by the replacements but clamped at 0.
						// Example: max 3 with 5 replacements gives 0.
						if(sqItem.getMaxInv() >= countQtyReplacement)
							{
							sqItem.setMaxInv(sqItem.getMaxInv() - countQtyReplacement);	
							}
						else
							{
							sqItem.setMaxInv(0);
							}
						}
				
					// When replacements and substitutes are invoiced on their own, they are zeroed
					// after being recorded. This keeps them in the per-piece quantity instead of
					// subtracting them from it.
					if (invoiceReplacements)
						{
                        countQtyReplacement = 0;
						}

					//Set substitute products
                    sqItem.setQtySubstitute(sqItem.getQtySubstitute() +
                        countQtySubstitute);
					if (invoiceSubstitutes)
						{
                        countQtySubstitute = 0;
						}

					/*---------------------------------------------
					 Get the Billing method
					 ---------------------------------------------*/
					//in BM3 the difference between the total circulated items and the free
					//issued items on the status quo date is rented on a per piece basis
					diff = diff - countWearerInvRentStop - countQtyFreeSeason;
					if (foundPLPC && ((billingMeth == 3) ||
							(underUseMethod == 4 && 
									billingMeth == 2)) && 
							(isActive || inactivePLPC == 0))
						{
						// In BM3 (or BM2 with under-use method 4), units beyond their lifetime are
						// recorded separately and taken out of the per-piece quantity.
						diff = diff - countFullRentUI;
						sqItem.setBeyondLifeTimeCirc(countFullRentUI);
						// When deposit stock is allowed, deposit stock units are rented separately
						// and taken off the per-piece quantity. With bm3MaxInvReduceDeposit set to
						// 1 and pool billing, they also lower the max inventory, which never drops
						// below 0.
						if(depositStockAllowed)
							{
							sqItem.setQtyRentedDepositStock(countQtyRentDepositStock);
							sqItem.setQtyRentedPerPiece(sqItem.getQtyRentedPerPiece() + diff -
                                countQtyReplacement - countQtySubstitute - countQtyRentDepositStock);
							if(bm3MaxInvReduceDeposit == 1 && inventoryBillingType == 2)
								{
								sqItem.setMaxInv(sqItem.getMaxInv() > countQtyRentDepositStock ? sqItem.getMaxInv() - countQtyRentDepositStock : 0);	
								}
							}
						else if (isActive || inactivePLPC == 0) 
							{
							sqItem.setQtyRentedDepositStock(0);
							sqItem.setQtyRentedPerPiece(sqItem.getQtyRentedPerPiece() + diff -
	                                countQtyReplacement - countQtySubstitute);							
							}

						//if there is an emblem---> residual value
						if (sqItem.getEmblemTemplate() != null)
							{
							sqItem.setQtyRentEmblem(sqItem.getQtyRentEmblem() + diff);
							}
						}
					else
						//in other than BM3, the quantity in stock which is not
						//assigned or rent stopped, is rented on a pool basis...
						{
						if (isActive || inactivePLPC == 1)
							{
							sqItem.setBeyondLifeTimeCirc(0);
							sqItem.setQtyRentedOther(sqItem.getQtyRentedOther() + diff);
							//if there is an emblem---> residual value
							if (sqItem.getEmblemTemplate() != null)
								{
								sqItem.setQtyRentEmblem(sqItem.getQtyRentEmblem() + diff);
								}
							}
						}
					
	              if(sqItem.getQtyRentStop() > 0)
		              {
		              sqItem.setMaxInv(0);	
		              }
					} //end getRentStop

				if (billingMeth == 3 &&
						percAfterDeprec > 0)
					{
					sqItem.setChargeAfterDepreciation(true);
					}

				if (sqItem.getQtyRentedPerPiece() < 0)
					{
					sqItem.setQtyRentedPerPiece(0);
					}

				if (sqItem.getQtyRentedOther() < 0)
					{
					sqItem.setQtyRentedOther(0);
					}
					
				// The Oracle server type (0) stores through the persistence object. The other
				// server type uses the prepared update statement created only for it.
				if (sqItemID != -999)
					{
					if (ServerMgr.getInstance().getServerType() == 0)
						{
						pdSQItemInCirculation.storeInfo(trans, sqItem);
						}
					else
						{
						storeInfoSQItemInCirculation (trans,conn,stmtStoreInfo,sqItem,sysUserID);
						}
					}
				else
					{
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}

				} // end of while
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
			throw ex;
			}

		/***********************************************************
		 * Create sqItems on warehouse level with stock items
		 ***********************************************************/
		param = 1;
        stmtB2.setLong(param++, sqHeader.getID());//1
		stmtB2.setLong(param++, sqHeader.getID());
		stmtB2.setLong(param++, sqHeader.getID());
		stmtB2.setLong(param++, sqHeader.getID());		
		// The week runs from the locale's first weekday through the sixth day after it, covering 7
		// days in all.
		Date firstDayOfSQWeek = ABSUtil.getDateFromYearWeekDayClear(sqHeader.getYear(), sqHeader.getWeek(), Calendar.getInstance().getFirstDayOfWeek());
		Date lastDayOfSQWeek = ABSUtil.getDatePlusDays(firstDayOfSQWeek, 6);
		 
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setInt(param++, sqHeader.getWeek());			
		stmtB2.setInt(param++, sqHeader.getYear());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setDate(param++, firstDayOfSQWeek);
		stmtB2.setDate(param++, lastDayOfSQWeek);
		stmtB2.setDate(param++, firstDayOfSQWeek);
		stmtB2.setDate(param++, lastDayOfSQWeek);
		 
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());			
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setInt(param++, sqHeader.getWeek());			
		stmtB2.setInt(param++, sqHeader.getYear());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setLong(param++, sqHeader.getProcessBusinessUnit().getID());		// Process business unit 
		stmtB2.setLong(param++, statusInCirculationID);
		stmtB2.setLong(param++, statusAssignedID);
		stmtB2.setLong(param++, stayOutscanAtCustomerID);// stayGarmentOutScanAtCust
		
		// sizeStarID is never changed in the code shown here, so it is always -1 at this point.
		stmtB2.setLong(param++, sizeStarID);
		stmtB2.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
		if(checkInvoicedBU)
			{
			stmtB2.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		rsB2 = stmtB2.executeQuery();
		int qtyPool = 0;
		try
			{
			while (rsB2.next())
				{
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setID(-1);
				sqItem.setStatusQuoHeader(sqHeader);
				sqItem.setYearWeek(sqHeader.getYear() * 100 +
					sqHeader.getWeek());
				qtyPool = rsB2.getInt(param++);//1
				
				
				dep.setID(rsB2.getLong(param++));//2
				dip.setID(rsB2.getLong(param++));//3
				
				sqItem.setWearerEmployment(null);

				product.setID(rsB2.getLong(param++));//4
				size.setID(rsB2.getLong(param++));//5

				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);

				long finMethID = rsB2.getLong(param++);//6
				
				finMeth.setID(finMethID);
				sqItem.setFinishingMethod(finMeth);

				customer.setID(rsB2.getLong(param++));//7
				customer.setNumber(rsB2.getLong(param++));//8
				product.setCode(rsB2.getString(param++));//9
				size.setCode(rsB2.getString(param++));//10
				finMeth.setCode(rsB2.getString(param++));//11
				sqItemID = rsB2.getLong(param++);//12
				if (rsB2.wasNull())
					{
					sqItemID = -999;
					}
				qtyRentStop = rsB2.getInt(param++);//13

				if (sqItemID != -999)
					{
					sqItem.setID(sqItemID);
					pdSQItemInCirculation.loadInfo(trans, sqItem, true);
					}

				// Any rent stop on the pool row moves the whole pool quantity to rent stop. Note
				// that this replaces the value rather than adding to it.
				if (qtyRentStop > 0)
					{
					sqItem.setQtyRentStop(qtyPool);
					}
				else
					{
					sqItem.setQtyRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool() + qtyPool);
					}

				if (sqItemID != -999)
					{
					pdSQItemInCirculation.storeInfo(trans, sqItem);
					}
				else
					{
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}
					
				}
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
			throw ex;
			}
		
		
		/***********************************************************
		 * Create sqItems on wearer level with pool items
		 ***********************************************************/
		param = 1;
        stmtB3.setLong(param++, sqHeader.getID());//1
        stmtB3.setLong(param++, sqHeader.getID());
		stmtB3.setLong(param++, sqHeader.getID());		
		stmtB3.setLong(param++, sqHeader.getID());
		stmtB3.setLong(param++, sqHeader.getYear());		
		stmtB3.setLong(param++, sqHeader.getWeek());
		
		stmtB3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());		// Process business unit 
		stmtB3.setLong(param++, sizeStarID);
		stmtB3.setLong(param++, statusInCirculationID);
		stmtB3.setLong(param++, statusAssignedID);
		stmtB3.setLong(param++, stayOutscanAtCustomerID);
		stmtB3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
		if(checkInvoicedBU)
			{
			stmtB3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		rsB3 = stmtB3.executeQuery();
		
		try
			{
			while (rsB3.next())
				{
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setID(-1);
				sqItem.setStatusQuoHeader(sqHeader);
				sqItem.setYearWeek(sqHeader.getYear() * 100 +
					sqHeader.getWeek());
				qtyPool = rsB3.getInt(param++);//1
				
				dep.setID(rsB3.getLong(param++));//2
				dip.setID(rsB3.getLong(param++));//3
				weID = rsB3.getLong(param++);//4
				we.setID(weID);
				sqItem.setWearerEmployment(we);
				
				product.setID(rsB3.getLong(param++));//5
				size.setID(rsB3.getLong(param++));//6
				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);

				long finMethID = rsB3.getLong(param++);//7
				
				finMeth.setID(finMethID);
				sqItem.setFinishingMethod(finMeth);
				customer.setID(rsB3.getLong(param++));//8
				customer.setNumber(rsB3.getLong(param++));//9
				product.setCode(rsB3.getString(param++));//10
				size.setCode(rsB3.getString(param++));//11
				finMeth.setCode(rsB3.getString(param++));//12
				
				sqItemID = rsB3.getLong(param++);//13
				if (rsB3.wasNull())
					{
					sqItemID = -999;
					}
				countCustomerRentStop = rsB3.getInt(param++);//14				

				if (sqItemID != -999)
					{
					sqItem.setID(sqItemID);
					pdSQItemInCirculation.loadInfo(trans, sqItem, true);
					}
				if (countCustomerRentStop > 0)
					{
					sqItem.setQtyCustomerRentStop(qtyPool);
					}
				else
					{
					sqItem.setQtyRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool() + qtyPool);
					}

				if (sqItemID != -999)
					{
					pdSQItemInCirculation.storeInfo(trans, sqItem);
					}
				else
					{
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}
					
				}
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
			throw ex;
			}		



		/***********************************************************
		 * Create sqItems on warehouse level with deposit stock items
		 ***********************************************************/
		if(useRentOnStock)
			{
			param = 1;
			long uiStatusID = AppServer.getInstance().getStatusID("UI", "10", session.getLocale());
			stmtC.setLong(param++, sqHeader.getID());				  //1
			stmtC.setLong(param++, sqHeader.getID());
			stmtC.setLong(param++, sqHeader.getID());
			stmtC.setLong(param++, sqHeader.getID());		
			stmtC.setLong(param++, uiStatusID);											
			stmtC.setLong(param++, sqHeader.getProcessBusinessUnit().getID());		// Process business unit 
			if(checkInvoicedBU)
				{
				stmtC.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());		// Invoiced business unit
				}
			
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());		
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());
			stmtC.setLong(param++, sizeStarID);
			stmtC.setLong(param++, sizeStarID);		
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());		
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());		
			
			rsC = stmtC.executeQuery();
	
	
			try
				{
				while (rsC.next())
					{
					sqItem.fillDefaultValues();
					param = 1; 
					sqItem.setID(-1);
					sqItem.setStatusQuoHeader(sqHeader);
					sqItem.setYearWeek(sqHeader.getYear() * 100 +
									   sqHeader.getWeek());
	
					dip.setID(rsC.getLong(param++));	//1
					dep.setID(rsC.getLong(param++));	//2
	
					weID = rsC.getLong(param++);		//3
					if( !sqOnWearerLevel )
					{
					sqItem.setWearerEmployment(null);
					}
					else
					{
					we.setID(weID);
					sqItem.setWearerEmployment(we);
					}
	
					product.setID(rsC.getLong(param++));		//4
					size.setID(rsC.getLong(param++));			//5
	
					sqItem.setCustomer(customer);
					sqItem.setDepartment(dep);
					sqItem.setDistributionPoint(dip);
					sqItem.setProduct(product);
					sqItem.setSizeDefinition(size);
	
					finMeth.setID(rsC.getLong(param++));		//6
					sqItem.setFinishingMethod(finMeth);
	
					customer.setID(rsC.getLong(param++));		//7
					sqItemID = rsC.getLong(param++);	//8
					if (rsC.wasNull())
					{
					sqItemID = -999;
					}
					
					if (sqItemID != -999)
						{
						sqItem.setID(sqItemID);
						pdSQItemInCirculation.loadInfo(trans, sqItem, true);
						}
					long uniqueItemCount = rsC.getLong(param++);
					sqItem.setQtyRentedDepositStock(sqItem.getQtyRentedDepositStock() + uniqueItemCount);
					
					if (sqItemID != -999)
						{
						if (ServerMgr.getInstance().getServerType() == 0)
							{
							pdSQItemInCirculation.storeInfo(trans, sqItem);
							}
						else
							{
							storeInfoSQItemInCirculation (trans,conn,stmtStoreInfo,sqItem,sysUserID);
							}
						}
					else
						{
						try
								{
								pdSQItemInCirculation.createInfo(trans, sqItem);
								}
							catch (Exception ex1)
								{
								// A failed insert is taken to mean a row for the same header,
								// distribution point, product, size, finishing method and wearer
								// already exists. The existing row is then looked up with
								// idSqlStmt, reloaded and stored.
								ExceptionHandlerServer.addToLog("The sqItemInCirculation already exists and will be updated, the error above is skiped !");
								String sqStmt = "";
								if (sqItem.getWearerEmployment()!= null && sqItem.getWearerEmployment().getWearer() != null)
									{										
									// Parameter 6 is bound only in this branch. The other branch
									// matches rows with no wearer employment link, so it takes
									// only five parameters.
									sqStmt = idSqlStmt + "and sq.weareremployment_link_id = ? ";
									}
								else									
									{
									sqStmt = idSqlStmt + "and nvl(sq.weareremployment_link_id, 0) = 0 ";									
									}
								
								idStmt = conn.prepareStatement(sqStmt);
								idStmt.setLong(1, sqItem.getStatusQuoHeader().getID());
								idStmt.setLong(2, sqItem.getDistributionPoint().getID());
								idStmt.setLong(3, sqItem.getProduct().getID());
								idStmt.setLong(4, sqItem.getSizeDefinition().getID());
								idStmt.setLong(5, sqItem.getFinishingMethod().getID());								
								if (sqItem.getWearerEmployment()!= null && sqItem.getWearerEmployment().getWearer() != null)
									{
									idStmt.setLong(6, sqItem.getWearerEmployment().getWearer().getID());
									}
								ResultSet rsID = null;
								try
									{
									rsID = idStmt.executeQuery();
									if ( rsID.next() )
										{
										sqItemID = rsID.getLong(1);
										}
									
									// sqItemID still holds -999 from the read above when the
									// lookup returns no row, so nothing is stored in that case.
									if (sqItemID != -999)
										{
										sqItem.setID(sqItemID);
										pdSQItemInCirculation.loadInfo(trans, sqItem, true);
										pdSQItemInCirculation.storeInfo(trans, sqItem);
										}
									}
								finally
									{
									if (rsID != null)
										{
										rsID.close();
										rsID = null;
										}
									if (idStmt != null)
										{
										idStmt.close();
										idStmt = null;
										}
									}
								}
							}
					}
				}
			catch (ExhaustedResultSetException erse)
				{
				// In this block an exhausted result set is only logged, and other errors are
				// handled here, so they are not rethrown to the outer handler.
				ExceptionHandlerServer.addToLogOnly(erse.getMessage());
				}
			catch (Exception ex)
				{
					ExceptionHandlerServer.handle(ex);
				}
			}

		/***********************************************************
		 * Create sqItems for the return rent
		 ***********************************************************/
		if(useRentBasedOnReturnWeeks && !settlementActive)
			{

            	param = 1;
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setInt(param++, sqHeader.getYear());
            	stmtReturnRent.setInt(param++, sqHeader.getWeek());
            	stmtReturnRent.setInt(param++, 1);
            	stmtReturnRent.setInt(param++, 2);
            	stmtReturnRent.setInt(param++, sqHeader.getYear());
            	stmtReturnRent.setInt(param++, sqHeader.getWeek());
            	stmtReturnRent.setLong(param++, sizeStarID); //PLPC size star
            	stmtReturnRent.setDate(param++, sqHeader.getStatusQuoDate());
				// The prepared return-rent statement has an extra date placeholder when
				// inactivePLPC is 2. The binding order here must match
				// prepareSQItemInCircForReturnRent for the same setting.
				if(inactivePLPC == 2)
					{
					stmtReturnRent.setDate(param++, sqHeader.getStatusQuoDate());
					}
            	stmtReturnRent.setInt(param++, 3);				
            	stmtReturnRent.setInt(param++, 1);				
            	stmtReturnRent.setInt(param++, 2);
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setInt(param++, 0);

            	rsReturnRent = stmtReturnRent.executeQuery();
                int qtyRent = 0;

            	try
            		{
            		int returnRentType = 0;
            		while (rsReturnRent.next())
            			{
            			sqItem.fillDefaultValues();
            			param = 1;
            			sqItem.setID(-1);
            			sqItem.setStatusQuoHeader(sqHeader);
            			sqItem.setYearWeek(sqHeader.getYear() * 100 + sqHeader.getWeek());


            			qtyRent = rsReturnRent.getInt(param++); //1
            			returnRentType = rsReturnRent.getInt(param++); //2
            			customer.setID(rsReturnRent.getLong(param++)); //3
            			sqItem.setCustomer(customer);
            			dep.setID(rsReturnRent.getLong(param++)); //4
            			dip.setID(rsReturnRent.getLong(param++)); //5
            			long id = rsReturnRent.getLong(param++); //6
            			if ( rsReturnRent.wasNull() )
            				{
            				sqItem.setWearerEmployment(null);
            				}
            			else
            				{
            				WearerEmployment wemp = new WearerEmployment(id);
            				sqItem.setWearerEmployment(wemp);
            				}
            			product.setID(rsReturnRent.getLong(param++)); //7
            			size.setID(rsReturnRent.getLong(param++)); //8

            			sqItem.setDepartment(dep);
            			sqItem.setDistributionPoint(dip);
            			sqItem.setProduct(product);
            			sqItem.setSizeDefinition(size);

            			long finMethID = rsReturnRent.getLong(param++); //9

            			finMeth.setID(finMethID);
            			sqItem.setFinishingMethod(finMeth);


            			sqItemID = rsReturnRent.getLong(param++); //10
            			if (rsReturnRent.wasNull())
            				{
            				sqItemID = -999;
            				}
            			countWearerInvRentStop = rsReturnRent.getLong(param++); //11
            			countCustomerRentStop = rsReturnRent.getInt(param++); //12

            			if (sqItemID != -999)
            				{
            				sqItem.setID(sqItemID);
            				pdSQItemInCirculation.loadInfo(trans,sqItem,true);
            				}

            			// A customer rent stop takes precedence over a wearer rent stop. Either
            			// one zeroes the max inventory, and neither adds to the per-piece rent.
            			if (countCustomerRentStop > 0)
            				{
            				sqItem.setQtyCustomerRentStop(qtyRent);
            				sqItem.setMaxInv(0);
            				}
            			else if (countWearerInvRentStop > 0)
            				{
            				sqItem.setQtyRentStop(countWearerInvRentStop);
            				sqItem.setMaxInv(0);
            				}
            			else
            				{
            				sqItem.setQtyRentedPerPiece(sqItem.getQtyRentedPerPiece() + qtyRent);
            				// With inventory billing type 2, the max inventory is raised by the
            				// rented quantity, so the same pieces are not also charged as
            				// under-use.
            				if(inventoryBillingType == 2)
            					{
            					sqItem.setMaxInv(sqItem.getMaxInv() + qtyRent);
            					}
            				// Return-rent type 1 counts as return rent. Any other type counts as
            				// minimum rent.
            				if( returnRentType == 1)
            					{
            					sqItem.setQtyRentedReturnRent(sqItem.getQtyRentedReturnRent() + qtyRent);
            					}
            				else
            					{
            					sqItem.setQtyRentedMinRent(sqItem.getQtyRentedMinRent() + qtyRent);
            					}
            				}

            			if (sqItemID != -999)
            				{
            				pdSQItemInCirculation.storeInfo(trans,sqItem);
            				}
            			else
            				{
            				try
            					{
            					pdSQItemInCirculation.createInfo(trans,sqItem);
            					}
            				catch (Exception ex1)
            					{
            					ExceptionHandlerServer.addToLog("The sqItemInCirculation already exists and will be updated, the error above is skiped !");
            					String sqStmt = "";
            					if (sqItem.getWearerEmployment()!= null)
            						{										
            						sqStmt = idSqlStmt + "and sq.weareremployment_link_id = ? ";
            						}
            					else									
            						{
            						sqStmt = idSqlStmt + "and nvl(sq.weareremployment_link_id, 0) = 0 ";									
            						}
            					idStmt = conn.prepareStatement(sqStmt);
            					idStmt.setLong(1, sqItem.getStatusQuoHeader().getID());
            					idStmt.setLong(2, sqItem.getDistributionPoint().getID());
            					idStmt.setLong(3, sqItem.getProduct().getID());
            					// The key lookup uses the wearer employment ID here, while the
            					// deposit stock block above binds the wearer ID taken from the
            					// employment.
            					idStmt.setLong(4, sqItem.getSizeDefinition().getID());
            					idStmt.setLong(5, sqItem.getFinishingMethod().getID());
            					if (sqItem.getWearerEmployment()!= null)
            						{
            						idStmt.setLong(6, sqItem.getWearerEmployment().getID());
            						}
            					ResultSet rsID = null;
            					try
            						{
            						rsID = idStmt.executeQuery();
            						if ( rsID.next() )
            							{
            							sqItemID = rsID.getLong(1);
            							}
            						
            						if (sqItemID != -999)
            							{
            							sqItem.setID(sqItemID);
            							pdSQItemInCirculation.loadInfo(trans, sqItem, true);
            							pdSQItemInCirculation.storeInfo(trans,sqItem);
            							}
            						}
            					finally
            						{
            						if (rsID != null)
            							{
            							rsID.close();
            							rsID = null;
            							}
            						if (idStmt != null)
            							{
            							idStmt.close();
            							idStmt = null;
            							}
            						}												
            					}
            				}
            			} // end of while
            		} //end try
            	catch (ExhaustedResultSetException ersex)
            		{
            		//Do nothing here !
            		}
            	catch (Exception ex)
            		{
                    ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
                    throw ex;
            		}

			}


		/*****************************************************************************
		 * Update the total items in circulation in the PLPC
		 * ************************************************************************* */
		param = 1;
		
		// The total-in-circulation update runs last, after all sqItems for this header have been
		// written.
		stmtD.setLong(param++, sqHeader.getID());
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());						
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());					
		stmtD.setLong(param++, sqHeader.getID());					
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());										
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());										
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());										
		
		try
			{
			stmtD.executeUpdate();
			}
		catch(Exception ex)
			{
			// Only a deadlock is retried: up to 5 more attempts with a 1 ms pause before each. If
			// all of them fail, the original exception is rethrown, not the last one.
			if( ex instanceof SQLException && (((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED))
				{
				boolean storeOK = false;				
				//  give DataBase Server 1 ms to free the deadlock and retry 5 times
				int times = 0;
				while(times < 5 && !storeOK)
					{
					try
						{
						Thread.sleep(1);
						} catch (Exception e) {}
						times++;
						try
							{
							stmtD.executeUpdate();
							storeOK = true;
							}
						catch (Exception e) 
							{
							storeOK = false;
							}						
					}
				if(!storeOK)
					{					
					throw ex;		
					}
				}
			else
				{
				throw ex;			
				}
			}
    }   //end of try
    catch (Exception e)
    {
    // Every failure is handled here, and the statements and result sets are then closed in the
    // finally block. Errors during closing are ignored.
    ExceptionHandlerServer.handle(e);
    }
    finally
    {
    try
    	{
		if (rsA != null)
			{
			rsA.close();
			rsA = null;
			}

		if (rsB != null)
			{
			rsB.close();
			rsB = null;
			}

        if (rsB2 != null)
            {
            rsB2.close();
            rsB2 = null;
            }

        if(rsB3 != null)
        	{
            rsB3.close();
            rsB3 = null;
        	}
		if (rsC != null)
			{
			rsC.close();
			rsC = null;
			}

        if (rsReturnRent != null)
            {
            rsReturnRent.close();
            rsReturnRent = null;
            }

		if (stmtPLPC != null)
			{
			stmtPLPC.close();
			stmtPLPC = null;
			}
		if (stmtFinMeth != null)
			{
			stmtFinMeth.close();
			stmtFinMeth = null;
			}
		if (stmtA != null)
			{
			stmtA.close();
			stmtA = null;
			}
		if (stmtB != null)
			{
			stmtB.close();
			stmtB = null;
			}

        if (stmtB2 != null)
            {
            stmtB2.close();
            stmtB2 = null;
            }

        if(stmtB3 != null)
        	{
            stmtB3.close();
            stmtB3 = null;
        	}
		if (stmtC != null)
			{
			stmtC.close();
			stmtC = null;
			}
		if (stmtD != null)
			{
			stmtD.close();
			stmtD = null;
			}

		if (stmtStoreInfo != null)
			{
			stmtStoreInfo.close();
			stmtStoreInfo = null;
			}

        if(stmtReturnRent != null)
         	{
         	stmtReturnRent.close();
         	}
    	}
    catch (Exception ex) 
    	{
		//Do nothing
		}
    }
}

}
