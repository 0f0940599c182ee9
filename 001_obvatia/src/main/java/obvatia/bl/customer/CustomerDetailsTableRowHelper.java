package obvatia.bl.customer;

/**
 * The columns of the customer table: each getter gives the index of its column in the row
 * (index 0 is the key of the customer), which is also its place in the column mask of the
 * selection criteria. The indexes follow the order in which the select list binds the
 * language of its description columns.
 */
public class CustomerDetailsTableRowHelper
{
	private final boolean forDashboard;

	public CustomerDetailsTableRowHelper()
	{
		this(false);
	}

	public CustomerDetailsTableRowHelper(boolean forDashboard)
	{
		this.forDashboard = forDashboard;
	}

	/**
	 * The dashboard shows the customers without the joins that only the switchboard needs.
	 */
	public boolean isForDashboard()
	{
		return forDashboard;
	}

	public int getIdxIlnNumber()
	{
		return 1;
	}

	public int getIdxPaymentType()
	{
		return 2;
	}

	public int getIdxSalesEmplNumber1()
	{
		return 3;
	}

	public int getIdxSalesEmplNumber2()
	{
		return 4;
	}

	public int getIdxSalesEmplName1()
	{
		return 5;
	}

	public int getIdxSalesEmplName2()
	{
		return 6;
	}

	public int getIdxEdiInfoCode()
	{
		return 7;
	}

	public int getIdxSubcontractPartnerCode()
	{
		return 8;
	}

	public int getIdxSubcontractPartnerName()
	{
		return 9;
	}

	public int getIdxTimestamp()
	{
		return 10;
	}

	public int getIdxTransportArticleDesc()
	{
		return 11;
	}

	public int getIdxDeliveryTermDesc()
	{
		return 12;
	}

	public int getIdxInvoiceFrequencyDesc()
	{
		return 13;
	}

	public int getIdxDeliverySchemeDesc()
	{
		return 14;
	}

	public int getIdxLossChargeGraceSchemeDescription()
	{
		return 15;
	}

	public int getIdxConsignmentNoteLayoutCode()
	{
		return 16;
	}

	public int getIdxConsignmentNoteLevel()
	{
		return 17;
	}

	public int getIdxInternetOrdering()
	{
		return 18;
	}

	public int getIdxImportOccupancyHHT()
	{
		return 19;
	}

	public int getIdxReturnLinen()
	{
		return 20;
	}

	public int getIdxReturnGarments()
	{
		return 21;
	}

	public int getIdxCodeGarmentsUniquely()
	{
		return 22;
	}

	public int getIdxSystemUserID()
	{
		return 23;
	}

	public int getIdxSwingSuitDelivery()
	{
		return 24;
	}

	public int getIdxPrintLoadOptimizerDocument()
	{
		return 25;
	}

	public int getIdxGarmentRentSpecification()
	{
		return 26;
	}

	public int getIdxChargeRepairs()
	{
		return 27;
	}

	public int getIdxDaysNoPrepCharge()
	{
		return 28;
	}

	public int getIdxDaysSpecialGrade()
	{
		return 29;
	}

	public int getIdxFirstDaysGradeCode()
	{
		return 30;
	}

	public int getIdxFirstIssueGradeCode()
	{
		return 31;
	}

	public int getIdxQualityGradeCode()
	{
		return 32;
	}

	public int getIdxServiceTeamCode()
	{
		return 33;
	}

	public int getIdxCorrectOverDeliveries()
	{
		return 34;
	}

	public int getIdxInvoiceLayoutCode()
	{
		return 35;
	}

	public int getIdxInvoiceCopies()
	{
		return 36;
	}

	public int getIdxMinimumInvoiceAmount()
	{
		return 37;
	}

	public int getIdxTaxable()
	{
		return 38;
	}

	public int getIdxPaymentMethod()
	{
		return 39;
	}

	public int getIdxStatesName()
	{
		return 40;
	}

	public int getIdxCountyTaxAuthorityName()
	{
		return 41;
	}

	public int getIdxCityTaxAuthorityName()
	{
		return 42;
	}

	public int getIdxMarkingGarment()
	{
		return 43;
	}

	public int getIdxInvoiceFrequencyId()
	{
		return 44;
	}

