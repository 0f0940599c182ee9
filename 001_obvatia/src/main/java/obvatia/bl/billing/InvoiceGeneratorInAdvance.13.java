package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Invoice generation for "INADVANCE" invoices.
 */
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

/**
	 * Consolidates the given invoice line details into product invoice lines, one per combination of
	 * detail line type, correction type, period, period price and period discount, together with
	 * their cost center invoice lines and weekly cost center report lines.
	 * @param trans
	 * @param invoiceHeader
	 * @param plpc
	 * @param invoiceLineDetails
	 * @throws ServerArchipelException
	 */
		private void createInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLineDetails, InvoiceHeader correctedIH, boolean inAdvance) throws ServerArchipelException{
			long sumInvQty = 0;
			double sumInvCalcAmount = 0;
			InvoiceLineDetail ild = new InvoiceLineDetail();
			Hashtable allInvoiceLineDetailsPerInvoiceLine = new Hashtable();
			String keyInvoiceLine = "";
			for(Iterator it=invoiceLineDetails.iterator();it.hasNext();){
				ild = (InvoiceLineDetail)it.next();//get removal detail
				if(ild.getCorrectionType()!=null){
					pdInvoiceCorrectionType.loadInfo(trans, ild.getCorrectionType());
				}
				// The key concatenates detail line type, correction code ("000" when there is
				// none), both dates, period price and period discount without separators, so
				// details sharing all six values land on one product invoice line.
				keyInvoiceLine =""+ild.getDetailLineType()+(ild.getCorrectionType()==null?"000":ild.getCorrectionType().getCode())+ild.getStartdate()+ild.getEnddate()+ild.getInvPeriodPrice()+ild.getInvPeriodDiscount();
				if(allInvoiceLineDetailsPerInvoiceLine.containsKey(keyInvoiceLine)){
					// The parameter variable is reused here as the bucket for this key; the outer
					// iterator still runs over the original list, so the caller's list is only
					// extended when it is also the bucket.
					invoiceLineDetails = (ArrayList)allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
				} else {
					invoiceLineDetails = new ArrayList();
				}//if-else
				invoiceLineDetails.add(ild);
				allInvoiceLineDetailsPerInvoiceLine.put(keyInvoiceLine, invoiceLineDetails);
			}// for
			//for each invoice line get the sum of the qty and amount
			for (Enumeration allInvoiceLine = allInvoiceLineDetailsPerInvoiceLine.keys(); allInvoiceLine.hasMoreElements();){
				keyInvoiceLine = (String)allInvoiceLine.nextElement();
				sumInvQty = 0;
				sumInvCalcAmount = 0;
				Hashtable allCostCenterInvoiceLinesHT = new Hashtable();
				ArrayList invoiceLineDetailsPerInvoiceLine = (ArrayList)allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
				for(Iterator iter=invoiceLineDetailsPerInvoiceLine.iterator();iter.hasNext();){
					ild = (InvoiceLineDetail)iter.next();//get removal detail
					sumInvQty += ild.getInvQty();
					sumInvCalcAmount += ild.getInvCalcAmount();
					// Detail line type 2 contributes to the line totals but gets no cost center
					// invoice line, and its product line is not marked extend.
					if(ild.getDetailLineType()!=2){
						if(allCostCenterInvoiceLinesHT.containsKey(ild.getCostCenter())){
							CostCenterInvoiceLine ccil = (CostCenterInvoiceLine)allCostCenterInvoiceLinesHT.get(ild.getCostCenter());
							ccil.setQuantity(ccil.getQuantity()+ild.getInvQty());
							ccil.setAmount(ccil.getAmount()+ild.getInvCalcAmount());
							allCostCenterInvoiceLinesHT.put(ild.getCostCenter(),ccil);
						} else {
							CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
							ccil.setCostCenter(ild.getCostCenter());
							ccil.setQuantity(ild.getInvQty());
							ccil.setAmount(ild.getInvCalcAmount());
							allCostCenterInvoiceLinesHT.put(ild.getCostCenter(),ccil);
						}
					}
				}
				// Price and discount come from the last detail iterated in this bucket; all
				// details of a bucket share period, price and discount by the key, so any of them
				// gives the same values.
				InvoiceLineProduct ilp = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],invoiceHeader,plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),plpc.getCustomCode(),plpc.getCustomDescription(),plpc.getBillingMethod(),plpc.getSoilCountMethod(), ild.getInvCalcPrice(),ild.getInvPeriodDiscount(),sumInvQty,0, 0, sumInvCalcAmount, plpc.getProcessBU_ID(), plpc);
				ilp.setStartdate(ild.getStartdate());
				ilp.setEnddate(ild.getEnddate());
				ilp.setBasePrice(ild.getInvPeriodPrice());
				ilp.setInvoiceCorrectionType(ild.getCorrectionType());
				ilp.setCorrectedInvoiceHeader(correctedIH);
				ilp.setExtend(ild.getDetailLineType()!=2);
				if(inAdvance){
					if (ild.getCorrectionType()!=null){
						ilp.setInvoiceLineSubType(8L);
					}else{
						// In advance: a correction detail gives sub type 8, otherwise line type 2
						// gives 40 and any other gives 7; in arrears always 0.
						ilp.setInvoiceLineSubType(ild.getDetailLineType()==2?
								40L:
									7L);
					}
				}else{//in arrears
					ilp.setInvoiceLineSubType(0L);
				}
				ArrayList allCostCenterInvoiceLines = new ArrayList();
				for (Enumeration allCostCenter = allCostCenterInvoiceLinesHT.keys(); allCostCenter.hasMoreElements();){
					// Hashtable key order is unspecified, so cost center lines and report lines
					// come out in no fixed order.
					allCostCenterInvoiceLines.add((CostCenterInvoiceLine)allCostCenterInvoiceLinesHT.get((CostCenter)allCostCenter.nextElement()));
				}//for
				ilp.setAllCostCenterInvoiceLines(allCostCenterInvoiceLines);//accumulated per invoice line
				//create the costcenterreport lines for each costcenterinvoice line
				Iterator ite = allCostCenterInvoiceLines.iterator();
				Date startDate = ild.getStartdate();
				Date endDate = ild.getEnddate();
				int minWeek = ABSUtil.getWeekNumber(startDate);
				int maxWeek = ABSUtil.getWeekNumber(endDate);
				// Weeks are aligned to the first and last day of week so the first and last report
				// weeks can be tested for being only partly inside the period.
				Date firstDateStartWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(startDate),minWeek,Calendar.getInstance().getFirstDayOfWeek());
				Date lastDateEndWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(endDate),maxWeek,ABSUtil.getLastDayOfWeek());
				ArrayList allCostCenterReportLines = new ArrayList();
				//when min week <= max week
				if(minWeek<=maxWeek){
					while(ite.hasNext()){
						CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine)ite.next();
						for(int wk=minWeek;wk<=maxWeek;wk++){
							CostCenterReport cri = new CostCenterReport();
							cri.setCostCenter(costCenterInvLine.getCostCenter());
							// All weeks in this branch are booked on the start year, which holds
							// because start and end weeks lie in the same year here.
							cri.setYear(ABSUtil.getYearNumber(startDate));
							cri.setWeek(wk);
							//a partial first or last week gets the quantity prorated by the days of the week within the period
							if(wk==minWeek && ABSUtil.compareSQLDates(firstDateStartWeek,startDate)<0){
								int noDays = ABSUtil.getNoDaysInBetween(firstDateStartWeek, startDate);
								// Partial week quantity keeps the days inside the period, e.g.
								// quantity 14 with the period starting 2 days after week start
								// gives 14*5/7 = 10. The amount is not prorated and is repeated in
								// full for every week.
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							}else if(wk==maxWeek && ABSUtil.compareSQLDates(endDate, lastDateEndWeek)<0){
								int noDays = ABSUtil.getNoDaysInBetween(endDate,lastDateEndWeek);
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							} else {
								cri.setQuantity(costCenterInvLine.getQuantity());
								cri.setAmount(costCenterInvLine.getAmount());
							}//if-else
							allCostCenterReportLines.add(cri);
						}
					}
				}else{//when min week > max week: first create for start date and then for end date - this happens at the begin of the year
					while(ite.hasNext()){
						CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine)ite.next();
						//first part for the start week
						for(int wk=minWeek;wk<=ABSUtil.getWeeksInYear(startDate);wk++){
							CostCenterReport cri = new CostCenterReport();
							cri.setCostCenter(costCenterInvLine.getCostCenter());
							cri.setYear(ABSUtil.getYearNumber(startDate));
							cri.setWeek(wk);
							//a partial first week gets the quantity prorated by the days of the week within the period
							if(wk==minWeek && ABSUtil.compareSQLDates(firstDateStartWeek,startDate)<0){
								int noDays = ABSUtil.getNoDaysInBetween(firstDateStartWeek, startDate);
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							}else {
								cri.setQuantity(costCenterInvLine.getQuantity());
								cri.setAmount(costCenterInvLine.getAmount());
							}//if-else
							allCostCenterReportLines.add(cri);
						}
						//create report lines for the rest - part of next year
						for(int wk=1;wk<=maxWeek;wk++){
							CostCenterReport cri = new CostCenterReport();
							cri.setCostCenter(costCenterInvLine.getCostCenter());
							cri.setYear(ABSUtil.getYearNumber(endDate));
							cri.setWeek(wk);
							//a partial last week gets the quantity prorated by the days of the week within the period
							if(wk==maxWeek && ABSUtil.compareSQLDates(endDate, lastDateEndWeek)<0){
								int noDays = ABSUtil.getNoDaysInBetween(endDate,lastDateEndWeek);
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							} else {
								cri.setQuantity(costCenterInvLine.getQuantity());
								cri.setAmount(costCenterInvLine.getAmount());
							}//if-else
							allCostCenterReportLines.add(cri);
						}//for
					}
				}
				ilp.setAllCostCenterReportLines(allCostCenterReportLines);
				ilp.setAllInvoiceLineDetails(invoiceLineDetailsPerInvoiceLine);
			}// for
		}//createInvoiceLines
		
	protected void createRENTInAdvanceCorrectionInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, SelectionCriteria sc1, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceHeader ih, Hashtable allInvoiceCorrectionTypesCodePerID, ArrayList allDipForCustAndPLPC, boolean corectionsOnly, Date standardStartDate) throws ServerArchipelException{
		// get the old costcenterhistinvdata for each DIP
		ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(trans, sc1);
		Iterator it = allOldCCHID.iterator();
		Hashtable allCCHIDperDipHT = new Hashtable(); 
		while(it.hasNext()){
			CostCenterHistInvData oldCCHID = (CostCenterHistInvData)it.next();
			// One old history record per distribution point; when several share a point, the last
			// one read wins.
			allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
		}//while
		showDebugMessage(proxyPL, logProcessing, 3,"Create Corrections for the previous RENT in Advance, process RQA between "+ih.getNextPeriodStartDate()+" and "+ih.getNextPeriodEndDate());
		// Corrections recompute the RQA over the next period recorded on the previous invoice
		// header, ih, not over the period of the new invoice.
		ArrayList allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate());
		//create the correction RENT invoice lines from RQA for the next period of the previous invoice
		createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod, ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate(), allDipForCustAndPLPC, true,allCCHIDperDipHT, allInvoiceCorrectionTypesCodePerID,true,1, corectionsOnly, false, standardStartDate);
	}//createRENTInAdvanceCorrectionInvoiceLinesFromRQA
/**
 * Sets the rent period price type to 1 when the detail period, limited to the active period of the product,
 * equals the given period, otherwise to 0
 * @param ild
 * @param startDate
 * @param endDate
 */
	 protected  void setRentPeriodPriceType(InvoiceLineDetail ild, Date startDate,Date endDate, ProductListPerCustomer plpc){
		Date startDateP;
		Date endDateP;
		try{
			// The detail period is clipped to the product's active dates; if that fails, for
			// instance because the product has no inactive date, the unclipped detail dates are
			// used.
			startDateP = ABSUtil.getMaxDate(ild.getStartdate(), plpc.getDateActive());
			endDateP = ABSUtil.getMinDate(ild.getEnddate(), plpc.getDateInactive());
		}catch(Exception e){
			startDateP = ild.getStartdate();
			endDateP = ild.getEnddate();
		}//try-catch
		// Type 1 only when the clipped period matches the given period exactly on both ends, e.g.
		// a full month detail for a product active all month; any partial coverage gives 0.
		ild.setRentPeriodPriceType(ABSUtil.compareSQLDates(startDateP, startDate) == 0 && ABSUtil.compareSQLDates(endDateP, endDate) == 0?
				1:0);
	}//setRentPeriodPriceType
}
