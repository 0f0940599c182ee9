/*
 * Shows the price that applies today among a list of dated prices and opens a JABSPriceTable frame
 * to edit that list. setAllPrices and refresh pick the current price with findActualPrice, and
 * showActualPrice writes it into the formatted field. Edits come back through pricesChanged, which
 * stores the new list and marks the parent form changed. New prices are built by reflection: the
 * class is taken from an existing price or chosen from the price type, and setPrice calls setPrice
 * and setStartDate by name. A compliance rule can keep the field disabled whatever the caller
 * asks.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ComplianceRuleDTO;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A price that changes over time: the field shows the price valid today; its dialog
 * (JABSPriceTable) lists all prices of the price type with their start dates, where prices are
 * added, changed and removed. The prices are stored with the parent object (getAllPrices).
 */
public class JABSPriceField extends JABSExternalField {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

	/** The screen the field is on (changes of prices change it). */
	protected JABSPresentationObject parentDataEntryForm;
	/** The price table of the dialog. */
	public JABSPriceTable dialog;
	/** The frame the price table is shown in. */
	protected JFrame myFrame;
	/** The button that opens the price table (the open button of the field). */
	protected JButton btnStartSearch = btnOpen;
	/** Holds the price shown, in the format of the field. */
	public PriceTextField priceField = new PriceTextField();

	private String priceType;
	private String title;
	private boolean optimizePriceField;
	private int mode = 0;
	private Customer customer;
	private PersistentObject parentPO;
	private IPOPrice actualPrice;
	/**
	 * The full list edited in the dialog; actualPrice is always one of its entries or a price set
	 * directly.
	 */
	private ArrayList allPrices;
	private ComplianceRuleDTO complianceRuleDTO;

	public JABSPriceField(JABSPresentationObject parentDataEntryForm) {
		super();
		this.parentDataEntryForm = parentDataEntryForm;
		// Right alignment, as numbers are shown.
		editor.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
	}

