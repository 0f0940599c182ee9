/*
 * Non-modal dialog over the unique item screen that lists the flags of one item. Buttons add
 * flags, remove the selected ones, and exit. setParentObject sets the item and loads its flags.
 * Add goes through a JFlagPane built on first use. Remove writes the remaining flags back through
 * the scan manager. Both reload the table afterwards. Exit only hides the window and tells the
 * JUniqueItem parent to refresh; actionDestroy releases the flag pane and the table panel.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.models.scan.UniqueItemFlagTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JFlagPane;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSExitButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The flags of a unique item (maintain unique item screen): flags are put on the item or taken
 * off it.
 */
public class UniqueItemFlagsDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	/**
	 * The screen that opened the dialog; exiting always calls back into it.
	 */
	private final JUniqueItem parent;
	private final int accessLevel;
	private final FlagsTable flagsTable;
	private final JABSButton btnAdd;
	private final JABSButton btnRemove;

	/**
	 * Null until setParentObject is called. While it is null, add and remove return at once and
	 * the table loads as empty.
	 */
	private UniqueItem uniqueItem;
	/**
	 * Built on the first add and reused by later adds. actionDestroy disposes of it.
	 */
	private JFlagPane flagPane;

	public UniqueItemFlagsDialog(JUniqueItem parent, int accessLevel) {
		// The second argument makes the dialog non-modal, so the constructor and later setVisible
		// calls do not block the caller.
		super(parent.getParentFrame(), false);
		this.parent = parent;
		this.accessLevel = accessLevel;
		setTitle(res.getString("titleUniqueItemFlags"));
		flagsTable = new FlagsTable();

		btnAdd = new JABSButton(res.getString("btnAddFlag"));
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAdd();
			}
		});
		btnRemove = new JABSButton(res.getString("btnRemoveFlag"));
		btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRemove();
			}
		});
		JABSExitButton btnExit = new JABSExitButton();
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionExit();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionExit();
			}
		});
		// access level 0: full access
		btnAdd.setEnabled(accessLevel == 0);
		btnRemove.setEnabled(accessLevel == 0);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnAdd);
		buttons.add(btnRemove);
		buttons.add(btnExit);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(flagsTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The preferred size is set before pack, so pack lays the dialog out at 700 by 350.
		setPreferredSize(new Dimension(700, 350));
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * The item whose flags are shown.
	 */
	public void setParentObject(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
		// The table is reloaded at once, so it never keeps showing the flags of the previous item.
		flagsTable.populate();
	}

	/** Puts flags on the item through the flag pane of the unique item screen. */
	private void actionAdd() {
		if (uniqueItem == null) {
			return;
		}
		try {
			// The selectable flags are fetched from the garment manager only when the pane is
			// first built. Later adds reuse that list without asking the server again.
			if (flagPane == null) {
				flagPane = new JFlagPane((java.awt.Frame) getOwner(), ProxyAppServer.getInstance().getGarmentMgr()
						.getAllSelectableFlagsForDialog((short) 1, "UniqueItem", true, false), false);
				flagPane.setLocationRelativeTo(this);
			}
			flagPane.showSelectFlags(uniqueItem.getID());
			// After the pane returns, the table is reloaded from the server, so any change made in
			// the pane shows up.
			flagsTable.populate();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/** Takes the selected flags off the item. */
	private void actionRemove() {
		if (uniqueItem == null) {
			return;
		}
		// Selected rows are view indexes. Converting each one to a model row picks the right flag
		// objects even when the table is sorted.
		int[] rows = flagsTable.getTable().getSelectedRows();
		if (rows == null || rows.length == 0) {
			return;
		}
		ArrayList remove = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			remove.add(flagsTable.getTableModel().getObjectAt(flagsTable.getTable().convertViewRowToModelRow(rows[i])));
		}
		// The full current list, minus the selected flags, is sent back as the item's whole set of
		// flags. removeAll matches on the flag objects' equals.
		ArrayList keep = new ArrayList(flagsTable.getTableModel().getDataArray());
		keep.removeAll(remove);
		try {
			// If storing fails, the table is not reloaded, and the error goes to ExceptionHandler.
			ProxyAppServer.getInstance().getScanMgr().storeAllUniqueItemFlags(uniqueItem.getID(), keep);
			flagsTable.populate();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Hides the window and hands back to the unique item screen, which shows the item's flags as stored and takes its
	 * ID code field and buttons again (they are off while this window is open).
	 */
	private void actionExit() {
		// The dialog is hidden, not disposed, so it and its flag pane can be shown again for
		// another item.
		setVisible(false);
		parent.refreshAfterMaintainingFlags(true);
	}

	/**
	 * Disposes of the flag pane window, if one was made, and destroys the table panel.
	 */
	public void actionDestroy() {
		if (flagPane != null) {
			flagPane.dispose();
		}
		flagsTable.actionDestroy();
	}

	/**
	 * The flags of the item.
	 */
	private class FlagsTable extends JABSTablePanel {

		FlagsTable() {
			super(false, 0);
			setNoToolBar();
			setTitle(res.getString("titleUniqueItemFlags"));
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// Until an item is set, the table has no rows.
			if (uniqueItem == null) {
				return new ArrayList();
			}
			return ProxyAppServer.getInstance().getScanMgr().getAllUniqueItemFlags(uniqueItem.getID(), true);
		}

		protected IABSTableModel initTableModel() {
			return new UniqueItemFlagTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			// Five columns, in model order, with widths in pixels. The indexes must match
			// UniqueItemFlagTableModel.
			TableColumnModel tcm = new DefaultTableColumnModel();
			tcm.addColumn(new TableColumn(0, 80));
			tcm.addColumn(new TableColumn(1, 200));
			tcm.addColumn(new TableColumn(2, 90));
			tcm.addColumn(new TableColumn(3, 60));
			tcm.addColumn(new TableColumn(4, 200));
			return tcm;
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			// There is no edit dialog; flags change only through the add and remove buttons.
			return null;
		}
	}
}
