/*
 * Builds a selection dialog for the scans report and starts a background job that prints or
 * previews it. initializeMainPanel reads server flags and settings, creates the widgets those
 * flags call for, lays them out row by row and ends with fillDefaults. Each "All" checkbox
 * switches its from/to pair through a set...SelectionEnabled helper, which clears the pair or
 * fills it with the widest range. actionOk checks each range in turn, replaces ranges left at All
 * with wide fixed bounds, and hands everything to MyThread. MyThread sets the report engine
 * parameters, stores a ReportParam record on the server, then prints or previews. The fields
 * isCustBNL, selectionEU, hasProdQualTest and hasTreatmentCertification are set once and decide
 * which widgets exist, which rows are shown and which parameter values are sent.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.TransactionType;
import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.forms.applicationaccess.SystemUserComboBox;
import obvatia.forms.applicationaccess.WorkstationComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.QualityTestTypeComboBox;
import obvatia.forms.product.TreatmentTypeComboBox;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSTimeField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Selection dialog for the scans report. mainPanel and linkFromToField are not declared here, so
 * they come from the superclass. This class fills mainPanel in initializeMainPanel and answers OK
 * through actionOk.
 */
public class ReportScansForm extends ABSReportFormSelectionDialog {

	/**
	 * Bundle for all labels and messages. It is assigned only in initializeMainPanel, so every
	 * method that reads it, the constructor's title lookup included, depends on that method having
	 * run first.
	 */
	ABSResourceBundle res;
	JABSFaddingLabel lblMainSelection;
	JABSFaddingLabel lblMiscellaneousSelection;
    private JLabel lblFromDate;
    private JLabel lblToDate;
    private JABSDateField dfFromDate;
    private JABSDateField dfToDate;
    private JABSRedisplayDate rdFromDate;
    private JABSRedisplayDate rdToDate;
    private JLabel lblFromTime;
    private JLabel lblToTime;
    private JABSTimeField dfFromTime;
    private JABSTimeField dfToTime;
    private JABSCheckBox cbAllTimes;
    private JLabel lblFromWorkstation;
    private JLabel lblToWorkstation;
    private WorkstationComboBox cmbFromWorkstation;
    private WorkstationComboBox cmbToWorkstation;
    private JABSCheckBox cbAllWorkstations;
    private JLabel lblFromTransactionType;
    private JLabel lblToTransactionType;
    private TransactionTypeComboBox cmbFromTransactionType;
    private TransactionTypeComboBox cmbToTransactionType;
    private JABSCheckBox cbAllTransactionTypes;
    
    /**
     * Read from the SCANBYROUTE setting and left true when the lookup fails. In non-EU mode, true
     * makes the route range start unchecked with the number fields enabled; otherwise routes start
     * at All.
     */
    private boolean scanByRoute=false;
    
    private JLabel lblFromRoute;
    /**
     * Route combo pair. It is created only when selectionEU is true and stays null otherwise, so
     * every use sits behind a selectionEU check.
     */
    private RouteComboBox cmbFromRoute;
    private JLabel lblToRoute;
    private RouteComboBox cmbToRoute;
    private JABSCheckBox cbAllRoutes;
    /**
     * Route numbers typed by hand. They are created only when selectionEU is false and stay null
     * in EU mode; setRouteSelectionEnabled, the layout and actionOk touch them only on that
     * branch.
     */
    private JABSNumberTextField txtRouteMax;
    private JABSNumberTextField txtRouteMin;
    
    /**
     * True when the ROUTESELECTION setting equals "EU", and also when reading the setting fails,
     * because the local default is "EU". It chooses route combo boxes over number fields for the
     * whole life of the form.
     */
    boolean selectionEU; 
    /**
     * Profile of the logged-in user. It is loaded only in EU mode, where its ID filters the route
     * combo lists.
     */
    SysUserProfile currentUser;
    
    private JLabel lblCustomerSelection;    
	private JLabel lblFromCustomer;
    private JLabel lblToCustomer;
    private JABSCustomerSearchField srfFromCustomer;
    private JABSCustomerSearchField srfToCustomer;
    private JABSCheckBox cbAllCustomers;
    private ABSRBBtnGroup btnCustomerBu;
    private JLabel lblFromSystemUser;
    private JLabel lblToSystemUser;
    private SystemUserComboBox cmbFromSystemUser;
    private SystemUserComboBox cmbToSystemUser;
    private JABSCheckBox cbAllSystemUsers;
    private JLabel lblFromPlantDepartment;
    private JLabel lblToPlantDepartment;
    private PlantDepartmentComboBox cmbFromPlantDepartment;
    private PlantDepartmentComboBox cmbToPlantDepartment;
    private JABSCheckBox cbAllPlantDepartments;
    private JLabel lblFromReason;
    private JLabel lblToReason;
    private ReasonCodeComboBox cmbFromReason;
    private ReasonCodeComboBox cmbToReason;
    private JABSCheckBox cbAllReasons;
    private JLabel lblFromQualityTestType;
    private JLabel lblToQualityTestType;
    private QualityTestTypeComboBox cmbFromQualityTestType;
    private QualityTestTypeComboBox cmbToQualityTestType;
    private JABSCheckBox cbAllQualityTestTypes;
    private JLabel lblFromTreatmentType;
    private JLabel lblToTreatmentType;
    private TreatmentTypeComboBox cmbFromTreatmentType;
    private TreatmentTypeComboBox cmbToTreatmentType;
    private JABSCheckBox cbAllTreatmentTypes;
    
	private JLabel lblProductBu;
    private ABSRBBtnGroup btnProductBu;
    
    private JLabel lblReportType;    
    private ABSRBBtnGroup btnGroupReportType;
    private JABSCheckBox cbSelections;
    private JABSCheckBox cbPreview;
    private JABSCheckBox cbPrintCondensed;

    /**
     * Set once in initializeMainPanel by comparing the database code with the BNL customer code,
     * ignoring case. The plant department widgets are built only when this is true, so every
     * method that touches them checks it first.
     */
    protected boolean isCustBNL;
    /**
     * True when the database code matches SNG. It keeps the time pickers enabled whatever the
     * condensed-print checkbox says.
     */
    protected boolean isCustSNG;
    /**
     * Module flags for the current plant, false when the lookup fails. When both are on, treatment
     * types take precedence everywhere: the quality test row is hidden, the sixth report type
     * becomes 7, and the quality test parameters are sent as "-1".
     */
    protected boolean hasProdQualTest;
    protected boolean hasTreatmentCertification;
    
    /**
     * Lowest and highest customers under the current BU filter. They are assigned only in
     * MyRBChangeListener from getMinMaxValue, and stay null until that listener runs.
     * setCustomerSelectionEnabled copies them into the search fields when a customer range is
     * switched on.
     */
    Customer minCustomer, maxCustomer;
    /**
     * Report file for the full layout. MyThread uses a separate file for condensed printing, while
     * fillDefaults always looks up the saved print configuration under this name.
     */
    private static final String reportName = "Scans.rpt";
  
    /**
     * Builds the dialog through the superclass and then sets the title from res. Since res is
     * assigned only in initializeMainPanel, that method must already have run inside super(f) for
     * this lookup to have a bundle.
     */
    public ReportScansForm(Frame f) throws Exception  {
        super (f);
        setTitle(res.getString("titleScansReport"));        
    }
    
    /**
     * Two-option model for the customer BU choice: value 1 has the rbCustomerCurBu text and value
     * 2 the rbCustomerAllBu text. actionOk turns value 1 into customerBuFilter true, and
     * MyRBChangeListener switches the search field filters on the same two values.
     */
    private class CustomerBuRBBtnGroup extends ABSRBBtnGroupModel {
        CustomerBuRBBtnGroup() {
            optionValues = new int[2];
            optionText = new String[2];
            optionValues[0] = 1;
            optionText[0] = res.getString("rbCustomerCurBu");
            optionValues[1] = 2;
            optionText[1] = res.getString("rbCustomerAllBu");
                }
        }

    /**
     * In non-EU mode the argument is not read: the number fields follow cbAllRoutes directly, and
     * are cleared and disabled while All is checked. In EU mode the argument drives the combos.
     * Enabling selects the first and last route so the range starts as the whole list; disabling
     * clears both combos before they are greyed out.
     */
    private void setRouteSelectionEnabled(boolean enabled) {

    	if (!selectionEU) {
	        if (cbAllRoutes.isSelected()) {
	        	txtRouteMin.setEnabled(false);
	        	txtRouteMax.setEnabled(false);
	        	txtRouteMin.clearField();
	            txtRouteMax.clearField();
	        }
	        else {
	        	txtRouteMin.setEnabled(true);
	        	txtRouteMax.setEnabled(true);
	        }
    	} else {
        	if (!enabled) {
        		cmbFromRoute.clearField();
        		cmbToRoute.clearField();
        	}
	        cmbFromRoute.setEnabled(enabled);
	        cmbToRoute.setEnabled(enabled);
	        if (enabled){
	        	cmbFromRoute.setSelectedIndex(0);
	        	cmbToRoute.setSelectedIndex(cmbToRoute.getModel().getSize()-1);
	            }
    		} 
        }
    	