	/** The kind of price (CUSTOMERBUDGETPRICE, WEAREREMPPRICE, ...): the class of new prices. */
	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}

	public String getPriceType() {
		return priceType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		// Without a title of its own, the frame uses the resource text.
		return title != null ? title : res.getString("titlePrices");
	}

	/** Shows only the price valid today in the field (no list). */
	public void setOptimizePriceField(boolean optimizePriceField) {
		this.optimizePriceField = optimizePriceField;
	}

	public void setFractionDigits(int fractionDigits) {
		priceField.setFractionDigits(fractionDigits);
		showActualPrice();
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Customer getCustomer() {
		return customer;
	}

	/** The object the prices belong to. */
	public void setParentPO(PersistentObject parentPO) {
		this.parentPO = parentPO;
	}

	public PersistentObject getParentPO() {
		return parentPO;
	}

	/** 1 add, 2 modify, 3 inquiry: prices can't be changed in inquiry. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public ArrayList getAllPrices() {
		return allPrices;
	}

	public void setAllPrices(ArrayList allPrices) {
		this.allPrices = allPrices;
		// The current price is recomputed from the new list, so it reflects any adds or deletes
		// made in the dialog.
		this.actualPrice = findActualPrice(allPrices);
		showActualPrice();
	}

	/** The price valid today (latest start date not after today). */
	public IPOPrice getActualPrice() {
		return actualPrice;
	}

	/** The price valid today (a persistent price). */
	@SuppressWarnings("unchecked")
	public <T extends PersistentObject & IPOPrice> T getPersistentObject() {
		return (T) actualPrice;
	}

	public void setPersistentObject(IPOPrice price) {
		this.actualPrice = price;
		showActualPrice();
	}

	/** The prices of the price type defined for the parent object (those the field holds). */
	protected ArrayList getAllDefinedPrices() {
		// A copy, so that refresh hands setAllPrices a new list rather than the one the dialog may
		// hold.
		return allPrices == null ? null : new ArrayList(allPrices);
	}

	/** Shows the price valid today again. */
	public void refresh() {
		setAllPrices(getAllDefinedPrices());
	}

	public void refresh(IPOPrice currentPrice, ArrayList prices) {
		this.allPrices = prices;
		// A given current price wins; only with null is it derived from the list.
		this.actualPrice = currentPrice != null ? currentPrice : findActualPrice(prices);
		showActualPrice();
	}

	/** The prices of the customer's label layout, in the decimals of the currency. */
	public void refreshSpecificCustomer(LabelLayout labelLayout, Currency currency) {
		// The currency decides the decimals before anything is shown, so the refreshed price is
		// formatted with them.
		if (currency != null) {
			priceField.setFractionDigits(currency.getDecimals());
		}
		// No label layout means no prices: the list is dropped and the field emptied.
		if (labelLayout == null) {
			setAllPrices(null);
			clearField();
		} else {
			refresh();
		}
	}

	public void clearField() {
		super.clearField();
		priceField.setValue(0);
	}

	private void showActualPrice() {
		if (actualPrice == null) {
			priceField.setValue(0);
			setText("");
		} else {
			// The numeric value and the text both come from the same price, formatted with the
			// fraction digits of priceField.
			priceField.setValue(actualPrice.getPrice());
			setText(priceField.getFormatter().format(actualPrice.getPrice()));
		}
	}

	static IPOPrice findActualPrice(ArrayList prices) {
		if (prices == null) {
			return null;
		}
		// Built from the current time, so a price starting later today still counts as valid.
		Date today = new Date(System.currentTimeMillis());
		IPOPrice best = null;
		java.util.Date bestDate = null;
		for (Iterator it = prices.iterator(); it.hasNext();) {
			IPOPrice p = (IPOPrice) it.next();
			// Prices flagged 'D' are removed in the dialog but not yet saved, so they never count
			// as current.
			if (p.getDbFlag() == 'D') {
				continue;
			}
			java.util.Date start = getStartDate(p);
			// Future prices are skipped; a price with no start date (or one whose date can't be
			// read) counts as already valid.
			if (start != null && start.after(today)) {
				continue;
			}
			// The latest start not after today wins. Example: starts 30 days ago, 10 days ago and
			// in 5 days give the one from 10 days ago. A price without a date is kept only while
			// nothing dated has been seen.
			if (best == null || (start != null && (bestDate == null || start.after(bestDate)))) {
				best = p;
				bestDate = start;
			}
		}
		return best;
	}

	/** The start date of a price (every price class has one). */
	static java.util.Date getStartDate(IPOPrice price) {
		try {
			// Read by name because IPOPrice itself has no start date; any failure yields null.
			Method m = price.getClass().getMethod("getStartDate");
			return (java.util.Date) m.invoke(price);
		} catch (Exception e) {
			return null;
		}
	}

	/** A new price of the price type of the field, from the date with the price. */
	IPOPrice createPrice(Date startDate, double price) throws Exception {
		// The price class needs a public no-argument constructor.
		IPOPrice p = (IPOPrice) priceClass().getDeclaredConstructor().newInstance();
		setPrice(p, startDate, price);
		return p;
	}

	static void setPrice(IPOPrice p, Date startDate, double price) throws Exception {
		// The class must have setPrice(double) and setStartDate(java.sql.Date); otherwise the
		// reflective call throws to the caller.
		p.getClass().getMethod("setPrice", double.class).invoke(p, Double.valueOf(price));
		p.getClass().getMethod("setStartDate", Date.class).invoke(p, startDate);
	}

	private Class priceClass() throws ClassNotFoundException {
		// An existing price fixes the class, so new prices match those already listed whatever
		// priceType says.
		if (allPrices != null && !allPrices.isEmpty()) {
			return allPrices.get(0).getClass();
		}
		// A null price type is treated as empty and ends at the generic price class.
		String t = priceType == null ? "" : priceType;
		String name;
		if (t.equals("WEAREREMPPRICE")) {
			name = "obvatia.bl.garment.WearerEmpPrice";
		} else if (t.equals("CUSTOMERBUDGETPRICE")) {
			name = "obvatia.bl.customer.CustomerBudgetPrice";
		} else if (t.endsWith("LABELLAYOUTPRICE")) {
			name = "obvatia.bl.customer.CustomerLabelLayoutPrice";
		} else if (t.startsWith("CUSTOMERLOCKER")) {
			name = "obvatia.bl.customer.CustomerLockerPrice";
		} else if (t.equals("CUSTOMERREISSUEPRICE")) {
			name = "obvatia.bl.customer.CustomerReissuePrice";
		} else if (t.equals("CUSTOMERINSURANCEPRICE")) {
			name = "obvatia.bl.customer.CustomerInsurancePrice";
		} else if (t.equals("CUSTOMERRESTOCKINGFEEPRICE")) {
			name = "obvatia.bl.customer.CustomerRestockingFeePrice";
		} else if (t.equals("CUSTOMERSERVICECOSTSPRICE")) {
			name = "obvatia.bl.customer.CustomerServiceCostsPrice";
		} else if (t.equals("CUSTOMERSTOCKCHARGEPRICE")) {
			name = "obvatia.bl.customer.CustomerStockChargePrice";
		} else if (t.equals("PLPCSERVICECOSTSPRICE")) {
			name = "obvatia.bl.customer.PlpcServiceCostsPrice";
		} else {
			name = "obvatia.bl.customer.GenericPrice";
		}
		return Class.forName(name);
	}

	/** Forgets the prices and the price shown (a new object is shown next). */
	public void resetCache() {
		allPrices = null;
		actualPrice = null;
		// An open price table is cancelled and dropped, so it can't write the previous object's
		// prices into this field.
		if (dialog != null) {
			dialog.actionCancel();
			dialog = null;
		}
		showActualPrice();
	}

	/**
	 * The rule of the contract for the price: 0 may be changed, 1 only by the contract's
	 * maintenance group; otherwise not.
	 */
	public void setComplianceRuleDTO(ComplianceRuleDTO complianceRuleDTO) {
		this.complianceRuleDTO = complianceRuleDTO;
		// Runs setEnabled again so the new rule applies to the current state at once.
		setEnabled(isEnabled());
	}

	public void setEnabled(boolean enabled) {
		if (complianceRuleDTO != null && complianceRuleDTO.getComplianceRule() != null) {
			int rule = complianceRuleDTO.getComplianceRule().intValue();
			// Rule 0 always allows; rule 1 allows only when isSameUserGroup is true; any other
			// value disables. The tooltip explains why only when the caller wanted the field
			// enabled.
			boolean allowed = rule == 0 || (rule == 1 && complianceRuleDTO.isSameUserGroup());
			setToolTipText(enabled && !allowed ? complianceRuleDTO.getComplianceRuleToolTip() : null);
			enabled = enabled && allowed;
		}
		super.setEnabled(enabled);
	}

	/** The prices were changed in the dialog. */
	void pricesChanged(ArrayList prices) {
		setAllPrices(prices);
		if (parentDataEntryForm != null) {
			parentDataEntryForm.setSomethingChanged(true);
		}
	}

	public void openDialog() {
		// DISPOSE_ON_CLOSE makes a closed frame non-displayable, so closing the frame leads to a
		// new table and frame next time; an open one is filled again and brought back.
		if (dialog == null || myFrame == null || !myFrame.isDisplayable()) {
			dialog = createDialog();
		} else {
			dialog.populatePrices();
			myFrame.setVisible(true);
		}
	}

	/** The price table in a frame of its own. */
	public JABSPriceTable createDialog() {
		return createPriceTableFrame(new JABSPriceTable(parentDataEntryForm, this));
	}

	/** The price table whose delete button has no key. */
	public JABSPriceTable createDialogWithNoLinkActionToButtonDelete() {
		return createDialogWithNoLinkActionToButtonDelete(0);
	}

	/** The same, with the number of extra columns of the price type shown (0 none). */
	public JABSPriceTable createDialogWithNoLinkActionToButtonDelete(int extraColumns) {
		return createPriceTableFrame(new JABSPriceTable(parentDataEntryForm, this, extraColumns));
	}

	private JABSPriceTable createPriceTableFrame(JABSPriceTable table) {
		// Each call replaces myFrame, which openDialog then checks to decide whether to reuse the
		// table.
		myFrame = createDummyFrame();
		myFrame.setTitle(getTitle());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(table, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(420, 200));
		myFrame.getContentPane().add(panel);
		myFrame.pack();
		centerDialog(myFrame);
		myFrame.setVisible(true);
		return table;
	}

	public JFrame createDummyFrame() {
		JFrame frame = new JFrame();
		frame.setIconImage(obvatia.forms.MainFrame.getInstance() != null ? obvatia.forms.MainFrame.getInstance().getIconImage() : null);
		// Closing the frame disposes it rather than just hiding it.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		return frame;
	}

	public void centerDialog(Frame frame) {
		frame.setLocationRelativeTo(this);
	}

	/** The text field of the price, with its number format. */
	public static class PriceTextField extends JABSRealTextField {

		public NumberFormat getFormatter() {
			// Exposes the superclass format so showActualPrice formats with the same fraction
			// digits the field uses.
			return format;
		}
	}
}