	public int getIdxCodeLabelLayoutDescription()
	{
		return 45;
	}

	public int getIdxNameLabelLayoutDescription()
	{
		return 46;
	}

	public int getIdxAllowPrepChargePerTemplate()
	{
		return 47;
	}

	public int getIdxEmblemSpecification()
	{
		return 48;
	}

	public int getIdxAllowNegativeStockCount()
	{
		return 49;
	}

	public int getIdxOutScanSort()
	{
		return 50;
	}

	public int getIdxChargeWashFirstIssue()
	{
		return 51;
	}

	public int getIdxAllowAutomaticSales()
	{
		return 52;
	}

	public int getIdxCustomerRelated()
	{
		return 53;
	}

	public int getIdxChargeResidualValue()
	{
		return 54;
	}

	public int getIdxCustomersPerCluster()
	{
		return 55;
	}

	public int getIdxRentPeriod()
	{
		return 56;
	}

	public int getIdxSplitInvoices()
	{
		return 57;
	}

	public int getIdxVatNumber()
	{
		return 58;
	}

	public int getIdxChainCode()
	{
		return 59;
	}

	public int getIdxChainName()
	{
		return 60;
	}

	public int getIdxGarmentInsurance()
	{
		return 61;
	}

	public int getIdxUsesBundles()
	{
		return 62;
	}

	public int getIdxExtraname1()
	{
		return 63;
	}

	public int getIdxExtraname2()
	{
		return 64;
	}

	public int getIdxScansOnDeliveryNote()
	{
		return 65;
	}

	public int getIdxAssociationType()
	{
		return 66;
	}

	public int getIdxDirectInvDeliveries()
	{
		return 67;
	}

	public int getIdxDirectInvCleanWeights()
	{
		return 68;
	}

	public int getIdxDirectInvSoilWeights()
	{
		return 69;
	}

	public int getIdxDirectInvMinimumAmount()
	{
		return 70;
	}

	public int getIdxUseCoverPage()
	{
		return 71;
	}

	public int getIdxOrderSalesItems()
	{
		return 72;
	}

	public int getIdxOrderGarments()
	{
		return 73;
	}

	public int getIdxOrderLinen()
	{
		return 74;
	}

	public int getIdxMaintainStockLevels()
	{
		return 75;
	}

	public int getIdxMaintainStdDeliv()
	{
		return 76;
	}

	public int getIdxBulkDelivery()
	{
		return 77;
	}

	public int getIdxOwnedContainer()
	{
		return 78;
	}

	public int getIdxEdiMethod()
	{
		return 79;
	}

	public int getIdxDelnoteForBulkputupItems()
	{
		return 80;
	}

	public int getIdxPasserByCustomer()
	{
		return 81;
	}

	public int getIdxMISTurnoverSegmentCode()
	{
		return 82;
	}

	public int getIdxDepositStockAllowed()
	{
		return 83;
	}

	public int getIdxSeasonAutoflagAllowed()
	{
		return 84;
	}

	public int getIdxSignatureRequired()
	{
		return 85;
	}

	public int getIdxWeeklyMinInvAmount()
	{
		return 86;
	}

	public int getIdxOutscanconfirmwearerchng()
	{
		return 87;
	}

	public int getIdxFlatRatedTypeCharge()
	{
		return 88;
	}

	public int getIdxInscanBasedForecast()
	{
		return 89;
	}

	public int getIdxLoadingProgram()
	{
		return 90;
	}

	public int getIdxDirectInvSalesNotes()
	{
		return 91;
	}

	public int getIdxDeliveryNoteWithPrices()
	{
		return 92;
	}

	public int getIdxAutoLoadPacking()
	{
		return 93;
	}

	public int getIdxChargePreCharge()
	{
		return 94;
	}

	public int getIdxChargeRestockingFee()
	{
		return 95;
	}

	public int getIdxChargeStockCharge()
	{
		return 96;
	}

	public int getIdxPlantDepartmentCode()
	{
		return 97;
	}

	public int getIdxChargeLossCharge()
	{
		return 98;
	}

	public int getIdxNationalAccountCode()
	{
		return 99;
	}

	public int getIdxNationalAccountName()
	{
		return 100;
	}

	public int getIdxInheritMAPriceList()
	{
		return 101;
	}

