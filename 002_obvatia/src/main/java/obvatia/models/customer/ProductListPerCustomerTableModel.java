/*
 * Builds a grid of customer product list lines with 172 columns, indices 0 to 171. The constructor
 * first reads the plant's modules and settings and then registers every column, using those flags
 * to decide which columns are shown. mapObjectToRow fills the same positions from a
 * ProductListPerCustomer and leaves module columns empty when their flag is off. getValueAt swaps
 * the user ID of column 32 for a name, no cell is editable, and the row helpers read the date and
 * invoice columns by index. The nested option groups pair integer values with resource texts for
 * the line's choice fields.
 */
package obvatia.models.customer;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.product.DTOProduct;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

/**
 * The product list per customer grid. Its rows are those of the server's
 * ProductListPerCustomerTableRowHelper (element 0 the ID, element n column n, 1..171), read from
 * the remote data container; a row made here from an object (mapObjectToRow) follows the same
 * columns. The option groups of the line's fields are here as well.
 */
public class ProductListPerCustomerTableModel extends ABSDefaultTableModel {

	private static final long serialVersionUID = 1L;

	/** Cell values the price renderers show as "multiple" and "not applicable". */
	private static final String MULTIPLE_PRICE = "MULTIPLE_PRICE";
	/**
	 * price() puts these strings into columns 82 and 83, and mapObjectToRow copies them into the
	 * net columns 88 and 89, so those cells can hold a String even though the net columns are
	 * declared Double.
	 */
	private static final String NOT_APPLICABLE_PRICE = "NOT_APPLICABLE_PRICE";

	/**
	 * Loaded in the constructor before any column is added, because every header is read from it.
	 */
	private transient ABSResourceBundle res;
	/**
	 * The module flags are all false until readModulesAndSystemSettings sets them; each one
	 * decides whether its columns are shown and whether mapObjectToRow fills them.
	 */
	private boolean hasUnderUse;
	private boolean hasWearerGarmentsBudget;
	private boolean hasCentralStock;
	private boolean hasBudget;
	private boolean hasRelatedLoanBilling;
	private boolean hasSelfPayingClients;
	private boolean hasCommission;
	private boolean hasContractPo;
	private boolean hasMinResidualValueAmount;
	/**
	 * True only when the CHARGEWASHCOGCHG/WEEK setting is on and CHANGESWEEKRELATEDTOMAX is
	 * exactly 2; it shows column 67 and is passed to the wash price check in price().
	 */
	private boolean isSscEnabled;

