/*
 * Turns one customer product list line into the flat row of cell values the client's grid shows,
 * with the ID at index 0 and one column at each later index. mapObjectToRow is the only entry
 * point. For each cell it prefers the code/description DTOs carried on the line and falls back to
 * the full objects, then calls price, totalCostPrice, findPrice and description for the derived
 * cells. The constructor's settings stay fixed for the helper's life and decide which optional
 * column groups are filled. Values not carried on the line come from contractMgr, and a failing
 * lookup is only logged, so its cell stays null and the row is still returned.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.product.DTOProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;

/**
 * The rows of the product list per customer grid (ProductListPerCustomerTableModel of the client):
 * element 0 the ID, element n the value of column n (1..171). The rows come either from
 * ProductListPerCustomerPDHelper (code/description DTOs, only the visible columns loaded) or from
 * a full object added to or updated in the remote data container.
 * <pre>
 *   1- 6 product code, description, size code, description, finishing method (DTO with colour), description
 *   7-33 the line's own fields in the order of its constructor (dates ... system user, timestamp)
 *  34-43 gain reason, lost reason, lost to, gained from, residual value scheme (code, description)
 *  44-46 type of merchandise, pack, model      47 costs per use (not kept: null)
 *  48-59 inventory billing type ... emblem template (50-51), washing process (52-53), season type
 *  60 rental quantity  61 EAN  62 finishing method (DTO with colour)  63-64 colour (not kept: null)
 *  65-66 sales person  67-77 COG, stock and deposit fields  78-81 default stockroom (central stock)
 *  82-85 prices of type 1-4  86-87 wash and rent discount  88-91 net prices of type 1-4
 *  92-130 further fields of the line (123 invoice period closed, 124/125 product/method active)
 *  131 cost report price  132 total cost price  133 min turn around value  134 weekly charge
 *  135 min quantity to invoice (under use)  136-140 wearer budget, budget usage and definition
 *  141-143 related loan billing  144-155 further fields  158 seasonal rent  159-161 purchase order
 *  165-166 minimum residual value amount  167-170 rent and sales budget definition
 *  171 calculated residual value (replacement price times the contract coefficient)
 * </pre>
 * Columns 47, 63, 64, 156, 157, 162, 163 and 164 stay null.
 */
public class ProductListPerCustomerTableRowHelper implements ITableRowHelper
{
	/** Cell values the client's price renderers show as "multiple" and "not applicable". */
	private static final String MULTIPLE_PRICE = "MULTIPLE_PRICE";
	private static final String NOT_APPLICABLE_PRICE = "NOT_APPLICABLE_PRICE";

	/**
	 * Index 0 plus columns 1..171. Both the working array and the returned list have exactly this
	 * many entries, so a new column needs this raised in step with the client's table model.
	 */
	private static final int NO_OF_COLUMNS = 172;

	/**
	 * Used only by description() to pick the localized text of gain and lost reasons, wash
	 * process, season type, weighing category, product, size and finishing method.
	 */
	private final Language language;
	/**
	 * Gates column 135, and is also passed to isPriceApplicable for the wash price and to
	 * getRentType for column 155.
	 */
	private final boolean hasUnderUse;
	private final boolean hasWearerGarmentsBudget;
	private final boolean hasCentralStock;
	private final boolean hasBudgetControl;
	/**
	 * Passed to getMinQuantityToInvoice, which runs only when hasUnderUse is set.
	 */
	private final int underUseMethod;
	private final boolean hasRelatedLoanBilling;
	private final boolean hasTextileControlling;
	private final boolean hasSelfPayingClients;
	private final boolean hasCommission;
	/**
	 * Source of the values the line does not carry: rental quantity for full objects, cost report
	 * price, loan and minimum residual value prices, and the customer's weighing category price.
	 */
	private final ContractMgr contractMgr;
	private final boolean hasBudgetMgmtInvoicing;
	private final boolean hasWebPortalBI;
	/**
	 * Gates column 67, and is passed to isPriceApplicable, so it also decides whether the wash
	 * price applies.
	 */
	private final boolean isSscEnabled;
	private final boolean hasMinResidualValueAmount;

