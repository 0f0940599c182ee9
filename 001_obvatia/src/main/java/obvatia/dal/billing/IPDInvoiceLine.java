package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persistence delegate for invoice lines. Every method takes the caller's Transaction, so reads
 * and writes join that unit of work and nothing here commits on its own.
 */
public interface IPDInvoiceLine extends IPersistenceDelegate<InvoiceLine>
{
	
	/**
	 * Returns the next line number on the header within minStartRange (inclusive) and maxStartRange
	 * (exclusive), one past the highest already used.
	 */
	int getMaxLineNumber(Transaction t, long invoiceHeaderId, int minStartRange, int maxStartRange) throws ServerArchipelException;

	InvoiceLineType getInvoiceLineTypeForInvoiceLine(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	double getSumOfInvoiceLineAmounts(Transaction t, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Writes only the amount column of one line, so any header totals derived from the lines must
	 * be recalculated separately.
	 */
	void updateAmount(Transaction t, long invoiceLineId, double amount) throws ServerArchipelException;

	void updateAmountForSpecialChargeInvoiceLine(Transaction t, InvoiceLineVarious invLine, SpecialCharge specialCharge) throws ServerArchipelException;

	/**
	 * Overloads differ only by quantity and an explicit price; the shorter forms pass fewer
	 * values, so the longer ones are the ones to change when the update rule changes.
	 */
	void updateAmountForSpecialChargeInvoiceLine(Transaction t, InvoiceLineVarious invLine, SpecialCharge specialCharge, int roundTotalAmntInvoice) throws ServerArchipelException;
	void updateAmountForSpecialChargeInvoiceLine(Transaction t, InvoiceLineVarious invLine, SpecialCharge specialCharge, int roundTotalAmntInvoice, 
		GenericSpecialChargePrice specialChargePrice) throws ServerArchipelException ;
	/**
	 * Looks up a special charge line by soil ticket number within one header; the ticket number is
	 * matched as given.
	 */
	InvoiceLineVarious getSpecialChargeInvoiceLine(Transaction t, String specialChargeCode, long invoiceHeaderId) throws ServerArchipelException;

	ArrayList getSoilCountInvLines(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * Header-id form of the query below; the criteria form lets callers narrow the lines that are
	 * summed.
	 */
	double getSumOfAmountsOrAdjustments(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * getSumOfAmountsOrAdjustments
	 * @param t
	 * @param sc
	 * @return
	 * @throws ServerArchipelException
	 * <br><i>Description</i>
	 * 1) Selects the sum of amounts or adjustments.
	 * <br><b>Pre</b>
	 * sc != null
	 * <br><b>Post</b>
	 */
	double getSumOfAmountsOrAdjustments(Transaction t, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Decides whether a minimum invoice amount line is needed, given the amount the new line would
	 * add and whether the run is a renewal.
	 */
	boolean shouldAddMinInvAmountLine(Transaction t, double potentialLineAmount, InvoiceLine invoiceLine, boolean isRenewal) 
		throws ServerArchipelException;

	/**
	 * Plus and minus forms give the line total with adjustments added or subtracted, so the two
	 * must stay consistent when either changes.
	 */
	double getSumOfInvoiceLinePlusAdjustments(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	double getSumOfInvoiceLineMinusAdjustments(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * Each overload adds one more flag to the one before it. A caller using a shorter form gets
	 * whatever the implementation chooses for the missing flags.
	 */
	ArrayList getCollection(Transaction t, SelectionCriteria sc, boolean loadAdjustments) throws ServerArchipelException;
	ArrayList getCollection(Transaction t, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode) 
		throws ServerArchipelException;
	ArrayList getCollection(Transaction t, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode, boolean loadInvoiceLineDetails) 
		throws ServerArchipelException;

	ArrayList getCollection(Transaction t, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode, 
		boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities) throws ServerArchipelException;
	ArrayList getCollection(Transaction t, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode, 
			boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities, boolean loadPlpcMinInfo) throws ServerArchipelException;

	/**
	 * Inserts cost center lines for the header; pair with deleteCostCenterInfo when regenerating,
	 * or the rows are stored twice.
	 */
	void createCostCenterInvoiceLines(Transaction t, long invoiceHeaderId, ArrayList costCenterInvoiceLines) throws ServerArchipelException;

	void createCostCenterReport(Transaction t, long invoiceHeaderId, ArrayList costCenterReports) throws ServerArchipelException;

	void createInvoiceLineAddition(Transaction t, long invoiceHeaderId, ArrayList invoiceLineAdditions) throws ServerArchipelException;

	ArrayList getCostCenterReports(Transaction t, long invoiceHeaderid) throws ServerArchipelException;

	ArrayList getInvoiceLinesAddition(Transaction t, long invoiceHeaderid) throws ServerArchipelException;

	ArrayList getCostCenterReportLines(Transaction t, long invoiceHeaderid) throws ServerArchipelException;

	/**
	 * Removes the cost center data for the whole header; the overload below limits the removal to
	 * one cost center.
	 */
	void deleteCostCenterInfo(Transaction t, long invoiceHeaderid) throws ServerArchipelException;

	void deleteCostCenterInfo(Transaction t, long invoiceHeaderid, long costCenterId) throws ServerArchipelException;

	CostCenter getCostCenter(Transaction t, long invoiceLineID) throws ServerArchipelException;

	/**
	 * Returns a long, the id of the tax line that was written, and takes the cost center id as a
	 * String, unlike the long ids used elsewhere.
	 */
	long updateAmountForTaxInvoiceLine(Transaction t, InvoiceLineVarious invLine, int invoiceLineSubTypeId, String taxGroupCode) 
		throws ServerArchipelException;
	long updateAmountForTaxInvoiceLine(Transaction t, InvoiceLineVarious invLine, int invoiceLineSubTypeId, String taxGroupCode, int roundTotalAmntInvoice) 
		throws ServerArchipelException;

	/**
	 * Returns the list of processed wearer inventories only when processLossInSettlement is true,
	 * otherwise null.
	 */
	ArrayList processPossibleLossInvoiceLine(Transaction t, long customerID, Date deliveryDate, int garmentInsurance, 
			int weeksWarnLossCharge, boolean processLossInSettlement) throws ServerArchipelException;

	/** 
	 * processLossInvoiceLine
	 * @param t
	 * @param customerID - customer id
	 * @param productID - product id
	 * @param sizeID - size definition id
	 * @param finMethID - finishing method id
	 * @param wearerEmploymentID - wearer employment id, 0 if none
	 * @param invoiceDate - invoice date
	 * @param billedQty - billed quantity plus adjusted billed quantity of the line
	 * @param subType - invoice line sub type
	 * @param relatedProduct - related product of the line
	 * @param referenceNumber - reference number (the wearer number), or null
	 * @param processLossInSettlement - process loss in settlement mode
	 * @param weeksLossChargePeriod - true if a weeks loss period applies
	 * @param isManualInvoice - true for a manual invoice
	 * @param invoiceLineID - invoice line id
	 * @return
	 * <br><b>Pre</b> 
	 * <br><b>Post </b>
	 * 1) Updates the amount collection of the specified invoice object.<br>
	 */
	ArrayList processLossInvoiceLine(Transaction t, long customerID, long productID, long sizeID, long finMethID, 
			long wearerEmploymentID, Date invoiceDate, double billedQty, long subType, int relatedProduct,  String referenceNumber,
			int processLossInSettlement, boolean weeksLossChargePeriod, boolean isManualInvoice, long invoiceLineID) throws ServerArchipelException;
	/**
	 * Flags b and getTurnoverGroupOnCustomerLevel are passed through as they stand. Each further overload adds tax groups,
	 * groups in change, the customer group type map and default customer groups, so new parameters
	 * belong on the longest form.
	 */
	void updateTurnoverGroupForInvoiceLine(Transaction t, InvoiceLine invoiceLine, ArrayList taxes, 
			boolean usCustomer, TurnoverGroup[] vatTurnoverGroups, Customer customer, Currency currency,  
			boolean b, boolean getTurnoverGroupOnCustomerLevel) throws ServerArchipelException ;
	void updateTurnoverGroupForInvoiceLine(Transaction t, InvoiceLine invoiceLine, ArrayList taxes, 
			boolean usCustomer, TurnoverGroup[] vatTurnoverGroups, Customer customer, Currency currency, boolean b, 
			boolean getTurnoverGroupOnCustomerLevel, boolean updateInvoiceLine) throws ServerArchipelException ;
	void updateTurnoverGroupForInvoiceLine(Transaction t, InvoiceLine invoiceLine, ArrayList taxes, 
			boolean usCustomer, TurnoverGroup[] vatTurnoverGroups, Customer customer, Currency currency, boolean b, 
			boolean getTurnoverGroupOnCustomerLevel, boolean updateInvoiceLine, ArrayList taxTurnoverGroups) throws ServerArchipelException ;
	void updateTurnoverGroupForInvoiceLine(Transaction t, InvoiceLine invoiceLine, ArrayList taxes, 
			boolean usCustomer, TurnoverGroup[] vatTurnoverGroups, Customer customer, Currency currency, boolean b, 
			boolean getTurnoverGroupOnCustomerLevel, boolean updateInvoiceLine, ArrayList taxTurnoverGroups, TurnoverGroup[] taxtGroups) throws ServerArchipelException ;
	void updateTurnoverGroupForInvoiceLine(Transaction t, InvoiceLine invoiceLine, ArrayList taxes, 
			boolean usCustomer, TurnoverGroup[] vatTurnoverGroups, Customer customer, Currency currency, boolean b, 
			boolean getTurnoverGroupOnCustomerLevel, boolean updateInvoiceLine, ArrayList taxTurnoverGroups, TurnoverGroup[] taxtGroups, 
			TurnoverGroup[] taxtGroupsInChange) throws ServerArchipelException ;
	
	void updateTurnoverGroupForInvoiceLine(Transaction t, InvoiceLine invoiceLine, ArrayList taxes, boolean usCustomer, 
			TurnoverGroup[] vatTurnoverGroups, Customer customer, Currency currency,  boolean b, boolean getTurnoverGroupOnCustomerLevel, boolean updateInvoiceLine, 
			ArrayList taxTurnoverGroups, TurnoverGroup[] taxtGroups, TurnoverGroup[] taxtGroupsInChange, HashMap custGInvLineTypeGroupIds)
		throws ServerArchipelException ;
	void updateTurnoverGroupForInvoiceLine(Transaction t, InvoiceLine invoiceLine, ArrayList taxes, boolean usCustomer, 
			TurnoverGroup[] vatTurnoverGroups, Customer customer, Currency currency,  boolean b, boolean getTurnoverGroupOnCustomerLevel, boolean updateInvoiceLine, 
			ArrayList taxTurnoverGroups, TurnoverGroup[] taxtGroups, TurnoverGroup[] taxtGroupsInChange, HashMap custGInvLineTypeGroupIds, 
			TurnoverGroup[] defaultCustomerTurnoverGroups) throws ServerArchipelException ;

	/**
	 * The two ignore flags let a caller skip filling the tax group or the turnover group.
	 */
	void fillCustomerTurnoverGroupForInvoiceLine(Transaction tr, InvoiceLine invLine, Customer customer, Currency currency, 
			boolean ignoreTaxGrp,  boolean ignoreTurnoverGrp) throws ServerArchipelException;

	ArrayList getInvoiceLineCodeAndDescription(Transaction t, int invoiceLineTypeId, long itemID, long plpcID, 
			long customerLanguageID, long plantLanguageID) throws ServerArchipelException;

	/**
	 * The first overload works by customer, product, size and finishing method over a date range,
	 * and extend selects lines with extend 'Y' or 'N'. The second works by year and week.
	 */
	int getBilledAmountRentGenerated(Transaction t, long delToCustomerID, long productID, long sizeDefinitionID, long finishingMethodID, 
			Date wearerStartDate, Date wearerEndDate, boolean extend) throws ServerArchipelException;
	int getBilledAmountRentGenerated(Transaction t, long customerId, long productID, long sizeDefinitionID, long finishingMethodID, int year, 
			  int newWeekCode) throws ServerArchipelException;

	ArrayList getSpecChargeCodes(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	/**  
	 * @post : 1) return a collection with the cost center invoice lines for the specified invoice header
	 * @pre : t not null
	 */
	ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * @pre	:	1)	invoiceheaderId > 0
	 */
	long getCostCenterIdFromCostCenterInvoiceLines(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * Differs from the three-argument form by the loadSpecialChargeInvLine flag; mind the argument
	 * order, since both are booleans.
	 */
	ArrayList getCollection(Transaction t, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine) 
		throws ServerArchipelException;

	/**
	 * getLinesForEDIFaktSeeburger
	 * @param t
	 * @param invoiceHeader
	 * @return
	 * @throws ServerArchipelException
	 * <br><i>Description</i>
	 * 1) Gets the collection of invoice lines from a tax invoice (Faktura) based on country of customer, in order to 
	 *    generate an EDI invoice specifically for Seeburger.
	 * <br><b>Pre</b>
	 * invoiceHeader != null
	 * <br><b>Post</b>
	 */
	ArrayList getLinesForEDIFaktSeeburger(Transaction t, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Single residual line for the Seeburger EDI export, used alongside the line list above.
	 */
	InvoiceLineProduct getResidualLineForEDIFaktSeeburger(Transaction t, InvoiceHeader invoiceHeader) 
		throws ServerArchipelException;

	ArrayList getResValueLinesForEDIFaktSeeburger(Transaction t, InvoiceHeader invoiceHeader, long Id) 
		throws ServerArchipelException;

	/**
	 * Tax percentage for a tax group that is valid within the given date range.
	 */
	double getTaxPercForEDIFaktSeeburger(Transaction t, long masterAccountID, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * getLinesForEDIFaktRipplinger
	 * @param t
	 * @param invoiceHeader
	 * @return
	 * @throws ServerArchipelException
	 * <br><i>Description</i>
	 * 1) Gets the collection of invoice lines from a tax invoice (Gutschrift) based on country of customer, in order to 
	 *    generate an EDI invoice specifically for Ripplinger.
	 * <br><b>Pre</b>
	 * invoiceHeader != null
	 * <br><b>Post</b>
	 */
	ArrayList getLinesForEDIFaktRipplinger(Transaction t, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * The string argument only marks whether the EU or US tax rule applies; it is not an amount.
	 */
	double getAmountForTax(Transaction t, long invoiceHeaderId, int taxType, String usedToCheckIfItIsForTaxEUUS) 
		throws ServerArchipelException;

	double getAmountForStatesForTaxUS(Transaction t, long invoiceHeaderId, int taxType, long taxGroupID, long countyStateId) 
		throws ServerArchipelException;

	/**
	 * Takes HTML content as input, unlike the US form, which works by state and county ids.
	 */
	double getAmountForStatesForTaxEU(Transaction t, long invoiceHeaderId, String taxGroupCode) throws ServerArchipelException;

	double getDeliveryQtyForSoilTicketLine(Transaction t, long soilTicketLineId) throws ServerArchipelException;

	/**
	 * True while any line for the special charge code is still unsettled.
	 */
	boolean hasUnSettledInvoiceLine(Transaction t, String specialChargeCode) throws ServerArchipelException;

	double getOverAmountForInvAmtDependentSpecialCharge(Transaction t, long invoiceHeaderId, String specialChargeCode) 
		throws ServerArchipelException;

	CostCenterInvoiceLine getCostCenterInvoiceLine(Transaction t, long invoiceHeaderId, long costCenterId) 
		throws ServerArchipelException;

	CostCenterReport getCostCenterReportLine(Transaction t, long invoiceHeaderId, long costCenterId) 
		throws ServerArchipelException;

	/**
	 * The two int codes narrow the rows summed; the shorter overload leaves them out.
	 */
	ArrayList getSumAmountAndQtyForTaxAndCostCenter(Transaction t, long invoiceHeaderId, String strtaxgroupcode, long costCenterId, 
			int int_Year, int int_Week) throws ServerArchipelException;

	ArrayList getSumAmountAndQtyForTaxAndCostCenter(Transaction t, long invoiceHeaderId, String strtaxgroupcode, long costCenterId)
		throws ServerArchipelException;

	ArrayList getLinesToRecordLostCustomer(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	ArrayList getLinesRotaformExport_NormalInvoice(Transaction t, long invoiceHeaderId, Language language) 
		throws ServerArchipelException;

	ArrayList getLinesRotaformExport_Additions(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	ArrayList getLinesRotaformExport_ConsInvoice(Transaction t, long invoiceHeaderId, Language language) 
		throws ServerArchipelException;

	ArrayList getLinesRotaformExport_ConsInvoiceLayout3(Transaction t, long invoiceHeaderId, Language language) 
		throws ServerArchipelException;

	ArrayList getAllLinesForConsolidatedVolvoExport(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	ArrayList getAllLinesForVolvoExport(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	ArrayList getAllTaxLinesForVolvoExport(Transaction t, long invoiceHeaderId) throws ServerArchipelException;

	long getInvoiceLineForLossCharge(Transaction t, long wiID) throws ServerArchipelException;

	/**
	 * Correction lines for the header; the export queries below are each tied to one output
	 * format, so keep their column sets stable.
	 */
	ArrayList getInvoiceLinesCorrection(Transaction t, InvoiceHeader invoiceHeader) throws ServerArchipelException;
	/**
	 * isLoss in the longer overload selects loss lines; the shorter form leaves that choice to the
	 * implementation.
	 */
	ArrayList getAllInvoiceLinesForStralforsExport(Transaction t, long invoiceHeaderId, long costcenter_id, boolean isFirstWeek, 
			int typeCodeBeforeRent, Language language, boolean isPofN) throws ServerArchipelException;
	ArrayList getAllInvoiceLinesForStralforsExport(Transaction t, long invoiceHeaderId, long costcenter_id, boolean isFirstWeek, 
			int typeCodeBeforeRent, Language language, boolean isPofN, boolean isLoss) throws ServerArchipelException;
	ArrayList getAllInvoiceLinesForStralforsExportCostReport(Transaction t, long invoiceHeaderId, long costcenter_id, Language language) 
			throws ServerArchipelException;

	ArrayList getCummulatedInvoiceLineInfo(Transaction t, long invoiceHeaderId, Date newInventoryDate) 
		throws ServerArchipelException;

	/**
	 * Lighter form of getCollection with no completion flags.
	 */
	ArrayList getCollectionSimple(Transaction t, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Overloads as for tax lines: qty is optional and the returned long is the line id.
	 */
	long updateAmountForStatesTaxInvoiceLine(Transaction t, InvoiceLineVarious invLine, 
			double amount) throws ServerArchipelException;
	long updateAmountForStatesTaxInvoiceLine(Transaction t, InvoiceLineVarious invLine, 
			double amount, int roundTotalAmntInvoice) throws ServerArchipelException ;
	/**
	 * createInvoiceLineDetail
	 * @param t
	 * @param invoiceLine
	 * @param invoiceLineDetails
	 * @throws ServerArchipelException
	 * <br><i>Description</i>
	 * 1) Creates the invoice line details of the specified invoice line.
	 * <br><b>Pre</b>
	 * t != null
	 * invoiceLine != null
	 * invoiceLineDetails != null
	 * <br><b>Post</b>
	 */
	void createInvoiceLineDetail(Transaction t, InvoiceLine invoiceLine, ArrayList invoiceLineDetails) 
		throws ServerArchipelException;
	
	/**
	 * returns the total amount of invoice line for the requested invoiceheaderId
	 * @param t
	 * @param invoiceHeaderId
	 * @return
	 * @throws ServerArchipelException
	 */
	double getTotalInvoiceAmount(Transaction t, long invoiceHeaderId) throws ServerArchipelException;
	/**
	 * True when the placement code change was already invoiced for image care in the week of the
	 * new inventory date.
	 */
	boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Transaction t, Date newInventoryDate, Date comprsionAdjProcDate, 
			long delToCustomerID, long productID, long sizeID, long finishingMethodID)
		throws ServerArchipelException;
	/**
	 * getFirstCostCenterInvLineForInvHeader
	 * @param t- current transaction
	 * @param invoiceHeader- invoice header
	 * <br><i>Description</i>
	 * 1) gets first costcenter from costcenter inv lines of the selected invoice header
	 * <br><b>Pre</b>
	 * <br><b>Post</b>
	 */
	CostCenter getFirstCostCenterInvLineForInvHeader(Transaction t, InvoiceHeader invoiceHeader) 
		throws ServerArchipelException;

	/**
	 * updateCostCenterInvLines
	 * @param t- current transaction
	 * @param invoiceHeaderId - invoice header id
	 * @param costCenterId - costcenter id of inv line
	 * <br><i>Description</i>
	 * 1) updates costcenter inv line for selected invoice header
	 * <br><b>Pre</b>
	 * <br><b>Post</b>
	 */
	void updateCostCenterInvLines (Transaction t, long invoiceHeaderId, long costCenterId) 
		throws ServerArchipelException;

	/**
	 * Reads the subtype description through the line id instead of the subtype id.
	 */
	String getInvoiceLineSubTypeDescription(Transaction t, long invoiceLineId) throws ServerArchipelException;
	
	/**
	 * updateCreditInvoiceLine
	 * @param t- current transaction
	 * @param invoiceLineId - id of product line which has been credited
	 * @param creditId - id of credit header
	 * <br><i>Description</i>
	 * 1) updates creditid inv line for selected invoice line
	 * <br><b>Pre</b>
	 * <br><b>Post</b>
	 */
	void updateCreditInvoiceLine (Transaction t, long invoiceLineId, long creditId) throws ServerArchipelException;

	/**
	 * getInvoiceLineProductForAdjustInSettlement
	 * @param t- current transaction
	 * @param invoiceLineId - id of product line which has been credited
	 * <br><b>Pre</b>
	 * <br><b>Post</b>
	 */
	InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(Transaction t, long invoiceLineId)
		throws ServerArchipelException;
	
	/**
	 * isInvoiceLineCredited
	 * @param t- current transaction
	 * @param invoiceLineId - id of the invoice line to check
	 * <br><b>Pre</b>
	 * <br><b>Post</b>
	 */
	boolean isInvoiceLineCredited(Transaction t, long invoiceLineId)
		throws ServerArchipelException;
	
	/**
	 * createCostReportExtraInfo
	 * @param t
	 * @param invoiceHeaderId
	 * @param costReportExtraInfos
	 * @throws ServerArchipelException
	 * <br><i>Description</i>
	 * 1) Creates all the data that need to be shown in one cost report overview line.<br>
	 * <br><b>Pre</b>
	 *  t != null<br>
	 *  costReportExtraInfos != null<br>
	 * <br><b>Post</b>
	 */
	void createCostReportExtraInfo(Transaction t, long invoiceHeaderId, ArrayList costReportExtraInfos) 
		throws ServerArchipelException;
	
	/**
	 * getCostReportExtraInfoLines
	 * @param tr
	 * @param invoiceHeaderId
	 * @return
	 * @throws ServerArchipelException
	 * <br><i>Description</i>
	 * 1) Gets all the data that need to be shown in one cost report overview line.<br>
	 * <br><b>Pre</b>
	 * <br><b>Post</b>
	 */
	ArrayList getCostReportExtraInfoLines(Transaction tr, long invoiceHeaderId) throws ServerArchipelException;
	
	/**
	 * The excess amount queries and update work on the same lines; the dummy getter returns one
	 * record by id.
	 */
	ArrayList getCollectionInvoiceLineExcessAmount(Transaction t, SelectionCriteria sc) throws ServerArchipelException;
	
	ArrayList getCollectionForClientRestExcessAmounts(Transaction t, SelectionCriteria sc) 
		throws ServerArchipelException;
	
	/**
	 * Replaces the excess amounts stored for the header with the given list.
	 */
	void updateInvoiceLineExcessAmount(Transaction t, ArrayList invoiceLines, long invoiceHeaderId) 
		throws ServerArchipelException;
	
	InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(Transaction t, long id) throws ServerArchipelException;

	/**
	 * Dates are passed as long values here, unlike the java.sql.Date parameters used elsewhere.
	 */
	ArrayList getWearerInventoriesToCreditLossChargeLine(Transaction t, long productID, long sizeID, 
			long wearerEmploymentID) throws ServerArchipelException;
	void createInvoiceLineClientRents(Transaction t, long invoiceHeaderId, ArrayList invoiceLineClientRents) 
		throws ServerArchipelException;
	void createInvoiceLineActivitiesPerProcBU(Transaction t, long invoiceHeaderId, ArrayList invoiceLineActivitiesPerProcBU) 
		throws ServerArchipelException;
	/**
	 * Takes a soil ledger id; not the same as getDeliveryQtyForSoilTicketLine, which returns a
	 * double by soil ticket line.
	 */
	int getDeliveredQtyForSoilTicketLine(Transaction t, long soilLedgerId) throws ServerArchipelException;
	/**
	 * Removes every adjustment on the header, not just one.
	 */
	void removeAllInvoiceLineAdjustments(Transaction t, long invoiceHeaderId) throws ServerArchipelException;
	/**
	 * lineNumber selects the auto replacement line within the invoice header, product, size
	 * and finishing method given.
	 */
	InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(Transaction t, long invoiceHeaderID, long productID,
			long sizeID, long fmID, int lineNumber) throws ServerArchipelException;

	/**
	 * extend selects whether lines with extend 'Y' or 'N' are counted.
	 */
	int getBilledAmountReplacementGenerated(Transaction t, long delToCustomerID, long productID, long sizeDefinitionID, 
			long finishingMethodID, int invoiceLineSubType, Date wearerStartDate, Date wearerEndDate, boolean extend) 
		throws ServerArchipelException;

	/**
	 * getLastInvoicedBillingDateForPLPC
	 * @param t
	 * @param delToCustomerID - delivery-to customer id
	 * @param productID - product id
	 * @param sizeDefinitionID - size definition id
	 * @param finishingMethodID - finishing method id
	 * @return
	 * @throws ServerArchipelException
	 * <br><i>Description</i>
	 *  1) Returns the last billing date that was succesfully invoiced for a combination of customer, product, size and finishing method<br>
	 *  <br><b>Pre</b>
	 * <br><b>Post</b>
	 */
	Date getLastInvoicedBillingDateForPLPC(Transaction t, long delToCustomerID, long productID, long sizeDefinitionID, long finishingMethodID) 
		throws ServerArchipelException;
	
	/**
	 * The three contract PO checks are split by customer, header and loss line.
	 */
	boolean existsInvoiceLineForContractPOCustomer(Transaction t, long contractPOId, long customerId) 
		throws ServerArchipelException;
	double getSumInvoiceLineAmountWithoutPO(Transaction t, long invoiceHeaderId) 
		throws ServerArchipelException;
	boolean existsInvoiceLineWithoutContractPO(Transaction t, long customerId, long currentInvoiceHeaderId) 
		throws ServerArchipelException;
	boolean hasSpecialChargeLinePercForLoss(Transaction t, long invoiceHeaderId) 
		throws ServerArchipelException;
	/**
	 * Maps an invoice line back to its wearer inventory id.
	 */
	long getWearerInventoryIdForInvoiceLine(Transaction t, long invoiceLineId) throws ServerArchipelException;

}