	/**
	 * The order matters: the bundle is loaded, the flags are read, and only then are the columns
	 * registered, so the visibility arguments see the final flag values.
	 */
	public ProductListPerCustomerTableModel() {
		res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
		readModulesAndSystemSettings();

		// Column n holds element n of the server's rows; a column of a module that is not present
		// is not shown.
		addColumn("COLUMN_0", res.getString("colID"), Long.class, false, null);
		// The calls run in index order; keep each one at the position of its COLUMN_n so that the
		// indices used by mapObjectToRow and by the row helpers still match the columns.
		addColumn("COLUMN_1", res.getString("lblCode"), String.class, true, null);
		addColumn("COLUMN_2", res.getString("lblDescription"), String.class, true, null);
		addColumn("COLUMN_3", res.getString("lblSize_Definition"), String.class, true, null);
		addColumn("COLUMN_4", res.getString("lblSize_Definition1"), String.class, true, null);
		// Columns 5 and 62 hold the same DTOFinishingMethodCodeDesc object, and column 6 repeats
		// its description as text.
		addColumn("COLUMN_5", res.getString("lblFinishing_Method"), DTOFinishingMethodCodeDesc.class, true, null);
		addColumn("COLUMN_6", res.getString("lblFinishing_Method1"), String.class, true, null);
		addColumn("COLUMN_7", res.getString("lblStart_Date"), Date.class, true, null);
		addColumn("COLUMN_8", res.getString("lblEnd_Date"), Date.class, true, null);
		addColumn("COLUMN_9", res.getString("lblCode_Uniquely"), Boolean.class, true, null);
		addColumn("COLUMN_10", res.getString("colSoilWeight"), Double.class, true, null);
		addColumn("COLUMN_11", res.getString("colOnSiteInventoryCount"), Boolean.class, true, null);
		addColumn("COLUMN_12", res.getString("colRentPriceFrequency"), Boolean.class, true, null);
		addColumn("COLUMN_13", res.getString("colChangesPerWeek"), Boolean.class, true, null);
		addColumn("COLUMN_14", res.getString("colPercentageAfterDepreciation"), Integer.class, true, null);
		// Choice columns declare their option group class as the column class, while the cell
		// itself holds the Integer option value, as mapObjectToRow shows for columns 15 and 16.
		addColumn("COLUMN_15", res.getString("lblBillingMethod_Text"), BillingMethodRBBtnGroup.class, true, null);
		addColumn("COLUMN_16", res.getString("colSoilCountMethod"), SoilCountedRBBtnGroup.class, true, null);
		addColumn("COLUMN_17", res.getString("colSrcMethod"), Integer.class, true, null);
		addColumn("COLUMN_18", res.getString("colCleanCount"), Boolean.class, true, null);
		addColumn("COLUMN_19", res.getString("colSrcPercentageSoilCount"), Float.class, true, null);
		addColumn("COLUMN_20", res.getString("colSrcPercentageInventory"), Float.class, true, null);
		addColumn("COLUMN_21", res.getString("colSrcQuantity"), Integer.class, true, null);
		addColumn("COLUMN_22", res.getString("colSrcFrequency"), SrcFrequencyRBBtnGroup.class, true, null);
		addColumn("COLUMN_23", res.getString("colChargeOverUse"), Boolean.class, true, null);
		addColumn("COLUMN_24", res.getString("colChargeStockRoomInventory"), Boolean.class, true, null);
		addColumn("COLUMN_25", res.getString("colMinimumTurnAround"), Double.class, true, null);
		addColumn("COLUMN_26", res.getString("colMinimumQuantity"), Integer.class, true, null);
		addColumn("COLUMN_27", res.getString("colQtyFreeOfCharge"), Integer.class, true, null);
		addColumn("COLUMN_28", res.getString("lblCustom_Code"), String.class, true, null);
		addColumn("COLUMN_29", res.getString("lblCustom_Description"), String.class, true, null);
		addColumn("COLUMN_30", res.getString("colCustomBundleSize"), Integer.class, true, null);
		addColumn("COLUMN_31", res.getString("colDelayedEvenExchange"), ReturnMerchandiseRBBtnGroup.class, true, null);
		// Column 32 stores the user ID; getValueAt replaces it with the name, which is why the
		// column is declared String.
		addColumn("COLUMN_32", res.getString("lblSystem_User"), String.class, true, null);
		addColumn("COLUMN_33", res.getString("lblTimestamp"), Timestamp.class, true, null);
		addColumn("COLUMN_34", res.getString("colGainReasonCode"), String.class, true, null);
		addColumn("COLUMN_35", res.getString("colGainReasonDescription"), String.class, true, null);
		addColumn("COLUMN_36", res.getString("colLostReasonCode"), String.class, true, null);
		addColumn("COLUMN_37", res.getString("colLostReasonDescription"), String.class, true, null);
		addColumn("COLUMN_38", res.getString("colLostToCode"), String.class, true, null);
		addColumn("COLUMN_39", res.getString("colLostToName"), String.class, true, null);
		addColumn("COLUMN_40", res.getString("colGainedFromCode"), String.class, true, null);
		addColumn("COLUMN_41", res.getString("colGainedFromName"), String.class, true, null);
		addColumn("COLUMN_42", res.getString("colResidualValueSchemeCode"), String.class, true, null);
		addColumn("COLUMN_43", res.getString("colResidualValueSchemeDescription"), String.class, true, null);
		addColumn("COLUMN_44", res.getString("colTypeOfMerchandise"), Integer.class, true, null);
		addColumn("COLUMN_45", res.getString("colPack"), Boolean.class, true, null);
		addColumn("COLUMN_46", res.getString("colModel"), Boolean.class, true, null);
		addColumn("COLUMN_47", res.getString("colCostsPerUse"), Double.class, true, null);
		addColumn("COLUMN_48", res.getString("colInventoryBillingType"), InvBillingTypeRBBtnGroup.class, true, null);
		addColumn("COLUMN_49", res.getString("colAutomaticSales"), Boolean.class, true, null);
		addColumn("COLUMN_50", res.getString("colEmblemTemplateCode"), String.class, true, null);
		addColumn("COLUMN_51", res.getString("colEmblemTemplateDescription"), String.class, true, null);
		addColumn("COLUMN_52", res.getString("colWashProcessCode"), String.class, true, null);
		addColumn("COLUMN_53", res.getString("colWashProcessDescription"), String.class, true, null);
		addColumn("COLUMN_54", res.getString("colCustomerRelated"), Boolean.class, true, null);
		addColumn("COLUMN_55", res.getString("colAutoReplAfterLifeTime"), Boolean.class, true, null);
		addColumn("COLUMN_56", res.getString("colSeasonTypeCode"), String.class, true, null);
		addColumn("COLUMN_57", res.getString("colSeasonTypeDescription"), String.class, true, null);
		addColumn("COLUMN_58", res.getString("colSpecificPutUpType"), PutUpTypeRBBtnGroup.class, true, null);
		addColumn("COLUMN_59", res.getString("colStraightEvenExchange"), Boolean.class, true, null);
		addColumn("COLUMN_60", res.getString("colRentQuantity"), Integer.class, true, null);
		addColumn("COLUMN_61", res.getString("colEANNumber"), Long.class, true, null);
		addColumn("COLUMN_62", res.getString("colFinishingMethodColor"), DTOFinishingMethodCodeDesc.class, true, null);
		addColumn("COLUMN_63", res.getString("colColorCode"), String.class, true, null);
		addColumn("COLUMN_64", res.getString("colColorDescription"), String.class, true, null);
		addColumn("COLUMN_65", res.getString("colSalesPersonNumber"), Long.class, true, null);
		addColumn("COLUMN_66", res.getString("colSalesPersonName"), String.class, true, null);
		// Shown only with isSscEnabled, and mapObjectToRow fills it under the same condition.
		addColumn("COLUMN_67", res.getString("colChargeWashesOnlyForCOG"), ChargeWashPriceTypesRBBtnGroup.class, isSscEnabled, null);
		addColumn("COLUMN_68", res.getString("colReturnStockAllowed"), Boolean.class, true, null);
		addColumn("COLUMN_69", res.getString("Fixed_Quantity_Inventory"), Integer.class, true, null);
		addColumn("COLUMN_70", res.getString("colMaxWashes"), Integer.class, true, null);
		addColumn("COLUMN_71", res.getString("colNumberWashesSpecialTreatment"), Integer.class, true, null);
		addColumn("COLUMN_72", res.getString("colDepositStockAllowed"), Boolean.class, true, null);
		addColumn("COLUMN_73", res.getString("colDepositStockLocation"), String.class, true, null);
		addColumn("COLUMN_74", res.getString("colDepositStockChargePercentage"), Double.class, true, null);
		addColumn("COLUMN_75", res.getString("colAllowToReplace"), Boolean.class, true, null);
		addColumn("COLUMN_76", res.getString("colRemark"), String.class, true, null);
		// The wearer garments budget flag also controls columns 136 and 137.
		addColumn("COLUMN_77", res.getString("colWearerGarmentsBudgetValue"), Integer.class, hasWearerGarmentsBudget, null);
		// Code, name, fixed flag and level of the default stockroom; mapObjectToRow fills all four
		// only when the module is present and the line has a stockroom.
		addColumn("COLUMN_78", res.getString("colDefaultStockroomCode"), String.class, hasCentralStock, null);
		addColumn("COLUMN_79", res.getString("colDefaultStockroomName"), String.class, hasCentralStock, null);
		addColumn("COLUMN_80", res.getString("colFixedStockroom"), Boolean.class, hasCentralStock, null);
		addColumn("COLUMN_81", res.getString("colStockroomDefinedAtLevel"), Integer.class, hasCentralStock, null);
		// The price columns 82 to 85 hold the GenericPrice object or one of the two marker
		// strings, not a number; the net amounts go to columns 88 to 91.
		addColumn("COLUMN_82", res.getString("Wash_Price"), GenericPrice.class, true, null);
		addColumn("COLUMN_83", res.getString("colRent_Price"), GenericPrice.class, true, null);
		addColumn("COLUMN_84", res.getString("colReplacement_Price"), GenericPrice.class, true, null);
		addColumn("COLUMN_85", res.getString("colSales_Price"), GenericPrice.class, true, null);
		// The discount columns hold the GenericDiscount objects of types 1 and 2.
		addColumn("COLUMN_86", res.getString("Wash_Discount"), GenericDiscount.class, true, null);
		addColumn("COLUMN_87", res.getString("colRent_Discount"), GenericDiscount.class, true, null);
		// Net prices are computed by mapObjectToRow from the price and the discount columns to
		// their left.
		addColumn("COLUMN_88", res.getString("colNet_Wash_Price"), Double.class, true, null);
		addColumn("COLUMN_89", res.getString("colNet_Rent_Price"), Double.class, true, null);
		addColumn("COLUMN_90", res.getString("colNet_Replacement_Price"), Double.class, true, null);
		addColumn("COLUMN_91", res.getString("colNet_Sales_Price"), Double.class, true, null);
		addColumn("COLUMN_92", res.getString("colLocation"), String.class, true, null);
		addColumn("COLUMN_93", res.getString("colChargeResValueNewOnly"), Boolean.class, true, null);
		addColumn("COLUMN_94", res.getString("colUniqueLocation"), Boolean.class, true, null);
		addColumn("COLUMN_95", res.getString("colAutoReplacementDifference"), Boolean.class, true, null);
		addColumn("COLUMN_96", res.getString("colPriceUsage"), PriceUsageRBBtnGroup.class, true, null);
		addColumn("COLUMN_97", res.getString("colSrcChargeRent"), Integer.class, true, null);
		addColumn("COLUMN_98", res.getString("colSpecificFillPercentage"), Integer.class, true, null);
		addColumn("COLUMN_99", res.getString("colImageCare"), Integer.class, true, null);
		addColumn("COLUMN_100", res.getString("colChargeRentNoReturnPoolAfterWeeks"), Integer.class, true, null);
		addColumn("COLUMN_101", res.getString("colTreatmentCheckSchemeCode"), String.class, true, null);
		addColumn("COLUMN_102", res.getString("colTreatmentCheckSchemeDescription"), String.class, true, null);
		addColumn("COLUMN_103", res.getString("lblBudgetRelevant"), Boolean.class, true, null);
		addColumn("COLUMN_104", res.getString("colDeliveryLabelLayoutCode"), String.class, true, null);
		addColumn("COLUMN_105", res.getString("colDeliveryLabelLayoutDescription"), String.class, true, null);
		addColumn("COLUMN_106", res.getString("colProductConversion"), String.class, true, null);
		addColumn("COLUMN_107", res.getString("colInvoiceFreqRelatedRentPrice"), Boolean.class, true, null);
		addColumn("COLUMN_108", res.getString("colTotalInCirculation"), Integer.class, true, null);
		addColumn("COLUMN_109", res.getString("colTotalInCirculationCharged"), Integer.class, true, null);
		addColumn("COLUMN_110", res.getString("colSalesEmployee2Name"), String.class, true, null);
		addColumn("COLUMN_111", res.getString("colAllowReturnToStock"), AllowReturnToStockRBBtnGroup.class, true, null);
		addColumn("COLUMN_112", res.getString("colMinQtyToDeliver"), Integer.class, true, null);
		addColumn("COLUMN_113", res.getString("colMaxQtyToDeliver"), Integer.class, true, null);
		addColumn("COLUMN_114", res.getString("colCostSpecificationCode"), String.class, true, null);
		addColumn("COLUMN_115", res.getString("colCostSpecificationDescription"), String.class, true, null);
		addColumn("COLUMN_116", res.getString("colChargeServiceCosts"), ChargeServiceCostsRBGroup.class, true, null);
		addColumn("COLUMN_117", res.getString("colChargeServiceCostsFor"), ChargeServiceCostsForRBGroup.class, true, null);
		addColumn("COLUMN_118", res.getString("colChargeWashesPack"), Integer.class, true, null);
		addColumn("COLUMN_119", res.getString("colSpecificWeighingCategoryCode"), String.class, true, null);
		addColumn("COLUMN_120", res.getString("colSpecificWeighingCategoryDescription"), String.class, true, null);
		addColumn("COLUMN_121", res.getString("colNANNumber"), Long.class, true, null);
		addColumn("COLUMN_122", res.getString("colAllowSales"), Integer.class, true, null);
		addColumn("COLUMN_123", res.getString("colInvoicePeriodClosed"), Boolean.class, true, null);
		addColumn("COLUMN_124", res.getString("colProductActive"), Boolean.class, true, null);
		addColumn("COLUMN_125", res.getString("colFinishingMethodActive"), Boolean.class, true, null);
		addColumn("COLUMN_126", res.getString("colOnSiteInventory"), Integer.class, true, null);
		addColumn("COLUMN_127", res.getString("colInternalCalcPercentageLog"), Double.class, true, null);
		addColumn("COLUMN_128", res.getString("colInternalCalcPercentageCog"), Double.class, true, null);
		// Column 129 is filled only from a DTO product, never from a full Product.
		addColumn("COLUMN_129", res.getString("colActivityCode"), String.class, true, null);
		addColumn("COLUMN_130", res.getString("colRentBusinessUnitCode"), String.class, true, null);
		// mapObjectToRow never sets columns 131 and 132, so rows built on the client show them
		// empty.
		addColumn("COLUMN_131", res.getString("colCostReportPrice"), CustomerCostReportPrice.class, true, null);
		addColumn("COLUMN_132", res.getString("colTotalCostPrice"), Double.class, true, null);
		addColumn("COLUMN_133", res.getString("colMinimumTurnAroundValue"), Long.class, true, null);
		addColumn("COLUMN_134", res.getString("colWeeklyCharge"), Double.class, true, null);
		// From here most columns depend on a module flag, and each flag also guards the matching
		// assignment in mapObjectToRow.
		addColumn("COLUMN_135", res.getString("colMinQuantityToInvoice"), Integer.class, hasUnderUse, null);
		addColumn("COLUMN_136", res.getString("colAllowModificationsForSales"), Boolean.class, hasWearerGarmentsBudget, null);
		addColumn("COLUMN_137", res.getString("colAllowModificationsForRent"), Boolean.class, hasWearerGarmentsBudget, null);
		addColumn("COLUMN_138", res.getString("lblBudgetUsage_Text"), Integer.class, hasBudget, null);
		addColumn("COLUMN_139", res.getString("lblCustomerBudgetDef_Code_Text"), String.class, hasBudget, null);
		addColumn("COLUMN_140", res.getString("lblCustomerBudgetDef_Desc_Text"), String.class, hasBudget, null);
		addColumn("COLUMN_141", res.getString("colNotChargeOutstandingLoans"), Boolean.class, hasRelatedLoanBilling, null);
		addColumn("COLUMN_142", res.getString("colLoanPrice"), GenericPrice.class, hasRelatedLoanBilling, null);
		addColumn("COLUMN_143", res.getString("Loans_quantity"), Integer.class, hasRelatedLoanBilling, null);
		addColumn("COLUMN_144", res.getString("colSrcPercentageBilledQty"), Float.class, true, null);
		addColumn("COLUMN_145", res.getString("colDefaultSupplier"), String.class, true, null);
		addColumn("COLUMN_146", res.getString("colResetRvUponReissue"), Integer.class, true, null);
		addColumn("COLUMN_147", res.getString("colEndRentDateMethod"), EndRentDateMethodRBBtnGroup.class, true, null);
		// This choice column uses the option group of ProductListPerCustomerResidentialTableModel.
		addColumn("COLUMN_148", res.getString("lblSelfPayment_Text"), ProductListPerCustomerResidentialTableModel.SelfPaymentRBBtnGroup.class, hasSelfPayingClients, null);
		addColumn("COLUMN_149", res.getString("colCommissionPayable"), Boolean.class, hasCommission, null);
		addColumn("COLUMN_150", res.getString("colCommissionEndDate"), Date.class, hasCommission, null);
		addColumn("COLUMN_151", res.getString("colShowFOCRentOnInvoice"), Boolean.class, true, null);
		addColumn("COLUMN_152", res.getString("colAllowPreWash"), Integer.class, true, null);
		addColumn("COLUMN_153", res.getString("GDImportRelevant"), Boolean.class, true, null);
		addColumn("COLUMN_154", res.getString("colChargeExcess"), ChargeExcessRBBtnGroup.class, true, null);
		addColumn("COLUMN_155", res.getString("colRentType"), Integer.class, true, null);
		// Indices 156, 157 and 162 to 164 are placeholders that are always hidden, so that later
		// columns keep their index; mapObjectToRow leaves them null.
		addColumn("COLUMN_156", res.getString("colNotUsed156"), String.class, false, null);
		addColumn("COLUMN_157", res.getString("colNotUsed157"), String.class, false, null);
		addColumn("COLUMN_158", res.getString("colSeasonalRent"), SeasonalRentRBBtnGroup.class, true, null);
		addColumn("COLUMN_159", res.getString("colPurchaseOrderNumber"), String.class, hasContractPo, null);
		addColumn("COLUMN_160", res.getString("ExpirationDate"), Date.class, hasContractPo, null);
		addColumn("COLUMN_161", res.getString("colPurchaseOrderLine"), Integer.class, hasContractPo, null);
		addColumn("COLUMN_162", res.getString("colNotUsed162"), String.class, false, null);
		addColumn("COLUMN_163", res.getString("colNotUsed163"), String.class, false, null);
		addColumn("COLUMN_164", res.getString("colNotUsed164"), String.class, false, null);
		addColumn("COLUMN_165", res.getString("colMinResidualValueAmount"), Boolean.class, hasMinResidualValueAmount, null);
		// Shown whenever the module is present, but mapObjectToRow fills column 166 only for lines
		// that have the minimum residual value flag set.
		addColumn("COLUMN_166", res.getString("CustomerMinResValueAmount"), GenericPrice.class, hasMinResidualValueAmount, null);
		// The rent and sales budget definitions depend on the same budget flag as columns 138 to
		// 140.
		addColumn("COLUMN_167", res.getString("colRentBudgetDefinitionCode"), String.class, hasBudget, null);
		addColumn("COLUMN_168", res.getString("colRentBudgetDefinitionDescription"), String.class, hasBudget, null);
		addColumn("COLUMN_169", res.getString("colSalesBudgetDefinitionCode"), String.class, hasBudget, null);
		addColumn("COLUMN_170", res.getString("colSalesBudgetDefinitionDescription"), String.class, hasBudget, null);
		// The last column is 171, so every row needs 172 elements.
		addColumn("COLUMN_171", res.getString("colCalculatedPrice"), Double.class, true, null);
	}

