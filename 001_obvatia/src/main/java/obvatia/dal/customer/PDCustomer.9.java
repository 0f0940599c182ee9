package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("squid:S1192")
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	private IPDCurrency pdCurrency;

	@Override
	
	public int readDataIntoObject(ResultSet rs, Customer object, int index, boolean loadAll) throws SQLException {
		Customer o = object;
		o.setNumber(rs.getLong(index++));
		o.setName(rs.getString(index++));
		o.setPhoneNo(rs.getString(index++));
		o.setLegalName(rs.getString(index++));
		o.setFaxNo(rs.getString(index++));
		o.setEMail(rs.getString(index++));
		o.setDateActive(rs.getDate(index++));
		o.setDateInactive(rs.getDate(index++));
		// This column must be non-null; a null raises NullPointerException here. The
		// "Y".equals(...) reads elsewhere treat null as false instead.
		o.setActive(rs.getString(index++).equals("Y"));
		o.setRemark(rs.getString(index++));
		o.setSicCode(rs.getString(index++));
		o.setSearchName(rs.getString(index++));
		o.setLegacyCustomerNumber(rs.getString(index++));
		o.setOccupancyFromStockCount(rs.getString(index++).equals("Y"));
		o.setDebtor(new Debtor(rs.getLong(index++)));
		o.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
		o.setMasterAccount(new MasterAccount(rs.getLong(index++)));
		o.setUseMasterAccount(rs.getInt(index++));
		o.setMarketSegment(new MarketSegment(rs.getLong(index++)));
		o.setSalesArea(new SalesArea(rs.getLong(index++)));

		// The currency is loaded fully for every row. A load failure is only logged, and the
		// customer still gets a Currency holding just the id, so one bad currency does not stop
		// the row from being read.
		Currency currency = new Currency(rs.getLong(index++));
		try {
			pdCurrency.load(currency);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Could not load currency, error is " + ex.getMessage());
		}
		o.setCurrency(currency);
		
		o.setCountry(new Country(rs.getLong(index++)));
		o.setLanguage(new Language(rs.getLong(index++)));
		o.setVisitAddress(new Address(rs.getLong(index++)));
		o.setMailAddress(new Address(rs.getLong(index++)));
		o.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
		o.setSoilCount(rs.getString(index++).equals("Y"));
		o.setDeliveryNoteLayout(new FormLayout(rs.getLong(index++)));

		// getLong returns 0 for SQL NULL, so wasNull, called right after the getter, is what
		// separates "no layout" from id 0. The same pattern is used for each optional reference
		// below.
		long id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setConsignmentNoteLayout(null);
		} else {
			o.setConsignmentNoteLayout(new FormLayout(id));
		}

		o.setConsignmentNoteLevel(rs.getInt(index++));
		o.setInternetOrdering(rs.getString(index++).equals("Y"));
		o.setImportOccupancyHHT(rs.getString(index++).equals("Y"));
		o.setReturnLinen(rs.getInt(index++));
		o.setReturnGarments(rs.getInt(index++));
		o.setCodeGarmentsUniquely(rs.getString(index++).equals("Y"));
		o.setDaysNoPrepCharge(rs.getShort(index++));
		o.setChargeRepairs(rs.getInt(index++));
		o.setGarmentRentSpecification(rs.getInt(index++));
		o.setSwingSuitDelivery("Y".equals(rs.getString(index++)));
		o.setUsesGarmentDispenser("Y".equals(rs.getString(index++)));
		o.setLockerManagement("Y".equals(rs.getString(index++)));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setFirstDaysGrade(null);
		} else {
			o.setFirstDaysGrade(new QualityGrade(id));
		}

		o.setDaysSpecialGrade(rs.getShort(index++));
		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setFirstIssueGrade(null);
		} else {
			o.setFirstIssueGrade(new QualityGrade(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setQualityGrade(null);
		} else {
			o.setQualityGrade(new QualityGrade(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setServiceTeam(null);
		} else {
			o.setServiceTeam(new ServiceTeam(id));
		}

		o.setStandardQtyDefinition(rs.getInt(index++));
		o.setCorrectShortages(rs.getString(index++).equals("Y"));
		o.setCorrectOverDeliveries(rs.getString(index++).equals("Y"));
		o.setInvoiceLayout(new FormLayout(rs.getLong(index++)));
		o.setInvoiceCopies(rs.getInt(index++));
		o.setMinimumInvoiceAmount(rs.getDouble(index++));
		o.setTaxable(rs.getString(index++).equals("Y"));
		o.setPaymentMethod(rs.getInt(index++));
		o.setPaymentType(rs.getInt(index++));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setStates(null);
		} else {
			o.setStates(new States(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setCountyTaxAuthority(null);
		} else {
			o.setCountyTaxAuthority(new CityCounty(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setCityTaxAuthority(null);
		} else {
			o.setCityTaxAuthority(new CityCounty(id));
		}

		o.setMarkingGarment(rs.getString(index++));
		o.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setCodeLabelLayout(null);
		} else {
			o.setCodeLabelLayout(new LabelLayout(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setNameLabelLayout(null);
		} else {
			o.setNameLabelLayout(new LabelLayout(id));
		}

		o.setAllowPrepChargePerTemplate(rs.getString(index++).equals("Y"));
		o.setEmblemSpecification(rs.getInt(index++));
		o.setAllowNegativeStockCount(rs.getString(index++).equals("Y"));
		o.setOutScanSort(rs.getInt(index++));
		o.setChargeWashFirstIssue(rs.getString(index++).equals("Y"));
		o.setAllowAutomaticSales(rs.getString(index++).equals("Y"));
		o.setCustomerRelated(rs.getInt(index++));
		o.setChargeResidualValue(rs.getString(index++).equals("Y"));
		o.setRentPeriod(rs.getInt(index++));
		o.setSplitInvoices(rs.getInt(index++));
		o.setVatNumber(rs.getString(index++));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setChain(null);
		} else {
			o.setChain(new Chain(id));
		}
		
		o.setSystemUserID(rs.getLong(index++));
		o.setTimestamp(rs.getTimestamp(index++));
		o.setGarmentInsurance(rs.getInt(index++));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setInvoiceAddress(null);
		} else {
			o.setInvoiceAddress(new Address(id));
		}

		o.setIlnNumber(rs.getLong(index++));
		o.setUsesBundles(rs.getString(index++).equals("Y"));
		// Keeps the value as loaded, so a later change to usesBundles can be compared against it.
		o.setPreviousUsesBundles(o.isUsesBundles());
		o.setExtraname1(rs.getString(index++));
		o.setExtraname2(rs.getString(index++));
		o.setScansOnDeliveryNote(rs.getInt(index++));
		o.setAssociationType(rs.getInt(index++));
		o.setDirectInvDeliveries(rs.getString(index++).equals("Y"));
		o.setDirectInvCleanWeights(rs.getString(index++).equals("Y"));
		o.setDirectInvSoilWeights(rs.getString(index++).equals("Y"));
		o.setDirectInvMinimumAmount(rs.getDouble(index++));
		o.setUseCoverPage(rs.getString(index++).equals("Y"));
		o.setBulkDelivery(rs.getString(index++).equals("Y"));
		o.setOwnedContainer(rs.getInt(index++));
		o.setEdiMethod(rs.getInt(index++));
		o.setDelnoteForBulkputupItems(rs.getInt(index++));
		o.setInsurancePriceType(rs.getInt(index++));
		o.setPasserByCustomer(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setMISTurnoverSegment(null);
		} else {
			o.setMISTurnoverSegment(new MISTurnoverSegment(id));
		}

		o.setDepositStockAllowed(rs.getString(index++).equals("Y"));
		o.setSeasonAutoflagAllowed(rs.getString(index++).equals("Y"));
		o.setSignatureRequired(rs.getString(index++).equals("Y"));
		o.setWeeklyMinInvAmount(rs.getString(index++).equals("Y"));
		o.setOutscanconfirmwearerchng(rs.getString(index++).equals("Y"));
		o.setFlatRatedTypeCharge(rs.getString(index++).equals("Y"));
		o.setInscanBasedForecast(rs.getString(index++).equals("Y"));
		o.setLoadingProgram(rs.getString(index++));
		o.setDirectInvSalesNotes(rs.getString(index++).equals("Y"));
		o.setDeliveryNoteWithPrices(rs.getString(index++).equals("Y"));
		o.setAutoLoadPacking(rs.getString(index++).equals("Y"));
		o.setChargePreCharge(rs.getString(index++).equals("Y"));
		o.setChargeRestockingFee(rs.getString(index++).equals("Y"));
		o.setChargeStockCharge(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setPlantDepartment(null);
		else
			o.setPlantDepartment(new PlantDepartment(id));

		o.setChargeLossCharge(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setNationalAccount(null);
		else
			o.setNationalAccount(new NationalAccount(id));

		o.setAlternateSorting(rs.getString(index++).equals("Y"));
		o.setInheritMaPriceList(rs.getString(index++).equals("Y"));
		o.setRestrictOnMAProducts(rs.getString(index++).equals("Y"));

		Date date = rs.getDate(index++);
		o.setLostDate(rs.wasNull() ? null : date);

		o.setContractWeeksLeft(rs.getLong(index++));
		o.setLostRevenueAmount(rs.getDouble(index++));
		o.setChargeRepairCog(rs.getInt(index++));
		o.setCompletnessCheckContainer(rs.getString(index++).equals("Y"));
		o.setAllocationMethod(rs.getInt(index++));
		o.setCOGAllowedOnlyPLPC(rs.getString(index++).equals("Y"));
		o.setStandardsBasedOn(rs.getInt(index++));
		// Both flags compare this customer's ID with the ids read into the master account and
		// debtor objects above, so they must stay after those reads.
		o.setOwnMasterAccount(o.getID() == o.getMasterAccount().getID());
		o.setOwnDebtor(o.getID() == o.getDebtor().getID());
		o.setCocNumber(rs.getString(index++));
		o.setPnNumber(rs.getString(index++));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setServiceEmployee(null);
		else
			o.setServiceEmployee(new Employee(id));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setCommonCustomer(null);
		else
			o.setCommonCustomer(new Customer(id));

		o.setBonusAgreement(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setAcquisitionCode(null);
		else
			o.setAcquisitionCode(new AcquisitionCode(id));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setCustomerRanking(null);
		else
			o.setCustomerRanking(new CustomerRanking(id));

		o.setTdcCode(rs.getLong(index++));
		o.setSendInvoiceTo(rs.getInt(index++));
		o.setWearerGarmentsBudget(rs.getString(index++).equals("Y"));
		o.setExportDateFin(rs.getTimestamp(index++));
		o.setAllowOtherContracts(rs.getString(index++).equals("Y"));
		o.setAllowOtherPriceLists(rs.getString(index++).equals("Y"));
		o.setMasterAccountRelation(rs.getInt(index++));
		o.setCrmCustomerNumber(rs.getString(index++));
		o.setPrintTaxOnAppendix(rs.getString(index++).equals("Y"));
		long internalBuId = rs.getLong(index++);
		if (!rs.wasNull())
			o.setInternalBU(new BusinessUnit(internalBuId));
		else
			o.setInternalBU(null);
		
		// There is no else branch. On NULL, the consignment contact person is left as the object
		// already held it, not cleared.
		long consignmentContactPersonID = rs.getLong(index++);
		if (!rs.wasNull())
			o.setConsignmentContactPerson(new ContactPerson(consignmentContactPersonID));
		
		o.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
		o.setLinenOrderingMethod(rs.getInt(index++));
		o.setChargeLossForPoolItems(rs.getInt(index++));
		
		// SQL NULL is stored as -999.0 so that "not set" stays distinct from a real 0 percentage.
		double intCalc = rs.getDouble(index++);
		if (rs.wasNull()) {
			o.setInternalCalcPercentageLog(-999.0);
		} else
			o.setInternalCalcPercentageLog(intCalc);
		
		// Same -999.0 marker for NULL as above.
		intCalc = rs.getDouble(index++);
		if (rs.wasNull()) {
			o.setInternalCalcPercentageCog(-999.0);
		} else
			o.setInternalCalcPercentageCog(intCalc);
		
		o.setPrintLoadOptimizerDocument(rs.getByte(index++));
		long deliveryTermID = rs.getLong(index++);
		// On NULL, the delivery term is left unchanged rather than set to null.
		if (!rs.wasNull()) {
			o.setDeliveryTerm(new DeliveryTerm(deliveryTermID));
		}

		o.setInformPriceUpdate("Y".equals(rs.getString(index++)));
		o.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
		o.setCleanReturnFreeOfCharge("Y".equals(rs.getString(index++)));
		o.setScrutinyExcludeCheckBags(rs.getInt(index++));
		o.setScrutinyExcludeCheckDV(rs.getInt(index++));
		o.setNotChargeOutstandingLoans("Y".equals(rs.getString(index++)));
		o.setInsuranceStartDate(rs.getDate(index++));
		o.setInvWearerBreakdown(rs.getInt(index++));
		o.setSalesOrderDisc(rs.getDouble(index++));

		// CNT usage report email
		o.setcNTUsageReportToEmail("Y".equals(rs.getString(index++)));

		// This tests for a positive id instead of calling wasNull. NULL (read as 0), 0 and
		// negative ids all leave the contact person unchanged.
		long contactPersonId = rs.getLong(index++);
		if (contactPersonId > 0) {
			ContactPerson contactperson = new ContactPerson(contactPersonId);
			o.setcNTUsageReportContactPerson(contactperson);
		}

		// These four columns exist only in the loadAll query. They are written onto the
		// MasterAccount object created from the master account id above.
		if (loadAll) {
			o.getMasterAccount().setAllowOtherContracts("Y".equals(rs.getString(index++)));
			o.getMasterAccount().setAllowOtherPriceLists("Y".equals(rs.getString(index++)));
			o.getMasterAccount().setMasterAccountRelation(rs.getInt(index++));
			o.getMasterAccount().setAssociationType(rs.getInt(index++));
		}

		o.setPriceConcernCode(rs.getString(index++));
		o.setInvoiceCouplingCode(rs.getString(index++));
		o.setSuppressPrintDelNote(rs.getString(index++).equals("Y"));
		o.setSuppressPrintDelNoteBatch(rs.getString(index++).equals("Y"));
		o.setCustomerType(rs.getInt(index++));

		long orderingStockRoomId = rs.getLong(index++);
		if (!rs.wasNull()) {
			o.setOrderingStockRoom(new StockRoom(orderingStockRoomId));
		} else {
			o.setOrderingStockRoom(null);
		}
		
		// The two sold-to and bill-to columns are always in the row. For other companies they are
		// skipped by advancing index by 2, so the columns after them keep their positions.
		if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
			o.setSoldToCustomer(rs.getString(index++));
			o.setBillToCustomer(rs.getString(index++));
		} else {
			// Must stay equal to the number of columns read in the branch above.
			index += 2;
		}

		o.setMinInvoiceAmountToBeReached(rs.getDouble(index++));
		// equalsIgnoreCase also accepts "y". A null value raises NullPointerException.
		o.setSplitInvoicesPerActivity(rs.getString(index++).equalsIgnoreCase("Y"));
		o.setContractPeriod(rs.getInt(index++));
		o.setProlongationPeriod(rs.getInt(index++));
		o.setCancelAdvancePeriod(rs.getInt(index++));

		// Five more columns that exist only in the loadAll query.
		if (loadAll) {
			o.setTaxExemptCode(rs.getString(index++));
			o.setContractUsage(rs.getInt(index++));
			long employeeId = rs.getLong(index++);
			if (!rs.wasNull())
				o.setSalesEmployee1(new Employee(employeeId));
			else
				o.setSalesEmployee1(null);

			employeeId = rs.getLong(index++);
			if (!rs.wasNull())
				o.setSalesEmployee2(new Employee(employeeId));
			else
				o.setSalesEmployee2(null);

			o.setVariableServices(rs.getInt(index++));
		}

		// equalsIgnoreCase accepts "Y" or "y", and null counts as false.
		o.setExportDelNoteInfo("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setCsvFileSeparator(rs.getString(index++));
		o.setChargeServiceCosts("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setLabelColor(rs.getString(index++));
		o.setMinInvoicePerSplitGroup("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setPhasedDeliveryWO(rs.getInt(index++));
		o.setPhasedDeliverySalesNotes(rs.getInt(index++));
		// Always creates a BusinessUnit; a NULL id gives id 0.
		o.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(index++)));
		o.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setMainOrderCutOffDate(rs.getDate(index++));
		o.setMainOrderExpectedDeliveryDate(rs.getDate(index++));
		o.setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(index++)));
		o.setTargetAccount("Y".equals(rs.getString(index++)));
		o.setMainCustomerType(rs.getInt(index++));
		
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			o.setSortCustomer( new Customer(id) );
		} else {
			o.setSortCustomer(null);
		}
		
		o.setCertificate(rs.getString(index++));
		o.setCertifRecDate(rs.getDate(index++));
		o.setEncryptedId(rs.getString(index++));
		o.setGarmentBatchSorting(rs.getInt(index++));
		o.setBoxDeliveryDocument("Y".equals(rs.getString(index++)));		
		o.setAllowChargeReturnRent(rs.getByte(index++));
		o.setReturnRentWeeks(rs.getInt(index++));
		o.setAllowChargeMinRent(rs.getByte(index++));
		o.setMinRentWeeks(rs.getInt(index++));
		o.setChargeLossUniquePoolDays(rs.getInt(index++));
		
		long lossGraceSchemeId = rs.getLong(index++);
		if (!rs.wasNull()) {
			o.setLossGraceScheme(new LossGraceScheme(lossGraceSchemeId));
		} else {
			o.setLossGraceScheme(null);
		}
		
		int lossChargeTrigger = rs.getInt(index++);
		o.setLossChargeTrigger(lossChargeTrigger);
		o.setCgpSortDefinition(rs.getInt(index++));
		o.setCgpSeal(rs.getByte(index++));
		o.setCgpContainer(rs.getByte(index++));
		o.setPreWashForGarments(rs.getInt(index++));
		
		o.setBonusPaidTo(rs.getInt(index++));
		// No NULL check here: a NULL id gives a Customer with id 0 rather than null. The same
		// applies to the other customer below.
		o.setBonusCustomer(new Customer(rs.getLong(index++)));
		o.setBonusPayable("Y".equals(rs.getString(index++)));
		o.setBonus(rs.getDouble(index++));
		o.setBonusInterval(rs.getInt(index++));
		o.setBonusRemark(rs.getString(index++));
		o.setOtherCustomer(new Customer(rs.getLong(index++)));
		
		long secondLanguageId = rs.getLong(index++);
		// On NULL, the second language is left unchanged.
		if (!rs.wasNull()) {
			o.setSecondLanguage(new Language(secondLanguageId));
		}
		
		// The column is always consumed to keep positions aligned. EDI info is set only when
		// hasEDIFaktUS() holds and the id is positive; otherwise it is cleared.
		long ediInfoID = rs.getLong(index++);
		if (this.hasEDIFaktUS() && ediInfoID > 0) {
			o.setEdiInfo(new EDIInfo(ediInfoID));	
		} else {
			o.setEdiInfo(null);
		}
		
		o.setEdiValue1(rs.getString(index++));
		o.setEdiValue2(rs.getString(index++));
		o.setEdiValue3(rs.getString(index++));
		o.setEdiValue4(rs.getString(index++));
		o.setDepreciationLossCharge("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setReceiveFromLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setSendToLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setRepairSpecifOnInvoice(rs.getInt(index++));
		o.setPoRequired(rs.getInt(index++));
		o.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setSuppressColDelNoteLinen("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setAllowRecalcPlannedData(rs.getInt(index++));
		o.setChargeAmortizedUniqueItems(rs.getInt(index++));
		o.setSubcontractor(rs.getInt(index++));	
		
		// The column is always read. A partner is set only when hasContractPO() holds and the id
		// is positive.
		long competitorID = rs.getLong(index++);
		if (this.hasContractPO() && competitorID > 0) {
			o.setSubcontractPartner(new Competitor(competitorID));
		} else {
			o.setSubcontractPartner(null);
		}	
		
		o.setLinenReduceFactor(rs.getInt(index++));
		o.setContractCoefficient(rs.getDouble(index++));
		o.setUseContractCoefficient("Y".equals(rs.getString(index++)));
		
		o.setReturnSameContainer("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setOwnBatch("Y".equalsIgnoreCase(rs.getString(index++)));

		// Callers continue reading any further columns of the same row from this index.
		return index;
	}

}
