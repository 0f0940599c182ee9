/*
 * Shows one sterilization run in a Swing form, lets the user edit its header, and records cart and
 * pack scans against it. jbInit calls initialize, which reads server settings and builds the
 * widgets, and then lays out a header plus carts, packs and history tabs. mapObjectToScreen fills
 * the widgets from the run and decides which ones are editable, and mapScreenToObject copies them
 * back before create or store reach the ORS manager on ProxyAppServer. Cart scans in mode 1
 * collect carts in cartsToBeAdded until create sends them with the new run. Each scan result is
 * flashed on a background thread that hands its widget changes back to the Swing event thread.
 */
package obvatia.forms.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CartInfo;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.TreatmentTypeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.scan.ScanListener;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class JSterilizationRunStatusControl extends JABSPresentationObject
{
   /**
    * Transient bundle loaded in initialize that supplies every label and message text; the status
    * helpers load the same bundle on their own because getStatusDescription is static.
    */
   private transient ABSResourceBundle res;
   private JLabel lblChargeType;
   /**
    * Built only when hasCleanRoom is true, so it stays null otherwise; every use in this class is
    * guarded by hasCleanRoom.
    */
   private ABSRBBtnGroup rbChargeType;
   private JLabel lblEmployee;
   private JABSEmployeeSearchField srfEmployee;
   private JLabel lblSterilizer;
   private SterilizerComboBox cmbSterilizer;
   private JLabel lblProcess;
   private TreatmentTypeComboBox cmbProcess;
   private JLabel lblChargeNumber;
   private JABSTextField txtChargeNumber;
   private JLabel lblStatus;
   private JABSRedisplayField txtStatus;
   private JABSFaddingLabel lblHistory;
   private JLabel lblSterilizationDate;
   private JABSRedisplayField txtSterilizationDate;
   private JLabel lblConfirmationEmployee;
   private JABSRedisplayField txtConfirmationEmployee;
   private JLabel lblApprovalEmployee;
   private JABSRedisplayField txtApprovalEmployee;
   private JLabel lblRejectEmployee;
   private JABSRedisplayField txtRejectEmployee;
   private JLabel lblRejectReasonCode;
   private JABSRedisplayField txtRejectReasonCode;  
   private JLabel lblRecallEmployee;
   private JABSRedisplayField txtRecallEmployee;
   private JLabel lblRecallReasonCode;
   private JABSRedisplayField txtRecallReasonCode;   
   private JLabel lblRecallDate;
   private JABSRedisplayField txtRecallDate;
   private JLabel lblCoolDownStart;
   private JABSRedisplayField txtCoolDownStart;
   private JLabel lblCoolDownEnd;
   private JABSRedisplayField txtCoolDownEnd;
   private ORPackStatusControlPacksTable packsTable;
   private ORCartTable cartsTable;
   private JABSFaddingLabel lblScanCarts;
   private JABSFaddingLabel lblScanPacks;
   public JIDCodeField IDCodeFieldCarts;
   private JIDCodeLabel IDCodeLabelCarts;  
   public JIDCodeField IDCodeFieldPacks;
   private JIDCodeLabel IDCodeLabelPacks;
   private JABSButton btnComplete;
   /**
    * Set in initialize from the CLEANROOM module check for the current plant; it decides whether
    * the charge type radios exist and whether a charge type other than 0 can be chosen.
    */
   private boolean hasCleanRoom;
   /**
    * Read from the SECRETEMPLOYEENUMBER setting; when true the employee field accepts an asterisk
    * and its saved secret value is kept equal to the selected employee's number.
    */
   private boolean allowSecretEmplyeeNumber;
   /**
    * Employee of the logged-in user; mapObjectToScreen preselects it in mode 1 when it is not
    * null.
    */
   private Employee sysUserEmployee;
   /**
    * Integer from the EXTENDEDSTERILIZATIONFLOW setting; the value 1 adds the carts tab, shows the
    * complete button and, with full access, makes load fetch from the server.
    */
   private int intExtendedSerializationFlow;
   /**
    * Taken from the user's group in initialize; it combines with the extended flow flag in load
    * and in the disconnect button rule.
    */
   private boolean isFullAccessSterilizationRuns;
   private transient MyCmbSterilizationProcessListener myCmbSterilizationProcessListener;
   private JPanel scanIDCodeFieldPanel;
   /**
    * Default background of the carts scan panel, captured in jbInit right after the panel is built
    * and restored after each red or green flash.
    */
   private Color backColor;
   private JPanel scanIDCodeFieldPanelPacks;
   /**
    * Default background of the packs scan panel, captured the same way as backColor.
    */
   private Color backColorPacks;
   /**
    * Progress window of the latest label reprint; every new ReprintLabelsThread replaces it.
    */
   private JGenerationProgress generationProgress;
   /**
    * Carts scanned before the run exists; create passes them to the server, and both create and
    * mapObjectToScreen reset the list to null.
    */
   private ArrayList<Cart> cartsToBeAdded;
   private JTabbedPane tabPanel;
   /**
    * Holds the open complete-charge dialog so that actionComplete can dispose it before opening a
    * new one.
    */
   private ChargeCompleteDialog chargeCompleteDlg;
   /**
    * Unique ID configurations for configuration type 7, fetched lazily by mapObjectToScreen; a
    * failed fetch leaves it null, so the next display tries again.
    */
   private List unqiueIDConfis = null; 
   /**
    * Same as unqiueIDConfis but for configuration type 6, which controls the pack scan field.
    */
   private List packUnqiueIDConfis = null; 

	/**
	 * Starts the form with a blank run; cmbProcess is used right after super() returns, so the
	 * widgets must already exist at that point.
	 */
	public JSterilizationRunStatusControl() 
	{
		super();
        setCurrentObject(new SterilizationRun());
        myCmbSterilizationProcessListener = new MyCmbSterilizationProcessListener();
        // The listener reloads the selected treatment type from the server each time a new item is
        // selected.
        cmbProcess.addItemListener(myCmbSterilizationProcessListener);
	}

    /**
     * Sends the run and any carts scanned in mode 1 to the server in one call and stores the
     * returned ID on the run; when no cart was scanned, null is passed as the list.
     */
    public void create() throws Exception
    {
    	PersistentObject po = getCurrentObject();
    	po.setID(ProxyAppServer.getInstance().getOrsMgr().createSterilizationRunWithCartsAttached((SterilizationRun) po, cartsToBeAdded));
    	// Cleared so that a later create does not send the same carts again.
    	cartsToBeAdded = null;
    }

	/**
	 * Loads a run in one of two ways: from the server, or from the row already held by the parent
	 * dialog's table model.
	 */
	public PersistentObject load(long id) throws Exception
	{
        // A server load needs both the extended flow (setting value 1) and full access on runs;
        // every other combination uses the cached table row.
        if ((intExtendedSerializationFlow == 1) && (isFullAccessSterilizationRuns))
        {
            return ProxyAppServer.getInstance().getOrsMgr().genericLoad(id, SterilizationRun.class);
        }
        else
        {
	        // Requires the parent form to be a SterilizationRunStatusControlEntryDialog; the ID is
	        // turned into a row index and the object at that row is returned.
	        IABSTableModel model = ((SterilizationRunStatusControlEntryDialog) getParentDataEntryForm()).getTableModel();
	        return (PersistentObject) model.getObjectAt(model.getIndexOf(id));
        }
	}

	/**
	 * Implemented with an empty body as this class will not do the remove.
	 */
	public void remove() throws Exception
	{
	}

	public void store() throws Exception
	{
		// Writes the whole current object back with the manager's generic update;
		// mapScreenToObject is expected to have filled it first.
		ProxyAppServer.getInstance().getOrsMgr().genericUpdate(getCurrentObject());
	}

	/**
	 * Copies the widget values into the run; a null object is ignored.
	 */
	protected void mapScreenToObject(PersistentObject po)
	{
		if (po == null) return;
		SterilizationRun sterilizationRun = (SterilizationRun) po;
        // Radio value 1 becomes charge type 1 and value 2 becomes charge type 0; without the clean
        // room module the charge type is always 0.
        if(hasCleanRoom)
        {
            sterilizationRun.setChargeType(rbChargeType.getSelectedValue() == 1 ? (byte) 1 : (byte) 0);
        }        
        else
        {
            sterilizationRun.setChargeType((byte) 0);
        }
        sterilizationRun.setEmployee((Employee) srfEmployee.getPersistentObject());
		sterilizationRun.setSterilizer((Sterilizer) cmbSterilizer.getSelectedItem());
		sterilizationRun.setTreatmentType((TreatmentType) cmbProcess.getSelectedItem());
		sterilizationRun.setChargeNumber(txtChargeNumber.getText());		
		// The status is read back from its displayed text through getStatusByDesc, so a text that
		// matches no status yields 0.
		sterilizationRun.setStatus(getStatusByDesc(txtStatus.getText()));
		// The business unit is always overwritten with the current one, whatever the run held
		// before.
		sterilizationRun.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
	}

    /**
     * Fills every widget from the run and sets what may be edited, depending on mode, access
     * level, run status and charge type; it also loads the scan configurations and refreshes both
     * tables.
     */
    protected void mapObjectToScreen(PersistentObject po)
    {
    	SterilizationRun sterilizationRun = (SterilizationRun) po;
		Date today = new Date(System.currentTimeMillis());
		Timestamp todayTimestamp = new Timestamp(System.currentTimeMillis());
        // Recall dates show as a date only, other timestamps as date and time, and df2 builds
        // generated charge numbers.
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy");  
        DateFormat df2 = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Edit rights in this form need access level 0 and a mode other than 3; most editable
        // widgets below also require run status 0.
        boolean fullAccess = (((getAccessLevel() == 0) && (getMode() != 3)));
        // Drops carts collected for a run shown earlier, so they cannot be sent with the next
        // create.
        cartsToBeAdded = null;
        
        // Charge type 1 selects radio 1 and any other value selects radio 2; the charge type can
        // only be changed in mode 1.
        if(hasCleanRoom)
    	{
    	    if (sterilizationRun.getChargeType() == (byte)1)
            {
                rbChargeType.setSelectedValue(1);
            }
            else
            {
                rbChargeType.setSelectedValue(2);
            }
            rbChargeType.setEnabled(getMode() == 1);            
    	}  
                
        // In mode 1 the logged-in user's employee is proposed, if known; otherwise the run's own
        // employee is shown.
        if (getMode() == 1 && sysUserEmployee != null)
        {
            srfEmployee.setPersistentObject(sysUserEmployee);    
        }
        else
        {
            srfEmployee.setPersistentObject(sterilizationRun.getEmployee());
        }
        
        // The saved secret value has to match the employee shown above, so it takes the same
        // source: the user's employee in mode 1, otherwise the field's selected employee.
        if(allowSecretEmplyeeNumber)
        {
            if(getMode() == 1 && sysUserEmployee != null)
            {                
                ((JABSStringTextField) srfEmployee.getEditor().getEditorComponent()).setSavedSecretValue(String.valueOf(sysUserEmployee.getEmployeeNumber()));                 
            }
            else
            {
                if (srfEmployee.getPersistentObject() != null)
                {
                    ((JABSStringTextField) srfEmployee.getEditor().getEditorComponent()).setSavedSecretValue(String.valueOf(((Employee)srfEmployee.getPersistentObject()).getEmployeeNumber()));    
                }                                
            }            
        }
        // The employee, sterilizer, process and charge number can be edited only while the run is
        // in status 0 (ReadyForSterilization) and fullAccess holds.
        srfEmployee.setEnabled(fullAccess && sterilizationRun.getStatus() == 0);
                        
        // The sterilizer list is reloaded for the plant of the run's business unit, or for the
        // current business unit's plant when the run has none; the reload comes before
        // setSelectedItem so that the run's sterilizer can be found in the list.
        if(sterilizationRun.getBusinessUnit() != null && sterilizationRun.getBusinessUnit().getPlant() != null)
        {
            cmbSterilizer.refreshPerPlant(sterilizationRun.getBusinessUnit().getPlant().getID(), true);
        }
        else
        {            
            cmbSterilizer.refreshPerPlant(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), true);
        }
        cmbSterilizer.setSelectedItem(sterilizationRun.getSterilizer());
        cmbSterilizer.setEnabled(fullAccess && sterilizationRun.getStatus() == 0);
      	cmbProcess.setSelectedItem(sterilizationRun.getTreatmentType());
      	cmbProcess.setEnabled(fullAccess && sterilizationRun.getStatus() == 0);
      	if(sterilizationRun.getTreatmentType() == null)
      	{
      		cmbProcess.setSelectedItemWithBGCOlor(Color.white);
      	}
	    txtChargeNumber.setText(sterilizationRun.getChargeNumber());
        txtChargeNumber.setEditable(fullAccess && sterilizationRun.getStatus() == 0);
	    // In mode 1 the status text is always ReadyForSterilization, whatever the object holds,
	    // and a clean-room site starts on radio 1.
	    if(getMode() == 1)
	    {
	        if(hasCleanRoom)
	        {
	    		rbChargeType.setSelectedValue(1);
	        }    		
	    	txtStatus.setText(getStatusDescription(0));
	    }
	    else
	    {
	    	txtStatus.setText(getStatusDescription(sterilizationRun.getStatus()));
	    }
	    // In mode 1 the charge number set above is replaced: radio 1 gets the current time as a
	    // 14-digit string in year, month, day, hour, minute, second order, and every other case
	    // gets an empty field.
	    if(getMode() == 1)
	    {
	        if(hasCleanRoom)
	        {
	    		if(rbChargeType.getSelectedValue() == 1)
	    		{
	    			// java.sql.Date keeps the full millisecond value, so the HHmmss part of the
	    			// pattern shows the real clock time and not midnight.
	    			txtChargeNumber.setText(df2.format(today));
	    		}
	    		else
	    		{
	    			txtChargeNumber.setText("");
	    		}
	        }
	        else
	        {
	            txtChargeNumber.setText("");
	        }        
    	}
		// A missing timestamp shows as an empty field, so values from a run shown earlier never
		// linger.
		txtSterilizationDate.setText(sterilizationRun.getSterilizationTimestamp() != null ? sdf.format(sterilizationRun.getSterilizationTimestamp()): "");
        // Each history employee shows as number plus name, or is cleared; clearing matters because
        // the same fields are reused for each run shown.
        if (sterilizationRun.getConfirmationEmployee() != null)
        {
            txtConfirmationEmployee.setText(String.valueOf(sterilizationRun.getConfirmationEmployee().getEmployeeNumber()), sterilizationRun.getConfirmationEmployee().getName());
        }
        else
        {
            txtConfirmationEmployee.setText("");
        }       
        if (sterilizationRun.getApprovalEmployee() != null)
        {
        	txtApprovalEmployee.setText(String.valueOf(sterilizationRun.getApprovalEmployee().getEmployeeNumber()), sterilizationRun.getApprovalEmployee().getName());
        }
        else
        {
        	txtApprovalEmployee.setText("");
        }        
		if (sterilizationRun.getRejectEmployee() != null)
        {
        	txtRejectEmployee.setText(String.valueOf(sterilizationRun.getRejectEmployee().getEmployeeNumber()), sterilizationRun.getRejectEmployee().getName());
        }
        else
        {
        	txtRejectEmployee.setText("");
        }
		// A reason code shows its code and its description in the current language, with an empty
		// description when that language has none.
		if (sterilizationRun.getRejectReasonCode() != null)
        {
        	txtRejectReasonCode.setText(sterilizationRun.getRejectReasonCode().getCode(), sterilizationRun.getRejectReasonCode().getDescription(ABSSettings.getCurrentLanguage()) != null ? sterilizationRun.getRejectReasonCode().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
        }
        else
        {
        	txtRejectReasonCode.setText("");
        }        
		if (sterilizationRun.getRecallEmployee() != null)
        {
        	txtRecallEmployee.setText(String.valueOf(sterilizationRun.getRecallEmployee().getEmployeeNumber()), sterilizationRun.getRecallEmployee().getName());
        }
        else
        {
        	txtRecallEmployee.setText("");
        }        
		if (sterilizationRun.getRecallReasonCode() != null)
        {
        	txtRecallReasonCode.setText(sterilizationRun.getRecallReasonCode().getCode(), sterilizationRun.getRecallReasonCode().getDescription(ABSSettings.getCurrentLanguage()) != null ? sterilizationRun.getRecallReasonCode().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
        }
        else
        {
        	txtRecallReasonCode.setText("");
        }       	
		txtRecallDate.setText(sterilizationRun.getRecallTimestamp() != null ? df.format(sterilizationRun.getRecallTimestamp()) : "");
		txtCoolDownStart.setText(sterilizationRun.getCoolDownStartTime() != null ? sdf.format(sterilizationRun.getCoolDownStartTime()) : "");
		txtCoolDownEnd.setText(sterilizationRun.getCoolDownEndTime() != null ? sdf.format(sterilizationRun.getCoolDownEndTime()) : "");
		// The cool-down end is coloured only when it is set: a positive result from comparing it
		// with the current time gives red, and any other result gives green.
		if(sterilizationRun.getCoolDownEndTime() != null)
		{
	        if(ABSUtil.compareTimestamps(sterilizationRun.getCoolDownEndTime(), todayTimestamp, true) > 0)
	        {
	            txtCoolDownEnd.setBackground(ABSStyleProperties.NEW_RED_COLOR);
	        }
	        else
	        {
	            txtCoolDownEnd.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
	        } 			
		}
        // In mode 2 the complete button needs fullAccess plus either charge type 0 in status 5
        // (Docked) or charge type 1 in status 4 (Approved); in every other mode it is off.
        if(getMode() == 2)
        {
            btnComplete.setEnabled(fullAccess && (sterilizationRun.getChargeType() == 0 && sterilizationRun.getStatus() == 5 ||
                    				sterilizationRun.getChargeType() == 1 && sterilizationRun.getStatus() == 4));
        }
        else
        {        
	        btnComplete.setEnabled(false);
        }
        // Fetched only once per form instance; an exception is reported and the list stays null.
        if(unqiueIDConfis == null)
        {
        	try 
        	{
				unqiueIDConfis = ProxyAppServer.getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 7);
			} catch (Exception e) 
			{
		        ExceptionHandler.handle(e);
			}
        }
        if(packUnqiueIDConfis == null)
        {
        	try 
        	{
				packUnqiueIDConfis = ProxyAppServer.getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 6);
			} catch (Exception e) 
			{
		        ExceptionHandler.handle(e);
			}
        }

        // By Java operator precedence this reads as (saved run and status 4, 0, 1 or 5 and mode 2)
        // or mode 1, so in mode 1 the cart field follows fullAccess even for an unsaved run with
        // ID -1.
        if(unqiueIDConfis != null && unqiueIDConfis.size() > 0)
        {
        	if(sterilizationRun != null && sterilizationRun.getID() != -1L &&
        	 ((sterilizationRun.getStatus() == 4)||
        			 (sterilizationRun.getStatus() == 0)||
        			 (sterilizationRun.getStatus() == 1)||
        			 (sterilizationRun.getStatus() == 5)) && getMode() == 2||
					 getMode() == 1)
        	{
            	// The configurations decide which ID codes the field accepts; an empty or missing
            	// list keeps the field disabled.
            	IDCodeFieldCarts.setUniqueIdConfigurations((ArrayList)unqiueIDConfis);
                IDCodeFieldCarts.setEnabled(fullAccess);
                IDCodeFieldCarts.setEditable(fullAccess);
            }
            else
            {
            	IDCodeFieldCarts.setEnabled(false);
            }
        }
        else
        {
        	IDCodeFieldCarts.setEnabled(false);
        }
        // Focus goes to the cart field only when it can accept a scan right away.
        if(IDCodeFieldCarts.isEnabled() && IDCodeFieldCarts.isEditable())
        {
        	IDCodeFieldCarts.requestFocusInWindow();
        }
        
        
        // Pack scanning needs a saved run in status 5 (Docked), mode 2 and at least one type 6
        // configuration.
        if(packUnqiueIDConfis != null && packUnqiueIDConfis.size() > 0)
        {
        	if(sterilizationRun != null && sterilizationRun.getID() != -1L &&
        	 (sterilizationRun.getStatus() == 5) && getMode() == 2)
        	{
        		IDCodeFieldPacks.setEnabled(fullAccess);
        		IDCodeFieldPacks.setEditable(fullAccess);
			    IDCodeFieldPacks.setUniqueIdConfigurations((ArrayList)packUnqiueIDConfis);
	            IDCodeFieldPacks.requestFocus();
            }
            else
            {
            	IDCodeFieldPacks.setEnabled(false);
            }
        }
        else
        {
        	IDCodeFieldPacks.setEnabled(false);
        }
		scanIDCodeFieldPanel.setBackground(backColor);
        // Carts can be disconnected only while the run is in status 0 or 1, and, under the
        // extended flow, only with full access on runs.
        if(sterilizationRun != null && (sterilizationRun.getStatus() == 0 || sterilizationRun.getStatus() == 1) && (intExtendedSerializationFlow == 1 && isFullAccessSterilizationRuns || intExtendedSerializationFlow == 0))
        {
        	cartsTable.getBtnDisconnect().setEnabled(fullAccess);
        }
        else
        {
        	cartsTable.getBtnDisconnect().setEnabled(false);
        }
        cartsTable.getBtnDisconnect().setText(res.getString("btnDisconnect"));
		// Both tables are reloaded for the run just shown; the carts table uses criteria on the
		// run ID.
		populateCartsTable(sterilizationRun);
		packsTable.populate();
	}

	/**
	 * Filters the carts table on the run's ID; for a null run the criteria stay null and are
	 * passed on as they are.
	 */
	private void populateCartsTable(SterilizationRun sterilizationRun)
	{
		SelectionCriteria sc = null;
		if(sterilizationRun != null)
		{
			sc = new SelectionCriteria(); 
			sc.addCondition("sterilizationRun", 1, Long.valueOf(sterilizationRun.getID()), 9);
		}
		cartsTable.populate(sc);
	}
	
	/**
	 * Reloads the packs table with the criteria it used last, without building new ones.
	 */
	private void populatePacksTable()
	{
		packsTable.populateLastSelectionCriteria();
	}

	/**
	 * Turns a status code 0 to 6 into its resource text; any other code gives an empty string, and
	 * getStatusByDesc maps the texts back.
	 */
	public static String getStatusDescription(int status)
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");
		switch (status)
		{
			case 0 : return res.getString("ReadyForSterilization");
			case 1 : return res.getString("Sterilized");
			case 2 : return res.getString("Rejected");
			case 3 : return res.getString("Recalled");
			case 4 : return res.getString("Approved");
			case 5 : return res.getString("Docked");
			case 6 : return res.getString("Completed");
		}		
		return "";
	}

    /**
     * Reads the settings and builds every widget; jbInit calls it before the layout, which adds
     * the widgets created here.
     */
    protected void initialize() 
    {   
        res = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");
		// The first block's settings are read in order, so a failure part way leaves the later
		// ones at false or 0; for example, a failed flow setting read also leaves hasCleanRoom
		// false.
		try
		{
			intExtendedSerializationFlow = ProxyAppServer.getInstance().getIntegerSettingValue("EXTENDEDSTERILIZATIONFLOW");
            hasCleanRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOM");
            isFullAccessSterilizationRuns = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isFullAccessSterilizationRuns();
		}
		catch(Exception e) 
		{
			ExceptionHandler.handle(e);
		}
		// A separate try block, so the secret-number setting and the user's employee are still
		// read when the first block fails.
		try
		{
            allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
            sysUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();			
		}
		catch(Exception e) 
		{
			ExceptionHandler.handle(e);
		}
        // The charge type group exists only on clean-room sites; choosing a radio regenerates the
        // charge number through changeChargeType.
        if(hasCleanRoom)
        {
	        lblChargeType = new JLabel();
	        lblChargeType.setText(res.getString("lblCharge"));
	    	rbChargeType = new ChargeTypeRBBtnGroup().createABSRBBtnGroup();
	    	rbChargeType.setSelectedValue(1);
	    	rbChargeType.addActionListener(new ActionListener()
				{
                    public void actionPerformed(ActionEvent e) 
                    {
                        changeChargeType();	
                    }
                });
        }
        lblEmployee = new JLabel(res.getString("lblEmployee"));   
        srfEmployee = new JABSEmployeeSearchField("SterilizationRunStatusControl"); 
        srfEmployee.getAccessibleContext().setAccessibleName(res.getString("lblEmployee"));
        srfEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfEmployee.setText(res.getString("lblEmployee"));
        lblEmployee.setLabelFor(srfEmployee);
        srfEmployee.setNotNull(true);
        srfEmployee.setFilterForCurrentPlantOnly(true);
        // An asterisk is accepted in the employee field only when secret employee numbers are
        // enabled.
        if(allowSecretEmplyeeNumber)
        {
            srfEmployee.setAllowAsterix(true); 
        }
        else
        {
            srfEmployee.setAllowAsterix(false);
        }
        // Runs on each property change of the employee field so that the saved secret value stays
        // equal to the selected employee's number.
        srfEmployee.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // keep the hidden employee number in step with the selected employee
                    if (allowSecretEmplyeeNumber && srfEmployee.getPersistentObject() != null)
                    {
                        ((JABSStringTextField) srfEmployee.getEditor().getEditorComponent()).setSavedSecretValue(String.valueOf(((Employee) srfEmployee.getPersistentObject()).getEmployeeNumber()));
                    }
                }
            }); 
        lblSterilizer = new JLabel(res.getString("lblSterilizer"));    
        cmbSterilizer = SterilizerComboBox.createComboBox();
        cmbSterilizer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblSterilizer.setLabelFor(cmbSterilizer);
        lblProcess = new JLabel(res.getString("lblProcess"));   
        cmbProcess = TreatmentTypeComboBox.createComboBox(); 
        cmbProcess.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbProcess.refreshAllSterilizationProcesses();
        lblProcess.setLabelFor(cmbProcess);
        lblChargeNumber = new JLabel(res.getString("ChargeNumber"));
        txtChargeNumber = new JABSTextField();
        txtChargeNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtChargeNumber.setNotNull(true);
        lblStatus = new JLabel(res.getString("lblStatus"));        
        txtStatus = new JABSRedisplayField();
        txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblStatus.setLabelFor(txtStatus);
        lblScanCarts = new JABSFaddingLabel();
        lblScanCarts.setText(res.getString("lblScanCarts"));
        IDCodeLabelCarts = new JIDCodeLabel();
        // On a stand-alone mobile build both a good and a bad scan are written to the offline
        // file; other builds do nothing in these hooks.
        IDCodeFieldCarts = new JIDCodeField(true)
		{
			public void scanOK()
			{
				if (obvatia.diagnostics.Version.isMobileStandAlone())
				{
					actionRunScansOffline(obvatia.mobile.bl.ConstantsMobile.SCANNER_ORS_CART);
				}
			}

			public void scanNOK()
			{
				if (obvatia.diagnostics.Version.isMobileStandAlone())
				{
					actionRunScansOffline(obvatia.mobile.bl.ConstantsMobile.SCANNER_ORS_CART);
				}
			}
		};
        IDCodeFieldCarts.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION_1);
        IDCodeFieldCarts.setEnabled(false);
        IDCodeFieldCarts.setEditable(false);
        // Every completed cart scan goes to actionScanCart, which checks the cart against the run.
        IDCodeFieldCarts.addScanListener(new ScanListener()
			{
				public void performScan(ScanEvent event)
				{
					actionScanCart(event);
				}
			});
        lblScanPacks = new JABSFaddingLabel();
        lblScanPacks.setText(res.getString("lblScanPacks"));
        IDCodeLabelPacks = new JIDCodeLabel();
        IDCodeFieldPacks = new JIDCodeField();
        IDCodeFieldPacks.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION_1);
        IDCodeFieldPacks.setEnabled(false);
        IDCodeFieldPacks.setEditable(false);
        // Every completed pack scan goes to actionScanPack.
        IDCodeFieldPacks.addScanListener(new ScanListener()
			{
				public void performScan(ScanEvent event)
				{
					actionScanPack(event);
				}
			});
        btnComplete = new JABSButton(true);
        btnComplete.setText(res.getString("btnComplete"));
        btnComplete.setABSText();
        // The complete button is shown only under the extended flow (setting value 1).
        btnComplete.setVisible(intExtendedSerializationFlow == 1);
        btnComplete.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Complete.gif"));
        btnComplete.addActionListener(new ActionListener()
			{
                public void actionPerformed(ActionEvent e)
                {
                    actionComplete();
                }
            });
        lblHistory = new JABSFaddingLabel();
        lblHistory.setText(res.getString("lblHistory"));
        lblSterilizationDate = new JLabel(res.getString("SterilizationDate"));        
        txtSterilizationDate = new JABSRedisplayField();
        txtSterilizationDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblApprovalEmployee = new JLabel(res.getString("lblApprovalEmployee"));        
        txtApprovalEmployee = new JABSRedisplayField();
        txtApprovalEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblConfirmationEmployee = new JLabel(res.getString("lblConfirmationEmployee"));        
        txtConfirmationEmployee = new JABSRedisplayField();
        txtConfirmationEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblRejectEmployee = new JLabel(res.getString("lblRejectEmployee"));        
        txtRejectEmployee = new JABSRedisplayField();
        txtRejectEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblRejectReasonCode = new JLabel(res.getString("lblRejectReasonCode"));        
        txtRejectReasonCode = new JABSRedisplayField();
        txtRejectReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);        
		lblRecallEmployee = new JLabel(res.getString("lblRecallEmployee"));        
        txtRecallEmployee = new JABSRedisplayField();
        txtRecallEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblRecallReasonCode = new JLabel(res.getString("lblRecallReasonCode"));        
        txtRecallReasonCode = new JABSRedisplayField();
        txtRecallReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);         
		lblRecallDate = new JLabel(res.getString("RecallDate"));        
        txtRecallDate = new JABSRedisplayField();
        txtRecallDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblCoolDownStart = new JLabel(res.getString("lblCoolDownStart"));        
        txtCoolDownStart = new JABSRedisplayField();
        txtCoolDownStart.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblCoolDownEnd = new JLabel(res.getString("lblCoolDownEnd"));        
        txtCoolDownEnd = new JABSRedisplayField();
        txtCoolDownEnd.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Double-clicking a pack row calls actionOpen.
		packsTable = new ORPackStatusControlPacksTable(this, this, res.getString("titlePacks"))
		{
			public void doubleClick()
			{
				actionOpen();
			}
		};
		cartsTable = new ORCartTable(this);  
    }   
    /**
     * Checks a scanned cart against the current run and then moves the cart's status code on the
     * server; the checks run in a fixed order, and the first failure shows an error and ends the
     * scan.
     */
    private void actionScanCart(ScanEvent event)
    {
        PersistentObject po = getCurrentObject();
        SterilizationRun sr = (SterilizationRun) po;
        
    	try
        {
    		if (sr!= null)
    		{
                // Finds the cart by its ID code or number; a null result is reported as "no cart
                // found".
                CartInfo cartInfo = ProxyAppServer.getInstance().getOrsMgr().getCartByIDCodeOrNumberCheck(event.getIDCode(), false);
                if(cartInfo != null)
                {
                	// Outside mode 1, a cart that already belongs to another run is refused.
                	if(!(getMode() == 1) && cartInfo.getSterilizationRun() != null && cartInfo.getSterilizationRun().getID() != sr.getID())
                	{
                		displayErrorMessageCartTab(res.getString("errorCartConnectedToOtherSterilizationRun"));
                        return;
                	}                	
            		else if(cartInfo.getCartType().getCategory() != sr.getChargeType())
            		{
            			displayErrorMessageCartTab(res.getString("errorChargeTypeNotCorrect") + " " + (sr.getChargeType() == 0 ? res.getString("chargeTypeORS") : res.getString("chargeTypeCleanRoom")));
                        return;
            		}
                	else if(sr.getStatus() == 0  || sr.getStatus() == 1)
                	{
                		if("10".equals(cartInfo.getStatus().getCode()))
                		{
                		    // Only the local copy of the run goes back to status 0; the database
                		    // row is not changed here.
                		    sr.setStatus(0);
                			ProxyAppServer.getInstance().getScanMgr().updateCartStatusForScan(cartInfo.getID(), sr.getID(), "30");
                            // The cool-down is started only for a saved run that has no start time
                            // yet; the treatment type is reloaded first so that its current
                            // cool-down time is used, and 0 is sent when there is none.
                            if (sr.getID() > 0 && sr.getCoolDownStartTime() == null)
                            {
                                if(sr.getTreatmentType() != null)
                                {
                                    sr.setTreatmentType((TreatmentType) ProxyAppServer.getInstance().getHelperMgr().genericLoad(sr.getTreatmentType().getID(), TreatmentType.class));                                                                                                            
                                }
                                ProxyAppServer.getInstance().getOrsMgr().updateCoolDownTime(sr.getID(), (sr.getTreatmentType() != null) ? sr.getTreatmentType().getCooldowntime() : 0);
                            }	
                			// In mode 1 the run does not exist yet, so the cart is loaded, kept in
                			// cartsToBeAdded, and the table shows this pending list instead of a
                			// server query.
                			if(getMode() == 1)
                			{
                				Cart cart = (Cart) ProxyAppServer.getInstance().getOrsMgr().genericLoad(cartInfo.getID(), Cart.class);
                				if(cartsToBeAdded == null)
                				{
                					cartsToBeAdded = new ArrayList<Cart>();
                				}
                				cartsToBeAdded.add(cart);
                				cartsTable.getTableModel().setDataArray(cartsToBeAdded);
	                            if(hasCleanRoom)
	                            {
	                                // Once a cart is pending, the charge type is locked so that it
	                                // cannot move away from the category just checked.
	                                rbChargeType.setEnabled(false);
	                            }
	                            displaySuccessCartTab();
                			}
                			else
                			{
                				displaySuccessCartTab();
		                        populateCartsTable(sr);
                			}
                		}
                		else
                		{
                			displayErrorMessageCartTab(res.getString("errorCartStatusNotCorrect"));
                		}                		
                	}
                	else if(sr.getStatus() == 4 || sr.getStatus() == 5)
                	{
                		if((sr.getChargeType() == cartInfo.getCartType().getCategory()))
                		{
	                    	if("30".equals(cartInfo.getStatus().getCode()))
	                		{
                				ProxyAppServer.getInstance().getScanMgr().updateCartStatusForScan(cartInfo.getID(), sr.getID(), "40");
	                			displaySuccessCartTab();
		                        populateCartsTable(sr);
		                        sr.setStatus(5);
	                		}
	                		else
	                		{
	                			displayErrorMessageCartTab(res.getString("errorCartStatusNotCorrect"));
	                		}                		                		
                		}
                		else
                		{
                			displayErrorMessageCartTab(res.getString("errorSRStatusNotCorrect"));
                		}
                	}
                	else
                	{
                		displayErrorMessageCartTab(res.getString("errorSRStatusNotCorrect"));
                	}
                }
                else 
                {
                    displayErrorMessageCartTab(res.getString("errorNoCartFound"));
                }
                IDCodeFieldCarts.requestFocus();
    		}	
        }
        catch(Exception e)
        {
            // A "noIDCode" message from the server counts as "no cart found"; any other exception
            // shows its message and is also passed to the handler.
            if ("noIDCode".equals(e.getMessage()))
            {
                displayErrorMessageCartTab(res.getString("errorNoCartFound"));
            } 
            else
            {
		        displayErrorMessageCartTab("Unexpected exception " + e.getMessage());
                ExceptionHandler.handle(e);
            }
        }    

    }
    
    /**
     * Records a scanned pack on the run and prints its label right away; an item that was already
     * sterilized and scanned can instead have its labels reprinted after the user confirms.
     */
    private void actionScanPack(ScanEvent event)
    {
        PersistentObject po = getCurrentObject();
        SterilizationRun sr = (SterilizationRun) po;
        boolean reprintLables = false;
        UniqueItemScanInfo uniqueItemScanInfo = null;
        long beginTime = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        boolean isScansLoggingEnabled = ClientDiagnostics.isScansLoggingEnabled();

        if (isScansLoggingEnabled)
           ExceptionHandler.addToLog(ABSUtil._getHeaderForExtralogging(event.getIDCode()));
        
        try
        {
            // Starts from the field's own scan check; each failure below sets it to false.
            boolean scanOkPack = IDCodeFieldPacks.isScanOk(); 
            try
            {   
                if (isScansLoggingEnabled)
                   ExceptionHandler.addToLog("2. BEFORE GET SCAN INFO " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));

                uniqueItemScanInfo = getScanInfo(event.getIDCode());
                
                if (isScansLoggingEnabled)
                   ExceptionHandler.addToLog("3. AFTER GET SCAN INFO " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }
            catch(NoDataFoundException ex)
            {
                displayErrorMessagePacksTab(res.getString("NoIDCodeFound"));                
                scanOkPack = false;           
            }
            catch(Exception ex)
            {
                // For an already scanned item, a Yes answer (result 0) reprints its labels when
                // its ID can be found; reprintLables then keeps the scan from being posted again,
                // and the panel turns green.
                if(ex.getMessage().equals("ItemSterilizedAllreadyScanned"))
                {
                    if (0 == JOptionPane.showConfirmDialog(this, res.getString("msgItemAlreadyScanned"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION))
                    {
                        // -1 marks a failed lookup; labels are reprinted only for a positive ID.
                        long id = -1;
                        try
                        {
                            id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("UNIQUEITEM", "PRIMARYID", "UNIQUEITEM_ID", event.getIDCode());
                        }
                        catch(Exception e)
                        {
                            id = -1;
                        }
                        if(id > 0)
                        {
                            actionReprintLabels(id, event.getIDCode());
                        }
                        reprintLables = true;
                        scanOkPack = true;
                    }
                    else
                    {
                        scanOkPack = false;
                    }                                        
                }
                else
                {
                    displayErrorMessagePacksTab(ex.getMessage());
                    scanOkPack = false;
                }
                
            }
    		// Only a good scan that is not a reprint is posted; the good-scan sound and the green
    		// flash start before the server call, so a later server error adds an error message
    		// after them.
    		if(scanOkPack && !reprintLables)
    		{
    			SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());
    			displaySuccessPacksTab();
                try
                { 
                	ArrayList<PrintQueue> printQueues = new ArrayList<PrintQueue>();
                    if (isScansLoggingEnabled)
                       ExceptionHandler.addToLog("4. BEFORE SCAN PACKS " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
               
                	// scanPacks returns one print queue for this pack, and it is printed at once.
                	printQueues.add(ProxyAppServer.getInstance().getOrsMgr().scanPacks(sr, uniqueItemScanInfo));
                	
                    if (isScansLoggingEnabled)
                    {
                       ExceptionHandler.addToLog("5. AFTER SCAN PACKS " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                       ExceptionHandler.addToLog("6. BEFORE PRINT LABELS DIRECTLY " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                    }

                    ProxyAppServer.getInstance().printLabelDirectly(printQueues);
                    
                    if (isScansLoggingEnabled)
                    {
                      ExceptionHandler.addToLog("7. AFTER PRINT LABELS DIRECTLY " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                     
                      ExceptionHandler.addToLog("8. BEFORE POPULATE PACKS FOR STERILIZATION RUN " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                    }

                    populatePacksTable();

                    if (isScansLoggingEnabled)
                       ExceptionHandler.addToLog("9. AFTER POPULATE PACKS FOR STERILIZATION RUN " + event.getIDCode() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                }
                catch(ServerArchipelException ex)
                {
                    if(ex.getMessage().equals("PackAllreadyScannedOnANotherCart"))
                    {
                        displayErrorMessagePacksTab(res.getString("PackAllreadyScannedOnANotherCart") + " " + ex.getOriginalMessage());
                    }
                    else if(ex.getMessage().equals("PackAllreadyScanned"))
                    {
                        displayErrorMessagePacksTab(res.getString("PackAllreadyScanned"));
                    }
                    else
                    {
                        ExceptionHandler.handle(ex);
                        displayErrorMessagePacksTab(ex.getMessage());        
                    }    			    
                }
                catch(Exception ex)
                {
                    ExceptionHandler.handle(ex);
                    displayErrorMessagePacksTab(ex.getMessage());        
                }

                if (isScansLoggingEnabled)
                {
                   ExceptionHandler.addToLog(ABSUtil._getFooterForExtralogging(event.getIDCode(), beginTime));   
                }
    		}
    		else if(reprintLables) 
    		{
                // A confirmed reprint turns the packs panel green; an unconfirmed or failed scan
                // turns it red.
                scanIDCodeFieldPanelPacks.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);    			    
    		}
    		else
    		{
                scanIDCodeFieldPanelPacks.setBackground(ABSStyleProperties.NEW_RED_COLOR);
    		}
        }
        finally
        {
            this.requestFocus();
        	IDCodeFieldPacks.setText("");
        }    
    }
    
    /**
     * Protected, so a subclass can supply scan information another way; the arguments here are
     * fixed for this form.
     */
    protected UniqueItemScanInfo getScanInfo(String IDCode) throws Exception
    {
        return ProxyAppServer.getInstance().getOrsMgr().getUniqueItemInfoForScanInPack(IDCode, 6, -1L, (byte) 3, false, -1L, -1L, false);
    }


    /**
     * Shows the error in a modal dialog, then flashes the carts panel red for 800 ms while the
     * field is disabled and cleared, and finally restores the field according to fullAccess.
     */
    private void displayErrorMessageCartTab(String message)
    {
        // Computed on the calling thread before the worker starts, so the restore step uses the
        // rights that held at the time of the scan.
        final boolean fullAccess = (((getAccessLevel() == 0) && (getMode() != 3)));
        JOptionPane.showMessageDialog(this,message, res.getString("titleError"),JOptionPane.ERROR_MESSAGE);
        // invokeAndWait cannot be called from the event dispatch thread, so the flash runs on its
        // own thread; its sleep also keeps the interface responsive.
        new Thread()
        {
            public void run()
            {
                try
                {
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
							scanIDCodeFieldPanel.setBackground(ABSStyleProperties.NEW_RED_COLOR);
							IDCodeFieldCarts.setEnabled(false);
							IDCodeFieldCarts.setEditable(false);
							IDCodeFieldCarts.setText(null);
                        }
                    });
                    try
                    {
                        Thread.sleep(800);
                    }
                    catch (InterruptedException e)
                    {
			            ExceptionHandler.handle(e);
                    }
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
				            IDCodeFieldCarts.setEnabled(fullAccess);
				            IDCodeFieldCarts.setEditable(fullAccess);
                            IDCodeFieldCarts.setText(null);
							scanIDCodeFieldPanel.setBackground(backColor);
							IDCodeFieldCarts.requestFocus();
                        }
                    });
                }
                catch (InvocationTargetException e)
                {
                    ExceptionHandler.handle(e);
                } catch (InterruptedException e)
                {
                    ExceptionHandler.handle(e);
                }
            }
        }
        .start();
    }

    /**
     * Same flash as displayErrorMessageCartTab but green and without a dialog, so scanning goes on
     * after 800 ms without a click.
     */
    private void displaySuccessCartTab()
    {
        final boolean fullAccess = (((getAccessLevel() == 0) && (getMode() != 3)));
        new Thread()
        {
            public void run()
            {
                try
                {
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
							scanIDCodeFieldPanel.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
							IDCodeFieldCarts.setEnabled(false);
							IDCodeFieldCarts.setEditable(false);
							IDCodeFieldCarts.setText(null);
                        }
                    });
                    try
                    {
                        Thread.sleep(800);
                    }
                    catch (InterruptedException e)
                    {
			            ExceptionHandler.handle(e);
                    }
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
				            IDCodeFieldCarts.setEnabled(fullAccess);
				            IDCodeFieldCarts.setEditable(fullAccess);
                            IDCodeFieldCarts.setText(null);
							scanIDCodeFieldPanel.setBackground(backColor);
							IDCodeFieldCarts.requestFocus();
                        }
                    });
                }
                catch (InvocationTargetException e)
                {
                    ExceptionHandler.handle(e);
                } catch (InterruptedException e)
                {
                    ExceptionHandler.handle(e);
                }
            }
        }
        .start();
    }
    /**
     * Pack-tab version of displayErrorMessageCartTab: dialog first, then an 800 ms red flash of
     * the packs panel and the pack field, then the field is enabled again according to fullAccess.
     */
    private void displayErrorMessagePacksTab(String message)
    {
        final boolean fullAccess = (((getAccessLevel() == 0) && (getMode() != 3)));
        JOptionPane.showMessageDialog(this,message, res.getString("titleError"),JOptionPane.ERROR_MESSAGE);
        new Thread()
        {
            public void run()
            {
                try
                {
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
							scanIDCodeFieldPanelPacks.setBackground(ABSStyleProperties.NEW_RED_COLOR);
							IDCodeFieldPacks.setEnabled(false);
							IDCodeFieldPacks.setEditable(false);
							IDCodeFieldPacks.setText(null);
                        }
                    });
                    try
                    {
                        Thread.sleep(800);
                    }
                    catch (InterruptedException e)
                    {
			            ExceptionHandler.handle(e);
                    }
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
				            IDCodeFieldPacks.setEnabled(fullAccess);
				            IDCodeFieldPacks.setEditable(fullAccess);
                            IDCodeFieldPacks.setText(null);
							scanIDCodeFieldPanelPacks.setBackground(backColor);
							IDCodeFieldPacks.requestFocus();
                        }
                    });
                }
                catch (InvocationTargetException e)
                {
                    ExceptionHandler.handle(e);
                } catch (InterruptedException e)
                {
                    ExceptionHandler.handle(e);
                }
            }
        }
        .start();
    }
    
    /**
     * Pack-tab version of displaySuccessCartTab: an 800 ms green flash with the pack field
     * disabled, after which it is enabled again and gets focus.
     */
    private void displaySuccessPacksTab()
    {
        final boolean fullAccess = (((getAccessLevel() == 0) && (getMode() != 3)));
        new Thread()
        {
            public void run()
            {
                try
                {
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
							scanIDCodeFieldPanelPacks.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
							IDCodeFieldPacks.setEnabled(false);
							IDCodeFieldPacks.setEditable(false);
							IDCodeFieldPacks.setText(null);
                        }
                    });
                    try
                    {
                        Thread.sleep(800);
                    }
                    catch (InterruptedException e)
                    {
			            ExceptionHandler.handle(e);
                    }
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
				            IDCodeFieldPacks.setEnabled(fullAccess);
				            IDCodeFieldPacks.setEditable(fullAccess);
                            IDCodeFieldPacks.setText(null);
							scanIDCodeFieldPanelPacks.setBackground(backColor);
							IDCodeFieldPacks.requestFocus();
                        }
                    });
                }
                catch (InvocationTargetException e)
                {
                    ExceptionHandler.handle(e);
                } catch (InterruptedException e)
                {
                    ExceptionHandler.handle(e);
                }
            }
        }
        .start();
    }
 
    /**
     * Builds the layout; initialize must run first because every component added below is created
     * there.
     */
    protected void jbInit() 
    {   
		initialize();
        ABSGridBagPanel mainPanel = new ABSGridBagPanel();
        int line = 1;
        ABSGridBagPanel headPanel = new ABSGridBagPanel();     
        // With the clean room module the radios take row 1, line moves to 2 for the header panel
        // and to 3 for the employee; without it the employee is on row 1.
        if(hasCleanRoom)
        {
	        headPanel.addComponent(lblChargeType, line, 1);
	        headPanel.addComponent(rbChargeType.getRBButton(1), line, 2);
	        headPanel.addComponent(rbChargeType.getRBButton(2), line++, 3); 
	        mainPanel.addAnchoredComponent(headPanel, line++, 1, 4, 1, GridBagConstraints.WEST);
        }
        mainPanel.addComponent(lblEmployee, line, 1);
        mainPanel.addFilledComponent(srfEmployee, line++,  2, 3, 1, GridBagConstraints.HORIZONTAL);
        mainPanel.addComponent(lblSterilizer, line, 1);
        mainPanel.addFilledComponent(cmbSterilizer, line++,  2, 3, 1, GridBagConstraints.HORIZONTAL);
        mainPanel.addComponent(lblProcess, line, 1);
        mainPanel.addFilledComponent(cmbProcess, line++,  2, 3, 1, GridBagConstraints.HORIZONTAL);
        mainPanel.addComponent(lblChargeNumber, line, 1);
        mainPanel.addComponent(txtChargeNumber, line, 2);
        mainPanel.addComponent(lblStatus, line, 3);
        mainPanel.addAnchoredComponent(txtStatus, line++, 4, 1, 1, GridBagConstraints.WEST);      
        ABSGridBagPanel tabHistoryPanel = new ABSGridBagPanel();
		JPanel tabHistory = new JPanel(new BorderLayout());  
		tabHistory.add(tabHistoryPanel, BorderLayout.NORTH);
        line = 1;
        tabHistoryPanel.addFilledComponent(lblHistory, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        tabHistoryPanel.addComponent(lblSterilizationDate, line, 1);
        tabHistoryPanel.addComponent(txtSterilizationDate, line++, 2);
        tabHistoryPanel.addComponent(lblConfirmationEmployee, line, 1);
        tabHistoryPanel.addComponent(txtConfirmationEmployee, line++, 2);
        tabHistoryPanel.addComponent(lblApprovalEmployee, line, 1);
        tabHistoryPanel.addComponent(txtApprovalEmployee, line++, 2);        
        tabHistoryPanel.addComponent(lblRejectEmployee, line, 1);
        tabHistoryPanel.addComponent(txtRejectEmployee, line++, 2);
        tabHistoryPanel.addComponent(lblRejectReasonCode, line, 1);
        tabHistoryPanel.addComponent(txtRejectReasonCode, line++, 2);
        tabHistoryPanel.addComponent(lblRecallEmployee, line, 1);
        tabHistoryPanel.addComponent(txtRecallEmployee, line++, 2);
        tabHistoryPanel.addComponent(lblRecallReasonCode, line, 1);
        tabHistoryPanel.addComponent(txtRecallReasonCode, line++, 2);
        tabHistoryPanel.addComponent(lblRecallDate, line, 1);
        tabHistoryPanel.addComponent(txtRecallDate, line++, 2);        
        tabHistoryPanel.addComponent(lblCoolDownStart, line, 1);
        tabHistoryPanel.addComponent(txtCoolDownStart, line++, 2);
        tabHistoryPanel.addComponent(lblCoolDownEnd, line, 1);
        tabHistoryPanel.addComponent(txtCoolDownEnd, line++, 2);
        ABSGridBagPanel cartsPanel = new ABSGridBagPanel();
        ABSGridBagPanel scanCartsPanel = new ABSGridBagPanel();
        scanCartsPanel.addFilledComponent(lblScanCarts, 1, 1, 10, 1, GridBagConstraints.HORIZONTAL);
        scanIDCodeFieldPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        scanIDCodeFieldPanel.add(IDCodeLabelCarts);
        scanIDCodeFieldPanel.add(IDCodeFieldCarts);
        scanCartsPanel.addFilledComponent(scanIDCodeFieldPanel, 2, 1, 4, 1, GridBagConstraints.HORIZONTAL);   
        // Read right after the panel is built, before any flash changes it, so the restore steps
        // go back to the real default colour.
        backColor = scanIDCodeFieldPanel.getBackground();
        cartsPanel.addFilledComponent(cartsTable, 1, 1, 10, 4, GridBagConstraints.BOTH);    
        cartsPanel.addFilledComponent(scanCartsPanel, 6, 1, 10, 1, GridBagConstraints.HORIZONTAL);
        ABSGridBagPanel packsPanel = new ABSGridBagPanel();  
        ABSGridBagPanel scanPacksPanel = new ABSGridBagPanel();
        scanPacksPanel.addFilledComponent(lblScanPacks, 1, 1, 10, 1, GridBagConstraints.HORIZONTAL);
        scanIDCodeFieldPanelPacks = new JPanel(new FlowLayout(FlowLayout.LEFT));
        scanIDCodeFieldPanelPacks.add(IDCodeLabelPacks);
        scanIDCodeFieldPanelPacks.add(IDCodeFieldPacks);
        scanPacksPanel.addFilledComponent(scanIDCodeFieldPanelPacks, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL); 
        scanPacksPanel.addComponent(btnComplete, 2, 4);
        backColorPacks = scanIDCodeFieldPanelPacks.getBackground();
        packsPanel.addFilledComponent(packsTable, 1, 1, 10, 4, GridBagConstraints.BOTH);    
        packsPanel.addFilledComponent(scanPacksPanel, 6, 1, 10, 1, GridBagConstraints.HORIZONTAL);
        tabPanel = new JTabbedPane();
        // The carts tab exists only under the extended flow, so tab indexes move: the packs tab is
        // index 1 with it and index 0 without it.
        if(intExtendedSerializationFlow == 1)
        {
        	tabPanel.addTab(res.getString("titleCarts"), cartsPanel);        
        }
        tabPanel.addTab(res.getString("titlePacks"), packsPanel);     
        tabPanel.addTab(res.getString("titleHistory"), tabHistory);
        this.setLayout(new BorderLayout());
        this.add(mainPanel, BorderLayout.NORTH);
        this.add(tabPanel, BorderLayout.CENTER);
    }
    
    /**
     * The index counts tabs in the order added in jbInit, so its meaning depends on whether the
     * carts tab was added.
     */
    public void setTabIndex(int index)
    {
        tabPanel.setSelectedIndex(index); 
    }

	/**
	 * Builds the same run-ID filter as populateCartsTable and returns null when there is no
	 * current run.
	 */
	public SelectionCriteria getConditions()
	{
		SterilizationRun sr = (SterilizationRun) getCurrentObject();
		SelectionCriteria sc = null;
		if(sr != null)
		{
			sc = new SelectionCriteria(); 
			sc.addCondition("sterilizationRun", 1, Long.valueOf(sr.getID()), 9);
		}
		return sc;
	}
    
    /**
     * Opens the complete-charge dialog for a saved run (ID above 0), disposing any earlier dialog
     * first; the complete button and the pack field are then disabled and the packs table is
     * reloaded.
     */
    public void actionComplete()
    {
        SterilizationRun sr = (SterilizationRun) getCurrentObject();        
        if(chargeCompleteDlg != null)
        {
            chargeCompleteDlg.dispose();
            chargeCompleteDlg = null;
        }
        
        if(sr != null && sr.getID() > 0)
        {
            chargeCompleteDlg = new ChargeCompleteDialog(getParentFrame(), false, true, res.getString("CompleteCharge"), sr.getChargeNumber(), sr.getID());
            chargeCompleteDlg.setVisible(true);
            btnComplete.setEnabled(false);
            IDCodeFieldPacks.setEnabled(false);
            IDCodeFieldPacks.setEditable(false);
            populatePacksTable();
        }
    } 
    
    /**
     * Called when a charge type radio is chosen; in mode 1 radio 1 gets a new time-based charge
     * number, radio 2 gets an empty field, and other modes are left unchanged.
     */
    public void changeChargeType()
    {
        if(hasCleanRoom)
        {
    		Date today = new Date(System.currentTimeMillis());
            DateFormat df2 = new SimpleDateFormat("yyyyMMddHHmmss");
            if(getMode() == 1)
            {
                if(rbChargeType.getSelectedValue() == 1)
                {
					txtChargeNumber.setText(df2.format(today));
                }
                else
                {
                    txtChargeNumber.setText("");
                }
            }
        }
    }
    
	/**
	 * Maps a status text back to its code by comparing it with each resource text in turn; the
	 * first match wins and an unknown text gives 0.
	 */
	private int getStatusByDesc(String desc)
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");
        if(res.getString("ReadyForSterilization").equals(desc))
        {
        	return 0;
        }
        else if(res.getString("Sterilized").equals(desc))
        {
        	return 1;
        }        
        else if(res.getString("Rejected").equals(desc))
        {
        	return 2;
        }                
        else if(res.getString("Recalled").equals(desc))
        {
        	return 3;
        }                        
        else if(res.getString("Approved").equals(desc))
        {
        	return 4;
        }                                
        else if(res.getString("Docked").equals(desc))
        {
        	return 5;
        }           
        else if(res.getString("Completed").equals(desc))
        {
        	return 6;
        }
		return 0;        
	}
	
    /**
     * Wraps the single item ID in a list; the thread's constructor starts the work, so nothing
     * else is needed here.
     */
    private void actionReprintLabels(long idCode, String id)
    {
        ArrayList IDsToReprint = new ArrayList();    
        IDsToReprint.add(idCode);

        try
        {
            new ReprintLabelsThread(IDsToReprint, id);
        } 
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }	
    }
    
	/**
	 * Reprints labels on a worker thread; the constructor runs on the caller's thread and shows
	 * the progress window before the server call begins.
	 */
	private class ReprintLabelsThread extends Thread
	{
	    private ArrayList IDs;
	    private String id;

	    public ReprintLabelsThread(ArrayList IDs, String id) throws RemoteException
	    {
	        this.IDs = IDs;
	        this.id = id;
	        // Replaces the form's progress window; the callback object below is named after this
	        // thread's hash code.
	        JSterilizationRunStatusControl.this.generationProgress = new JGenerationProgress(res.getString("titleReprintLabels"), false, false, true, true, false, 50000L, false);
	        JSterilizationRunStatusControl.this.generationProgress.setVisible(true);
	        CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");
	        JSterilizationRunStatusControl.this.generationProgress.setCallbackObject(callbackObj);
	        // The callback thread feeds the progress window, and this thread then starts the
	        // reprint itself.
	        CallbackThread callbackThread = new CallbackThread(JSterilizationRunStatusControl.this.generationProgress, callbackObj);
	        callbackThread.start();
	        this.start();
	    }

	    public void run()
	    {
	        try
	        {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
                boolean isScansLoggingEnabled = ClientDiagnostics.isScansLoggingEnabled();

                if (isScansLoggingEnabled)
                   ExceptionHandler.addToLog("4. BEFORE REPRINT LABELS " + this.id + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));

                ArrayList<PrintQueue> printQueues = new ArrayList<PrintQueue>();
                // The server builds the print queues while reporting progress through the callback
                // object, and they are printed at once.
                printQueues = ProxyAppServer.getInstance().getOrsMgr().reprintLabels(JSterilizationRunStatusControl.this.generationProgress.getCallbackObject(), IDs);

                ProxyAppServer.getInstance().printLabelDirectly(printQueues);

                if (isScansLoggingEnabled)
                {
                   ExceptionHandler.addToLog("5. AFTER REPRINT LABELS " + this.id + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                }
	        } 
	        catch (ProcessCancelledException e)
	        {
	        } 
	        catch (Exception ex)
	        {
	            JSterilizationRunStatusControl.this.generationProgress.dispose();
	            ExceptionHandler.handleWithDialog(ex, JSterilizationRunStatusControl.this.res.getString("msgCannot_print"));
	        } 
	        catch (Throwable thr)
	        {
	            JSterilizationRunStatusControl.this.generationProgress.dispose();
	            ExceptionHandler.handleWithDialog(thr, JSterilizationRunStatusControl.this.res.getString("msgCannot_print"));
	        }
	    }
	}

    /**
     * After each new selection the treatment type is reloaded from the server by its code and
     * selected again; when the lookup fails the selection falls back to null.
     */
    private class MyCmbSterilizationProcessListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			if(e.getStateChange() == ItemEvent.SELECTED && e.getSource() == cmbProcess)
			{
				TreatmentType treatmentType = null;
				try
				{
					treatmentType = (TreatmentType) ProxyAppServer.getInstance().getHelperMgr().getPersistentObjectByCode(TreatmentType.class, "treatmenttype", "code", "treatmenttype_id", ((TreatmentType) e.getItem()).getCode());
				}
				catch(Exception f)
				{
					ExceptionHandler.handle(f);
				}
				cmbProcess.setSelectedItemWithBGCOlor(treatmentType);
			}
		}	
	}
    
	/**
	 * Confirms completion of one charge; it shows the charge number read-only and sends the
	 * completion for the run ID it holds.
	 */
	class ChargeCompleteDialog extends ABSSelectionDialog
    {          
		private JLabel lblChargeNr;
		private JABSRedisplayField txtChargeNr;		
		private Frame frame;
	    private long sterilizationRunID;
    
	    public ChargeCompleteDialog(Frame f) 
	    {
	        super(f);
	    }

		/**
		 * txtChargeNr is used right after the superclass constructor returns, so
		 * initializeMainPanel must already have run by then.
		 */
		public ChargeCompleteDialog(Frame frame, boolean showImediately, boolean modal, String title, String chargeNumber, long sterilizationRunID)
		{
			super(frame, showImediately, modal, title);		
			txtChargeNr.setText(chargeNumber);		
			this.frame = frame;
            this.sterilizationRunID = sterilizationRunID;
		}

        /**
         * Disposes the dialog only when completeCharge succeeds; a failure is passed to the
         * handler, and true is returned in both cases.
         */
        public boolean actionOk()
		{
            try
            {
                ProxyAppServer.getInstance().getOrsMgr().completeCharge(sterilizationRunID);
                this.dispose();
            }
            catch (Exception e)
            {
		        ExceptionHandler.handle(e);
            } 
			return true;
		}
		
		public void actionCancel()
		{
			super.actionCancel();
		}

		/**
		 * Builds the single row showing the charge number inside the inherited mainPanel.
		 */
		public void initializeMainPanel() throws Exception
		{
			ABSResourceBundle dialogRes = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");

			lblChargeNr = new JLabel(dialogRes.getString("lblChargeNr"));
			txtChargeNr = new JABSRedisplayField();
			txtChargeNr.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

			ABSGridBagPanel panel = new ABSGridBagPanel();
			mainPanel = new ABSGridBagPanel();

			panel.addComponent(lblChargeNr, 2, 1);
			panel.addFilledComponent(txtChargeNr, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
			mainPanel.addComponent(panel, 4, 1);
			this.setLayout(new BorderLayout());
			this.add(mainPanel, BorderLayout.CENTER);
		}
	}
    
	/**
	 * Radio value 1 is the clean-room charge text and value 2 the ORS text; mapScreenToObject
	 * stores value 1 as charge type 1 and any other as 0.
	 */
	public class ChargeTypeRBBtnGroup extends ABSRBBtnGroupModel
	{
		ChargeTypeRBBtnGroup()
		{
			optionValues = new int[2];
			optionText = new String[2];													
			optionValues[0] = 1;
			optionText[0] = res.getString("lblCleanroomChargeType");
			optionValues[1] = 2;
			optionText[1] = res.getString("lblORSChargeType");
		}
	}
	/**
	 * On a stand-alone mobile scanner the scan of the scanner is kept offline: a line
	 * "scanner,ID code,yyyyMMdd,HHmmss" is added to the scanner's file in the offline folder, whose
	 * lines go to the server when the client is connected again.
	 */
	private void actionRunScansOffline(int scanner)
	{
		// The code is read from the cart field itself, and an empty or blank entry writes nothing.
		String idCode = IDCodeFieldCarts.getText();
		if (idCode == null || idCode.trim().length() == 0)
		{
			return;
		}
		java.io.File dir = new java.io.File(obvatia.util.ABSFolders.getInstance().getUserOfflineFolder());
		// The offline folder is created first so that the writer can open its file on first use.
		dir.mkdirs();
		java.util.Date now = new java.util.Date();
		// For example, scanner 5 and the entry " AB12 " scanned at 09:07:03 give "5,AB12,"
		// followed by the 8-digit day and then ",090703".
		String line = scanner + "," + idCode.trim() + "," + new java.text.SimpleDateFormat("yyyyMMdd").format(now) + ","
				+ new java.text.SimpleDateFormat("HHmmss").format(now);
		// Opened in append mode, with one file per scanner constant, so every scan adds one line
		// and earlier lines are kept.
		try (java.io.FileWriter writer = new java.io.FileWriter(new java.io.File(dir, "Offline_" + scanner + ".txt"), true))
		{
			writer.write(line + System.lineSeparator());
		}
		catch (java.io.IOException e)
		{
			// A write failure is only logged; the user gets no message and the scan is lost for
			// offline use.
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
	}
}