	/**
	 * All flags come from the plant of the session's business unit and are read only here, in the
	 * constructor, so they stay fixed for the life of the model.
	 */
	private void readModulesAndSystemSettings() {
		try {
			String plant = ABSSettings.getCurrentBusinessUnit().getPlant().getCode();
			ProxyAppServer proxy = ProxyAppServer.getInstance();
			// Each call asks the server about one module, so building the model makes up to twelve
			// module queries and two setting queries.
			hasUnderUse = proxy.hasModule(plant, "UNDERUSE");
			hasWearerGarmentsBudget = proxy.hasModule(plant, "WEARERGARMENTSBUDGET");
			hasCentralStock = proxy.hasModule(plant, "CENTRALSTOCK");
			// the same rule as the server: textile controlling, budget management invoicing, or
			// budget control together with the web portal BI
			hasBudget = proxy.hasModule(plant, "TEXTILECONTROLLING") || proxy.hasModule(plant, "BUDGETMGMTINVOICING")
					|| (proxy.hasModule(plant, "BUDGETCONTROL") && proxy.hasModule(plant, "WEBPORTALBI"));
			hasRelatedLoanBilling = proxy.hasModule(plant, "RELATEDLOANBILLING");
			hasSelfPayingClients = proxy.hasModule(plant, "SELFPAYINGCLIENTS");
			hasCommission = proxy.hasModule(plant, "COMMISSION");
			hasContractPo = proxy.hasModule(plant, "CONTRACTPO");
			hasMinResidualValueAmount = proxy.hasModule(plant, "MINRESIDUALVALUEAMOUNT");
			// Both settings must hold: the boolean one on and the integer one exactly 2; any other
			// integer keeps column 67 hidden and passes false to isPriceApplicable.
			isSscEnabled = proxy.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && proxy.getIntegerSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
		} catch (Exception e) {
			// the flags not read yet stay false, so their columns are hidden
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * The system user column holds the user's ID; it shows the user's name.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		// Only a Long is converted, so a cell holding null or any other type passes through
		// unchanged; the name is fetched from the server on every call, including each repaint.
		if (column == 32 && value instanceof Long) {
			return ProxyAppServer.getInstance().getSysUserName(((Long) value).longValue());
		}
		return value;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Every cell is read-only, whether or not its column is shown.
		return false;
	}

	/**
	 * The line has not ended before today.
	 */
	public boolean isActiveTodayOrInTheFuture(int row) {
		// An out-of-range row, such as -1, gives false instead of throwing.
		if (row < 0 || row >= getRowCount()) {
			return false;
		}
		// Column 8 holds the end date, set from getDateInactive in mapObjectToRow; a line without
		// an end date counts as open-ended.
		Date dateInactive = (Date) getValueAtForNotVisibleColumn(row, 8);
		// A comparison result of 0 passes the >= test, so a line whose end date equals today still
		// counts as active; only an end date before today makes it inactive.
		return dateInactive == null || ABSUtil.compareSQLDates(dateInactive, new Date(System.currentTimeMillis())) >= 0;
	}

	/**
	 * The line starts after today.
	 */
	public boolean isActiveInTheFuture(int row) {
		if (row < 0 || row >= getRowCount()) {
			return false;
		}
		// Column 7 holds the start date; a line without one is never treated as starting in the
		// future.
		Date dateActive = (Date) getValueAtForNotVisibleColumn(row, 7);
		// The strict > means a line starting today counts as already active, not as future.
		return dateActive != null && ABSUtil.compareSQLDates(dateActive, new Date(System.currentTimeMillis())) > 0;
	}

	public boolean isInvoicePeriodClosed(int row) {
		if (row < 0 || row >= getRowCount()) {
			return false;
		}
		// Column 123 holds the Boolean invoice period flag; a null cell counts as not closed.
		Object value = getValueAtForNotVisibleColumn(row, 123);
		return value != null && ((Boolean) value).booleanValue();
	}

	/**
	 * The row of a line held on the client (the same columns as the server's rows; the cost
	 * report price and the total cost price are only made by the server).
	 */
	@Override
	protected ArrayList mapObjectToRow(Object obj) {
		// The object must be a ProductListPerCustomer, otherwise the cast throws
		// ClassCastException.
		ProductListPerCustomer plpc = (ProductListPerCustomer) obj;
		// One slot per column from 0 to 171; slots left unset stay null and show empty, which is
		// how hidden module columns and missing references appear.
		Object[] row = new Object[172];

		row[0] = Long.valueOf(plpc.getID());
		DTOProduct dtoProduct = plpc.getDTOProduct();
		Product product = plpc.getProduct();
		// A DTO product takes precedence over the full Product; only the DTO supplies the activity
		// code of column 129, so a row built from a Product leaves it empty.
		if (dtoProduct != null) {
			row[1] = dtoProduct.getCode();
			row[2] = dtoProduct.getDescription();
			row[44] = Integer.valueOf(dtoProduct.getTypeOfMerchandise());
			row[45] = Boolean.valueOf(dtoProduct.isPack());
			row[46] = Boolean.valueOf(dtoProduct.isModel());
			row[129] = dtoProduct.getDTOActivity() == null ? null : dtoProduct.getDTOActivity().getCode();
		} else if (product != null) {
			row[1] = product.getCode();
			// Descriptions of full objects go through the session-language lookup in
			// description(), while DTO descriptions are used as given.
			row[2] = description(product);
			row[44] = Integer.valueOf(product.getTypeOfMerchandise());
			row[45] = Boolean.valueOf(product.isPack());
			row[46] = Boolean.valueOf(product.isModel());
		}
		// The DTO size definition again takes precedence; with neither, columns 3 and 4 stay
		// empty.
		if (plpc.getDTOSizeDefinition() != null) {
			row[3] = plpc.getDTOSizeDefinition().getCode();
			row[4] = plpc.getDTOSizeDefinition().getDescription();
		} else if (plpc.getSizeDefinition() != null) {
			row[3] = plpc.getSizeDefinition().getCode();
			row[4] = description(plpc.getSizeDefinition());
		}
		DTOFinishingMethodCodeDesc finMethod = plpc.getDTOFinMethod();
		// Without a DTO, one is built from the finishing method entity, so columns 5 and 62 always
		// get the same code, description and color.
		if (finMethod == null && plpc.getFinishingMethod() != null) {
			finMethod = new DTOFinishingMethodCodeDesc(plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(),
					description(plpc.getFinishingMethod()), plpc.getFinishingMethod().getColor());
		}
		row[5] = finMethod;
		row[6] = finMethod == null ? null : finMethod.getDescription();
		row[62] = finMethod;

		row[7] = plpc.getDateActive();
		row[8] = plpc.getDateInactive();
		row[9] = Boolean.valueOf(plpc.isCodeUniquely());
		row[10] = Double.valueOf(plpc.getSoilWeight());
		row[11] = Boolean.valueOf(plpc.isOnSiteInventoryCount());
		row[12] = Boolean.valueOf(plpc.isRentPriceFrequency());
		row[13] = Boolean.valueOf(plpc.isChangesPerWeek());
		row[14] = Integer.valueOf(plpc.getPercentageAfterDepreciation());
		row[15] = Integer.valueOf(plpc.getBillingMethod());
		row[16] = Integer.valueOf(plpc.getSoilCountMethod());
		row[17] = Integer.valueOf(plpc.getSrcMethod());
		row[18] = Boolean.valueOf(plpc.isCleanCount());
		row[19] = Float.valueOf(plpc.getSrcPercentageSoilCount());
		row[20] = Float.valueOf(plpc.getSrcPercentageInventory());
		row[21] = Integer.valueOf(plpc.getSrcQuantity());
		row[22] = Integer.valueOf(plpc.getSrcFrequency());
		row[23] = Boolean.valueOf(plpc.isChargeOverUse());
		row[24] = Boolean.valueOf(plpc.isChargeStockRoomInventory());
		row[25] = Double.valueOf(plpc.getMinimumTurnAround());
		row[26] = Integer.valueOf(plpc.getMinimumQuantity());
		row[27] = Integer.valueOf(plpc.getQtyFreeOfCharge());
		row[28] = plpc.getCustomCode();
		row[29] = plpc.getCustomDescription();
		row[30] = Integer.valueOf(plpc.getCustomBundleSize());
		row[31] = Integer.valueOf(plpc.getDelayedEvenExchange());
		// Stored as the ID; getValueAt turns it into the user's name for display.
		row[32] = Long.valueOf(plpc.getSystemUserID());
		row[33] = plpc.getTimestamp();

		// Reasons are taken in the session language, while lost-to and gained-from below use the
		// object's own description.
		if (plpc.getGainReason() != null) {
			row[34] = plpc.getGainReason().getCode();
			row[35] = description(plpc.getGainReason());
		}
		if (plpc.getLostReason() != null) {
			row[36] = plpc.getLostReason().getCode();
			row[37] = description(plpc.getLostReason());
		}
		if (plpc.getLostTo() != null) {
			row[38] = plpc.getLostTo().getCode();
			row[39] = plpc.getLostTo().getDescription();
		}
		if (plpc.getGainedFrom() != null) {
			row[40] = plpc.getGainedFrom().getCode();
			row[41] = plpc.getGainedFrom().getDescription();
		}
		// The DTO scheme takes precedence over the entity, as for the emblem template below.
		DTOCodeDesc rvScheme = plpc.getDTOResidualValueScheme();
		if (rvScheme != null) {
			row[42] = rvScheme.getCode();
			row[43] = rvScheme.getDescription();
		} else if (plpc.getResidualValueScheme() != null) {
			row[42] = plpc.getResidualValueScheme().getCode();
			row[43] = plpc.getResidualValueScheme().getDescription();
		}
		row[48] = Integer.valueOf(plpc.getInventoryBillingType());
		row[49] = Boolean.valueOf(plpc.isAutomaticSales());
		DTOCodeDesc emblem = plpc.getDTOEmblemTemplate();
		if (emblem != null) {
			row[50] = emblem.getCode();
			row[51] = emblem.getDescription();
		} else if (plpc.getEmblemTemplate() != null) {
			row[50] = plpc.getEmblemTemplate().getCode();
			row[51] = plpc.getEmblemTemplate().getDescription();
		}
		// Each reference is checked for null first, because description() does not accept null.
		if (plpc.getWashProcess() != null) {
			row[52] = plpc.getWashProcess().getCode();
			row[53] = description(plpc.getWashProcess());
		}
		row[54] = Boolean.valueOf(plpc.isCustomerRelated());
		row[55] = Boolean.valueOf(plpc.isAutoReplAfterLifeTime());
		if (plpc.getSeasonType() != null) {
			row[56] = plpc.getSeasonType().getCode();
			row[57] = description(plpc.getSeasonType());
		}
		row[58] = Integer.valueOf(plpc.getSpecificPutUpType());
		row[59] = Boolean.valueOf(plpc.isStraightEvenExchange());
		row[60] = Integer.valueOf(plpc.getInventoryInCirc());
		// A value of -999 is shown as an empty cell; any other value, including 0, is boxed.
		row[61] = plpc.getEANNumber() == -999L ? null : Long.valueOf(plpc.getEANNumber());
		// The DTO path reads getNumber and the entity path getEmployeeNumber; both end up as the
		// Long in column 65.
		if (plpc.getDTOSalesPerson() != null) {
			row[65] = Long.valueOf(plpc.getDTOSalesPerson().getNumber());
			row[66] = plpc.getDTOSalesPerson().getName();
		} else if (plpc.getSalesPerson() != null) {
			row[65] = Long.valueOf(plpc.getSalesPerson().getEmployeeNumber());
			row[66] = plpc.getSalesPerson().getName();
		}
		// Filled only when column 67 is shown, matching the constructor.
		if (isSscEnabled)
			row[67] = Integer.valueOf(plpc.getChargeWashesOnlyForCOG());
		row[68] = Boolean.valueOf(plpc.isReturnStockAllowed());
		// -999 is shown as an empty cell, as for the EAN number.
		row[69] = plpc.getFixedQuantity() == -999 ? null : Integer.valueOf(plpc.getFixedQuantity());
		row[70] = Integer.valueOf(plpc.getMaxWashes());
		row[71] = Integer.valueOf(plpc.getNumberWashesSpecialTreatment());
		row[72] = Boolean.valueOf(plpc.isDepositStockAllowed());
		row[73] = plpc.getDepositStockLocation();
		row[74] = Double.valueOf(plpc.getDepositStockChargePercentage());
		row[75] = Boolean.valueOf(plpc.isAllowToReplace());
		row[76] = plpc.getRemark();
		// Filled only when column 77 is shown.
		if (hasWearerGarmentsBudget)
			row[77] = Integer.valueOf(plpc.getWearerGarmentsBudgetValue());
		StockRoom stockroom = plpc.getDefaultStockroom();
		// All four stockroom cells need both the module and a default stockroom; otherwise they
		// stay empty.
		if (hasCentralStock && stockroom != null) {
			row[78] = stockroom.getCode();
			row[79] = stockroom.getName();
			row[80] = Boolean.valueOf(stockroom.isFixedStockroom());
			row[81] = Integer.valueOf(stockroom.getStockroomDefinedAtLevel());
		}
		// Types 1 to 4 fill the price columns 82 to 85 and the net columns 88 to 91. For a
		// GenericPrice the net is price times (100 - discount) / 100, with the discount used only
		// for types 1 and 2; e.g. price 20.0 with discount 15 gives 17.0, while a type 3 price of
		// 20.0 stays 20.0. A marker string or null is copied unchanged into the net column.
		for (int type = 1; type <= 4; type++) {
			Object price = price(plpc, type);
			row[81 + type] = price;
			if (price instanceof GenericPrice) {
				double discount = type <= 2 ? plpc.getCurrentDiscountValue(type) : 0;
				row[87 + type] = Double.valueOf(((GenericPrice) price).getPrice() * (100 - discount) / 100);
			} else {
				row[87 + type] = price;
			}
		}
		// Columns 86 and 87 hold the discount objects of types 1 and 2, the same types whose
		// discount values reduced the net prices above.
		row[86] = plpc.getCurrentDiscount(1);
		row[87] = plpc.getCurrentDiscount(2);
		row[92] = plpc.getLocation();
		row[93] = Boolean.valueOf(plpc.isChargeResValueNewOnly());
		row[94] = Boolean.valueOf(plpc.isUniqueLocation());
		row[95] = Boolean.valueOf(plpc.isAutoReplacementDifference());
		row[96] = Integer.valueOf(plpc.getPriceUsage());
		row[97] = Integer.valueOf(plpc.getSrcChargeRent());
		row[98] = plpc.getSpecificFillPercentage();
		row[99] = Integer.valueOf(plpc.getImageCare());
		row[100] = Integer.valueOf(plpc.getChargeRentNoReturnPoolAfterWeeks());
		// Code and description of the scheme are both read from the object itself, with no
		// language lookup.
		if (plpc.getTreatmentCheckScheme() != null) {
			row[101] = plpc.getTreatmentCheckScheme().getCode();
			row[102] = plpc.getTreatmentCheckScheme().getDescription();
		}
		row[103] = Boolean.valueOf(plpc.isBudgetRelevant());
		if (plpc.getDeliveryLabelLayout() != null) {
			row[104] = plpc.getDeliveryLabelLayout().getCode();
			row[105] = plpc.getDeliveryLabelLayout().getDescription();
		}
		// Only the destination product's code is shown; a conversion without a destination leaves
		// the cell empty.
		if (plpc.getProductConversion() != null && plpc.getProductConversion().getDestinationProduct() != null)
			row[106] = plpc.getProductConversion().getDestinationProduct().getCode();
		row[107] = Boolean.valueOf(plpc.isInvoiceFreqRelatedRentPrice());
		row[108] = Integer.valueOf(plpc.getTotalInCirculation());
		row[109] = Integer.valueOf(plpc.getTotalInCirculationCharged());
		// The DTO second sales employee takes precedence over the entity.
		if (plpc.getDTOSalesEmployee2() != null)
			row[110] = plpc.getDTOSalesEmployee2().getName();
		else if (plpc.getSalesEmployee2() != null)
			row[110] = plpc.getSalesEmployee2().getName();
		row[111] = Integer.valueOf(plpc.getAllowReturnToStock());
		// -1 is shown as an empty cell; any other value, including 0, is shown as a number.
		row[112] = plpc.getMinQtyToDeliver() == -1 ? null : Integer.valueOf(plpc.getMinQtyToDeliver());
		row[113] = plpc.getMaxQtyToDeliver() == -1 ? null : Integer.valueOf(plpc.getMaxQtyToDeliver());
		if (plpc.getCustomerCostSpecification() != null) {
			row[114] = plpc.getCustomerCostSpecification().getCode();
			row[115] = plpc.getCustomerCostSpecification().getDescription();
		}
		row[116] = Integer.valueOf(plpc.getChargeServiceCosts());
		row[117] = Integer.valueOf(plpc.getChargeServiceCostsFor());
		row[118] = Integer.valueOf(plpc.getChargeWashesPack());
		if (plpc.getSpecificWeighingCategory() != null) {
			row[119] = plpc.getSpecificWeighingCategory().getCode();
			row[120] = description(plpc.getSpecificWeighingCategory());
		}
		row[121] = Long.valueOf(plpc.getNANNumber());
		row[122] = Integer.valueOf(plpc.getAllowSales());
		row[123] = Boolean.valueOf(plpc.isInvoicePeriodClosed());
		row[124] = Boolean.valueOf(plpc.isProductActive());
		row[125] = Boolean.valueOf(plpc.isFinishingMethodActive());
		row[126] = Integer.valueOf(plpc.getOnSiteInventory());
		// -999.0 is compared exactly and shown as empty; any other value is boxed.
		row[127] = plpc.getInternalCalcPercentageLog() == -999.0 ? null : Double.valueOf(plpc.getInternalCalcPercentageLog());
		row[128] = plpc.getInternalCalcPercentageCog() == -999.0 ? null : Double.valueOf(plpc.getInternalCalcPercentageCog());
		// Only the code of the rent business unit is kept.
		row[130] = plpc.getRentBusinessUnit() == null ? null : plpc.getRentBusinessUnit().getCode();
		row[133] = Long.valueOf(plpc.getMinimumTurnAroundValue());
		row[134] = Double.valueOf(plpc.getWeeklyCharge());
		// Filled only when column 135 is shown.
		if (hasUnderUse)
			row[135] = Integer.valueOf(plpc.getMinQuantityToInvoice());
		if (hasWearerGarmentsBudget) {
			row[136] = Boolean.valueOf(plpc.isAllowModificationsForSales());
			row[137] = Boolean.valueOf(plpc.isAllowModificationsForRent());
		}
		// The general budget definition (139, 140) and the rent and sales ones (167 to 170) depend
		// on the same flag, matching their visibility in the constructor.
		if (hasBudget) {
			row[138] = Integer.valueOf(plpc.getBudgetUsage());
			if (plpc.getCustomerBudegetDef() != null) {
				row[139] = plpc.getCustomerBudegetDef().getCode();
				row[140] = plpc.getCustomerBudegetDef().getDescription();
			}
			if (plpc.getRentCustBudgetDefinition() != null) {
				row[167] = plpc.getRentCustBudgetDefinition().getCode();
				row[168] = plpc.getRentCustBudgetDefinition().getDescription();
			}
			if (plpc.getSalesCustBudgetDefinition() != null) {
				row[169] = plpc.getSalesCustBudgetDefinition().getCode();
				row[170] = plpc.getSalesCustBudgetDefinition().getDescription();
			}
		}
		if (hasRelatedLoanBilling) {
			row[141] = Boolean.valueOf(plpc.isNotChargeOutstandingLoans());
			// The loan price column takes getCurrentPrice(104) as the price object itself; it has
			// no net column.
			row[142] = plpc.getCurrentPrice(104);
			row[143] = Integer.valueOf(plpc.getOutstandingLoan());
		}
		row[144] = Float.valueOf(plpc.getSrcPercentageBilledQty());
		row[145] = plpc.getDefaultSupplier() == null ? null : plpc.getDefaultSupplier().getName();
		row[146] = Integer.valueOf(plpc.getResetRvUponReissue());
		row[147] = Integer.valueOf(plpc.getEndRentDateMethod());
		if (hasSelfPayingClients)
			row[148] = Integer.valueOf(plpc.getSelfPayment());
		if (hasCommission) {
			row[149] = Boolean.valueOf(plpc.isCommissionPayable());
			row[150] = plpc.getCommissionEndDate();
		}
		row[151] = Boolean.valueOf(plpc.isShowFOCRentOnInvoice());
		row[152] = Integer.valueOf(plpc.getAllowPreWash());
		row[153] = Boolean.valueOf(plpc.isGdImportRelevant());
		row[154] = plpc.getChargeExcess();
		// The rent type depends on whether the under-use module is present, so that flag is passed
		// on.
		row[155] = Integer.valueOf(plpc.getRentType(hasUnderUse));
		row[158] = Integer.valueOf(plpc.getSeasonalRent());
		// Number and expiration date come from the purchase order, and the line number from its
		// own line object, checked separately.
		if (plpc.getContractPurchaseOrder() != null) {
			row[159] = plpc.getContractPurchaseOrder().getPurchaseOrderNumber();
			row[160] = plpc.getContractPurchaseOrder().getExpirationDate();
		}
		if (plpc.getContractPurchaseOrderLine() != null)
			row[161] = Integer.valueOf(plpc.getContractPurchaseOrderLine().getLineNumber());
		if (hasMinResidualValueAmount) {
			row[165] = Boolean.valueOf(plpc.isMinResidualValueAmount());
			// Price type 108 is read only for lines with the minimum residual value flag set;
			// otherwise column 166 stays empty even when the module is present.
			if (plpc.isMinResidualValueAmount())
				row[166] = plpc.getCurrentPrice(108);
		}
		// The calculated price is current price type 3 times the customer's contract coefficient,
		// e.g. 8.0 times 1.25 gives 10.0; it stays empty without a customer or without such a
		// price.
		if (plpc.getCustomer() != null && plpc.getCurrentPrice(3) != null)
			row[171] = Double.valueOf(plpc.getCurrentPrice(3).getPrice() * plpc.getCustomer().getContractCoefficient());

		// The caller receives a list, so the array is copied element by element, nulls included,
		// keeping all 172 positions.
		ArrayList result = new ArrayList(row.length);
		for (int i = 0; i < row.length; i++)
			result.add(row[i]);
		return result;
	}

	/**
	 * The current price of the type, as the server gives it (see ProductListPerCustomerTableRowHelper).
	 */
	private Object price(ProductListPerCustomer plpc, int type) {
		// A wash price, type 1, that isPriceApplicable rejects is replaced by the not-applicable
		// marker when getChargeWashesOnlyForCOG is non-zero, and by null, an empty cell, when it
		// is 0.
		if (type == 1 && !plpc.isPriceApplicable(1, hasUnderUse, isSscEnabled))
			return plpc.getChargeWashesOnlyForCOG() != 0 ? NOT_APPLICABLE_PRICE : null;
		// A rent price, type 2, on a line with changes per week gives the multiple marker instead
		// of a single price.
		if (type == 2 && plpc.isChangesPerWeek())
			return MULTIPLE_PRICE;
		// Types 3 and 4, and types 1 and 2 that pass the checks above, return the current price,
		// which may be null.
		return plpc.getCurrentPrice(type);
	}

	/**
	 * Unlike the helper in PendingDeliveriesTableModel this one does not accept null; every caller
	 * in mapObjectToRow checks the object first.
	 */
	private String description(PersistentObjectDesc po) {
		DescriptionObject d = po.getDescription(ABSSettings.getCurrentLanguage());
		return d != null ? d.getDescription() : po.getDescription();
	}

	/* ---------------- option groups of the line's fields ---------------- */

	public static ABSRBBtnGroupModel createBillingMethodRBGroupModel() {
		// Each call returns a new group, so callers never share one instance.
		return new BillingMethodRBBtnGroup();
	}

	public static class BillingMethodRBBtnGroup extends ABSRBBtnGroupModel {
		public BillingMethodRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values and texts are parallel arrays: the text for value v is read from key
			// BillingMethod_v, so 1 to 5 read BillingMethod_1 to BillingMethod_5. Every group
			// below follows this pattern with its own prefix, and each loads its own bundle
			// because a static nested class has no model instance to take res from.
			optionValues = new int[] { 1, 2, 3, 4, 5 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("BillingMethod_" + optionValues[i]);
			}
		}
	}

