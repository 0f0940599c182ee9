package obvatia.forms.garment;

import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JWorkOrder extends JABSPresentationObject {

	transient ABSResourceBundle res;

	// Tab component
	// Tab Work Order
	protected JABSOptionsComboBox cmbWorkOrderType;
	protected ReasonCodeComboBox cmbReasonCode;
	protected JLabel lblRemark;
	protected JABSTextArea txtRemark;
	protected JABSFaddingLabel titleRemark;
	protected ABSGridBagPanel panelRemark;

	protected JABSRedisplayField txtStatus;
	protected StockRoomComboBox cmbStockRoom;
	protected JABSDateField dfOrderedByCustomer;

	protected ABSRBBtnGroup rbType;
	protected JABSFaddingLabel titleRepresentatives;
	protected JLabel lblTimestamp;

	RouteComboBox cmbRoute;

	JABSFaddingLabel titleAxapta;
	JABSCheckBox cbExported;
	JABSDateField txtExportDate;
	JLabel lblVkoNumber;
	JABSRedisplayField txtVkoNumber;
	JLabel lblSlaDeliveryDate;
	JABSDateField txtSlaDeliveryDate;

	int determineStartRent;
	JABSOptionsComboBox cmbStartRent;
	JABSDateField dfStartDateRent;

	// Tab Representatives
	protected JLabel lblCreated;
	protected JLabel lblWebUser;
	protected JLabel lblLastModif;

	protected JABSRedisplayField txtCreationUserName;
	protected JABSRedisplayField txtWebName;
	protected JABSDateField dfTimestamp;
	protected JABSRedisplayField txtSystemUserName;

	int workOrderStatusControlTabNo;
	boolean callFromWizz = false;

	int keep1SalesPersonSalesNote;
	int keep2SalesPersonSalesNote;
	protected int extendedRemarkSalesNote;

	protected JABSEmployeeSearchField srfSalesPerson1;
	protected JABSEmployeeSearchField srfSalesPerson2;

	JLabel lblSalesPerson1;
	JLabel lblSalesPerson2;

	boolean allowDuplicateSalesPerson;
	boolean zipSalesEmployee;


	protected long prevDeliverFrom;

	protected boolean hasCentralStock;
	protected boolean loadedSalesNote = false;

	private JABSLabel lblEmployeeRepresentatives;
	private JABSLabel lblApproved;
	private JABSLabel lblPicked;
	protected JABSDateField dfCreationDate1;
	protected JABSDateField dfCreationDate2;
	protected JABSDateField dfApproved;
	protected JABSDateField dfPicked;
	private JABSRedisplayField txtApproved;
	private JABSRedisplayField txtPicked;
	private JABSLabel lblApprovedBySupervisor;
	private JABSDateField dfApprovedDate;
	private JABSRedisplayField txtApprovedBy;
	protected JABSFaddingLabel titleApprovedBySupervisor;
	protected JLabel lblBy;

	/**
	 * Rows are numbered from 1. Each lineR++ moves to the next row after the last cell of that row
	 * is placed, so adding a row means putting its increment on the last cell only.
	 */
	protected ABSGridBagPanel jbInitRepresentativesTab() {
		ABSGridBagPanel gridBagPanelRepresentatives = new ABSGridBagPanel();

		int lineR = 1;
		// The title spans three columns, matching the label, date and user columns below it.
		gridBagPanelRepresentatives.addFilledComponent(titleRepresentatives, lineR++, 1, 3, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblTimestamp, lineR, 2, 1, 1);
		gridBagPanelRepresentatives.addComponent(lblEmployeeRepresentatives, lineR++, 3, 1, 1);

		gridBagPanelRepresentatives.addComponent(lblCreated, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfCreationDate1, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtCreationUserName, lineR++, 3, 1, 1,
				2);

		gridBagPanelRepresentatives.addComponent(lblWebUser, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfCreationDate2, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtWebName, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblApproved, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfApproved, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtApproved, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblPicked, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfPicked, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtPicked, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblLastModif, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfTimestamp, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtSystemUserName, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblSalesPerson1, lineR, 1);
		// The sales person fields span two columns so they line up under both the date and the
		// user columns.
		gridBagPanelRepresentatives.addFilledComponent(srfSalesPerson1, lineR++, 2, 2, 1, 2);
		gridBagPanelRepresentatives.addComponent(lblSalesPerson2, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(srfSalesPerson2, lineR++, 2, 2, 1, 2);
		return gridBagPanelRepresentatives;
	}

	protected ABSGridBagPanel jbInitSupervisorTab() {
		ABSGridBagPanel gridBagPanelSupervisor = new ABSGridBagPanel();

		int lineR = 1;
		// The title spans six columns, wider than the four used by the row below it.
		gridBagPanelSupervisor.addFilledComponent(titleApprovedBySupervisor, lineR++, 1, 6, 1,
				2);

		gridBagPanelSupervisor.addComponent(lblApprovedBySupervisor, lineR, 1);
		gridBagPanelSupervisor.addFilledComponent(dfApprovedDate, lineR, 2, 1, 1, 2);
		gridBagPanelSupervisor.addComponent(lblBy, lineR, 3, 1, 1);
		gridBagPanelSupervisor.addFilledComponent(txtApprovedBy, lineR++, 4, 1, 1, 2);

		return gridBagPanelSupervisor;
	}

	protected void initializeTabRemark() {
		// Tab Remark
		lblRemark = new JLabel();
		lblRemark.setText(res.getString("lblRemark_Text"));
		titleRemark = new JABSFaddingLabel();
		titleRemark.setText(res.getString("lblRemark_Text"));
		titleRemark.setName("lblRemark_Text");
		txtRemark = new JABSTextArea();
		txtRemark.setName("txtRemark");
		// extendedRemarkSalesNote of 0 limits the remark to 80 characters. Any other value allows
		// 1000.
		if (extendedRemarkSalesNote == 0)
			txtRemark.setNoOfChars(80);
		else
			txtRemark.setNoOfChars(1000);
		txtRemark.setPreferredSize(new Dimension(450, 150));
		lblRemark.setLabelFor(txtRemark);
		panelRemark = new ABSGridBagPanel();
	}

	protected void initializeTabRepresentatives() {
		// Tab Representatives
		titleRepresentatives = new JABSFaddingLabel();
		titleRepresentatives.setText(res.getString("titleRepresentatives"));
		lblTimestamp = new JLabel();
		lblTimestamp.setText(res.getString("lblTimestamp"));

		lblCreated = new JLabel();
		lblCreated.setText(res.getString("lblCreated"));
		lblWebUser = new JLabel();
		lblWebUser.setText(res.getString("lblWebUser"));

		lblEmployeeRepresentatives = new JABSLabel();
		lblEmployeeRepresentatives.setText(res.getString("lblEmployeeNr_Text"));
		txtWebName = new JABSRedisplayField();
		txtWebName.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		txtSystemUserName = new JABSRedisplayField();
		txtSystemUserName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtCreationUserName = new JABSRedisplayField();
		txtCreationUserName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		dfCreationDate1 = new JABSDateField();
		dfCreationDate2 = new JABSDateField();

		lblApproved = new JABSLabel();
		lblApproved.setText(res.getString("lblApprove_Text"));
		dfApproved = new JABSDateField();
		txtApproved = new JABSRedisplayField();

		dfTimestamp = new JABSDateField();
		// lblLastModif is not created in this method, so it must already exist before this runs or
		// this line throws a NullPointerException.
		lblLastModif.setLabelFor(dfTimestamp);

		lblPicked = new JABSLabel();
		lblPicked.setText(res.getString("lblPicked"));
		dfPicked = new JABSDateField();
		txtPicked = new JABSRedisplayField();
		txtPicked.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		lblSalesPerson1 = new JLabel();
		lblSalesPerson1.setText(res.getString("lblSalesPerson1"));
		// Both sales person fields use the same search context and are filtered to the active
		// plant.
		srfSalesPerson1 = new JABSEmployeeSearchField("ProductListPerCustomer");
		srfSalesPerson1.setFilterForActivePlantAndDialog(true);
		srfSalesPerson1.getAccessibleContext().setAccessibleName(lblSalesPerson1.getText());
		lblSalesPerson2 = new JLabel();
		lblSalesPerson2.setText(res.getString("lblSalesPerson2"));
		srfSalesPerson2 = new JABSEmployeeSearchField("ProductListPerCustomer");
		srfSalesPerson2.setFilterForActivePlantAndDialog(true);
		srfSalesPerson2.getAccessibleContext().setAccessibleName(lblSalesPerson2.getText());
	}

	protected void initializeTabSupervision() {
		titleApprovedBySupervisor = new JABSFaddingLabel();
		titleApprovedBySupervisor.setText(res.getString("titleApprovedBySupervisor"));
		lblApprovedBySupervisor = new JABSLabel();
		lblApprovedBySupervisor.setText(res.getString("lblApprovedBySupervisor_Text"));
		lblBy = new JABSLabel();
		lblBy.setText(res.getString("lblBy_Text"));
		dfApprovedDate = new JABSDateField();
		txtApprovedBy = new JABSRedisplayField();
		txtApprovedBy.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	}

	protected ABSGridBagPanel jbInitAxaptaTab() {
		ABSGridBagPanel gridBagPanelAxapta = new ABSGridBagPanel();

		int lineR = 1;
		gridBagPanelAxapta.addFilledComponent(titleAxapta, lineR++, 1, 3, 1, 2);
		gridBagPanelAxapta.addComponent(cbExported, lineR++, 1);
		gridBagPanelAxapta.addComponent(txtExportDate, lineR++, 1);
		gridBagPanelAxapta.addComponent(lblVkoNumber, lineR, 1);
		gridBagPanelAxapta.addFilledComponent(txtVkoNumber, lineR++, 2);
		gridBagPanelAxapta.addComponent(lblSlaDeliveryDate, lineR, 1);
		gridBagPanelAxapta.addComponent(txtSlaDeliveryDate, lineR++, 2);

		return gridBagPanelAxapta;
	}

	public void setCallFromWizz(boolean callFromWizz) {
		this.callFromWizz = callFromWizz;
	}

	public boolean isCallFromWizz() {
		return callFromWizz;
	}

	public void setWorkOrderStatusControlTabNo(int workOrderStatusControlTabNo) {
		this.workOrderStatusControlTabNo = workOrderStatusControlTabNo;
	}

	public int getWorkOrderStatusControlTabNo() {
		return workOrderStatusControlTabNo;
	}

	public JABSRedisplayField getTxtStatus() {
		return txtStatus;
	}

	protected class TypeRBBtnGroup extends ABSRBBtnGroupModel {
		TypeRBBtnGroup() {
			// Option values 1 to 3 are the values compared against prevDeliverFrom in
			// validateObject.
			optionValues = new int[3];
			optionText = new String[3];

			optionValues[0] = 1;
			optionText[0] = res.getString("Direct_Purchase_Order");
			optionValues[1] = 2;
			optionText[1] = res.getString("Delivery_From_Stock");
			optionValues[2] = 3;
			optionText[2] = res.getString("Deliver_From_NotApplicable");
		}
	}

	boolean hasWashRoom = false;
	boolean isRecordPassiveTruckStock = false;
	boolean routeChanged = false;

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling or disabling is honoured only at access level 1. At any other level the call is
		// ignored and the component keeps its current state.
		if (getAccessLevel() == 1)
			super.setEnabled(enabled);
	}

	@Override
	protected boolean validateObject() {
		boolean ret = super.validateObject();
		if (ret == false)
			return ret;
		// The customer order date is mandatory and may not lie after today.
		if (dfOrderedByCustomer.getSQLDate() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgOrdered_by_customer"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (ABSUtil.compareSQLDates(dfOrderedByCustomer.getSQLDate(),
				new Date(System.currentTimeMillis())) > 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgErrorFurureDate"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The start-rent date rules apply only when determineStartRent is set and the type is
		// option 1. With option 4 the date must not lie before today; with option 5 it must not
		// lie after today. Both compare against today's date.
		if (determineStartRent > 0 && (int) cmbWorkOrderType.getSelectedOption() == 1) {
			if ((int) cmbStartRent.getSelectedOption() == 4
					&& ABSUtil.compareSQLDates(dfStartDateRent.getSQLDate(),
							new Date(System.currentTimeMillis())) < 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgStartRentDateFuture"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			} else if ((int) cmbStartRent.getSelectedOption() == 5
					&& ABSUtil.compareSQLDates(dfStartDateRent.getSQLDate(),
							new Date(System.currentTimeMillis())) > 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgStartRentDatePast"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// Rejects the same employee in both sales person fields. This applies only to work order
		// types 8 or 4, only when both sales person settings are on, and only when duplicates and
		// zipSalesEmployee are both off. Employees are matched by ID, not by object identity.
		if (!allowDuplicateSalesPerson &&
				((int) cmbWorkOrderType.getSelectedOption() == 8
						|| (int) cmbWorkOrderType.getSelectedOption() == 4)
				&& keep1SalesPersonSalesNote > 0 && keep2SalesPersonSalesNote > 0
				&& !zipSalesEmployee &&
				srfSalesPerson1.getPersistentObject() != null && srfSalesPerson2.getPersistentObject() != null
				&& ((Employee) srfSalesPerson1.getPersistentObject()).getID() == ((Employee) srfSalesPerson2
						.getPersistentObject()).getID()) {
			JOptionPane.showMessageDialog(this, res.getString("msgSalesPersons"), res.getString(
					"msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Runs on mode 1 or whenever the route changed. The pick-list lookup below only happens in
		// mode 2, so in mode 1 pickLists stays null and the truck stockroom is always offered.
		if (getMode() == 1 || routeChanged) {
			WorkOrder wo = (WorkOrder) getCurrentObject();
			if (hasWashRoom && isRecordPassiveTruckStock && wo.getOrigin() == 6
					&& !wo.isDriverSales() && !wo.isMountingOrderSales()) {
				if (wo.getProcessingStockRoom() != null && wo.getRoute() != null) {
					// Check if Work Order has Pick Lists
					ArrayList pickLists = null;
					// Pick lists are looked up only in mode 2. A lookup failure is treated the
					// same as having no pick lists, so the stockroom offer still appears.
					if (getMode() == 2) {
						try {
							pickLists = ProxyAppServer.getInstance()
									.getGarmentMgr()
									.getPickListsForWorkOrder(
											wo.getID());
						} catch (Exception ex) {
							pickLists = null;
						}
					}

					// Offer the stockroom of the route's truck when it differs
					if (pickLists == null || pickLists.size() == 0) {
						long truckID = 0;
						try {
							// Any failure while reading the route's truck id leaves truckID at 0.
							// That skips the stockroom offer instead of blocking validation.
							truckID = ProxyAppServer.getInstance()
									.getHelperMgr()
									.getFirstID("ROUTE", "TRUCK_ID", "ROUTE_ID",
											Long.valueOf(wo.getRoute().getID()));
						} catch (Exception ex) {
							truckID = 0;
						}
						if (truckID > 0) {
							Truck truck = null;
							try {
								truck = (Truck) (Object) ProxyAppServer.getInstance().getDeliveryMgr()
										.genericLoad(truckID, Truck.class);
							} catch (Exception ex) {
								truck = null;
							}

							if (truck != null && truck.getStockRoom() != null) {
								if (wo.getProcessingStockRoom().getID() != truck.getStockRoom().getID()) {
									int op = JOptionPane.showConfirmDialog(this,
											(res.getString("msgAre_you_sure_to_change_stockroom1") + " "
													+ truck.getStockRoom().getCode() + " "
													+ res.getString("msgAre_you_sure_to_change_stockroom2")
													+ ((Route) cmbRoute.getSelectedItem()).getRouteNumber() + "."
													+ res.getString("msgAre_you_sure_to_change_stockroom3")),
											res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
									// 0 is JOptionPane.YES_OPTION. On No the processing stockroom
									// stays as it is and validation continues.
									if (op == 0)
										cmbStockRoom.setSelectedItem(truck
												.getStockRoom());
								}

							}
						}

					}
				}
			}
		}

		// Reacts only in mode 2, only when the "deliver from" option can still be changed, and
		// only when the selection differs from prevDeliverFrom. The cast widens the int selection
		// for the comparison with the long field.
		if (getMode() == 2 && rbType.getRBButton(1).isEnabled()
				&& this.prevDeliverFrom != (long) rbType.getSelectedValue()) {
			// Moving away from option 1 asks for a stockroom. The suggested default is the
			// stockroom of the selected route's truck, but only when passive truck stock is
			// recorded and a sales note was loaded.
			if (prevDeliverFrom == 1L) {
				StockRoom defaultStockroom = null;

				if (cmbRoute.getSelectedItem() != null &&
						isRecordPassiveTruckStock && loadedSalesNote) {
					Route route = (Route) cmbRoute.getSelectedItem();

					try {
						route = (Route) ProxyAppServer.getInstance()
								.getStockRoomMgr()
								.genericLoad(route.getID(), Route.class);
						defaultStockroom = (route.getTruck() != null ? route.getTruck()
								.getStockRoom() : null);
					} catch (Exception ex) {
						// A failed route load is only logged. The dialog then opens with no
						// default stockroom.
						ExceptionHandler.handleWithLogOnly(ex, "");
					}
				}

				StockRoomInputDialog dialog = new StockRoomInputDialog(getParentFrame(),
						defaultStockroom);
				// Cancelling the stockroom dialog leaves getStockRoom() null and aborts
				// validation.
				if (dialog.getStockRoom() == null)
					return false;
				else
					cmbStockRoom.setSelectedItem(dialog.getStockRoom());
			} else if (prevDeliverFrom == 2L) {
				// Moving away from option 2 needs an explicit Yes. Any other answer, including
				// closing the dialog, aborts validation.
				int op = JOptionPane.showConfirmDialog(this, res.getString(
						"msgBeware") + "\n" + res.getString("msgContinue"),
						res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
				if (op != 0)
					return false;
			}
		}

		// Compare the reason code's default stockroom with the processing stockroom
		if (hasCentralStock &&
				(getMode() == 1 || getMode() == 2)) {
			ReasonCode selectedRC = (ReasonCode) cmbReasonCode.getSelectedItem();
			WorkOrder wo = (WorkOrder) getCurrentObject();
			if (selectedRC != null && wo.getProcessingStockRoom() != null) {
				if ((selectedRC.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit()) != null
						&& selectedRC.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit())
								.getID() != wo.getProcessingStockRoom().getID())) {
					String msg = res.getString("msgDifferentStockRooms1") + " " +
							selectedRC.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit())
									.getCode()
							+ " " + res.getString("msgDifferentStockRooms2") + " " +
							wo.getProcessingStockRoom().getCode()
							+ " " + res.getString("msgDifferentStockRooms3");

					// A fixed stockroom mismatch blocks saving only in mode 1. In mode 2 a fixed
					// mismatch passes with no message at all, because the warning below is shown
					// only for non-fixed reason codes.
					if (selectedRC.isFixedStockRoom(ABSSettings.getCurrentBusinessUnit())
							&& (getMode() == 1)) {
						JOptionPane.showMessageDialog(this, msg, res.getString("msgError"),
								JOptionPane.ERROR_MESSAGE);
						return false;
					} else {

						boolean isSMG = false;
						// If the company short name cannot be read, the company is treated as not
						// SMG, so the warning is still shown.
						try {
							isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(
									ProxyAppServer.getInstance().getCompanyShortName());
						} catch (Exception e) {
							isSMG = false;
						}
						if (!selectedRC.isFixedStockRoom(ABSSettings.getCurrentBusinessUnit())
								&& !isSMG) {
							JOptionPane.showMessageDialog(this, msg, res.getString("msgWarning"),
									JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Options of the work order type selection.
	 */
	public class WorkOrderTypeComboModel extends ABSRBBtnGroupModel {
		public WorkOrderTypeComboModel() {
			// Option values are not contiguous: 91 and 121 follow 7. Code that reads the selection
			// must use these values, not the list positions.
			optionValues = new int[9];
			optionText = new String[9];

			optionValues[0] = 1;
			optionText[0] = res.getString("lblPersonalized_Garments");
			optionValues[1] = 2;
			optionText[1] = res.getString("lblGeneral_Use_Pool");
			optionValues[2] = 3;
			optionText[2] = res.getString("lblCustomer_Related_Pool");
			optionValues[3] = 4;
			optionText[3] = res.getString("lblSalesNote");
			optionValues[4] = 5;
			optionText[4] = res.getString("lblCrediNote");
			optionValues[5] = 6;
			optionText[5] = res.getString("lblInternalPurchaseOrder");
			optionValues[6] = 7;
			optionText[6] = res.getString("lblStockDelivery");
			optionValues[7] = 91;
			optionText[7] = res.getString("lblPushOrderQuick");
			optionValues[8] = 121;
			optionText[8] = res.getString("lblStockReplenishment");
		}
	}
}
