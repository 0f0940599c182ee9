/*
 * Swing dialog that collects the selections for the plant merchandise requirement report, turns
 * them into parameter bounds and opens a print preview on a background thread. initializeMainPanel
 * builds every control, wires its listeners, lays out the grid and ends with fillDefaults. After
 * that, the date radio buttons and date fields drive refreshRouteComboboxes and
 * refreshDepotComboboxes, which look up the weekday in the days list loaded by the constructor.
 * actionOk checks each section, turning every ticked All box into a wide min/max pair, and hands
 * the values to MyThread. MyThread sets the report parameters and calls the printing engine. The
 * flags isLLG and hasINTERNALCALC are read once in initializeMainPanel and decide both which rows
 * are shown and how the business-unit parameters are filled.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.DepotComboBox;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.ActivityComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ReportPlantMerchandiseRequirementForm extends ABSReportFormSelectionDialog {

	/**
	 * Loaded at the start of initializeMainPanel; every label, message and title in the outer
	 * class reads from it, so it must be set before any of them is built.
	 */
	ABSResourceBundle res;
	
	private JABSDateField dfDeliveryDate;
	private JABSDateField dfProductionDate;
	private ABSRBBtnGroup btnGroupDate;
	
	private javax.swing.JLabel lblProcessBU;
	private obvatia.forms.plant.BusinessUnitComboBox cmbProcessBU;
	private obvatia.swing.JABSCheckBox cbAllProcessBUs;	
	
	private javax.swing.JLabel lblInternalBU;
	private obvatia.forms.plant.BusinessUnitComboBox cmbInternalBU;
	private obvatia.swing.JABSCheckBox cbAllInternalBUs;
	
	private javax.swing.JLabel lblForPlantDepartment;
	private PlantDepartmentComboBox cmbPlantDepartment;
	private obvatia.swing.JABSCheckBox cbAllPlantDepartments;
	
	private javax.swing.JLabel lblFromDepot;
	private DepotComboBox cmbFromDepot;
	private javax.swing.JLabel lblToDepot;	
	private DepotComboBox cmbToDepot;
	private obvatia.swing.JABSCheckBox cbAllDepots;	


	private javax.swing.JLabel lblFromRoute;
	private obvatia.forms.delivery.RouteComboBox cmbFromRoute;	
	private javax.swing.JLabel lblToRoute;
	private obvatia.forms.delivery.RouteComboBox cmbToRoute;
	private obvatia.swing.JABSCheckBox cbAllRoutes;	
	
	
	private javax.swing.JLabel lblFromCustomer;
	private obvatia.forms.customer.JABSCustomerSearchField srfFromCustomer;
	private javax.swing.JLabel lblToCustomer;
	private obvatia.forms.customer.JABSCustomerSearchField srfToCustomer;
	private obvatia.swing.JABSCheckBox cbAllCustomers;
	
	/**
	 * Lowest and highest customer for the current business unit, fetched by fillDefaults; they
	 * prefill the customer range when the All customers box is unticked, and stay null if the
	 * fetch fails.
	 */
	Customer minCustomer;
	Customer maxCustomer;

	private JABSFaddingLabel lblProductSelection;

	private javax.swing.JLabel lblFromActivity;
	private ActivityComboBox cmbFromActivity;
	private javax.swing.JLabel lblToActivity;
	private ActivityComboBox cmbToActivity;
	private obvatia.swing.JABSCheckBox cbAllActivities;

	private javax.swing.JLabel lblFromProduct;
	private javax.swing.JLabel lblToProduct;
	private JABSProductSearchField srfFromProduct;
	private JABSProductSearchField srfToProduct;
	private obvatia.swing.JABSCheckBox cbAllProducts;

	private JABSFaddingLabel lblMiscellaneousSelection;
	private obvatia.swing.JABSCheckBox cbSubtotals;
	private obvatia.swing.JABSCheckBox cbOrderedByPG;
	private obvatia.swing.JABSCheckBox cbSelections;
	private obvatia.swing.JABSCheckBox cbPrintPerPackingDepartment;
	private obvatia.swing.JABSCheckBox cbShowPackContents;
	/**
	 * Day objects fetched from the customer manager in the constructor; the route and depot
	 * refresh methods match the chosen date's weekday number against them, and a null list makes
	 * both methods lock those sections to All.
	 */
	private ArrayList days;
	
	/**
	 * True when the server database code matches the LLG customer code, ignoring case; it only
	 * decides whether the ordered-by-product-group box is placed on the panel.
	 */
	boolean isLLG;
	/**
	 * True when the current plant has the INTERNALCALC module; it adds the process and internal
	 * business-unit rows and changes how actionOk fills the business-unit parameters.
	 */
	boolean hasINTERNALCALC;
	
	/**
	 * Written by MyThread just before it builds the report engine, from the
	 * ordered-by-product-group choice.
	 */
	private String reportName;
	private JABSCheckBox cbShowCustomerLevel;

	/**
	 * Option values of the date radio group; SelectDateByRBBtnGroup maps them to its buttons, and
	 * getSelectedValue returns one of them.
	 */
	protected static final int DELIVERY_DATE = 1;
	protected static final int PRODUCTION_DATE = 2;

	/**
	 * Opens the dialog with today as the delivery date.
	 */
	public ReportPlantMerchandiseRequirementForm(Frame f) throws Exception {
		this(f, new Date(System.currentTimeMillis()));
	}

	/**
	 * Reportform for plantmerchandise activities.
	 * 
	 * @param f
	 * @param date
	 * @throws Exception
	 */
	public ReportPlantMerchandiseRequirementForm(Frame f, Date date) throws Exception {
		// res and dfDeliveryDate are only assigned in initializeMainPanel, so the title and date
		// calls below need that method to have run by the time super(f) returns.
		super(f);
		setTitle(res.getString("title"));
		
		try {
			// A failure here is reported and leaves days null, so route and depot selection stay
			// locked to All.
			days = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Day.class);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		// Puts the caller's date into the delivery date field, replacing any default date already
		// in it.
		dfDeliveryDate.setDate(date);
	}

	/**
	 * Turns the single plant-department choice on or off: on preselects the workstation's
	 * department and makes it required; off clears it so nothing stale is left behind.
	 */
	private void setPlantDepartmentSelectionEnabled(boolean enabled) {
		if (enabled) {
			cmbPlantDepartment.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
		} else {
			cmbPlantDepartment.clearField();
		}

		cmbPlantDepartment.setNotNull(enabled);
		cmbPlantDepartment.setEnabled(enabled);
	}
	
	/**
	 * Used when no weekday can be matched: routes are forced to All and the user cannot change
	 * that until a valid date brings the combos back.
	 */
	protected void disableRouteComboboxes() {
		cbAllRoutes.setSelected(true);
		cbAllRoutes.setEnabled(false);
		cmbFromRoute.setSelectedItem(null);
		cmbToRoute.setSelectedItem(null);
		cmbFromRoute.setEnabled(false);
		cmbToRoute.setEnabled(false);		
	}
	
	/**
	 * Same as the route version, for the depot range.
	 */
	protected void disableDepotComboboxes() {
		cbAllDepots.setSelected(true);
		cbAllDepots.setEnabled(false);
		cmbFromDepot.setSelectedItem(null);
		cmbToDepot.setSelectedItem(null);
		cmbFromDepot.setEnabled(false);
		cmbToDepot.setEnabled(false);		
	}

	/**
	 * Reloads both route combos for the weekday of the active date and resets them to All.
	 * Example: with Delivery date chosen and a date whose weekday number has no entry in days, the
	 * loop finds nothing and the section is locked to All.
	 */
	private void refreshRouteComboboxes() {
		// Bails out before the day lookup if the list failed to load or the active date field is
		// empty.
		if (days == null 
				|| (btnGroupDate.getSelectedValue() == DELIVERY_DATE && dfDeliveryDate.getSQLDate() == null)
				|| (btnGroupDate.getSelectedValue() == PRODUCTION_DATE && dfProductionDate.getSQLDate() == null)
			) {
			disableRouteComboboxes();
			return;
		}
		
		Day day = null;
		boolean isPackingDay = false;
		int dayNr;
		
		// A production date marks the lookup as a packing day, which both route refresh calls pass
		// on.
		if (btnGroupDate.getSelectedValue() == DELIVERY_DATE) {
			dayNr = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getDate());
		} else {
			dayNr = ABSUtil.getABSDayOfWeek(dfProductionDate.getDate());
			isPackingDay = true;
		}
		
		// Linear search of days for the entry whose number equals the weekday number; the first
		// match wins.
		Iterator it = days.iterator();
		while (it.hasNext()) {
			Day d = (Day) it.next();
			if (d.getDayNumber() == dayNr) {
				day = d;
				break;
			}
		}
		
		if (day == null) {
			disableRouteComboboxes();
			return;
		}

		// Every branch leaves All routes ticked; only its enabled state differs. It stays editable
		// when all depots are chosen, when either depot end is empty, or when both ends name the
		// same depot.
		if (cbAllDepots.isSelected()) {
			cbAllRoutes.setEnabled(true);
			cbAllRoutes.setSelected(true);
		} else if (cmbFromDepot.getSelectedItem() == null || cmbToDepot.getSelectedItem() == null
				|| cmbFromDepot.getSelectedItem().equals(cmbToDepot.getSelectedItem())) {				
			cbAllRoutes.setEnabled(true);
			cbAllRoutes.setSelected(true);
		} else {
			// A depot range spanning two different depots locks the route choice to All, because
			// routes are then listed per depot below.
			cbAllRoutes.setEnabled(false);
			cbAllRoutes.setSelected(true);
		}
		
		// Each route combo is filtered by its own depot end when one is picked; otherwise it lists
		// every route for the day.
		if (cmbFromDepot.getSelectedItem() == null) {
			cmbFromRoute.refresh(day, isPackingDay);
		} else {
			cmbFromRoute.refresh(day, ((Depot)cmbFromDepot.getSelectedItem()).getID(), isPackingDay);
		}			
		if (cmbToDepot.getSelectedItem() == null) {
			cmbToRoute.refresh(day, isPackingDay);
		} else {
			cmbToRoute.refresh(day, ((Depot)cmbToDepot.getSelectedItem()).getID(), isPackingDay);
		}
		// After a reload the route combos start empty and disabled, which matches the All box
		// ticked above.
		cmbFromRoute.setSelectedItem(null);
		cmbToRoute.setSelectedItem(null);
		cmbFromRoute.setEnabled(false);
		cmbToRoute.setEnabled(false);
	}

	/**
	 * Refills both route combos for the active date's weekday, from the chosen process business
	 * unit's plant or from all plants when none is chosen. The from combo is set to the first
	 * entry and the to combo to the last, so the range covers the whole list.
	 */
	public void repopulateRoutes() {
		// Nothing changes while the active date field is empty.
		if ((btnGroupDate.getSelectedValue() == DELIVERY_DATE && dfDeliveryDate.getDate() == null) ||
				(btnGroupDate.getSelectedValue() == PRODUCTION_DATE && dfProductionDate.getDate() == null)) {
			return;
		}
		
		int dayNr;
		if (btnGroupDate.getSelectedValue() == DELIVERY_DATE) {
			dayNr = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getDate());
		} else {
			dayNr = ABSUtil.getABSDayOfWeek(dfProductionDate.getDate());
		}
		// The Day is built from the weekday number alone, not taken from the days list, so this
		// works even when that list failed to load.
		if (cmbProcessBU.getSelectedItem() == null) {
			cmbFromRoute.refreshAllPlants(new Day(dayNr));
			cmbFromRoute.setSelectedIndex(0);
			cmbToRoute.refreshAllPlants(new Day(dayNr));
			// Selecting index size-1 on an empty list would be index -1, so the to combo ends up
			// with no selection in that case.
			cmbToRoute.setSelectedIndex(cmbToRoute.getModel().getSize() - 1);
		} else {
			cmbFromRoute.refreshOnDayPlant(new Day(dayNr), ((BusinessUnit)cmbProcessBU.getSelectedItem()).getPlant().getID());
			cmbFromRoute.setSelectedIndex(0);
			cmbToRoute.refreshOnDayPlant(new Day(dayNr), ((BusinessUnit)cmbProcessBU.getSelectedItem()).getPlant().getID());
			cmbToRoute.setSelectedIndex(cmbToRoute.getModel().getSize() - 1);
		}
	}

	/**
	 * Resets every control to its starting state: delivery date set to tomorrow, and every All box
	 * ticked with the matching range fields disabled. Other ticks use fixed defaults: subtotals
	 * and printed selections on, ordered by product group off.
	 */
	private void fillDefaults() {
		try {
			// Both calls filter on the current business unit; if either throws, the error is shown
			// and the customer prefill values stay as they were.
			minCustomer = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getMinCustomer(true, false, ABSSettings.getCurrentBusinessUnit().getID(), true, false);
			maxCustomer = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getMaxCustomer(true, false, ABSSettings.getCurrentBusinessUnit().getID(), true, false);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		// Today plus one day.
		Date tomorrow = new Date(System.currentTimeMillis());
		tomorrow = ABSUtil.getDatePlusDays(tomorrow, 1);		
		
		// The radio choice is set before the date so the delivery field is the active one when its
		// date arrives.
		btnGroupDate.setSelectedValue(DELIVERY_DATE);
		dfDeliveryDate.setDate(tomorrow);		
		
		cbAllProcessBUs.setSelected(true);
		cbAllProcessBUs.setEnabled(true);
		cmbProcessBU.clearField();
		cmbProcessBU.setEnabled(false);
		
		cbAllInternalBUs.setSelected(true);
		cbAllInternalBUs.setEnabled(true);
		cmbInternalBU.clearField();
		cmbInternalBU.setEnabled(false);
		
		// setPlantDepartmentSelectionEnabled(false) on the next line clears this selection again,
		// so the department combo starts empty and disabled.
		cmbPlantDepartment.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
		setPlantDepartmentSelectionEnabled(false);
		
		// The depot ends are made optional so a cleared depot combo does not fail its own required
		// check while All depots is ticked.
		setControlsSelectionEnabled(cmbFromDepot, cmbToDepot, false);
		cmbFromDepot.setNotNull(false);
		cmbToDepot.setNotNull(false);
		setControlsSelectionEnabled(cmbFromRoute, cmbToRoute, false);
		setControlsSelectionEnabled(srfFromCustomer, srfToCustomer, false);
		setControlsSelectionEnabled(cmbFromActivity, cmbToActivity, false);
		setControlsSelectionEnabled(srfFromProduct, srfToProduct, false);

		// These ticks match the disabled range fields above; actionOk reads only the boxes to
		// decide whether to use the fields or wide bounds.
		cbAllDepots.setSelected(true);
		cbAllRoutes.setSelected(true);
		cbAllCustomers.setSelected(true);
		cbAllActivities.setSelected(true);
		cbAllProducts.setSelected(true);
		cbSubtotals.setSelected(true);
		cbOrderedByPG.setSelected(false);
		cbSelections.setSelected(true);

		cbAllRoutes.setEnabled(true);
		cbAllCustomers.setEnabled(true);
		cbAllDepots.setEnabled(true);
	}


	/** Initializes the main panel */
	public void initializeMainPanel() throws Exception {
		// Builds every control and its listeners, then adds them to a grid row by row. Some rows
		// appear only when isLLG or hasINTERNALCALC holds, and the method ends by applying the
		// defaults.
		res = ABSResourceBundle.getBundle("ReportPlantMerchandiseRequirement_Res");
		
		isLLG = false;
		try {
			// If the database code cannot be read, the error is shown and the flag stays false.
			isLLG = CustomerCode.LLG.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	
		hasINTERNALCALC = false;
		try {
			// A failed module check is only logged and leaves the business-unit rows hidden.
			hasINTERNALCALC = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INTERNALCALC");
		}
		
		dfDeliveryDate = new JABSDateField();
		dfDeliveryDate.setNotNull(true);
		// Any property change on either date field reloads routes and depots, so a typed date
		// takes effect without leaving the dialog.
		dfDeliveryDate.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				refreshRouteComboboxes();
				refreshDepotComboboxes();
			}
		});
		
		dfProductionDate = new JABSDateField();
		dfProductionDate.setNotNull(true);
		dfProductionDate.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				refreshRouteComboboxes();
				refreshDepotComboboxes();
			}
		});

		// The group model only supplies values and texts; the group it creates owns the two radio
		// buttons that are placed in the grid below.
		btnGroupDate = (new SelectDateByRBBtnGroup()).createABSRBBtnGroup();
		btnGroupDate.addPropertyChangeListener(new DateChangeListener());
		
		lblProcessBU = new javax.swing.JLabel();
		lblProcessBU.setText(res.getString("lblProcessBU"));
		
		cmbProcessBU = new BusinessUnitComboBox();
		cmbProcessBU.setNotNull(true);
		cmbProcessBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbProcessBU.refresh(null);
		// Starts on the user's current business unit; fillDefaults later clears and disables it
		// while All is ticked.
		cmbProcessBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
		cmbProcessBU.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				actionProcessBU();
			}
		});
		
		cbAllProcessBUs = new obvatia.swing.JABSCheckBox();
		cbAllProcessBUs.setText(res.getString("All"));
		cbAllProcessBUs.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				actionCheckAllProcessBU();
			}
		});		
		
		lblInternalBU = new javax.swing.JLabel();
		lblInternalBU.setText(res.getString("lblInternalBU"));
		
		cmbInternalBU = new BusinessUnitComboBox();
		cmbInternalBU.setNotNull(true);
		cmbInternalBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbInternalBU.refresh(null);
		cmbInternalBU.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				actionInternalBU();
			}
		});		
		
		cbAllInternalBUs = new obvatia.swing.JABSCheckBox();
		cbAllInternalBUs.setText(res.getString("All"));
		cbAllInternalBUs.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				actionCheckAllInternalBU();
			}
		});
		
		lblForPlantDepartment = new javax.swing.JLabel();
		lblForPlantDepartment.setText(res.getString("For_Plant_Department"));		
		
		cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
		cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Departments are listed only for the current business unit's plant.
		cmbPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		
		cbAllPlantDepartments = new obvatia.swing.JABSCheckBox();
		cbAllPlantDepartments.setText(res.getString("All"));
		cbAllPlantDepartments.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setPlantDepartmentSelectionEnabled(!cbAllPlantDepartments.isSelected());
			}
		});
		// Ticked programmatically, so its action listener does not run here; fillDefaults disables
		// the department combo itself.
		cbAllPlantDepartments.setSelected(true);

		lblFromDepot = new javax.swing.JLabel();
		lblFromDepot.setText(res.getString("From_Depot"));

		cmbFromDepot = DepotComboBox.createComboBox();
		cmbFromDepot.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromDepot.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		cmbFromDepot.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Copying the from depot into the to depot makes a single pick mean one depot; the
				// routes are then reloaded for the new depot filter.
				cmbToDepot.setSelectedItem(cmbFromDepot.getSelectedItem());
				refreshRouteComboboxes();
			}
		});

		lblToDepot = new javax.swing.JLabel();
		lblToDepot.setText(res.getString("to"));

		cmbToDepot = DepotComboBox.createComboBox();
		cmbToDepot.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbToDepot.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		cmbToDepot.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				refreshRouteComboboxes();
			}
		});

		cbAllDepots = new obvatia.swing.JABSCheckBox();
		cbAllDepots.setText(res.getString("All"));
		cbAllDepots.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Unticking All enables both depot ends; they stay optional, and the route section
				// is recalculated because its lock depends on the depot range.
				setControlsSelectionEnabled(cmbFromDepot, cmbToDepot, !cbAllDepots.isSelected());
				cmbFromDepot.setNotNull(false);
				cmbToDepot.setNotNull(false);
				refreshRouteComboboxes();
			}
		});

		lblFromRoute = new javax.swing.JLabel();
		lblFromRoute.setText(res.getString("From_Route"));

		cmbFromRoute = RouteComboBox.createComboBox();
		cmbFromRoute.setOptimiseCombo(false);
		cmbFromRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromRoute.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// As with depots, the from route is copied into the to route so one pick selects a
				// single route.
				cmbToRoute.setSelectedItem(cmbFromRoute.getSelectedItem());
			}
		});

		lblToRoute = new javax.swing.JLabel();
		lblToRoute.setText(res.getString("to"));

		cmbToRoute = RouteComboBox.createComboBox();
		cmbToRoute.setOptimiseCombo(false);
		cmbToRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		cbAllRoutes = new obvatia.swing.JABSCheckBox();
		cbAllRoutes.setText(res.getString("All"));
		cbAllRoutes.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Ticking All also clears both route ends so no hidden range remains selected.
				setControlsSelectionEnabled(cmbFromRoute, cmbToRoute, !cbAllRoutes.isSelected());
				if (cbAllRoutes.isSelected()) {
					cmbFromRoute.setSelectedItem(null);
					cmbToRoute.setSelectedItem(null);					
				}
			}
		});		

		lblFromCustomer = new JLabel();
		lblFromCustomer.setText(res.getString("From_Customer"));
		srfFromCustomer = new JABSCustomerSearchField();
		srfFromCustomer.setNotNull(true);
		srfFromCustomer.setFilterForProcessedOrDefaultBU(true);
		srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblToCustomer = new JLabel();
		lblToCustomer.setText(res.getString("to"));
		srfToCustomer = new JABSCustomerSearchField();
		srfToCustomer.setNotNull(true);
		srfToCustomer.setFilterForProcessedOrDefaultBU(true);
		srfToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		// Links the customer pair the same way as the product pair further down, through the base
		// dialog's linkFromToField.
		linkFromToField(srfFromCustomer, srfToCustomer);

		cbAllCustomers = new obvatia.swing.JABSCheckBox();
		cbAllCustomers.setText(res.getString("All"));
		cbAllCustomers.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setControlsSelectionEnabled(srfFromCustomer, srfToCustomer, !cbAllCustomers.isSelected());
				// Ticking All empties both ends; unticking fills them with the lowest and highest
				// customer so the full range is shown and can be narrowed.
				if (cbAllCustomers.isSelected()) {
					srfFromCustomer.clearField();
					srfFromCustomer.setPersistentObject(null);
					
					srfToCustomer.clearField();
					srfToCustomer.setPersistentObject(null);
				} else {
					// If fillDefaults could not fetch these, the fields are set to null and stay
					// empty.
					srfFromCustomer.setPersistentObject(minCustomer);
					srfToCustomer.setPersistentObject(maxCustomer);
				}
			}
		});

		lblProductSelection = new JABSFaddingLabel();
		lblProductSelection.setText(res.getString("Product_Selections"));

		lblFromActivity = new javax.swing.JLabel();
		lblFromActivity.setText(res.getString("From_Activity"));

		cmbFromActivity = ActivityComboBox.createComboBox();
		cmbFromActivity.setNotNull(true);
		cmbFromActivity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromActivity.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cmbToActivity.setSelectedItem(cmbFromActivity.getSelectedItem());
			}
		});		
		
		lblToActivity = new javax.swing.JLabel();
		lblToActivity.setText(res.getString("to"));

		cmbToActivity = ActivityComboBox.createComboBox();
		cmbToActivity.setNotNull(true);
		cmbToActivity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		cbAllActivities = new obvatia.swing.JABSCheckBox();
		cbAllActivities.setText(res.getString("All"));
		cbAllActivities.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setControlsSelectionEnabled(cmbFromActivity, cmbToActivity, !cbAllActivities.isSelected());
			}
		});

		lblFromProduct = new javax.swing.JLabel();
		lblFromProduct.setText(res.getString("From_Product"));
		
		srfFromProduct = new JABSProductSearchField();
		// Both product fields use search type 'B'.
		srfFromProduct.setType('B');
		srfFromProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfFromProduct.setNotNull(true);
		
		lblToProduct = new javax.swing.JLabel();
		lblToProduct.setText(res.getString("to"));

		srfToProduct = new JABSProductSearchField();
		srfToProduct.setType('B');
		srfToProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfToProduct.setNotNull(true);
		
		linkFromToField(srfFromProduct, srfToProduct);

		cbAllProducts = new obvatia.swing.JABSCheckBox();
		cbAllProducts.setText(res.getString("All"));
		cbAllProducts.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setControlsSelectionEnabled(srfFromProduct, srfToProduct, !cbAllProducts.isSelected());
			}
		});

		lblMiscellaneousSelection = new JABSFaddingLabel();
		lblMiscellaneousSelection.setText(res.getString("Miscellaneous"));

		cbSubtotals = new obvatia.swing.JABSCheckBox();
		cbSubtotals.setText(res.getString("Subtotals"));

		cbOrderedByPG = new obvatia.swing.JABSCheckBox();
		cbOrderedByPG.setText(res.getString("OrderedByPG"));

		cbSelections = new obvatia.swing.JABSCheckBox();
		cbSelections.setText(res.getString("Print_Selections"));

		cbPrintPerPackingDepartment = new obvatia.swing.JABSCheckBox();
		cbPrintPerPackingDepartment.setText(res.getString("cbPrintPerPackingDepartment_Text"));

		cbShowPackContents = new obvatia.swing.JABSCheckBox();
		cbShowPackContents.setText(res.getString("cbShowPackContents_Text"));
		
		cbShowCustomerLevel = new JABSCheckBox();
		cbShowCustomerLevel.setText(res.getString("cbShowCustomerLevel_Text"));
		
		mainPanel = new obvatia.swing.ABSGridBagPanel();
		// Current grid row; the last component of each row is added with line++, which places it
		// on the current row and then moves to the next one.
		int line = 1;		
        mainPanel.addComponent(btnGroupDate.getRBButton(DELIVERY_DATE), line, 1);
        mainPanel.addComponent(dfDeliveryDate, line, 2, 1, 1);
        ABSGridBagPanel panelProductionDate = new ABSGridBagPanel();
        panelProductionDate.addComponent(btnGroupDate.getRBButton(PRODUCTION_DATE), 1, 1, 1, 1);
        panelProductionDate.addComponent(dfProductionDate, 1, 2, 1, 1);
        // The production-date radio and field share a nested panel that spans three columns to the
        // right of the delivery date.
        mainPanel.addComponent(panelProductionDate, line++, 5, 3, 1);
        // The business-unit rows exist only with the INTERNALCALC module; without them, actionOk
        // uses the current business unit.
        if (hasINTERNALCALC) {
	        mainPanel.addComponent(lblProcessBU, line, 1);
	        mainPanel.addComponent(cmbProcessBU, line, 2, 3, 1);
	        mainPanel.addComponent(cbAllProcessBUs, line++, 5, 4, 1);
	        
	        mainPanel.addComponent(lblInternalBU, line, 1);
	        mainPanel.addComponent(cmbInternalBU, line, 2, 3, 1);
	        mainPanel.addComponent(cbAllInternalBUs, line++, 5, 4, 1);
        }
        mainPanel.addComponent(lblForPlantDepartment, line, 1);
        mainPanel.addComponent(cmbPlantDepartment, line, 2, 3, 1);
        mainPanel.addComponent(cbAllPlantDepartments, line++, 5, 4, 1);
        mainPanel.addComponent(lblFromDepot, line, 1);
        mainPanel.addComponent(cmbFromDepot, line, 2, 1, 1);
        mainPanel.addComponent(lblToDepot, line, 5, 1, 1);
        mainPanel.addComponent(cmbToDepot, line, 6, 1, 1);
        mainPanel.addComponent(cbAllDepots, line++, 7, 1, 1);
		mainPanel.addComponent(lblFromRoute, line, 1);
		mainPanel.addComponent(cmbFromRoute, line, 2, 1, 1);
		mainPanel.addComponent(lblToRoute, line, 5, 1, 1);
		mainPanel.addComponent(cmbToRoute, line, 6, 1, 1);
		mainPanel.addComponent(cbAllRoutes, line++, 7, 1, 1);
		mainPanel.addComponent(lblFromCustomer, line, 1);
		mainPanel.addComponent(srfFromCustomer, line, 2, 1, 1);
		mainPanel.addComponent(lblToCustomer, line, 5, 1, 1);
		mainPanel.addComponent(srfToCustomer, line, 6, 1, 1);
		mainPanel.addComponent(cbAllCustomers, line++, 7, 1, 1);
		// The header row is added with the Miscellaneous label object, which is added again a few
		// rows down.
		mainPanel.addFilledComponent(lblMiscellaneousSelection, line++, 1, 9, 1, 2);
		mainPanel.addComponent(lblFromActivity, line, 1);
		mainPanel.addComponent(cmbFromActivity, line, 2, 1, 1);
		mainPanel.addComponent(lblToActivity, line, 5, 1, 1);
		mainPanel.addComponent(cmbToActivity, line, 6, 1, 1);
		mainPanel.addComponent(cbAllActivities, line++, 7, 1, 1);
		mainPanel.addComponent(lblFromProduct, line, 1);
		mainPanel.addComponent(srfFromProduct, line, 2, 3, 1);
		mainPanel.addComponent(lblToProduct, line, 5);
		mainPanel.addComponent(srfToProduct, line, 6, 3, 1);
		mainPanel.addComponent(cbAllProducts, line++, 7, 1, 1);
		mainPanel.addFilledComponent(lblMiscellaneousSelection, line++, 1, 9, 1, 2);
		mainPanel.addComponent(cbSubtotals, line, 2, 3, 1);
		mainPanel.addComponent(cbPrintPerPackingDepartment, line++, 6, 3, 1);
		mainPanel.addComponent(cbShowPackContents, line, 2, 3, 1);
		mainPanel.addComponent(cbShowCustomerLevel, line++, 6, 3, 1);
		// cbOrderedByPG shares the row of cbSelections, taking columns 6 to 8, while cbSelections
		// starts in column 2.
		if (isLLG) {
			mainPanel.addComponent(cbOrderedByPG, line, 6, 3, 1);
		}
		mainPanel.addComponent(cbSelections, line++, 2, 7, 1);

		// Defaults run after every control exists because fillDefaults touches all of them.
		fillDefaults();
	}

	/**
	 * Supplies the two options of the date radio group, delivery date first and production date
	 * second, with texts from the resource bundle.
	 */
	public static class SelectDateByRBBtnGroup extends obvatia.swing.ABSRBBtnGroupModel {
		
		/**
		 * The class is static and cannot reach the outer instance's res, so it loads the same
		 * bundle itself.
		 */
		ABSResourceBundle res = ABSResourceBundle.getBundle("ReportPlantMerchandiseRequirement_Res");		
		SelectDateByRBBtnGroup() {
			// The arrays are filled by position; option index 0 carries value DELIVERY_DATE and
			// index 1 carries PRODUCTION_DATE.
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = DELIVERY_DATE;
			optionText[0] = res.getString("btnDeliveryDate");
			optionValues[1] = PRODUCTION_DATE;			
			optionText[1] = res.getString("btnProductionDate");
		}
	}
	
	/** Validates the selection and starts the report in a background thread */

	public boolean actionOk() {
		// Checks each section in screen order and stops at the first problem by showing a message
		// and returning false. Ticked All boxes are replaced by wide bounds, and true comes back
		// once the report thread has been started.
		Date minDate = null;
		Date prodDate = null;

		if (btnGroupDate.getSelectedValue() == DELIVERY_DATE && dfDeliveryDate.getDate() == null) {
			JOptionPane.showMessageDialog(this, res.getString("Del_Date_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (btnGroupDate.getSelectedValue() == PRODUCTION_DATE && dfProductionDate.getDate()  == null) {
			JOptionPane.showMessageDialog(this, res.getString("Prod_Date_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}		
		// Only one date is real; the other parameter gets ABSUtil.getABSMinDate(), so the report
		// can tell which date mode was picked.
		if (btnGroupDate.getSelectedValue() == DELIVERY_DATE) {
			minDate = dfDeliveryDate.getSQLDate();
			prodDate = ABSUtil.getABSMinDate();
		} else {
			minDate = ABSUtil.getABSMinDate();
			prodDate = dfProductionDate.getSQLDate();
		}

		long processBU;
		long internalBU;
		
		// With the module, a ticked All box yields -1 for that business unit; an unticked one
		// requires a selection and passes its ID.
		if (hasINTERNALCALC) {
			if (!cbAllProcessBUs.isSelected()) {
				if (cmbProcessBU.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(this, res.getString("msgProcess_should_be"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				processBU = ((BusinessUnit)cmbProcessBU.getSelectedItem()).getID();
			} else {
				processBU = -1;
			}
	
			if (!cbAllInternalBUs.isSelected()) {
				if (cmbInternalBU.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(this, res.getString("msgInternal_should_be"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				internalBU = ((BusinessUnit)cmbInternalBU.getSelectedItem()).getID();
			} else {
				internalBU = -1;
			}
		} else {
			// Without the module, the process unit is the current business unit and the internal
			// unit parameter is fixed at -2.
			processBU = ABSSettings.getCurrentBusinessUnit().getID();		// normal BusinessUnit.
			internalBU = -2;
		}
	
		String minPlantDepartment;
		String maxPlantDepartment;
		
		// A single department gives the same code for min and max.
		if (!cbAllPlantDepartments.isSelected()) {
			if (cmbPlantDepartment.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(this, res.getString("Plant_Department1"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}			 
			minPlantDepartment = ((PlantDepartment)cmbPlantDepartment.getSelectedItem()).getCode();
			maxPlantDepartment = minPlantDepartment;
		} else {
			// For All, the first and last entries of the department list give the bounds, and the
			// combo is cleared afterwards. For example, a list A, B, C yields min A and max C.
			// This needs at least one department in the list.
			cmbPlantDepartment.setSelectedIndex(0);
			minPlantDepartment = ((PlantDepartment)cmbPlantDepartment.getSelectedItem()).getCode();
			cmbPlantDepartment.setSelectedIndex(cmbPlantDepartment.getModel().getSize() - 1);
			maxPlantDepartment = ((PlantDepartment)cmbPlantDepartment.getSelectedItem()).getCode();
			cmbPlantDepartment.clearField();
		}
		
		String minDepot;
		String maxDepot;

		if (!cbAllDepots.isSelected()) {
			if (cmbFromDepot.getSelectedItem() == null) { 
				JOptionPane.showMessageDialog(this, res.getString("Minimum_Depot_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				minDepot = ((Depot)cmbFromDepot.getSelectedItem()).getCode();
			}
			if (cmbToDepot.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(this, res.getString("Maximum_Depot_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				maxDepot = ((Depot)cmbToDepot.getSelectedItem()).getCode();
			}
		} else {
			// A space sorts below letters and digits, so " " through "ZZZZZZZZZZZZ" spans the
			// depot codes; unlike the customer range, the order of the two ends is not checked.
			minDepot = " ";
			maxDepot = "ZZZZZZZZZZZZ";
		}		
		
		long minRoute;
		long maxRoute;
		
		if (!cbAllRoutes.isSelected()) {
			if (cmbFromRoute.getSelectedItem() == null ) { 
				JOptionPane.showMessageDialog(this, res.getString("Minimum_Route_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				minRoute = ((Route)cmbFromRoute.getSelectedItem()).getRouteNumber();
			}
			if (cmbToRoute.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(this, res.getString("Maximum_Route_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				maxRoute = ((Route)cmbToRoute.getSelectedItem()).getRouteNumber();
			}
		} else {
			// All routes become route numbers 0 to 999999.
			minRoute = 0;
			maxRoute = 999999;
		}
			
		long minCustomerNo;
		long maxCustomerNo;		
		if (!cbAllCustomers.isSelected()) {
			if (srfFromCustomer.getSelectedCustomer() == null) {
				JOptionPane.showMessageDialog(this, res.getString("Minimum_customer"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				minCustomerNo = srfFromCustomer.getSelectedCustomer().getNumber();
			}
			if (srfToCustomer.getSelectedCustomer() == null) {
				JOptionPane.showMessageDialog(this, res.getString("Maximum_customer"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				maxCustomerNo = srfToCustomer.getSelectedCustomer().getNumber();
			}
			// Only the customer range has its order checked; for example, from 500 to 200 is
			// rejected here.
			if (maxCustomerNo < minCustomerNo) {
				JOptionPane.showMessageDialog(this, res.getString("Maximum_customer1"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			// All customers become numbers 0 to 999999999999, a twelve-digit upper bound.
			minCustomerNo = 0;
			maxCustomerNo = 999999999999L;
		}

		String minActivity;
		String maxActivity;
		if (!cbAllActivities.isSelected()) {
			if (cmbFromActivity.getSelectedItem() == null) { 
				JOptionPane.showMessageDialog(this, res.getString("Minimum_Activity_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				minActivity = ((Activity)cmbFromActivity.getSelectedItem()).getCode();
			}
			if (cmbToActivity.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(this, res.getString("Maximum_Activity_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				maxActivity = ((Activity)cmbToActivity.getSelectedItem()).getCode();
			}
		} else {
			// The activity bound has six Z's against twelve for depots and products.
			minActivity = " ";
			maxActivity = "ZZZZZZ";
		}		
		String minProduct;
		String maxProduct;
		
		if (!cbAllProducts.isSelected()) {
			if (srfFromProduct.getSelectedProduct() == null) { 
				JOptionPane.showMessageDialog(this, res.getString("Minimum_Product"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				minProduct = srfFromProduct.getSelectedProduct().getCode();
			}
			if (srfToProduct.getSelectedProduct() == null) {
				JOptionPane.showMessageDialog(this, res.getString("Maximum_Product"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				maxProduct = srfToProduct.getSelectedProduct().getCode();
			}
		} else {
			// A space and twelve Z's for all products, the same as the depot bounds.
			minProduct = " ";
			maxProduct = "ZZZZZZZZZZZZ";
		}

		// The check boxes are read here on the UI thread so the worker only gets plain values.
		boolean subtotals = cbSubtotals.isSelected();
		boolean selections = cbSelections.isSelected();
		boolean perPackingDepartment = cbPrintPerPackingDepartment.isSelected();		
		boolean showPackContents = cbShowPackContents.isSelected();
		boolean showOrderedByPG = cbOrderedByPG.isSelected();
		boolean showCustomerLevel = cbShowCustomerLevel.isSelected();

		// If building or starting the thread throws, the error is shown and false is returned.
		try {
			(new MyThread(minDate, prodDate, processBU, internalBU, minPlantDepartment, maxPlantDepartment, 
					minDepot, maxDepot, minRoute, maxRoute, minCustomerNo, maxCustomerNo, minActivity, maxActivity, minProduct, maxProduct, 
					subtotals, selections, perPackingDepartment, showPackContents, showOrderedByPG, showCustomerLevel)).start();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		return true;
	}

	/**
	 * Holds a copy of every selection taken in actionOk and, when run, loads the report, sets its
	 * parameters and opens the print preview, so the dialog does not wait for the report.
	 */
	private class MyThread extends Thread {
		String minPlantDepartment;
		String maxPlantDepartment;
		long minRoute;
		long maxRoute;
		long minCustomerNo;
		long maxCustomerNo;
		String minDepot;
		String maxDepot;
		Date minDate = null;
		Date prodDate = null;
		
		String minActivity;
		String maxActivity;
		
		String minProduct;
		String maxProduct;
		
		boolean subtotals;
		boolean selections;
		boolean perPackingDepartment;
		boolean showPackContents;
		boolean showOrderedByPG;
		boolean showCustomerLevel;
		
		long processBU;
		long internalBU;

		MyThread(Date minDate, Date prodDate, long processBU, long internalBU, String minPlantDepartment, String maxPlantDepartment, 
				String minDepot, String maxDepot, long minRoute, long maxRoute, 
				long minCustomerNo, long maxCustomerNo, String minActivity, String maxActivity, String minProduct, String maxProduct,
				boolean subtotals, boolean selections, boolean perPackingDepartment, 
				boolean showPackContents, boolean showOrderedByPG, boolean showCustomerLevel) throws RemoteException {
			// As a daemon, this thread does not keep the JVM running on its own.
			setDaemon(true);
			this.minPlantDepartment = minPlantDepartment;
			this.maxPlantDepartment = maxPlantDepartment;
			this.minDepot = minDepot;
			this.maxDepot = maxDepot;
			this.minRoute = minRoute;
			this.maxRoute = maxRoute;
			this.minCustomerNo = minCustomerNo;
			this.maxCustomerNo = maxCustomerNo;
			this.minDate = minDate;
			this.prodDate = prodDate;
			this.minActivity = minActivity;
			this.maxActivity = maxActivity;
			this.minProduct = minProduct;
			this.maxProduct = maxProduct;
			this.subtotals = subtotals;
			this.selections = selections;
			this.perPackingDepartment = perPackingDepartment;
			this.showPackContents = showPackContents;
			this.showOrderedByPG = showOrderedByPG;
			this.processBU = processBU;
			this.internalBU = internalBU;
			this.showCustomerLevel = showCustomerLevel;
		}

		public void run() {

			try {

				// The ordered-by-product-group choice picks a separate report file; the parameters
				// below are the same for both files.
				if (!showOrderedByPG) {
					reportName = "PlantMerchandiseRequirementReport.rpt";
				} else {
					reportName = "PlantMerchandiseReqOrderedByPGReport.rpt";
				}
				ReportEngineNew ren = new ReportEngineNew(reportName);
					
				String languageCode = "";
				Language language = null;
				// Descriptions come in the user's language when that language is marked for
				// translated descriptions, otherwise in the plant's language.
				if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
					language = ABSSettings.getCurrentLanguage();
				} else {
					language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
				}
				
				try {
					// The language is reloaded by ID from the server; if that fails, the exception
					// is ignored and the object chosen above is used.
					language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
				} catch (Exception ex) {
				}
				
				// Throws if no language was found above, which lands in the outer catch and is
				// reported.
				languageCode = language.getCode();

				// Every value is sent as text; dates go through Date.toString, which gives
				// yyyy-mm-dd for java.sql.Date.
				ren.setParameter("{?PARAM_DATE}", String.valueOf(minDate));
				ren.setParameter("{?PARAM_PRODUCTIONDATE}", String.valueOf(prodDate));
				// -1 and -2 from actionOk reach the report unchanged; the process business unit
				// goes in PARAM_BUSINESSUNIT_ID further down.
				ren.setParameter("{?PARAM_INTERNALBU_ID}", String.valueOf(internalBU));
				ren.setParameter("{?PARAM_MIN_PLANTDEPARTMENT}", String.valueOf(minPlantDepartment));
				ren.setParameter("{?PARAM_MAX_PLANTDEPARTMENT}", String.valueOf(maxPlantDepartment));
				ren.setParameter("{?PARAM_MIN_DEPOT}", minDepot);
				ren.setParameter("{?PARAM_MAX_DEPOT}", maxDepot);
				ren.setParameter("{?PARAM_MIN_ROUTE}", String.valueOf(minRoute));
				ren.setParameter("{?PARAM_MAX_ROUTE}", String.valueOf(maxRoute));
				ren.setParameter("{?PARAM_MIN_CUSTOMER}", String.valueOf(minCustomerNo));
				ren.setParameter("{?PARAM_MAX_CUSTOMER}", String.valueOf(maxCustomerNo));
				ren.setParameter("{?PARAM_MIN_ACTIVITY}", minActivity);
				ren.setParameter("{?PARAM_MAX_ACTIVITY}", maxActivity);
				ren.setParameter("{?PARAM_MIN_PRODUCT}", minProduct);
				ren.setParameter("{?PARAM_MAX_PRODUCT}", maxProduct);
				ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
				ren.setParameter("{?PARAM_SUBTOTALS}", String.valueOf(subtotals));
				ren.setParameter("{?PARAM_SHOW_SELECTION}", String.valueOf(selections));
				ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
				
				ren.setParameter("{?PARAM_PER_PLANTDEPARTMENT}", String.valueOf(perPackingDepartment));
				ren.setParameter("{?PARAM_SHOW_PACK_CONTENTS}", String.valueOf(showPackContents));
				ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(processBU));
				ren.setParameter("{?PARAM_SHOWCUSTOMERLEVEL}", String.valueOf(showCustomerLevel));
				// The user group of the logged-in profile is passed to the report as well.
				ren.setParameter("{?PARAM_USERGROUP_ID}",String.valueOf(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getID()));				
				
				// Any failure while loading, setting parameters or previewing is passed to the
				// exception handler.
				PrintingEngineManager.getInstance().printPreview(ren);
						
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
	}	
	
	/**
	 * Runs when the process business unit changes. It applies a matching customer filter to both
	 * customer fields and then reloads the routes for that plant. No unit clears the
	 * processed-or-default filter; with the module the filter uses the unit's activities, without
	 * it the default unit or those activities.
	 */
	public void actionProcessBU() {
		if (cmbProcessBU.getSelectedItem() == null) {			
			srfFromCustomer.setFilterForProcessedOrDefaultBU(false);
			srfToCustomer.setFilterForProcessedOrDefaultBU(false);
		} else {
			if (hasINTERNALCALC) {				
				srfFromCustomer.setFilterCustActivitiesProcessingBU(((BusinessUnit)cmbProcessBU.getSelectedItem()).getID());
				srfToCustomer.setFilterCustActivitiesProcessingBU(((BusinessUnit)cmbProcessBU.getSelectedItem()).getID());
			} else {
				srfFromCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(((BusinessUnit)cmbProcessBU.getSelectedItem()).getID());
				srfToCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(((BusinessUnit)cmbProcessBU.getSelectedItem()).getID());
			}
		}
		// Routes always follow the process business unit, including when it is cleared, which
		// lists all plants' routes.
		repopulateRoutes();
	}	
	
	/**
	 * Unticking All enables the combo on the current business unit and turns on the
	 * processed-or-default customer filter; ticking it disables and empties the combo and turns
	 * that filter off.
	 */
	public void actionCheckAllProcessBU() {
		if (!cbAllProcessBUs.isSelected()) {
			cmbProcessBU.setEnabled(true);
			cmbProcessBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
			srfFromCustomer.setFilterForProcessedOrDefaultBU(true);
			srfToCustomer.setFilterForProcessedOrDefaultBU(true);
		} else {
			cmbProcessBU.setEnabled(false);
			cmbProcessBU.setSelectedItem(null);	
			srfFromCustomer.setFilterForProcessedOrDefaultBU(false);
			srfToCustomer.setFilterForProcessedOrDefaultBU(false);
		}		
	}	
	
	
	/**
	 * Narrows both customer fields to the internal business unit's activities; -1 is passed when
	 * nothing is selected.
	 */
	public void actionInternalBU() {
		if (cmbInternalBU.getSelectedItem() == null) {
			srfFromCustomer.setFilterCustActivitiesInternalProcessBU(-1);
			srfToCustomer.setFilterCustActivitiesInternalProcessBU(-1);
		} else {
			srfFromCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit)cmbInternalBU.getSelectedItem()).getID());
			srfToCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit)cmbInternalBU.getSelectedItem()).getID());
		}
	}
	
	
	/**
	 * Unticking All starts the combo on the current business unit and filters customers by it;
	 * ticking it disables and empties the combo and sends -1 to both customer fields.
	 */
	public void actionCheckAllInternalBU() {
		if (!cbAllInternalBUs.isSelected()) {
			cmbInternalBU.setEnabled(true);
			cmbInternalBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
			srfFromCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit)cmbInternalBU.getSelectedItem()).getID());
			srfToCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit)cmbInternalBU.getSelectedItem()).getID());
		} else {
			cmbInternalBU.setEnabled(false);
			cmbInternalBU.setSelectedItem(null);
			srfFromCustomer.setFilterCustActivitiesInternalProcessBU(-1);
			srfToCustomer.setFilterCustActivitiesInternalProcessBU(-1);
		}		
	}	


	/**
	 * Reacts only to events from the date radio group: the chosen field is enabled and set to
	 * tomorrow, the other one is disabled and cleared, and routes then depots are refreshed.
	 */
	private class DateChangeListener implements PropertyChangeListener {
		Date tomorrow;
		public void propertyChange(java.beans.PropertyChangeEvent evt) {
			if (evt.getSource() == btnGroupDate) {
				// Values other than the two constants fall through the switch and change nothing.
				switch (btnGroupDate.getSelectedValue()) {
				case DELIVERY_DATE:
					dfProductionDate.setEnabled(false);
					dfDeliveryDate.setEnabled(true);
					// Clearing the inactive field leaves only one date filled, which the refresh
					// methods and actionOk rely on when they read the active one.
					dfProductionDate.clearField();
					tomorrow = new Date(System.currentTimeMillis());
					tomorrow = ABSUtil.getDatePlusDays(tomorrow, 1);
					dfDeliveryDate.setDate(tomorrow);
					refreshRouteComboboxes();
					refreshDepotComboboxes();
					break;
				case PRODUCTION_DATE:
					dfDeliveryDate.setEnabled(false);
					dfProductionDate.setEnabled(true);
					dfDeliveryDate.clearField();
					tomorrow = new Date(System.currentTimeMillis());
					tomorrow = ABSUtil.getDatePlusDays(tomorrow, 1);
					dfProductionDate.setDate(tomorrow);
					refreshRouteComboboxes();
					refreshDepotComboboxes();
					break;
				}
			}
		}		
	}

	/**
	 * Reloads both depot combos for the weekday of the active date and decides whether the All
	 * depots box can be changed. It has the same early exits and day lookup as
	 * refreshRouteComboboxes; a missing list, empty date or unmatched weekday locks depots to All.
	 */
	private void refreshDepotComboboxes() {
		if (days == null 
				|| (btnGroupDate.getSelectedValue() == DELIVERY_DATE && dfDeliveryDate.getSQLDate() == null)
				|| (btnGroupDate.getSelectedValue() == PRODUCTION_DATE && dfProductionDate.getSQLDate() == null)
			) {
			disableDepotComboboxes();
			return;
		}
		
		Day day = null;
		boolean isPackingDay = false;
		int dayNr;
		
		if (btnGroupDate.getSelectedValue() == DELIVERY_DATE) {
			dayNr = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getDate());
		} else {
			dayNr = ABSUtil.getABSDayOfWeek(dfProductionDate.getDate());
			isPackingDay = true;
		}
		
		Iterator it = days.iterator();
		while (it.hasNext()) {
			Day d = (Day) it.next();
			if (d.getDayNumber() == dayNr) {
				day = d;
				break;
			}
		}
		
		if (day == null) {
			disableDepotComboboxes();
			return;
		}
		// A production date reloads the depots as a packing day.
		cmbFromDepot.refresh(day, isPackingDay);
		cmbToDepot.refresh(day, isPackingDay);
		
		// All depots is always ticked afterwards; it stays editable only when an end is empty or
		// both ends name the same depot, and is locked when they differ.
		if (cmbFromDepot.getSelectedItem() == null || cmbToDepot.getSelectedItem() == null
				|| cmbFromDepot.getSelectedItem().equals(cmbToDepot.getSelectedItem())) {				
			cbAllDepots.setEnabled(true);
			cbAllDepots.setSelected(true);
		} else {
			cbAllDepots.setEnabled(false);
			cbAllDepots.setSelected(true);
		}
	}
}
