/*
 * Maps each customer table column to its position in a row, in one of two layouts fixed when the
 * helper is built. The full table numbers every column from 1 to 214 after the key at 0. The
 * dashboard keeps six columns and gives -1 for all the rest. Every getter sends its pair of
 * numbers through idx, so the flag alone decides which number a caller gets. Rows built in one
 * layout and read in the other go wrong at once: the name is 171 in one layout and 1 in the other.
 */
package obvatia.bl.customer;

/**
 * The columns of the customer table: each getter gives the index of its column in the row
 * (index 0 is the key of the customer), which is also its place in the column mask of the
 * selection criteria. The indexes follow the order in which the select list binds the
 * language of its description columns.
 */
public class CustomerDetailsTableRowHelper
{
	/**
	 * Final and set only by the constructors, so one helper answers with one layout for its whole
	 * life; a second instance is needed to read the other layout.
	 */
	private final boolean forDashboard;

	/**
	 * Defaults to the full table layout, the one that uses all positions from 0 to 214.
	 */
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

	/**
	 * The index of a column: the dashboard has columns of its own (key, name, search name,
	 * street, city, zip code) and -1, no column, for all others.
	 */
	private int idx(int column, int dashboardColumn)
	{
		// Example: getIdxName calls idx(171, 1) and gets 171 in the full layout and 1 on the
		// dashboard; getIdxIlnNumber calls idx(1, -1) and gets 1 and -1. A -1 is no valid position
		// in a row or in the column mask, so a caller has to test for it before reading or marking
		// anything.
		return forDashboard ? dashboardColumn : column;
	}

	public int getIdxIlnNumber()
	{
		// Numbering starts at 1 because 0 is held by the key in both layouts, as getIdxId shows.
		return idx(1, -1);
	}

	public int getIdxPaymentType()
	{
		return idx(2, -1);
	}

	public int getIdxSalesEmplNumber1()
	{
		// The two sales employee numbers (3 and 4) come before their two names (5 and 6), so
		// number n and name n are always two positions apart.
		return idx(3, -1);
	}

	public int getIdxSalesEmplNumber2()
	{
		return idx(4, -1);
	}

	public int getIdxSalesEmplName1()
	{
		return idx(5, -1);
	}

	public int getIdxSalesEmplName2()
	{
		return idx(6, -1);
	}

	public int getIdxEdiInfoCode()
	{
		return idx(7, -1);
	}

	public int getIdxSubcontractPartnerCode()
	{
		return idx(8, -1);
	}

	public int getIdxSubcontractPartnerName()
	{
		return idx(9, -1);
	}

	public int getIdxTimestamp()
	{
		// The timestamp at 10 sits between the leading code columns and the five description
		// columns 11 to 15.
		return idx(10, -1);
	}

	public int getIdxTransportArticleDesc()
	{
		// The transport article, delivery term and delivery scheme have their codes much later, at
		// 130, 128 and 131, and the loss charge grace scheme codes at 146; each code and each
		// description is its own column, read at its own index.
		return idx(11, -1);
	}

	public int getIdxDeliveryTermDesc()
	{
		return idx(12, -1);
	}

	public int getIdxInvoiceFrequencyDesc()
	{
		return idx(13, -1);
	}

	public int getIdxDeliverySchemeDesc()
	{
		return idx(14, -1);
	}

	public int getIdxLossChargeGraceSchemeDescription()
	{
		return idx(15, -1);
	}

	public int getIdxConsignmentNoteLayoutCode()
	{
		// The consignment note layout code and level sit here at 16 and 17, while its contact
		// person number, name and e-mail come only at 206 to 208.
		return idx(16, -1);
	}

	public int getIdxConsignmentNoteLevel()
	{
		return idx(17, -1);
	}

	public int getIdxInternetOrdering()
	{
		return idx(18, -1);
	}

	public int getIdxImportOccupancyHHT()
	{
		return idx(19, -1);
	}

	public int getIdxReturnLinen()
	{
		return idx(20, -1);
	}

	public int getIdxReturnGarments()
	{
		return idx(21, -1);
	}

	public int getIdxCodeGarmentsUniquely()
	{
		return idx(22, -1);
	}

	public int getIdxSystemUserID()
	{
		return idx(23, -1);
	}

	public int getIdxSwingSuitDelivery()
	{
		return idx(24, -1);
	}

	public int getIdxPrintLoadOptimizerDocument()
	{
		return idx(25, -1);
	}

	public int getIdxGarmentRentSpecification()
	{
		return idx(26, -1);
	}

	public int getIdxChargeRepairs()
	{
		return idx(27, -1);
	}

