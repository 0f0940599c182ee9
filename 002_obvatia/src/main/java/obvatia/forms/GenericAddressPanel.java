/*
 * Holds the labels and fields of one postal address; it is not a container itself. A screen places
 * them on its own grid with setComponentsOnPanel, and moves data in and out with mapObjectToPanel
 * and mapPanelToObject. The constructor builds the labels and sizes in jbInit and passes any
 * failure to ExceptionHandler instead of throwing. For a billing address the second street line is
 * not placed on the grid, though its field still exists and is still mapped, copied, enabled and
 * listened to like the others.
 */
package obvatia.forms;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;

/**
 * The fields of an address (street and number, second line, zip code and city, state and county) that
 * a screen places on one of its panels (setComponentsOnPanel), for an address in the country given; a
 * billing address has no second street line.
 */
public class GenericAddressPanel {

	protected ABSResourceBundle res = ABSResourceBundle.getBundle("Address_Res");

	protected Country country;

	protected boolean billingAddress;

	public JABSStringTextField txtAddress1 = new JABSStringTextField(60);
	public JABSNumberTextField txtHouse = new JABSNumberTextField(6);
	public JABSStringTextField txtHouseNrExt = new JABSStringTextField(6);
	public JABSStringTextField txtAddress2 = new JABSStringTextField(60);
	public JABSStringTextField txtZipCode = new JABSStringTextField(10);
	public JABSStringTextField txtCity = new JABSStringTextField(40);
	public JABSStringTextField txtState = new JABSStringTextField(40);
	public JABSStringTextField txtCounty = new JABSStringTextField(40);

	public JABSLabel lblAddress1;
	public JABSLabel lblStreetHouse;
	public JABSLabel lblAddress2;
	public JABSLabel lblCity_State_ZipCode;
	protected JABSLabel lblState;
	protected JABSLabel lblCounty;

	public GenericAddressPanel(Country country) {
		this(country, false);
	}