	public ProductListPerCustomerTableRowHelper(AppServer appServer, Language language, boolean hasUnderUse, boolean hasWearerGarmentsBudget,
			boolean hasCentralStock, boolean hasBudgetControl, int underUseMethod, boolean hasRelatedLoanBilling, boolean hasTextileControlling,
			boolean hasSelfPayingClients, boolean hasCommission, ContractMgr contractMgr, boolean hasBudgetMgmtInvoicing, boolean hasWebPortalBI,
			boolean isSscEnabled, boolean hasMinResidualValueAmount)
	{
		this.language = language;
		this.hasUnderUse = hasUnderUse;
		this.hasWearerGarmentsBudget = hasWearerGarmentsBudget;
		this.hasCentralStock = hasCentralStock;
		this.hasBudgetControl = hasBudgetControl;
		this.underUseMethod = underUseMethod;
		this.hasRelatedLoanBilling = hasRelatedLoanBilling;
		this.hasTextileControlling = hasTextileControlling;
		this.hasSelfPayingClients = hasSelfPayingClients;
		this.hasCommission = hasCommission;
		this.contractMgr = contractMgr;
		this.hasBudgetMgmtInvoicing = hasBudgetMgmtInvoicing;
		this.hasWebPortalBI = hasWebPortalBI;
		this.isSscEnabled = isSscEnabled;
		this.hasMinResidualValueAmount = hasMinResidualValueAmount;
	}

