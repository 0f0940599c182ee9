/*
 * Maps the columns a user chose to show in the customer table to their positions in a query
 * result. The caller builds it with a row helper, a boolean mask of shown columns and the offset
 * of the first shown column. The row helper supplies each column's index into the mask. Once the
 * mask is final, the caller calls setIdxColumnShown. That call fills every position field through
 * position, and the getters only read the fields afterwards, so a getter called earlier returns
 * its initial -1.
 */
package obvatia.bl.customer;

/**
 * The result set positions of the shown columns of the customer table: a shown column takes
 * the place after the fixed select items and the shown columns before it; a hidden one has
 * position -1.
 */
public class CustomerColIdx
{
	/**
	 * Supplies, for every column, its index into columns; only its getters are used, and only
	 * inside setIdxColumnShown.
	 */
	private final CustomerDetailsTableRowHelper rowHelper;
	/**
	 * The mask is stored by reference, so changes the caller makes to the array after construction
	 * are seen by the next setIdxColumnShown call but not by positions already computed.
	 */
	private final boolean[] columns;
	/**
	 * The position given to the first shown column, since a column with no shown columns before it
	 * gets idxFixed plus zero.
	 */
	private final int idxFixed;

	/**
	 * Every position starts at -1 and keeps it until setIdxColumnShown runs; a later call
	 * overwrites all of them from the current mask.
	 */
	private int idxInternalCalcLOG = -1;
	private int idxInternalCalcCOG = -1;
	private int iDIdx = -1;
	/**
	 * Fields are named with either an Idx suffix or an idx prefix; both kinds hold result
	 * positions in the same way.
	 */
	private int nameIdx = -1;
	private int phoneIdx = -1;
	private int legalNameIdx = -1;
	private int faxIdx = -1;
	private int emailIdx = -1;
	private int dateActiveIdx = -1;
	private int dateInactiveIdx = -1;
	private int activeIdx = -1;
	private int remarkIdx = -1;
	private int sICCodeIdx = -1;
	private int searchNameIdx = -1;
	private int legacyCustNrIdx = -1;
	private int occFromStockCountIdx = -1;
	private int debtorNumberIdx = -1;
	private int defaultBUCodeIdx = -1;
	private int masterAccountNumberIdx = -1;
	private int useMasterAccountIdx = -1;
	private int marketSegmentCodeIdx = -1;
	private int salesAreaCodeIdx = -1;
	private int currencyCodeIdx = -1;
	private int countryCodeIdx = -1;
	private int languageCodeIdx = -1;
	private int visitAddressZipCodeIdx = -1;
	private int visitAddressCityIdx = -1;
	private int visitAddressStateIdx = -1;
	private int visitAddressStreetIdx = -1;
	private int visitAddressStreet2Idx = -1;
	private int lockerManagementIdx = -1;
	private int usesGarmentDispenserIdx = -1;
	private int communicationMethodCodeIdx = -1;
	private int soilCountIdx = -1;
	private int deliveryNoteLayoutCodeIdx = -1;
	private int correctShortagesIdx = -1;
	private int standardQtyDefinitionIdx = -1;
	private int defaultInvoiceBUCodeIdx = -1;
	private int idxConsignmentNoteContactPersonNumber = -1;
	private int idxConsignmentNoteContactPersonName = -1;
	private int idxConsignmentNoteToEmail = -1;
	private int consignmentNoteLayoutCodeIdx = -1;
	private int consignmentNoteLevelIdx = -1;
	private int internetOrderingIdx = -1;
	private int importOccupancyHHTIdx = -1;
	private int returnLinenIdx = -1;
	private int returnGarmentsIdx = -1;
	private int idxCodeGarmentsUniquely = -1;
	private int idxSystemUserID = -1;
	private int idxTimestamp = -1;
	private int idxSwingSuitDelivery = -1;
	private int idxPrintLoadOptimizerDocument = -1;
	private int idxGarmentRentSpecification = -1;
	private int idxChargeRepairs = -1;
	private int idxDaysNoPrepCharge = -1;
	private int idxDaysSpecialGrade = -1;
	private int idxFirstDaysGradeCode = -1;
	private int idxFirstIssueGradeCode = -1;
	private int idxQualityGradeCode = -1;
	private int idxServiceTeamCode = -1;
	private int idxCorrectOverDeliveries = -1;
	private int idxInvoiceLayoutCode = -1;
	private int idxInvoiceCopies = -1;
	private int idxMinimumInvoiceAmount = -1;
	private int idxTaxable = -1;
	private int idxPaymentMethod = -1;
	private int idxPaymentType = -1;
	private int idxStatesName = -1;

