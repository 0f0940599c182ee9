/*
 * Shows a unique item's residual value in read-only fields that the caller fills through setters.
 * Amounts are formatted with two decimals and, when a currency is known, its code. Each setter
 * stores its value and reformats at once. The replacement price and current value share the
 * currency field, and the merchandise price has its own currency. Because of that, those setters
 * may be called in any order. The book value is worked out once, from the merchandise price and
 * internal-value currency held at the moment it is set.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.scan.InternalValueHistory;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.text.DecimalFormat;

import javax.swing.JLabel;

/**
 * The residual value of a unique item: the scheme it is calculated with, the replacement price,
 * the value now (amount and percentage) and, to compare, its book value.
 */
public class ResidualValueForUniqueItemDlg extends ABSSimpleDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	/**
	 * Two fixed decimals with no grouping, so 1234.5 shows as "1234.50".
	 */
	private final DecimalFormat amountFormat = new DecimalFormat("0.00");

	private JABSRedisplayField txtPrimaryID = new JABSRedisplayField();
	private JABSRedisplayField txtScheme = new JABSRedisplayField();
	private JABSRedisplayField txtReplacementPrice = new JABSRedisplayField();
	private JABSRedisplayField txtCurrentValue = new JABSRedisplayField();
	private JABSRedisplayField txtCurrentValuePerc = new JABSRedisplayField();
	private JABSRedisplayField txtMerchandizePrice = new JABSRedisplayField();
	private JABSRedisplayField txtInternalValue = new JABSRedisplayField();

	private Currency currency;
	private Currency internalValueCurrency;
	private double replacementPrice;
	private double currentValue;
	private double merchandizePrice;

	public ResidualValueForUniqueItemDlg() {
		super();
		// The dialog is modal, so showing it blocks the caller until it is closed.
		setModal(true);
		setTitleDialog(res.getString("titleResidualValue"));
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int lineNo = 1;
		lineNo = addLine(panel, lineNo, "lblPrimaryID_Text", txtPrimaryID);
		lineNo = addLine(panel, lineNo, "lblResidualValueScheme", txtScheme);
		lineNo = addLine(panel, lineNo, "lblReplacementPrice", txtReplacementPrice);
		lineNo = addLine(panel, lineNo, "lblCurrentValue", txtCurrentValue);
		lineNo = addLine(panel, lineNo, "lblCurrentValuePerc", txtCurrentValuePerc);
		lineNo = addLine(panel, lineNo, "lblMerchandizePrice", txtMerchandizePrice);
		addLine(panel, lineNo, "lblInternalValue", txtInternalValue);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		centerDialog();
	}

	/**
	 * Puts the label for the resource key in column 1 and the field in column 2. It returns the
	 * next row, so each call adds one line below the last.
	 */
	private int addLine(ABSGridBagPanel panel, int lineNo, String key, JABSRedisplayField field) {
		field.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		panel.addComponent(new JLabel(res.getString(key)), lineNo, 1);
		panel.addComponent(field, lineNo, 2);
		return lineNo + 1;
	}

	private String amount(double value, Currency c) {
		// A null currency shows the bare number. Otherwise its code follows after a space, as in
		// "12.50 " plus the code.
		return amountFormat.format(value) + (c != null ? " " + c.getCode() : "");
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		txtPrimaryID.setText(uniqueItem != null ? uniqueItem.getPrimaryID() : "");
	}

	public void setResidualValueScheme(ResidualValueScheme rvs) {
		txtScheme.setText(rvs != null ? rvs.getCode() : "");
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
		// Both amounts in this currency are reformatted, so setting the currency before or after
		// the amounts gives the same text.
		txtReplacementPrice.setText(amount(replacementPrice, currency));
		txtCurrentValue.setText(amount(currentValue, currency));
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
		txtReplacementPrice.setText(amount(replacementPrice, currency));
	}

	public void setCurrentValue(double currentValue) {
		this.currentValue = currentValue;
		txtCurrentValue.setText(amount(currentValue, currency));
	}

	public void setCurrentValuePerc(double currentValuePerc) {
		// Shown as a plain number with a percent sign: 37.5 gives "37.50 %".
		txtCurrentValuePerc.setText(amountFormat.format(currentValuePerc) + " %");
	}

	public void setInternalValueCurrency(Currency internalValueCurrency) {
		this.internalValueCurrency = internalValueCurrency;
		// Only the merchandise price uses this currency. The book value keeps the currency it had
		// when setLastInternalValueHistory ran.
		txtMerchandizePrice.setText(amount(merchandizePrice, internalValueCurrency));
	}

	public void setMerchandizePrice(double merchandizePrice) {
		this.merchandizePrice = merchandizePrice;
		txtMerchandizePrice.setText(amount(merchandizePrice, internalValueCurrency));
	}

	/**
	 * The book value: the percentage of the last internal value calculation applied to the
	 * merchandise price.
	 */
	public void setLastInternalValueHistory(InternalValueHistory lastInternalValueHistory) {
		if (lastInternalValueHistory == null) {
			txtInternalValue.setText("");
			return;
		}
		// Computes merchandise price times percentage divided by 100, followed by the percentage
		// and the year/week of that calculation. A price of 40 at 25 percent shows "10.00" and the
		// currency code, then "(25.00 %, year/week)". Call this after setMerchandizePrice and
		// setInternalValueCurrency, because later changes to those do not update this field.
		txtInternalValue.setText(amount(merchandizePrice * lastInternalValueHistory.getPercentage() / 100d, internalValueCurrency) + " ("
				+ amountFormat.format(lastInternalValueHistory.getPercentage()) + " %, " + lastInternalValueHistory.getYear() + "/"
				+ lastInternalValueHistory.getWeek() + ")");
	}
}
