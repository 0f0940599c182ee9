/*
 * Turns stock counts, internet orders and web orders into stored adjustments and delivery
 * variations, using the injected data-access objects and the caller's Transaction.
 * processCustomerInventoryCountTrans walks counted lines and, by each line's action code and two
 * caller flags, books rental quantity adjustments, on-site inventory adjustments and delivery
 * variations. It then moves the customer's survey dates forward and records a survey score. The
 * internet-order path first generates orders for given dates; processInternetOrdersWithTrans then
 * retires older variations per distribution point, creates or updates one variation per order line
 * through setDelVarFromInternetOrderLine, and sets each order's status to 3. processWebOrders does
 * the same for web orders that pass a deadline check, and can print a per-order report.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerInventoryCount;
import obvatia.dal.customer.IPDCustomerSurveyType;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDSurveyScore;
import obvatia.dal.customer.IPDSurveyTypeQuestion;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWebOrder;
import obvatia.dal.product.IPDWebOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Holds no per-call state besides the data-access fields below. Every method reads and writes
 * through the Transaction it is given, so commit and rollback stay with the caller, except for the
 * single commit after deleting obsolete internet-order data.
 */
@Service
public class StockCountingService extends GenericService{
	/**
	 * Data-access objects, one per stored type; each call passes the caller's Transaction through.
	 */
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDInternetOrder pdInternetOrder;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDWEBUser pdWEBUser;
	private IPDCustomer pdCustomer;
	private IPDCustomerInventoryCount pdCustomerInventoryCount;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDQualityGrade pdQualityGrade;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDCustomerSurveyType pdCustomerSurveyType;
	private IPDSurveyTypeQuestion pdSurveyTypeQuestion;
	private IPDSurveyScore pdSurveyScore;
	private IPDReasonCode pdReasonCode;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDWebOrder pdWebOrder;
	private IPDWebOrderLine pdWebOrderLine;
	private IPDOrderDeadLine pdOrderDeadLine;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	/**
	 * Processes the given customer inventory counts and creates the rental quantity adjustments,
	 * on-site inventory adjustments and delivery variations for the selected actions.
	 * @exception ServerArchipelException
	 *			ServerArchipelException object
	 */
	public void processCustomerInventoryCountTrans(Transaction trans, CallbackObject pl, long customerId, ArrayList lines, boolean isAction2, boolean isAction3, ReasonCode circRC, ReasonCode realRC, String reference, String dialogCode,LALogFile logFile) throws ServerArchipelException {
	// Stays null when no callback is given; every progress call below is guarded by a null check,
	// and the finally block ends the process only when it was started.
	ProxyCallbackProgressListenerWithLogger proxyPL = null;
	// The list is processed in its own order and every element is cast to CustomerInventoryCount,
	// so any other element type raises ClassCastException.
	ArrayList cicToProcess = lines;
	// Takes the count date of the first line that is actually processed. If no line matches the
	// selected actions it stays null, and the survey update after the loop is skipped.
	Date countDate = null;
	// Amount of the shortfall variation created by the circulating branch for the current line.
	// The real branch subtracts it so the same quantity is not delivered twice. It is reset for
	// each line at the top of the loop.
	int dvAmountAlreadyIn_Amount = 0;
	try {//try_1
		
		
		// Result of getUnique; a negative value means no matching adjustment exists yet.
		long rqaID = -1;
		if (pl != null){
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,dialogCode, "ProcessCustomerInventory", getSession(),true);	
		}
		if (logFile != null){
			logFile.write("Process Customer Inventory");
		}
		if (proxyPL != null){
			proxyPL.startProcess();
			// The bar counts every line, including those skipped by the action filter, because
			// incrementBar runs for each line at the bottom of the loop.
			proxyPL.setNoOfUnitsBar(cicToProcess.size());
		}
		Iterator it = cicToProcess.iterator();
		while (it.hasNext()) {//while_1
			CustomerInventoryCount cic = (CustomerInventoryCount) it.next();
			dvAmountAlreadyIn_Amount = 0;
			// Action codes 2, 4 and 9 select the circulating part when isAction2 is set, and 3, 4
			// and 8 select the real part when isAction3 is set. Lines with other codes (such as 5,
			// 6 or 7) are only counted on the bar. Example: action 4 with only isAction3 runs just
			// the real branch.
			if (((cic.getAction() == 2 || cic.getAction() == 4 || cic.getAction() == 9) && isAction2) || ((cic.getAction() == 3 || cic.getAction() == 4 || cic.getAction() == 8) && isAction3)) {//if_1		
				if (isAction2 && (cic.getAction() == 2 || cic.getAction() == 4 || cic.getAction() == 9)) {//if_2
					long nominalQty = 0;
					// Fills the product list entry so that its distribution point, product, size
					// and finishing method ids are available for the two queries below.
					pdProductListPerDistributionPoint.loadInfo(trans, cic.getProductListPerDistributionPoint());
					// Sums the circulating adjustments for this distribution point, product, size
					// and finishing method at the count date into nominalQty.
					ArrayList rqaNominal = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(trans, cic.getProductListPerDistributionPoint().getDistributionPoint().getID(), cic.getProductListPerDistributionPoint().getProduct().getID(), cic.getProductListPerDistributionPoint().getSizeDefinition().getID(), cic.getProductListPerDistributionPoint().getFinishingMethod().getID(),cic.getCountDate(),1);
					Iterator itCirc = rqaNominal.iterator();
					while (itCirc.hasNext()) {//while_2
						RentalQuantityAdjustment rA = (RentalQuantityAdjustment) itCirc.next();
						nominalQty += rA.getQuantity();
					}
					// Future delivery variations for the same combination are summed into
					// deliveryVarQty and count towards the circulating total.
					ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(trans,cic.getProductListPerDistributionPoint().getDistributionPoint().getID(), cic.getProductListPerDistributionPoint().getProduct().getID(), cic.getProductListPerDistributionPoint().getSizeDefinition().getID(), cic.getProductListPerDistributionPoint().getFinishingMethod().getID(),1);						
					int deliveryVarQty = 0;
					Iterator itDV = deliveryVars.iterator();
					while (itDV.hasNext()) {
						DeliveryVariations dV = (DeliveryVariations) itDV.next();
						deliveryVarQty += dV.getAmount();
					}					
					// When the circulating total stays non-negative after the counted adjustment,
					// only the adjustment is booked. Example: nominal 10, variations -2,
					// adjustmentCPL -5 gives 3, so -5 is booked. With adjustmentCPL -12 the total
					// is -4 and the else branch runs.
					if (nominalQty + deliveryVarQty + cic.getAdjustmentCPL() >= 0) {//if_3
						RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1);
						rqa.setProductListPerDistributionPoint(cic.getProductListPerDistributionPoint());
						rqa.setAdjustmentDate(cic.getCountDate());
						// The value is converted through its string form; text that is not a valid
						// int, such as a value beyond the int range, throws NumberFormatException,
						// which the ServerArchipelException handler below does not catch.
						rqa.setQuantity(Integer.parseInt(String.valueOf(cic.getAdjustmentCPL())));     
						rqa.setReasonCode(circRC);
						rqa.setRemark(reference);
						rqa.setSampleItem(true);
						rqa.setOrigin(0);
						rqa.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));
						// A match from getUnique is loaded and its quantity increased, rather than
						// a second row being created, so several counts landing on the same key
						// add up on one adjustment.
						rqaID = pdRentalQuantityAdjustment.getUnique(trans, rqa);
						if (rqaID < 0) {
							pdRentalQuantityAdjustment.create(trans, rqa);
						} else {
							rqa.setID(rqaID);
							// Loading first makes the stored quantity the base for the addition;
							// the remark is replaced with the latest reference.
							pdRentalQuantityAdjustment.load(trans, rqa);
							rqa.setQuantity(rqa.getQuantity() + Integer.parseInt(String.valueOf(cic.getAdjustmentCPL())));
							rqa.setRemark(reference);
							pdRentalQuantityAdjustment.store(trans, rqa);
						}
					} else {//else_3//Update Nominal Before Delivery Adjustments and create Delivery Variations of soilcount type
						// Shortfall case: the circulating quantity is brought to zero by an
						// adjustment of -(nominal + future variations), and the rest is moved into
						// a delivery variation. Example: nominal 10, variations -2, adjustmentCPL
						// -12 gives an adjustment of -8 and a variation amount of 4.
						RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1);
						rqa.setProductListPerDistributionPoint(cic.getProductListPerDistributionPoint());    	
						rqa.setAdjustmentDate(cic.getCountDate());
						rqa.setQuantity(0 - Integer.parseInt(nominalQty+deliveryVarQty+""));
						rqa.setReasonCode(circRC);
						rqa.setRemark(reference);
						rqa.setSampleItem(true);
						rqa.setOrigin(0);
						rqa.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));
						rqaID = pdRentalQuantityAdjustment.getUnique(trans, rqa);
						if (rqaID >= 0 || nominalQty != 0) {
							// A new zeroing adjustment is created only when a nominal quantity
							// exists. The store path beneath runs only when an adjustment was
							// already found.
							if(rqaID < 0){
								pdRentalQuantityAdjustment.create(trans, rqa);
							} else {
								rqa.setID(rqaID);
								pdRentalQuantityAdjustment.load(trans, rqa);
								// An existing adjustment is reduced by nominal + future variations
								// rather than replaced. Example: stored -3, nominal 10, variations
								// -2 gives -11.
								rqa.setQuantity(rqa.getQuantity() - Integer.parseInt(nominalQty+deliveryVarQty+""));
								rqa.setRemark(reference);
								pdRentalQuantityAdjustment.store(trans, rqa);				
							}	
						}				
						// The shortfall variation's reason code is the first match for
						// inventoryTrigger 11 with excludeExcessCharge true. If nothing matches,
						// rcSoilCont stays null, the variation carries no reason code, and
						// updateRentQty is set false.
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("inventoryTrigger", 1, 11, 9);
						sc.addCondition("excludeExcessCharge", 1, true, 9);
						ReasonCode rcSoilCont = null;
						ArrayList rcList = pdReasonCode.getCollection(trans, sc);
						if ( rcList != null && rcList.size() > 0) {
							rcSoilCont = (ReasonCode) rcList.get(0);
						} 
						DeliveryVariations dv2 = new DeliveryVariations(-1);
						dv2.setDistributionPoint(cic.getDistributionPoint());
						dv2.setProduct(cic.getProduct());
						dv2.setSizeDefinition(cic.getSizeDefinition());
						dv2.setFinishingMethod(cic.getFinishingMethod());
						// This is the negated shortfall, so a negative total becomes a positive
						// amount. With the example above, -(10 - 2 - 12) = 4.
						dv2.setAmount(Integer.parseInt(-(nominalQty + deliveryVarQty + cic.getAdjustmentCPL())+""));
						// Origin 3 with the maximum date marks this variation apart from the dated
						// origin-2 variations built by the real branch.
						dv2.setDeliveryDate(ABSUtil.getABSMaxDate());
						dv2.setOrigin(3);
						dv2.setProcessed(false);
						dv2.setReference(reference);
						dv2.setReasonCode(rcSoilCont);				
						dv2.setAdjustmentReason(realRC);				
						if (rcSoilCont != null && 
								(rcSoilCont.getInventoryTrigger() == 1 || 
										rcSoilCont.getInventoryTrigger() == 2 ||
										rcSoilCont.getInventoryTrigger() == 3)){
							dv2.setUpdateRentQty(true);
						} else {
							dv2.setUpdateRentQty(false);
						}
						pdDeliveryVariations.create(trans, dv2);
						// Example: with a shortfall variation of 4 and adjustmentDV 6, the real
						// branch below books only 2.
						dvAmountAlreadyIn_Amount = dv2.getAmount();
					}
					OnSiteInventoryAdjustment osia = null;
					// Only one on-site adjustment is kept per product list entry and count date.
					// If one is found it is left unchanged, even when this line's difference is
					// not the same.
					osia = pdOnSiteInventoryAdjustment.getOnSiteInventoryLinePerPLPDP(trans,cic.getProductListPerDistributionPoint().getID(),cic.getCountDate());
					if(osia == null){//do not create onsite inventory adjustment if it is already there
						osia = new OnSiteInventoryAdjustment(-1);
						osia.setProductListPerDistribPoint(cic.getProductListPerDistributionPoint());
						osia.setOrigin(7);
						osia.setInventoryDate(cic.getCountDate());
						osia.setReference(reference);
						// Origin 7 with the line's counted difference; the same int conversion
						// rules apply as for the adjustment quantity.
						osia.setQuantity(Integer.parseInt(String.valueOf(cic.getDifference())));
						pdOnSiteInventoryAdjustment.create(trans, osia);
					}
				}
				// Runs separately from the circulating branch, so an action 4 line with both flags
				// set goes through both.
				if (isAction3 &&(cic.getAction() == 3 || cic.getAction() == 4 || cic.getAction() == 8)) {//if_5
					DeliveryVariations dv2 = new DeliveryVariations(-1);
					dv2.setDistributionPoint(cic.getDistributionPoint());
					dv2.setProduct(cic.getProduct());
					dv2.setSizeDefinition(cic.getSizeDefinition());
					dv2.setFinishingMethod(cic.getFinishingMethod());
					// Example: adjustmentDV 6 with 4 already created above gives 2. With no
					// circulating shortfall the full adjustmentDV is used.
					dv2.setAmount(Integer.parseInt(cic.getAdjustmentDV() - dvAmountAlreadyIn_Amount+ ""));
					// A zero amount gets the maximum date; any other amount is dated on the count
					// date.
					dv2.setDeliveryDate(dv2.getAmount() == 0 ? ABSUtil.getABSMaxDate() :cic.getCountDate());
					dv2.setOrigin(2);
					dv2.setProcessed(false);
					dv2.setReference(reference);
					dv2.setReasonCode(realRC);
					dv2.setAdjustmentReason(null);
					// Rent quantity is updated only when the chosen real reason code has inventory
					// trigger 1, 2 or 3; a null reason code gives false.
					if (realRC != null && (realRC.getInventoryTrigger() == 1 || 
							realRC.getInventoryTrigger() == 2 ||
							realRC.getInventoryTrigger() == 3)){
						dv2.setUpdateRentQty(true);
					} else {
						dv2.setUpdateRentQty(false);
					}					
					pdDeliveryVariations.create(trans, dv2);
				}
				// The first processed line's count date is the one used for the survey dates after
				// the loop.
				if (countDate == null) {
					countDate = cic.getCountDate();
				}
				cic.setProcessed(true);
				// Action 4 is narrowed to the part still open: 8 when only circulating was
				// adjusted, 9 when only real was adjusted, and 7 when both were. Otherwise 2 turns
				// into 5, 3 into 6, and 8 or 9 into 7, so a 4 that becomes 8 or 9 here keeps that
				// value for the part still open.
				if (cic.getAction() == 4){
					if (isAction2) {
						if (!isAction3){
							cic.setAction(8);
						} else {
							cic.setAction(7);		
						}
					} else {
						cic.setAction(9);		
					}
				} else if (cic.getAction() == 2) {
					cic.setAction(5);
				} else if (cic.getAction() == 3) {
					cic.setAction(6);		
				} else if (cic.getAction() == 9 || cic.getAction() == 8) {
					cic.setAction(7);		
				}
				// The line is stored with its processed flag and its narrowed action, so a later
				// run does not match the part already handled.
				pdCustomerInventoryCount.store(trans, cic);		
				// The label uses getActionInCombo, not the narrowed action. Codes 2, or 4 without
				// real, read as circulating; codes 3, or 4 without circulating, read as real;
				// anything else reads as both. Example: action 4 with both flags reads as both.
				String message = "Department: " + cic.getDistributionPoint().getDepartment().getNumber() + ", " +
				"Consumption_Point: " + cic.getDistributionPoint().getDistributionPointNumber() + ", " +
				"Product: " + cic.getProduct().getCode() + ", " +
				"Size: " + cic.getSizeDefinition().getCode() + ", " +
				"Count Date: " + ABSUtil.getDefaultDateFormat().format(cic.getCountDate()) + ", " +
				"Action: " + (cic.getActionInCombo() == 2 || (cic.getActionInCombo() == 4 && !isAction3) 
						? "Adjusted Circulating Inventory" : (cic.getActionInCombo() == 3 || (cic.getActionInCombo() == 4 && !isAction2) 
								? "Adjusted Real Inventory" : "Adjusted Both inventories"));
				if (proxyPL != null){
					proxyPL.setMessage(message);
				}
				if (logFile != null){
					logFile.write(message);
				}
			}
			// The bar moves for every line, whether or not it matched.
			if (proxyPL != null){
				proxyPL.incrementBar();
			}
		}//end while_1
		// The survey type is updated only when one is found and at least one line was processed.
		CustomerSurveyType csvt = pdCustomerSurveyType.getCustomerSurveyTypeForSurveyType(trans,customerId,null,null,true,true);
		if (csvt != null && countDate != null) {
			csvt.setLastSurveyDate(countDate);
			// The interval is multiplied by 7 days. Example: interval 2 with count date D gives D
			// plus 14 days.
			csvt.setNextSurveyDate(ABSUtil.getDatePlusDays(countDate,7*csvt.getSurveyInterval()));
			pdCustomerSurveyType.store(trans,csvt);
			// When a stock-take question exists, a score of 1 is recorded for the customer on the
			// count date, with the current user's full name as contact person.
			SurveyTypeQuestion svtq = pdSurveyTypeQuestion.getSurveyTypeQuestionForStockTake(trans,csvt.getSurveyType().getID(),1);
			if (svtq != null) {
				SurveyScore svs = new SurveyScore(-1);
				svs.setSurveyDate(countDate);
				svs.setCustomer(new Customer(customerId));
				svs.setSurveyTypeQuestion(svtq);
				svs.setScore(1);
				svs.setRandomSurveyContactPerson(getSession().getSysUserProfile().getFullName());
				svs.setRemark(reference);
				pdSurveyScore.create(trans,svs);	
			}
		}
	}catch(ServerArchipelException ex){//catch_1
		if (proxyPL != null){
			proxyPL.setErrorMessage(ex.getMessage());
		}
		if (logFile != null){
			logFile.write(ex.getMessage());
		}
		ExceptionHandlerServer.handle(ex, "", "", proxyPL== null, true, getSession(),null);
	}finally{//finally_1
		// Ends the progress process on success and on failure alike.
		if (proxyPL != null){
			proxyPL.endProcess(getSession());
		}
	}//end try_1		
}	//end meth
	/**
	 * Imports the stock counts from EasyMobiDik.
	 */
	public void importStockCountsFromEasyMobiDik(Transaction trans,PlantProcess plantprocess) throws Exception {
			// All work is delegated to a new EasyMobiDikImportExport built with the current
			// session.
			EasyMobiDikImportExport easyMobiDik = new EasyMobiDikImportExport(getSession());
			easyMobiDik.importStockCountsFromEasyMobiDik(trans,plantprocess);
	}//end meth

	/**
	 * Generate internetorder lines for the given dates
	 * @param	trans
	 * 			Transaction object
	 * @exception ServerArchipelException
	 *			ServerArchipelException object
	 */	
	public void generateInternetOrders(Transaction trans, ArrayList<Date> dates, long customerID, long stockCountScheduleID,	long languageID1, long languageID2, long webUserID) throws ServerArchipelException {
		// Passes -1 for both department bounds; the next overload adds -1 for reportRunID, and the
		// chain ends in the data-access call.
		generateInternetOrders(trans, dates, customerID, stockCountScheduleID,	languageID1, languageID2, webUserID,-1,-1);
	}
	/**
	* Generate internetorder lines for the given dates
	* @param	trans
	* 			Transaction object
	* @exception ServerArchipelException
	*			ServerArchipelException object
	*/	
   public void generateInternetOrders(Transaction trans, ArrayList<Date> dates, long customerID, long stockCountScheduleID, long languageID1, long languageID2, long webUserID, long fromDepartmentNo, long toDepartmentNo) throws ServerArchipelException {
       generateInternetOrders(trans, dates, customerID, stockCountScheduleID, languageID1, languageID2, webUserID, fromDepartmentNo, toDepartmentNo, -1);
   }
   /**
	* Generate internetorder lines for the given dates
	* @param	trans
	* 			Transaction object
	* @exception ServerArchipelException
	*			ServerArchipelException object
	*/	
   public void generateInternetOrders(Transaction trans, ArrayList<Date> dates, long customerID, long stockCountScheduleID, long languageID1, long languageID2, long webUserID, long fromDepartmentNo, long toDepartmentNo, long reportRunID) throws ServerArchipelException {
		pdInternetOrder.generateInternetOrders(trans, dates, customerID, stockCountScheduleID, languageID1, languageID2, webUserID, fromDepartmentNo, toDepartmentNo, reportRunID);
	}
	/**
	 * Generates the internet orders for the given date and returns them for the customer or the stock count schedule
	 * @param	trans
	 * 			Transaction object
	 * @return	Collection of internet orders
	 * @exception ServerArchipelException
	 * 			   ServerArchipelException object
	 */
	public ArrayList getAllInternetOrders(Transaction trans, long ldate, long customerID, long stockCountScheduleID, long languageID1, long languageID2, long webUserID) throws ServerArchipelException {
		// The long value is converted to a java.sql.Date through ABSUtil before it is used for
		// generating orders and for the query.
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		try{		
			ArrayList internetOrders = null;
			ArrayList<Date> dates = new ArrayList<Date>();
			dates.add(date);
			// Generating first, in the same transaction, lets the queries below return orders
			// created just now.
			generateInternetOrders(trans, dates, customerID, stockCountScheduleID,languageID1, languageID2, webUserID);
			// -1 selects the per-customer query, and any other schedule id selects the
			// per-schedule query; both are narrowed by webUserID.
			if (stockCountScheduleID == -1){
				internetOrders=pdInternetOrder.getCollection(trans,date,customerID,webUserID);
			} else {
				internetOrders=pdInternetOrder.getCollectionForSCS(trans,date,stockCountScheduleID,webUserID);					
			}
			return internetOrders;
		} catch(Exception ex) {
			// If the handler returns instead of throwing, the method returns null, so callers must
			// allow for a null result.
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}
		
	public ArrayList<InternetOrder> processInternetOrdersWithTrans(Transaction trans, CallbackObject pl, long customerID, String reference, long webUserID, boolean deleteFirst, String dialogCode, LALogFile logFile) throws ServerArchipelException {
		// Passes null for notProcessedOrders, so the orders are selected inside the main overload.
		return this.processInternetOrdersWithTrans(trans, pl, customerID, reference, webUserID, deleteFirst, dialogCode, logFile, null);
	}
	
	public ArrayList<InternetOrder> processInternetOrdersWithTrans(Transaction trans, CallbackObject pl, long customerID, String reference, long webUserID, boolean deleteFirst, String dialogCode, LALogFile logFile, ArrayList notProcessedOrders) throws ServerArchipelException {
		// Passes a null date; the last overload in the chain also sets androidLA to false.
		return this.processInternetOrdersWithTrans(trans, pl, customerID, reference, webUserID, deleteFirst, dialogCode, logFile, notProcessedOrders, null);
	}

	
	/**
	 * Sets the variation amount from one order line. For a type 1 line, minStock becomes the norm
	 * stock for the order date's weekday and the amount is old + minStock - quantity (example: old
	 * 0, norm 20, counted 14 gives 6). For other types, a fixed line replaces the amount with its
	 * quantity and others add to it. A line with status -1 sets 0. loadDelVar is true when delVar
	 * holds only a stored id; with false, the object's current amount is the old amount.
	 */
	public void setDelVarFromInternetOrderLine(Transaction trans,DeliveryVariations delVar,InternetOrder iorder,InternetOrderLine ioLine, boolean loadDelVar) throws ServerArchipelException {
		try{
			if (loadDelVar){
				pdDeliveryVariations.load(trans, delVar);
			}
			int amountOld = delVar.getAmount();
			if(ioLine.getType()==1){
				ioLine.setMinStock(pdProductListPerDistributionPoint.getNormStockAmount(trans, iorder.getDistributionPoint().getID(), ioLine.getProduct().getID(), ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID(),  ABSUtil.getABSDayOfWeek(iorder.getDate())));
				if(ioLine.getStatus() == -1){
					delVar.setAmount(0);
				}else{
					delVar.setAmount(amountOld  + ioLine.getMinStock() - ioLine.getQuantity());
				}
			} else {
				if(ioLine.getStatus() == -1){
					delVar.setAmount(0);
				}else{
					if(ioLine.isFixedAmount()){
						delVar.setAmount(ioLine.getQuantity());
					} else {
						delVar.setAmount(amountOld + ioLine.getQuantity());								
					}
				}
				// Only type 1 lines keep a minimum stock; for other types it is reset to 0.
				ioLine.setMinStock(0);
			}
			// The fixed flag is copied to the variation in every branch, so a later fixed line
			// replaces the amount instead of adding to it.
			delVar.setFixedAmount(ioLine.isFixedAmount());
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
	}
		public ArrayList<InternetOrder> processInternetOrdersWithTrans(Transaction trans, CallbackObject pl, long customerID, String reference, long webUserID, boolean deleteFirst, String dialogCode, LALogFile logFile, ArrayList notProcessedOrders, Date date) throws ServerArchipelException {
			// Passes androidLA false, so failures with no log file are rethrown instead of only
			// logged.
			return processInternetOrdersWithTrans(trans,pl,customerID,reference,webUserID,deleteFirst,dialogCode,logFile,notProcessedOrders,date,false);			
		}
		/**
		 * For each order: reload it, skip status 3, lock it, work out the delivery date, mark the
		 * older variations for its distribution point processed, then create or update one
		 * variation per line and set status 3. With androidLA set and no log file, most failures
		 * are written to the server log rather than thrown, and an empty order list does not
		 * throw.
		 */
		public ArrayList<InternetOrder> processInternetOrdersWithTrans(Transaction trans, CallbackObject pl, long customerID, String reference, long webUserID, boolean deleteFirst, String dialogCode, LALogFile logFile, ArrayList notProcessedOrders, Date date ,boolean androidLA) throws ServerArchipelException {
			ProxyCallbackProgressListenerWithLogger proxyPL = null;
			ArrayList<InternetOrder> ordersToProcess = null;
			try{
				// A null list means the orders are selected here. A list from the caller skips the
				// web-user check, the deletion and the empty check.
				if(notProcessedOrders == null){
				if(webUserID != -1){
					ArrayList<Department> result = pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(trans, webUserID, customerID);
					// A web user with no departments for this customer is treated as none, and -1
					// is passed to the order query.
					if(result==null||result.isEmpty()){
						webUserID = -1;
					}
				}
				if (deleteFirst){
					pdInternetOrder.deleteObsoleteData(trans, customerID);
					// The commit right after deleting keeps the deletion even if processing the
					// orders later fails.
					trans.commit();
				}				
				//Only not yet processed orders will be considered
				ordersToProcess = pdInternetOrder.getNotProcessedForCustomer(trans, customerID, webUserID, false, date);
					// When nothing is open and the log file already lists orders, it is filled
					// with the order line ids of orders processed before. NoDataFoundException is
					// then thrown unless androidLA is set.
					if (ordersToProcess == null || ordersToProcess.isEmpty()){
						if(logFile != null && !(logFile.getOrderList() == null || logFile.getOrderList().isEmpty())){
							//If it has already been processed before, logFile should be updated with the order line ID's
							pdInternetOrder.getProcessedOrdersForCustomer(trans, customerID, logFile);
						}
						if(!androidLA)
							throw new NoDataFoundException(this.getResourceBundle().getString("msgNo_internet_orders"), this.getResourceBundle().getString("msgNo_internet_orders"));
					}
				}else{
					ordersToProcess = notProcessedOrders;
				}
				Customer customer = new Customer(customerID);
				// Loaded for the allocation method, which decides whether origin 2 variations are
				// also retired.
				pdCustomer.loadInfo (trans, customer);
				if (pl != null){
					proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,dialogCode, "ProcessInternetOrders", getSession(),true);	
				}
				if (logFile != null){
					logFile.write("Process Internet Orders");
				}
				if (proxyPL != null){
					proxyPL.startProcess();
					proxyPL.setNoOfUnitsBar(ordersToProcess.size());
				}
				Iterator<InternetOrder> it = ordersToProcess.iterator();
				while (it.hasNext()) {					
					InternetOrder iorder = it.next();
					// Reloading picks up a status set by another run, so an order completed
					// elsewhere is skipped.
					pdInternetOrder.load(trans, iorder);
					if (iorder.getStatus() == 3) {//Skip orders that have already been processed, e.g. by another user
						continue;
					}
					pdInternetOrder.lockAndGetUpdateInfo(trans, iorder);//Locks the order so that another instance of this service cannot process the same Internet Order at the same time
					Date deliveryDateVar;
					// Determination 0 tries the automatic delivery date and, on any exception,
					// logs it and falls back to the manual date. Other values use the manual date
					// directly.
					int deliveryDayDetermination = pdStockCountScheduleDist.getDeliveryDayDetermination(trans, customerID, ABSUtil.getABSDayOfWeek(iorder.getDate()), iorder.getDistributionPoint().getID());				
					if (deliveryDayDetermination == 0) {
						try{
							deliveryDateVar = pdStockCountScheduleDist.getDeliveryVarAutomaticalDetermination(trans, customerID, iorder, 1);
						}catch(Exception e){
							if (logFile != null){
								logFile.write(e, e.getMessage());
							}else {
							 ExceptionHandlerServer.handleWithLogOnly(e, "");
							}
							deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination(trans, iorder.getDistributionPoint(), iorder.getDate());	
						}
					} else {
						deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination(trans, iorder.getDistributionPoint(), iorder.getDate());	
					}
					int noOfDelVars = 0;
					// Selects the variations for this distribution point with origin 1, 3, 6 or 7,
					// plus origin 2 when the customer's allocation method is 2. All of them are
					// marked processed before the new lines are booked.
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("distributionpoint_id", 1, iorder.getDistributionPoint().getID(), 9);
					sc.addCondition("origin", 2, 1, 9);					
					sc.addCondition("origin", 2, 3, 9);
					sc.addCondition("origin", 2, 6, 9);
					sc.addCondition("origin", 2, 7, 9);
					if (customer.getAllocationMethod() == 2){
						sc.addCondition("origin", 2, 2, 9);
					}
					ArrayList<DeliveryVariations> delVars = pdDeliveryVariations.getCollection(trans, sc);
					if (delVars != null && !delVars.isEmpty()){
						Iterator<DeliveryVariations> itdelVars = delVars.iterator();
						while (itdelVars.hasNext()) {
							DeliveryVariations delVar = itdelVars.next();
							delVar.setProcessed(true);
							try{
								pdDeliveryVariations.store(trans, delVar);
							}catch(Exception ex){
								// A failed store with no log file is passed to
								// accumulateDeliveryVariation, and is handled as an error only
								// when that returns false. Under androidLA it is only written to
								// the server log; with a log file it is written there.
								if (logFile == null){
									if(!androidLA){
										if(!(new DeliveryNoteProcessing(getSession(),trans).accumulateDeliveryVariation(trans, delVar, ex))){
											ExceptionHandlerServer.handle(ex);//The DeliveryVariation could not be updated
										}
									}else{
										ExceptionHandlerServer.addToLog("Delivery Variation is not OK saved processed "+ex.getMessage());
									}
								} else {
									logFile.write(ex,"Delivery Variation is not OK saved processed");	
								}					
							}
						}
					}
					if (iorder.getInternetOrderLines() != null && !iorder.getInternetOrderLines().isEmpty()) {
						Iterator<InternetOrderLine> itOrderLines = iorder.getInternetOrderLines().iterator();
						InternetOrderLine ioLine = null;
						while (itOrderLines.hasNext()) {
							ioLine = itOrderLines.next();
							// Null lines are skipped and not counted.
							if(ioLine == null){
								continue;
							}
							DeliveryVariations delVar = null;
							int originLine;
							// Type 1 lines use origin 2 and other lines origin 6; the same origin
							// is used to look up the existing variation and to create a new one.
							if (ioLine.getType()==1){
								originLine = 2;
							} else {
								originLine = 6;
							}
							ArrayList arrayDelVar = null;
							try {
								// Looks up an open variation for the distribution point, product,
								// size, finishing method, delivery date and origin; the first
								// returned id is used.
								arrayDelVar = pdDeliveryVariations.getDeliveryVariationsQtyForCompleteSettlement(trans, iorder.getDistributionPoint().getID(),
								ioLine.getProduct().getID(), ioLine.getSizeDefinition().getID(),
								ioLine.getFinishingMethod().getID(), deliveryDateVar, originLine, false);
							} catch (Exception ex) {
								if (logFile != null){
									logFile.write(ex,"Error when GetDeliveryVariationsQtyForCompleteSettlement");
								}
								// If the handler returns, arrayDelVar stays null and a new
								// variation is created below.
								ExceptionHandlerServer.handle(ex, "", "", proxyPL == null, true, getSession(), null);
							}
							if (arrayDelVar != null && !arrayDelVar.isEmpty()) {
							long delVarID = ((Long)arrayDelVar.get(0)).longValue();										
							delVar = new DeliveryVariations(delVarID);
							setDelVarFromInternetOrderLine(trans,delVar,iorder,ioLine, true);
							delVar.setReference(reference);
							// Stock count quantity, norm level and date are set only for type 1
							// lines; a null norm stock amount becomes 0. Other types get zeros and
							// a null date.
							if(ioLine.getType()==1){
								delVar.setStockCountQty(ioLine.getQuantity());
								delVar.setNormStockLevel(ioLine.getNormStockAmount()!=null?ioLine.getNormStockAmount():0);
								delVar.setStockCountDate(iorder.getDate());	
							} else {
								delVar.setStockCountQty(0);
								delVar.setNormStockLevel(0);
								delVar.setStockCountDate(null);	
							}
							try{
								pdDeliveryVariations.store(trans, delVar);
							}catch(Exception ex){
								if (logFile == null){
									if(!androidLA){
										// Rethrown to the outer catch, which ends the whole run
										// for this call.
										throw ex;
									}else{
										ExceptionHandlerServer.addToLog(ex.getMessage());
									}
								} else {
									logFile.write(ex,"Delivery Variation is not OK saved for InternetOrder ID = " + iorder.getID() +" and internet order line id= " + ioLine.getID() +"amount is not saved = " + ioLine.getQuantity());
								}					
							}
							} else {
								try{
									// No open variation was found, so a new one is built with the
									// line's origin and the computed delivery date.
									delVar = new DeliveryVariations();
									delVar.setDistributionPoint(iorder.getDistributionPoint());
									delVar.setProduct(ioLine.getProduct());
									delVar.setSizeDefinition(ioLine.getSizeDefinition());
									delVar.setFinishingMethod(ioLine.getFinishingMethod());
									delVar.setOrigin(originLine);							
									delVar.setDeliveryDate(deliveryDateVar);
									// False because the object is not stored yet; its initial
									// amount is the base for the line's quantity.
									setDelVarFromInternetOrderLine(trans, delVar, iorder, ioLine, false);
									delVar.setAdjustmentReason(null);
									delVar.setCauseNote(null);
									delVar.setPackingNote(null);
									delVar.setProcessed(false);
									delVar.setReference(reference);
									delVar.setUpdateRentQty(false);
									if(ioLine.getType()==1){
										delVar.setStockCountQty(ioLine.getQuantity());
										delVar.setNormStockLevel(ioLine.getNormStockAmount()!=null?ioLine.getNormStockAmount():0);
										delVar.setStockCountDate(iorder.getDate());	
									} else {
										delVar.setStockCountQty(0);
										delVar.setNormStockLevel(0);
										delVar.setStockCountDate(null);	
									}
									if (logFile != null){
										logFile.write("\t\tCreate Delivery Variation for Department: " + iorder.getDistributionPoint().getDepartment().getNumber() + " Product " + delVar.getProduct().getCode()+" Size " + delVar.getSizeDefinition().getCode()+" Finishing Method " + delVar.getFinishingMethod().getCode() +"||" + delVar.getSoilCountSubType() +", " + delVar.getNetQty() + ", " + delVar.getOrigin() +  ", "+" Del Var id = " + delVar.getID() + " qty = " + delVar.getAmount());
									}
									pdDeliveryVariations.create(trans, delVar);
								} catch (UniqueConstrainedException uex) {
									if (logFile != null){
										logFile.write("UniqueConstrainedException");
									}									
									ArrayList al = pdDeliveryVariations.getDeliveryVariationsQtyForCompleteSettlement(trans,
																delVar.getDistributionPoint().getID(), delVar.getProduct().getID(),
																delVar.getSizeDefinition().getID(), delVar.getFinishingMethod().getID(),
																delVar.getDeliveryDate(), delVar.getOrigin(), delVar.isUpdateRentQty()					
																);
									if (al != null && !al.isEmpty()) {
										delVar = new DeliveryVariations(((Long)al.get(0)).longValue());
										setDelVarFromInternetOrderLine(trans,delVar,iorder,ioLine, true);										
										delVar.setReference(reference);
										delVar.setTimestamp(new Timestamp(System.currentTimeMillis()));
										delVar.setSystemUserID(trans.getSysUserID());
										delVar.setAdjustmentReason(null);
										delVar.setCauseNote(null);
										delVar.setPackingNote(null);
										delVar.setProcessed(false);
										delVar.setReference(reference);
										delVar.setUpdateRentQty(false);
										if(ioLine.getType()==1){
											delVar.setStockCountQty(ioLine.getQuantity());
											delVar.setNormStockLevel(ioLine.getNormStockAmount()!=null?ioLine.getNormStockAmount():0);
											delVar.setStockCountDate(iorder.getDate());	
										} else {
											delVar.setStockCountQty(0);
											delVar.setNormStockLevel(0);
											delVar.setStockCountDate(null);	
										}
										if (logFile != null){
											logFile.write("\t\tUpdate Delivery Variation for Department: " + iorder.getDistributionPoint().getDepartment().getNumber() + " Product " + delVar.getProduct().getCode()+" Size " + delVar.getSizeDefinition().getCode()+" Finishing Method " + delVar.getFinishingMethod().getCode() +"||" + delVar.getSoilCountSubType() +", " + delVar.getNetQty() + ", " + delVar.getOrigin() + ", "+" Del Var id = " + delVar.getID() + " qty = " + delVar.getAmount());
										}
										pdDeliveryVariations.storeInfo(trans, delVar);
									}
								} catch (Exception e) {
									// On a deadlock the create is retried up to 5 times with
									// one-second pauses. If all attempts fail, the exception is
									// rethrown unless a log file is given or androidLA is set.
									if ((e instanceof SQLException) && ((SQLException)e).getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED){
										boolean createOK = false;
										int times = 0;
										while (times<5 && !createOK){
											try {
												Thread.sleep(1000);
											} catch (Exception e1) {}
											times++;
											try {
												pdDeliveryVariations.create(trans, delVar);
												createOK = true;
											} catch (Exception e1) {}
										}
										if (!createOK){
											if (logFile == null){
												if(!androidLA){
													throw e;
												}
											} else {
												logFile.write(e, "Delivery Variation is not created for IO ID = " + iorder.getID() +" and internet order line id= " + ioLine.getID() +" amount is not saved = " + ioLine.getQuantity());
											}
										}
									} else {
										if (logFile == null){
											if(!androidLA){
												throw e;
											}
										} else {
											logFile.write(e, "Delivery Variation is not created for IO ID = " + iorder.getID() +" and internet order line id= " + ioLine.getID() +" amount is not saved = " + ioLine.getQuantity());
										}
									}
								}
							}
							// Links the line to the variation's id. Every non-null line that
							// reaches here is counted for the progress message.
							ioLine.setDeliveryVariationID(delVar.getID());
							noOfDelVars++;
						}
					}
					// Status 3 is the value checked when each order is loaded, so a processed
					// order is skipped on later runs.
					iorder.setStatus(3);
					try{
						pdInternetOrder.store(trans, iorder);
					}catch(Exception exx){
						// On a deadlock the store is retried up to 5 times with 1 ms pauses, and
						// then handled the same way as the create failures above.
						if ((exx instanceof SQLException) && ((SQLException)exx).getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED){
							boolean storeOK = false;
							int times = 0;
							while (times<5 && !storeOK){
								try {
									Thread.sleep(1);
								} catch (Exception e) {}
								times++;
								try {
									pdInternetOrder.store(trans, iorder);
									storeOK = true;
								} catch (Exception e) {}
							}
							if (!storeOK){
								if (logFile == null){
									if(!androidLA){
										throw exx;
									}
								} else {
									logFile.write(exx, "InternetOrder is not updated, internetOrder with ID = " + iorder.getID());
								}
							}
						} else {
							if (logFile == null){
								if(!androidLA){
									throw exx;
								}
							} else {
								logFile.write(exx, "InternetOrder is not updated, internetOrder with ID = " + iorder.getID());
							}
						}
					}
					if (proxyPL != null){
						// Unlike the inventory-count messages, these labels come from the resource
						// bundle.
						proxyPL.setMessage(	this.getResourceBundle().getString("Department") + " " + iorder.getDistributionPoint().getDepartment().getNumber() + 
											", " + this.getResourceBundle().getString("Consumption_Point") + " " + iorder.getDistributionPoint().getDistributionPointNumber() + 
											", " + this.getResourceBundle().getString("Date") + " " + ABSUtil.getDefaultDateFormat().format(iorder.getDate()) + 
											", " + noOfDelVars + " " + this.getResourceBundle().getString("Delivery_Variations"));
					}								
					if (logFile != null){
						logFile.write(	this.getResourceBundle().getString("Department") + " " + iorder.getDistributionPoint().getDepartment().getNumber() + 
										", " + this.getResourceBundle().getString("Consumption_Point") + " " + iorder.getDistributionPoint().getDistributionPointNumber() + 
										", " + this.getResourceBundle().getString("Date") + " " + ABSUtil.getDefaultDateFormat().format(iorder.getDate()) + 
										", " + noOfDelVars + " " + this.getResourceBundle().getString("Delivery_Variations"));
					}								
					if (proxyPL != null){
						proxyPL.incrementBar();
					}
				}
				// Returns the whole list, including orders skipped because they were already
				// processed.
				return ordersToProcess;
			}catch(Exception ex){
				if (proxyPL != null){
					proxyPL.setErrorMessage(ex.getMessage());
				}
				if (logFile != null){
					logFile.write(ex.getMessage());
				}
				ExceptionHandlerServer.handle(ex, "", "", proxyPL== null, true, getSession(),null);
			} finally {
				if (proxyPL != null){
					proxyPL.endProcess(getSession());
				}
			}
			return null;
		}

	public void importCountsFromHHt(Transaction trans,PlantProcess plantprocess) throws Exception {
		// All work is delegated to a new HHTImportExport built with the current session.
		HHTImportExport hhtImportExport = new HHTImportExport(getSession());
		hhtImportExport.importCountsFromHHt(trans,plantprocess);
	}


	public void processWebOrders(Transaction trans,long customerID, long webUserID, ArrayList<WebOrder> ordersToProcess)throws ServerArchipelException{
		// Creates delivery variations and writes no report, since the writer and language are
		// null.
		processWebOrders(trans,customerID,webUserID,ordersToProcess,true,null, null);
	}

	/**
	 * For each web order that passes the deadline check, books one delivery variation per line
	 * with status other than -1, or adds to a matching one. It can also print a report, and sets
	 * the order's status to 1 when at least one variation was booked or none were requested.
	 */
	public void processWebOrders(Transaction trans,long customerID, long webUserID, ArrayList<WebOrder> ordersToProcess,boolean createDeliveryVariations,PrintWriter logpw,Language language)throws ServerArchipelException{
		ABSResourceBundle res = null;
		if (language != null){
			// The first two characters give the language and the characters from index 3 give the
			// country; for example "nl_BE" gives nl and BE. With a null language, res stays null
			// and no report is written.
			Locale locale = new Locale(language.getCode().substring(0, 2).toLowerCase(), language.getCode().substring(3).toUpperCase());
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res",locale);
		}
		// Read once for the whole run; when set, each new variation is flagged to be added to an
		// existing PN.
		boolean ssAddORSToExistingPN = AppServer.getBooleanSettingValue("ADDORSTOEXISTINGPN");
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(trans, customer);
		int orderAppGraceTimeSetting = 0;
		try{
			// If the setting cannot be read, a grace time of 0 is used and the failure is only
			// logged.
			orderAppGraceTimeSetting = AppServer.getIntSettingValue("ORDERAPPGRACETIME");
		} catch(Exception e){
			orderAppGraceTimeSetting = 0;
			ExceptionHandlerServer.addToLog("Error when retrieving system setting ORDERAPPGRACETIME");
		}
		Iterator<WebOrder> it = ordersToProcess.iterator();
		while (it.hasNext()) {					
			boolean insertHeaderForLog = true;
			WebOrder webOrder = it.next();
			pdWebOrder.load(trans, webOrder);
			// When loading returns no lines, they are fetched by WEBORDER_ID.
			if (webOrder.getWebOrderLines() == null || webOrder.getWebOrderLines().size() == 0){
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("WEBORDER_ID", 1, webOrder.getID(), 9);
				webOrder.setWebOrderLines(pdWebOrderLine.getCollection(trans, sc));
			}	
			Date today = new Date(System.currentTimeMillis());
			// The check uses the delivery date, today, the web user's plant and the grace time. A
			// failing order is skipped completely: no variations, no report, and its status is
			// unchanged.
			boolean cheackDeadLine = pdOrderDeadLine.checkDeadLine(trans, webOrder.getDeliveryDate(), today, pdWEBUser.getWEBUserPlantID(trans, webUserID), orderAppGraceTimeSetting);
			if(!cheackDeadLine){
				continue;
			}
			int noOfDelVars = 0;
			if (webOrder.getWebOrderLines() != null && webOrder.getWebOrderLines().size() > 0){
				Iterator webOrderLines = webOrder.getWebOrderLines().iterator();
				while (webOrderLines.hasNext()) {
					WebOrderLine webOrderLine = (WebOrderLine) webOrderLines.next();
					// Cancelled lines (status -1) get neither a variation nor a report row.
					if(webOrderLine.getStatus() == -1){
						continue;
					}
					DeliveryVariations delVar = null;
					if (createDeliveryVariations){
						try {
							delVar=new DeliveryVariations();
							delVar.setProduct(webOrderLine.getProduct());
							delVar.setPackingNote(null);
							delVar.setCauseNote(null);
							delVar.setDeliveryDate(webOrder.getDeliveryDate());
							delVar.setOrigin(6);
							delVar.setAmount(webOrderLine.getQuantityOrdered());
							delVar.setFinishingMethod(webOrderLine.getFinishingMethod());
							//if 'N' for overruleDelStd IO may be added later to Del.var.
							//if 'Y' for overruleDelStd Del.var must be kept unchanged
							delVar.setFixedAmount(webOrder.getOverruleDelStd().equalsIgnoreCase("Y"));
							delVar.setDistributionPoint(webOrderLine.getDistributionPoint());
							delVar.setSizeDefinition(webOrderLine.getSizeDefinition());
							delVar.setReference(webOrder.getCustomerReference());
							delVar.setSystemUserID(getSession().getSysUserProfile().getID());
							delVar.setProcessed(false);
							delVar.setTimestamp(new Timestamp(System.currentTimeMillis()));
							delVar.setUpdateRentQty(false);
							delVar.setAdjustmentReason(null);
							delVar.setEndDate(null);
							delVar.setSoilCountSubType(0);
							delVar.setDeliveryScheme(null);
							delVar.setWebOrderLine(webOrderLine);
							if(ssAddORSToExistingPN){
								delVar.setAddToExistingPN(true);
							}
							// A positive id from getUnique means a matching variation exists, and
							// the ordered quantity is added to its stored amount.
							long idDelV = this.pdDeliveryVariations.getUnique(trans, delVar);
							// The id is set before branching, so store updates the matched row.
							// Example: a stored amount of 5 and 3 ordered gives 8. Fields other
							// than the amount are taken from this new object, not from the loaded
							// one.
							delVar.setID(idDelV);
							if(idDelV > 0){
								DeliveryVariations existingDelVar = new DeliveryVariations(idDelV);
								this.pdDeliveryVariations.load(trans, existingDelVar);
								delVar.setAmount(existingDelVar.getAmount() + webOrderLine.getQuantityOrdered());
								this.pdDeliveryVariations.store(trans, delVar);
							} else {
								this.pdDeliveryVariations.create(trans, delVar);
							}
							noOfDelVars++;
						} catch (Exception e){
							ExceptionHandlerServer.handle(e);
						}						
					}
					// A report needs both the writer and the resource bundle. The header is
					// printed once per order, using the distribution point of the first line that
					// is reported.
					if (logpw != null && res != null){
						if (insertHeaderForLog){
							insertHeaderForLog = false;
							DistributionPoint distributionPoint = new DistributionPoint(webOrderLine.getDistributionPoint().getID());
							pdDistributionPoint.loadDepartmentInfo(trans, distributionPoint);
							webOrderLine.setDistributionPoint(distributionPoint);
							// Each pad width is 35 less the label's length, so the label and its
							// value together fill the same column width.
							logpw.println(res.getString("orscanning.mail.customer") + ABSUtil.LeftPad(String.valueOf(customer.getNumber()), 35	- res.getString("orscanning.mail.customer").length(), ' ') + "   " + customer.getName());
							logpw.println(res.getString("orscanning.mail.department") + ABSUtil.LeftPad(String.valueOf(webOrderLine.getDistributionPoint().getDepartment().getNumber()), 35 - res.getString("orscanning.mail.department").length(), ' ') 	+ "   " + webOrderLine.getDistributionPoint().getDepartment().getDescription());
							logpw.println(res.getString("orscanning.mail.consumptionpoint") + ABSUtil.LeftPad(String.valueOf(webOrderLine.getDistributionPoint().getDistributionPointNumber()),	35 - res.getString("orscanning.mail.consumptionpoint").length(), ' ') + "   " + webOrderLine.getDistributionPoint().getDescription());
							logpw.println(res.getString("orscanning.mail.ordernumber") + ABSUtil.LeftPad(String.valueOf(webOrder.getWebOrderNumber()), 35 - res.getString("orscanning.mail.ordernumber").length(), ' ') 	+ "   " + res.getString("orscanning.mail.deliverydate") + " " + webOrder.getDeliveryDate());														
							logpw.println();
							logpw.println(ABSUtil.RightPad(res.getString("orscanning.mail.product"),60 - res.getString("orscanning.mail.product").length(), ' ') + 
									ABSUtil.RightPad(res.getString("orscanning.mail.size"),25 - res.getString("orscanning.mail.size").length(), ' ')+
									ABSUtil.RightPad(res.getString("orscanning.mail.finmethod"),25 - res.getString("orscanning.mail.finmethod").length(), ' ')+
									ABSUtil.RightPad(res.getString("orscanning.mail.dip"),60 - res.getString("orscanning.mail.dip").length(), ' ')+
									res.getString("column.orscanning.quantity"));				
						    // Separator made by padding an empty string with '-' to width 152.
						    logpw.println(ABSUtil.LeftPad("", 152, '-'));
						}						
						// Loaded to supply the codes and descriptions printed in the row.
						pdProduct.loadInfo(trans, webOrderLine.getProduct());
						pdSizeDefinition.loadInfo(trans, webOrderLine.getSizeDefinition());
						pdFinishingMethod.loadInfo(trans, webOrderLine.getFinishingMethod());
						String prodCode = webOrderLine.getProduct().getCode();
						// Uses the description in the report language, else the product code; a
						// null result becomes an empty string.
						String prodDesc = webOrderLine.getProduct().getDescription(language)!=null?webOrderLine.getProduct().getDescription(language).getDescription():webOrderLine.getProduct().getCode();
						if (prodDesc == null){
							prodDesc = "";
						}
						String product = prodCode + "  " + prodDesc; 
						String sizeDesc = webOrderLine.getSizeDefinition().getCode();
						String fmDesc = webOrderLine.getFinishingMethod().getCode();
						String dipDesc = webOrderLine.getDistributionPoint().getDescription();
						// Row widths subtract the same header label lengths, so each value lines
						// up under its heading.
						logpw.println(ABSUtil.RightPad(product,		60 	- res.getString("orscanning.mail.product").length(), ' ') +
									  ABSUtil.RightPad(sizeDesc,	25 	- res.getString("orscanning.mail.size").length(), ' ') +			  
									  ABSUtil.RightPad(fmDesc,		25 	- res.getString("orscanning.mail.finmethod").length(), ' ') +			  			
									  ABSUtil.RightPad(dipDesc,		60 	- res.getString("orscanning.mail.dip").length(), ' ') + 
									  String.valueOf(webOrderLine.getQuantityOrdered()));
					}
				}
			}			
			// Status 1 is stored only when the order has lines and at least one variation was
			// booked, or variations were not requested. An order whose lines all failed or were
			// cancelled keeps its status and is picked up again.
			if (webOrder.getWebOrderLines() != null && (noOfDelVars != 0 || createDeliveryVariations == false)){
				webOrder.setStatus(1);
				webOrder.setWebUser(new WEBUser(webUserID));
				webOrder.setSystemUserID(getSession().getSysUserProfile().getID());
				pdWebOrder.storeInfo(trans, webOrder);
			}
		}
	}

	/**
	 * Emails the future delivery quantities for the distribution points of the given internet orders.
	 */
	public void emailFutureDeliveryQty(Transaction trans,ArrayList<InternetOrder> internetOrders)throws ServerArchipelException{
		// One email call per order, so orders sharing a distribution point cause repeated calls.
		// The first failure stops the loop and is passed to the handler.
		try{
			for(InternetOrder io:internetOrders){
				pdInternetOrder.emailFutureDeliveryQty(trans, io.getDistributionPoint().getID());
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
	}




}//end class