    /**
     * Resets every selection to its starting state. Each All checkbox is set first and then its
     * helper is called with the opposite value, so the enabled state of each pair matches its box.
     * It needs every widget in place, which is why initializeMainPanel calls it last.
     */
    private void fillDefaults() {
    	    	
		SysUserProfile sysuser=null;
		boolean restrictCurrentBU = false;
		
		// restrictCurrentBU becomes true when the user's group is linked to exactly one BU. Any
		// failure in the profile load or the count, including a null profile, goes to
		// ExceptionHandler and leaves it false, so the BU buttons stay enabled.
		try {
			//check if current system user has been assigned only one BU
			sysuser=(SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
			restrictCurrentBU=ProxyAppServer.getInstance().getApplicationAccessMgr().getNrOfBUPerUserGroup(sysuser.getUserGroup().getID())==1;			
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
    	// Routes start as an open range only when scanning is by route and routes are typed as
    	// numbers. In EU mode, or when SCANBYROUTE is false, they start at All.
    	if (scanByRoute && !selectionEU) {
   			cbAllRoutes.setSelected(false); 		
    		setRouteSelectionEnabled(true);   		
    	}
    	else {
       		cbAllRoutes.setSelected(true); 		
    		setRouteSelectionEnabled(false);
     	}
 
    	// Both BU groups start on value 1. They are disabled when restrictCurrentBU is true, so
    	// the user cannot switch them to value 2.
    	btnCustomerBu.setSelectedValue(1);
    	btnCustomerBu.setEnabled(!restrictCurrentBU);
    	
    	// Times start enabled at the whole day. The condensed-print call at the end of this method
    	// sets the same values again and then decides whether the pickers stay enabled.
    	cbAllTimes.setSelected(false);
    	setTimeSelectionEnabled(true);
    	
    	cbAllCustomers.setSelected(true);
    	setCustomerSelectionEnabled(false);
    	
    	btnProductBu.setSelectedValue(1);
    	btnProductBu.setEnabled(!restrictCurrentBU);

    	cbAllWorkstations.setSelected(true);
    	setWorkstationSelectionEnabled(false);
    	
        cbAllTransactionTypes.setSelected(true);
        setTransactionTypeSelectionEnabled(false); 
        
        cbAllSystemUsers.setSelected(true);
        setSystemUserSelectionEnabled(false);
        
        // Plant department widgets are null unless isCustBNL, hence the guard. For BNL they start
        // at All, with both lists reloaded for the current plant.
        if (isCustBNL) {
        	cbAllPlantDepartments.setSelected(true);
        	cbAllPlantDepartments.setEnabled(true);
        	setPlantDepartmentSelectionEnabled(false);
        }
        
        cbAllReasons.setSelected(true);
        setReasonSelectionEnabled(false);
   
        cbAllQualityTestTypes.setSelected(true);
        setQualityTestTypeSelectionEnabled(false);
        
        cbAllTreatmentTypes.setSelected(true);
        setTreatmentTypeSelectionEnabled(false);

        cbSelections.setSelected(false);
        // Preview defaults to the print configuration saved for this form and report on this
        // workstation, or to true when none is stored.
        FormPrintConfiguration fpc = PrintingEngineManager.getInstance().hasPrintConfiguration("ReportScans",reportName,ABSSettings.getWorkstationSettings());
        cbPreview.setSelected(fpc != null ? fpc.isPreview() : true);
        btnGroupReportType.setSelectedValue(1);
        // Condensed printing starts on, and the next call then sets the time pickers' enabled
        // state from it. Calling it before this line would read the checkbox's previous value.
        cbPrintCondensed.setSelected(true);
        setDateAndTimeForPrintCondensed();
    }

   
    /**
     * Disabling clears both combos. Enabling reloads them with the workstations connected to the
     * current BU and selects the first and last entries, so the default range covers the whole
     * list.
     */
    private void setWorkstationSelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromWorkstation.clearField();
            cmbToWorkstation.clearField();
        }

        cmbFromWorkstation.setEnabled(enabled);
        cmbToWorkstation.setEnabled(enabled);
       
        if (enabled) { 
        	cmbFromWorkstation.refreshForConnectedToBU(ABSSettings.getCurrentBusinessUnit().getID());
        	cmbToWorkstation.refreshForConnectedToBU(ABSSettings.getCurrentBusinessUnit().getID());
        	cmbFromWorkstation.setSelectedIndex(0);
        	cmbToWorkstation.setSelectedIndex(cmbToWorkstation.getModel().getSize()-1);
        }            
    }
    
    /**
     * Switching to All clears both search fields. For BNL it also puts the plant department row
     * back to All, whose helper reloads the plant-wide lists and so undoes any narrowing to one
     * customer. Switching to a range fills the fields with minCustomer and maxCustomer and, for
     * BNL, reruns checkCustomerSelection for that pair.
     */
    private void setCustomerSelectionEnabled(boolean enabled) {
        if (!enabled) {
            srfFromCustomer.clearField();
            srfToCustomer.clearField();
            
            if (isCustBNL) {
            	cbAllPlantDepartments.setSelected(true);
            	cbAllPlantDepartments.setEnabled(true);
            	setPlantDepartmentSelectionEnabled(false);
            }
        }
        srfFromCustomer.setEnabled(enabled);
        srfToCustomer.setEnabled(enabled);
        if (enabled) {
        	srfFromCustomer.setPersistentObject(minCustomer);
        	srfToCustomer.setPersistentObject(maxCustomer);
        	
        	if (isCustBNL) {
        		checkCustomerSelection();
        	}

        }
    }
	/* This method checks if From and To customer is the same 
	 * then limits the from and to plant departments to that customer
	 */
	public void checkCustomerSelection() {
		if (isCustBNL) {
			// Nothing changes until both ends of the customer range hold a customer. The search
			// field listeners call this after each edit, so the check runs again once the second
			// field is filled.
			if ((srfFromCustomer.getSelectedCustomer()==null)
					|| (srfToCustomer.getSelectedCustomer()==null)) {
				return;
			}
			
			// Customers are compared with equals. A single-customer range narrows both department
			// lists to that customer's ID; any other pair reloads the plant-wide list for the
			// current BU's plant.
			if (srfFromCustomer.getSelectedCustomer().equals(srfToCustomer.getSelectedCustomer())) {
				cmbFromPlantDepartment.refreshPlantDepartmentPercustomer(srfToCustomer.getSelectedCustomer().getID());
				cmbToPlantDepartment.refreshPlantDepartmentPercustomer(srfToCustomer.getSelectedCustomer().getID());
				cmbFromPlantDepartment.clearField();
				cmbToPlantDepartment.clearField();
			}
			else {	
				//restore original values
				cmbFromPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
	        	cmbToPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
			}
						
			//make all departments selected by default
			cbAllPlantDepartments.setSelected(true);
			cbAllPlantDepartments.setEnabled(true);
			
			// Selections are nulled and cleared after the reload, so the list now loaded starts
			// with nothing chosen, matching the checked All box.
			cmbFromPlantDepartment.setSelectedItem(null);
		    cmbFromPlantDepartment.clearField();
			cmbToPlantDepartment.setSelectedItem(null);
			cmbToPlantDepartment.clearField();	
		
			// The combos are left disabled here without calling
			// setPlantDepartmentSelectionEnabled. The customer-limited list therefore stays
			// loaded, and unchecking All offers only that customer's departments until All is
			// checked again, which reloads the plant-wide list.
			cmbFromPlantDepartment.setEnabled(false);
			cmbToPlantDepartment.setEnabled(false);
		}	
	}
	    
    /**
     * Enabling reloads both combos with refreshAll before picking the first and last entries, so
     * the range starts as every listed user. Disabling nulls and clears both.
     */
    private void setSystemUserSelectionEnabled(boolean enabled) {
        if (!enabled) {        	        
            cmbFromSystemUser.setSelectedItem(null);
            cmbFromSystemUser.clearField();
            cmbToSystemUser.setSelectedItem(null);
            cmbToSystemUser.clearField();           
        }
        cmbFromSystemUser.setEnabled(enabled);
        cmbToSystemUser.setEnabled(enabled);
        
        if (enabled) { 
        	cmbFromSystemUser.refreshAll();
        	cmbToSystemUser.refreshAll();
        	cmbFromSystemUser.setSelectedIndex(0);
        	cmbToSystemUser.setSelectedIndex(cmbToSystemUser.getModel().getSize()-1);
        }           	
    }
    
    /**
     * Disabling also reloads both lists for the current plant, which drops any per-customer
     * narrowing from checkCustomerSelection. Enabling does not reload, so it selects the first and
     * last entries of whatever list is loaded at that moment.
     */
    private void setPlantDepartmentSelectionEnabled(boolean enabled) {
        if (!enabled) {        	        
            cmbFromPlantDepartment.setSelectedItem(null);
            cmbFromPlantDepartment.clearField();
            cmbToPlantDepartment.setSelectedItem(null);
            cmbToPlantDepartment.clearField();

            cmbFromPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
            cmbToPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
        }
        cmbFromPlantDepartment.setEnabled(enabled);
        cmbToPlantDepartment.setEnabled(enabled);
        
        if (enabled) { 
        	cmbFromPlantDepartment.setSelectedIndex(0);
        	cmbToPlantDepartment.setSelectedIndex(cmbToPlantDepartment.getModel().getSize()-1);
        }           	
    }

