/*
 * Lists the order priorities of one order type in a table panel, with the type chosen in a combo
 * box in the header. The header is built by createHeaderPanel, which selects work orders first and
 * reloads the table whenever the choice changes. populate turns the choice into selection
 * criteria, and the inherited populate(sc) reads the rows through getCollection, sorted by
 * sequence number. Adding and changing go through OrderPriorityDialog, whose JOrderPriority
 * receives the order type of the header; deleting removes the priority by ID through the garment
 * manager.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.models.garment.OrderPriorityTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The order priorities of one order type (work orders or purchase orders), in the order of their
 * sequence numbers; a priority is added or changed in JOrderPriority.
 */
public class OrderPriorityTable extends JABSTablePanel {

	/**
	 * This initializer runs only after the superclass constructor has returned, so
	 * createHeaderPanel cannot rely on it and loads the bundle itself when it is still null.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("OrderPriority_Res");

	private JABSOptionsComboBox cmbOrderType;

	public OrderPriorityTable(Frame parent) {
		super();
		if (res == null) {
			res = ABSResourceBundle.getBundle("OrderPriority_Res");
		}
		setTitle(res.getString("titleOrderPriorities"));
		// populate reads cmbOrderType, so it depends on the header having been built before this
		// point; a null combo would fail here.
		populate();
	}

	@Override
	protected void createHeaderPanel() {
		// createHeaderPanel runs from the superclass constructor, before the field initializers
		if (res == null) {
			res = ABSResourceBundle.getBundle("OrderPriority_Res");
		}
		JLabel lblOrderType = new JLabel(res.getString("lblOrderType_Text"));
		cmbOrderType = new OrderPriorityTableModel.OrderPriorityTypeRBBtnGroup(false).createComboBox();
		// Work orders are selected first, so the first load shows work order priorities.
		cmbOrderType.setSelectedOption(OrderPriority.OrderType.WORKORDER.getValue());
		cmbOrderType.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// The listener is added only after the initial selection has been set, so setting that
		// selection cannot start a load while the panel is still being built.
		cmbOrderType.addActionListener(e -> populate());
		lblOrderType.setLabelFor(cmbOrderType);

		headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.add(lblOrderType);
		headerPanel.add(cmbOrderType);
	}

	/** The order type chosen in the header. */
	public OrderPriority.OrderType getSelectedOrderType() {
		return OrderPriority.OrderType.valueOf(cmbOrderType.getSelectedOption());
	}

	@Override
	public void populate() {
		SelectionCriteria sc = new SelectionCriteria();
		// The selected option value, boxed as an Integer, is the value of the ORDERTYPE condition.
		sc.addCondition("ORDERTYPE", 1, Integer.valueOf(cmbOrderType.getSelectedOption()), 9);
		populate(sc);
	}

	@Override
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList priorities = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, OrderPriority.class);
		// A null result is returned as it is, without sorting.
		if (priorities != null) {
			Collections.sort(priorities, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((OrderPriority) o1).getSequenceNumber() - ((OrderPriority) o2).getSequenceNumber();
				}
			});
		}
		return priorities;
	}

	@Override
	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, OrderPriority.class);
	}

	@Override
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets the table model of this panel, so it works on the same rows the table
		// shows.
		return new OrderPriorityDialog(getAccessLevel(), tableModel);
	}

	@Override
	protected IABSTableModel initTableModel() {
		return new OrderPriorityTableModel();
	}

	@Override
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Column indices start at 1, so model column 0 is never shown; the ten visible columns map
		// to model columns 1 to 10 with the given widths.
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 200));
		tcm.addColumn(new TableColumn(3, 100));
		tcm.addColumn(new TableColumn(4, 70));
		tcm.addColumn(new TableColumn(5, 70));
		tcm.addColumn(new TableColumn(6, 70));
		tcm.addColumn(new TableColumn(7, 70));
		tcm.addColumn(new TableColumn(8, 70));
		tcm.addColumn(new TableColumn(9, 70));
		tcm.addColumn(new TableColumn(10, 60));
		return tcm;
	}

	/** Adds, changes and shows one order priority of the table, of the order type of the table. */
	public class OrderPriorityDialog extends JDataEntryDialog {

		public OrderPriorityDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
			super(accessLevel, tableModel, true);
			setSize(600, 450);
			setTitleForm(res.getString("titleOrderPriorities"));
		}

		@Override
		protected JABSPresentationObject createPresentationObject() {
			JOrderPriority orderPriority = new JOrderPriority();
			orderPriority.setParentDataEntryForm(this);
			// The order type is read from the header when the form is created, so a new priority
			// gets the type the table currently shows.
			orderPriority.setSelectedOrderType(getSelectedOrderType());
			return orderPriority;
		}
	}
}