	/**
	 * The object must be a ProductListPerCustomer, or the cast throws. Every column the code below
	 * does not write stays null. Price-based cells are written only when the line carries its
	 * customer.
	 */
	public ArrayList mapObjectToRow(Object object)
	{
		ProductListPerCustomer plpc = (ProductListPerCustomer) object;
		// A fresh array of nulls for each call, so no values leak from one row into the next.
		Object[] row = new Object[NO_OF_COLUMNS];
		// The same budget rule as the PD helper: budget columns with textile controlling, budget
		// management invoicing, or budget control together with the web portal BI.
		boolean hasBudget = hasTextileControlling || hasBudgetMgmtInvoicing || (hasBudgetControl && hasWebPortalBI);
		// Prices, and the customer they belong to, are only on rows loaded with prices (or full objects).
		boolean withPrices = plpc.getCustomer() != null;
		// One date for every price lookup in this row, so the cost report, loan, residual and
		// weighing prices all refer to the same day.
		Date today = new Date(System.currentTimeMillis());

		row[0] = Long.valueOf(plpc.getID());

		// product, size and finishing method: the DTOs of the PD helper, else the full objects
		DTOProduct dtoProduct = plpc.getDTOProduct();
		Product product = plpc.getProduct();
		// The activity code in column 129 is taken only from the DTO. A full product leaves that
		// cell null.
		if (dtoProduct != null) {
			row[1] = dtoProduct.getCode();
			row[2] = dtoProduct.getDescription();
			row[44] = Integer.valueOf(dtoProduct.getTypeOfMerchandise());
			row[45] = Boolean.valueOf(dtoProduct.isPack());
			row[46] = Boolean.valueOf(dtoProduct.isModel());
			row[129] = dtoProduct.getDTOActivity() == null ? null : dtoProduct.getDTOActivity().getCode();
		} else if (product != null) {
			row[1] = product.getCode();
			row[2] = description(product);
			row[44] = Integer.valueOf(product.getTypeOfMerchandise());
			row[45] = Boolean.valueOf(product.isPack());
			row[46] = Boolean.valueOf(product.isModel());
		}
		if (plpc.getDTOSizeDefinition() != null) {
			row[3] = plpc.getDTOSizeDefinition().getCode();
			row[4] = plpc.getDTOSizeDefinition().getDescription();
		} else if (plpc.getSizeDefinition() != null) {
			row[3] = plpc.getSizeDefinition().getCode();
			row[4] = description(plpc.getSizeDefinition());
		}
		// A finishing method on a full object is wrapped in the same DTO type, with its colour, so
		// columns 5 and 62 hold one kind of value whichever way the row was loaded.
		DTOFinishingMethodCodeDesc finMethod = plpc.getDTOFinMethod();
		if (finMethod == null && plpc.getFinishingMethod() != null) {
			finMethod = new DTOFinishingMethodCodeDesc(plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(),
					description(plpc.getFinishingMethod()), plpc.getFinishingMethod().getColor());
		}
		row[5] = finMethod;
		row[6] = finMethod == null ? null : finMethod.getDescription();
		// Columns 5 and 62 share the same DTO instance.
		row[62] = finMethod;

		// the line's own fields, in the order of its constructor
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
		row[32] = Long.valueOf(plpc.getSystemUserID());
		row[33] = plpc.getTimestamp();

		// gain and loss
		if (plpc.getGainReason() != null) {
			row[34] = plpc.getGainReason().getCode();
			// Gain and lost reasons use the localized description. Lost-to and gained-from below
			// use their plain getDescription.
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
		// Same pattern as product and size: the DTO loaded with the row first, the full object
		// otherwise. The emblem template below follows it too.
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

		// The PD helper loads the rental quantity with the row; a full object added or updated
		// later is looked up.
		if (dtoProduct != null) {
			row[60] = Integer.valueOf(plpc.getInventoryInCirc());
		} else if (product != null && plpc.getSizeDefinition() != null && plpc.getFinishingMethod() != null) {
			try {
				row[60] = Integer.valueOf(contractMgr.getRentAmountPerPLPCustomer(plpc.getCustomerID(), product.getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			} catch (Exception e) {
				// A failed lookup only logs, so column 60 stays null and the rest of the row is
				// still built.
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		// -999 marks "no EAN number"
		row[61] = plpc.getEANNumber() == -999L ? null : Long.valueOf(plpc.getEANNumber());

		if (plpc.getDTOSalesPerson() != null) {
			row[65] = Long.valueOf(plpc.getDTOSalesPerson().getNumber());
			row[66] = plpc.getDTOSalesPerson().getName();
		} else if (plpc.getSalesPerson() != null) {
			row[65] = Long.valueOf(plpc.getSalesPerson().getEmployeeNumber());
			row[66] = plpc.getSalesPerson().getName();
		}
		// Column 67 is filled only with SSC enabled. Without it the cell stays null, even though
		// price() still reads the same value.
		if (isSscEnabled)
			row[67] = Integer.valueOf(plpc.getChargeWashesOnlyForCOG());
		row[68] = Boolean.valueOf(plpc.isReturnStockAllowed());
		// -999 marks "no fixed quantity"
		row[69] = plpc.getFixedQuantity() == -999 ? null : Integer.valueOf(plpc.getFixedQuantity());
		row[70] = Integer.valueOf(plpc.getMaxWashes());
		row[71] = Integer.valueOf(plpc.getNumberWashesSpecialTreatment());
		row[72] = Boolean.valueOf(plpc.isDepositStockAllowed());
		row[73] = plpc.getDepositStockLocation();
		row[74] = Double.valueOf(plpc.getDepositStockChargePercentage());
		row[75] = Boolean.valueOf(plpc.isAllowToReplace());
		row[76] = plpc.getRemark();
		if (hasWearerGarmentsBudget)
			row[77] = Integer.valueOf(plpc.getWearerGarmentsBudgetValue());

		StockRoom stockroom = plpc.getDefaultStockroom();
		// The stockroom columns need both the central stock setting and a default stockroom.
		// Otherwise all four stay null.
		if (hasCentralStock && stockroom != null) {
			row[78] = stockroom.getCode();
			row[79] = stockroom.getName();
			row[80] = Boolean.valueOf(stockroom.isFixedStockroom());
			row[81] = Integer.valueOf(stockroom.getStockroomDefinedAtLevel());
		}

		// prices of type 1 (wash), 2 (rent), 3 (replacement), 4 (sales), the wash and rent
		// discount, and the net prices
		for (int type = 1; type <= 4; type++) {
			Object price = price(plpc, type);
			row[81 + type] = price;
			if (price instanceof GenericPrice) {
				// Only wash and rent have a discount. Replacement and sales use 0, so their net
				// equals the gross price.
				double discount = type <= 2 ? plpc.getCurrentDiscountValue(type) : 0;
				row[87 + type] = Double.valueOf(((GenericPrice) price).getPrice() * (100 - discount) / 100);
			} else {
				// A marker string or null is copied into the net column unchanged, so the gross
				// and net cells show the same marker.
				row[87 + type] = price;
			}
		}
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
		if (plpc.getTreatmentCheckScheme() != null) {
			row[101] = plpc.getTreatmentCheckScheme().getCode();
			row[102] = plpc.getTreatmentCheckScheme().getDescription();
		}
		row[103] = Boolean.valueOf(plpc.isBudgetRelevant());
		if (plpc.getDeliveryLabelLayout() != null) {
			row[104] = plpc.getDeliveryLabelLayout().getCode();
			row[105] = plpc.getDeliveryLabelLayout().getDescription();
		}
		// The conversion code needs both the conversion and its destination product. A conversion
		// without a destination leaves column 106 null.
		if (plpc.getProductConversion() != null && plpc.getProductConversion().getDestinationProduct() != null)
			row[106] = plpc.getProductConversion().getDestinationProduct().getCode();
		row[107] = Boolean.valueOf(plpc.isInvoiceFreqRelatedRentPrice());
		row[108] = Integer.valueOf(plpc.getTotalInCirculation());
		row[109] = Integer.valueOf(plpc.getTotalInCirculationCharged());
		// As with the first sales person, the DTO wins over the full employee object.
		if (plpc.getDTOSalesEmployee2() != null)
			row[110] = plpc.getDTOSalesEmployee2().getName();
		else if (plpc.getSalesEmployee2() != null)
			row[110] = plpc.getSalesEmployee2().getName();
		row[111] = Integer.valueOf(plpc.getAllowReturnToStock());
		// -1 marks an unset minimum or maximum quantity to deliver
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
		// -999.0 marks an unset internal calculation percentage
		row[127] = plpc.getInternalCalcPercentageLog() == -999.0 ? null : Double.valueOf(plpc.getInternalCalcPercentageLog());
		row[128] = plpc.getInternalCalcPercentageCog() == -999.0 ? null : Double.valueOf(plpc.getInternalCalcPercentageCog());
		row[130] = plpc.getRentBusinessUnit() == null ? null : plpc.getRentBusinessUnit().getCode();

		// cost report price and the total cost price made of the parts the line includes
		if (withPrices && plpc.getID() > 0) {
			try {
				CustomerCostReportPrice costReportPrice = (CustomerCostReportPrice) contractMgr.getActualPriceForPLPC(plpc.getID(),
						ABSUtil.fromDateToLong(today));
				row[131] = costReportPrice;
				// If totalCostPrice throws, column 131 is already set but 132 stays null.
				row[132] = Double.valueOf(totalCostPrice(plpc, costReportPrice, today));
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		row[133] = Long.valueOf(plpc.getMinimumTurnAroundValue());
		row[134] = Double.valueOf(plpc.getWeeklyCharge());
		if (hasUnderUse)
			row[135] = Integer.valueOf(plpc.getMinQuantityToInvoice(underUseMethod, 1));
		if (hasWearerGarmentsBudget) {
			row[136] = Boolean.valueOf(plpc.isAllowModificationsForSales());
			row[137] = Boolean.valueOf(plpc.isAllowModificationsForRent());
		}
		// The budget flag also covers the rent and sales budget definitions in 167-170, not just
		// 138-140.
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
		// Columns 141 and 143 are filled whenever related loan billing is on. Only the loan price
		// in 142 also needs the row's prices.
		if (hasRelatedLoanBilling) {
			row[141] = Boolean.valueOf(plpc.isNotChargeOutstandingLoans());
			// the loan price (type 104) is not among the prices loaded with the row
			if (withPrices)
				row[142] = findPrice(104, plpc, today);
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
		row[155] = Integer.valueOf(plpc.getRentType(hasUnderUse));
		row[158] = Integer.valueOf(plpc.getSeasonalRent());
		if (plpc.getContractPurchaseOrder() != null) {
			row[159] = plpc.getContractPurchaseOrder().getPurchaseOrderNumber();
			row[160] = plpc.getContractPurchaseOrder().getExpirationDate();
		}
		if (plpc.getContractPurchaseOrderLine() != null)
			row[161] = Integer.valueOf(plpc.getContractPurchaseOrderLine().getLineNumber());
		// Column 166 needs both the feature setting and the line's own flag, so a line without a
		// minimum residual value keeps it null.
		if (hasMinResidualValueAmount) {
			row[165] = Boolean.valueOf(plpc.isMinResidualValueAmount());
			// the minimum residual value amount (price type 108) is not loaded with the row
			if (withPrices && plpc.isMinResidualValueAmount())
				row[166] = findPrice(108, plpc, today);
		}
		// calculated residual value: the replacement price times the customer's contract coefficient
		if (withPrices && plpc.getCurrentPrice(3) != null)
			row[171] = Double.valueOf(plpc.getCurrentPrice(3).getPrice() * plpc.getCustomer().getContractCoefficient());

		// ITableRowHelper rows are lists, so the array is copied in column order, nulls included,
		// to keep every index aligned with its column.
		ArrayList result = new ArrayList(NO_OF_COLUMNS);
		for (int i = 0; i < NO_OF_COLUMNS; i++)
			result.add(row[i]);
		return result;
	}

	/**
	 * The current price of the type; a wash price of a line charged for customer owned goods only
	 * does not apply without COG charging, and a rent charged per change per week has a price per
	 * number of changes.
	 */
	private Object price(ProductListPerCustomer plpc, int type)
	{
		// Returns NOT_APPLICABLE_PRICE only when the line has a nonzero COG washes setting.
		// Otherwise it returns null, an empty cell. Either way no net price is calculated for it.
		if (type == 1 && !plpc.isPriceApplicable(1, hasUnderUse, isSscEnabled))
			return plpc.getChargeWashesOnlyForCOG() != 0 ? NOT_APPLICABLE_PRICE : null;
		// A rent charged per change per week has no single price, so the MULTIPLE_PRICE marker
		// goes into both the gross and net rent columns.
		if (type == 2 && plpc.isChangesPerWeek())
			return MULTIPLE_PRICE;
		// May return null when no current price of the type exists, which leaves both price cells
		// empty.
		return plpc.getCurrentPrice(type);
	}

	/**
	 * Any exception from contractMgr.findPrice is logged and turned into null, so one missing
	 * price never stops the row.
	 */
	private GenericPrice findPrice(int priceType, ProductListPerCustomer plpc, Date date)
	{
		try {
			return contractMgr.findPrice(priceType, plpc, ABSUtil.fromDateToLong(date));
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return null;
		}
	}

	/**
	 * The cost price of the line: the wash sales price, the rent price, the weight price (the
	 * product's theoretical weight at the customer's price of the weighing category) and the cost
	 * report price, each when the line includes it.
	 */
	private double totalCostPrice(ProductListPerCustomer plpc, CustomerCostReportPrice costReportPrice, Date date) throws Exception
	{
		// Each part is added only when its inclusion setting equals 1. Example: wash 2.0 and rent
		// 3.0 included, a theoretical weight of 0.5 at a weight price of 4.0 adds 2.0, and a cost
		// report price of 1.5 makes 8.5.
		double total = 0;
		if (plpc.getCostPriceInclWashSalesPrice() == 1)
			total += plpc.getCurrentPriceValue(1);
		if (plpc.getCostPriceInclRentPrice() == 1)
			total += plpc.getCurrentPriceValue(2);
		if (plpc.getCostPriceInclWeightPrice() == 1 && plpc.getProduct() != null) {
			// A weighing category set on the line overrides the product's own. With neither, no
			// weight price is added.
			WeighingCategory wc = plpc.getSpecificWeighingCategory() != null ? plpc.getSpecificWeighingCategory()
					: plpc.getProduct().getWeighingCategory();
			if (wc != null) {
				// Uses getCustomer(), which is set because this method runs only for rows with
				// prices. Exceptions propagate to the catch in mapObjectToRow.
				WeighingCategoryPerCustomer wcpc = contractMgr.getWeighingCategoryPerCustomerAndActivePrice(plpc.getCustomer().getID(), wc.getID(),
						ABSUtil.fromDateToLong(date));
				GenericPrice weightPrice = wcpc == null ? null : wcpc.getCurrentPrice(5);
				if (weightPrice != null)
					total += plpc.getProduct().getTheoreticalWeight() * weightPrice.getPrice();
			}
		}
		if (plpc.getCostPriceInclCostReportPrice() == 1 && costReportPrice != null)
			total += costReportPrice.getPrice();
		return total;
	}

	/**
	 * The description in the language of the session, else the plain description.
	 */
	private String description(PersistentObjectDesc po)
	{
		// Falls back to the object's plain description when no text exists for the session
		// language.
		DescriptionObject d = po.getDescription(language);
		return d != null ? d.getDescription() : po.getDescription();
	}
}