	public int getIdxDaysNoPrepCharge()
	{
		return idx(28, -1);
	}

	public int getIdxDaysSpecialGrade()
	{
		return idx(29, -1);
	}

	public int getIdxFirstDaysGradeCode()
	{
		return idx(30, -1);
	}

	public int getIdxFirstIssueGradeCode()
	{
		return idx(31, -1);
	}

	public int getIdxQualityGradeCode()
	{
		return idx(32, -1);
	}

	public int getIdxServiceTeamCode()
	{
		return idx(33, -1);
	}

	public int getIdxCorrectOverDeliveries()
	{
		return idx(34, -1);
	}

	public int getIdxInvoiceLayoutCode()
	{
		return idx(35, -1);
	}

	public int getIdxInvoiceCopies()
	{
		return idx(36, -1);
	}

	public int getIdxMinimumInvoiceAmount()
	{
		return idx(37, -1);
	}

	public int getIdxTaxable()
	{
		return idx(38, -1);
	}

	public int getIdxPaymentMethod()
	{
		return idx(39, -1);
	}

	public int getIdxStatesName()
	{
		// The state, county tax authority and city tax authority names take three neighbouring
		// positions, 40 to 42.
		return idx(40, -1);
	}

	public int getIdxCountyTaxAuthorityName()
	{
		return idx(41, -1);
	}

	public int getIdxCityTaxAuthorityName()
	{
		return idx(42, -1);
	}

	public int getIdxMarkingGarment()
	{
		return idx(43, -1);
	}

	public int getIdxInvoiceFrequencyId()
	{
		// The invoice frequency takes three separate positions: its description at 13, this id at
		// 44 and its number at 211.
		return idx(44, -1);
	}

	public int getIdxCodeLabelLayoutDescription()
	{
		return idx(45, -1);
	}

	public int getIdxNameLabelLayoutDescription()
	{
		return idx(46, -1);
	}

	public int getIdxAllowPrepChargePerTemplate()
	{
		return idx(47, -1);
	}

	public int getIdxEmblemSpecification()
	{
		return idx(48, -1);
	}

	public int getIdxAllowNegativeStockCount()
	{
		return idx(49, -1);
	}

	public int getIdxOutScanSort()
	{
		return idx(50, -1);
	}

	public int getIdxChargeWashFirstIssue()
	{
		return idx(51, -1);
	}

	public int getIdxAllowAutomaticSales()
	{
		return idx(52, -1);
	}

	public int getIdxCustomerRelated()
	{
		return idx(53, -1);
	}

	public int getIdxChargeResidualValue()
	{
		return idx(54, -1);
	}

	public int getIdxCustomersPerCluster()
	{
		return idx(55, -1);
	}

	public int getIdxRentPeriod()
	{
		return idx(56, -1);
	}

	public int getIdxSplitInvoices()
	{
		return idx(57, -1);
	}

	public int getIdxVatNumber()
	{
		return idx(58, -1);
	}

	public int getIdxChainCode()
	{
		return idx(59, -1);
	}

	public int getIdxChainName()
	{
		return idx(60, -1);
	}

	public int getIdxGarmentInsurance()
	{
		return idx(61, -1);
	}

	public int getIdxUsesBundles()
	{
		return idx(62, -1);
	}

	public int getIdxExtraname1()
	{
		return idx(63, -1);
	}

	public int getIdxExtraname2()
	{
		return idx(64, -1);
	}

	public int getIdxScansOnDeliveryNote()
	{
		return idx(65, -1);
	}

	public int getIdxAssociationType()
	{
		return idx(66, -1);
	}

	public int getIdxDirectInvDeliveries()
	{
		return idx(67, -1);
	}

	public int getIdxDirectInvCleanWeights()
	{
		return idx(68, -1);
	}

	public int getIdxDirectInvSoilWeights()
	{
		return idx(69, -1);
	}

	public int getIdxDirectInvMinimumAmount()
	{
		return idx(70, -1);
	}

	public int getIdxUseCoverPage()
	{
		return idx(71, -1);
	}

	public int getIdxOrderSalesItems()
	{
		return idx(72, -1);
	}

	public int getIdxOrderGarments()
	{
		return idx(73, -1);
	}

	public int getIdxOrderLinen()
	{
		return idx(74, -1);
	}

	public int getIdxMaintainStockLevels()
	{
		return idx(75, -1);
	}

	public int getIdxMaintainStdDeliv()
	{
		return idx(76, -1);
	}

	public int getIdxBulkDelivery()
	{
		return idx(77, -1);
	}