	/**
	 * Only stores its arguments; no position is computed until setIdxColumnShown. A null rowHelper
	 * or columns is not caught here and fails in that call with a NullPointerException.
	 */
	public CustomerColIdx(CustomerDetailsTableRowHelper rowHelper, boolean[] columns, int idxFixed)
	{
		this.rowHelper = rowHelper;
		this.columns = columns;
		this.idxFixed = idxFixed;
	}

	/**
	 * Returns the result position of one mask column: the number of shown columns before it plus
	 * idxFixed. For example, with columns {true, false, true, true} and idxFixed 3, colIndex 3
	 * counts indexes 0 and 2, so k is 2 and the result is 5. colIndex 1 is hidden and gives -1,
	 * and so do -1 and 4, which fall outside the mask. The mask is rescanned from its start on
	 * each call, so a position always reflects the mask at call time.
	 */
	private int position(int colIndex)
	{
		// A negative helper index, an index past the end of the mask and a hidden column all give
		// -1 before the mask is indexed, so no out-of-range access can happen and a negative index
		// from the helper simply yields -1.
		if (colIndex < 0 || colIndex >= columns.length || !columns[colIndex])
			return -1;
		int k = 0;
		// Counts only shown columns before colIndex, so hidden columns leave no gap in the
		// positions of later ones.
		for (int i = 0; i < colIndex; i++)
		{
			if (columns[i])
				k++;
		}
		// Shown columns get consecutive positions starting at idxFixed, and two distinct shown
		// columns never share a position.
		return k + idxFixed;
	}