	public int getIdxRestrictOnMAProducts()
	{
		return 102;
	}

	public int getIdxChargeRepairCog()
	{
		return 103;
	}

	public int getIdxCompletnessCheckContainer()
	{
		return 104;
	}

	public int getIdxAllocationMethod()
	{
		return 105;
	}

	public int getIdxCOGAllowedOnlyPLPC()
	{
		return 106;
	}

	public int getIdxCustomerRanking()
	{
		return 107;
	}

	public int getIdxCocNumber()
	{
		return 108;
	}

	public int getIdxPnNumber()
	{
		return 109;
	}

	public int getIdxCustomerType()
	{
		return 110;
	}

	public int getIdxOrderingStockRoomCode()
	{
		return 111;
	}

	public int getIdxOrderingStockRoomName()
	{
		return 112;
	}

	public int getIdxSoldToCustomer()
	{
		return 113;
	}

	public int getIdxBillToCustomer()
	{
		return 114;
	}

	public int getIdxMinInvoiceAmountToBeReached()
	{
		return 115;
	}

	public int getIdxSplitInvoicesPerActivity()
	{
		return 116;
	}

	public int getIdxCustomerBillingInfoPaymentTerms()
	{
		return 117;
	}

	public int getIdxServiceEmplNumber()
	{
		return 118;
	}

	public int getIdxServiceEmplName()
	{
		return 119;
	}

	public int getIdxCRMCustomerNumber()
	{
		return 120;
	}

	public int getIdxTaxExemptCode()
	{
		return 121;
	}

	public int getIdxPrintInvoice()
	{
		return 122;
	}

	public int getIdxConsolidatedInvoiceLayoutCode()
	{
		return 123;
	}

	public int getIdxExportDelNoteInfo()
	{
		return 124;
	}

	public int getIdxTransportLabel()
	{
		return 125;
	}

	public int getIdxDefaultBUDescription()
	{
		return 126;
	}

	public int getIdxCommonCustomerNumber()
	{
		return 127;
	}

	public int getIdxDeliveryTermCode()
	{
		return 128;
	}

	public int getIdxAllowPartialInvoicing()
	{
		return 129;
	}

	public int getIdxTransportArticleCode()
	{
		return 130;
	}

	public int getIdxDeliverySchemeCode()
	{
		return 131;
	}

	public int getIdxAutoApproveWebWorkOrder()
	{
		return 132;
	}

	public int getIdxMainOrderCutoffDate()
	{
		return 133;
	}

	public int getIdxMainOrderExpectedDeliveryDate()
	{
		return 134;
	}

	public int getIdxTargetAccount()
	{
		return 135;
	}

	public int getIdxMainLockerCustomerType()
	{
		return 136;
	}

	public int getIdxSortCustomer()
	{
		return 137;
	}

	public int getIdxCertificate()
	{
		return 138;
	}

	public int getIdxCertifRecDate()
	{
		return 139;
	}

	public int getIdxAllowChargeReturnRent()
	{
		return 140;
	}

	public int getIdxReturnRentWeeks()
	{
		return 141;
	}

	public int getIdxAllowChargeMinRent()
	{
		return 142;
	}

	public int getIdxMinRentWeeks()
	{
		return 143;
	}

	public int getIdxPrewashforgarments()
	{
		return 144;
	}

	public int getIdxLossChargeDays()
	{
		return 145;
	}

	public int getIdxLossChargeGraceSchemeCodes()
	{
		return 146;
	}

	public int getIdxLossChargeTrigger()
	{
		return 147;
	}

	public int getIdxChargeLossForPool()
	{
		return 148;
	}

	public int getIdxWearerInternetOrdering()
	{
		return 149;
	}

	public int getIdxWearerInternetOrderingReplyAddress()
	{
		return 150;
	}

	public int getIdxBonusPaidTo()
	{
		return 151;
	}

	public int getIdxBonusCustomerID()
	{
		return 152;
	}

	public int getIdxOtherCustomer()
	{
		return 153;
	}

	public int getIdxSecondLanguage()
	{
		return 154;
	}

	public int getIdxEdiInfoDescription()
	{
		return 155;
	}

	public int getIdxIdentifier1()
	{
		return 156;
	}

