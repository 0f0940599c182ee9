/*
 * Builds and runs a dialog that collects a date range, a route range, a show level and output
 * options for the commission by sales person report. initializeMainPanel reads the ROUTESELECTION,
 * COMMISSIONEXTENSION and COMMISSIONEXPORTDIR settings, builds the controls, lays them out and
 * calls fillDefaults, which calls checkShowLevel. In "EU" mode routes are picked from combo boxes
 * filtered by the weekday of a single-day range; in any other mode they are typed as numbers.
 * Listeners keep the detail, email, export, selections and preview boxes consistent with each
 * other. actionOk validates the input and starts MyThread, which either has the application server
 * export or email the report, or fills report parameters and prints or previews it locally.
 */
package obvatia.forms.billing;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.forms.delivery.RouteComboBox;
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
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ReportCommissionBySalesPersonForm extends ABSReportFormSelectionDialog 
{
	/**
	 * Assigned in initializeMainPanel; the title in the constructor, ShowLevelRBBtnGroup and
	 * MyThread all read it, so they need that method to have run first.
	 */
	ABSResourceBundle res;
	
	private JABSFaddingLabel lblDateSelection;
	
	private JLabel lblFromDate;
	private JLabel lblToDate;
	/**
	 * In EU mode, changes to either date field run checkDates, because the routes offered depend
	 * on the date range.
	 */
	private JABSDateField dfFromDate;
	private JABSDateField dfToDate;
	
	private JABSFaddingLabel lblRouteSelection;
	private JLabel lblFromRoute;
	private JLabel lblToRoute;
	/**
	 * Created only in EU mode; in the other mode these stay null and txtRouteMin/txtRouteMax are
	 * used instead.
	 */
	private RouteComboBox cmbFromRoute;
	private RouteComboBox cmbToRoute;
	/**
	 * When ticked, actionOk ignores the route controls and uses the range 0 to 999999.
	 */
	private JABSCheckBox cbAllRoutes;

	private JABSFaddingLabel lblShowLevels;
	/**
	 * Holds value 1 (employee) or 2 (turnover group), as defined by ShowLevelRBBtnGroup.
	 */
	private ABSRBBtnGroup btnGroupShowLevel;
	private JABSCheckBox cbShowDrivers;
	private JABSCheckBox cbShowSalesPersons;
	private JABSCheckBox cbShowAccountManagers;
	private JABSCheckBox cbShowTotalsPerEmployee;
	private JABSCheckBox cbShowInvoiceDetails;
	private JABSCheckBox cbEmailReport;
	private JABSCheckBox cbExportReport;
	
	private JABSFaddingLabel lblMiscellaneousSelection;
    private JABSCheckBox cbSelections;
    private JABSCheckBox cbPreview; // Show Print/Preview Dialog
		
	/**
	 * Used both to look up the saved print configuration in fillDefaults and to open the report in
	 * MyThread.
	 */
	private static final String reportName = "CommissionBySalesPerson.rpt";
	
	/**
	 * Created only when selectionEU is false; in EU mode they stay null.
	 */
	private JABSNumberTextField txtRouteMax; 
	private JABSNumberTextField txtRouteMin;
	
	/**
	 * True when the ROUTESELECTION setting equals "EU", and also when reading that setting throws,
	 * since "EU" is the fallback.
	 */
	boolean selectionEU;
	/**
	 * Starts at -1, which matches neither option value, so the first change of show level always
	 * reaches checkShowLevel.
	 */
	private int prevLvl = -1;
	/**
	 * Read from COMMISSIONEXTENSION. The layout treats 0 as the standard form and any other value
	 * as the extended one. checkShowLevel only shows the email and export boxes when the value is
	 * exactly 1.
	 */
	private int commissionExtension =0; 
    private String commissionExportDir = null; //When it is not null, it means system setting 'COMMISSIONEXPORTDIR' is defined.

	public ReportCommissionBySalesPersonForm(Frame f) {
		super(f);
        
		setTitle(res.getString("titleCommissionBySalesPersonReport"));
	}
	
	/**
	 * In non-EU mode this only enables or disables the numeric fields to match cbAllRoutes,
	 * clearing them when All is ticked. In EU mode the combos can only offer routes for one
	 * weekday, so a range covering more than one day forces All and empties the combos. A
	 * single-day range reloads both combos with the routes of that day's weekday.
	 */
	private void refreshRouteComboboxes(){
		if(selectionEU==false){
			if(cbAllRoutes.isSelected()){
				txtRouteMin.setEnabled(false);
				txtRouteMax.setEnabled(false);				
				txtRouteMin.clearField();
				txtRouteMax.clearField();
			}
			else{
				txtRouteMin.setEnabled(true);
				txtRouteMax.setEnabled(true);
			}			
			return;
		}
		// A non-zero result means the from and to dates differ. For example, a range running from
		// one Monday to the next Monday takes this branch, while a range that starts and ends on
		// the same Monday falls through to the weekday lookup.
		if(ABSUtil.compareSQLDates(dfToDate.getDate(),dfFromDate.getDate())!=0){
			cbAllRoutes.setSelected(true);
			cbAllRoutes.setEnabled(false);
			cmbFromRoute.removeAllItems();
			cmbToRoute.removeAllItems();
			// Clears any leftover selection, so the emptied combos hold no stale Route object.
			cmbFromRoute.setSelectedItem(null);
			cmbToRoute.setSelectedItem(null);
			cmbFromRoute.setEnabled(false);
			cmbToRoute.setEnabled(false);		
			return;
		}	
		Day day= new Day(ABSUtil.getABSDayOfWeek(dfToDate.getDate()));
		if(day!=null){
			cbAllRoutes.setEnabled(true);
			// The combos stay disabled while All is ticked, even after they have been refilled for
			// the day.
			cmbFromRoute.setEnabled(!cbAllRoutes.isSelected());
			cmbToRoute.setEnabled(!cbAllRoutes.isSelected());
			cmbFromRoute.refresh(day);
			cmbToRoute.refresh(day);
		}		
	}
	
	/**
	 * The date listeners that call this are only registered in EU mode; the guard keeps it
	 * harmless if it is called in the other mode.
	 */
	private void checkDates() {
		if(selectionEU==false)return;
		refreshRouteComboboxes();
	}
	
	/**
	 * Re-reads both commission settings on every call, so a later show-level change picks up the
	 * current server values. Failures are only logged, and the previous field values are kept. At
	 * employee level every detail box is enabled and ticked; at turnover-group level every detail
	 * box is disabled and unticked. With the extension active it then decides whether email and
	 * export can be offered.
	 */
	private void checkShowLevel() { 
		
		// Extension for commissions - check if commission is externalised
        try {
            commissionExtension = ProxyAppServer.getInstance().getIntegerSettingValue("COMMISSIONEXTENSION");
            // retrieve the commission export directory for the selected plant
            commissionExportDir = (String) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "COMMISSIONEXPORTDIR");        
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
        }		
		
		// Value 1 is the employee option; any other value, in practice 2, disables and unticks the
		// detail boxes.
		boolean showEmployee = btnGroupShowLevel.getSelectedValue() == 1;
		
		cbShowDrivers.setEnabled(showEmployee);
		cbShowSalesPersons.setEnabled(showEmployee);
		cbShowAccountManagers.setEnabled(showEmployee);
		cbShowTotalsPerEmployee.setEnabled(showEmployee);
		cbShowInvoiceDetails.setEnabled(showEmployee);
		
		if (selectionEU) {
			// drivers are only shown when both route selections are set
			cbShowDrivers.setSelected(showEmployee && (!cbAllRoutes.isSelected())&& cmbFromRoute.getSelectedItem()!=null && cmbToRoute.getSelectedItem()!=null);
		} else {
			// In non-EU mode a concrete route range means both numeric fields hold text; a blank
			// field leaves drivers unticked.
			cbShowDrivers.setSelected(showEmployee && (!cbAllRoutes.isSelected()) && (!txtRouteMin.getText().equals("")) && (!txtRouteMax.getText().equals("")));
		}
		cbShowSalesPersons.setSelected(showEmployee);
		cbShowAccountManagers.setSelected(showEmployee);
		cbShowTotalsPerEmployee.setSelected(showEmployee);
		cbShowInvoiceDetails.setSelected(showEmployee);

		// Extension for Commissions
		if (commissionExtension ==1){
			// With the extension on, sales persons cannot be changed by the user; the tick set
			// above stays as it is.
			cbShowSalesPersons.setEnabled(false);
			// Account managers are unticked as well as hidden, so actionOk never sends them as
			// selected.
			cbShowAccountManagers.setSelected(false);
			cbShowAccountManagers.setVisible(false);
			
			cbEmailReport.setVisible(true);
			cbExportReport.setVisible(true);
			
			// check if email setings are defined
			boolean isEnableEmailReport = false;
			try {
				isEnableEmailReport = ProxyAppServer.getInstance().getApplicationAccessMgr().existEmailSettingForDocType(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), 15); 
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);			
			}
			// Email is offered only when an email setting exists for the plant and the employee
			// level is active with invoice details ticked. Because invoice details were just
			// ticked to match showEmployee, this reduces to setting exists AND employee level.
			isEnableEmailReport = isEnableEmailReport && (showEmployee && cbShowInvoiceDetails.isSelected());
			
			if (isEnableEmailReport){
				cbEmailReport.setVisible(true);
				cbEmailReport.setEnabled(true);				
			}else{
				// The email box stays visible here and is only disabled and unticked; the
				// invoice-details listener hides it instead.
				cbEmailReport.setEnabled(false);
				cbEmailReport.setSelected(false);				
			}
			
			//check if system setting for export directory is defined
			boolean isDefinedCommissionExportDir=false;
			// A non-null COMMISSIONEXPORTDIR means the plant has an export directory configured;
			// export then follows the same employee-level and invoice-details rule as email.
			if (commissionExportDir !=null)
				isDefinedCommissionExportDir = true;
			isDefinedCommissionExportDir = isDefinedCommissionExportDir&& (showEmployee && cbShowInvoiceDetails.isSelected());
					
			if (isDefinedCommissionExportDir){
				cbExportReport.setVisible(true);
				cbExportReport.setEnabled(true);					
			}else{
				cbExportReport.setEnabled(false);
				cbExportReport.setSelected(false);									
			}	
		}

	}	
	
	/**
	 * Sets the from date to the same day one month earlier and the to date to today, using
	 * ABSUtil.getDatePlusMonths with -1. It then resets the route controls, picks the employee
	 * level and restores preview from the saved print configuration.
	 */
	private void fillDefaults() {
		Date cDate = new Date(Calendar.getInstance().getTime().getTime());
		Date minDate = ABSUtil.getDatePlusMonths(cDate, -1);
		dfFromDate.setDate(minDate);
		dfToDate.setDate(cDate);
		if (selectionEU) {
			// In EU mode the combos start disabled; cbAllRoutes is not touched here.
			setControlsSelectionEnabled(cmbFromRoute, cmbToRoute, false);
		} else {
			cbAllRoutes.setSelected(true);
			cbAllRoutes.setEnabled(true);
			txtRouteMin.setEnabled(false);
			txtRouteMax.setEnabled(false);
			
			txtRouteMin.clearField();
			txtRouteMax.clearField();
		}
		
		// checkShowLevel is called directly so the dependent boxes are set even if the property
		// change listener does not fire for this programmatic selection.
		btnGroupShowLevel.setSelectedValue(1);
		checkShowLevel();
		FormPrintConfiguration fpc = PrintingEngineManager.getInstance().hasPrintConfiguration("ReportCommissionBySalesPerson", reportName, ABSSettings.getWorkstationSettings());
		// Without a saved configuration for this form and report, preview defaults to on.
		cbPreview.setSelected((fpc != null) ? fpc.isPreview() : true);
		cbSelections.setSelected(true);
		
		// extension for commissions
		if (cbEmailReport.isSelected() || cbExportReport.isSelected()){
			cbSelections.setSelected(false);
			cbSelections.setEnabled(false);
			cbPreview.setSelected(false);
			cbPreview.setEnabled(false);
		}		
		if(selectionEU==false){
			// Syncs the numeric route fields with the All box that was just ticked.
			refreshRouteComboboxes();
		}
	}
	
	/**
	 * This method initializes the form componets, to be implemented by descendents.
	 * 
	 * @throws Exception
	 */	
	public void initializeMainPanel() throws Exception {
		// Must be loaded before any control is created, since every label below reads from it.
		res = ABSResourceBundle.getBundle("ReportCommissionBySalesPersonForm_Res");	
		// Kept as the result when reading the setting throws, so a failed lookup means EU mode.
		String routeSelection = "EU";
		try {
			routeSelection = ProxyAppServer.getInstance().getStringSettingValue("ROUTESELECTION");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Error getting system setting ROUTESELECTION");
		}
		if (routeSelection.equals("EU")) {
			selectionEU = true;
		} else {
			selectionEU = false;
		}
		
		// Extension for commissions - check if commission is externalised
        try {
            commissionExtension = ProxyAppServer.getInstance().getIntegerSettingValue("COMMISSIONEXTENSION");
            // retrieve the commission export directory for the selected plant
            commissionExportDir = (String) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "COMMISSIONEXPORTDIR");        
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
        }		
		
		lblDateSelection = new JABSFaddingLabel();
		lblDateSelection.setText(res.getString("lblDateSelection"));
		
		lblFromDate = new JLabel();
		lblFromDate.setText(res.getString("lblFrom_Date"));
		
		dfFromDate = new JABSDateField();
		dfFromDate.setNotNull(true);
		dfFromDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		if (selectionEU) {
			dfFromDate.addDateChangeListener(new DateChangeListener() {
				public void dateChanged(DateChangeEvent e) {
					checkDates();
				}
			});		
		}
		
		lblToDate = new JLabel();
		lblToDate.setText(res.getString("lblTo"));
				
		dfToDate = new JABSDateField();
		dfToDate.setNotNull(true);
		dfToDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);		
		if (selectionEU) {
			dfToDate.addDateChangeListener(new DateChangeListener() {
				public void dateChanged(DateChangeEvent e) {
					checkDates();
				}
			});				
		}
		lblRouteSelection = new JABSFaddingLabel();
		lblRouteSelection.setText(res.getString("lblRouteSelection"));
		
		lblFromRoute = new JLabel();
		lblFromRoute.setText(res.getString("cmbFrom_Route"));
		
		if(selectionEU==false){
			txtRouteMin = new JABSNumberTextField();
			txtRouteMin.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtRouteMin.isPositive();		
		}else{			
			cmbFromRoute = RouteComboBox.createComboBox();
			cmbFromRoute.setOptimiseCombo(false);
			cmbFromRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			// Copies the from-route choice into the to-route combo, so picking one route gives a
			// single-route range unless the user changes the upper bound.
			cmbFromRoute.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					cmbToRoute.setSelectedItem(cmbFromRoute.getSelectedItem());
				}
			});		
		}
		
		lblToRoute = new JLabel();
		lblToRoute.setText(res.getString("lblTo"));
		
		if(selectionEU==false){
			txtRouteMax = new JABSNumberTextField();
			txtRouteMax.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtRouteMax.isPositive();	
		}else{			
			cmbToRoute = RouteComboBox.createComboBox();
			cmbToRoute.setOptimiseCombo(false);
			cmbToRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);		
		}
		
		cbAllRoutes = new JABSCheckBox();
		cbAllRoutes.setText(res.getString("cbAll"));
		cbAllRoutes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectionEU) {
					// In EU mode the combos are enabled only when All is unticked;
					// refreshRouteComboboxes then reapplies the date rule, which can turn All back
					// on for a multi-day range.
					setControlsSelectionEnabled(cmbFromRoute, cmbToRoute, !cbAllRoutes.isSelected());
				} 
				refreshRouteComboboxes();				
			}
		});
		
		lblShowLevels = new JABSFaddingLabel();
		lblShowLevels.setText(res.getString("lblShowLevels"));
		
		btnGroupShowLevel = (new ShowLevelRBBtnGroup()).createABSRBBtnGroup();
		// Changes are filtered through prevLvl in MyRBChangeListener, so checkShowLevel and its
		// server calls run only when the selected value actually changes.
		btnGroupShowLevel.addPropertyChangeListener(new MyRBChangeListener());
	
		cbShowDrivers = new JABSCheckBox();
		cbShowDrivers.setText(res.getString("cbShowDrivers"));
		
		cbShowSalesPersons = new JABSCheckBox();
		cbShowSalesPersons.setText( res.getString("cbShowSalesPersons"));	
		
		cbShowAccountManagers = new JABSCheckBox();		
		cbShowAccountManagers.setText( res.getString("cbShowAccountManagers"));		
		
		cbShowTotalsPerEmployee = new JABSCheckBox();		
		cbShowTotalsPerEmployee.setText( res.getString("cbShowTotalsPerEmployee"));		

		cbShowInvoiceDetails = new JABSCheckBox();		
		cbShowInvoiceDetails.setText( res.getString("cbShowInvoiceDetails"));	
		// Extension for commissions		
		cbShowInvoiceDetails.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {			
				if(cbShowInvoiceDetails.isSelected())	
				{
					boolean isEnableEmailReport = false;
					try {
						isEnableEmailReport = ProxyAppServer.getInstance().getApplicationAccessMgr().existEmailSettingForDocType(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), 15); 
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);			
					}
					
					if (isEnableEmailReport){
						cbEmailReport.setVisible(true);
						cbEmailReport.setEnabled(true);							
						
					}else{
						cbEmailReport.setVisible(false);
						cbEmailReport.setEnabled(false);					
						cbEmailReport.setSelected(false);						
					}
					        
					try {
			            // Refreshes the shared commissionExportDir field, so checkShowLevel and
			            // this listener see the latest value.
			            commissionExportDir = (String) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "COMMISSIONEXPORTDIR");        
			        }
			        catch (Exception ex) {
			            ExceptionHandler.handleWithLogOnly(ex, "");
			        }							
						
					boolean isDefinedCommissionExportDir = false;	        
					if (commissionExportDir !=null)
						isDefinedCommissionExportDir = true;
							
					if (isDefinedCommissionExportDir){
						cbExportReport.setVisible(true);
						cbExportReport.setEnabled(true);					
					}else{
						cbExportReport.setVisible(false);
						cbExportReport.setEnabled(false);					
						cbExportReport.setSelected(false);						
					}
				
				}else{
					cbEmailReport.setEnabled(false);
					cbEmailReport.setSelected(false);
					
					cbExportReport.setEnabled(false);
					cbExportReport.setSelected(false);					
				}
			}
		});					
			
		cbEmailReport = new JABSCheckBox();
		cbEmailReport.setText( res.getString("cbEmailReport"));	
		// The three clauses together are true whenever at least one of export or email is ticked.
		// In that case selections and preview are unticked and locked; when neither is ticked they
		// are re-enabled but not re-ticked. The export listener below repeats this test so
		// toggling either box gives the same result.
		cbEmailReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	        
				if	((cbExportReport.isSelected()&& (!cbEmailReport.isSelected()) )||
						(!cbExportReport.isSelected()&& (cbEmailReport.isSelected()))||
						(cbExportReport.isSelected()&& cbEmailReport.isSelected()))
				{
					cbSelections.setEnabled(false);
					cbSelections.setSelected(false);
					cbPreview.setEnabled(false);
					cbPreview.setSelected(false);			
				}else
				{
					cbSelections.setEnabled(true);
					cbPreview.setEnabled(true);				
				}
			}
		});		

		cbExportReport = new JABSCheckBox();
		cbExportReport.setText( res.getString("cbExportReport"));	
		cbExportReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	        
				if	((cbExportReport.isSelected()&& (!cbEmailReport.isSelected()) )||
						(!cbExportReport.isSelected()&& (cbEmailReport.isSelected()))||
						(cbExportReport.isSelected()&& cbEmailReport.isSelected()))
				{
					cbSelections.setEnabled(false);
					cbSelections.setSelected(false);
					cbPreview.setEnabled(false);
					cbPreview.setSelected(false);			
				}else
				{
					cbSelections.setEnabled(true);
					cbPreview.setEnabled(true);				
				}
			}
		});			

		lblMiscellaneousSelection = new JABSFaddingLabel();
		lblMiscellaneousSelection.setText(res.getString("lblMiscellaneous"));
		 
		
        cbPreview = new JABSCheckBox();
        cbPreview.setText(res.getString("cbPreview"));
         
        cbSelections = new JABSCheckBox();
        cbSelections.setText(res.getString("cbShowSel"));      
		
		// line counts grid rows; a post-increment moves the next components to a new row once a
		// row is complete.
		mainPanel = new ABSGridBagPanel();
		int line = 1;
		
		mainPanel.addFilledComponent(lblDateSelection, line++, 1, 5, 1, 2);
		mainPanel.addComponent(lblFromDate, line, 1);
		mainPanel.addComponent(dfFromDate, line, 2, 1, 1);
		mainPanel.addComponent(lblToDate, line, 3);
		mainPanel.addComponent(dfToDate, line++, 4, 1, 1);
		
		// The route row, including cbAllRoutes, is added only in non-EU mode; in EU mode the
		// combos are created but not placed here.
		if(selectionEU==false){
			mainPanel.addFilledComponent(lblRouteSelection, line++, 1, 5, 1, 2);
			mainPanel.addComponent(lblFromRoute, line, 1);
			mainPanel.addComponent(txtRouteMin, line, 2, 1, 1);
			mainPanel.addComponent(lblToRoute, line, 3, 1, 1);
			mainPanel.addComponent(txtRouteMax, line, 4, 1, 1);
			mainPanel.addComponent(cbAllRoutes, line++, 5, 1, 1);
		}
		mainPanel.addFilledComponent(lblShowLevels, line, 1, 3, 1, 2);		
		mainPanel.addFilledComponent(lblMiscellaneousSelection, line++, 4, 2, 1, 2);
		
		mainPanel.addComponent(btnGroupShowLevel.getRBButton(1), line, 1);		
		mainPanel.addComponent(cbShowDrivers, line, 2, 1, 1);
		
		// layout depends on whether the commission extension is active
		if (commissionExtension == 0){
			mainPanel.addComponent(cbSelections, line++, 4, 2, 1);
			
			mainPanel.addComponent(cbShowSalesPersons, line, 2, 1, 1);
			mainPanel.addComponent(cbPreview, line++, 4, 2, 1);
			
			mainPanel.addComponent(cbShowAccountManagers, line++, 2, 1, 1);			
			mainPanel.addComponent(cbShowTotalsPerEmployee, line++, 2, 1, 1);
			mainPanel.addComponent(cbShowInvoiceDetails, line++, 2, 1, 1);
			mainPanel.addComponent(cbShowTotalsPerEmployee, line++, 2, 1, 1);			
			mainPanel.addComponent(cbShowInvoiceDetails, line++, 2, 1, 1);			
		}else
		{
			// Extended layout: each left-column box is placed at line + 1 while its right-column
			// partner uses line before the increment, so the left column runs one row below the
			// right. Account managers are not added in this branch.
			mainPanel.addComponent(cbShowSalesPersons, line + 1, 2, 1, 1);
			mainPanel.addComponent(cbEmailReport, line++, 4, 2, 1);			
						
			mainPanel.addComponent(cbShowTotalsPerEmployee, line + 1, 2, 1, 1);
			mainPanel.addComponent(cbExportReport, line++, 4, 2, 1);
			
			mainPanel.addComponent(cbShowInvoiceDetails, line + 1, 2, 1, 1);
			mainPanel.addComponent(cbSelections, line++, 4, 2, 1);
			
			mainPanel.addComponent(cbPreview, line++, 4, 2, 1);
		}		
		// The turnover-group radio button goes below everything else, after the detail boxes that
		// belong to the employee option.
		mainPanel.addComponent(btnGroupShowLevel.getRBButton(2), line++, 1);			
	
		fillDefaults();
	}
		
	/**
	 * Validates the input in order, shows an error and returns false at the first failure: both
	 * dates present, from not after to, then the route bounds. Returns true once MyThread has been
	 * started; the report itself runs asynchronously.
	 */
	public boolean actionOk() {
		if ( dfFromDate.getDate() == null ) {
			JOptionPane.showMessageDialog(this, res.getString("msgMinDate"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Date minDate = dfFromDate.getSQLDate();
		if ( dfToDate.getDate() == null ) {
			JOptionPane.showMessageDialog(this, res.getString("msgMaxDate"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Date maxDate = dfToDate.getSQLDate();

		// compareTo above zero means the from date is later than the to date.
		if ( minDate.compareTo(maxDate) > 0 ) {
			JOptionPane.showMessageDialog(this, res.getString("msgMaxDate1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		long minRoute, maxRoute;
		if(cbAllRoutes.isSelected()){
			// All routes maps to the fixed bounds 0 and 999999, which are passed on as the route
			// range.
			minRoute = 0;
			maxRoute = 999999;
		}else{
			if(selectionEU){
				if(this.cmbFromRoute.getSelectedItem()==null){
					JOptionPane.showMessageDialog(this, res.getString("msgMinRoute"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// In EU mode the bounds are the route numbers of the selected Route objects, not
				// their combo positions.
				minRoute = ((Route)cmbFromRoute.getSelectedItem()).getRouteNumber();	
				if(cmbToRoute.getSelectedItem()==null){
					JOptionPane.showMessageDialog(this, res.getString("msgMaxRoute"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}					
				maxRoute = ((Route)cmbToRoute.getSelectedItem()).getRouteNumber();					
			}else{				
				if ( txtRouteMin.getText().equals("") ) {
					JOptionPane.showMessageDialog(this, res.getString("msgMinRoute"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				minRoute = txtRouteMin.getValue();
                if ( txtRouteMax.getText().equals("")) {
					JOptionPane.showMessageDialog(this, res.getString("msgMaxRoute"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
                }
				maxRoute = txtRouteMax.getValue();
			}
		}
		
		// For example, a from route of 20 and a to route of 10 stops here with msgMaxRoute1.
		if ( maxRoute < minRoute ) {
			JOptionPane.showMessageDialog(this, res.getString("msgMaxRoute1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		int showLevel = btnGroupShowLevel.getSelectedValue();
		boolean showDrivers = cbShowDrivers.isSelected();
		boolean showSalesPersons = cbShowSalesPersons.isSelected();
		boolean showAccountManagers = cbShowAccountManagers.isSelected();
		boolean showTotalsPerEmployee = cbShowTotalsPerEmployee.isSelected();
		boolean showInvoiceDetails = cbShowInvoiceDetails.isSelected();		
		boolean preview = cbPreview.isSelected(); // Printing Engine Preview/Print Dialog
		boolean printSelections = cbSelections.isSelected();
		boolean emailReport = cbEmailReport.isSelected();
		boolean exportReport = cbExportReport.isSelected();
		
		Language language = null;
		// Descriptions use the user's language when it is marked for translation, and otherwise
		// the plant's language.
		if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
			language = ABSSettings.getCurrentLanguage();
		}else{
			language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
		}
		try {
			// Reloads the language by ID from the server; if that fails the error is handled and
			// the earlier object's code is used.
			language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(),Language.class);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);			
		}		
		String langCode = language.getCode();

		try	{
			// The dialog's field values are copied into the thread, so later UI changes do not
			// affect a running report.
			new MyThread( minDate, maxDate, minRoute, maxRoute, showLevel, showDrivers, showSalesPersons, showAccountManagers,
		showTotalsPerEmployee, showInvoiceDetails, preview, printSelections, emailReport, exportReport, langCode).start();
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Runs one report request off the calling thread, using copies of the validated form values.
	 * The constructor also creates the progress window and its callback wiring, so progress exists
	 * before run starts.
	 */
	private class MyThread extends Thread {
		Date minDate, maxDate;
		long minRoute, maxRoute;
		int showLevel;
		boolean showDrivers;
		boolean showSalesPersons;
		boolean showAccountManagers;
		boolean showTotalsPerEmployee;
		boolean showInvoiceDetails;
		boolean emailReport;
		boolean exportReport;		
		
		boolean preview; // Printing Engine Preview/Print Dialog
		boolean printSelections;
		String langCode;		
		JGenerationProgress progress;

		MyThread(Date minDate, Date maxDate, long minRoute, long maxRoute, int showLevel, boolean showDrivers, boolean showSalesPersons, boolean showAccountManagers,
		boolean showTotalsPerEmployee, boolean showInvoiceDetails, boolean preview, boolean printSelections, boolean emailReport, boolean exportReport, String langCode ) throws RemoteException {
			// A daemon thread does not keep the JVM alive if the application exits while the
			// report is still running.
			setDaemon(true);
			this.minDate = minDate;
			this.maxDate = maxDate;
			this.minRoute = minRoute;
			this.maxRoute = maxRoute;
			this.showLevel = showLevel;
			this.showDrivers = showDrivers;
			this.showSalesPersons = showSalesPersons;
			this.showAccountManagers = showAccountManagers;
			this.showTotalsPerEmployee = showTotalsPerEmployee;
			this.showInvoiceDetails = showInvoiceDetails;						
			this.preview = preview; // Printing Engine Preview/Print Dialog
			this.printSelections = printSelections;
			this.emailReport = emailReport; // Extension for Commissions
			this.exportReport = exportReport;  // Extension for Commissions      
			this.langCode = langCode;
			
			progress = new JGenerationProgress(res.getString("titleReportCommission"), false, true, true);
			// The callback object is keyed by this thread's hash code, and the same object is
			// given to the progress window, the callback thread and the server export call, so
			// progress reports reach this window.
			CallbackObject callbackObj = new CallbackObject("" + this.hashCode());		
			progress.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progress, callbackObj);
			callbackThread.start();
		}

		public void run() {
			try {
				// Either output flag sends the work to the application server, which receives
				// every option plus the email and export flags; otherwise the report is built
				// locally.
				if (emailReport || exportReport)
					ProxyAppServer.getInstance().getBillingMgr().exportCommissionBySalesPersonReport(progress.getCallbackObject(), ABSSettings.getCurrentBusinessUnit().getPlant().getID(), ABSUtil.fromDateToLong(minDate), ABSUtil.fromDateToLong(maxDate), minRoute, maxRoute, showDrivers, showSalesPersons, showAccountManagers, showLevel, showTotalsPerEmployee, preview, printSelections, langCode, showInvoiceDetails, emailReport, exportReport);
				else {
					ReportEngineNew ren = new ReportEngineNew(reportName);
					ren.setParameter("{?PARAM_EXPORT}", "false");
					// Resolves to the string "-1".
					ren.setParameter("{?PARAM_EMPLOYEENUMBER}", ""+Long.valueOf(-1L));
					ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getID()+"");
					// java.sql.Date concatenates in yyyy-mm-dd form.
					ren.setParameter("{?PARAM_STARTDATE}", minDate+"");
					ren.setParameter("{?PARAM_ENDDATE}", maxDate+"");
					ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(minRoute));
					ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(maxRoute));
					ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(showDrivers));
					ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(showSalesPersons));
					ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(showAccountManagers));
					// Turnover-group totals are sent as true only when show level 2 was chosen.
					ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf((showLevel == 2)));
					ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(showTotalsPerEmployee));
					ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(printSelections));
					ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(langCode));
					ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(showInvoiceDetails));
					// Printing engine print/preview dialog
					if(preview==true){
						PrintingEngineManager.getInstance().printPreview(ren);						
					}
					else{
						PrintingEngineManager.getInstance().print(ren);
					}	
				}
			} 
			catch(Exception e) {
				ExceptionHandler.handleWithDialog(e ,e.getMessage());
			}
			finally {
				// Always closes the progress window and restores the cursor, even after a failure;
				// exceptions raised while doing so are ignored.
				try {
					progress.endProcess();
					setCursor(Cursor.getDefaultCursor());
				}
				catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Supplies the two show-level options; optionValues and optionText are paired by index, so 1
	 * is the employee text and 2 the turnover-group text.
	 */
	private class ShowLevelRBBtnGroup extends ABSRBBtnGroupModel {
		ShowLevelRBBtnGroup() {
			optionValues = new int[2];
			optionText = new String[2];
			
			optionValues[0]=1;
			optionText[0]=res.getString("rbEmployee");
			
			optionValues[1]=2;
			optionText[1]=res.getString("rbTurnoverGroup");			
		}
	}
	
	/**
	 * Reacts only to events from btnGroupShowLevel whose selected value differs from prevLvl, then
	 * records that value. Repeated events for the same level therefore do not reset the detail
	 * boxes again.
	 */
	private class MyRBChangeListener implements PropertyChangeListener{
		public void propertyChange(PropertyChangeEvent evt) {
			if(evt.getSource()==btnGroupShowLevel&&prevLvl!=btnGroupShowLevel.getSelectedValue()){
				checkShowLevel();
				prevLvl = btnGroupShowLevel.getSelectedValue();
			}
		}
	}
}