	/**
	 * Computes the positions for the column mask.
	 */
	public void setIdxColumnShown()
	{
		// Each field is filled from the helper's index for the same column. The order of these
		// assignments does not matter, since position reads only the mask and no field depends on
		// another.
		idxInternalCalcLOG = position(rowHelper.getIdxInternalCalcLOG());
		idxInternalCalcCOG = position(rowHelper.getIdxInternalCalcCOG());
		iDIdx = position(rowHelper.getIdxId());
		// For example, with the mask {true, false, true, true}, idxFixed 3 and a helper name index
		// of 2, nameIdx becomes 4, the position after the one column shown before it.
		nameIdx = position(rowHelper.getIdxName());
		phoneIdx = position(rowHelper.getIdxPhoneNo());
		legalNameIdx = position(rowHelper.getIdxLegalName());
		faxIdx = position(rowHelper.getIdxFaxNo());
		emailIdx = position(rowHelper.getIdxEMail());
		dateActiveIdx = position(rowHelper.getIdxDateActive());
		dateInactiveIdx = position(rowHelper.getIdxDateInactive());
		activeIdx = position(rowHelper.getIdxActive());
		remarkIdx = position(rowHelper.getIdxRemark());
		sICCodeIdx = position(rowHelper.getIdxSicCode());
		searchNameIdx = position(rowHelper.getIdxSearchName());
		legacyCustNrIdx = position(rowHelper.getIdxLegacyCustomerNumber());
		occFromStockCountIdx = position(rowHelper.getIdxOccupancyFromStockCount());
		debtorNumberIdx = position(rowHelper.getIdxDebtorNumber());
		defaultBUCodeIdx = position(rowHelper.getIdxDefaultBUCode());
		masterAccountNumberIdx = position(rowHelper.getIdxMasterAccountNumber());
		useMasterAccountIdx = position(rowHelper.getIdxUseMasterAccount());
		marketSegmentCodeIdx = position(rowHelper.getIdxMarketSegmentCode());
		salesAreaCodeIdx = position(rowHelper.getIdxSalesAreaCode());
		currencyCodeIdx = position(rowHelper.getIdxCurrencyCode());
		countryCodeIdx = position(rowHelper.getIdxCountryCode());
		languageCodeIdx = position(rowHelper.getIdxLanguageCode());
		visitAddressZipCodeIdx = position(rowHelper.getIdxVisitAddressZipCode());
		visitAddressCityIdx = position(rowHelper.getIdxVisitAddressCity());
		visitAddressStateIdx = position(rowHelper.getIdxVisitAddressState());
		visitAddressStreetIdx = position(rowHelper.getIdxVisitAddressStreet());
		visitAddressStreet2Idx = position(rowHelper.getIdxVisitAddressStreet2());
		lockerManagementIdx = position(rowHelper.getIdxLockerManagement());
		usesGarmentDispenserIdx = position(rowHelper.getIdxUsesGarmentDispenser());
		communicationMethodCodeIdx = position(rowHelper.getIdxCommunicationMethodCode());
		soilCountIdx = position(rowHelper.getIdxSoilCount());
		deliveryNoteLayoutCodeIdx = position(rowHelper.getIdxDeliveryNoteLayoutCode());
		correctShortagesIdx = position(rowHelper.getIdxCorrectShortages());
		standardQtyDefinitionIdx = position(rowHelper.getIdxStandardQtyDefinition());
		defaultInvoiceBUCodeIdx = position(rowHelper.getIdxDefaultInvoiceBUCode());
		idxConsignmentNoteContactPersonNumber = position(rowHelper.getIdxConsignmentNoteContactPersonNumber());
		idxConsignmentNoteContactPersonName = position(rowHelper.getIdxConsignmentNoteContactPersonName());
		idxConsignmentNoteToEmail = position(rowHelper.getIdxConsignmentNoteToEmail());
		consignmentNoteLayoutCodeIdx = position(rowHelper.getIdxConsignmentNoteLayoutCode());
		consignmentNoteLevelIdx = position(rowHelper.getIdxConsignmentNoteLevel());
		internetOrderingIdx = position(rowHelper.getIdxInternetOrdering());
		importOccupancyHHTIdx = position(rowHelper.getIdxImportOccupancyHHT());
		returnLinenIdx = position(rowHelper.getIdxReturnLinen());
		returnGarmentsIdx = position(rowHelper.getIdxReturnGarments());
		idxCodeGarmentsUniquely = position(rowHelper.getIdxCodeGarmentsUniquely());
		idxSystemUserID = position(rowHelper.getIdxSystemUserID());
		idxTimestamp = position(rowHelper.getIdxTimestamp());
		idxSwingSuitDelivery = position(rowHelper.getIdxSwingSuitDelivery());
		idxPrintLoadOptimizerDocument = position(rowHelper.getIdxPrintLoadOptimizerDocument());
		idxGarmentRentSpecification = position(rowHelper.getIdxGarmentRentSpecification());
		idxChargeRepairs = position(rowHelper.getIdxChargeRepairs());
		idxDaysNoPrepCharge = position(rowHelper.getIdxDaysNoPrepCharge());
		idxDaysSpecialGrade = position(rowHelper.getIdxDaysSpecialGrade());
		idxFirstDaysGradeCode = position(rowHelper.getIdxFirstDaysGradeCode());
		idxFirstIssueGradeCode = position(rowHelper.getIdxFirstIssueGradeCode());
		idxQualityGradeCode = position(rowHelper.getIdxQualityGradeCode());
		idxServiceTeamCode = position(rowHelper.getIdxServiceTeamCode());
		idxCorrectOverDeliveries = position(rowHelper.getIdxCorrectOverDeliveries());
		idxInvoiceLayoutCode = position(rowHelper.getIdxInvoiceLayoutCode());
		idxInvoiceCopies = position(rowHelper.getIdxInvoiceCopies());
		idxMinimumInvoiceAmount = position(rowHelper.getIdxMinimumInvoiceAmount());
		idxTaxable = position(rowHelper.getIdxTaxable());
		idxPaymentMethod = position(rowHelper.getIdxPaymentMethod());
		idxPaymentType = position(rowHelper.getIdxPaymentType());
		// After this last assignment every field reflects the current mask; none is left over from
		// an earlier call, since each is reassigned unconditionally.
		idxStatesName = position(rowHelper.getIdxStatesName());
	}

