/*
 * Filters pick lists by status, type, stock room, area and creation period and shows them in a
 * PickListStatusControlTable. buildScreen creates the checkboxes, combos, radio group and date
 * fields. It wires the stock room combo to reload the areas and the radio group to enable or
 * disable the dates, then lays everything out above the table. The Refresh button calls
 * actionRefresh, which reads every field and hands the values to the table's populate.
 * getSelectionCriteriaFromFields turns the same fields into named conditions. validateObject says
 * which field combinations make a usable selection.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.models.product.AreaComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The pick list status control: the pick lists of a stock room (and optionally of one area)
 * in the statuses and of the types ticked, of all dates or created in a period, in a
 * PickListStatusControlTable. Refresh (or a change of the stock room) reloads the table when
 * the selection changed.
 */
public class JPickListStatusControl extends JABSPresentationObject {

	/**
	 * buildScreen loads the bundle again if this initializer left it null.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

	/** rbAll value: all dates. */
	public static final int ALL_DATES = 1;
	/** rbAll value: only pick lists created from txtDateFrom up to txtDateTo. */
	public static final int PERIOD = 2;

	public JABSCheckBox cbStatusNew;
	public JABSCheckBox cbStatusPickingInProgress;
	public JABSCheckBox cbStatusPickingCompleted;
	public JABSCheckBox cbStatusIssueInProgress;
	public JABSCheckBox cbStatusIssueCompleted;
	public JABSCheckBox cbStatusCancelled;
	public JABSCheckBox cbTypeManual;
	public JABSCheckBox cbTypeRouteBased;
	public JABSCheckBox cbTypeOptimized;
	public StockRoomComboBox cmbStockroom;
	public AreaComboBox cmbArea;
	public ABSRBBtnGroup rbAll;
	public JABSDateField txtDateFrom;
	public JABSDateField txtDateTo;
	public PickListStatusControlTable pickListTable;

	public JPickListStatusControl() {
		this(0);
	}

	public JPickListStatusControl(int accessLevel) {
		super();
		setAccessLevel(accessLevel);
		buildScreen();
	}

	/**
	 * Creates a checkbox labelled from the bundle key and preset to the given default.
	 */
	private JABSCheckBox check(String key, boolean selected) {
		JABSCheckBox cb = new JABSCheckBox();
		cb.setText(res.getString(key));
		cb.setSelected(selected);
		return cb;
	}