    /**
     * Same two values and the same text keys as the customer group. actionOk turns value 1 into
     * productBuFilter true. No listener is attached, so this choice affects only the report
     * parameters.
     */
    private class ProductBuRBBtnGroup extends ABSRBBtnGroupModel {
        ProductBuRBBtnGroup() {
            optionValues = new int[2];
            optionText = new String[2];
            optionValues[0] = 1;
            optionText[0] = res.getString("rbCustomerCurBu");
            optionValues[1] = 2;
            optionText[1] = res.getString("rbCustomerAllBu");
            }
	}

    
    /**
     * Disabling only nulls the selections, without clearField as the other pairs use. Enabling
     * selects the first and last entries of each list.
     */
    private void setTransactionTypeSelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromTransactionType.setSelectedItem(null);
            cmbToTransactionType.setSelectedItem(null);
        }
        cmbFromTransactionType.setEnabled(enabled);
        cmbToTransactionType.setEnabled(enabled);
        if (enabled) { 
        	cmbFromTransactionType.setSelectedIndex(0);
        	cmbToTransactionType.setSelectedIndex(cmbToTransactionType.getModel().getSize()-1);
        }           	
    }
    
    //sets-resets time on the PICKERS
    private void setTimeSelectionEnabled(boolean enabled) {
        if (!enabled) {
            dfFromTime.clearField();
            dfToTime.clearField();
        }
        if (enabled) {
        	// Builds today at 00:00:00.000 for the from picker. The same Calendar is then given
        	// HOUR 23 with AM_PM 0, which the default lenient Calendar resolves to 23:59:59.059
        	// for the to picker.
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.HOUR,0);
        	cal.set(Calendar.MINUTE,0);
        	cal.set(Calendar.SECOND,0);
        	cal.set(Calendar.MILLISECOND,0);
        	cal.set(Calendar.AM_PM, 0);
        	dfFromTime.setTime(new Time(cal.getTime().getTime()));
        	
        	cal.set(Calendar.HOUR,23);
        	cal.set(Calendar.MINUTE,59);
        	cal.set(Calendar.SECOND,59);
        	cal.set(Calendar.MILLISECOND,59);            	
        	cal.set(Calendar.AM_PM, 0);
        	dfToTime.setTime(new Time(cal.getTime().getTime()));
        	
        	cal = Calendar.getInstance();
        }
    }

	/**
	 * Called from fillDefaults and on every click of cbPrintCondensed. It always resets both
	 * pickers to the whole day, whether condensed printing was turned on or off. Outside SNG it
	 * also disables the pickers while condensed is selected, so condensed reports keep whole-day
	 * times.
	 */
	public void setDateAndTimeForPrintCondensed() {
		//time fields stay enabled for SNG
		if (!isCustSNG){
			dfFromTime.setEnabled(!cbPrintCondensed.isSelected());
			dfToTime.setEnabled(!cbPrintCondensed.isSelected()); 
		}
		Calendar cal = Calendar.getInstance();
    	// Same computation as setTimeSelectionEnabled: 00:00:00.000 today for the from picker and
    	// 23:59:59.059 for the to picker.
    	cal.set(Calendar.HOUR,0);
    	cal.set(Calendar.MINUTE,0);
    	cal.set(Calendar.SECOND,0);
    	cal.set(Calendar.MILLISECOND,0);
    	cal.set(Calendar.AM_PM, 0);
    	dfFromTime.setTime(new Time(cal.getTime().getTime()));
    	
    	cal.set(Calendar.HOUR,23);
    	cal.set(Calendar.MINUTE,59);
    	cal.set(Calendar.SECOND,59);
    	cal.set(Calendar.MILLISECOND,59);
    	cal.set(Calendar.AM_PM, 0);
    	dfToTime.setTime(new Time(cal.getTime().getTime()));
	}

    
    /**
     * Builds a Timestamp from the year, month and day of date and the HOUR, MINUTE and SECOND
     * fields of time. Milliseconds keep the value of the instant the Calendar was created. Returns
     * null when either argument is null.
     */
    private Timestamp getTS(Date date, Time time) {
        if (date != null && time != null) {
	        Calendar c3 = Calendar.getInstance();
	        c3.setTime(time);
	        Calendar c1 = Calendar.getInstance();
	        c1.setTime(date);
	        Calendar c2 = Calendar.getInstance();
	        c2.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH), c3.get(Calendar.HOUR), c3.get(Calendar.MINUTE), c3.get(Calendar.SECOND));
	        return new Timestamp(c2.getTime().getTime());
        } 
        else return null;
    }
    
    /**
     * Same pattern as the other range pairs: clear both while All is checked, otherwise select the
     * first and last reason so the range starts as the full list.
     */
    private void setReasonSelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromReason.clearField();
            cmbToReason.clearField();
        }
        cmbFromReason.setEnabled(enabled);
        cmbToReason.setEnabled(enabled);
        if (enabled) { 
        	cmbFromReason.setSelectedIndex(0);
        	cmbToReason.setSelectedIndex(cmbToReason.getModel().getSize()-1);
        }           	
    }
    
    /**
     * fillDefaults calls this helper in every case. However, the quality test row is placed only
     * when hasProdQualTest is on and hasTreatmentCertification is off. The combos are created
     * either way, so these calls never meet a null field.
     */
    private void setQualityTestTypeSelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromQualityTestType.clearField();
            cmbToQualityTestType.clearField();
        }
        cmbFromQualityTestType.setEnabled(enabled);
        cmbToQualityTestType.setEnabled(enabled);
        if (enabled) { 
        	cmbFromQualityTestType.setSelectedIndex(0);
        	cmbToQualityTestType.setSelectedIndex(cmbToQualityTestType.getModel().getSize()-1);
        }          	
    }
    
    /**
     * Treatment type pair, placed on the panel only with hasTreatmentCertification. It too is
     * created in every case, so fillDefaults can call this helper unconditionally.
     */
    private void setTreatmentTypeSelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromTreatmentType.clearField();
            cmbToTreatmentType.clearField();
        }
        cmbFromTreatmentType.setEnabled(enabled);
        cmbToTreatmentType.setEnabled(enabled);
        if (enabled) { 
        	cmbFromTreatmentType.setSelectedIndex(0);
        	cmbToTreatmentType.setSelectedIndex(cmbToTreatmentType.getModel().getSize()-1);
        }          	
    }

    /**
     * Report-type model with six options. Values 1 to 5 are always present, and the sixth slot
     * holds value 7 when treatment certification is on, else value 6. The value reaches the report
     * as PARAM_REPORT_TYPE and as the ReportParam type. It reads hasTreatmentCertification when
     * constructed, so it is built after initializeMainPanel has set that flag.
     */
    private class ReportTypeRBBtnGroup extends ABSRBBtnGroupModel {
	 /**
	  * Loads its own bundle; inside this class the field hides the outer res.
	  */
	 ABSResourceBundle res = ABSResourceBundle.getBundle("ReportScansForm_Res");	         
        ReportTypeRBBtnGroup() {
            optionValues = new int[6];
            optionText = new String[6];
            optionValues[0] = 1;
            optionText[0] = res.getString("rbDate");
            optionValues[1] = 2;
            optionText[1] = res.getString("rbWorkstation");
            optionValues[2] = 3;
            optionText[2] = res.getString("rbTransactionType");
            optionValues[3] = 4;
            optionText[3] = res.getString("rbStaffName");
			optionValues[4] = 5;
			optionText[4] = res.getString("rbLine");
            
            if (hasTreatmentCertification) {
				optionValues[5] = 7;
	            optionText[5] = res.getString("rbTreatmentType");               
            } else {
            	optionValues[5] = 6;
            	optionText[5] = res.getString("rbQualityTestType");
            }

        }
    }

    
	 /**
	  * Order matters here. Widget creation branches on selectionEU, isCustBNL and the module
	  * flags, so those are read before any widget is built, and fillDefaults runs only after every
	  * widget exists. Each flag lookup catches its own failure and falls back to false, so one
	  * failed lookup does not stop the others.
	  */
	 public void initializeMainPanel() throws Exception {

		 try {
			 isCustBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		 } catch (Exception e) {
			 isCustBNL = false;
			 ExceptionHandler.handle(e);
		 }
		 
		 try {
			 isCustSNG = CustomerCode.SNG.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		 } catch (Exception e) {
			 isCustSNG = false;
			 ExceptionHandler.handle(e);
		 }
		 
		 try {
			 hasProdQualTest = ProxyAppServer.getInstance()
					 .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRODUCTQUALITYTEST");
		 } catch (Exception e) {
			 hasProdQualTest = false;
			 ExceptionHandler.handle(e);
		 }

		 try {
			 hasTreatmentCertification = ProxyAppServer.getInstance()
					 .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TREATMENTCERTIFICATION");
		 } catch (Exception e) {
			 hasTreatmentCertification = false;
			 ExceptionHandler.handle(e);
		 }

		 
		//from SystemSettings ROUTESELECTION
 		String routeSelection="EU";
    	// If the setting cannot be read, the local value stays "EU" and the failure is only
    	// logged. Any value other than "EU" selects the number-field mode.
    	try {
    		routeSelection=ProxyAppServer.getInstance().getStringSettingValue("ROUTESELECTION");
    	}
        catch (Exception e) {
        	ExceptionHandler.handleWithLogOnly(e, "msgError getting system setting ROUTESELECTION");
        }
    	if (routeSelection.equals("EU")) selectionEU=true; else selectionEU=false;
    	
    	if (selectionEU) {
    		//get system user that logged in for routeCombobox filter	
    		try {
    			// Only EU mode needs this profile, because the route combos are loaded for this
    			// user's ID. A failed load is passed to ExceptionHandler and leaves currentUser
    			// unset.
    			currentUser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);         
    		} catch (Exception ex) {
    			ExceptionHandler.handle(ex);
    		}
    	}
	         
	         //from SystemSettings SCANBYROUTE
			scanByRoute=true;
	        // If the setting cannot be read, the true assigned just above stays in place.
	        try {
				scanByRoute=ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
  
        // All widget text below comes from this bundle, so it is assigned before the first label
        // is built.
        res = ABSResourceBundle.getBundle("ReportScansForm_Res");
        
        // With a single BU, the customer BU row and the product BU buttons are left off the panel,
        // and the right-hand checkboxes move up into the freed rows.
        boolean onlyOneBU = ABSSettings.getAllBusinessUnits().size() == 1;
        
        lblMainSelection = new JABSFaddingLabel();
        lblMainSelection.setText(res.getString("lblMainSelection_Text"));
        
        lblFromDate = new JLabel();
        lblFromDate.setText(res.getString("lblFrom_Date"));
        dfFromDate = new JABSDateField(); 
        dfFromDate.setNotNull(true); 
        rdFromDate = new JABSRedisplayDate();
        rdFromDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);        
        rdFromDate.setRedisplayFor(dfFromDate);
        lblToDate = new JLabel();
        lblToDate.setText(res.getString("lblTo"));
        dfToDate = new JABSDateField();
        dfToDate.setNotNull(true); 
        rdToDate = new JABSRedisplayDate();
        rdToDate.setRedisplayFor(dfToDate);
        rdToDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblFromTime = new JLabel();
        lblFromTime.setText(res.getString("lblFromTime_Text"));
        dfFromTime = new JABSTimeField();
        // 12-hour display with one-minute steps. actionOk later forces the seconds to 0 on the
        // from time and to 59 on the to time, so each picked minute is included in full.
        dfFromTime.setFormat("hh:mm a");
        dfFromTime.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        dfFromTime.setStepMinute(1);
        
        lblToTime = new JLabel();
        lblToTime.setText(res.getString("lblTo"));
        dfToTime = new JABSTimeField();
        dfToTime.setFormat("hh:mm a");
        dfToTime.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        dfToTime.setStepMinute(1);

        cbAllTimes = new JABSCheckBox();
        cbAllTimes.setText(res.getString("lblAll"));
        cbAllTimes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTimeSelectionEnabled(!cbAllTimes.isSelected());
            }
        });                
        
        lblFromTransactionType = new JLabel();
        lblFromTransactionType.setText(res.getString("lblFromTransactionType_Text"));
        cmbFromTransactionType = TransactionTypeComboBox.createComboBox();
        cmbFromTransactionType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromTransactionType.setNotNull(true); 
        lblToTransactionType = new JLabel();
        lblToTransactionType.setText(res.getString("lblTo"));
        cmbToTransactionType = TransactionTypeComboBox.createComboBox();
        cmbToTransactionType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToTransactionType.setNotNull(true); 
        linkFromToField(cmbFromTransactionType, cmbToTransactionType);
        cbAllTransactionTypes = new JABSCheckBox();
        cbAllTransactionTypes.setText(res.getString("lblAll"));
        cbAllTransactionTypes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTransactionTypeSelectionEnabled(!cbAllTransactionTypes.isSelected());
            }
        });                

        lblFromWorkstation = new JLabel();
        lblFromWorkstation.setText(res.getString("lblFromWorkstation_Text"));
        cmbFromWorkstation = WorkstationComboBox.createComboBox();
        cmbFromWorkstation.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromWorkstation.setNotNull(true); 
        lblToWorkstation = new JLabel();
        lblToWorkstation.setText(res.getString("lblTo"));
        cmbToWorkstation = WorkstationComboBox.createComboBox();
        cmbToWorkstation.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToWorkstation.setNotNull(true); 
        linkFromToField(cmbFromWorkstation, cmbToWorkstation);
        cbAllWorkstations = new JABSCheckBox();
        cbAllWorkstations.setText(res.getString("lblAll"));
        cbAllWorkstations.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setWorkstationSelectionEnabled(!cbAllWorkstations.isSelected());
            }
        });                

        lblFromRoute = new JLabel();
        lblFromRoute.setText(res.getString("lblFromRoute_Text"));

        // Only one kind of route widget is built: number fields when selectionEU is false, route
        // combos otherwise. The other pair stays null.
        if (!selectionEU) {
        	txtRouteMin = new JABSNumberTextField();
        	txtRouteMin.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        	txtRouteMin.isPositive();
        }
        
        else {
        	cmbFromRoute = RouteComboBox.createComboBox();
            // Routes are loaded with Day(-1L) and the current user's ID. This relies on
            // currentUser, which is loaded above only in this same EU mode.
            cmbFromRoute.refreshOnDaySysUser(new Day(-1L), currentUser.getID());
            cmbFromRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);            
        }
        
        lblToRoute = new JLabel();
        lblToRoute.setText(res.getString("lblTo"));
        
        if (!selectionEU) {
        	txtRouteMax = new JABSNumberTextField();
        	txtRouteMax.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        	txtRouteMax.isPositive();
        } else {
        	cmbToRoute = RouteComboBox.createComboBox();
            cmbToRoute.refreshOnDaySysUser(new Day(-1L), currentUser.getID());
            cmbToRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Only the combo pair is linked with linkFromToField; the number fields have no such
            // link.
            linkFromToField(cmbFromRoute, cmbToRoute);
        }
        cbAllRoutes = new JABSCheckBox();
        cbAllRoutes.setText(res.getString("lblAll"));
        cbAllRoutes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setRouteSelectionEnabled(!cbAllRoutes.isSelected());
            }
        });                

        lblCustomerSelection = new JLabel();
        lblCustomerSelection.setText(res.getString("lblCustomerSelection_Text"));

        lblFromCustomer = new JLabel();
        lblFromCustomer.setText(res.getString("lblFromCustomer_Text"));
        srfFromCustomer = new JABSCustomerSearchField();
        srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfFromCustomer.setNotNull(true); 
        // Both search fields start with the active and inactive filter flags off.
        // MyRBChangeListener later sets their BU filters from the customer BU group.
        srfFromCustomer.setFilterForActive(false);
        srfFromCustomer.setFilterForInactive(false);
        // Each search field reruns checkCustomerSelection when it fires an action. That is what
        // narrows BNL plant departments to a single chosen customer; for other customers the
        // method does nothing.
        srfFromCustomer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	checkCustomerSelection();  
            }
        });
        
        lblToCustomer = new JLabel();
        lblToCustomer.setText(res.getString("lblTo"));
        srfToCustomer = new JABSCustomerSearchField();
        srfToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfToCustomer.setNotNull(true); 
        srfToCustomer.setFilterForActive(false);
        srfToCustomer.setFilterForInactive(false);
        srfToCustomer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	checkCustomerSelection(); 
            }
        });
        
        linkFromToField(srfFromCustomer, srfToCustomer);
        
        cbAllCustomers = new JABSCheckBox();
        cbAllCustomers.setText(res.getString("lblAll"));
        cbAllCustomers.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setCustomerSelectionEnabled(!cbAllCustomers.isSelected());
            }
        });
        // MyRBChangeListener is attached only to this group. It resets the search field filters
        // and recomputes minCustomer and maxCustomer on each property change.
        btnCustomerBu = new CustomerBuRBBtnGroup().createABSRBBtnGroup();
        btnCustomerBu.addPropertyChangeListener(new MyRBChangeListener());

		lblFromSystemUser = new JLabel();
		lblFromSystemUser.setText(res.getString("lblFromSystemUser_Text"));
		cmbFromSystemUser = SystemUserComboBox.createComboBox(false,false);
		cmbFromSystemUser.setNotNull(true);
		cmbFromSystemUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblToSystemUser = new JLabel();
		lblToSystemUser.setText(res.getString("lblTo"));
		cmbToSystemUser = SystemUserComboBox.createComboBox();
		cmbToSystemUser.setNotNull(true);
		cmbToSystemUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		linkFromToField(cmbFromSystemUser, cmbToSystemUser);

		cbAllSystemUsers = new JABSCheckBox();
		cbAllSystemUsers.setText(res.getString("lblAll"));
		cbAllSystemUsers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSystemUserSelectionEnabled(!cbAllSystemUsers.isSelected());
			}
		});
        
        // Plant department widgets exist only for BNL. Both lists start loaded for the current
        // BU's plant, and cbAllPlantDepartments starts checked.
        if (isCustBNL) {
			lblFromPlantDepartment = new JLabel();
			lblFromPlantDepartment.setText(res.getString("lblFromPlantDepartment_Text"));
			cmbFromPlantDepartment = PlantDepartmentComboBox.createComboBox();
			cmbFromPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbFromPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
			
			lblToPlantDepartment = new JLabel();
			lblToPlantDepartment.setText(res.getString("lblTo"));
			cmbToPlantDepartment = PlantDepartmentComboBox.createComboBox();
			cmbToPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbToPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
			
			cbAllPlantDepartments = new JABSCheckBox();
			cbAllPlantDepartments.setText(res.getString("lblAll"));
			cbAllPlantDepartments.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setPlantDepartmentSelectionEnabled(!cbAllPlantDepartments.isSelected());
				}
			});     
			cbAllPlantDepartments.setSelected(true);
        }
        
        // Toggling condensed printing resets both time pickers and their enabled state. It also
        // changes what actionOk accepts for dates: only the 31-day limit with condensed, the 7-day
        // limit as well without it.
        cbPrintCondensed = new JABSCheckBox();
        cbPrintCondensed.setText(res.getString("cbPrintCondensed_Text"));
        cbPrintCondensed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         		setDateAndTimeForPrintCondensed();
            }
        });                

        lblFromReason = new JLabel();
        lblFromReason.setText(res.getString("lblFromReason_Text"));
        cmbFromReason = ReasonCodeComboBox.createComboBox();
        cmbFromReason.setNotNull(true); 
        cmbFromReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblToReason = new JLabel();
        lblToReason.setText(res.getString("lblTo"));
        cmbToReason = ReasonCodeComboBox.createComboBox();
        cmbToReason.setNotNull(true); 
        cmbToReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        linkFromToField(cmbFromReason, cmbToReason);
        cbAllReasons = new JABSCheckBox();
        cbAllReasons.setText(res.getString("lblAll"));
        cbAllReasons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setReasonSelectionEnabled(!cbAllReasons.isSelected());
            }
        });                

        lblFromQualityTestType = new JLabel();
        lblFromQualityTestType.setText(res.getString("lblFromQualityTestType_Text"));
        cmbFromQualityTestType = QualityTestTypeComboBox.createComboBox(null);
        cmbFromQualityTestType.setNotNull(true); 
        cmbFromQualityTestType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblToQualityTestType = new JLabel();
        lblToQualityTestType.setText(res.getString("lblTo"));
        cmbToQualityTestType = QualityTestTypeComboBox.createComboBox(null);
        cmbToQualityTestType.setNotNull(true); 
        cmbToQualityTestType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        linkFromToField(cmbFromQualityTestType, cmbToQualityTestType);
        cbAllQualityTestTypes = new JABSCheckBox();
        cbAllQualityTestTypes.setText(res.getString("lblAll"));
        cbAllQualityTestTypes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setQualityTestTypeSelectionEnabled(!cbAllQualityTestTypes.isSelected());
            }
        });                

        lblFromTreatmentType = new JLabel();
        lblFromTreatmentType.setText(res.getString("lblFromTreatmentType_Text"));
        cmbFromTreatmentType = TreatmentTypeComboBox.createComboBox(null);
        cmbFromTreatmentType.setNotNull(true); 
        cmbFromTreatmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblToTreatmentType = new JLabel();
        lblToTreatmentType.setText(res.getString("lblTo"));
        cmbToTreatmentType = TreatmentTypeComboBox.createComboBox(null);
        cmbToTreatmentType.setNotNull(true); 
        cmbToTreatmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        linkFromToField(cmbFromTreatmentType, cmbToTreatmentType);
        cbAllTreatmentTypes = new JABSCheckBox();
        cbAllTreatmentTypes.setText(res.getString("lblAll"));
        cbAllTreatmentTypes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTreatmentTypeSelectionEnabled(!cbAllTreatmentTypes.isSelected());
            }
        });                

        lblProductBu = new JLabel();
        lblProductBu.setText(res.getString("lblProductBu"));
        btnProductBu = new ProductBuRBBtnGroup().createABSRBBtnGroup();

        lblMiscellaneousSelection = new JABSFaddingLabel();
        lblMiscellaneousSelection.setText(res.getString("lblMiscellaneousSelection_Text"));

        lblReportType = new JLabel();
        lblReportType.setText(res.getString("lblReportType_Text"));
        btnGroupReportType = new ReportTypeRBBtnGroup().createABSRBBtnGroup();

        cbSelections = new JABSCheckBox();
        cbSelections.setText(res.getString("cbSelections_Text"));

        cbPreview = new JABSCheckBox();
        cbPreview.setText(res.getString("cbPreview_Text"));
        
        // Rows are counted by line, which advances only on the last component of each row. Labels
        // sit in columns 1 and 5, from fields start at column 2, to fields at column 6, and All
        // checkboxes are in column 9.
        mainPanel = new ABSGridBagPanel();
        
		int line = 1;
		mainPanel.addFilledComponent(lblMainSelection, line++, 1, 9, 1, 2);

		mainPanel.addComponent(lblFromDate, line, 1);
		mainPanel.addComponent(dfFromDate, line, 2, 1, 1);
		mainPanel.addComponent(lblToDate, line, 5, 1, 1);
		mainPanel.addComponent(dfToDate, line, 6, 1, 1);
		// The time pickers share the date row: the from time in column 3 after the from date, the
		// to time in column 7 after the to date.
		mainPanel.addComponent(dfFromTime, line, 3, 2, 1);
		mainPanel.addComponent(dfToTime, line++, 7, 2, 1);

		mainPanel.addComponent(lblFromWorkstation, line, 1);
		mainPanel.addComponent(cmbFromWorkstation, line, 2, 3, 1);
		mainPanel.addComponent(lblToWorkstation, line, 5);
		mainPanel.addComponent(cmbToWorkstation, line, 6, 3, 1);
		mainPanel.addComponent(cbAllWorkstations, line++, 9, 1, 1);

		mainPanel.addComponent(lblFromTransactionType, line, 1);
		mainPanel.addComponent(cmbFromTransactionType, line, 2, 3, 1);
		mainPanel.addComponent(lblToTransactionType, line, 5);
		mainPanel.addComponent(cmbToTransactionType, line, 6, 3, 1);
		mainPanel.addComponent(cbAllTransactionTypes, line++, 9, 1, 1);

		// The same route row is filled with either the combos or the number fields, matching
		// whichever pair was built above.
		if (selectionEU) {
			mainPanel.addComponent(lblFromRoute, line, 1);
			mainPanel.addComponent(cmbFromRoute, line, 2, 3, 1);
			mainPanel.addComponent(lblToRoute, line, 5);
			mainPanel.addComponent(cmbToRoute, line, 6, 3, 1);
			mainPanel.addComponent(cbAllRoutes, line++, 9, 1, 1);
		} else {
			mainPanel.addComponent(lblFromRoute, line, 1);
			mainPanel.addComponent(txtRouteMin, line, 2, 3, 1);
			mainPanel.addComponent(lblToRoute, line, 5);
			mainPanel.addComponent(txtRouteMax, line, 6, 3, 1);
			mainPanel.addComponent(cbAllRoutes, line++, 9, 1, 1);
		}

		// The customer BU choice gets its own row only when there is more than one BU.
		if (!onlyOneBU) {
			mainPanel.addComponent(lblCustomerSelection, line, 1, 1, 1);
			mainPanel.addComponent(btnCustomerBu.getRBButton(1), line, 2, 3, 1);
			mainPanel.addComponent(btnCustomerBu.getRBButton(2), line++,
					6, 3, 1);
		}

		mainPanel.addComponent(lblFromCustomer, line, 1);
		mainPanel.addComponent(srfFromCustomer, line, 2, 3, 1);
		mainPanel.addComponent(lblToCustomer, line, 5);
		mainPanel.addComponent(srfToCustomer, line, 6, 3, 1);
		mainPanel.addComponent(cbAllCustomers, line++, 9, 1, 1);

		mainPanel.addComponent(lblFromSystemUser, line, 1);
		mainPanel.addComponent(cmbFromSystemUser, line, 2, 3, 1);
		mainPanel.addComponent(lblToSystemUser, line, 5);
		mainPanel.addComponent(cmbToSystemUser, line, 6, 3, 1);
		mainPanel.addComponent(cbAllSystemUsers, line++, 9, 1, 1);

		if (isCustBNL) {
			mainPanel.addComponent(lblFromPlantDepartment, line, 1);
			mainPanel.addComponent(cmbFromPlantDepartment, line, 2, 3, 1);
			mainPanel.addComponent(lblToPlantDepartment, line, 5);
			mainPanel.addComponent(cmbToPlantDepartment, line, 6, 3, 1);
			mainPanel.addComponent(cbAllPlantDepartments, line++, 9, 1, 1);
		}

		mainPanel.addComponent(lblFromReason, line, 1);
		mainPanel.addComponent(cmbFromReason, line, 2, 3, 1);
		mainPanel.addComponent(lblToReason, line, 5);
		mainPanel.addComponent(cmbToReason, line, 6, 3, 1);
		mainPanel.addComponent(cbAllReasons, line++, 9, 1, 1);

		// The quality test row yields to the treatment row when both modules are on, matching the
		// "-1" rule MyThread uses for the parameters.
		if (hasProdQualTest && !hasTreatmentCertification) {
			mainPanel.addComponent(lblFromQualityTestType, line, 1);
			mainPanel.addComponent(cmbFromQualityTestType, line, 2, 3, 1);
			mainPanel.addComponent(lblToQualityTestType, line, 5);
			mainPanel.addComponent(cmbToQualityTestType, line, 6, 3, 1);
			mainPanel.addComponent(cbAllQualityTestTypes, line++, 9);
		}

		if (hasTreatmentCertification) {
			mainPanel.addComponent(lblFromTreatmentType, line, 1);
			mainPanel.addComponent(cmbFromTreatmentType, line, 2, 3, 1);
			mainPanel.addComponent(lblToTreatmentType, line, 5);
			mainPanel.addComponent(cmbToTreatmentType, line, 6, 3, 1);
			mainPanel.addComponent(cbAllTreatmentTypes, line++, 9);
		}
		mainPanel.addFilledComponent(lblMiscellaneousSelection, line++, 1, 9,
				1, 2);

		// The lower block pairs report-type buttons in column 2 with options in column 6. With one
		// BU the rows are: button 1 with cbSelections, 2 with cbPreview, 3 with cbPrintCondensed,
		// 4 alone. With several BUs: button 1 with the product BU label and first option, 2 with
		// the second option, 3 with cbSelections, 4 with cbPreview, and the next button with
		// cbPrintCondensed.
		mainPanel.addComponent(lblReportType, line, 1);
		mainPanel.addComponent(btnGroupReportType.getRBButton(1), line, 2, 2, 1);
		if (onlyOneBU) {
			mainPanel.addComponent(cbSelections, line++, 6, 3, 1);
		} else {
			mainPanel.addComponent(lblProductBu, line, 4, 2, 1, 13, 0);
			mainPanel.addComponent(btnProductBu.getRBButton(1), line++, 6, 3, 1);
		}

		mainPanel.addComponent(btnGroupReportType.getRBButton(2), line, 2, 1, 1);
		if (onlyOneBU) {
			mainPanel.addComponent(cbPreview, line++, 6, 3, 1);
		} else {
			mainPanel.addComponent(btnProductBu.getRBButton(2), line++, 6, 3, 1);
		}

		mainPanel.addComponent(btnGroupReportType.getRBButton(3), line, 2, 1, 1);
		if (onlyOneBU) {
			mainPanel.addComponent(cbPrintCondensed, line++, 6, 3, 1);
		} else {
			mainPanel.addComponent(cbSelections, line++, 6, 3, 1);
		}

		mainPanel.addComponent(btnGroupReportType.getRBButton(4), line, 2, 1, 1);
		if (onlyOneBU) {
			line++;
		} else {
			mainPanel.addComponent(cbPreview, line++, 6, 3, 1);
		}

		// The fifth row's button is chosen by value: 5 for BNL, else 6 for quality tests without
		// treatment, else 7 for treatment. getRBButton only receives a value the group holds,
		// because 6 and 7 depend on the same flag that built the sixth option.
		if (isCustBNL) {
			mainPanel.addComponent(btnGroupReportType.getRBButton(5), line, 2, 1, 1);
		} else if (hasProdQualTest && !hasTreatmentCertification) {
			mainPanel.addComponent(btnGroupReportType.getRBButton(6), line, 2, 1, 1);
		} else if (hasTreatmentCertification) {
			mainPanel.addComponent(btnGroupReportType.getRBButton(7), line, 2, 1, 1);
		}

		// With one BU nothing goes in column 6 here, so line just moves on. Otherwise
		// cbPrintCondensed closes the row.
		if (onlyOneBU) {
			line++;
		} else {
			mainPanel.addComponent(cbPrintCondensed, line++, 6, 3, 1);
		}

		// BNL with quality test also shows the last report type button on the next row. When the
		// treatment module is on, that is button 7 instead of button 6.
		if (isCustBNL && hasProdQualTest) {
			mainPanel.addComponent(btnGroupReportType.getRBButton(hasTreatmentCertification ? 7 : 6), line, 2, 1, 1);
		}
		
       	// Defaults are applied last, once every widget the helpers touch exists.
       	fillDefaults();
	}

   /**
    * Checks the ranges in a fixed order: dates, times, workstations, transaction types, routes,
    * customers, users, departments, reasons, quality test types and treatment types. The first
    * failed check shows an error dialog and returns false. A range left at All gets fixed wide
    * bounds instead. When every check passes it starts MyThread and returns true, or false if
    * starting it throws.
    */
   public boolean actionOk() {
		Date minDate = null, maxDate = null;
        Time minTime = null, maxTime = null;
		
		/* Date validation */
		if (dfFromDate.getDate() == null){
           	JOptionPane.showMessageDialog(this, res.getString("msgMinDate"), res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
           	return false;
		} else
			minDate = dfFromDate.getSQLDate();
		
		if (dfToDate.getDate() == null) {
			JOptionPane.showMessageDialog(this,
					res.getString("msgMaxDate"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else
			maxDate = dfToDate.getSQLDate();

		// The from date may not be after the to date.
		if (minDate.compareTo(maxDate) > 0) {
			JOptionPane.showMessageDialog(this,
					res.getString("msgMaxDate1"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The to date may be at most 31 days after the from date, as computed by
		// ABSUtil.getDatePlusDays; without condensed printing the next check narrows this to 7.
		if (maxDate.compareTo(ABSUtil.getDatePlusDays(minDate, 31)) > 0) {
			JOptionPane.showMessageDialog(this,
					res.getString("msgMaxDate2"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// If getDatePlusDays adds whole days, a range from the 1st to the 9th fails here unless
		// condensed printing is on, while the 1st to the 8th passes both checks.
		if(!cbPrintCondensed.isSelected())
			if ( maxDate.compareTo(ABSUtil.getDatePlusDays(minDate, 7)) > 0) {
				JOptionPane.showMessageDialog(this,
						res.getString("msgMaxDate3"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		/* Time validation */
        if (!cbAllTimes.isSelected()) {
	        if(dfFromTime.getTime()==null) {
	        	JOptionPane.showMessageDialog(this,
	        			res.getString("msgMinTime"), res.getString("msgError"),
	        			JOptionPane.ERROR_MESSAGE);
	        	return false;
	        }
	        minTime=dfFromTime.getTime();
	        Calendar c = Calendar.getInstance();
	        c.setTime(minTime);
	        // Seconds are zeroed on the from time and set to 59 on the to time. For example, 08:00
	        // AM to 02:15 PM covers 08:00:00 through 14:15:59.
	        c.set(Calendar.SECOND, 0);
	        minTime=new Time(c.getTime().getTime());

	        if(dfToTime.getTime()==null) {
	        	JOptionPane.showMessageDialog(this,
	        			res.getString("msgMaxTime"), res.getString("msgError"),
	        			JOptionPane.ERROR_MESSAGE);
	        	return false;
	        } else {
	        	maxTime=dfToTime.getTime();
	        	c = Calendar.getInstance();
	        	c.setTime(maxTime);
	        	c.set(Calendar.SECOND, 59);
	        	maxTime=new Time(c.getTime().getTime());
	        }
        }
        else {
        	// With all times, the bounds are midnight and 23:59:59 on a fixed date. minT and maxT
        	// below take only the hour, minute and second.
        	Calendar c = Calendar.getInstance();
        	c.set(1900, 11, 31, 0,0,0);
        	minTime=new Time(c.getTime().getTime());
        	c.set(1900, 11, 31, 23,59,59);
        	maxTime=new Time(c.getTime().getTime());
        }
        // minT and maxT pack the time of day as HHMMSS in 24-hour form: 14:15:59 gives 14*10000 +
        // 15*100 + 59 = 141559, and the all-times case gives 0 and 235959. They go to the report
        // as PARAM_MIN_TIME and PARAM_MAX_TIME.
        Calendar c = Calendar.getInstance();
    	c.setTime(minTime);
    	long minT = c.get(Calendar.HOUR_OF_DAY)*10000+c.get(Calendar.MINUTE)*100+c.get(Calendar.SECOND);
    	c.setTime(maxTime);
    	long maxT = c.get(Calendar.HOUR_OF_DAY)*10000+c.get(Calendar.MINUTE)*100+c.get(Calendar.SECOND);
		//Workstation
		String minWorkstation,  maxWorkstation;
        // Workstations compare by code with String.compareTo, so order is character by character:
        // "W10" counts as before "W9".
        if (!cbAllWorkstations.isSelected()) {
             if (cmbFromWorkstation.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMinWorkstation"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             minWorkstation = ((Workstation) cmbFromWorkstation.getSelectedItem()).getCode();
             
             if (cmbToWorkstation.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMaxWorkstation"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             maxWorkstation = ((Workstation) cmbToWorkstation.getSelectedItem()).getCode();
             if (minWorkstation.compareTo(maxWorkstation) > 0) {
               	JOptionPane.showMessageDialog(this, res.getString("msgMaxWorkstation1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
        }
        else {
        	 // All-workstations bounds. A single space sorts before digits and letters, and twelve
        	 // Zs sort at or after any code of up to twelve digits and upper-case letters.
        	 minWorkstation = " ";
        	 maxWorkstation = "ZZZZZZZZZZZZ";
        	}

		//******************* Transaction Type ****************************
		long minTransactionType, maxTransactionType;
        // Transaction types compare by ID, and All gives 0 to 999999.
        if (!cbAllTransactionTypes.isSelected()) {
             if (cmbFromTransactionType.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMinTransactionType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             minTransactionType = ((TransactionType) cmbFromTransactionType.getSelectedItem()).getID();
             
             if (cmbToTransactionType.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMaxTransactionType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             maxTransactionType = ((TransactionType) cmbToTransactionType.getSelectedItem()).getID();
             if (minTransactionType > maxTransactionType) {
               	JOptionPane.showMessageDialog(this, res.getString("msgMaxTransactionType1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
        }
        else {
        	minTransactionType = 0;
        	maxTransactionType = 999999;
        }
        
		long minRoute, maxRoute;
		// Routes at All give 0 to 999999. In number mode both text fields must be non-empty and
		// their values are used as typed. In EU mode the bounds are the route numbers of the
		// selected Route objects.
		if (cbAllRoutes.isSelected()) {
			minRoute = 0;
			maxRoute = 999999;
		} else {
			if (!selectionEU) {
				if (txtRouteMin.getText().equals("")
						|| txtRouteMax.getText().equals("")) {
					JOptionPane.showMessageDialog(this,
							res.getString("msgRoute_should"), res
									.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
				minRoute = txtRouteMin.getValue();
				maxRoute = txtRouteMax.getValue();
			} else {
				if (cmbFromRoute.getSelectedItem() == null
						|| cmbToRoute.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(this,
							res.getString("msgRoute_should"), res
									.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
				minRoute = ((Route) cmbFromRoute.getSelectedItem())
						.getRouteNumber();
				maxRoute = ((Route) cmbToRoute.getSelectedItem())
						.getRouteNumber();
			}
		}
		
		//customer
        long minCustomerNo, maxCustomerNo;
        // Customers compare by customer number, not by ID. The All upper bound has twelve digits,
        // beyond int range, hence the long literal.
        if (!cbAllCustomers.isSelected()) {
             if (srfFromCustomer.getSelectedCustomer() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMinCustomer"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             minCustomerNo = srfFromCustomer.getSelectedCustomer().getNumber();
             if (srfToCustomer.getSelectedCustomer() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMaxCustomer"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             maxCustomerNo = srfToCustomer.getSelectedCustomer().getNumber();
             if (minCustomerNo > maxCustomerNo) {
               	JOptionPane.showMessageDialog(this, res.getString("msgMaxCustomer1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
        }
        else {
        	minCustomerNo = 0;
        	maxCustomerNo = 999999999999L;
        	}
        
        // Value 1 of the customer BU group becomes true; any other value becomes false.
        boolean customerBuFilter = btnCustomerBu.getSelectedValue() == 1;
        
		//System user
		String minSystemUser,  maxSystemUser;
        // System users compare by name, and All gives a space to twenty Zs.
        if (!cbAllSystemUsers.isSelected()) {
             if (cmbFromSystemUser.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMinimum_systemuser"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             
             minSystemUser = ((SysUserProfile)cmbFromSystemUser.getSelectedItem()).getName();
             
             if (cmbToSystemUser.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMaximum_systemuser"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             maxSystemUser = ((SysUserProfile)cmbToSystemUser.getSelectedItem()).getName();
             if (minSystemUser.compareTo(maxSystemUser) > 0) {
               	JOptionPane.showMessageDialog(this, res.getString("msgMaximum_systemuser1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
        }
        else {
        	 minSystemUser = " ";
        	 maxSystemUser = "ZZZZZZZZZZZZZZZZZZZZ";
        	}
        
        //******************* Plant Department ****************************        
		String minPlantDepartment, maxPlantDepartment;
		// Departments compare by code. For BNL at All the bounds are a space and six Zs. For other
		// customers the department fields do not exist, so the pair "" and "-" is sent instead.
		if (isCustBNL) {
			if (!cbAllPlantDepartments.isSelected()) {
				if (cmbFromPlantDepartment.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(this, res.getString("msgMinimum_plantdepartment"),
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}

				minPlantDepartment = ((PlantDepartment) cmbFromPlantDepartment.getSelectedItem()).getCode();

				if (cmbToPlantDepartment.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(this, res.getString("msgMaximum_plantdepartment"),
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				maxPlantDepartment = ((PlantDepartment) cmbToPlantDepartment.getSelectedItem()).getCode();
				if (minPlantDepartment.compareTo(maxPlantDepartment) > 0) {
					JOptionPane.showMessageDialog(this, res.getString("msgMaximum_plantdepartment1"),
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else {
				minPlantDepartment = " ";
				maxPlantDepartment = "ZZZZZZ";
			}
		} else {
			minPlantDepartment = "";
			maxPlantDepartment = "-";
		}		
       	
		//******************* Reason ****************************
		String minReason, maxReason;
        // Reasons compare by code, and All gives a space to six Zs.
        if (!cbAllReasons.isSelected()) {
             if (cmbFromReason.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMinReason"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             minReason = ((ReasonCode) cmbFromReason.getSelectedItem()).getCode();
             
             if (cmbToReason.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMaxReason"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             maxReason = ((ReasonCode) cmbToReason.getSelectedItem()).getCode();
             if (minReason.compareTo(maxReason) > 0) {
               	JOptionPane.showMessageDialog(this, res.getString("msgMaxReason1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
        }
        else {
        	minReason = " ";
        	maxReason = "ZZZZZZ";
        	}

		//******************* Quality Test Type ****************************
		String minQualityTestType, maxQualityTestType;
        // Quality test types are read even when their row is hidden. fillDefaults leaves that box
        // at All, so a hidden row gives the space and ten-Z bounds, and MyThread replaces them
        // with "-1" unless the row applies.
        if (!cbAllQualityTestTypes.isSelected()) {
             if (cmbFromQualityTestType.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMinQualityTestType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             minQualityTestType = ((QualityTestType) cmbFromQualityTestType.getSelectedItem()).getCode();
             
             if (cmbToQualityTestType.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMaxQualityTestType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             maxQualityTestType = ((QualityTestType) cmbToQualityTestType.getSelectedItem()).getCode();
             if (minQualityTestType.compareTo(maxQualityTestType) > 0) {
               	JOptionPane.showMessageDialog(this, res.getString("msgMaxQualityTestType1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
        }
        else {
        	minQualityTestType = " ";
        	maxQualityTestType = "ZZZZZZZZZZ";
        	}

		//******************* Treatment Type ****************************
		String minTreatmentType, maxTreatmentType;
        // Treatment types follow the same rule, with a space to twelve Zs at All; MyThread sends
        // them only when hasTreatmentCertification is on.
        if (!cbAllTreatmentTypes.isSelected()) {
             if (cmbFromTreatmentType.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMinTreatmentType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             minTreatmentType = ((TreatmentType) cmbFromTreatmentType.getSelectedItem()).getCode();
             
             if (cmbToTreatmentType.getSelectedItem() == null) {
                 JOptionPane.showMessageDialog(this, res.getString("msgMaxTreatmentType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
             maxTreatmentType = ((TreatmentType) cmbToTreatmentType.getSelectedItem()).getCode();
             if (minTreatmentType.compareTo(maxTreatmentType) > 0) {
               	JOptionPane.showMessageDialog(this, res.getString("msgMaxTreatmentType1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
             }
        }
        else {
        	minTreatmentType = " ";
        	maxTreatmentType = "ZZZZZZZZZZZZ";
        	}

        
	   	int reportType = btnGroupReportType.getSelectedValue();
    	boolean productBuFilter=btnProductBu.getSelectedValue() == 1;
        boolean selections = cbSelections.isSelected();
        boolean preview = cbPreview.isSelected();
    	boolean printCondensed = cbPrintCondensed.isSelected();


    	//language for translation
    	Language language=null;
    	// Descriptions use the current language when it is marked for translation, otherwise the
    	// plant's language. The reload from the server refreshes that object; if the reload fails,
    	// the one already held is used.
    	if (ABSSettings.getCurrentLanguage().isTranslateDescription()) language=ABSSettings.getCurrentLanguage();
    	else language=ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        try {
        	language=(Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
        }
        catch (Exception e) {
        	// keep the language as it was before loading
        }
        String languageCode=language.getCode();
    	
        try {
	        // Every bound is passed to the thread by value, so the report is built on a separate
	        // thread. The constructor declares RemoteException, which the catch below handles
	        // along with anything else, making actionOk return false.
	        new MyThread(minDate, maxDate, minTime, maxTime, minRoute,
	        			maxRoute, minCustomerNo, maxCustomerNo,
	        			customerBuFilter, minTransactionType, maxTransactionType,
	        			minWorkstation, maxWorkstation, productBuFilter, minSystemUser, maxSystemUser,
	        			minPlantDepartment, maxPlantDepartment,
	        			minReason, maxReason,
	        			minQualityTestType, maxQualityTestType, minTreatmentType, maxTreatmentType,
	        			selections, reportType, preview, languageCode, minT, maxT, printCondensed).start();
            return true;
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
            return false;
        }

    }
   
    /**
     * Reacts only to the customer BU group, whose events carry it as the source. It switches both
     * search fields to the chosen BU filter, then recomputes the min and max customers under that
     * filter.
     */
    private class MyRBChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {

            //Customer
            if (evt.getSource() == btnCustomerBu) {
                // Each case turns the other filter off before turning its own on, so exactly one
                // of the two is on after a choice of 1 or 2. Any other value leaves both as they
                // were.
                switch (btnCustomerBu.getSelectedValue()) {
                    case 1:
                        srfFromCustomer.setFilterForBU_orPBU_OfCurrentUserGroup(false);
                        srfToCustomer.setFilterForBU_orPBU_OfCurrentUserGroup(false);
                        srfFromCustomer.setFilterForProcessedOrDefaultBU(true);
                        srfToCustomer.setFilterForProcessedOrDefaultBU(true);
                        break;
                    case 2:
                        srfFromCustomer.setFilterForProcessedOrDefaultBU(false);
                        srfToCustomer.setFilterForProcessedOrDefaultBU(false);
                        srfFromCustomer.setFilterForBU_orPBU_OfCurrentUserGroup(true);
                        srfToCustomer.setFilterForBU_orPBU_OfCurrentUserGroup(true);
                        break;
                    default:
                        break;
                }
                // Recomputed after the filters change, so the bounds reflect the new BU choice.
                // While All is checked they are only stored, for setCustomerSelectionEnabled to
                // use later.
                minCustomer=(Customer) srfFromCustomer.getMinMaxValue(true);
                maxCustomer=(Customer) srfToCustomer.getMinMaxValue(false);
                //only fill in the min/max customers when a customer range is selected
                if(!cbAllCustomers.isSelected()) {
                	srfFromCustomer.setPersistentObject(minCustomer);               
                	srfToCustomer.setPersistentObject(maxCustomer);
                	if (isCustBNL) checkCustomerSelection();
                }
                
                repaint();
            }
        }
    }


    
    /**
     * Worker that holds a snapshot of the checked selection, sets the report parameters and sends
     * the job to print or preview. It also reads the form's hasProdQualTest and
     * hasTreatmentCertification, which do not change after initializeMainPanel.
     */
    private class MyThread extends Thread {
        Date minDate, maxDate;
        Time minTime, maxTime;
        long minRoute, maxRoute;
        long minCustomerNo, maxCustomerNo;
        boolean customerBuFilter;
        long minTransactionType, maxTransactionType;
        String minWorkstation, maxWorkstation;
		boolean productBuFilter;
		String minSystemUser, maxSystemUser;
		String minPlantDepartment, maxPlantDepartment;
	    int reportType;
        boolean selections;
        boolean preview;
        String languageCode;
        long minT, maxT;
        boolean printCondensed;
		String minReason, maxReason;
		String minQualityTestType, maxQualityTestType;
		String minTreatmentType, maxTreatmentType;

        MyThread(Date minDate, Date maxDate, Time minTime, Time maxTime, long minRoute,
        			long maxRoute, long minCustomerNo, long maxCustomerNo,
        			boolean customerBuFilter, long minTransactionType, long maxTransactionType,
        			String minWorkstation, String maxWorkstation, boolean productBuFilter,
        			String minSystemUser, String maxSystemUser,
        			String minPlantDepartment, String maxPlantDepartment,
        			String minReason, String maxReason,
        			String minQualityTestType, String maxQualityTestType,
        			String minTreatmentType, String maxTreatmentType,
        			boolean selections, int reportType, boolean preview, String languageCode, long minT, long maxT,
        			boolean pPrintCondensed) throws RemoteException {
            // Daemon, so an unfinished report job does not keep the JVM running at exit.
            setDaemon(true);
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.minTime = minTime;
            this.maxTime = maxTime;
            this.minT=minT;
            this.maxT=maxT;
            this.minRoute = minRoute;
            this.maxRoute = maxRoute;
            this.minCustomerNo = minCustomerNo;
            this.maxCustomerNo = maxCustomerNo;
            this.customerBuFilter = customerBuFilter;
            this.minTransactionType = minTransactionType;
            this.maxTransactionType = maxTransactionType;
            this.minWorkstation = minWorkstation;
            this.maxWorkstation = maxWorkstation;
            this.productBuFilter = productBuFilter;
            this.minSystemUser = minSystemUser;
            this.maxSystemUser = maxSystemUser;
            this.minPlantDepartment = minPlantDepartment;
            this.maxPlantDepartment = maxPlantDepartment;
            this.minReason = minReason;
            this.maxReason = maxReason;
            this.minQualityTestType = minQualityTestType;
            this.maxQualityTestType = maxQualityTestType;
            this.minTreatmentType = minTreatmentType;
            this.maxTreatmentType = maxTreatmentType;
            this.selections = selections;
            this.reportType = reportType;
            this.preview = preview;
            this.languageCode=languageCode;
            this.printCondensed = pPrintCondensed;
        }
        public void run() {
            try {
            	// The condensed flag picks between the two report files; the same parameters are
            	// set on either one.
            	ReportEngineNew ren=null;
            	if(!printCondensed) 
            		ren = new ReportEngineNew(reportName);
            	else 
            		ren = new ReportEngineNew("CondensedScans.rpt");
            	// Date and time are joined by ABSUtil.getSQLTimestamp, with 0 for the lower bound
            	// and 999 for the upper. The date-only parameters send the from date and the value
            	// getDatePlusDays gives one day after the to date.
            	Timestamp mints=ABSUtil.getSQLTimestamp(minDate, minTime, 0);
            	ren.setParameter("{?PARAM_MIN_DATETIME}", String.valueOf(mints));
            	Timestamp maxts=ABSUtil.getSQLTimestamp(maxDate, maxTime, 999);
            	ren.setParameter("{?PARAM_MAX_DATETIME}", String.valueOf(maxts));            	            	
            	ren.setParameter("{?PARAM_MIN_DATE}", String.valueOf(minDate));            	
            	ren.setParameter("{?PARAM_MAX_DATE}", String.valueOf(ABSUtil.getDatePlusDays(maxDate, 1)));
            	ren.setParameter("{?PARAM_MIN_TIME}",String.valueOf(minT));
            	ren.setParameter("{?PARAM_MAX_TIME}",String.valueOf(maxT));
            	ren.setParameter("{?PARAM_MIN_CUSTOMER}", String.valueOf(minCustomerNo));
            	ren.setParameter("{?PARAM_MAX_CUSTOMER}", String.valueOf(maxCustomerNo));
            	ren.setParameter("{?PARAM_MIN_TRANSACTIONTYPE_ID}", String.valueOf(minTransactionType));
            	ren.setParameter("{?PARAM_MAX_TRANSACTIONTYPE_ID}", String.valueOf(maxTransactionType));
            	ren.setParameter("{?PARAM_MIN_WORKSTATION}", minWorkstation);
            	ren.setParameter("{?PARAM_MAX_WORKSTATION}", maxWorkstation);
            	ren.setParameter("{?PARAM_MIN_STAFF}", minSystemUser);
            	ren.setParameter("{?PARAM_MAX_STAFF}", maxSystemUser);
                ren.setParameter("{?PARAM_MIN_LINE}", minPlantDepartment);
                ren.setParameter("{?PARAM_MAX_LINE}", maxPlantDepartment);                
                ren.setParameter("{?PARAM_MIN_REASONCODE}", minReason);
                ren.setParameter("{?PARAM_MAX_REASONCODE}", maxReason);
                // Quality test and treatment bounds are sent only when their row applies, with the
                // same precedence as the layout: treatment wins when both modules are on.
                // Otherwise both ends are "-1".
                if (hasProdQualTest && !hasTreatmentCertification) {
            		ren.setParameter("{?PARAM_MIN_QUAL_TEST_TYPE}", minQualityTestType);
            		ren.setParameter("{?PARAM_MAX_QUAL_TEST_TYPE}", maxQualityTestType);
    			} else {
    				ren.setParameter("{?PARAM_MIN_QUAL_TEST_TYPE}", "-1");
    				ren.setParameter("{?PARAM_MAX_QUAL_TEST_TYPE}", "-1");
    			}
                if (hasTreatmentCertification) {
            		ren.setParameter("{?PARAM_MIN_TREATMENTTYPE}", minTreatmentType);
            		ren.setParameter("{?PARAM_MAX_TREATMENTTYPE}", maxTreatmentType);
    			} else {
    				ren.setParameter("{?PARAM_MIN_TREATMENTTYPE}", "-1");
    				ren.setParameter("{?PARAM_MAX_TREATMENTTYPE}", "-1");
    			}                
            	ren.setParameter("{?PARAM_REPORT_TYPE}", String.valueOf(reportType));
            	ren.setParameter("{?PARAM_SHOW_SELECTION}", String.valueOf(selections));
            	ren.setParameter("{?PARAM_PRINT_CONDENSED}", String.valueOf(printCondensed));
            	ren.setParameter("{?PARAM_LANGUAGECODE}",String.valueOf(languageCode));
            	ren.setParameter("{?PARAM_CUSTOMER_BU_FILTER}",String.valueOf(customerBuFilter));
            	ren.setParameter("{?PARAM_PRODUCT_BU_FILTER}",String.valueOf(productBuFilter));
            	ren.setParameter("{?PARAM_BUSINESSUNIT_ID}",String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
            	// The user-group ID comes from a fresh load of the current user's profile; the
            	// ReportParam below loads it again.
            	ren.setParameter("{?PARAM_USERGROUP_ID}",String.valueOf(((SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class)).getUserGroup().getID()));
    	        ren.setParameter("{?PARAM_MIN_ROUTE}",String.valueOf(minRoute));
    	        ren.setParameter("{?PARAM_MAX_ROUTE}",String.valueOf(maxRoute));

                // The same selection is also stored as a ReportParam keyed by report type. Numbers
                // and strings go into numbered slots, and the two date slots hold the from date
                // and the day after the to date.
                ReportParam rp= new ReportParam(reportType);
                rp.setNumber1Value(minCustomerNo);
                rp.setNumber2Value(maxCustomerNo);
                rp.setNumber3Value(minTransactionType);
                rp.setNumber4Value(maxTransactionType);
                rp.setNumber5Value(minT);
                rp.setNumber6Value(maxT);
                rp.setNumber8Value(((SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class)).getUserGroup().getID());
                rp.setNumber9Value((ABSSettings.getCurrentBusinessUnit().getID()));
                rp.setStringValue(languageCode);
                rp.setStringValue1(String.valueOf(customerBuFilter));
                rp.setStringValue2(String.valueOf(productBuFilter));
                rp.setStringValue3(minSystemUser);
                rp.setStringValue4(maxSystemUser);
                rp.setStringValue5(minWorkstation);
                rp.setStringValue6(maxWorkstation);
                rp.setStringValue7(minPlantDepartment);
                rp.setStringValue8(maxPlantDepartment);
                rp.setDateValue1(minDate);
                rp.setDateValue2(ABSUtil.getDatePlusDays(maxDate, 1));

                ArrayList parameters=new ArrayList();
                parameters.add(rp);
                // If storing the parameters fails, the error is shown, -1 goes to the report as
                // PARAM_REPORT_RUN_ID, and printing still goes ahead.
                long reportRunID=-1;
                try {
                	reportRunID=ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                }
                catch (Exception e) {
                	ExceptionHandler.handle(e);
                }
    	        ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

                    // preview chooses printPreview over a direct print. Any exception in the whole
                    // run goes to ExceptionHandler and ends the thread quietly.
                    if (!preview) {
                        PrintingEngineManager.getInstance().print(ren);
                    }
                    else
                    {
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }
            }
                catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }
}