	/**
	 * This getter and all below return the stored position, or -1 if the column is hidden or
	 * setIdxColumnShown has not run. A caller reading the result set must test for -1 first, since
	 * -1 marks a column that has no value in the result.
	 */
	public int getIdxInternalCalcLOG()
	{
		return idxInternalCalcLOG;
	}

	public int getIdxInternalCalcCOG()
	{
		return idxInternalCalcCOG;
	}

	/**
	 * The id column is handled like any other: when its mask entry is false this returns -1, so
	 * code that needs the id must not assume it is present.
	 */
	public int getIDIdx()
	{
		return iDIdx;
	}

	public int getNameIdx()
	{
		return nameIdx;
	}

	public int getPhoneIdx()
	{
		return phoneIdx;
	}

	public int getLegalNameIdx()
	{
		return legalNameIdx;
	}

	public int getFaxIdx()
	{
		return faxIdx;
	}

	public int getEmailIdx()
	{
		return emailIdx;
	}

	public int getDateActiveIdx()
	{
		return dateActiveIdx;
	}

	public int getDateInactiveIdx()
	{
		return dateInactiveIdx;
	}

	public int getActiveIdx()
	{
		return activeIdx;
	}

	public int getRemarkIdx()
	{
		return remarkIdx;
	}

	public int getSICCodeIdx()
	{
		return sICCodeIdx;
	}

	public int getSearchNameIdx()
	{
		return searchNameIdx;
	}

	public int getLegacyCustNrIdx()
	{
		return legacyCustNrIdx;
	}

	public int getOccFromStockCountIdx()
	{
		return occFromStockCountIdx;
	}

	public int getDebtorNumberIdx()
	{
		return debtorNumberIdx;
	}

	public int getDefaultBUCodeIdx()
	{
		return defaultBUCodeIdx;
	}

	public int getMasterAccountNumberIdx()
	{
		return masterAccountNumberIdx;
	}

	public int getUseMasterAccountIdx()
	{
		return useMasterAccountIdx;
	}

	public int getMarketSegmentCodeIdx()
	{
		return marketSegmentCodeIdx;
	}

	public int getSalesAreaCodeIdx()
	{
		return salesAreaCodeIdx;
	}

	public int getCurrencyCodeIdx()
	{
		return currencyCodeIdx;
	}

	public int getCountryCodeIdx()
	{
		return countryCodeIdx;
	}

	public int getLanguageCodeIdx()
	{
		return languageCodeIdx;
	}

	public int getVisitAddressZipCodeIdx()
	{
		return visitAddressZipCodeIdx;
	}

	public int getVisitAddressCityIdx()
	{
		return visitAddressCityIdx;
	}

	public int getVisitAddressStateIdx()
	{
		return visitAddressStateIdx;
	}

	public int getVisitAddressStreetIdx()
	{
		return visitAddressStreetIdx;
	}

	public int getVisitAddressStreet2Idx()
	{
		return visitAddressStreet2Idx;
	}

	public int getLockerManagementIdx()
	{
		return lockerManagementIdx;
	}

