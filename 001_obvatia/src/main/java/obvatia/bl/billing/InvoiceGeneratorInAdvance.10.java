package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * In-advance part of rent invoice generation: creates the rent lines for the upcoming period,
 * fills any gap periods, and handles corrections to the previously issued in-advance invoices.
 */
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

	/**
	 * this field is a container for previous invoices to correct.
	 */
	protected ArrayList previousIHsInAdvanceToCorrect;
	
	/**
	 * This method analyses the invoiceheader to see which dates of the invoice period
	 * we will need to generate the invoice lines for
	 * @param allDatesInInvoicePeriod the list of dates in the entire invoice period
	 * @throws ServerArchipelException
	 */
	protected void createRENTInAdvanceInvoiceLinesFromRQA(
		ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing,
		Transaction trans,
		InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc,
		ArrayList allDatesInInvoicePeriod,
		Hashtable allInvoiceCorrectionTypesCodePerID,
		Date startDate, Date standardStartDate) throws ServerArchipelException {
		showDebugMessage(proxyPL, logProcessing, 3, "Create RENT in Advance line From RQA between " + invoiceHeader.getNextPeriodStartDate() + " and " + invoiceHeader.getNextPeriodEndDate());
		// Frequency and plant-specific frequency data must be loaded first, because the plant
		// correction date drives every gap decision below.
		pdInvoiceFrequency.loadInfo(trans,invoiceHeader.getInvoiceFrequency());
		PlantInvoiceFrequency plantInvoiceFrequency = new PlantInvoiceFrequency();
		plantInvoiceFrequency.setPlant(session.getCurrentBusinessUnit().getPlant());
		plantInvoiceFrequency.setInvoiceFrequency(new InvoiceFrequency(invoiceHeader.getInvoiceFrequency().getID()));
		pdPlantInvoiceFrequency.load(plantInvoiceFrequency);
		//Get all dipfor customer and plpc
		ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(trans, plpc);
		// No in-advance line is made when the product line turned inactive before the next period
		// starts. Gap and correction handling below still runs.
		if (ABSUtil.compareSQLDates(plpc.getDateInactive(),invoiceHeader.getNextPeriodStartDate())<0){
			showDebugMessage(proxyPL, logProcessing, 3, "in Advance line is not generated because ");
			showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateInactive = "+plpc.getDateInactive()+" and InvoiceHeader.NextPeriodStartDate = "+invoiceHeader.getNextPeriodStartDate());
		} else
			createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInInvoicePeriod,
					invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate(), allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 0, false, false, standardStartDate);
		/*
		 * check if there are any gaps if yes then create invoice lines for each  gap period
		 */
		ArrayList allDatesInArrearPeriod = new ArrayList();
		// The size check is always true once the list is non-null, so an empty list also takes
		// this branch and skips the else branch below; only the first previous invoice is used.
		if (previousIHsInAdvanceToCorrect!= null && previousIHsInAdvanceToCorrect.size() >= 0) {
			Iterator itm = previousIHsInAdvanceToCorrect.iterator();
			if (itm.hasNext()) {
				InvoiceHeader ih = (InvoiceHeader) itm.next();
				boolean isGAP = false;
				boolean isGAPCorrectionDate = false;
				Date firstDayOfGapPeriod = ABSUtil.getDatePlusDays(ih.getNextPeriodEndDate(), 1);
				Date lastDayOfGapPeriod = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), -1);
				Date standardStartDateForGap = null;
				// A correction date equal to the ABS maximum date is treated the same as no
				// correction date. The gap then starts on the day after the correction date, but
				// only when that date lies inside the gap and before its last day.
				if(plantInvoiceFrequency.getCorrectionDate()!=null && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
					isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)<0 &&
					ABSUtil.compareSQLDates(firstDayOfGapPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
					if (isGAPCorrectionDate)
						firstDayOfGapPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
				}
				if (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()!=110 &&
					(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()!=40 ||	
					invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber()!=40))
				{
					// Frequencies other than 110 and 40/40 treat any change of start or end date
					// against the previous invoice's next period as a gap; firstDayOfGapPeriod and
					// lastDayOfGapPeriod are then used as computed above.
					isGAP = ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ih.getNextPeriodStartDate())!=0 || ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), ih.getNextPeriodEndDate())!=0;
				}else{
					// For frequency 110, or 40 with price frequency 40, a gap exists only when the
					// day after the previous invoice's next period ends falls before the new next
					// period starts. Example: previous next period ends on the 31st and the new
					// one starts on the 1st, so the first gap day equals the start and no gap is
					// made.
					isGAP = ABSUtil.compareSQLDates(firstDayOfGapPeriod, invoiceHeader.getNextPeriodStartDate()) < 0;
					standardStartDateForGap = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(lastDayOfGapPeriod, -1);
				}
				if (isGAP) {
					showDebugMessage(proxyPL, logProcessing, 3, "There is a GAP period between " + firstDayOfGapPeriod + " and " + lastDayOfGapPeriod);
					allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod, lastDayOfGapPeriod);
					// Mode value 3 marks gap lines found against a previous invoice. A
					// gap-specific standard start date, when computed, replaces the caller's
					// value.
					createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod,
							firstDayOfGapPeriod, lastDayOfGapPeriod, allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 3, false, isGAPCorrectionDate, standardStartDateForGap==null?standardStartDate:standardStartDateForGap);
				}
				SelectionCriteria sc1 = new SelectionCriteria();
				// A status of 2 on the previous invoice blocks corrections, so only an error is
				// reported and no correction lines are created for it.
				if (ih.getCostCenterHistInvDataStatus() == 2) {
					showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getDebtor().getNumber() + " " + res.getString("msgNo_corrections1") + ih.getInvoiceNumber() + " " + res.getString("msgNo_corrections2"));
				}else{
					sc1.addCondition("invoiceHeader",1,Long.valueOf(ih.getID()),9);
					sc1.addCondition("product",1,Long.valueOf(plpc.getProduct().getID()),9);
					sc1.addCondition("sizedefinition",1,Long.valueOf(plpc.getSizeDefinition().getID()),9);
					sc1.addCondition("finishingMethod",1,Long.valueOf(plpc.getFinishingMethod().getID()),9);
					// Invoice type 6 selects cost center history rows of origin 1; any other type
					// selects origin 0.
					if (ih.getInvoiceType()==6)
						sc1.addCondition("origin",1,Integer.valueOf(1),9);
					else
						sc1.addCondition("origin",1,Integer.valueOf(0),9);
					createRENTInAdvanceCorrectionInvoiceLinesFromRQA(proxyPL,logProcessing,trans,sc1,invoiceHeader, plpc, ih, allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, false, standardStartDate);
				}
				if (
					(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==110 || 
					(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber()==40)) &&
					ih.getInvoiceFrequency().getID()==invoiceHeader.getInvoiceFrequency().getID()) {
					//create correctioninvoiceline for old cchid
					sc1.removeCondition("origin",1,Integer.valueOf(0),9);
					sc1.addCondition("origin",1,Integer.valueOf(2),9);
					// Falls back from origin 2 to origin 3 and then to origin 1, keeping the first
					// origin that returns any rows.
					ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(trans,sc1);
					java.util.Iterator it = allOldCCHID.iterator();
					if (!it.hasNext()){
						sc1.removeCondition("origin",1,Integer.valueOf(2),9);
						sc1.addCondition("origin",1,Integer.valueOf(3),9);
						allOldCCHID = pdCostCenterHistInvData.getCollection(trans,sc1);
						it = allOldCCHID.iterator();
					}
					if (!it.hasNext()){
						sc1.removeCondition("origin",1,Integer.valueOf(3),9);
						sc1.addCondition("origin",1,Integer.valueOf(1),9);
						allOldCCHID = pdCostCenterHistInvData.getCollection(trans,sc1);
						it = allOldCCHID.iterator();
					}
					Hashtable allCCHIDperDipHT = new Hashtable();
					while (it.hasNext()){
						CostCenterHistInvData oldCCHID = (CostCenterHistInvData)it.next();
						// Keyed by distribution point; when several rows share a point, the last
						// one read wins.
						allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
					}
					Date lastDayOfMonthPrevious = ABSUtil.getDatePlusDays(ih.getNextPeriodStartDate(),-1);
					Date firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();
					if (plantInvoiceFrequency.getCorrectionDate()!=null && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
						isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)<=0 
						&& ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
						if( isGAPCorrectionDate){
							if (ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)!=0)
							firstDayOfCorrectionPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
						}
					}
					// Compared without the null check above; a null correction date reaches
					// compareSQLDates here.
					isGAP = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfMonthPrevious) < 0;
					// Corrections run only when at least two days remain, since the first
					// correction day must fall before the previous month's last day.
					if  (isGAP &&
						ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious)<0) {
						if (ih.getCostCenterHistInvDataStatus()==2){
							showErrorMessage(proxyPL,logProcessing,res.getString("Customer1")+" "+invoiceHeader.getDebtor().getNumber()+" "+res.getString("msgNo_corrections1")+ih.getInvoiceNumber() +" "+res.getString("msgNo_corrections2"));
						} else {
							showDebugMessage(proxyPL, logProcessing, 3, "Create Corrections for current month of the previous invoice, process RQA between " + firstDayOfCorrectionPeriod + " and " + lastDayOfMonthPrevious);
							allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious);
							// Mode value 9 with the per-distribution-point history table creates
							// correction lines for the previous invoice's own month.
							createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod,
								firstDayOfCorrectionPeriod, lastDayOfMonthPrevious, allDipForCustAndPLPC, true, allCCHIDperDipHT, allInvoiceCorrectionTypesCodePerID, true, 9, false, isGAPCorrectionDate,
								standardStartDate);
						}
					}
				}
			}		
		} else {
			boolean isGAP = false;
			boolean isGAPCorrectionDate = false;
			Date firstDayOfGapPeriod = startDate;
			Date lastDayOfGapPeriod = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(),-1);
			Date standardStartDateForGap = null;
			if (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==110 ||
				(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
				invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber()==40)){
				// This correction date is used without a null or max-date check, unlike the check
				// below.
				if (ABSUtil.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate())<=0)
					firstDayOfGapPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				standardStartDateForGap = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(lastDayOfGapPeriod, -1);
			}
			
			if (plantInvoiceFrequency.getCorrectionDate()!=null && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate()) !=0){
				isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)<=0 &&
					ABSUtil.compareSQLDates(firstDayOfGapPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
				// When the correction date is the last gap day itself, the start is left unchanged
				// and the strict check below then decides whether a gap is made.
				if(isGAPCorrectionDate)
					if (ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)!=0)
					firstDayOfGapPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
			}
			// Strictly before, so a one-day period from firstDayOfGapPeriod to lastDayOfGapPeriod
			// creates no gap lines.
			isGAP = ABSUtil.compareSQLDates(firstDayOfGapPeriod, lastDayOfGapPeriod) < 0;
			if (isGAP) {
				showDebugMessage(proxyPL, logProcessing, 3, "There is a GAP period between " + firstDayOfGapPeriod + " and " + lastDayOfGapPeriod);
				allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod, lastDayOfGapPeriod);
				// Mode value 2 marks gap lines made when there is no previous invoice to correct;
				// the gap starts at the caller's startDate.
				createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod,
						firstDayOfGapPeriod, lastDayOfGapPeriod, allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 2, false, isGAPCorrectionDate, standardStartDateForGap==null?standardStartDate:standardStartDateForGap);
			}
		}
	}
}
