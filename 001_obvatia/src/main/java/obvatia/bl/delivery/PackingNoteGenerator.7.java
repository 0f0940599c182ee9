package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject 
{
	ABSResourceBundle res;
	
	private DeliveryService           deliveryService;
	private Session                   session;
	
	private IPDDistributionPoint      pdDistributionPoint;
	private IPDStandardDelivery       pdStandardDelivery;
	private IPDStandardDeliveryLine   pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDDeliveryVariations     pdDeliveryVariations;
	private IPDPackingNote            pdPackingNote;
	private IPDPackingNoteLine        pdPackingNoteLine;
	private IPDPlantDepartment        pdPlantDepartment;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDProductConversion  pdProductConversion;
	private int settingALWAYSCONSIDERDELSTOPCPL;
	private boolean isAllowDelvarWithoutRQA;
	private boolean isCalledFromDeliveryVarForm = false;
	HashMap<Long,DistributionPoint> hashDistribPoint = new HashMap<Long,DistributionPoint>();
	private boolean hasInternalcalc;
	private ArrayList dvToBeUpdated;
	
	
	public class MaxCartException extends RuntimeException{
		public MaxCartException(String msg){
			super(msg);
		}
	}
	
	private ArrayList processStandardDelivery( ProxyCallbackProgressListener proxyPL,
											   Transaction trans,
											   StandardDelivery stdDelivery,
											   RouteControl routeControl,
											   Route route,
											   RouteStop rs,
											   Stop stop,
											   BusinessUnit processBU,
											   Date deliveryDate,
											   Time packDeadlineDate,
											   Date productionDate,
											   boolean stdDelOnly,
											   ArrayList helperDates,
											   boolean firstDeliveryOfWeek,
											   boolean lastDeliveryOfWeek,
											   String minPackingDepartmentCode,
											   String maxPackingDepartmentCode,
		         					   PackingNote bulkPackingNote,
		         					   boolean includeHolidayUsageFactor,
		         					   ProductListPerCustomer plpc,
		         					   boolean isCalledFromPDA,
		         					   int deliveriesType,
		         					   String reference,
		         					   int ssRestrictGeneratePN,
		         					   String pnRemark,
		         					   String dnRemark
											 )throws Exception
	{
		try{
	
			ArrayList generatePackNotes = new ArrayList();
			
			ArrayList stdDelLines = null;
			ArrayList delVarLines = null;
			DistributionPoint distributionPoint = null;
			DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
			
			if( plpc == null && stdDelivery != null)
			{
				// 1. lock standard delivery
				
				POUpdateInfo poUpdateInfo=null;
				
				if( isCalledFromPDA)//retry while the record is locked by another transaction
				{
					boolean lockOk=false;
					int tryIdx=1;
				
					// In the PDA path the lock is tried at most five times (tryIdx 1 to 5) with
					// NOWAIT, sleeping one second after each busy or deadlock failure. That is
					// about five seconds before giving up with a null result.
					while(!lockOk && tryIdx<6)
					{
						try
						{
							poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo( trans, stdDelivery, "NOWAIT");
							lockOk=true;
						}
						catch( ResourceBusyException ex)
						{
						    ExceptionHandlerServer.addToLog("ResourceBusyException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
					        try 
					        {
								Thread.sleep(1000);
					        } catch (InterruptedException e) {}
						}
						catch( DeadlockException ex)
						{
						    ExceptionHandlerServer.addToLog(" DeadlockException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
						    try 
					        {
								Thread.sleep(1000);
					        } catch (InterruptedException e) {}
						}
						catch( Exception ex)
						{
							// Any error other than busy or deadlock is not retried. The
							// transaction is rolled back and the error propagates.
							trans.rollback();
							throw ex;
						}
						tryIdx ++;
					}
			        
				    // After five failed attempts the method logs the failure and returns null, not
				    // an empty list. Callers must handle a null result.
				    if( !lockOk)
				    {
					    ExceptionHandlerServer.addToLog(res.getString("Generate_Packing") + " error when locking standard delivery record " + "id = " + stdDelivery.getID() );
					    trans.rollback();
					    return null;
				    }
				}
				else
				{
					poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo( trans, stdDelivery);
				}
				// The update info from the lock is copied onto the standard delivery so a later
				// store of it passes the optimistic timestamp check.
				stdDelivery.setSystemUserID(poUpdateInfo.getSystemUserID());
				stdDelivery.setTimestamp(poUpdateInfo.getTimestamp());
	
				// 2. load standard delivery lines 
				if (deliveriesType!=2)
				  stdDelLines = pdStandardDeliveryLine.loadAllActive( trans,
						                                                  stdDelivery.getID(),
						                                                  deliveryDate, 
						                                                  (rs != null && rs.getCustomer() != null ? rs.getCustomer().getID() : -1),
						                                                  true,
						                                                  true);
				
				if (!stdDelOnly){
					// 3. lock delivery variations and load delivery variation lines
					Date dvDate;
					
					// For a stop with status 3 that was moved out, variations are looked up on the
					// later of the two driving dates: the moved-out stop's date or this stop's
					// date. In every other case the delivery date is used.
					if(stop != null && 
							stop.getStatus() == 3 && 
							stop.getMoveOutStop() != null && 
							stop.getMoveOutStop().getRouteControl() != null && 
							stop.getMoveOutStop().getRouteControl().getDrivingDate() != null &&
							stop.getRouteControl() != null && 
							stop.getRouteControl().getDrivingDate() != null
					){
						if(ABSUtil.compareSQLDates(stop.getMoveOutStop().getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) < 0){
							dvDate = stop.getRouteControl().getDrivingDate();
						}
						else{
							dvDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
						}
					}
					else{
						dvDate = deliveryDate;
					}
					
					delVarLines = pdDeliveryVariations.lockNotProcessedDeliveryVariations( trans,
					                                                                       stdDelivery.getDistributionPoint().getID(),
					                                                                       dvDate,
					                                                                       reference,
					                                                                       (isCalledFromDeliveryVarForm || !hasInternalcalc)?false:true);
					// Mark the delivery variations outstanding and mark them processed if there is no active PLPC for the date or nothing outstanding
					Iterator delVarsIT = delVarLines.iterator();
					while(delVarsIT.hasNext()){
						DeliveryVariations dv = (DeliveryVariations)delVarsIT.next();
						
						boolean processOutstandingDV = false;
						boolean itRemoved = false;
						
						// A variation with origin 3 and billing method of 0 or less is dropped
						// from this run and reported as an error. This happens only when it has no
						// product conversion CPL and does not update the rent quantity, and only
						// if variations without a rental quantity adjustment are not allowed.
						if (dv.getProductConversionCPL() == null && !isAllowDelvarWithoutRQA && !dv.isUpdateRentQty() &&  dv.getOrigin() == 3 && dv.getBillingMethod() <= 0){
							delVarsIT.remove();
							itRemoved = true;
							proxyPL.setErrorMessage(res.getString("msgErrDVWithoutRQA") + " " 
									+ res.getString("msgProductCode") + " " + dv.getProduct().getCode() + ", " 
									+ res.getString("msgSizeCode") + " " + dv.getSizeDefinition().getCode() + ", " 
									+ res.getString("msgFinMethod") + " " + dv.getFinishingMethod().getCode());	
						}
						// With this setting on, a variation blocked by a temporary delivery stop
						// on the delivery date is moved to the customer's next delivery date after
						// that day and is left off this packing note.
						if(settingALWAYSCONSIDERDELSTOPCPL == 1){
							Date newDeliveryDate = null;
							boolean hasDeliveryStop = deliveryService.existsTemporaryDeliveryStop(
									trans, 
									deliveryDate, 
									stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
									stdDelivery.getDistributionPoint().getID(), 
									dv.getProduct().getID(), 
									dv.getSizeDefinition().getID(), 
									dv.getFinishingMethod().getID());
							
							if(hasDeliveryStop){
								newDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(
										trans, 
										ABSUtil.getDatePlusDays(deliveryDate, 1), 
										stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
										stdDelivery.getDistributionPoint().getDepartment().getID(), 
										dv.getProduct().getTypeOfMerchandise(), 
										false);	
								
								dv.setDeliveryDate(newDeliveryDate);
								try{
									pdDeliveryVariations.store(trans, dv);
								}
								catch(UniqueConstrainedException e){
									// a delivery variation already exists for the new date: merge the amounts into it
									DeliveryVariations duplicateDV = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, 
											stdDelivery.getDistributionPoint().getID(), 
											dv.getProduct().getID(),
											dv.getSizeDefinition().getID(),
											dv.getFinishingMethod().getID(),
											-1,
											false,
											newDeliveryDate,
											dv.getOrigin(),
											dv.getCauseNote() == null ? -1 : dv.getCauseNote().getID(),
											dv.isUpdateRentQty(),
											-1,
											null,
											dv.getWebOrderLine() != null ? dv.getWebOrderLine().getID() : -1,
											dv.getID(),
											dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1,
											dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1 
									);
									
									if(duplicateDV != null){
										duplicateDV.setAmount(duplicateDV.getAmount() + dv.getAmount());
										pdDeliveryVariations.store(trans, duplicateDV);
										pdDeliveryVariations.remove(trans, dv.getID());
									}
									
								}
								
								// itRemoved guards against calling Iterator.remove twice for the
								// same element, which would throw IllegalStateException.
								if(!itRemoved){
									delVarsIT.remove();
									itRemoved = true;
								}	
								
							}
						}
						ProductListPerCustomer plpcForDVCheck = new ProductListPerCustomer();
						plpcForDVCheck.setCustomer(new Customer(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()));
						plpcForDVCheck.setProduct(new Product(dv.getProduct().getID()));
						plpcForDVCheck.setSizeDefinition(new SizeDefinition(dv.getSizeDefinition().getID()));
						plpcForDVCheck.setFinishingMethod(new FinishingMethod(dv.getFinishingMethod().getID()));
						int plpcCheck = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpcForDVCheck, true, true, deliveryDate);
						
						// Values other than 1 and 3 from the PLPC check are handled here as having
						// no active PLPC for the date. The else branch handles an active PLPC.
						if (plpcCheck != 1  && plpcCheck != 3){
							if(pdStandardDeliveryLine.checkActiveSDLForPNGeneration(trans, 
									stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
									dv.getProduct().getID(), 
									dv.getSizeDefinition().getID(), 
									dv.getFinishingMethod().getID(), 
									stdDelivery.getDistributionPoint().getID(), 
									deliveryDate)){//do not create outstanding in this case
								// An active standard delivery line for the same article makes the
								// variation stay in the list unchanged. It is not flagged
								// outstanding here.
								continue;
							}
							
							DTOProductConversion dtopc = null;
							try{
								 dtopc = pdProductConversion.getProductConversionDTO(trans, stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
										  dv.getProduct().getID(), true, 1, stdDelivery.getDistributionPoint().getID());
							}
							catch(Exception e){//ignore it, no product conversion
								dtopc = null;
							}
							if (settingALWAYSCONSIDERDELSTOPCPL == 1 || dtopc != null){
								// Only negative rent-updating variations, or variations with
								// origin 1, are kept for processing. Both also require a positive
								// rent amount for the customer article at this distribution point.
								// All others are marked processed, queued in dvToBeUpdated and
								// removed from this run.
								processOutstandingDV = dv.getAmount() < 0 && dv.isUpdateRentQty() || (dv.getOrigin() == 1);
								
								processOutstandingDV = processOutstandingDV && pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, 
										stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
										dv.getProduct().getID(), 
										dv.getSizeDefinition().getID(), 
										dv.getFinishingMethod().getID(), 
										ABSUtil.getABSMaxDate(), 
										stdDelivery.getDistributionPoint().getID(), 
										-1,
										false) > 0;
								
								dv.setOutstanding(true);
								
								if (!processOutstandingDV){
									//no need to process it
									dv.setProcessed(true);
									dvToBeUpdated.add(String.valueOf(dv.getID()));
									if (!itRemoved){
										delVarsIT.remove();
										itRemoved=true;
									}
										
									if(settingALWAYSCONSIDERDELSTOPCPL == 1)
										proxyPL.setErrorMessage("\t" + res.getString("msgDVCust") + " " +
												stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber() + ", " +
												res.getString("tproxyPL_Message14") + dv.getProduct().getCode() + res.getString("msg_Size") + 
												dv.getSizeDefinition().getCode() + res.getString("_Finishing_Method_") + dv.getFinishingMethod().getCode() + "," +
												res.getString("Date") + ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate) + " " + res.getString("msgNotAdded")
										);
									
								}
							}
						}
						else{
							//there is an active PLPC for this date
							processOutstandingDV = dv.getAmount() < 0 && dv.isUpdateRentQty() || (dv.getOrigin() == 1);
							
							processOutstandingDV = processOutstandingDV && pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, 
									stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
									dv.getProduct().getID(), 
									dv.getSizeDefinition().getID(), 
									dv.getFinishingMethod().getID(), 
									ABSUtil.getABSMaxDate(), 
									stdDelivery.getDistributionPoint().getID(), 
									-1,
									false) > 0;
							
							dv.setOutstanding(true);
							
							if (!processOutstandingDV){
								//no need to process it
								dv.setProcessed(true);
								dvToBeUpdated.add(String.valueOf(dv.getID()));
								if (!itRemoved){
									delVarsIT.remove();
									itRemoved=true;
								}
								
								proxyPL.setMessage("Delivery variation for customer " + 
										stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber() +
										", product " + dv.getProduct().getCode() + 
										", size " + dv.getSizeDefinition().getCode() +
										", finishing method " + dv.getFinishingMethod().getCode() + 
										", date " + ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate) + 
										" is not added on the packingnote because the PLPC is not active.");
								
							}
						}
					}
				}
			}
			else
			{
				//need to set the distribution point because we don't have a std. delivery record
				if(hashDistribPoint != null && hashDistribPoint.containsKey(plpc.getCustomer().getID()))
				{
					distributionPoint = (DistributionPoint)hashDistribPoint.get(plpc.getCustomer().getID());	
				}
				else
				{
					distributionPoint = pdDistributionPoint.getFirstActiveDistrbutionPoints(trans, plpc.getCustomer().getID());
					if(distributionPoint.getDepartment() != null)
					{
						distributionPoint.getDepartment().setCustomer(plpc.getCustomer()); 
					}
					hashDistribPoint.put(plpc.getCustomer().getID(), distributionPoint);
				}
				if(distributionPoint.getDepartment() != null)
				{
					distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
				}
			}			
			
			boolean hasSomethingToGenerateOn = false;
			if(ssRestrictGeneratePN == 1)
			{
				// With the restriction setting on, a packing note is only made if some standard
				// delivery line has a positive daily amount, or some variation has origin 1, 2, 3
				// or 6. This loop expects stdDelLines to be loaded.
				zzhasgo:for(Object sdl: stdDelLines)
				{
						if( ((StandardDeliveryLine) sdl).getAllAmounts() != null && ((StandardDeliveryLine) sdl).getAllAmounts().size() > 0)
						{
							for(Object amt:((StandardDeliveryLine) sdl).getAllAmounts())
							{
								if(((AmountPerDay) amt).getAmount() > 0)
								{
									hasSomethingToGenerateOn = true;
									break zzhasgo;
								}
							}
						}
				}
				if(!hasSomethingToGenerateOn && delVarLines != null && delVarLines.size() > 0)
				{
					for(Object line: delVarLines)
					{
					   int origin = ((DeliveryVariations) line).getOrigin();
					   if( origin == 1 ||
						    origin == 2 ||
						    origin == 3  ||
						    origin == 6 )
						{
						   hasSomethingToGenerateOn = true;
						}
					}
				}
			}
			if(ssRestrictGeneratePN == 1 && !hasSomethingToGenerateOn)
			{
				ArrayList stdDeliveryInfo = pdStandardDelivery.getInfoForLog(trans, stdDelivery.getID());
				
				proxyPL.setMessage( res.getString("msgRestrictGeneratePNNoPNCreated1") + " " + (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(0) : "")
						             + " " + res.getString("msgRestrictGeneratePNNoPNCreated2") + " " + (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(1) : "")
						             + " " + res.getString("msgRestrictGeneratePNNoPNCreated3")
				);
				// An empty list, not null, means the restriction setting stopped generation. Null
				// means an error or a lock failure.
				return generatePackNotes;
			}
			boolean atleastOnePlanDepartmentProcessed = false;
			if (stdDelivery != null && stdDelivery.getPlantDepartment() != null)
			{
				pdPlantDepartment.loadInfo(trans, stdDelivery.getPlantDepartment());
				boolean packNoteFound = pdPackingNote.isPackingNoteFound(trans, stdDelivery.getDistributionPoint().getID(),deliveryDate, 0,stdDelivery.getPlantDepartment().getID(),bulkPackingNote == null ? -1 : bulkPackingNote.getID());
				// If a packing note already exists for this distribution point, date and
				// department, the standard lines are not passed on again, so only variations are
				// added.
				if(packNoteFound)
					stdDelLines = null;
				// Packing is generated only when the department code lies within the given minimum
				// and maximum codes, inclusive on both ends.
				if ((ABSUtil.compareStrings(minPackingDepartmentCode ,stdDelivery.getPlantDepartment().getCode())<=0)&&
					(ABSUtil.compareStrings(maxPackingDepartmentCode, stdDelivery.getPlantDepartment().getCode()) >= 0))
				{
					generatePackNotes.addAll(createPackingNote( proxyPL,
							  								trans,
							  								stdDelivery,
							  								routeControl,
							  								route,
							  								rs,
							  								stop,
							  								processBU,
							  								deliveryDate,
							  								packDeadlineDate,
							  								productionDate,
							  								stdDelOnly,
							  								helperDates,
							  								firstDeliveryOfWeek,
							  								lastDeliveryOfWeek,
							  								stdDelivery.getPlantDepartment(),
							  								stdDelLines,
							  								delVarLines,
							  								packNoteFound,
							  								bulkPackingNote,
							  								includeHolidayUsageFactor,
							  								deliveriesType,
							  								pnRemark,
							  								dnRemark
							  								)
						            		);
					atleastOnePlanDepartmentProcessed = true;
				}
				if( !atleastOnePlanDepartmentProcessed)
				{
					proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
				}
			}
			else
			{
				ArrayList plantDepartments = getAllPlantDepartments( trans, stdDelLines, delVarLines);
				
				
				//	 Generate packing notes per plant department
				Iterator it = plantDepartments.iterator();
				while( it.hasNext())
				{
					PlantDepartment pd = (PlantDepartment) it.next();
					
					pdPlantDepartment.load(trans, pd, false);
					boolean packNoteFound = false;
					PackingNote pn = null;
					if( plpc == null)
					{
						packNoteFound = pdPackingNote.isPackingNoteFound(trans, stdDelivery != null ? stdDelivery.getDistributionPoint().getID() :
												distributionPoint.getID(),deliveryDate, 0,pd.getID(),bulkPackingNote == null ? -1 : bulkPackingNote.getID());
					}
					else
					{
						// The PLPC line counts as straight exchange when it is straight even
						// exchange or has put-up type 2, 4 or 5.
						boolean pnStr = plpc.isStraightEvenExchange() || plpc.getSpecificPutUpType() == 2 || plpc.getSpecificPutUpType() == 4 || plpc.getSpecificPutUpType() == 5;
						pn  = pdPackingNote.getPackingNoteFound(trans, stdDelivery != null ? stdDelivery.getDistributionPoint().getID() :
							distributionPoint.getID(),deliveryDate, 0,pd.getID(), pnStr);
						packNoteFound = pn != null;
					}
					ArrayList myStdDelLines = new ArrayList();
					ArrayList myDelVarLines = new ArrayList();
					
					//	set the deliveries for the plant department
					fillPlantDepartmentLines( pd, stdDelLines, delVarLines, myStdDelLines, myDelVarLines);
					if(plpc != null && packNoteFound)
					{
						PackingNote packNote = null;
						PackingNote packNoteStr = null;
						
						// An existing packing note and its counterpart are paired: one normal, one
						// straight even return. Only the existing note is used as stored, and the
						// missing one is a copy with no lines. Only the lines of the pre-existing
						// note's kind are stored.
						if(pn.isStraightEvenReturn())
						{
							packNote = (PackingNote)pn.makeCopy();
							packNote.setStraightEvenReturn(false);
							packNote.setAllPackingNoteLines(new ArrayList());
							packNoteStr = pn;
						}
						else 
						{
							packNote = pn;
							packNoteStr = (PackingNote)pn.makeCopy();
							packNoteStr.setStraightEvenReturn(true);
							packNoteStr.setAllPackingNoteLines(new ArrayList());
						}
						addLinesToPackingNote(proxyPL, trans, packNote, packNoteStr, null, null, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : true, helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor, plpc, settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1, deliveriesType);
						if( !pn.isStraightEvenReturn())
							pdPackingNoteLine.storeAll(trans, packNote.getID(), pn.getAllPackingNoteLines());
						else pdPackingNoteLine.storeAll(trans, packNoteStr.getID(), packNoteStr.getAllPackingNoteLines());
						atleastOnePlanDepartmentProcessed = true;
						//close transaction
						trans.commit();
					}
					else
					{
						if(packNoteFound)
							myStdDelLines = null;
						if ((ABSUtil.compareStrings(minPackingDepartmentCode ,pd.getCode())<=0)&&
								(ABSUtil.compareStrings(maxPackingDepartmentCode, pd.getCode()) >= 0))
						{
							generatePackNotes.addAll(createPackingNote( proxyPL,
									trans,
									stdDelivery,
									routeControl,
									route,
									rs,
									stop,
									processBU,
									deliveryDate,
									packDeadlineDate,
									productionDate,
									stdDelOnly,
									helperDates,
									firstDeliveryOfWeek,
									lastDeliveryOfWeek,
									pd,
									myStdDelLines,
									myDelVarLines,
									packNoteFound,
									bulkPackingNote,
									includeHolidayUsageFactor,
		                                plpc,
		                                distributionPoint,
		                                deliveriesType,
		                                pnRemark,
		                                dnRemark
									) 
							);
							atleastOnePlanDepartmentProcessed = true;
						}
					}
				}
				if( !atleastOnePlanDepartmentProcessed)
				{
					proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
				}
				// Collect the product groups of the standard delivery lines
				ArrayList productGroups = new ArrayList();
				if( stdDelLines != null && stdDelLines.size() != 0)
				{
					it = stdDelLines.iterator();
					while( it.hasNext())
					{
						StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
						if(!productGroups.contains(sdl.getProductListPerDistrPoint().getProduct().getProductGroup()))
							productGroups.add(sdl.getProductListPerDistrPoint().getProduct().getProductGroup());
					}
				}
	
				// Collect the product groups of the delivery variation lines
				if( delVarLines != null && delVarLines.size() != 0)
				{
					it = delVarLines.iterator();
					while( it.hasNext())
					{
						DeliveryVariations dv = (DeliveryVariations) it.next();
						if(!productGroups.contains(dv.getProduct().getProductGroup()))
							productGroups.add(dv.getProduct().getProductGroup());
					}
				}
				// The product group summary uses stdDelivery without a null check, so it runs only
				// when stdDelivery is present or the list stays empty.
				if( productGroups != null && productGroups.size() != 0)
				{
					if( proxyPL != null)
						proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + 
						                      stdDelivery.getDistributionPoint().getDepartment().getNumber() + " " +
						                      res.getString("_Consumption_Point") + " " + stdDelivery.getDistributionPoint().getDistributionPointNumber() +
						                      ": " + res.getString("msgPNGen1"));
					it = productGroups.iterator();
					while( it.hasNext())
					{
						ProductGroup pg = (ProductGroup) it.next();
						if( proxyPL != null)
							proxyPL.setWarningMessage("\t\t" + pg.getCode() + " " + pg.getDescription( session.getCurrentLanguage()));
					}
				}
			}
			return generatePackNotes;
		
		}
		catch( ProcessCancelledException pce)
		{		
			// dvToBeUpdated collects the IDs of delivery variations marked processed during this
			// call. It is cleared on every failure path so the caller does not mark variations
			// processed when their packing notes were not generated.
			dvToBeUpdated.clear();
			throw pce;
		}
		catch( SeqNextValFailure snvfe){
			
			// The work done so far is committed before the sequence failure is reported and
			// rethrown, so the rollback in finally has nothing left to undo.
			trans.commit();	
			if( proxyPL != null)
				proxyPL.setErrorMessage(res.getString("Error_Maximum"));
			throw snvfe;
		}
		catch( ServerArchipelException sae)
		{
			if( proxyPL != null && stdDelivery != null && stdDelivery.getDistributionPoint() != null)
				proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + 
				                      (stdDelivery.getDistributionPoint().getDepartment() != null?stdDelivery.getDistributionPoint().getDepartment().getNumber() : "" )
				                   + " " + res.getString("_Consumption_Point") + " " + 
		                          stdDelivery.getDistributionPoint().getDistributionPointNumber());
			if( proxyPL != null)
				proxyPL.setErrorMessage	("\t\t" + res.getString("Error") + sae.getMessage());
			ExceptionHandlerServer.handleWithLogOnly( sae, res.getString("Generate_Packing"));
			trans.rollback();
			dvToBeUpdated.clear();
			
			return null;
		}catch (MaxCartException ex) {
			dvToBeUpdated.clear();
			throw ex;
		}
		catch( Exception ex)
		{
			if( proxyPL != null)
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " " + ex.getMessage());
			dvToBeUpdated.clear();
			throw ex;
		}
		finally{
			// Every exit from processStandardDelivery rolls the transaction back here, including a
			// normal return. Work that has to persist must be committed before returning, as in
			// the PLPC branch that commits after storing lines and the SeqNextValFailure handler
			// that commits before rethrowing.
			trans.rollback();
		}
	}
	
}
