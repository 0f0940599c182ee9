package obvatia.forms.scan;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This class is for garment return to stock.
 */
public class JReturnToStock extends obvatia.swing.JABSPresentationObject implements ABSProcessListener
{
	private transient ABSResourceBundle res = null;

	/*
	 * nonUnique
	 */
	// product & wearer selection components
	JLabel lblSize;
	JLabel lblCustomer;
	JABSCustomerSearchField srfCustomer;
	JLabel lblWearer;
	JABSWearerEmploymentSearchField srfWearer;
	JLabel lblProduct;
	ProductComboBox cmbProduct;
	JLabel lblSizeDefinition;
	SizeDefinitionComboBox cmbSizeDefinition;

	// real time modification display components (NU)
	JABSRedisplayField txtModificationNU1;
	JABSRedisplayField txtModificationNU2;
	JABSRedisplayField txtModificationNU3;

	// actions panel (NU)
	JABSFaddingLabel titleActionsNU;
	NonUniqueItemsTable garmentsTable; // issued garments table

	// real time info display fields (NU)
	JABSFaddingLabel titleReasonNU;
	JABSFaddingLabel titleValueNU;
	JLabel lblReasonNU;
	JABSButton btnReasonNU;
	ReasonCodeComboBox cmbReasonNU;
	JLabel lblResidualValueNU;
	JABSRealTextField txtResidualValueNU;
	JLabel lblCalculatedValueNU;
	JABSRealTextField txtCalculatedValueNU;

	// User interface action readout (NU)
	JLabel lblActionNU;
	ABSRBBtnGroup btnActionNU;

	// console buttons (NU):
	// Return to Stock or Record As Rag buttons and Return button:
	JABSFaddingLabel titleReturnNU;
	// title for the record as rag case:
	JABSFaddingLabel titleRagNU;
	ABSRBBtnGroup btnReturnToStockNU;
	JLabel lblGradeNU;
	JABSCheckBox cbRelatedToCustomerNU;
	QualityGradeComboBox cmbStockGradeNU;
	JLabel lblSizeNU;
	SizeDefinitionComboBox cmbSizeNU;
	JLabel lblWaistNU;
	JABSComboBox cmbWaistNU;
	JLabel lblLengthNU;
	JABSComboBox cmbLengthNU;
	JLabel lblRagReasonNU;
	JABSButton btnRagReasonNU;
	RagReasonComboBox cmbRagReasonNU;
	JLabel lblStockGradeNU;
	JLabel lblRowLocationNU;
	JABSRedisplayField txtRowNU;
	JABSRedisplayField txtLocationNU;
	JABSRedisplayField txtAreaNU;
	RowLocationButton btnRowLocationNU;
	/**
	 * Wearer employment used to limit the size definitions offered for the selected product.
	 */
	WearerEmployment wearerEmployment;
	JABSOKButton btnReturnNU;
	JABSCancelButton btnCancelNU;

	JLabel lblReplacePriceNU;
	JABSRealTextField txtReplacePriceNU;
	JABSRedisplayField txtCurrencyNU;
	JLabel lblDateInactive;
	JABSDateField txtDateInactive;

	JLabel lblActualStockNU;
	JABSRedisplayField txtActualStockNU;
	/**
	 * Selects which stock rooms the row and location button offers; 0 by default.
	 */
	private int settingRECEIVESTOCKROOMSELECTION = 0;

	JLabel lblQtyOrderedNU;
	JABSRedisplayField txtQtyOrderedNU;

	/**
	 * When 1, stock room locations are shown with an area in addition to row and location.
	 */
	private int useStockRoomLocationArea;
	private JLabel lblEasyCareResidualValueNU;
	
	/**
	 * Current out of stock restriction for the selected size; null means none, and ID 2 blocks the
	 * OK button.
	 */
	private OOSRestriction oosRestriction;	
	
