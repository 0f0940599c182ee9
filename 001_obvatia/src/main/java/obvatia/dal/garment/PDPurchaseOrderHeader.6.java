package obvatia.dal.garment;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> implements IPDPurchaseOrderHeader
{
	private IPDPurchaseOrderLine pdPurchaseOrderLine;

	private IPDWorkOrder pdWorkOrder;

	private IPDWorkOrderLine pdWorkOrderLine;

	private IPDPurchaseOrderAddressInfo pdPurchaseOrderAddressInfo;

	private IPDOrderPriority pdOrderPriority;

	private IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;

	private IPDSDOrderLineDetail pdSDOrderLineDetail;

	private IPDIPOLineSDOLine pdIPOLineSDOLine;
	
	private IPDFinishingMethod pdFinishingMethod;

	private final static SimpleDateFormat sdftLog = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

	/*************************************************************
	 * Turns the pending internal purchase orders of the plant
	 * into stock delivery work orders and logs the result.
	 ***********************************************************/
@Override
public void processStockDelivery(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		
		PreparedStatement stmtPO = null;
		PreparedStatement stmtUpdate = null;
		ResultSet rsPO = null;
		
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(
				plantProcess.getProcess().getLogFileName(), 
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), 
				"_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		
		OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(trans,	OrderPriority.OrderType.WORKORDER, false);
		
		int useAutomProcIntPO = 0;
		try
		{
			useAutomProcIntPO = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),"AUTOMPROCINTPO");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		
		try
		{
			Timestamp today = new Timestamp(System.currentTimeMillis());
			log.addMessageLine(getServerResourceBundle().getString("msgGenerateInternalStockDeliveryOrders"),-1,true);
			log.addMessageLine("",-1,true);
			log.addMessageLine(ABSUtil.rightPad(
					  getServerResourceBundle().getString("msgSPDateTime") + ":", 15, ' ') 
					+ sdftLog.format(today), -1, true);
			log.addMessageLine( ABSUtil.rightPad(getServerResourceBundle().getString("msgSPUser") + ":", 15,' ') 
					+ getSession().getSysUserProfile().getName(), -1, true);
			log.addMessageLine(ABSUtil.rightPad("",25,'-'), -1, true);			

			String reasonCode = null;
			try
			{
				reasonCode = 
					AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "REASONCODEFORINTERNALPO"); 
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.addToLog(
						"Error when determine reasoncode based on REASONCODEFORINTERNALPO system setting for plantID = " 
						+ plantProcess.getPlant().getID() + "please check !");		
				ExceptionHandlerServer.handle(ex, " ", null,Locale.getDefault());
			}
			
			long statusID = -1L;
			try
			{
				statusID = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}// Status for generated WorkOrder for stock
			
			long reasonCodeID = -1L;
			try
			{
				if(reasonCode != null)
				{
					reasonCodeID = HelperService.getIDByCode(trans,"REASONCODE","CODE",
							"REASONCODE_ID",reasonCode);				}
			}
			catch(Exception ex)
			{
				throw new ServerArchipelException(
						"The reason code \"" + reasonCode +"\" defined in system settings (" 
						+ "REASONCODEFORINTERNALPO" + ") not found in database. " + 
						"\n Please define an appropriate reason code using reason code screen.",    
						ex.getMessage());
			}
			if(reasonCodeID == -1L)
			{
				log.addMessageLine(getServerResourceBundle().getString("errorReasonCode") + reasonCode + " !",-1,true);					
			}
			
			String selectStr = 
				" SELECT DISTINCT POH.PURCHASEORDERHEADER_ID,\r\n" + 
				"                POH.PURCHASEORDERNUMBER,\r\n" + 
				"                POH.REQUESTEDDATE,\r\n" +
				"                POH.SUPLYINGSTOCKROOM_ID,\r\n" + 
				"                (SELECT MIN(CUSTOMER_ID)\r\n" + 
				"                   FROM CUSTOMER CU\r\n" + 
				"                  WHERE CU.ORDERINGSTOCKROOM_ID = POH.STOCKROOM_ID\r\n" + 
				"                    AND CU.CUSTOMERTYPE = 1),\r\n" +
				"                SR.MANAGEDBYBU_ID,\r\n" + 
				"                SR.CODE,\r\n" + 
				"                POH.REMARK,\r\n" + 
				"                SP.DEFAULTDELIVERYDAYS,\r\n" + 
				"                POH.EXPORTDATE,\r\n" + 
				"                POH.SHIPTO,\r\n" + 
				"                POH.SHIPTOSTOCKROOM_ID,\r\n" +
				"                POH.DELIVERYPOINT_LINK_ID,\r\n" + 
				"                (SELECT A.PURCHASEORDERHEADER_ID\r\n" + 
				"                   FROM PURCHASEORDERADDRESSINFO A\r\n" + 
				"                  WHERE POH.PURCHASEORDERHEADER_ID =\r\n" + 
				"                        A.PURCHASEORDERHEADER_ID)\r\n" + 
				"  FROM PURCHASEORDERHEADER POH, STATUS S, STOCKROOM SR, SUPPLIER SP\r\n" + 
				" WHERE POH.PROCESSEDTOWORKORDER = 'N'\r\n" + 
				"   AND POH.STATUS_ID = S.STATUS_ID\r\n" + 
				"   AND S.STATUSTYPE = 'PO' \r\n" +
				(useAutomProcIntPO == 0 ?
				"AND S.CODE = '25' " :
				"AND S.CODE IN ('20', '25') \n")+
				" \tAND POH.PURCHASEORDERTYPE = 1\r\n" +
				"   AND SR.STOCKROOM_ID = POH.SUPLYINGSTOCKROOM_ID\r\n" + 
				"   AND SP.SUPPLIER_ID = POH.SUPPLIER_ID\r\n" + 
				"   AND SR.MANAGEDBYBU_ID IN\r\n" + 
				"       (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?)\r\n" + 
				"   AND EXISTS\r\n" +
				" (SELECT POL.PURCHASEORDERHEADER_ID\r\n" + 
				"          FROM PURCHASEORDERLINE POL\r\n" + 
				"         WHERE POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID)\r\n" + 
				" ORDER BY POH.PURCHASEORDERNUMBER";
		
			stmtPO = con.prepareStatement(selectStr);
			stmtPO.setLong(1, plantProcess.getPlant().getID());		
			
			String updateStr = 
				" update purchaseorderheader set processedtoworkorder = ? " + 
				" where purchaseorderheader_id= ? ";
			stmtUpdate = con.prepareStatement(updateStr);
			stmtUpdate.setString(1, "Y");
			
			rsPO = stmtPO.executeQuery();
			long woID = 0L;
			
			log.addMessageLine(
				ABSUtil.rightPad(getServerResourceBundle().getString("msgIPONumber"),15,' ')
				+ ABSUtil.rightPad(getServerResourceBundle().getString("msgSDONumber"),15,' ')
				+ getServerResourceBundle().getString("msgResult"),-1,true);			
			log.addMessageLine(ABSUtil.rightPad("",25,'-'),-1,true);			

			while(rsPO.next())
			{
				long idPOH = rsPO.getLong(1);
				Date reqDate = rsPO.getDate(3); 
				long idStock = rsPO.getLong(4); 
				if(rsPO.wasNull())
				{
					idStock = -1L;
				}
				
				long idCust = rsPO.getLong(5);
				if(rsPO.wasNull())
				{
					idCust = -1;
					log.addMessageLine(getServerResourceBundle().getString("notUpdatePOH") + " number = " + rsPO.getLong(2));
					log.addMessageLine(getServerResourceBundle().getString("noIntCustomerNo") + rsPO.getString(7),-1,true);			
					continue;
				}
				
				log.addMessageLine(ABSUtil.rightPad(String.valueOf(rsPO.getLong(2)),15,' '));

				long buID = rsPO.getLong(6); 
				int shipTo = rsPO.getInt(11);
				long shipToStockroom = -1L;
				shipToStockroom = rsPO.getLong(12);
				if(rsPO.wasNull())
				{
					shipToStockroom = -1L;
				}
				
				long deliveryPointLinkID = -1L;
				deliveryPointLinkID = rsPO.getLong(13);
				if(rsPO.wasNull())
				{
					deliveryPointLinkID = -1L;
				}
				
				woID = createWO(con, trans, reqDate,
						rsPO.getLong(2),	idStock, reasonCodeID, statusID,  buID, idCust,
						rsPO.getString(8),rsPO.getInt(9),rsPO.getDate(10), 
						log,	orderPriority.getID(), shipTo, shipToStockroom, deliveryPointLinkID);

				if(woID <=0)
				{
					//error
					continue;
				}
				
				if(AppServer.getInstance().hasModule("ADVANCEDPURCHASING"))
				{
					if(shipTo == 3)
					{
						long poAddressInfoID = rsPO.getLong(14);
						if(rsPO.wasNull())
						{
							//Error => remove WO and go next
							log.addMessageLine(getServerResourceBundle().getString("errorWOShippingInfo") + "\r\n");
							log.addMessageLine("", - 1, true);
							pdWorkOrder.remove(trans, woID);
							continue;									
						}
						PurchaseOrderAddressInfo purchaseOrderAddressInfo = 
							new PurchaseOrderAddressInfo(poAddressInfoID);
						pdPurchaseOrderAddressInfo.load(trans, purchaseOrderAddressInfo);
						
						long workOrderShippingInfoID = 
							createWorkOrderShippingInfo(trans, woID, purchaseOrderAddressInfo, log);
						if(workOrderShippingInfoID < 0L)
						{
							//error => remove WO and go next
							log.addMessageLine(getServerResourceBundle().getString("errorWOShippingInfo") + "\r\n");
							log.addMessageLine("", - 1, true);
							pdWorkOrder.remove(trans, woID);
							continue;						
						}
					}		
				}
				
				// find all lines of POH and create WOL
				ArrayList<PurchaseOrderLine> polList = pdPurchaseOrderLine.getPurchaseOrderLineForPOH(trans, idPOH);
				
				boolean errorOnLine = false;
				if(polList.size() > 0)
				{
					long wolID;
					for(PurchaseOrderLine pol : polList)
					{
						long fmID = 
							pdFinishingMethod.getFinishingMethodIDForPOLProduct(trans, 
									pol.getProduct().getID());
						if(fmID > 0L)
						{
							wolID = -1L;
	
							// look for an existing work order line matching this purchase order line
							WorkOrderLine wol  = 
								pdWorkOrderLine.getWorkOrderLineForPOL(trans, woID,	
										fmID,	reasonCodeID, pol);
							if(wol != null)
							{
								// 1. update quantity where wol.id = wol.id
								pdWorkOrderLine.updateQuantityOrdered(trans, 
										wol.getID(), pol.getQuantityOrderedStock());
								wolID = wol.getID();
							}
							else
							{
								//2. create WOL for woID with the product, size, quality
								// and uniquecode of the pol
								wolID = createWOL(trans, woID,	pol.getProduct().getID(),
										pol.getSizeDefinition().getID(), fmID,
										pol.getQualityGrade().getID(), reasonCodeID, 
										pol.isUniqueitem() ? "Y" : "N",
										pol.getQuantityOrderedStock(), pol.getRemark(), 
										pol.getPrewashBySupplier(),
										log);
							}
							
							if(wolID < 0L)
							{
								//  error rollback WO and add to log , next POH
								log.addMessageLine("",-1,true);
								log.addMessageLine(ABSUtil.rightPad( 
									getServerResourceBundle().getString("errorSDOLine") 
									+ getServerResourceBundle().getString("errorWOL") + " "
									+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
									+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
									+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
									+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N\r\n")					 
									,30,' '),-1,true);						
								pdWorkOrder.remove(trans, woID);
								errorOnLine = true; break;									
							}
							
							//3. create POL-WOL  ( wollineid + poxxlineid )
							if(AppServer.getInstance().hasModule("ADVANCEDPURCHASING"))
							{
								try
								{
									pdIPOLineSDOLine.createIPOLineSDOLine(trans, woID, wolID, pol.getID());
								}
								catch(Exception e)
								{
									log.addMessageLine("",-1,true);
									log.addMessageLine(ABSUtil.rightPad( 
										getServerResourceBundle().getString("errorSDOLine") 
										+ getServerResourceBundle().getString("errorIPOLineSDOLine") + " "
										+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
										+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
										+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
										+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N\r\n")					 
										,30,' '),-1,true);						
									pdWorkOrder.remove(trans, woID);
									errorOnLine = true; break;									
								}
								
								//4. for 1...*  modifications for POL
								try
								{
									pdWorkOrderLine.createWorkOrderLineModifications(trans, woID, wolID,
										(pol.getModification1() != null ? pol.getModification1().getID() : -1L), 
										(pol.getModification2() != null ? pol.getModification2().getID() : -1L), 
										(pol.getModification3() != null ? pol.getModification3().getID() : -1L));
								}
								catch(Exception e)
								{
									log.addMessageLine("",-1,true);
									log.addMessageLine(ABSUtil.rightPad( 
										getServerResourceBundle().getString("errorSDOLine") 
										+ getServerResourceBundle().getString("errorWOLModification") + " "
										+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
										+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
										+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
										+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N") + " "
										+ getServerResourceBundle().getString("msgModification\r\n")
										,30,' '),-1,true);						
									pdWorkOrder.remove(trans, woID);
									errorOnLine = true; break;									
								}
								
								//5. for 1... * POLDetail create an SD order line detail
								SelectionCriteria sc = new SelectionCriteria();
								sc.addCondition(
									"purchaseorderline",
									1,
									Long.valueOf(pol.getID()), 9);
								
								ArrayList<PurchaseOrderLineDetail> poLineDetails = 
									pdPurchaseOrderLineDetail.getCollection(sc);
								
								if(poLineDetails!= null && !poLineDetails.isEmpty())
								{
									//loop and create
									for(PurchaseOrderLineDetail pold : poLineDetails)
									{
										try
										{
											pdSDOrderLineDetail.createSDOrderLineForPOLineDetail(trans, wolID, pold);
										}
										catch(Exception e)
										{
											log.addMessageLine("",-1,true);
											log.addMessageLine(ABSUtil.rightPad( 
												getServerResourceBundle().getString("errorSDOLine") + " "
												+ getServerResourceBundle().getString("errorSDOrderLineDetail") + " "
												+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
												+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
												+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
												+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N") + " "
												+ getServerResourceBundle().getString("msgCustomer") + " " + rsPO.getString(7) + " "
												+ getServerResourceBundle().getString("msgOwned") + " " + (pold.isCustomerOwned() ? "Y" : "N") + " "
												+ getServerResourceBundle().getString("msgOrigin") + " " + (pold.getOrigin() == 0 ? getServerResourceBundle().getString("msgOriginGenerated") 
												: getServerResourceBundle().getString("msgOriginManual")) + " "
												+ getServerResourceBundle().getString("msgPrewash") + " " + (pold.getPrewash() == 1 ? "Y" : "N\r\n")
												,30,' '),-1,true);
																
											pdWorkOrder.remove(trans, woID);
											errorOnLine = true; break;									
										}									
									}
								}
								// the work order is removed, stop with the remaining lines
								if(errorOnLine)
								{
									break;
								}
							}
							if(!errorOnLine)
							{
								log.addMessageLine(getServerResourceBundle().getString("createSDO")+ "\r\n");
							}
						}
					}	
				}

				// update PurchaseOrderHeader SET processedToWorkOrder = 'Y'
				// where PO = PO.id
				if(!errorOnLine)
				{
					stmtUpdate.setLong(2,idPOH);
					stmtUpdate.executeUpdate();
					log.addMessageLine(getServerResourceBundle().getString("updatePOH") + " number = "+ rsPO.getLong(2) + "\r\n");
					log.addMessageLine("");
				}
				
			}

			today = new Timestamp(System.currentTimeMillis());
			log.addMessageLine("", - 1, true);
			log.addMessageLine(sdftLog.format(today) + " : "+ getServerResourceBundle().getString("endPSD") + "\r\n");			
		}
		catch(Exception e)
		{
			log.addMessageLine("error " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if(rsPO != null)
				{
					rsPO.close();
				}
				if(stmtPO != null)
				{
					stmtPO.close();
				}
				if(stmtUpdate != null)
				{
					stmtUpdate.close();
				}
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

}