	public int getIdxOwnedContainer()
	{
		return idx(78, -1);
	}

	public int getIdxEdiMethod()
	{
		return idx(79, -1);
	}

	public int getIdxDelnoteForBulkputupItems()
	{
		return idx(80, -1);
	}

	public int getIdxPasserByCustomer()
	{
		return idx(81, -1);
	}

	public int getIdxMISTurnoverSegmentCode()
	{
		return idx(82, -1);
	}

	public int getIdxDepositStockAllowed()
	{
		return idx(83, -1);
	}

	public int getIdxSeasonAutoflagAllowed()
	{
		return idx(84, -1);
	}

	public int getIdxSignatureRequired()
	{
		return idx(85, -1);
	}

	public int getIdxWeeklyMinInvAmount()
	{
		return idx(86, -1);
	}

	public int getIdxOutscanconfirmwearerchng()
	{
		return idx(87, -1);
	}

	public int getIdxFlatRatedTypeCharge()
	{
		return idx(88, -1);
	}

	public int getIdxInscanBasedForecast()
	{
		return idx(89, -1);
	}

	public int getIdxLoadingProgram()
	{
		return idx(90, -1);
	}

	public int getIdxDirectInvSalesNotes()
	{
		return idx(91, -1);
	}

	public int getIdxDeliveryNoteWithPrices()
	{
		return idx(92, -1);
	}

	public int getIdxAutoLoadPacking()
	{
		return idx(93, -1);
	}

	public int getIdxChargePreCharge()
	{
		return idx(94, -1);
	}

	public int getIdxChargeRestockingFee()
	{
		return idx(95, -1);
	}

	public int getIdxChargeStockCharge()
	{
		return idx(96, -1);
	}

	public int getIdxPlantDepartmentCode()
	{
		return idx(97, -1);
	}

	public int getIdxChargeLossCharge()
	{
		return idx(98, -1);
	}

	public int getIdxNationalAccountCode()
	{
		// The national account code and name are neighbours at 99 and 100, the code first, as are
		// the ordering stock room code and name at 111 and 112.
		return idx(99, -1);
	}

	public int getIdxNationalAccountName()
	{
		return idx(100, -1);
	}

	public int getIdxInheritMAPriceList()
	{
		return idx(101, -1);
	}

	public int getIdxRestrictOnMAProducts()
	{
		return idx(102, -1);
	}

	public int getIdxChargeRepairCog()
	{
		return idx(103, -1);
	}

	public int getIdxCompletnessCheckContainer()
	{
		return idx(104, -1);
	}

	public int getIdxAllocationMethod()
	{
		return idx(105, -1);
	}

	public int getIdxCOGAllowedOnlyPLPC()
	{
		return idx(106, -1);
	}

	public int getIdxCustomerRanking()
	{
		return idx(107, -1);
	}

	public int getIdxCocNumber()
	{
		return idx(108, -1);
	}

	public int getIdxPnNumber()
	{
		return idx(109, -1);
	}

	public int getIdxCustomerType()
	{
		return idx(110, -1);
	}

	public int getIdxOrderingStockRoomCode()
	{
		return idx(111, -1);
	}

	public int getIdxOrderingStockRoomName()
	{
		return idx(112, -1);
	}

	public int getIdxSoldToCustomer()
	{
		return idx(113, -1);
	}

	public int getIdxBillToCustomer()
	{
		return idx(114, -1);
	}

	public int getIdxMinInvoiceAmountToBeReached()
	{
		return idx(115, -1);
	}

	public int getIdxSplitInvoicesPerActivity()
	{
		return idx(116, -1);
	}

	public int getIdxCustomerBillingInfoPaymentTerms()
	{
		return idx(117, -1);
	}

	public int getIdxServiceEmplNumber()
	{
		return idx(118, -1);
	}

	public int getIdxServiceEmplName()
	{
		return idx(119, -1);
	}

	public int getIdxCRMCustomerNumber()
	{
		return idx(120, -1);
	}

	public int getIdxTaxExemptCode()
	{
		return idx(121, -1);
	}

	public int getIdxPrintInvoice()
	{
		return idx(122, -1);
	}

	public int getIdxConsolidatedInvoiceLayoutCode()
	{
		return idx(123, -1);
	}

	public int getIdxExportDelNoteInfo()
	{
		return idx(124, -1);
	}

	public int getIdxTransportLabel()
	{
		return idx(125, -1);
	}

	public int getIdxDefaultBUDescription()
	{
		return idx(126, -1);
	}

	public int getIdxCommonCustomerNumber()
	{
		return idx(127, -1);
	}