	/**
	 * A ButtonGroupModel for return to stock or record as rag (NU)
	 */
	public static class ActionReturnToStockModel extends ABSRBBtnGroupModel
	{
		private ABSResourceBundle res = ABSResourceBundle
				.getBundle("ReturnToStock_Res");

		/** Creates a new instance of ActionReturnToStockModel */
		public ActionReturnToStockModel()
		{
			// Option value 1 is return to stock and 2 is record as rag; listeners compare against
			// these values.
			this.optionValues = new int[2];
			this.optionText = new String[2];

			this.optionValues[0] = 1;
			this.optionText[0] = res.getString("lblReturn_To_Stock");

			this.optionValues[1] = 2;
			this.optionText[1] = res.getString("lblRecord_as_Rag");
		}
	}
	public static class ActionModel extends ABSRBBtnGroupModel
	{
		/** resource bundle for localized Strings */
		private ABSResourceBundle res = ABSResourceBundle
				.getBundle("ReturnToStock_Res");
		/** Creates a new instance of ActionModel */
		public ActionModel()
		{
			// Option values 1 to 3 map to no action, decrease maximum and generate work order.
			this.optionValues = new int[3];
			this.optionText = new String[3];

			this.optionValues[0] = 1;
			this.optionText[0] = res.getString("lblNo_action");

			this.optionValues[1] = 2;
			this.optionText[1] = res.getString("lblDecrease_max");

			this.optionValues[2] = 3;
			this.optionText[2] = res.getString("lblGenerate_wo");
		}
	}
	