	public static class EndRentDateMethodRBBtnGroup extends ABSRBBtnGroupModel {
		public EndRentDateMethodRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 0 and 1, the ones column 147 holds from getEndRentDateMethod.
			optionValues = new int[] { 0, 1 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("EndRentDateMethod_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createInvBillingTypeBM2RBGroupModel() {
		return new InvBillingTypeBM2RBBtnGroup();
	}

	public static class InvBillingTypeBM2RBBtnGroup extends ABSRBBtnGroupModel {
		public InvBillingTypeBM2RBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Only 0 and 1, read from the InvBillingTypeBM2_ keys, where InvBillingTypeRBBtnGroup
			// offers 0 to 4.
			optionValues = new int[] { 0, 1 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("InvBillingTypeBM2_" + optionValues[i]);
			}
		}
	}

	public static class ChargeExcessRBBtnGroup extends ABSRBBtnGroupModel {
		public ChargeExcessRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Column 154 declares this class; mapObjectToRow stores getChargeExcess there as it is
			// returned.
			optionValues = new int[] { 0, 1, 2 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("ChargeExcess_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createCalcRentEveryRBGroupModel() {
		return new CalcRentEveryRBBtnGroup();
	}

	public static class CalcRentEveryRBBtnGroup extends ABSRBBtnGroupModel {
		public CalcRentEveryRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Five options, 1 to 5, read from CalcRentEvery_1 to CalcRentEvery_5.
			optionValues = new int[] { 1, 2, 3, 4, 5 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("CalcRentEvery_" + optionValues[i]);
			}
		}
	}