	public int getIdxDeliveryTermCode()
	{
		return idx(128, -1);
	}

	public int getIdxAllowPartialInvoicing()
	{
		return idx(129, -1);
	}

	public int getIdxTransportArticleCode()
	{
		return idx(130, -1);
	}

	public int getIdxDeliverySchemeCode()
	{
		return idx(131, -1);
	}

	public int getIdxAutoApproveWebWorkOrder()
	{
		return idx(132, -1);
	}

	public int getIdxMainOrderCutoffDate()
	{
		return idx(133, -1);
	}

	public int getIdxMainOrderExpectedDeliveryDate()
	{
		return idx(134, -1);
	}

	public int getIdxTargetAccount()
	{
		return idx(135, -1);
	}

	public int getIdxMainLockerCustomerType()
	{
		return idx(136, -1);
	}

	public int getIdxSortCustomer()
	{
		return idx(137, -1);
	}

	public int getIdxCertificate()
	{
		return idx(138, -1);
	}

	public int getIdxCertifRecDate()
	{
		return idx(139, -1);
	}

	public int getIdxAllowChargeReturnRent()
	{
		return idx(140, -1);
	}

	public int getIdxReturnRentWeeks()
	{
		// Each charge flag is followed by its number of weeks: return rent at 140 and 141, minimum
		// rent at 142 and 143.
		return idx(141, -1);
	}

	public int getIdxAllowChargeMinRent()
	{
		return idx(142, -1);
	}

	public int getIdxMinRentWeeks()
	{
		return idx(143, -1);
	}

	public int getIdxPrewashforgarments()
	{
		return idx(144, -1);
	}

	public int getIdxLossChargeDays()
	{
		return idx(145, -1);
	}

	public int getIdxLossChargeGraceSchemeCodes()
	{
		return idx(146, -1);
	}

	public int getIdxLossChargeTrigger()
	{
		return idx(147, -1);
	}

	public int getIdxChargeLossForPool()
	{
		return idx(148, -1);
	}

	public int getIdxWearerInternetOrdering()
	{
		return idx(149, -1);
	}

	public int getIdxWearerInternetOrderingReplyAddress()
	{
		return idx(150, -1);
	}

	public int getIdxBonusPaidTo()
	{
		return idx(151, -1);
	}

	public int getIdxBonusCustomerID()
	{
		return idx(152, -1);
	}

	public int getIdxOtherCustomer()
	{
		return idx(153, -1);
	}

	public int getIdxSecondLanguage()
	{
		return idx(154, -1);
	}

	public int getIdxEdiInfoDescription()
	{
		// The EDI info description lands at 155, far from its code at 7, so the two are not
		// neighbours in the row.
		return idx(155, -1);
	}

	public int getIdxIdentifier1()
	{
		// The four identifiers (156 to 159) are followed by the four EDI values (160 to 163) in
		// the same order, so identifier n and value n are always four apart, for example 157 and
		// 161.
		return idx(156, -1);
	}

	public int getIdxIdentifier2()
	{
		return idx(157, -1);
	}

	public int getIdxIdentifier3()
	{
		return idx(158, -1);
	}

	public int getIdxIdentifier4()
	{
		return idx(159, -1);
	}

	public int getIdxEdiValue1()
	{
		return idx(160, -1);
	}

	public int getIdxEdiValue2()
	{
		return idx(161, -1);
	}

	public int getIdxEdiValue3()
	{
		return idx(162, -1);
	}

	public int getIdxEdiValue4()
	{
		return idx(163, -1);
	}

	public int getIdxSubcontractor()
	{
		return idx(164, -1);
	}

	public int getIdxReceiveFromLaundryScan()
	{
		return idx(165, -1);
	}

	public int getIdxSendToLaundryScan()
	{
		return idx(166, -1);
	}

	public int getIdxAllowRecalcPlannedData()
	{
		return idx(167, -1);
	}

	public int getIdxId()
	{
		// The key stays at 0 in both layouts; it is the only column whose index does not depend on
		// the flag, and it stands here among the identity columns though its number is the lowest.
		return idx(0, 0);
	}

	public int getIdxNumber()
	{
		// From 168 on come the customer's own number, names, visit address, contact and status
		// columns.
		return idx(168, -1);
	}

	public int getIdxLegalName()
	{
		return idx(169, -1);
	}

	public int getIdxSearchName()
	{
		// Search name and name are 170 and 171 in the full table but 2 and 1 on the dashboard, so
		// their order flips between the layouts.
		return idx(170, 2);
	}

