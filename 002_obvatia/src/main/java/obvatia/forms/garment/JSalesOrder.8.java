package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.proxy.ProxyAppServer;

import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JSalesOrder extends JWorkOrder {

	private obvatia.swing.button.JABSUserInstructionButton btnInstructionsCustomer;
	private obvatia.swing.button.JABSUserInstructionButton btnInstructionsDebtor;

	protected javax.swing.JLabel lblDebtor;
	protected obvatia.forms.customer.JABSCustomerSearchField srfDebtor;
	private obvatia.forms.plant.JABSEmployeeSearchField srfResponsibleEmployee;
	private obvatia.forms.customer.ContactPersonComboBox cmbContactPerson;
	private obvatia.forms.customer.JABSContactPersonSearchFields srfContactPerson;
  private obvatia.forms.customer.CommunicationMethodComboBox cmbCommunicationMethod;

  private obvatia.swing.JABSCheckBox cbCustomerRelatedStock;
	private obvatia.swing.JABSCheckBox cbOffer;
	private obvatia.swing.JABSCheckBox cbBlocked;
	private obvatia.swing.JABSCheckBox cbBlockedForInvoice;
	private obvatia.swing.JABSCheckBox cbPartialInvoicing;
  private obvatia.swing.JABSCheckBox cbEmblemPickList;
  private obvatia.swing.JABSCheckBox cbLabels;

	private ShipmentTypeComboBox cmbShipmentType;
	private DeliveryTermComboBox cmbDeliveryTerms;
	private obvatia.swing.JABSRealTextField txtPercentage;

	private int settingExtContPersonSelection;
	DeliveriesTable deliveriesTable;
	JTabbedPane mainPanel;

	boolean internalCustomer;


		public PersistentObject load(long id) throws Exception {
			WorkOrder wo = null;
			PersistentObject po = null;

			po = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(id);
			wo = (WorkOrder)po;
			setDTOObjects(wo);
			prevDeliverFrom = wo.getDeliverFrom();
      // Origin 6 marks the loaded order as a sales note, and prevDeliverFrom keeps the stored
      // delivery source for comparison after edits.
      loadedSalesNote = (wo.getOrigin() == 6);
			return po;
		}

	protected void jbInit() {
		initialize();
		int line = 1;
		panelGeneral = new obvatia.swing.ABSGridBagPanel();

		// general panel
		panelGeneral.addComponent(lblWorkOrderType, line, 1);
		panelGeneral.addFilledComponent(cmbWorkOrderType, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblStatus, line, 4);
		panelGeneral.addFilledComponent(txtStatus, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblWorkOrder, line, 1);
		panelGeneral.addFilledComponent(srfWorkOrder, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblCreditForSalesNote, line, 4, 1, 1);
		panelGeneral.addFilledComponent(srfCreditForSalesNote, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblCustomer, line, 1);
		panelGeneral.addFilledComponent(srfCustomer, line, 2, 1, 1, 2);
		panelGeneral.addComponent(btnInstructionsCustomer, line, 3);
		panelGeneral.addComponent(lblDebtor, line, 4);
		panelGeneral.addFilledComponent(srfDebtor, line, 5, 3, 1, 2);
		panelGeneral.addFilledComponent(btnInstructionsDebtor, line++, 8, 1, 1, 2);
		panelGeneral.addComponent(lblDepartment, line, 1);
		panelGeneral.addFilledComponent(cmbDepartment, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblDeliveryPoint, line, 4);
		panelGeneral.addFilledComponent(txtDeliveryPoint, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblDistributionPoint, line, 1);
		// The distribution column shows the consumption point search field when
		// extConsumpPointSelection is 1 and the combo otherwise. Only one of them is placed in the
		// grid.
		panelGeneral.addFilledComponent(extConsumpPointSelection == 1 ? srfConsumptionPoint : cmbDistributionPoint, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblStreet, line, 4);
		panelGeneral.addFilledComponent(txtStreet, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblReasonCode, line, 1);
		panelGeneral.addFilledComponent(cmbReasonCode, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblZipCode, line, 4);
		panelGeneral.addFilledComponent(txtZipCode, line, 5, 1, 1, 2);
		panelGeneral.addComponent(lblCity, line, 6);
		panelGeneral.addFilledComponent(txtCity, line++, 7, 1, 1, 2);

		panelGeneral.addComponent(lblStockRoom, line, 1);
		panelGeneral.addFilledComponent(cmbStockRoom, line, 2, 1, 1, 2);
    // The fixed stockroom box appears only with central stock; without it, column 3 of this row
    // stays empty.
    if (hasCentralStock) {
      panelGeneral.addFilledComponent(cbFixedStockroom, line, 3, 1, 1, 2);
    }
		panelGeneral.addComponent(lblRoute, line, 4);
		panelGeneral.addFilledComponent(cmbRoute, line++, 5, 3, 1, 2);

    // Each section panel is placed at NORTH of a BorderLayout wrapper so it keeps its preferred
    // height instead of stretching to fill the tab.
    javax.swing.JPanel panelNorth = new javax.swing.JPanel(new java.awt.BorderLayout());
    panelNorth.add(panelGeneral, java.awt.BorderLayout.WEST);

    mainPanel = new javax.swing.JTabbedPane();
    obvatia.swing.ABSGridBagPanel additionalTabPanel;
    JTabbedPane customerDetails;

    additionalTabPanel = jbInitAdditionalInfo();
    customerDetails = jbInitDetails();

    obvatia.swing.ABSGridBagPanel termsPanel = jbInitTerms();
		obvatia.swing.ABSGridBagPanel representativesPanel = jbInitRepresentatives();
		javax.swing.JTabbedPane remark = jbInitRemark();
		javax.swing.JPanel panelNorthAxapta = null;
		obvatia.swing.ABSGridBagPanel axaptaPanel;
		// The Axapta panel is built only when hasAxapta is set, so panelNorthAxapta is null
		// otherwise and its tab is added under the same test.
		if (hasAxapta) {
			axaptaPanel = jbInitAxapta();
			panelNorthAxapta = new javax.swing.JPanel();
			panelNorthAxapta.setLayout(new java.awt.BorderLayout());
			panelNorthAxapta.add(axaptaPanel, java.awt.BorderLayout.NORTH);
		}
		obvatia.swing.ABSGridBagPanel financialPanel = jbInitFinancial();

		javax.swing.JPanel panelNorthAdditionalTabPanel = new javax.swing.JPanel();
		panelNorthAdditionalTabPanel.setLayout(new java.awt.BorderLayout());
		panelNorthAdditionalTabPanel.add(additionalTabPanel, java.awt.BorderLayout.NORTH);

		javax.swing.JPanel panelNorthCustomerDetails = new javax.swing.JPanel();
		panelNorthCustomerDetails.setLayout(new java.awt.BorderLayout());
		panelNorthCustomerDetails.add(customerDetails, java.awt.BorderLayout.NORTH);

		JPanel panelNorthTermsPanel = new JPanel();
		panelNorthTermsPanel.setLayout(new java.awt.BorderLayout());
		panelNorthTermsPanel.add(termsPanel, java.awt.BorderLayout.NORTH);

		JPanel panelNorthRepresentatives = new JPanel();
		panelNorthRepresentatives.setLayout(new java.awt.BorderLayout());
		panelNorthRepresentatives.add(representativesPanel, java.awt.BorderLayout.NORTH);

		JPanel panelNorthRemark = new JPanel();
		panelNorthRemark.setLayout(new java.awt.BorderLayout());
		panelNorthRemark.add(remark, java.awt.BorderLayout.NORTH);

		JPanel panelNorthFinancialPanel = new JPanel();
		panelNorthFinancialPanel.setLayout(new java.awt.BorderLayout());
		panelNorthFinancialPanel.add(financialPanel, java.awt.BorderLayout.NORTH);

		mainPanel.addTab(res.getString("tabAdditionalOrderInformation"), panelNorthAdditionalTabPanel);
		mainPanel.addTab(res.getString("tabCustomerDetails"), panelNorthCustomerDetails);
		mainPanel.addTab(res.getString("tabTerms"), panelNorthTermsPanel);
		mainPanel.addTab(res.getString("tabRepresentatives"), panelNorthRepresentatives);
		mainPanel.addTab(res.getString("tabDeliveries"), deliveriesTable);
		mainPanel.addTab(res.getString("tabRemarks"), panelNorthRemark);
		mainPanel.addTab(res.getString("tabFinancialDetails"), panelNorthFinancialPanel);
		mainPanel.addTab(res.getString("tabOrderedItems"), linesTable);
		if (hasAxapta) {
			mainPanel.addTab(res.getString("tabAxapta"), panelNorthAxapta);
		}

		setLayout(new java.awt.BorderLayout());
		add(panelNorth, java.awt.BorderLayout.NORTH);
		add(mainPanel, java.awt.BorderLayout.CENTER);
	}


	public void create() throws Exception {
		super.create();

    PersistentObject po = getCurrentObject();
    WorkOrder wo = (WorkOrder)po;
    // Transport cost and weight are recalculated on the server after the order is stored, because
    // the order ID exists only after super.create().
    ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderTransportCostAndWeight(wo.getID());
  }


  /**
   * For type 4 orders the fixed stockroom box mirrors the chosen stock room's
   * register-picking-for-sales-note flag. It is cleared when no stock room is chosen, and other
   * types are left as they are. actionOnWOType is not read.
   */
  protected void checkFixedSalesStockroom(boolean actionOnWOType) {
    if (cmbWorkOrderType.getSelectedOption() == 4) {
      if (cmbStockRoom.getSelectedItem() != null && ((StockRoom)cmbStockRoom.getSelectedItem()).isRegisterPickingForSalesNote())
        cbFixedStockroom.setSelected(true);
      else
        cbFixedStockroom.setSelected(false);
    }
  }

	public void customerSelected() {
		customer = srfCustomer.getSelectedCustomer();
		internalCustomer = false;

		if (customer != null) {
			internalCustomer = (customer.getCustomerType() == 1 ? true : false);
			if (getMode() == 1) {
				// The default delivery date starts from today plus defaultRequestedDeliveryDays,
				// when that is above 0, and is then passed to the contract manager, which returns
				// the next delivery date for this customer.
				Date startDate = new java.sql.Date(System.currentTimeMillis());
				// For example, with 3 default days, an order entered on day 10 searches from day
				// 13.
				if (defaultRequestedDeliveryDays > 0) {
					startDate = obvatia.util.ABSUtil.getDatePlusDays(startDate, defaultRequestedDeliveryDays);
				}
				try {
					dfDeliveryDate.setDate(obvatia.util.ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(obvatia.util.ABSUtil.fromDateToLong(startDate), customer.getID(), -1l, 2, true)));
				} catch (Exception ex) {
					obvatia.util.ExceptionHandler.handle(ex);
				}

				// The customer's sales order discount is not copied onto type 5 orders.
				if (cmbWorkOrderType.getSelectedOption() != 5) {
					txtPercentage.setValue(customer.getSalesOrderDisc());
				}
			}
			cmbDepartment.refresh(customer.getID(), true);
			btnInstructionsCustomer.setEnabled(btnInstructionsCustomer.hasUserInstruction((Customer)srfCustomer.getPersistentObject()));
			// When the customer is its own debtor, the customer object itself is put in the debtor
			// field and no server call is made; otherwise the debtor is fetched, and a failure
			// there is only logged, so the debtor field can stay empty.
			if (customer.getDebtor() != null && (customer.getID() == customer.getDebtor().getID())) {
				srfDebtor.setPersistentObject(customer);
			} else {
				try {
					srfDebtor.setPersistentObject(ProxyAppServer.getInstance().getCustomerMgr().getDebtorForCustomer(customer.getID()));
				} catch (Exception ex) {
					obvatia.util.ExceptionHandler.handleWithLogOnly(ex, "Error on loading Debtor.");
				}
			}

			btnInstructionsDebtor.setEnabled(btnInstructionsDebtor.hasUserInstruction((Customer)srfDebtor.getPersistentObject()));

			// an internal customer requires a debtor
			srfDebtor.setNotNull(customer.getCustomerType() == 1);

			// the rule is the same now : if the customer is internal, we obtain value from debtor
			// and if the customer is external, we obtain the value from the customer
			if (internalCustomer)
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																		&& srfDebtor.getSelectedCustomer() != null
																		&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);
			else
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																		&& srfCustomer.getSelectedCustomer() != null
																		&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);

			if (cmbWorkOrderType.getSelectedOption() == 4) {
        // The customer related stock box is enabled only for type 4 orders with rbType 2 and a
        // customer whose getCustomerRelated() is above 0, and then only in mode 1 or in mode 2
        // while the order status code is "05".
        if (rbType.getSelectedValue() == 2 && srfCustomer.getSelectedCustomer().getCustomerRelated() > 0)
				  cbCustomerRelatedStock.setEnabled(getMode() == 1
                                      || (getMode() == 2 && ((WorkOrder)getObject()).getStatus().getCode().equals("05")));
        else
          cbCustomerRelatedStock.setEnabled(false);
      }
			else
				cbCustomerRelatedStock.setEnabled(false);
		}

		// These checks run for every selection, including a cleared customer, so getObject() must
		// hold a WorkOrder whenever the mode is 2 for the status lookup to work.
		txtPercentage.setEnabled(cmbWorkOrderType.getSelectedOption() != 7
				&& getMode() == 2
				&& !(((WorkOrder)getObject()).getStatus().getCode().equals("40")));

		srfDebtor.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
				&& getMode() == 1
				&& customer != null
				&& srfCustomer.getSelectedCustomer().getCustomerType() == 1);

		if (srfDebtor.getSelectedCustomer() != null
				&& srfDebtor.getSelectedCustomer().getCurrency() != null
				&& customer != null
				&& customer.getCurrency() != null) {
			// Delivery terms follow the debtor's currency for an internal customer and the
			// customer's currency otherwise, but the combo is refreshed only when both parties and
			// both currencies are set.
			cmbDeliveryTerms.refreshCurency(internalCustomer ? srfDebtor.getSelectedCustomer().getCurrency().getID() : customer.getCurrency().getID());
		}

		// With settingExtContPersonSelection 0 the contact combo is reloaded for the billing
		// party; any other value hands that party to the contact search field instead. For an
		// internal customer with no debtor the combo is refreshed with -1.
		if (settingExtContPersonSelection == 0) {
			cmbContactPerson.refresh(internalCustomer ?
				(srfDebtor.getSelectedCustomer() != null ? srfDebtor.getSelectedCustomer().getID() : -1L)
					: (customer == null) ? -1L : customer.getID(),
				true);
		} else {
			srfContactPerson.setCurrentCustomer(internalCustomer ? srfDebtor.getSelectedCustomer() : customer);
		}

		// In new mode (1), picking a customer resets the header fields to that customer's
		// defaults. For type 5 orders the department, distribution, consumption point, stock room,
		// reason, communication method and responsible employee fields are kept.
		if (getMode() == 1) {

			if (cmbWorkOrderType.getSelectedOption() != 5) {
				cmbDistributionPoint.setSelectedItem(null);
				srfConsumptionPoint.setPersistentObject(null);
				cmbDepartment.setSelectedItem(null);
				cmbStockRoom.setSelectedItem(null);
				cmbReasonCode.setSelectedItem(null);
				cmbCommunicationMethod.setSelectedItem(null);
				srfResponsibleEmployee.setPersistentObject(null);
			}
			txtCustomerReference.setText(null);

			if (settingExtContPersonSelection == 0) {
				// A single contact person is selected automatically; with none or several the
				// selection is cleared.
				if (((obvatia.models.customer.ContactPersonComboModel)cmbContactPerson.getModel()).getDataArray() != null
						&& ((obvatia.models.customer.ContactPersonComboModel)cmbContactPerson.getModel()).getDataArray().size() == 1)
					cmbContactPerson.setSelectedItem(((obvatia.models.customer.ContactPersonComboModel)cmbContactPerson.getModel()).getDataArray().get(0));
				else cmbContactPerson.setSelectedItem(null);
			}
			srfContactPerson.setPersistentObject(null);

			cmbPriority.setSelectedItem(super.getDefaultPriority());
			setPriorityBgColor();

      cbLabels.setSelected(false);
      cbEmblemPickList.setSelected(false);
      cbPickListPrinted.setSelected(false);
      cbOffer.setSelected(false);
			cbBlocked.setSelected(false);
			// Blocked for invoice starts ticked only for work order type 12.
			cbBlockedForInvoice.setSelected(cmbWorkOrderType.getSelectedOption() == 12);
			cbDirectInvoice.setSelected(settingSalesNoteDirectInvoice);

			if (internalCustomer)
				cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfDebtor.getSelectedCustomer() != null
																				&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
			else
				cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfCustomer.getSelectedCustomer() != null
																				&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);

			rbType.setSelectedValue(settingDeliveryFrom);

			if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
				cbPartialInvoicing.setSelected(internalCustomer ? srfDebtor.getSelectedCustomer().isAllowPartialInvoicing() : srfCustomer.getSelectedCustomer().isAllowPartialInvoicing());

			// The debtor's delivery term decides whether the customer's or debtor's term is used.
			// For an external customer whose debtor has a term, the customer's own term is
			// selected even if it is null.
			if (srfDebtor.getSelectedCustomer() != null &&
					srfDebtor.getSelectedCustomer().getDeliveryTerm() != null) {
				cmbDeliveryTerms.refreshExtraObjectAndSelect(internalCustomer ? srfDebtor.getSelectedCustomer().getDeliveryTerm() : srfCustomer.getSelectedCustomer().getDeliveryTerm());
			} else {
				cmbDeliveryTerms.refreshExtraObjectAndSelect(getDefaultDeliveryTerm());
			}

			cmbShipmentType.setSelectedItem(getDefaultShipmentType());
		} else {
			// In edit mode the stored order's delivery terms are selected again, because the
			// currency refresh above may have reloaded the combo.
			cmbDeliveryTerms.refreshExtraObjectAndSelect(((WorkOrder)getObject()).getDeliveryTerms());
		}

		// These run last because they read the department, delivery point and stock room values
		// set above.
		departmentChanged();
		displayDeliveryPointInfo();

    displayAdditionalInfo();

		calculateRoute();

		ArrayList list = null;
		// With external contact selection, a single contact person is filled in automatically.
		// Lookup errors are ignored and leave the field empty.
		if (settingExtContPersonSelection == 1) {
			try {
				if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
					list = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(internalCustomer ? srfDebtor.getSelectedCustomer().getID() : srfCustomer.getSelectedCustomer().getID(), true);
				} catch (Exception ex) {}

				if (list != null && list.size() == 1) {
					srfContactPerson.setPersistentObject((ContactPerson)list.get(0));
				}
			}
}

	protected void debtorSelected() {

		if (srfDebtor.getSelectedCustomer() != null) {
			// Internal status is taken from the customer, not the debtor, so changing the debtor
			// never changes which party supplies terms, currency and contacts.
			internalCustomer = (srfCustomer.getSelectedCustomer().getCustomerType() == 1 ? true : false);
			cmbDepartment.refresh(srfCustomer.getSelectedCustomer().getID(), true);
			// The debtor instruction button is enabled only at access level 0, outside mode 3, and
			// when the debtor has a user instruction.
			btnInstructionsDebtor.setEnabled((getAccessLevel() == 0)
                                       && (getMode() != 3)
                                       && btnInstructionsDebtor.hasUserInstruction((Customer)srfDebtor.getPersistentObject()));
			displayAdditionalInfo();

			if (internalCustomer)
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfDebtor.getSelectedCustomer() != null
																				&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);
			else
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfCustomer.getSelectedCustomer() != null
																				&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);

			if (srfDebtor.getSelectedCustomer() != null
					&& srfDebtor.getSelectedCustomer().getCurrency() != null
					&& srfCustomer.getSelectedCustomer() != null
					&& srfCustomer.getSelectedCustomer().getCurrency() != null) {
				cmbDeliveryTerms.refreshCurency(internalCustomer ? srfDebtor.getSelectedCustomer().getCurrency().getID() : srfCustomer.getSelectedCustomer().getCurrency().getID());
			}

			if (settingExtContPersonSelection == 0) {
				cmbContactPerson.refresh(internalCustomer ? srfDebtor.getSelectedCustomer().getID() : srfCustomer.getSelectedCustomer().getID(), true);
			} else {
				srfContactPerson.setCurrentCustomer(internalCustomer ? srfDebtor.getSelectedCustomer() : srfCustomer.getSelectedCustomer());
			}

			// Only new orders take defaults from the newly chosen debtor. Existing orders keep
			// their stored terms and flags.
			if (getMode() == 1) {

				if (srfDebtor.getSelectedCustomer() != null
						&& srfDebtor.getSelectedCustomer().getDeliveryTerm() != null) {
					cmbDeliveryTerms.refreshExtraObjectAndSelect(internalCustomer ? srfDebtor.getSelectedCustomer().getDeliveryTerm() : srfCustomer.getSelectedCustomer().getDeliveryTerm());
				} else {
					cmbDeliveryTerms.refreshExtraObjectAndSelect(getDefaultDeliveryTerm());
				}

				if (internalCustomer)
					cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																					&& srfDebtor.getSelectedCustomer() != null
																					&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
				else
					cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																					&& srfCustomer.getSelectedCustomer() != null
																					&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);

				if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
					cbPartialInvoicing.setSelected(internalCustomer ? srfDebtor.getSelectedCustomer().isAllowPartialInvoicing() : srfCustomer.getSelectedCustomer().isAllowPartialInvoicing());

				ArrayList list = null;
				if (settingExtContPersonSelection == 1) {
					try {
						if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
							list = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(internalCustomer ? srfDebtor.getSelectedCustomer().getID() : srfCustomer.getSelectedCustomer().getID(), true);
					} catch (Exception ex) {
					}
					if (list != null && list.size() == 1) {
						srfContactPerson.setPersistentObject((ContactPerson)list.get(0));
					}
				}
			}
		}
	}
}