	public static class PriceUsageRBBtnGroup extends ABSRBBtnGroupModel {
		public PriceUsageRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 1 to 3, matching the getPriceUsage values that column 96 holds.
			optionValues = new int[] { 1, 2, 3 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("PriceUsage_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createInvBillingTypeRBGroupModel() {
		return new InvBillingTypeRBBtnGroup();
	}

	public static class InvBillingTypeRBBtnGroup extends ABSRBBtnGroupModel {
		public InvBillingTypeRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Five values starting at 0; column 48 declares this class and holds
			// getInventoryBillingType.
			optionValues = new int[] { 0, 1, 2, 3, 4 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("InvBillingType_" + optionValues[i]);
			}
		}
	}

	public static class ChargeServiceCostsRBGroup extends ABSRBBtnGroupModel {
		public ChargeServiceCostsRBGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 0 to 2 for column 116, which holds getChargeServiceCosts.
			optionValues = new int[] { 0, 1, 2 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("ChargeServiceCosts_" + optionValues[i]);
			}
		}
	}

	public static class ChargeServiceCostsForRBGroup extends ABSRBBtnGroupModel {
		public ChargeServiceCostsForRBGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 0 and 1 for column 117, which holds getChargeServiceCostsFor.
			optionValues = new int[] { 0, 1 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("ChargeServiceCostsFor_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createChargeWashPriceTypesRBGroupModel() {
		return new ChargeWashPriceTypesRBBtnGroup();
	}

	public static class ChargeWashPriceTypesRBBtnGroup extends ABSRBBtnGroupModel {
		public ChargeWashPriceTypesRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 0 to 4 for column 67. A non-zero value is what makes price() mark a rejected
			// wash price as not applicable instead of leaving the cell empty.
			optionValues = new int[] { 0, 1, 2, 3, 4 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("ChargeWashPriceTypes_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createReturnMerchandiseRBGroupModel() {
		return new ReturnMerchandiseRBBtnGroup();
	}

	public static class ReturnMerchandiseRBBtnGroup extends ABSRBBtnGroupModel {
		public ReturnMerchandiseRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Seven values starting at 1, for column 31, which holds getDelayedEvenExchange.
			optionValues = new int[] { 1, 2, 3, 4, 5, 6, 7 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("ReturnMerchandise_" + optionValues[i]);
			}
		}
	}

	public static class SeasonalRentRBBtnGroup extends ABSRBBtnGroupModel {
		public SeasonalRentRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 0 and 1 for column 158, which holds getSeasonalRent.
			optionValues = new int[] { 0, 1 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("SeasonalRent_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createSoilCountedRBGroupModel() {
		return new SoilCountedRBBtnGroup();
	}

	public static class SoilCountedRBBtnGroup extends ABSRBBtnGroupModel {
		public SoilCountedRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 1 and 2 for column 16, which holds getSoilCountMethod.
			optionValues = new int[] { 1, 2 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("SoilCountMethod_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createSystematicReplacementRBGroupModel() {
		return new SystematicReplacementRBBtnGroup();
	}

	public static class SystematicReplacementRBBtnGroup extends ABSRBBtnGroupModel {
		public SystematicReplacementRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Four options, 1 to 4, read from SystematicReplacement_1 to SystematicReplacement_4.
			optionValues = new int[] { 1, 2, 3, 4 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("SystematicReplacement_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createSrcFrequencyRBGroupModel() {
		return new SrcFrequencyRBBtnGroup();
	}

	public static class SrcFrequencyRBBtnGroup extends ABSRBBtnGroupModel {
		public SrcFrequencyRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 1 to 4 for column 22, which holds getSrcFrequency.
			optionValues = new int[] { 1, 2, 3, 4 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("SrcFrequency_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createPutUpTypeGroupModel() {
		return new PutUpTypeRBBtnGroup();
	}

	public static class PutUpTypeRBBtnGroup extends ABSRBBtnGroupModel {
		public PutUpTypeRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 1 to 4 for column 58, which holds getSpecificPutUpType.
			optionValues = new int[] { 1, 2, 3, 4 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("PutUpType_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createConfirmProductOnPdaGroupModel() {
		return new ConfirmProductOnPdaRBBtnGroup();
	}

	public static class ConfirmProductOnPdaRBBtnGroup extends ABSRBBtnGroupModel {
		public ConfirmProductOnPdaRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 0 and 1, read from ConfirmProductOnPda_0 and ConfirmProductOnPda_1.
			optionValues = new int[] { 0, 1 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("ConfirmProductOnPda_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createAllowReturnToStockRBGroup() {
		return new AllowReturnToStockRBBtnGroup();
	}

	public static class AllowReturnToStockRBBtnGroup extends ABSRBBtnGroupModel {
		public AllowReturnToStockRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 0 to 3 for column 111, which holds getAllowReturnToStock.
			optionValues = new int[] { 0, 1, 2, 3 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("AllowReturnToStock_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createRaggedItemActionsRBGroup() {
		return new RaggedItemActionsRBBtnGroup();
	}

	public static class RaggedItemActionsRBBtnGroup extends ABSRBBtnGroupModel {
		public RaggedItemActionsRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Seven options starting at 0; note that the key prefix is the singular
			// RaggedItemAction_.
			optionValues = new int[] { 0, 1, 2, 3, 4, 5, 6 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("RaggedItemAction_" + optionValues[i]);
			}
		}
	}

	public static ABSRBBtnGroupModel createAutoSoilRBGroupModel() {
		return new AutoSoilRBBtnGroup();
	}

	public static class AutoSoilRBBtnGroup extends ABSRBBtnGroupModel {
		public AutoSoilRBBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			// Values 1 and 2, read from AutoSoil_1 and AutoSoil_2.
			optionValues = new int[] { 1, 2 };
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("AutoSoil_" + optionValues[i]);
			}
		}
	}

}
