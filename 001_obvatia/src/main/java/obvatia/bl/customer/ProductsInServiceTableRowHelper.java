/*
 * Turns one ProductListPerCustomer into a list of cell values for a table row. Each row has seven
 * fixed columns, followed by optional columns switched on by flags given at construction. The
 * flags are final, so every row one instance produces has the same number and order of cells.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.session.AppServer;
import obvatia.util.ITableRowHelper;

/**
 * The rows of the products in service of customers (their product lines): ID, product code and
 * description (in the language), size code, finishing method code, billing method, items in
 * circulation; with under use the rent type; with the on site inventory recorded the on site
 * inventory; with customer owned goods charged per change the charge for customer owned goods;
 * the wash price and rent price when prices are shown, the wash discount when discounts are shown.
 */
public class ProductsInServiceTableRowHelper implements ITableRowHelper
{
	private final Language language;
	private final boolean hasUnderUse;
	private final boolean recordOnSite;
	private final boolean ssCOGEnabled;
	private final boolean displayPrices;
	private final boolean displayDiscounts;

	public ProductsInServiceTableRowHelper(AppServer appServer, Language language, boolean hasUnderUse, boolean recordOnSite, boolean ssCOGEnabled,
			boolean displayPrices, boolean displayDiscounts)
	{
		this.language = language;
		this.hasUnderUse = hasUnderUse;
		this.recordOnSite = recordOnSite;
		this.ssCOGEnabled = ssCOGEnabled;
		this.displayPrices = displayPrices;
		this.displayDiscounts = displayDiscounts;
	}

	/**
	 * The object must be a ProductListPerCustomer, or the cast throws ClassCastException. A
	 * missing product, size definition or finishing method yields a null cell rather than an
	 * exception, so the later columns never shift position.
	 */
	public ArrayList mapObjectToRow(Object object)
	{
		ProductListPerCustomer plpc = (ProductListPerCustomer) object;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(plpc.getID()));
		row.add(plpc.getProduct() == null ? null : plpc.getProduct().getCode());
		// A product with no description in the given language also leaves the description cell
		// null, just like a missing product does.
		DescriptionObject description = plpc.getProduct() == null ? null : plpc.getProduct().getDescription(language);
		row.add(description == null ? null : description.getDescription());
		row.add(plpc.getSizeDefinition() == null ? null : plpc.getSizeDefinition().getCode());
		row.add(plpc.getFinishingMethod() == null ? null : plpc.getFinishingMethod().getCode());
		row.add(Integer.valueOf(plpc.getBillingMethod()));
		row.add(Integer.valueOf(plpc.getTotalInCirculation()));
		// Optional cells are appended in a fixed order: rent type, on site inventory, customer
		// owned goods charge, two prices, discount. With every flag on a row has 7 + 1 + 1 + 1 + 2
		// + 1 = 13 cells; with none it has 7.
		if (hasUnderUse)
			row.add(Integer.valueOf(plpc.getRentType(true)));
		if (recordOnSite)
			row.add(Integer.valueOf(plpc.getOnSiteInventory()));
		if (ssCOGEnabled)
			row.add(Integer.valueOf(plpc.getChargeWashesOnlyForCOG()));
		if (displayPrices)
		{
			// Both price cells are added together under one flag, so a row never carries one price
			// without the other.
			row.add(Double.valueOf(plpc.getCurrentPriceValue(1)));
			row.add(Double.valueOf(plpc.getCurrentPriceValue(2)));
		}
		if (displayDiscounts)
			row.add(Double.valueOf(plpc.getCurrentDiscountValue(1)));
		return row;
	}
}
