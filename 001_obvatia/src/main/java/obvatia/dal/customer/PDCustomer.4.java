package obvatia.dal.customer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Binds a Customer onto a positional insert statement prepared by the caller. The parameter order
 * here must match that statement's column order one for one.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer{
	
	/**
	 * Takes the next CUSTOMER ID, binds every column, executes the insert, then saves the links
	 * and returns the new ID. The passed customer is changed along the way: its ID, own-debtor and
	 * own-master-account flags, currency and invoice frequency may all be filled in.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, Customer obj, long sysUserID) throws Exception
	{
		// Create The New Instance In The Database
		Customer customer = (Customer)obj;
		long id = 0;
		
		// Get New ID
		id = this.getTableNextID(conn, "CUSTOMER");

		// Set New ID
		stmt.setLong(1, id);
		// obj and customer are the same reference, so the new ID is seen by getID below and by the
		// caller after return.
		obj.setID(id);
		
		//Start To Insert The Fields
		stmt.setLong(1, customer.getID());
		stmt.setLong(2, customer.getNumber());
		stmt.setString(3, customer.getName());
		stmt.setString(4, customer.getPhoneNo());
		stmt.setString(5, customer.getLegalName());
		stmt.setString(6, customer.getFaxNo());
		stmt.setString(7, customer.getEMail());
		stmt.setDate(8, customer.getDateActive());
		stmt.setDate(9, customer.getDateInactive());
		// Booleans are stored as "Y"/"N" strings throughout.
		stmt.setString(10, customer.isActive()?"Y":"N");
		stmt.setString(11, customer.getRemark());
		stmt.setString(12, customer.getSicCode());
		stmt.setString(13, customer.getSearchName());
		stmt.setString(14, customer.getLegacyCustomerNumber());
		stmt.setString(15, customer.isOccupancyFromStockCount()?"Y":"N");
		long debtorID = -1;
		// An own debtor, or a debtor whose ID is 0 or -1, makes the column point at the customer's
		// own new ID. For example, a new ID of 5012 with debtor ID 0 sets the own-debtor flag on
		// the customer and stores 5012. The 1L is replaced by the check below. When the customer
		// is not its own debtor, getDebtor must be non-null.
		if(customer.isOwnDebtor())
		{
			debtorID = 1L;
		}
		else
		{
			debtorID = customer.getDebtor().getID();
			if(customer.getDebtor().getID() ==0 || customer.getDebtor().getID() == -1)
			{
				customer.setOwnDebtor(true);
			}
			
		}
		if (customer.isOwnDebtor()){
			debtorID =  customer.getID();
		}
		
		stmt.setLong(16, debtorID);
		stmt.setLong(17, customer.getDefaultBU().getID());
		// A customer that is its own master account, or has none, is flagged as own and gets its
		// own ID, e.g. 5012. Only a non-own customer with a set master account keeps that
		// account's ID. The 1L is replaced by the check below.
		long masterAccountID = -1;
		if(!customer.isOwnMasterAccount() && customer.getMasterAccount() != null)
			masterAccountID = customer.getMasterAccount().getID();
		else
		{
			masterAccountID = 1L;
			customer.setOwnMasterAccount(true);
		}
		if (customer.isOwnMasterAccount()){
			masterAccountID = customer.getID();
			
		}
		stmt.setLong(18, masterAccountID);
		stmt.setInt(19, customer.getUseMasterAccount());
		stmt.setLong(20, customer.getMarketSegment().getID());
		stmt.setLong(21, customer.getSalesArea().getID());
		
		// The default is written back onto the customer, so later reads see it. A customer without
		// a currency must have a country.
		if(customer.getCurrency() == null) //Default To The Country's Currency
			customer.setCurrency(customer.getCountry().getDefaultCurrency());
		
		stmt.setLong(22, customer.getCurrency().getID());
		stmt.setLong(23, customer.getCountry().getID());
		stmt.setLong(24, customer.getLanguage().getID());
		stmt.setLong(25, customer.getVisitAddress().getID());
		stmt.setLong(26, customer.getMailAddress().getID());
		stmt.setLong(27, customer.getCommunicationMethod().getID());
		stmt.setString(28, customer.isSoilCount()?"Y":"N");
		stmt.setLong(29, customer.getDeliveryNoteLayout().getID());
		// Optional references bind a typed SQL NULL. References bound without such a check, like
		// the default BU above, must be non-null or getID throws a NullPointerException.
		if(customer.getConsignmentNoteLayout() == null)
			stmt.setNull(30,Types.NUMERIC);
		else
			stmt.setLong(30, customer.getConsignmentNoteLayout().getID());
		stmt.setInt(31, customer.getConsignmentNoteLevel());
		stmt.setString(32, customer.isInternetOrdering()?"Y":"N");
		stmt.setString(33, customer.isImportOccupancyHHT()?"Y":"N");
		stmt.setInt(34, customer.getReturnLinen());
		stmt.setInt(35, customer.getReturnGarments());
		stmt.setString(36, customer.isCodeGarmentsUniquely() ? "Y" : "N");
		stmt.setShort(37, customer.getDaysNoPrepCharge());
		stmt.setInt(38,customer.getChargeRepairs());
		stmt.setInt(39, customer.getGarmentRentSpecification());
		stmt.setString(40, customer.isSwingSuitDelivery()?"Y":"N");
		stmt.setString(41, customer.isUsesGarmentDispenser()?"Y":"N");
		stmt.setString(42, customer.isLockerManagement()?"Y":"N");
		if(customer.getFirstDaysGrade() != null)
			stmt.setLong(43, customer.getFirstDaysGrade().getID());
		else
			stmt.setNull(43,Types.NUMERIC);
		
		stmt.setShort(44, customer.getDaysSpecialGrade());
		
		if(customer.getFirstIssueGrade() != null)
			stmt.setLong(45, customer.getFirstIssueGrade().getID());
		else
			stmt.setNull(45,Types.NUMERIC);
		
		if(customer.getQualityGrade() != null)
			stmt.setLong(46, customer.getQualityGrade().getID());
		else
			stmt.setNull(46,Types.NUMERIC);
		
		if(customer.getServiceTeam() != null)
			stmt.setLong(47, customer.getServiceTeam().getID());
		else
			stmt.setNull(47,Types.NUMERIC);
		
		stmt.setInt(48, customer.getStandardQtyDefinition());
		stmt.setString(49, customer.isCorrectShortages()?"Y":"N");
		stmt.setString(50, customer.isCorrectOverDeliveries()?"Y":"N");
		stmt.setLong(51, customer.getInvoiceLayout().getID());
		stmt.setInt(52, customer.getInvoiceCopies());
		stmt.setDouble(53, customer.getMinimumInvoiceAmount());
		stmt.setString(54, customer.isTaxable()?"Y":"N");
		
		//Add Some More Fields
		int index = 55;
		stmt.setInt(index++, customer.getPaymentMethod());
		stmt.setInt(index++, customer.getPaymentType());
		
		if (customer.getStates() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getStates().getID());
		
		if (customer.getCountyTaxAuthority() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCountyTaxAuthority().getID());
		
		
		
		if (customer.getCityTaxAuthority() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCityTaxAuthority().getID());
		
		// The creator is the user passed in. The creation time comes from the application server's
		// clock at bind time, not the database's.
		stmt.setLong(index++,sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		
		stmt.setString(index++, customer.getMarkingGarment());
		
		//Default Invoice Frequency When None Is Set
		if(customer.getInvoiceFrequency() == null)
			customer.setInvoiceFrequency(new InvoiceFrequency(100L));
		
		// The default frequency set above is kept on the customer object as well as in the row.
		stmt.setLong(index++,customer.getInvoiceFrequency().getID());
		
		if(customer.getCodeLabelLayout() == null)
			stmt.setNull(index,Types.NUMERIC);
		else
			stmt.setLong(index,customer.getCodeLabelLayout().getID());
		index++;
		
		if(customer.getNameLabelLayout() == null)
			stmt.setNull(index,Types.NUMERIC);
		else
			stmt.setLong(index,customer.getNameLabelLayout().getID());
		index++;
		
		stmt.setString(index++,(customer.isAllowPrepChargePerTemplate()?"Y":"N"));
		
		stmt.setInt(index++,customer.getEmblemSpecification());
		stmt.setString(index++,(customer.isAllowNegativeStockCount()?"Y":"N"));
		stmt.setInt(index++, customer.getOutScanSort());
		stmt.setString(index++,(customer.isChargeWashFirstIssue()?"Y":"N"));
		stmt.setString(index++,(customer.isAllowAutomaticSales()?"Y":"N"));
		stmt.setInt(index++, customer.getCustomerRelated());
		stmt.setString(index++,(customer.isChargeResidualValue()?"Y":"N"));
		stmt.setInt(index++, customer.getRentPeriod());
		stmt.setInt(index++, customer.getSplitInvoices());
		
		stmt.setString(index++, customer.getVatNumber());
		if(customer.getChain() != null)
			stmt.setLong(index,customer.getChain().getID());
		else
			stmt.setNull(index,Types.NUMERIC);
		index++;
		
		stmt.setLong(index++,(customer.getGarmentInsurance() ));
		if(customer.getInvoiceAddress() == null)
			stmt.setNull(index,Types.NUMERIC);
		else
			stmt.setLong(index,customer.getInvoiceAddress().getID());
		index++;
		
		stmt.setLong(index++, customer.getIlnNumber());
		
		stmt.setString(index++, customer.isUsesBundles() ? "Y" : "N");
		stmt.setString(index++, customer.getExtraname1());
		stmt.setString(index++, customer.getExtraname2());
		stmt.setInt(index++, customer.getScansOnDeliveryNote());
		stmt.setInt(index++, customer.getAssociationType());
		stmt.setString(index++, customer.isDirectInvDeliveries()?"Y":"N");
		stmt.setString(index++, customer.isDirectInvCleanWeights()?"Y":"N");
		stmt.setString(index++, customer.isDirectInvSoilWeights()?"Y":"N");
		stmt.setDouble(index++,customer.getDirectInvMinimumAmount());
		stmt.setString(index++, customer.isUseCoverPage() ? "Y" : "N");
		stmt.setString(index++, customer.isBulkDelivery()?"Y":"N");
		stmt.setInt(index++, customer.getOwnedContainer());
		stmt.setInt(index++, customer.getEdiMethod());
		stmt.setInt(index++, customer.getDelnoteForBulkputupItems());
		stmt.setInt(index++, customer.getInsurancePriceType());
		stmt.setString(index++, customer.isPasserByCustomer() ? "Y" : "N");
		
		if(customer.getMISTurnoverSegment() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getMISTurnoverSegment().getID());
		
		stmt.setString(index++, customer.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSignatureRequired() ? "Y" : "N");
		stmt.setString(index++, customer.isWeeklyMinInvAmount() ? "Y" : "N");
		stmt.setString(index++, customer.isOutscanconfirmwearerchng() ? "Y" : "N");
		stmt.setString(index++, customer.isFlatRatedTypeCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isInscanBasedForecast() ? "Y" : "N");
		stmt.setString(index++, customer.getLoadingProgram());
		stmt.setString(index++, customer.isDirectInvSalesNotes() ? "Y" : "N");
		stmt.setString(index++, customer.isDeliveryNoteWithPrices() ? "Y" : "N");
		stmt.setString(index++, customer.isAutoLoadPacking() ? "Y" : "N");
		stmt.setString(index++, customer.isChargePreCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeRestockingFee() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeStockCharge() ? "Y" : "N");
		
		if(customer.getPlantDepartment() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getPlantDepartment().getID());
		
		stmt.setString(index++, customer.isChargeLossCharge() ? "Y" : "N");
		
		if(customer.getNationalAccount() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getNationalAccount().getID());
		
		stmt.setString(index++, customer.isAlternateSorting() ? "Y" : "N");
		stmt.setString(index++, customer.isInheritMAPriceList() ? "Y" : "N");
		stmt.setString(index++, customer.isRestrictOnMAProducts() ? "Y" : "N");
		
		if(customer.getLostDate() != null)
			stmt.setDate(index++, (customer.getLostDate()));
		else
			stmt.setNull(index++, Types.DATE);
		
		stmt.setLong(index++, customer.getContractWeeksLeft());
		stmt.setDouble(index++, customer.getLostRevenueAmount());
		stmt.setInt(index++, customer.getChargeRepairCog());
		
		stmt.setString(index++, customer.isCompletnessCheckContainer() ? "Y" : "N");
		stmt.setInt(index++, customer.getAllocationMethod());
		stmt.setString(index++, customer.isCOGAllowedOnlyPLPC() ? "Y" : "N");
		stmt.setInt(index++, customer.getStandardsBasedOn());
		stmt.setString(index++, customer.getCocNumber());
		stmt.setString(index++, customer.getPnNumber());
		
		if(customer.getServiceEmployee() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getServiceEmployee().getID());
		
		if(customer.getCommonCustomer() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getCommonCustomer().getID());
		
		stmt.setString(index++, customer.isBonusAgreement()?"Y":"N");
		
		if(customer.getAcquisitionCode() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getAcquisitionCode().getID());
		
		if(customer.getCustomerRanking() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getCustomerRanking().getID());
		
		stmt.setLong(index++, customer.getTdcCode());
		stmt.setInt(index++, customer.getSendInvoiceTo());
		stmt.setString(index++, customer.isWearerGarmentsBudget() ? "Y" : "N");
		stmt.setTimestamp(index++, customer.getExportDateFin());
		stmt.setString(index++, customer.isAllowOtherContracts() ? "Y" : "N");
		stmt.setString(index++, customer.isAllowOtherPriceLists() ? "Y" : "N");
		stmt.setInt(index++, customer.getMasterAccountRelation());
		stmt.setString(index++, customer.getPriceConcernCode());
		stmt.setString(index++, customer.getInvoiceCouplingCode());
		stmt.setString(index++, customer.isSuppressPrintDelNote() ? "Y" : "N");
		stmt.setString(index++, customer.isSuppressPrintDelNoteBatch() ? "Y" : "N");
		stmt.setInt(index++, customer.getCustomerType());
		
		if(customer.getOrderingStockRoom() != null)
			stmt.setLong(index++, customer.getOrderingStockRoom().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		// Sold-to and bill-to codes are written only when the company short name matches the MAL
		// code, ignoring case. Otherwise two CHAR nulls still fill both positions so later
		// parameters stay aligned.
		if(CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()))
		{
			stmt.setString(index++, customer.getSoldToCustomer());
			stmt.setString(index++, customer.getBillToCustomer());
		}
		else
		{
			stmt.setNull(index++,Types.CHAR);
			stmt.setNull(index++,Types.CHAR);
		}
		
		stmt.setDouble(index++, customer.getMinInvoiceAmountToBeReached());
		stmt.setString(index++, customer.isSplitInvoicesPerActivity() ? "Y" : "N");
		stmt.setInt(index++, customer.getContractPeriod());
		stmt.setInt(index++, customer.getProlongationPeriod());
		stmt.setInt(index++, customer.getCancelAdvancePeriod());
		stmt.setString(index++, customer.getTaxExemptCode());
		stmt.setInt(index++, customer.getContractUsage());
		
		if(customer.getSalesEmployee1() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getSalesEmployee1().getID());
		
		if(customer.getSalesEmployee2() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getSalesEmployee2().getID());
		
		stmt.setInt(index++, customer.getVariableServices());
		stmt.setString(index++, customer.isExportDelNoteInfo() ? "Y" : "N");
		stmt.setString(index++, customer.getCsvFileSeparator());
		stmt.setString(index++, customer.isChargeServiceCosts() ? "Y" : "N");
		stmt.setString(index++, customer.getLabelColor());
		stmt.setString(index++, customer.getCrmCustomerNumber());
		stmt.setString(index++, customer.isPrintTaxOnAppendix() ? "Y" : "N");
		stmt.setString(index++, customer.isMinInvoicePerSplitGroup() ? "Y" : "N");
		
		if(customer.getInternalBU() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getInternalBU().getID());
		
		stmt.setInt(index++, customer.getPhasedDeliveryWO());
		stmt.setInt(index++, customer.getPhasedDeliverySalesNotes());
		stmt.setLong(index++, customer.getDefaultInvoiceBU().getID());
		
		if(customer.getConsignmentContactPerson() != null)
			stmt.setLong(index++, customer.getConsignmentContactPerson().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setString(index++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(index++, customer.getLinenOrderingMethod());
		stmt.setInt(index++, customer.getChargeLossForPoolItems());
		stmt.setString(index++, customer.isInOutscanConfirmDept() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvAllServices() ? "Y" : "N");
		
		// -999 Marks A Value That Is Not Set
		if(customer.getInternalCalcPercentageLog() == -999.0)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageLog());
		
		if(customer.getInternalCalcPercentageCog() == -999.0)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageCog());
			
		stmt.setByte(index++, customer.getPrintLoadOptimizerDocument());
		if(customer.getDeliveryTerm() != null)
			stmt.setLong(index++, customer.getDeliveryTerm().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setString(index++, customer.isInformPriceUpdate() ? "Y" : "N");
		stmt.setString(index++, customer.isAllowPartialInvoicing() ? "Y" : "N");
		stmt.setString(index++, customer.isCleanReturnFreeOfCharge() ? "Y" : "N");
		
		// The SIC code ID uses the same -999 marker for an unset value, here as a long.
		if(customer.getSicCodeId() == -999L)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getSicCodeId());
		
		if(customer.getMainOrderCutOffDate() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderCutOffDate());
			
		if(customer.getMainOrderExpectedDeliveryDate() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderExpectedDeliveryDate());
			
		stmt.setString(index++, customer.isRouteAssistantOnSiteSoilScan() ? "Y" : "N");
		
		stmt.setString(index++, customer.isTargetAccount() ? "Y" : "N");
		stmt.setInt(index++, customer.getMainCustomerType());
		
		if(customer.getSortCustomer() != null)
			stmt.setLong(index++, customer.getSortCustomer().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);

		stmt.setInt(index++, customer.getScrutinyExcludeCheckBags());
		stmt.setInt(index++, customer.getScrutinyExcludeCheckDV());
		stmt.setString(index++, customer.getCertificate());
		stmt.setDate(index++, customer.getCertifRecDate());
		stmt.setString(index++, customer.getEncryptedId());
		stmt.setString(index++, customer.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setInt(index++, customer.getGarmentBatchSorting());
		stmt.setString(index++, customer.isBoxDeliveryDocument() ? "Y" : "N");
		stmt.setByte(index++, customer.getAllowChargeReturnRent());
		stmt.setInt(index++, customer.getReturnRentWeeks());
		stmt.setByte(index++, customer.getAllowChargeMinRent());
		stmt.setInt(index++, customer.getMinRentWeeks());
		stmt.setInt(index++, customer.getChargeLossUniquePoolDays());
		
		if (customer.getLossGraceScheme() != null)
			stmt.setLong(index++, customer.getLossGraceScheme().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		stmt.setInt(index++, customer.getLossChargeTrigger());
		stmt.setInt(index++, customer.getCgpSortDefinition());
		stmt.setByte(index++, customer.getCgpSeal());
		stmt.setByte(index++, customer.getCgpContainer());
		stmt.setInt(index++, customer.getPreWashForGarments());
		stmt.setInt(index++, customer.getBonusPaidTo());
		// A bonus customer ID is stored only when bonus is paid to 4, and in that case
		// getBonusCustomer must be non-null.
		if (customer.getBonusPaidTo() == 4)
			stmt.setLong(index++, customer.getBonusCustomer().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		stmt.setString(index++, customer.isBonusPayable() ? "Y" : "N");
		stmt.setDouble(index++, customer.getBonus());
		stmt.setInt(index++, customer.getBonusInterval());
		stmt.setString(index++, customer.getBonusRemark());

		// Exactly one value must fill the related-customer position. This bind covers 4 and 5, and
		// the switch below covers 0 to 3. So getCustomerRelated must lie in 0 to 5, and 4 or 5
		// needs an other customer; otherwise nothing is bound here and every later parameter lands
		// one position early.
		if (customer.getOtherCustomer() != null && (customer.getCustomerRelated() == 4 
				|| customer.getCustomerRelated() == 5)) 
			stmt.setLong(index++, customer.getOtherCustomer().getID());
		
		// Case 1 points at the new row itself. Case 2 reads the debtor object rather than
		// debtorID, so getDebtor must be non-null here. Case 3 likewise needs a master account.
		switch (customer.getCustomerRelated()) {
		case 0:
			stmt.setNull(index++, Types.NUMERIC);
			break;
		case 1: // Is The Same As.
			stmt.setLong(index++, customer.getID());
			break;
		case 2:
			stmt.setLong(index++, customer.getDebtor().getID());
			break;
		case 3:
			stmt.setLong(index++, customer.getMasterAccount().getID());
			break;
		
		}
		
		if (customer.getSecondLanguage() != null)
			stmt.setLong(index++, customer.getSecondLanguage().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);

		stmt.setDate(index++, customer.getInsuranceStartDate());
		stmt.setInt(index++, customer.getInvWearerBreakdown());

		if (customer.getEdiInfo() != null)
			stmt.setLong(index++, customer.getEdiInfo().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);

		stmt.setString(index++, customer.getEdiValue1());
		stmt.setString(index++, customer.getEdiValue2());
		stmt.setString(index++, customer.getEdiValue3());
		stmt.setString(index++, customer.getEdiValue4());
		stmt.setString(index++, customer.isDepreciationLossCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isReceiveFromLaundryScan() ? "Y" : "N");
		stmt.setString(index++, customer.isSendToLaundryScan() ? "Y" : "N");
		stmt.setLong(index++, customer.getRepairSpecifOnInvoice());
		stmt.setInt(index++, customer.getPoRequired());
		stmt.setString(index++, customer.isShowReasonCodeOutscan() ? "Y" : "N");
		stmt.setString(index++, customer.isSuppressColDelNoteLinen() ? "Y" : "N");
		stmt.setInt(index++, customer.getAllowRecalcPlannedData());
		
		stmt.setDouble(index++, customer.getSalesOrderDisc());
		
		stmt.setInt(index++, customer.getChargeAmortizedUniqueItems());
		
		stmt.setInt(index++, customer.getSubcontractor());
		
		if(customer.getSubcontractPartner() != null)
			stmt.setLong(index++, customer.getSubcontractPartner().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setString(index++, customer.iscNTUsageReportToEmail()? "Y":"N");
		
		if(customer.getcNTUsageReportContactPerson() != null)
			stmt.setLong(index++, customer.getcNTUsageReportContactPerson().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setInt(index++, customer.getLinenReduceFactor());
		stmt.setDouble(index++, customer.getContractCoefficient());
		stmt.setString(index++, customer.isUseContractCoefficient()? "Y":"N");
		stmt.setString(index++, customer.isReturnSameContainer()? "Y":"N");
		stmt.setString(index++, customer.isOwnBatch()? "Y":"N");
		
		// Links are saved only after the customer row is inserted, on the same connection, so they
		// can refer to its ID.
		stmt.execute();

		//Save The Links With The Item
		createLink(conn,customer, sysUserID);
		return customer.getID();
	
	}
	
}