	/**
	 * initialize all components for the non unique product panel
	 */
	protected void initializeNonUnique()
	{
		// nothing to build without a parent form
		if (getParentDataEntryForm() == null)
			return;

		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		srfCustomer = new JABSCustomerSearchField()
		{
			/**
			 * ignore requests to disable the field
			 */
			public void setEnabled(boolean b)
			{
				// Only requests that enable the field are passed on; setEnabled(false) is
				// swallowed, so the customer search field stays usable whatever the surrounding
				// form disables.
				if (b)
				{
					super.setEnabled(b);
				}
			}
		};
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// The customer list is filtered through the stock room's business unit rather than
		// directly, includes inactive customers and is limited to customers with a rag reason.
		srfCustomer.setFilterForProcessedOrDefaultBU(false);
		srfCustomer.setFilterForProcessedOrDefaultBUviaSR(true);
		srfCustomer.setFilterForActive(false);
		srfCustomer.setCustomerRagReason(true);
		lblCustomer.setLabelFor(srfCustomer);
		srfCustomer.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				customerSelected();
			}
		});
		lblEasyCareResidualValueNU = new JLabel();
		lblEasyCareResidualValueNU.setText("");

		lblWearer = new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		srfWearer = new JABSWearerEmploymentSearchField();
		srfWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// A wearer must be chosen; inactive wearers are listed too, so garments of former wearers
		// can still be returned.
		srfWearer.setNotNull(true);
		srfWearer.setFilterForActive(false);
		srfWearer.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				wearerSelected();
			}
		});
		lblWearer.setLabelFor(srfWearer);

		lblDateInactive = new JLabel();
		lblDateInactive.setText(res.getString("lblEndDate"));
		txtDateInactive = new JABSDateField();

		lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		cmbProduct = ProductComboBox.createComboBox();
		cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbProduct.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e)
			{
				if (cmbProduct.getSelectedItem() != null)
				{
					// refresh size definition combo box
					cmbSizeDefinition.refreshForWearerEmployment(
							((Product) cmbProduct.getSelectedItem()).getID(),
							wearerEmployment);

					// The size definition combo is enabled only when the refreshed list has more
					// than one entry; with zero or one size there is nothing to choose, so the
					// user cannot change it.
					if (((ABSPOTableModel) cmbSizeDefinition.getModel())
									.getDataArray() != null && ((ABSPOTableModel) cmbSizeDefinition
									.getModel()).getDataArray().size() > 1)
						cmbSizeDefinition.setEnabled(true);
					else
						cmbSizeDefinition.setEnabled(false);
					// Selecting index 0 fires the size definition listener, which refreshes the
					// garments table for the new product and size.
					cmbSizeDefinition.setSelectedIndex(0);
					// refresh table: products or size definitions have changed:
					actionWearerInventorySelected();
					// The out of stock check runs after the size is reset, so it sees the current
					// product and size.
					checkOOSForNU();
				}
				else
				{
					((ABSPOTableModel) cmbSizeDefinition.getModel())
							.removeAllRows();
					// With no product selected, the size list and garments table are emptied so no
					// rows from the previous product remain selectable.
					cmbSizeDefinition.setSelectedItem(null);
					cmbSizeDefinition.setEnabled(false);
					// refresh table: products or size definitions have changed:
					garmentsTable.getTableModel().removeAllRows();
					lblEasyCareResidualValueNU.setText("");

				} // end if - else
			}
		});
		lblProduct.setLabelFor(cmbProduct);

		lblSizeDefinition = new JLabel();
		lblSizeDefinition.setText(res.getString("lblSize_Text"));
		cmbSizeDefinition = SizeDefinitionComboBox.createComboBox();
		cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbSizeDefinition.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// refresh table: products or size definitions have changed:
				actionWearerInventorySelected();
			} // end actionPerformed
		}); // end ActionListener
		lblSizeDefinition.setLabelFor(cmbSizeDefinition);

		txtModificationNU1 = new JABSRedisplayField();
		txtModificationNU1.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtModificationNU2 = new JABSRedisplayField();
		txtModificationNU2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtModificationNU3 = new JABSRedisplayField();
		txtModificationNU3.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		titleActionsNU = new JABSFaddingLabel();
		titleActionsNU.setText(res.getString("titleActions_Text"));
		garmentsTable = new NonUniqueItemsTable(this);

		garmentsTable.setPreferredSize(new Dimension(600, 200));

		garmentsTable.getTableModel().addTableModelListener(
				new TableModelListener()
				{
					@Override
                    public void tableChanged(TableModelEvent e)
					{
						// Any change to the garments table model, including clearing all rows,
						// re-runs the selection handling for the non unique panel.
						actionSelectNonUnique();
					}
				});

		// labels Reason and Value
		titleReasonNU = new JABSFaddingLabel();
		titleReasonNU.setText(res.getString("titleReason_Text"));
		titleValueNU = new JABSFaddingLabel();
		titleValueNU.setText(res.getString("titleValue_Text"));

		// dynamic reason selection components: for garment reason select:
		lblReasonNU = new JLabel();
		lblReasonNU.setText(res.getString("lblReason_Text"));
		SelectionCriteria scRCNU = new SelectionCriteria();
		// Both conditions ask the reason loader to skip descriptions and sort addresses, keeping
		// the combo load light.
		scRCNU.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true),
				9);
		scRCNU.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9);

		cmbReasonNU = ReasonCodeComboBox.createComboBox(true, "ReturnToStock",
				false, scRCNU);
		cmbReasonNU.setNotNull(true);
		cmbReasonNU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		// The reason button stays disabled until enabled elsewhere.
		btnReasonNU = new JABSButton(res.getString("lblReason_Text"));
		btnReasonNU.setEnabled(false);
		btnReasonNU.setPreferredSize(new Dimension(120, 40));
		btnReasonNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// Pane type 2 is the garment reason pane; the rag reason button opens type 3.
				openReasonPane(2);
			}
		});
		
		// On a touch screen the reason is chosen through the large button, which opens the reason
		// pane; otherwise the label and combo are used.
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblReasonNU.setVisible(false);
			btnReasonNU.setVisible(true);
		}
		else
		{
			lblReasonNU.setVisible(true);
			btnReasonNU.setVisible(false);
		}
		
		
		// create criteria so the reason list only contains garment reasons
		SelectionCriteria sc = new SelectionCriteria();
		// These conditions restrict the reason list to garment reasons and exclude the listed
		// invoice adjustment and inventory trigger values, so only reasons fit for a return to
		// stock remain.
		sc.addCondition("garmentReason", 1, "Y", 9);
		// filter for customer bill entry not invoice adjust
		sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(4), 9);
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(7), 9);
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(8), 9);
		sc.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9);
		sc.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9);
		// This refresh replaces the list loaded at creation with scRCNU, so the reason combo shows
		// only the filtered set.
		cmbReasonNU.refresh(sc);

		// change the residual value and calc value based on the new selection
		cmbReasonNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// recalculate residual value and calc value
				if (cmbReasonNU.getSelectedItem() != null)
				{
					// The issue date list is read by index 1, so getIssueDateNU must return at
					// least two entries whenever a reason is selected.
					ArrayList al = getIssueDateNU();
					double resVal = determineResidualValueNU((Date) al.get(1));
					txtResidualValueNU.setValue(resVal);
					// The calculated value starts as a copy of the residual value and is refreshed
					// each time the reason changes.
					txtCalculatedValueNU.setValue(txtResidualValueNU.getValue());
					displayReplacementPriceNU();
				} // end if
			} // end actionPerformed
		});

		lblResidualValueNU = new JLabel();
		lblResidualValueNU.setText(res.getString("lblResidualValue_Text"));
		txtResidualValueNU = new JABSRealTextField(7, 3);
		txtResidualValueNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// The residual value is capped at 100.0.
		txtResidualValueNU.setMaxValue(100.0);
		lblResidualValueNU.setLabelFor(txtResidualValueNU);

		lblCalculatedValueNU = new JLabel();
		lblCalculatedValueNU.setText(res.getString("lblCalculatedValue_Text"));
		txtCalculatedValueNU = new JABSRealTextField(7, 3);
		txtCalculatedValueNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblCalculatedValueNU.setLabelFor(txtCalculatedValueNU);

		lblActionNU = new JLabel();
		lblActionNU.setText(res.getString("lblAction_Text"));

		// create the button group panel and initialized it with the model
		btnActionNU = (new ActionModel()).createABSRBBtnGroup();

		// Return to stock or Rag buttons (NU)
		// title for return to stock case:
		titleReturnNU = new JABSFaddingLabel();
		titleReturnNU.setText(res.getString("titleReturn_Text"));

		// title for the record as rag case:
		titleRagNU = new JABSFaddingLabel();
		titleRagNU.setText(res.getString("titleRag_Text"));

		btnReturnToStockNU = (new ActionReturnToStockModel())
				.createABSRBBtnGroup();
		// Switching between return to stock and record as rag is handled by ActionChangeListenerNU
		// through property change events.
		btnReturnToStockNU
				.addPropertyChangeListener(new ActionChangeListenerNU());

		cbRelatedToCustomerNU = new JABSCheckBox();
		cbRelatedToCustomerNU.setText(res
				.getString("cbRelatedToCustomer_Text"));

		cbRelatedToCustomerNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				actionCheckRelatedToCustomerNU();
				// changes in related to customer can influence the
				// default stock room location:
				reselectDefaultLocation(false);
				calculateAvailableStockNU();
			}
		});

		lblGradeNU = new JLabel();
		lblGradeNU.setText(res.getString("lblReturnGrade"));
		cmbStockGradeNU = QualityGradeComboBox.createComboBox();
		cmbStockGradeNU
				.setPreferredSize(obvatia.swing.ABSGridBagPanel.MEDIUM_FIELD);
		cmbStockGradeNU.setNotNull(true);
		cmbStockGradeNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				actionStockGradeNUSelected();
			}
		});
		lblGradeNU.setLabelFor(cmbStockGradeNU);

		lblWaistNU = new JLabel();
		lblWaistNU.setText(res.getString("lblWaist_Text"));
		cmbWaistNU = new JABSComboBox(new WaistLengthComboModel(true));
		cmbWaistNU.setPreferredSize(obvatia.swing.ABSGridBagPanel.TINY_FIELD);
		cmbWaistNU.setNotNull(true);
		// refresh the length choices for the selected waist
		cmbWaistNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// if this is a valid entry then propagate the length
				// setting for the waist
				if (cmbWaistNU.getSelectedItem() != null)
				{
					((WaistLengthComboModel) cmbLengthNU.getModel())
							.refresh(((SizeDefinition) cmbWaistNU
									.getSelectedItem()).getWidth(),
									((ABSPOTableModel) cmbSizeNU.getModel())
											.getDataArray());
				}
				else
				{
					((WaistLengthComboModel) cmbLengthNU.getModel())
							.setDataArray(null);
				}
			}
		});

		lblWaistNU.setLabelFor(cmbWaistNU);

		lblLengthNU = new JLabel();
		lblLengthNU.setText(res.getString("lblLength_Text"));
		cmbLengthNU = new JABSComboBox(new WaistLengthComboModel(false));
		cmbLengthNU.setNotNull(true);
		cmbLengthNU.setPreferredSize(obvatia.swing.ABSGridBagPanel.TINY_FIELD);
		cmbLengthNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// A new length can change the default stock room location.
				reselectDefaultLocation(false);
			} // end actionPerformed
		}); // end ActionListener
		lblLengthNU.setLabelFor(cmbLengthNU);

		lblSizeNU = new JLabel();
		lblSizeNU.setText(res.getString("lblSize_Text"));
		cmbSizeNU = SizeDefinitionComboBox.createComboBox();
		cmbSizeNU.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbSizeNU.setNotNull(true);
		// The form listens for property changes on the size combo in addition to its action
		// events.
		cmbSizeNU.addPropertyChangeListener(this);
		cmbSizeNU.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// Changing the size can change both the default location and the out of stock
				// restriction, which in turn controls the OK button.
				reselectDefaultLocation(false);
				checkOOSForNU();
			} // end actionPerformed
		}); // end ActionListener
		lblSize.setLabelFor(cmbSizeNU);

		lblRagReasonNU = new JLabel();
		lblRagReasonNU.setText(res.getString("lblRagReason_Text"));
		cmbRagReasonNU = RagReasonComboBox.createComboBox(true, null, false);
		cmbRagReasonNU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbRagReasonNU.setNotNull(true);
		lblRagReasonNU.setLabelFor(cmbRagReasonNU);
		SelectionCriteria scRagReasonNU = new SelectionCriteria();
		scRagReasonNU.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9);
		// The rag reason list is loaded once here without descriptions.
		cmbRagReasonNU.refresh(true, null, -1L, scRagReasonNU);
		
		btnRagReasonNU = new JABSButton(res.getString("lblRagReason_Text"));
		btnRagReasonNU.setEnabled(false);
		btnRagReasonNU.setPreferredSize(new Dimension(120, 40));
		btnRagReasonNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				openReasonPane(3);
			}
		});
		
		// Same touch screen switch as for the garment reason: button on touch screens, label
		// otherwise.
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblRagReasonNU.setVisible(false);
			btnRagReasonNU.setVisible(true);
		}
		else
		{
			lblRagReasonNU.setVisible(true);
			btnRagReasonNU.setVisible(false);
		}
		
		lblReplacePriceNU = new JLabel();
		lblReplacePriceNU.setText(res.getString("lblReplacePrice"));
		txtReplacePriceNU = new JABSRealTextField();
		txtReplacePriceNU.setNoOfChars(10);
		txtCurrencyNU = new JABSRedisplayField();
		txtCurrencyNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblStockGradeNU = new JLabel();
		Font font = lblStockGradeNU.getFont();
		lblStockGradeNU.setFont(font.deriveFont(Font.BOLD));
		lblStockGradeNU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		// OK and Cancel buttons for NU case:
		btnReturnNU = new JABSOKButton()
		{
			/**
			 * keep the button disabled while the out of stock restriction with ID 2 applies
			 */
			public void setEnabled(boolean b)
			{
				// The OK button can only become enabled when no out of stock restriction is set or
				// its ID is not 2, so a later setEnabled(true) from elsewhere cannot override a
				// restriction with ID 2.
				super.setEnabled(b && (oosRestriction == null || (oosRestriction != null && !(oosRestriction.getID() == 2))) )   ;
			}
		};

		btnReturnNU.setText(res.getString("btnReturn_Text"));
		btnReturnNU.setFont(ABSScanSettings.IDCODE_FONT);
		btnReturnNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// check whether this issue holds emblems which have to
				// be detached:
				if (hasNonUniqueItemEmblems())
				{
					// there are emblems attached to the garment: detach them first
					actionDetachEmblemsNU();
				}
				else
				{
					// no emblems attached: process return at once
					actionReturnToStockOrRagReasonNU(null);
				}
			} // end actionPerformed
		}); // end ActionListener

		btnCancelNU = new JABSCancelButton();
		btnCancelNU.setFont(ABSScanSettings.IDCODE_FONT);
		btnCancelNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				actionBtnCancel();
				
			}
		});

		// row & location:
		if (useStockRoomLocationArea == 1)
			lblRowLocationNU = new JLabel(res.getString("lblArea_Row_Location"));
		else
			lblRowLocationNU = new JLabel(res.getString("lblRow_Location"));
		if (useStockRoomLocationArea == 1)
		{
			// area
			txtAreaNU = new JABSRedisplayField();
			txtAreaNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		}
		// row
		txtRowNU = new JABSRedisplayField();
		txtRowNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// location
		txtLocationNU = new JABSRedisplayField();
		txtLocationNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		// location plus button
		btnRowLocationNU = new RowLocationButton(this, MainFrame.getInstance())
		{
			public SelectionCriteria getSelectionCriteriaForStockRoomCombo()
			{
				SelectionCriteria sc = new SelectionCriteria();
				// Setting value 0 offers stock rooms managed or serviced by the current business
				// unit, 1 only those managed by it; any other value adds no condition, so all
				// stock rooms are offered.
				if (settingRECEIVESTOCKROOMSELECTION == 0)
					sc.addCondition("MANAGEDBYBUorSERVICINGBU",
							1, Long
									.valueOf(ABSSettings.getCurrentBusinessUnit()
											.getID()),
							9);
				else if (settingRECEIVESTOCKROOMSELECTION == 1)
					sc.addCondition("managedByBU", 1,
							Long.valueOf(ABSSettings
									.getCurrentBusinessUnit().getID()),
							9);
				return sc;
			}
		};
		// The button fires its selection under the property name rowLocationNU, which listeners
		// use to tell it apart from other location buttons.
		btnRowLocationNU.setFirePropertyName("rowLocationNU");
		btnRowLocationNU
				.setTableSelectionMode(2);

		lblActualStockNU = new JLabel();
		lblActualStockNU.setText(res.getString("lblActualStock"));
		txtActualStockNU = new JABSRedisplayField();
		txtActualStockNU
				.setPreferredSize(obvatia.swing.ABSGridBagPanel.SHORT_3_FIELD);
		lblQtyOrderedNU = new JLabel();
		lblQtyOrderedNU.setText(res.getString("lblQtyOrdered"));
		txtQtyOrderedNU = new JABSRedisplayField();
		txtQtyOrderedNU
				.setPreferredSize(obvatia.swing.ABSGridBagPanel.SHORT_3_FIELD);

	}

}
