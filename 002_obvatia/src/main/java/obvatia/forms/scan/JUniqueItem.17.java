package obvatia.forms.scan;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.forms.garment.JWearer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.ors.JORPackStatusControlPackDetails;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JScanButton;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class JUniqueItem extends JABSPresentationObject implements
		ABSProcessListener, IParentOfImageViewerAndRecorderDialog {
	transient ABSResourceBundle res;
	transient ABSResourceBundle res2;

	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private SizeDefinitionComboBox cmbSize;
	private QualityGradeComboBox cmbGrade;

	private OOSRestriction oosRestriction;

	private ModificationComboBox[] cmbModifications;
	private StockRoomComboBox cmbStockRoom;

	private JABSRedisplayField txtRow;
	private JABSRedisplayField txtLocation;

	private transient IUniqueItem iUniqueItem;
	private Product crtProduct;
	private Product previousProduct;
	private QualityGrade previousQualityGrade;

	private Product innitialProduct;
	private SizeDefinition innitialSizeDefinition;
	private StockRoom innitialStockRoom;

	private Modification[] innitialModification;

	private IssueGarmentsWODirectForm nonPoolDirectIssueForm;
	private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
	private IssueWorkOrderForm issueWorkOrderForm;

	private JDialog nonPoolDirectIssueDialog;
	private JDialog nonPoolStockIssueDialog;

	private boolean bProductModified;

	private boolean refreshRowCodeLocation;
	private boolean isOutOfService = false;

	private JABSButton btnRepairHistory;
	private JRepairHistory repairHistoryDlg = null;

	/**
	 * Resets product, size and grade editors to the disabled background with normal text colour
	 * and clears their tooltips, then marks the parent UniqueItemForm as allowed to save; the save
	 * button is only re-enabled when called from a field change.
	 */
	private void colorFieldsForNotOOSAndAllowSaving(boolean fromField) {
		if (!hasPSPOOSModule())
			return;

		srfProduct.setEditorBackgroundColor(UIManager
				.getColor("ComboBox.disabledBackground"));
		cmbSize.comboBoxEditor.txtEditor.setBackground(UIManager
				.getColor("ComboBox.disabledBackground"));
		cmbSize.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager
				.getColor("TextField.foreground"));
		cmbGrade.comboBoxEditor.txtEditor.setBackground(UIManager
				.getColor("ComboBox.disabledBackground"));
		cmbGrade.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager
				.getColor("TextField.foreground"));
		srfProduct.setToolTipText(null);
		cmbSize.setToolTipText(null);
		cmbGrade.setToolTipText(null);

		if (cmbStockRoom != null && cmbStockRoom.getSelectedItem() != null) {
			oosRestriction = getStockRoomOOSRestriction(
					((StockRoom) cmbStockRoom.getSelectedItem()).getID(),
					OOSAction.ACTION_MUI_CHANGE_PROD_SIZE_GRADE);
		}

		int restriction = oosRestriction != null ? (int) oosRestriction.getID()
				: -1;
		// The restriction read above is always overwritten with 2, so the save-enabling branch
		// below always runs when the module is present and the stock room lookup result has no
		// effect on the outcome.
		restriction = 2;
		if (restriction == 2) {
			if (getParentDataEntryForm() instanceof UniqueItemForm) {
				((UniqueItemForm) getParentDataEntryForm()).setAllowedSave(true);
				if (fromField)
					((UniqueItemForm) getParentDataEntryForm()).getBtnSave()
							.setEnabled(true);
			}
		}
	}

	/**
	 * Asks the stock room manager whether the chosen product, size and grade are out of service in
	 * the selected stock room; does nothing unless all three are selected and the OOS module is
	 * present.
	 */
	private void checkOOS() {
		if (!hasPSPOOSModule())
			return;

		if (srfProduct.getSelectedProduct() == null
				|| cmbSize.getSelectedItem() == null
				|| cmbGrade.getSelectedItem() == null)
			return;

		boolean isOOS = false;
		try {
			// cmbStockRoom is dereferenced here without a null check, so it must hold a selection
			// whenever product, size and grade are all set.
			isOOS = ProxyAppServer
					.getInstance()
					.getStockRoomMgr()
					.checkOutOfService(
							((StockRoom) cmbStockRoom.getSelectedItem())
									.getID(),
							srfProduct.getSelectedProduct().getID(),
							((SizeDefinition) cmbSize.getSelectedItem())
									.getID(),
							((QualityGrade) cmbGrade.getSelectedItem()).getID(),
							null, -1L);
		} catch (Exception ex) {
			// On any failure the item is treated as in service, so saving stays allowed.
			ExceptionHandler.handle(ex);
			ex.printStackTrace();
			isOOS = false;
		}
		if (isOOS) {
			colorFieldsForOOSAndDenySaving();
		} else {
			colorFieldsForNotOOSAndAllowSaving(true);
		}

		// Row and location are refreshed after colouring so they reflect the OOS result just
		// computed.
		refreshRowLocationInfo(true, isOOS);

	}

	private class RepairHistoryAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			repairHistory();
		}
	}

	private void createBtnRepairHistory() {
		btnRepairHistory = new JABSButton(false);
		btnRepairHistory.setText(res.getString("btnRepairHistory_Text"));
		btnRepairHistory.setFont(ABSScanSettings.BUTTON_FONT);
		btnRepairHistory.setHorizontalTextPosition(AbstractButton.CENTER);
		btnRepairHistory.setVerticalTextPosition(AbstractButton.BOTTOM);

		RepairHistoryAction repairHistoryAction = new RepairHistoryAction();
		btnRepairHistory.addActionListener(repairHistoryAction);

		btnRepairHistory.setMargin(JScanButton.BTN_MARGIN);

		btnRepairHistory.setEnabled(false);
	}

	/**
	 * Builds the repair history dialog lazily on first use; if construction fails it stays null
	 * and the next call tries again.
	 */
	public void repairHistory() {
		if (repairHistoryDlg == null) {
			try {
				repairHistoryDlg = new JRepairHistory(getParentFrame());
				repairHistoryDlg.setTitle(res
						.getString("repairHistoryDlg_Title"));
				repairHistoryDlg.setLocationRelativeTo(getParentFrame());
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
		}

		// Reached with a null dialog only when construction failed, in which case nothing is
		// shown.
		if (repairHistoryDlg != null) {
			UniqueItemScanInfo uisi = new UniqueItemScanInfo();
			uisi.setId(iUniqueItem.getID());
			uisi.setPrimaryID(iUniqueItem.getPrimaryID());

			repairHistoryDlg.showRepairHistory(uisi, null);
		}
	}

	private class PackDetailsDialog extends JDataEntryDialog {
		public PackDetailsDialog(DTOORPackStatusControlPacks dto)
				throws Exception {
			super(1, null, false, false);

			ABSResourceBundle res = ABSResourceBundle
					.getBundle("ORPackStatusControl_Res");
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setTitleForm(res.getString("titlePackDetails"));
			setTextLabel(res.getString("titlePackDetails"));

			((JORPackStatusControlPackDetails) getPresentationObject())
					.populate(dto);
		}

		/**
		 * Closing disposes the dialog rather than hiding it, so each pack detail view is a fresh
		 * instance.
		 */
		public synchronized boolean actionClose() {
			dispose();
			return true;
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JORPackStatusControlPackDetails();
		}
	}

	/**
	 * issueType selects the embedded form: 0 direct issue, 1 issue from stock, 6 work order issue;
	 * any other value leaves the dialog empty with a blank title.
	 */
	public class IssueDialog extends JDialog {
		private int issueType;

		public IssueDialog(int issueType) {
			super(JUniqueItem.this.getParentFrame(), "", false);

			getContentPane().setLayout(new BorderLayout());

			this.issueType = issueType;
			String titleIssue = "";
			// Closing is routed through processWindowEvent so the embedded form can stop the issue
			// before the dialog goes away.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			switch (issueType) {
			case 0:
				titleIssue = res2.getString("title1");
				nonPoolDirectIssueForm = new IssueGarmentsWODirectForm(
						getParentFrame(), true) {
					public void actionExit(boolean stopIssue) {
						exitIssueDialog(nonPoolDirectIssueDialog, stopIssue);
					}
				};
				((JIssueGarments) nonPoolDirectIssueForm.getPresentationObject()).srfCustomer
						.setShowInstructions(true, this, false, "Issue");

				getContentPane().add(nonPoolDirectIssueForm, BorderLayout.CENTER);
				break;
			case 1:
				titleIssue = res2.getString("title2");
				nonPoolStockIssueForm = new IssueGarmentsWOFromStockForm(
						getParentFrame(), true) {
					public void actionExit(boolean stopIssue) {
						exitIssueDialog(nonPoolStockIssueDialog, stopIssue);
					}
				};
				((JIssueGarments) nonPoolStockIssueForm.getPresentationObject()).srfCustomer
						.setShowInstructions(true, this, false, "Issue");
				getContentPane().add(nonPoolStockIssueForm, BorderLayout.CENTER);
				break;
			case 6:
				issueWorkOrderForm = new IssueWorkOrderForm(getParentFrame(),
						true) {

					public void actionExit(boolean stopIssue) {
						// Passes nonPoolStockIssueDialog, the same dialog field the stock issue
						// form uses.
						exitIssueDialog(nonPoolStockIssueDialog, stopIssue);
					}
				};
				((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).srfCustomer
						.setShowInstructions(true, this, false, "Issue");
				titleIssue = res.getString("title7");
				getContentPane().add(issueWorkOrderForm, BorderLayout.CENTER);
				break;
			}

			setTitle(titleIssue);

			pack();
			// The size is set after pack, so the fixed 750 by 550 overrides the packed size.
			setSize(new Dimension(750, 550));
			setLocationRelativeTo(getParentFrame());
		}

		protected void processWindowEvent(WindowEvent e) {
			// Only types 0 and 1 are told to stop the issue; a work order dialog is just hidden
			// and disposed.
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				switch (issueType) {
				case 0:
					nonPoolDirectIssueForm.actionExit(true);
					break;
				case 1:
					nonPoolStockIssueForm.actionExit(true);
					break;
				}
				this.setVisible(false);
				this.dispose();
			}
		}

		/**
		 * Opening and closing COM ports is tied to visibility so the ports are held only while an
		 * issue form of type 0 or 1 is on screen; type 6 touches no ports.
		 */
		public void setVisible(boolean visible) {
			if (!visible) {
				switch (issueType) {
				case 0:
					nonPoolDirectIssueForm.closeCOMPorts();
					break;
				case 1:
					nonPoolStockIssueForm.closeCOMPorts();
					break;
				}
			} else {
				switch (issueType) {
				case 0:
					nonPoolDirectIssueForm.openCOMPorts();
					break;
				case 1:
					nonPoolStockIssueForm.openCOMPorts();
					break;
				}
			}
			super.setVisible(visible);
		}
	}

	class OneWearerForm extends JDataEntryPanel {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");
		JWearer jWearer;
		Frame f;

		public OneWearerForm(Frame f) {
			this(1, f);
		}

		/**
		 * Access type 1 opens the wearer in mode 3, any other access type in mode 2; save and
		 * cancel start disabled.
		 */
		public OneWearerForm(int accessType, Frame f) {
			super(accessType, f, "", 0, true);
			setTitle(res.getString("Title"));
			btnSave.setVisible(true);
			btnCancel.setVisible(true);

			enableSaveExitButtons(false);
			this.f = f;
			if (accessType == 1)
				setMode(3);
			else
				setMode(2);
		}

		public void enableSaveExitButtons(boolean enabled) {
			btnSave.setEnabled(enabled);
			btnCancel.setEnabled(enabled);
		}

		protected void actionEnterPressed() {
		}

		protected JABSPresentationObject createPresentationObject() {
			jWearer = new JWearer();
			jWearer.setMode(getMode());
			jWearer.setParentPresentationObject(this);
			jWearer.setCalledFromUniqueItem(true);
			jWearer.setSomethingChanged(false);
			return jWearer;
		}

		public void firstKeyFieldGetFocus() {
		}

		public void enableKeyFields() {
		}

		public void firstModifiableFieldGetFocus() {
		}

		public void openWearerEmployment(long wearerEmplID) throws Exception {
			WearerEmployment wEmpl = (WearerEmployment) jWearer
					.load(wearerEmplID);
			jWearer.setCustomer(wEmpl.getWearer().getCustomer());
			jWearer.setCurrentObject(wEmpl);
			// Access level 1 leaves the wearer panel read-only.
			if (getAccessLevel() == 1)
				jWearer.setEnabled(false);
			else
				jWearer.setEnabled(true);
			// Cleared after loading so populating the fields does not count as a user change.
			jWearer.setSomethingChanged(false);
		}

		public boolean actionSave() {
			if (!super.actionSave()) {
				return false;
			}
			actionDestroy();
			return true;
		}

		/**
		 * The parent cancel runs only when something changed; the form is destroyed either way.
		 */
		public void actionCancel() {
			if (jWearer != null && jWearer.isSomethingChanged())
				super.actionCancel();
			actionDestroy();
		}

		public boolean actionDestroy() {
			// Cleared first so the parent destroy does not stop on unsaved changes.
			if (jWearer != null)
				jWearer.setSomethingChanged(false);

			// The owning frame is disposed only when destroy succeeds, so a refused destroy keeps
			// the window open.
			if (super.actionDestroy()) {
				jWearer = null;
				if (f != null)
					f.dispose();
				return true;
			} else
				return false;
		}

	}

	private class MyActionListener implements ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (e.getSource() == srfProduct) {
				mapObjectToScreenStockRoom(getObject());
				// An unchanged product returns early, skipping the OOS check and the reservation
				// prompt.
				crtProduct = (Product) srfProduct.getPersistentObject();
				if (crtProduct != null && previousProduct != null
						&& crtProduct.equals(previousProduct))
					return;

				checkOOS();
				// refresh stock reserve since product changed
				if (acceptLoosingStockReservation()) {
					afterChoosingProduct();
				} else {
					// Declining to lose the stock reservation puts back the product the item was
					// loaded with, not the previously chosen one.
					crtProduct = innitialProduct;
					srfProduct.setPersistentObject(innitialProduct);
				}

			} // END if(e.getSource() == srfProduct)

			else if (e.getSource() == cmbProduct) {
				crtProduct = (Product) cmbProduct.getSelectedItem();
				if (crtProduct != null && previousProduct != null
						&& crtProduct.equals(previousProduct))
					return;

				if (acceptLoosingStockReservation()) {
					afterChoosingProduct();
				} else {
					crtProduct = innitialProduct;
					cmbProduct.setSelectedItem(innitialProduct);
				}

				getStockLocation();
			}

			else if (e.getSource() == cmbSize) {// se comporta la fel ca si
												// product...
				if (acceptLoosingStockReservation()) {
					// Row and location are kept only when the screen already shows the suggested
					// location for the new size; otherwise they are cleared.
					StockRoomLocation stockRoomLocation = getStockLocation();// pt.
																				// confirmarea
																				// modificarii
																				// locatiei
																				// garmentului
					if (stockRoomLocation != null
							&& txtRow.getText().equals(
									stockRoomLocation.getRowCode())
							&& txtLocation.getText().equals(
									stockRoomLocation.getLocationCode()))
						refreshRowLocationInfo(true);
					else
						refreshRowLocationInfo(false);
					// Reset so a later refresh does not reuse this choice.
					refreshRowCodeLocation = false;

				} else {
					cmbSize.setSelectedItem(innitialSizeDefinition);
				}
				// end pt. confirmarea modificarii locatiei garmentului

				checkOOS();
			}

			else if (e.getSource() == cmbGrade) {

				QualityGrade crtQualityGrade = (QualityGrade) cmbGrade
						.getSelectedItem();
				if (acceptLoosingStockReservation()) {
					// A grade change with the same priority counts as no change, so the location
					// is left alone.
					if (previousQualityGrade == null
							|| crtQualityGrade == null
							|| crtQualityGrade
									.equals(previousQualityGrade)
							|| crtQualityGrade.getPriority() == previousQualityGrade
									.getPriority()) {
						// grade did not change: nothing to do
					} else {
						StockRoomLocation stockRoomLocation = getStockLocation();// pt.
																					// confirmarea
																					// modificarii
																					// locatiei
																					// garmentului
						if (stockRoomLocation != null
								&& txtRow.getText().equals(
										stockRoomLocation.getRowCode())
								&& txtLocation.getText().equals(
										stockRoomLocation.getLocationCode()))
							refreshRowLocationInfo(true);
						else
							refreshRowLocationInfo(false);
						refreshRowCodeLocation = false;
					}

				} else {
					// On refusal the combo returns to the last accepted grade, but
					// previousQualityGrade is then set to the refused one on the next line.
					cmbGrade.setSelectedItem(previousQualityGrade);
				}
				previousQualityGrade = crtQualityGrade;

				checkOOS();
			}

			else if (hasStockRoomModule()
					&& e.getSource() == cmbStockRoom
					&& cmbStockRoom.getSelectedItem() != null
					&& !cmbStockRoom.getSelectedItem().equals(
							innitialStockRoom)) {
				// Only a move to a stock room other than the initial one refreshes row and
				// location, using the last known OOS state.
				refreshRowLocationInfo(false, isOutOfService);
			}

			else if ((e.getSource() == cmbModifications[0])
					|| (e.getSource() == cmbModifications[1])
					|| (e.getSource() == cmbModifications[2])) {
				// Index of the modification combo that fired; the three combos map to positions 0
				// to 2.
				int i = 0;
				if (e.getSource() == cmbModifications[1])
					i = 1;
				else if (e.getSource() == cmbModifications[2])
					i = 2;

				// The reservation prompt appears only when the change crosses between stock with
				// standard size and not, or clears a modification that was not standard size;
				// other modification changes keep the reservation silently.
				if (innitialModification != null) {
					// schimb modif...
					if (((innitialModification[i] == null && cmbModifications[i]
							.getSelectedItem() != null && !((Modification) cmbModifications[i]
							.getSelectedItem()).isStockWithStandardSize()) || (innitialModification[i] != null
							&& cmbModifications[i].getSelectedItem() != null && innitialModification[i]
							.isStockWithStandardSize() != ((Modification) cmbModifications[i]
							.getSelectedItem()).isStockWithStandardSize()))

							// schimb la None
							|| (innitialModification[i] != null
									&& !innitialModification[i]
											.isStockWithStandardSize() && cmbModifications[i]
									.getSelectedItem() == null)) {
						if (!acceptLoosingStockReservation()) {
							cmbModifications[i]
									.setSelectedItem(innitialModification[i]);
						}
					}
				} // END if (innitialModification != null)

			} // END else if ... (modif)

		} // END actionPerformed

	} // END class MyActionListener

}