	public int getIdxName()
	{
		return idx(171, 1);
	}

	public int getIdxVisitAddressZipCode()
	{
		// Zip code, city and street run 172, 173 and 174 in the full table but 5, 4 and 3 on the
		// dashboard, the reverse order, so no fixed offset turns one layout into the other.
		return idx(172, 5);
	}

	public int getIdxVisitAddressCity()
	{
		return idx(173, 4);
	}

	public int getIdxVisitAddressStreet()
	{
		return idx(174, 3);
	}

	public int getIdxVisitAddressStreet2()
	{
		// The second street line and the state have no dashboard column, so the dashboard row
		// carries only the first street line.
		return idx(175, -1);
	}

	public int getIdxVisitAddressState()
	{
		return idx(176, -1);
	}

	public int getIdxPhoneNo()
	{
		return idx(177, -1);
	}

	public int getIdxFaxNo()
	{
		return idx(178, -1);
	}

	public int getIdxEMail()
	{
		return idx(179, -1);
	}

	public int getIdxDateActive()
	{
		return idx(180, -1);
	}

	public int getIdxDateInactive()
	{
		return idx(181, -1);
	}

	public int getIdxSicCode()
	{
		return idx(182, -1);
	}

	public int getIdxRemark()
	{
		return idx(183, -1);
	}

	public int getIdxOccupancyFromStockCount()
	{
		return idx(184, -1);
	}

	public int getIdxLegacyCustomerNumber()
	{
		return idx(185, -1);
	}

	public int getIdxDefaultBUCode()
	{
		// The default BU code at 186 and its description at 126 are separate columns, and the
		// default invoice BU code at 205 is a third.
		return idx(186, -1);
	}

	public int getIdxDebtorNumber()
	{
		return idx(187, -1);
	}

	public int getIdxUseMasterAccount()
	{
		return idx(188, -1);
	}

	public int getIdxMasterAccountNumber()
	{
		return idx(189, -1);
	}

	public int getIdxMarketSegmentCode()
	{
		return idx(190, -1);
	}

	public int getIdxSalesAreaCode()
	{
		return idx(191, -1);
	}

	public int getIdxCurrencyCode()
	{
		return idx(192, -1);
	}

	public int getIdxCountryCode()
	{
		return idx(193, -1);
	}

	public int getIdxLanguageCode()
	{
		return idx(194, -1);
	}

	public int getIdxCommunicationMethodCode()
	{
		return idx(195, -1);
	}

	public int getIdxSoilCount()
	{
		return idx(196, -1);
	}

	public int getIdxDeliveryNoteLayoutCode()
	{
		return idx(197, -1);
	}

	public int getIdxLockerManagement()
	{
		return idx(198, -1);
	}

	public int getIdxUsesGarmentDispenser()
	{
		return idx(199, -1);
	}

	public int getIdxStandardQtyDefinition()
	{
		return idx(200, -1);
	}

	public int getIdxCorrectShortages()
	{
		return idx(201, -1);
	}

	public int getIdxActive()
	{
		// The active flag at 202 is kept apart from the active and inactive dates at 180 and 181.
		return idx(202, -1);
	}

	public int getIdxWearerGarmentsBudget()
	{
		return idx(203, -1);
	}

	public int getIdxCustomerBillingInfoConsolidateInvoice()
	{
		return idx(204, -1);
	}

	public int getIdxDefaultInvoiceBUCode()
	{
		return idx(205, -1);
	}

	public int getIdxConsignmentNoteContactPersonNumber()
	{
		return idx(206, -1);
	}

	public int getIdxConsignmentNoteContactPersonName()
	{
		return idx(207, -1);
	}

	public int getIdxConsignmentNoteToEmail()
	{
		return idx(208, -1);
	}

	public int getIdxInternalCalcLOG()
	{
		// The internal LOG and COG calculations take the neighbouring positions 209 and 210.
		return idx(209, -1);
	}

	public int getIdxInternalCalcCOG()
	{
		return idx(210, -1);
	}

	public int getIdxInvoiceFrequencyNumber()
	{
		return idx(211, -1);
	}

	public int getIdxBonus()
	{
		return idx(212, -1);
	}

	public int getIdxBonusInterval()
	{
		// The bonus, its interval and whether it is payable fill 212 to 214; the bonus paid-to and
		// bonus customer ID are far off, at 151 and 152.
		return idx(213, -1);
	}

	public int getIdxBonusPayable()
	{
		// 214 is the highest index in use. A new column would take 215, and since each index is
		// also its place in the column mask, it has to differ from every number used above.
		return idx(214, -1);
	}
}
