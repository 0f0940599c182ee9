/*
 * A Swing form for one OrderPriority record. jbInit builds and lays out the widgets,
 * mapObjectToScreen fills them from the record, mapScreenToObject copies them back, and create and
 * store save the record through the garment manager of ProxyAppServer. The caller can set
 * selectedOrderType, which fixes the order type shown and the order type whose sequence is
 * counted. After each save, the standard, replacement-default and category-default flags are
 * cleared on every other row of the parent dialog's table model, so only the saved row keeps them.
 * jbInit must run before mapObjectToScreen, because it creates the widget fields that the mapping
 * uses.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.OrderPriority.OrderType;
import obvatia.forms.JPOCodeMLDescription;
import obvatia.forms.plant.PriorityCategoryOptionRBGroup;
import obvatia.models.garment.OrderPriorityTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.IColorChooserListener;
import obvatia.swing.button.JABSColorChooserButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.TableModelConstraintException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Timestamp;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JOrderPriority extends JPOCodeMLDescription{
	
	/**
	 * The bundle is loaded again in jbInit, because the field is transient.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("OrderPriority_Res");

	private JLabel lblOrderType;
	private JABSOptionsComboBox cmbOrderType;
	private JLabel lblSequenceNumber;
	private JABSRedisplayField txtSequenceNumber;
	private JLabel lblPriorityColor;
	private JABSStringTextField txtPriorityColor;
	protected JABSColorChooserButton btnColorChooser;
	private JLabel lblCategory;
	private JABSOptionsComboBox cmbCategory;
	private JABSCheckBox cbStandardPriority;
	private JABSCheckBox cbDefaultForReplacement;
	private JABSCheckBox cbDefaultPriorityForCategory;
	private JABSCheckBox cbActive;
	/**
	 * When set, this fixes both the order type shown and the order type whose highest sequence
	 * number is looked up in mapObjectToScreen; when null, the record's own order type is used.
	 */
	private OrderType selectedOrderType;
	/**
	 * Read from the POAPPROVALRULE setting only when a purchase-order record is mapped. Otherwise
	 * it keeps its last value, which the checks at the end of mapObjectToScreen always pair with
	 * an order-type test.
	 */
	private int settingPOApprovalRule;
	
	public JOrderPriority() {
		super();
		// Starts with an empty record, so the form has a current object before any load.
		setCurrentObject(new OrderPriority());
		setDescriptionLength(40);
	}
	
	/**
	 * Asks the server for the highest sequence number of the order type and returns the next one,
	 * for example 4 gives 5. If the call fails, the error is handled, seq stays 0, and the method
	 * returns 1.
	 */
	private short calculateHighestSeqNr(OrderType orderType) {
		short seq = 0;
		try {
			seq = ProxyAppServer.getInstance().getGarmentMgr().getMaxSequenceOrderPriority(orderType);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return (short) (seq + 1);
	}
	
	/**
	 * Runs after the base class maps code and description. In modes 1, 6 and 4 it writes a fresh
	 * sequence number into the record before showing it. Fields are only editable when the mode is
	 * not 3 and the access level is not 1.
	 */
	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		super.mapObjectToScreen(po);
		OrderPriority orderpriority = (OrderPriority) po;

		int mode = getMode();
		boolean editMode = (mode!=3&&getAccessLevel()!=1);
		
		if (mode==1||mode==6||mode==4) {
			// Prefers the caller's selected order type, so a new record gets the next number for
			// that type and not for its default type.
			short seq = calculateHighestSeqNr(selectedOrderType!=null?selectedOrderType:orderpriority.getOrderType());
			orderpriority.setSequenceNumber(seq);
		}
		
		// The order type can never be changed here. In mode 2 it shows the record's type;
		// otherwise it shows the preset type, if there is one.
		cmbOrderType.setEnabled(false);
		if (mode==2) {
			cmbOrderType.setSelectedOption(orderpriority.getOrderType().getValue());
		} else if (selectedOrderType!=null) {
			cmbOrderType.setSelectedOption(selectedOrderType.getValue());
		}
				
		// Writes the combo value back into the record, so the record's order type always matches
		// what is shown, even before mapScreenToObject runs.
		orderpriority.setOrderType(OrderType.valueOf(cmbOrderType.getSelectedOption()));		
		txtSequenceNumber.setText(String.valueOf(orderpriority.getSequenceNumber()));

		// A record with no stored colour is shown as white; the text field only shows the colour
		// as its background and cannot be typed into.
		if (orderpriority.getPriorityColor()==null) {
			btnColorChooser.setColor(Color.WHITE);
		} else {
			btnColorChooser.setHexadecimalColor(orderpriority.getPriorityColor());			
		}
		
		txtPriorityColor.setBackground(btnColorChooser.getColor());
		txtPriorityColor.setEditable(false);

		// The category combo appears, and becomes required, only for purchase orders when the
		// approval-rule setting is 1. For any other order type it is hidden, optional and reset to
		// option 0.
		if (orderpriority.getOrderType()==OrderType.PURCHASEORDER) {
			try {
				settingPOApprovalRule = ProxyAppServer.getInstance().getIntegerSettingValue("POAPPROVALRULE");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			lblCategory.setVisible(settingPOApprovalRule==1);
			cmbCategory.setVisible(settingPOApprovalRule==1);
			cmbCategory.setNotNull(settingPOApprovalRule==1);
			cmbCategory.setSelectedOption(orderpriority.getPurchaseCategory());
		} else {
			lblCategory.setVisible(false);
			cmbCategory.setVisible(false);
			cmbCategory.setNotNull(false);
			cmbCategory.setSelectedOption(0);			
		}
			
		
		cbStandardPriority.setSelected(orderpriority.isStandardPriority());
		// In mode 2 a flag that is already set is locked, so it cannot be cleared here. It can
		// only move to another priority when that priority is saved, which clears it on this row.
		if (cbStandardPriority.isSelected()&&mode==2) {
			cbStandardPriority.setEnabled(false);
		} else {
			cbStandardPriority.setEnabled(editMode);
		}
		cbActive.setSelected(orderpriority.isActive());

		cbDefaultForReplacement.setSelected(orderpriority.isDefaultForReplacement());
		if (cbDefaultForReplacement.isSelected()&&mode==2) {
			cbDefaultForReplacement.setEnabled(false);
		} else {
			cbDefaultForReplacement.setEnabled(editMode);
		}

		// The replacement default only applies to work orders, so it is hidden for any other order
		// type.
		cbDefaultForReplacement.setVisible(orderpriority.getOrderType()==OrderType.WORKORDER);
		
		cbDefaultPriorityForCategory.setSelected(orderpriority.isDefaultForCategory());
		if (cbDefaultPriorityForCategory.isSelected()&&mode==2) {
			cbDefaultPriorityForCategory.setEnabled(false);
		} else {
			cbDefaultPriorityForCategory.setEnabled(editMode);
		}

		// The category default is shown only when the category combo itself is shown.
		cbDefaultPriorityForCategory.setVisible(orderpriority.getOrderType()==OrderType.PURCHASEORDER&&settingPOApprovalRule==1);
		
		btnColorChooser.setEnabled(editMode);
	}

	/**
	 * Copies every editable widget into the record. The category is copied even while its combo is
	 * hidden, and then it holds option 0 set by mapObjectToScreen.
	 */
	@Override
	protected void mapScreenToObject(PersistentObject po) {
		super.mapScreenToObject(po);
		OrderPriority orderpriority = (OrderPriority) po;
		
		orderpriority.setOrderType(OrderType.valueOf(cmbOrderType.getSelectedOption()));
		orderpriority.setPriorityColor(btnColorChooser.getHexadecimalColor());
		orderpriority.setPurchaseCategory(cmbCategory.getSelectedOption());
		orderpriority.setStandardPriority(cbStandardPriority.isSelected());
		orderpriority.setActive(cbActive.isSelected());
		orderpriority.setDefaultForReplacement(cbDefaultForReplacement.isSelected());
		orderpriority.setDefaultForCategory(cbDefaultPriorityForCategory.isSelected());
	}

	protected void jbInit() {
		// Loaded again here because the field is transient and may be null after deserialisation.
		res = ABSResourceBundle.getBundle("OrderPriority_Res");
		
		super.initialize();

		lblOrderType = new JLabel();
		lblOrderType.setText(res.getString("lblOrderType_Text"));
		cmbOrderType = new OrderPriorityTableModel.OrderPriorityTypeRBBtnGroup(false).createComboBox();
		cmbOrderType.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblOrderType.setLabelFor(cmbOrderType);
		
		// txtCode comes from the base class and is set up by super.initialize() on the line above.
		txtCode.setNoOfChars(12);
		txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblSequenceNumber = new JLabel();
		lblSequenceNumber.setText(res.getString("lblSequenceNumber_Text"));
		txtSequenceNumber = new JABSRedisplayField();
		txtSequenceNumber.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblSequenceNumber.setLabelFor(txtSequenceNumber);

		lblPriorityColor = new JLabel();
		lblPriorityColor.setText(res.getString("lblPriorityColor_Text"));
		txtPriorityColor = new JABSStringTextField();
		txtPriorityColor.setNoOfChars(6);
		txtPriorityColor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtPriorityColor.setText("");
		lblPriorityColor.setLabelFor(txtPriorityColor);

		// The colour button takes the width left when SHORT_2_FIELD is taken from SHORT_FIELD,
		// minus 2 pixels, so that the two together fit a short field.
		int width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth()-ABSGridBagPanel.SHORT_2_FIELD.getWidth()-2);
		int heigth = (int) ABSGridBagPanel.SHORT_FIELD.getHeight();
		
		btnColorChooser = new JABSColorChooserButton(false, this);
		btnColorChooser.setPreferredSize(new Dimension(width, heigth));
		// Keeps the text field's background in step with each colour the user picks.
		btnColorChooser.addChangeColorListener(new IColorChooserListener() {
			@Override
			public void changeColor() {
				if (txtPriorityColor != null) {
					txtPriorityColor.setBackground(btnColorChooser.getColor());
				}
			}
		});
		
		lblCategory = new JLabel();
		lblCategory.setText(res.getString("lblCategory"));
		cmbCategory = new PriorityCategoryOptionRBGroup().createComboBox();
		cmbCategory.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbCategory.setName("cmbCategory");
		lblCategory.setLabelFor(cmbCategory);
		
		// a priority that is checked as a default is kept active
		cbStandardPriority = new JABSCheckBox(res.getString("cbStandardPriority_Text"));
		// cbActive is created further down, but the listener only reads it when the box changes,
		// which is after jbInit has finished.
		cbStandardPriority.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (cbStandardPriority.isSelected()) {
					cbActive.setSelected(true);
				}
			}
		});
		cbDefaultForReplacement = new JABSCheckBox(res.getString("cbDefaultForReplacement_Text"));
		cbDefaultForReplacement.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (cbDefaultForReplacement.isSelected()) {
					cbActive.setSelected(true);
				}
			}
		});
		cbDefaultPriorityForCategory = new JABSCheckBox(res.getString("cbDefaultPriorityForCategory_Text"));
		cbDefaultPriorityForCategory.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (cbDefaultPriorityForCategory.isSelected()) {
					cbActive.setSelected(true);
				}
			}
		});
		
		cbActive = new JABSCheckBox(res.getString("cbActive_Text"));

		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		
		// idx is the grid row. The sequence number shares the code row, in column 5, pushed to the
		// right edge.
		int idx = 1;
		gridBagPanel.addComponent(lblOrderType, idx, 1, 1, 1);
		gridBagPanel.addComponent(cmbOrderType, idx, 2, 1, 1);
		idx++;
		gridBagPanel.addComponent(lblCode, idx, 1, 1, 1);
		gridBagPanel.addComponent(txtCode, idx, 2, 1, 1);
		JPanel gp2 = new JPanel(new BorderLayout());
		gp2.add(lblSequenceNumber, BorderLayout.WEST);
		gp2.add(new JLabel("  "), BorderLayout.CENTER); //$NON-NLS-1$
		gp2.add(txtSequenceNumber, BorderLayout.EAST);
		gridBagPanel.addComponent(gp2, idx, 5, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		idx++;
		
		gridBagPanel.addComponent(lblDescription, idx, 1);

		gridBagPanel.addFilledComponent(txtDescription, idx, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		
		gridBagPanel.addComponent(lblPriorityColor, idx, 1, 1, 1);
		gridBagPanel.addComponent(txtPriorityColor, idx, 2, 1, 1);
		gridBagPanel.addComponent(btnColorChooser, idx, 3, 1, 1);
		idx++;
				
		gridBagPanel.addComponent(lblCategory, idx, 1);
		gridBagPanel.addFilledComponent(cmbCategory, idx, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		gridBagPanel.addComponent(cbStandardPriority, idx, 2, 4, 1);
		idx++;
		gridBagPanel.addComponent(cbDefaultForReplacement, idx, 2, 4, 1);
		idx++;
		gridBagPanel.addComponent(cbDefaultPriorityForCategory, idx, 2, 4, 1);
		idx++;
		gridBagPanel.addComponent(cbActive, idx, 2, 4, 1);
		idx++;
		//Grid with translations		
		if (ABSSettings.getAllConfiguredLanguages().size()>1) {
			int noOfGridCols = 5;			
			gridBagPanel.addFilledComponent(descriptionsGrid, idx, 1,  noOfGridCols, 5, GridBagConstraints.BOTH);
			idx += 5;
		}
		
		this.setLayout(new BorderLayout());
		this.add(gridBagPanel,BorderLayout.CENTER);
	}

	/**
	 * Creates the record on the server and stores the returned ID on it before clearing the flags
	 * on other rows, so the exclusion check can recognise the new record.
	 */
	@Override
	public void create() throws Exception {
		PersistentObject po = this.getCurrentObject();
		long id = ProxyAppServer.getInstance().getGarmentMgr().genericCreate(po);
		po.setID(id);
		
		OrderPriority op = (OrderPriority) po;
		if (op.isStandardPriority()) {
			updateModelForStandardPriority(op.getID());
		}
		if (op.isDefaultForReplacement()) {
			updateModelForDefaultPriority(op.getID());
		}
		if (op.isDefaultForCategory()) {
			updateModelDefaultPriorityForCategory(op.getID());
		}	
	}

	@Override
	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getGarmentMgr().genericLoad(id, OrderPriority.class);
	}

	public void remove() throws Exception {
	}

	/**
	 * Updates the record on the server, then clears any of the three flags that this record holds
	 * from every other row in the table.
	 */
	@Override
	public void store() throws Exception {
		PersistentObject po = this.getCurrentObject();
		ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(po);
		OrderPriority op = (OrderPriority) po;
		if (op.isStandardPriority()) {
			updateModelForStandardPriority(op.getID());
		}
		if (op.isDefaultForReplacement()) {
			updateModelForDefaultPriority(op.getID());
		}
		if (op.isDefaultForCategory()) {
			updateModelDefaultPriorityForCategory(op.getID());
		}
	}

	/**
	 * Works on the table model of the parent OrderPriorityDialog; the cast fails if the form has
	 * any other parent. Every other row flagged standard has the flag cleared, whatever its order
	 * type. It is stamped with the current user and time and written back through
	 * model.updateObject.
	 */
	private void updateModelForStandardPriority(long excludingId) throws TableModelConstraintException {
		IABSTableModel model = ((OrderPriorityTable.OrderPriorityDialog)this.getParentDataEntryForm()).getTableModel();
        int rowCount = model.getRowCount();
        OrderPriority op2;
        for (int row=0; row<rowCount; row++) {
        	op2 = (OrderPriority) model.getObjectAt(row);
        	// Comparing IDs leaves the saved record untouched, even if it is already in the model.
        	if (op2.isStandardPriority() && op2.getID()!=excludingId) {
        		op2.setStandardPriority(false);
        		op2.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
        		op2.setTimestamp(new Timestamp(System.currentTimeMillis()));
        		model.updateObject(row, op2);
        	}
        }		
	}

	/**
	 * Works the same way as the standard-priority pass, but clears the category default on every
	 * other row, whatever its category or order type.
	 */
	private void updateModelDefaultPriorityForCategory(long excludingId) throws TableModelConstraintException {
		IABSTableModel model = ((OrderPriorityTable.OrderPriorityDialog)this.getParentDataEntryForm()).getTableModel();
        int rowCount = model.getRowCount();
        OrderPriority op2;
        for (int row=0; row<rowCount; row++) {
        	op2 = (OrderPriority) model.getObjectAt(row);
        	if (op2.isDefaultForCategory() && op2.getID()!=excludingId) {
        		op2.setDefaultForCategory(false);
        		op2.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
        		op2.setTimestamp(new Timestamp(System.currentTimeMillis()));
        		model.updateObject(row, op2);
        	}
        }				
	}

	/**
	 * Works the same way, but clears the replacement default on every other row.
	 */
	private void updateModelForDefaultPriority(long excludingId) throws TableModelConstraintException {
		IABSTableModel model = ((OrderPriorityTable.OrderPriorityDialog)this.getParentDataEntryForm()).getTableModel();
        int rowCount = model.getRowCount();
        OrderPriority op2;
        for (int row=0; row<rowCount; row++) {
        	op2 = (OrderPriority) model.getObjectAt(row);
        	if (op2.isDefaultForReplacement() && op2.getID()!=excludingId) {
        		op2.setDefaultForReplacement(false);
        		op2.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
        		op2.setTimestamp(new Timestamp(System.currentTimeMillis()));
        		model.updateObject(row, op2);
        	}
        }		
	}
	
	public OrderType getSelectedOrderType() {
		return selectedOrderType;
	}
	

	/**
	 * Set by the caller before the record is mapped, so that mapObjectToScreen can use it for the
	 * order type and the sequence number.
	 */
	public void setSelectedOrderType(OrderType selectedOrderType) {
		this.selectedOrderType = selectedOrderType;
	}

}