	public GenericAddressPanel(Country country, boolean billingAddress) {
		this.country = country;
		this.billingAddress = billingAddress;
		try {
			this.jbInit();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	protected void jbInit() throws Exception {
		this.lblAddress1 = new JABSLabel(this.res.getString("lblAddress1"));
		this.lblStreetHouse = new JABSLabel(this.res.getString("lblStreetHouse"));
		this.lblAddress2 = new JABSLabel(this.res.getString("lblAddress2"));
		this.lblCity_State_ZipCode = new JABSLabel(this.res.getString("lblZipCity"));
		this.lblState = new JABSLabel(this.res.getString("lblState"));
		this.lblCounty = new JABSLabel(this.res.getString("lblCounty"));
		this.txtZipCode.setUppercase(true);
		this.txtZipCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// widths the lines start from (the filled fields take the spare width): a field left at its
		// number of characters is wider than the screens' columns, and a screen that does not fit
		// falls back to the minimum widths, which must keep the short fields readable
		this.txtZipCode.setMinimumSize(ABSGridBagPanel.SHORT_FIELD);
		this.txtAddress1.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
		this.txtHouse.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		this.txtHouse.setMinimumSize(ABSGridBagPanel.TINY_FIELD);
		this.txtHouseNrExt.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		this.txtHouseNrExt.setMinimumSize(ABSGridBagPanel.TINY_3_FIELD);
		this.txtAddress2.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
		this.txtCity.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		this.txtCity.setMinimumSize(ABSGridBagPanel.SHORT_2_FIELD);
		this.txtState.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		this.txtState.setMinimumSize(ABSGridBagPanel.SHORT_FIELD);
		this.txtCounty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		this.txtCounty.setMinimumSize(ABSGridBagPanel.SHORT_FIELD);
	}

	/**
	 * Places the fields on the panel from the line, between the columns (labels in the first column);
	 * returns the first line after them.
	 */
	public int setComponentsOnPanel(ABSGridBagPanel p, int line, int colStart, int colEnd) {
		int indx = line;
		p.addComponent(this.lblAddress1, indx, colStart);
		this.setAddressLineOnPanel(p, indx, colStart, colEnd, 1, GridBagConstraints.HORIZONTAL);
		indx++;
		if (!this.billingAddress) {
			p.addComponent(this.lblAddress2, indx, colStart);
			// Spans colEnd - colStart columns starting right after the label, so the field ends at
			// colEnd.
			p.addFilledComponent(this.txtAddress2, indx, colStart + 1, colEnd - colStart, 1, GridBagConstraints.HORIZONTAL);
			indx++;
		}
		// zip code, city, state and county share the last line
		p.addComponent(this.lblCity_State_ZipCode, indx, colStart);
		// A nested grid, with a 2-pixel gap to the right of each cell, keeps the zip code, city,
		// state and county on one row of the outer grid. Only city, state and county are filled,
		// so they share the spare width while the zip code keeps its set size.
		ABSGridBagPanel zipCity = new ABSGridBagPanel(new java.awt.Insets(0, 0, 0, 2));
		zipCity.addComponent(this.txtZipCode, 1, 1);
		zipCity.addFilledComponent(this.txtCity, 1, 2);
		zipCity.addComponent(this.lblState, 1, 3);
		zipCity.addFilledComponent(this.txtState, 1, 4);
		zipCity.addComponent(this.lblCounty, 1, 5);
		zipCity.addFilledComponent(this.txtCounty, 1, 6);
		p.addFilledComponent(zipCity, indx, colStart + 1, colEnd - colStart, 1, GridBagConstraints.HORIZONTAL);
		indx++;
		return indx;
	}

	/**
	 * Places the street line (street, number and extension) on the panel.
	 */
	protected void setAddressLineOnPanel(ABSGridBagPanel p, int indx, int colStart, int colEnd, int height, int fill) {
		// Same nested-grid layout: the street takes the spare width, while the house number and
		// extension keep their tiny widths.
		ABSGridBagPanel panel = new ABSGridBagPanel(new java.awt.Insets(0, 0, 0, 2));
		panel.addFilledComponent(this.txtAddress1, 1, 1);
		panel.addComponent(this.lblStreetHouse, 1, 2);
		panel.addComponent(this.txtHouse, 1, 3);
		panel.addComponent(this.txtHouseNrExt, 1, 4);
		// setComponentsOnPanel passes a height of one row and horizontal fill.
		p.addFilledComponent(panel, indx, colStart + 1, colEnd - colStart, height, fill);
	}

	public void mapObjectToPanel(Address obj) {
		// A null address is shown as the values of a new Address instead of failing.
		if (obj == null) {
			obj = new Address();
		}
		this.txtAddress1.setText(obj.getStreet());
		// A house number of zero or less shows an empty field rather than 0.
		if (obj.getHouseNr() > 0) {
			this.txtHouse.setValue(obj.getHouseNr());
		} else {
			this.txtHouse.setText("");
		}
		this.txtHouseNrExt.setText(obj.getHouseNrExt());
		this.txtAddress2.setText(obj.getStreet2());
		this.txtZipCode.setText(obj.getZipCode());
		this.txtCity.setText(obj.getCity());
		this.txtState.setText(obj.getState());
		this.txtCounty.setText(obj.getCounty());
	}

	public void mapPanelToObject(Address obj) {
		// obj must not be null: unlike mapObjectToPanel, this method does not fall back to a new
		// Address.
		obj.setStreet(this.txtAddress1.getText());
		obj.setHouseNr(this.txtHouse.getValue());
		obj.setHouseNrExt(this.txtHouseNrExt.getText());
		obj.setStreet2(this.txtAddress2.getText());
		obj.setZipCode(this.txtZipCode.getText());
		obj.setCity(this.txtCity.getText());
		obj.setState(this.txtState.getText());
		obj.setCounty(this.txtCounty.getText());
	}

	/**
	 * Copies the values of the fields of the other address.
	 */
	public void synchronizeWithAddress(GenericAddressPanel other) {
		this.txtAddress1.setText(other.txtAddress1.getText());
		// The house number is copied as text, so it is neither parsed nor checked on the way.
		this.txtHouse.setText(other.txtHouse.getText());
		this.txtHouseNrExt.setText(other.txtHouseNrExt.getText());
		this.txtAddress2.setText(other.txtAddress2.getText());
		this.txtZipCode.setText(other.txtZipCode.getText());
		this.txtCity.setText(other.txtCity.getText());
		this.txtState.setText(other.txtState.getText());
		this.txtCounty.setText(other.txtCounty.getText());
	}

	/**
	 * Street, zip code and city are mandatory when the address is.
	 */
	public void setNotNull(boolean notNull) {
		// Only these three fields change; the house number, extension, second line, state and
		// county stay as they were.
		this.txtAddress1.setNotNull(notNull);
		this.txtZipCode.setNotNull(notNull);
		this.txtCity.setNotNull(notNull);
	}

	/**
	 * True when every mandatory field is filled; else the user is told which one is empty (the screens
	 * that call it show no message of their own) and it gets the focus, on its tab.
	 */
	public boolean checkNotNullFields() {
		JABSStringTextField[] fields = { this.txtAddress1, this.txtZipCode, this.txtCity };
		// Labels pair with the fields by index. The zip code and the city share the label of their
		// common line, so the message names that line for either field.
		JLabel[] labels = { this.lblAddress1, this.lblCity_State_ZipCode, this.lblCity_State_ZipCode };
		for (int i = 0; i < fields.length; i++) {
			// Fields are checked in the order street, zip code, city. Only the first mandatory
			// field that is empty is reported.
			if (fields[i].isNotNull() && !fields[i].isFilled()) {
				// Walks up from the field to the top. At each tabbed pane on the way it selects
				// the tab holding that branch, so a field on nested tabs is shown at every level.
				for (java.awt.Component c = fields[i]; c.getParent() != null; c = c.getParent()) {
					if (c.getParent() instanceof javax.swing.JTabbedPane) {
						((javax.swing.JTabbedPane) c.getParent()).setSelectedComponent(c);
					}
				}
				ABSResourceBundle buttons = ABSResourceBundle.getBundle("Buttons_Res");
				// The label text fills the placeholder of msgFieldNotFilled through MessageFormat,
				// and the field is the parent, so the message appears over the field's window.
				javax.swing.JOptionPane.showMessageDialog(fields[i], java.text.MessageFormat.format(buttons.getString("msgFieldNotFilled"), labels[i].getText()),
						buttons.getString("msgError"), javax.swing.JOptionPane.WARNING_MESSAGE);
				// Focus is requested only after the message is closed, because showMessageDialog
				// blocks until then.
				fields[i].requestFocus();
				return false;
			}
		}
		return true;
	}

	public void setEnabled(boolean enabled) {
		this.txtAddress1.setEnabled(enabled);
		this.txtHouse.setEnabled(enabled);
		this.txtHouseNrExt.setEnabled(enabled);
		this.txtAddress2.setEnabled(enabled);
		this.txtZipCode.setEnabled(enabled);
		this.txtCity.setEnabled(enabled);
		this.txtState.setEnabled(enabled);
		this.txtCounty.setEnabled(enabled);
	}

	/**
	 * The listener hears of every change typed in the fields of the address.
	 */
	public void addDocumentListener(javax.swing.event.DocumentListener listener) {
		// One listener is added to all eight documents; it can tell which field changed only from
		// the event's document.
		this.txtAddress1.getDocument().addDocumentListener(listener);
		this.txtHouse.getDocument().addDocumentListener(listener);
		this.txtHouseNrExt.getDocument().addDocumentListener(listener);
		this.txtAddress2.getDocument().addDocumentListener(listener);
		this.txtZipCode.getDocument().addDocumentListener(listener);
		this.txtCity.getDocument().addDocumentListener(listener);
		this.txtState.getDocument().addDocumentListener(listener);
		this.txtCounty.getDocument().addDocumentListener(listener);
	}
}