	public int getIdxIdentifier2()
	{
		return 157;
	}

	public int getIdxIdentifier3()
	{
		return 158;
	}

	public int getIdxIdentifier4()
	{
		return 159;
	}

	public int getIdxEdiValue1()
	{
		return 160;
	}

	public int getIdxEdiValue2()
	{
		return 161;
	}

	public int getIdxEdiValue3()
	{
		return 162;
	}

	public int getIdxEdiValue4()
	{
		return 163;
	}

	public int getIdxSubcontractor()
	{
		return 164;
	}

	public int getIdxReceiveFromLaundryScan()
	{
		return 165;
	}

	public int getIdxSendToLaundryScan()
	{
		return 166;
	}

	public int getIdxAllowRecalcPlannedData()
	{
		return 167;
	}

	public int getIdxId()
	{
		return 0;
	}

	public int getIdxNumber()
	{
		return 168;
	}

	public int getIdxLegalName()
	{
		return 169;
	}

	public int getIdxSearchName()
	{
		return 170;
	}

	public int getIdxName()
	{
		return 171;
	}

	public int getIdxVisitAddressZipCode()
	{
		return 172;
	}

	public int getIdxVisitAddressCity()
	{
		return 173;
	}

	public int getIdxVisitAddressStreet()
	{
		return 174;
	}

	public int getIdxVisitAddressStreet2()
	{
		return 175;
	}

	public int getIdxVisitAddressState()
	{
		return 176;
	}

	public int getIdxPhoneNo()
	{
		return 177;
	}

	public int getIdxFaxNo()
	{
		return 178;
	}

	public int getIdxEMail()
	{
		return 179;
	}

	public int getIdxDateActive()
	{
		return 180;
	}

	public int getIdxDateInactive()
	{
		return 181;
	}

	public int getIdxSicCode()
	{
		return 182;
	}

	public int getIdxRemark()
	{
		return 183;
	}

	public int getIdxOccupancyFromStockCount()
	{
		return 184;
	}

	public int getIdxLegacyCustomerNumber()
	{
		return 185;
	}

	public int getIdxDefaultBUCode()
	{
		return 186;
	}

	public int getIdxDebtorNumber()
	{
		return 187;
	}

	public int getIdxUseMasterAccount()
	{
		return 188;
	}

	public int getIdxMasterAccountNumber()
	{
		return 189;
	}

	public int getIdxMarketSegmentCode()
	{
		return 190;
	}

	public int getIdxSalesAreaCode()
	{
		return 191;
	}

	public int getIdxCurrencyCode()
	{
		return 192;
	}

	public int getIdxCountryCode()
	{
		return 193;
	}

	public int getIdxLanguageCode()
	{
		return 194;
	}

	public int getIdxCommunicationMethodCode()
	{
		return 195;
	}

	public int getIdxSoilCount()
	{
		return 196;
	}

	public int getIdxDeliveryNoteLayoutCode()
	{
		return 197;
	}

	public int getIdxLockerManagement()
	{
		return 198;
	}

	public int getIdxUsesGarmentDispenser()
	{
		return 199;
	}

	public int getIdxStandardQtyDefinition()
	{
		return 200;
	}

	public int getIdxCorrectShortages()
	{
		return 201;
	}

	public int getIdxActive()
	{
		return 202;
	}

	public int getIdxWearerGarmentsBudget()
	{
		return 203;
	}

	public int getIdxCustomerBillingInfoConsolidateInvoice()
	{
		return 204;
	}

	public int getIdxDefaultInvoiceBUCode()
	{
		return 205;
	}

	public int getIdxConsignmentNoteContactPersonNumber()
	{
		return 206;
	}

	public int getIdxConsignmentNoteContactPersonName()
	{
		return 207;
	}

	public int getIdxConsignmentNoteToEmail()
	{
		return 208;
	}

	public int getIdxInternalCalcLOG()
	{
		return 209;
	}

	public int getIdxInternalCalcCOG()
	{
		return 210;
	}

	public int getIdxInvoiceFrequencyNumber()
	{
		return 211;
	}

	public int getIdxBonus()
	{
		return 212;
	}

	public int getIdxBonusInterval()
	{
		return 213;
	}

	public int getIdxBonusPayable()
	{
		return 214;
	}
}
