/*
 * Fills the residual value dialog for one scanned garment. It loads the full unique item, picks
 * the customer and currency, finds the product list line of the customer and its residual value
 * scheme, then sets the replacement price, amount and percentage. Values stored on the item win
 * over a calculation; with neither, all three are set to 0. Any failure is reported, and the
 * fields keep only what was set before it.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;

/**
 * The residual value of the garment scanned: from the values stored on the garment, or worked
 * out with the residual value scheme of the customer's product list (by weeks in circulation,
 * washes or actual weeks in use) and the actual replacement price.
 */
public class JResidualValue extends ResidualValueForUniqueItemDlg {

	public JResidualValue(Frame owner, UniqueItemScanInfo uniqueItemScanInfo) {
		super();
		// With no scan info nothing is loaded and the dialog keeps its defaults.
		if (uniqueItemScanInfo == null) {
			return;
		}
		try {
			UniqueItem ui = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(uniqueItemScanInfo.getId());
			setUniqueItem(ui);
			// the customer the value is for: the related customer for pool items
			long customerID = uniqueItemScanInfo.isPoolItem() ? uniqueItemScanInfo.getRelatedCustomerID() : uniqueItemScanInfo.getCustomerID();
			// The currency of the item fixed info comes first, then the currency of the customer.
			// If both are missing it stays null and amounts round to 2 decimals.
			Currency currency = ui.getUniqueItemFixedInfo() != null ? ui.getUniqueItemFixedInfo().getCurrency() : null;
			if (currency == null && customerID > 0) {
				currency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(customerID);
			}
			setCurrency(currency);
			int decimals = currency != null ? currency.getDecimals() : 2;

			ProductListPerCustomer plpc = getPLPC(ui, customerID);
			ResidualValueScheme rvs = null;
			// The product list line holds only a reference to the scheme, which is loaded in full
			// here.
			if (plpc != null && plpc.getResidualValueScheme() != null) {
				rvs = (ResidualValueScheme) ProxyAppServer.getInstance().getContractMgr().genericLoad(plpc.getResidualValueScheme().getID(),
						ResidualValueScheme.class);
			}
			setResidualValueScheme(rvs);

			double percentage = 0;
			double replacementPrice = 0;
			double residualValue = 0;
			// A non-zero stored percentage means the item carries its own values. They are shown
			// as stored and are not rounded.
			if (ui.getResidualValue() != 0.0) {
				// the values stored on the garment
				percentage = ui.getResidualValue();
				replacementPrice = ui.getReplacementPrice();
				residualValue = ui.getResidualValueAmount();
			} else if (rvs != null) {
				replacementPrice = ProxyAppServer.getInstance().getContractMgr().calculateActualReplacementPrice(plpc, ui.getUniqueItemFixedInfo());
				if (rvs.getCalculationBasis() == 3) {
					// Basis 3 is calculated on the server. The result list holds the amount at
					// index 0 and the percentage at index 1.
					ArrayList results = ProxyAppServer.getInstance().getScanMgr().calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, null,
							false);
					residualValue = ((Double) results.get(0)).doubleValue();
					percentage = ((Double) results.get(1)).doubleValue();
				} else {
					// basis 1: weeks in circulation, basis 2: washes
					int age = rvs.getCalculationBasis() == 1 ? uniqueItemScanInfo.getAgeInWeeks() : ui.getWashesTotal();
					// An age of 0 keeps the full value: a replacement price of 40.00 gives 40.00.
					if (age == 0) {
						percentage = 100.0;
					} else {
						// When no definition covers the age, the percentage stays 0 and so does
						// the residual value.
						ResValSchemeDefinition def = rvs.getProperDefinition(age);
						if (def != null) {
							percentage = def.getCalculatedValue(age);
						}
					}
					// For example, 40.00 at 37.5 percent gives 15.00.
					residualValue = replacementPrice * percentage / 100.0;
				}
				// Rounds to the currency decimals, basis 3 results included; the stored path skips
				// this.
				residualValue = ABSUtil.round(residualValue, decimals);
			}
			setReplacementPrice(replacementPrice);
			setCurrentValue(residualValue);
			setCurrentValuePerc(percentage);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * The product list line of the customer for the garment: with its finishing method first,
	 * then without.
	 */
	private ProductListPerCustomer getPLPC(UniqueItem ui, long customerID) throws Exception {
		// With no customer, product or size no line can be looked up, so no scheme is used.
		if (customerID <= 0 || ui.getProduct() == null || ui.getSizeDefinition() == null) {
			return null;
		}
		long today = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
		ProductListPerCustomer plpc = null;
		// The line for the finishing method of the item is tried first. -1 then asks for the line
		// without a finishing method, both valid today.
		if (ui.getFinishingMethod() != null) {
			plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customerID, ui.getProduct().getID(),
					ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID(), today);
		}
		if (plpc == null) {
			plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customerID, ui.getProduct().getID(),
					ui.getSizeDefinition().getID(), -1, today);
		}
		return plpc;
	}
}