	public int getUsesGarmentDispenserIdx()
	{
		return usesGarmentDispenserIdx;
	}

	public int getCommunicationMethodCodeIdx()
	{
		return communicationMethodCodeIdx;
	}

	public int getSoilCountIdx()
	{
		return soilCountIdx;
	}

	public int getDeliveryNoteLayoutCodeIdx()
	{
		return deliveryNoteLayoutCodeIdx;
	}

	public int getCorrectShortagesIdx()
	{
		return correctShortagesIdx;
	}

	public int getStandardQtyDefinitionIdx()
	{
		return standardQtyDefinitionIdx;
	}

	public int getDefaultInvoiceBUCodeIdx()
	{
		return defaultInvoiceBUCodeIdx;
	}

	public int getIdxConsignmentNoteContactPersonNumber()
	{
		return idxConsignmentNoteContactPersonNumber;
	}

	public int getIdxConsignmentNoteContactPersonName()
	{
		return idxConsignmentNoteContactPersonName;
	}

	public int getIdxConsignmentNoteToEmail()
	{
		return idxConsignmentNoteToEmail;
	}

	public int getConsignmentNoteLayoutCodeIdx()
	{
		return consignmentNoteLayoutCodeIdx;
	}

	public int getConsignmentNoteLevelIdx()
	{
		return consignmentNoteLevelIdx;
	}

	public int getInternetOrderingIdx()
	{
		return internetOrderingIdx;
	}

	public int getImportOccupancyHHTIdx()
	{
		return importOccupancyHHTIdx;
	}

	public int getReturnLinenIdx()
	{
		return returnLinenIdx;
	}

	public int getReturnGarmentsIdx()
	{
		return returnGarmentsIdx;
	}

	public int getIdxCodeGarmentsUniquely()
	{
		return idxCodeGarmentsUniquely;
	}

	public int getIdxSystemUserID()
	{
		return idxSystemUserID;
	}

	public int getIdxTimestamp()
	{
		return idxTimestamp;
	}

	public int getIdxSwingSuitDelivery()
	{
		return idxSwingSuitDelivery;
	}

	public int getIdxPrintLoadOptimizerDocument()
	{
		return idxPrintLoadOptimizerDocument;
	}

	public int getIdxGarmentRentSpecification()
	{
		return idxGarmentRentSpecification;
	}

	public int getIdxChargeRepairs()
	{
		return idxChargeRepairs;
	}

	public int getIdxDaysNoPrepCharge()
	{
		return idxDaysNoPrepCharge;
	}

	public int getIdxDaysSpecialGrade()
	{
		return idxDaysSpecialGrade;
	}

	public int getIdxFirstDaysGradeCode()
	{
		return idxFirstDaysGradeCode;
	}

	public int getIdxFirstIssueGradeCode()
	{
		return idxFirstIssueGradeCode;
	}

	public int getIdxQualityGradeCode()
	{
		return idxQualityGradeCode;
	}

	public int getIdxServiceTeamCode()
	{
		return idxServiceTeamCode;
	}

	public int getIdxCorrectOverDeliveries()
	{
		return idxCorrectOverDeliveries;
	}

	public int getIdxInvoiceLayoutCode()
	{
		return idxInvoiceLayoutCode;
	}

	public int getIdxInvoiceCopies()
	{
		return idxInvoiceCopies;
	}

	public int getIdxMinimumInvoiceAmount()
	{
		return idxMinimumInvoiceAmount;
	}

	public int getIdxTaxable()
	{
		return idxTaxable;
	}

	public int getIdxPaymentMethod()
	{
		return idxPaymentMethod;
	}

	public int getIdxPaymentType()
	{
		return idxPaymentType;
	}

	/**
	 * Whichever field it belongs to, the last shown column's position equals idxFixed plus the
	 * number of shown columns minus one.
	 */
	public int getIdxStatesName()
	{
		return idxStatesName;
	}
}