	private void buildScreen() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("PickListStatusControl_Res");
		}
		setLayout(new BorderLayout());
		// The first two statuses and all three types start ticked. The initial selection therefore
		// passes the status and type checks in validateObject.
		cbStatusNew = check("cbStatusNew", true);
		cbStatusPickingInProgress = check("cbStatusPickingInProgress", true);
		cbStatusPickingCompleted = check("cbStatusPickingCompleted", false);
		cbStatusIssueInProgress = check("cbStatusIssueInProgress", false);
		cbStatusIssueCompleted = check("cbStatusIssueCompleted", false);
		cbStatusCancelled = check("cbStatusCancelled", false);
		cbTypeManual = check("cbTypeManual", true);
		cbTypeRouteBased = check("cbTypeRouteBased", true);
		cbTypeOptimized = check("cbTypeOptimized", true);

		cmbStockroom = StockRoomComboBox.createComboBox();
		cmbStockroom.refreshForManagedBU(ABSSettings.getCurrentBusinessUnit().getID());
		cmbStockroom.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbArea = AreaComboBox.createComboBox();
		cmbArea.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// Areas are loaded once for the initial stock room before the listener is attached. After
		// that they reload on every stock room change.
		refreshAreas();
		cmbStockroom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshAreas();
			}
		});

		rbAll = new ABSRBBtnGroup(new ABSRBBtnGroupModel() {
			{
				// This instance initializer of the anonymous model runs inside buildScreen after
				// res is set, so the option texts resolve.
				optionValues = new int[] { ALL_DATES, PERIOD };
				optionText = new String[] { res.getString("rbAllDates"), res.getString("rbPeriod") };
			}
		});
		// PERIOD is preselected, so the enableDates call below starts the date fields enabled.
		rbAll.setSelectedValue(PERIOD);
		txtDateFrom = new JABSDateField();
		txtDateTo = new JABSDateField();
		long today = System.currentTimeMillis();
		// The from-date is seven days before now: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The 7L
		// literal keeps the multiplication in long arithmetic against the long timestamp.
		txtDateFrom.setDate(new java.util.Date(today - 7L * 24 * 60 * 60 * 1000));
		txtDateTo.setDate(new java.util.Date(today));
		rbAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableDates();
			}
		});
		// This direct call is needed because setSelectedValue ran before the listener was
		// attached.
		enableDates();

		JABSButton btnRefresh = new JABSButton();
		btnRefresh.setText(res.getString("btnRefresh"));
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRefresh();
			}
		});

		ABSGridBagPanel selection = new ABSGridBagPanel();
		selection.addFilledComponent(new JLabel(res.getString("lblStatus")), 1, 1, 1, 1, 2);
		selection.addFilledComponent(cbStatusNew, 1, 2, 1, 1, 2);
		selection.addFilledComponent(cbStatusPickingInProgress, 1, 3, 1, 1, 2);
		selection.addFilledComponent(cbStatusPickingCompleted, 1, 4, 1, 1, 2);
		selection.addFilledComponent(cbStatusIssueInProgress, 1, 5, 1, 1, 2);
		selection.addFilledComponent(cbStatusIssueCompleted, 1, 6, 1, 1, 2);
		selection.addFilledComponent(cbStatusCancelled, 1, 7, 1, 1, 2);
		selection.addFilledComponent(new JLabel(res.getString("lblType")), 2, 1, 1, 1, 2);
		selection.addFilledComponent(cbTypeManual, 2, 2, 1, 1, 2);
		selection.addFilledComponent(cbTypeRouteBased, 2, 3, 1, 1, 2);
		selection.addFilledComponent(cbTypeOptimized, 2, 4, 1, 1, 2);
		JLabel lblStockroom = new JLabel(res.getString("lblStockroom"));
		lblStockroom.setLabelFor(cmbStockroom);
		selection.addFilledComponent(lblStockroom, 3, 1, 1, 1, 2);
		selection.addFilledComponent(cmbStockroom, 3, 2, 2, 1, 2);
		JLabel lblArea = new JLabel(res.getString("lblArea"));
		lblArea.setLabelFor(cmbArea);
		selection.addFilledComponent(lblArea, 3, 4, 1, 1, 2);
		selection.addFilledComponent(cmbArea, 3, 5, 1, 1, 2);
		selection.addFilledComponent(rbAll, 4, 1, 2, 1, 2);
		JLabel lblDateFrom = new JLabel(res.getString("lblDateFrom"));
		lblDateFrom.setLabelFor(txtDateFrom);
		selection.addFilledComponent(lblDateFrom, 4, 3, 1, 1, 2);
		selection.addFilledComponent(txtDateFrom, 4, 4, 1, 1, 2);
		JLabel lblDateTo = new JLabel(res.getString("lblDateTo"));
		lblDateTo.setLabelFor(txtDateTo);
		selection.addFilledComponent(lblDateTo, 4, 5, 1, 1, 2);
		selection.addFilledComponent(txtDateTo, 4, 6, 1, 1, 2);
		selection.addFilledComponent(btnRefresh, 4, 7, 1, 1, 2);
		add(selection, BorderLayout.NORTH);

		pickListTable = new PickListStatusControlTable(this);
		add(pickListTable, BorderLayout.CENTER);
	}

	/** The areas of the locations of the stock room chosen (an empty first row: all areas). */
	private void refreshAreas() {
		// With no stock room chosen, the areas are refreshed with criteria that hold no
		// conditions. Otherwise only the areas of that stock room's locations are loaded. The
		// second argument is true in both branches.
		StockRoom sr = (StockRoom) cmbStockroom.getSelectedItem();
		if (sr == null) {
			cmbArea.refresh(new SelectionCriteria(), true);
		} else {
			// the conditions of the areas are on the columns of STOCKROOMLOCATION
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("STOCKROOM_ID", Long.valueOf(sr.getID()));
			cmbArea.refresh(sc, true);
		}
	}

	private void enableDates() {
		// Dates are editable only for PERIOD. For ALL_DATES they keep their values but are
		// disabled.
		boolean period = rbAll.getSelectedValue() == PERIOD;
		txtDateFrom.setEnabled(period);
		txtDateTo.setEnabled(period);
	}

	/** Reloads the table when the selection is valid and changed since the last load. */
	public void actionRefresh() {
		if (!validateObject()) {
			JOptionPane.showMessageDialog(this, res.getString("msgInvalidSelection"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
		}
		// The area is passed only when the combo is filled. An empty string becomes null, the same
		// as no area.
		String area = cmbArea.isFilled() ? (String) cmbArea.getSelectedItem() : null;
		if (area != null && area.length() == 0) {
			area = null;
		}
		// Both dates are read even when ALL_DATES is chosen. The final flag, true for ALL_DATES,
		// carries the radio choice alongside them.
		pickListTable.populate(cbStatusNew.isSelected(), cbStatusPickingInProgress.isSelected(), cbStatusPickingCompleted.isSelected(),
				cbStatusIssueInProgress.isSelected(), cbStatusIssueCompleted.isSelected(), cbStatusCancelled.isSelected(),
				cbTypeManual.isSelected(), cbTypeRouteBased.isSelected(), cbTypeOptimized.isSelected(),
				(StockRoom) cmbStockroom.getSelectedItem(), area, txtDateFrom.getSQLDate(), txtDateTo.getSQLDate(),
				rbAll.getSelectedValue() == ALL_DATES);
	}

	/**
	 * A stock room is chosen, at least one status and one type are ticked and, for a period,
	 * both dates are filled with the first not after the second.
	 */
	public boolean validateObject() {
		// The checks run in this order and the first failure returns false. No message is shown
		// here, so callers report it.
		if (cmbStockroom.getSelectedItem() == null) {
			return false;
		}
		if (!(cbStatusNew.isSelected() || cbStatusPickingInProgress.isSelected() || cbStatusPickingCompleted.isSelected()
				|| cbStatusIssueInProgress.isSelected() || cbStatusIssueCompleted.isSelected() || cbStatusCancelled.isSelected())) {
			return false;
		}
		if (!(cbTypeManual.isSelected() || cbTypeRouteBased.isSelected() || cbTypeOptimized.isSelected())) {
			return false;
		}
		if (rbAll.getSelectedValue() == PERIOD) {
			Date from = txtDateFrom.getSQLDate();
			Date to = txtDateTo.getSQLDate();
			// Equal dates pass because only from.after(to) fails. Example: from and to both set to
			// today is accepted.
			if (from == null || to == null || from.after(to)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The selection of the fields, as PDPickList.dynamicGetCollection reads it: a Boolean
	 * condition per status and type, the stock room, the area and (for a period) the dates.
	 */
	public SelectionCriteria getSelectionCriteriaFromFields() {
		SelectionCriteria sc = new SelectionCriteria();
		// Every status and type condition is added with its Boolean value, false included. The
		// reader therefore always gets all nine flags.
		sc.addEqualCondition("statusProposal", Boolean.valueOf(cbStatusNew.isSelected()));
		sc.addEqualCondition("statusPickingInProgress", Boolean.valueOf(cbStatusPickingInProgress.isSelected()));
		sc.addEqualCondition("statusPickingCompleted", Boolean.valueOf(cbStatusPickingCompleted.isSelected()));
		sc.addEqualCondition("statusIssueInProgress", Boolean.valueOf(cbStatusIssueInProgress.isSelected()));
		sc.addEqualCondition("statusIssueCompleted", Boolean.valueOf(cbStatusIssueCompleted.isSelected()));
		sc.addEqualCondition("statusCancelled", Boolean.valueOf(cbStatusCancelled.isSelected()));
		sc.addEqualCondition("typeManual", Boolean.valueOf(cbTypeManual.isSelected()));
		sc.addEqualCondition("typeRouteBased", Boolean.valueOf(cbTypeRouteBased.isSelected()));
		sc.addEqualCondition("typeOptimized", Boolean.valueOf(cbTypeOptimized.isSelected()));
		StockRoom sr = (StockRoom) cmbStockroom.getSelectedItem();
		if (sr != null) {
			sc.addEqualCondition("stockroomId", Long.valueOf(sr.getID()));
		}
		// The area is added only when the combo is filled and the text is non-empty, the same rule
		// as actionRefresh.
		if (cmbArea.isFilled()) {
			String area = (String) cmbArea.getSelectedItem();
			if (area != null && area.length() > 0) {
				sc.addEqualCondition("areaCode", area);
			}
		}
		// Dates are added only for PERIOD, and each one only when filled. A one-sided period
		// therefore gives just dateFrom or just dateTo.
		if (rbAll.getSelectedValue() == PERIOD) {
			if (txtDateFrom.getSQLDate() != null) {
				sc.addEqualCondition("dateFrom", txtDateFrom.getSQLDate());
			}
			if (txtDateTo.getSQLDate() != null) {
				sc.addEqualCondition("dateTo", txtDateTo.getSQLDate());
			}
		}
		return sc;
	}

	public void actionDestroy() {
		// The null check lets destroy proceed when the table was never created.
		if (pickListTable != null) {
			pickListTable.actionDestroy();
		}
		super.actionDestroy();
	}
}
