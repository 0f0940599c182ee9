/*
 * Shows the carts of one sterilization run in a read-only table and lets the user take the
 * selected cart off that run. The rows come from getCollection, which asks the server for all
 * carts matching the criteria and gives an empty list while no run is loaded. The toolbar button
 * is built in getButtonsToolBarSpecial and calls actionDisconnect. That method asks for
 * confirmation, disconnects the cart by the ID in the first value of its row and then reloads the
 * rows.
 */
package obvatia.forms.ors;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.ors.Cart;
import obvatia.models.ors.CartTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * The carts of a sterilization run; the disconnect button takes the selected cart off the run.
 */
public class ORCartTable extends JABSTablePanel {

	/**
	 * The initializer runs only after the super constructor returns, so the field is still null
	 * while the toolbar is built; afterwards it assigns the bundle again.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");

	private final JSterilizationRunStatusControl parent;
	/**
	 * Having no initializer, it keeps the button assigned while the super constructor builds the
	 * toolbar.
	 */
	private JABSButton btnDisconnect;

	public ORCartTable(JSterilizationRunStatusControl parent) {
		super(false, BTN_SHOW_COLUMNS);
		this.parent = parent;
	}

	public JABSButton getBtnDisconnect() {
		return btnDisconnect;
	}

	protected ArrayList getButtonsToolBarSpecial() {
		// the buttons are made while the panel is built, before the fields of the panel are set
		if (res == null) {
			res = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");
		}
		btnDisconnect = new JABSButton(res.getString("btnDisconnect"));
		btnDisconnect.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				actionDisconnect();
			}
		});
		ArrayList buttons = new ArrayList();
		buttons.add(btnDisconnect);
		return buttons;
	}

	/** Takes the selected cart off its sterilization run and reads the carts again. */
	private void actionDisconnect() {
		// the row of a cart is the list of its values, its ID first
		java.util.List cart = (java.util.List) getSelectedObject();
		// A null selection returns before any dialog is shown; only a Yes answer goes on to the
		// server.
		if (cart == null || JOptionPane.showConfirmDialog(this, res.getString("msgConfirmDisconnect"), res.getString("btnDisconnect"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			ProxyAppServer.getInstance().getOrsMgr().disconnectCart(((Number) cart.get(0)).longValue());
			populate();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		if (sc == null) {
			// no sterilization run loaded
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getOrsMgr().genericGetAll(sc, Cart.class);
	}

	protected IABSTableModel initTableModel() {
		return new CartTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			// Column i shows model column i at width 90, so the view keeps the model's column
			// order.
			tcm.addColumn(new TableColumn(i, 90));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the carts are only shown here
		return null;
	}
}
