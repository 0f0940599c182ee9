/*
 * Swing form for creating, viewing and editing a TreatmentType, together with its
 * per-business-unit row that holds the register-by-default flag. load, create and store talk to
 * the product and garment managers through ProxyAppServer, while mapObjectToScreen and
 * mapScreenToObject move values between the object and the widgets. jbInit must run
 * initializeModules before initialize, because the cleanroom batches flag decides whether the
 * external checkbox is built at all. Enabled state carries meaning: fields that are disabled when
 * the screen is read back are stored as null, 0, 0.0 or false instead of their shown values.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTimeField;
import obvatia.swing.button.JABSColorChooserButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Keeps one TreatmentType as current object; the value of getMode decides in mapObjectToScreen
 * whether widgets get defaults or the object's values, and which of them can be edited.
 */
public class JTreatmentType extends JABSPresentationObject {

/***********************************************************************************************************************
	 * Attributes
	 **********************************************************************************************************************/

	ABSResourceBundle res;
	/**
	 * JPanel
	 */
	protected JPanel panelMain;
	/**
	 * JLabel: Code
	 */
	protected JLabel lblCode;

	/**
	 * JABSStringTextField: Code
	 */
	protected JABSStringTextField txtCode;
	/**
	 * JLabel: Dummy
	 */
	protected JLabel lblDummy;

	/**
	 * JLabel: Description
	 */
	protected JLabel lblDescription;

	/**
	 * JABSDescriptionField: Description
	 */
	protected JABSDescriptionField txtDescription;

	/**
	 * JLabel
	 */
	protected JLabel lblLegacyCode;

	/**
	 * JABSStringTextField
	 */
	protected JABSStringTextField txtLegacyCode;

	/**
	 * JABSDescriptionsGrid
	 */
	protected JABSDescriptionsGrid descriptionsGrid;

	/**
	 * JABSCheckBox RegisterByDefault
	 */
	protected JABSCheckBox cbRegisterByDefault;

	/**
	 * JLabel: lblColor
	 */
	protected JLabel lblColor;

	/**
	 * JABSStringTextField: Color (Hex Code)
	 */
	protected JABSStringTextField txtColor;

	/**
	 * JABSColorChooserButton: Choose Color
	 */
	protected JABSColorChooserButton btnColorChooser;
	
	/**
	 * JABSCheckBox to determine the Type of the treatment type
	 */
	protected JABSCheckBox cbTreatmentTypeType;
	
	/**
	 * JLabel to display the SortCode
	 */
	protected JLabel lblSortCode;
	
	/**
	 * JABSStringTextField for the SortCode
	 */
	protected JABSStringTextField txtSortCode;
	
	/**
	 * JLabel for the Cool-down time
	 */
	protected JLabel lblCoolDownTime;
	
	/**
	 * JABSTimeField for the Cool-down time
	 */
	protected JABSTimeField spnCoolDownTime;
	
	/**
	 * JLabel for the sterilization Time
	 */
	protected JLabel lblSterilizationTime;
	
	/**
	 * JABSTimeField for the sterilization Time
	 */
	protected JABSTimeField spnSterilizationTime;
	
	/**
	 * JLabel for the sterilization Temperature
	 */
	protected JLabel lblSterilizationTemp;
	
	/**
	 * JABSRealTextField for the sterilization Temperature
	 */
	protected JABSRealTextField spnSterilizationTemp;
	/**
	 * JLabel for the degree-symbol
	 */
	protected JLabel lblDegrees;

	/**
	 * JABSCheckBox for allow resterilization
	 */
	protected JABSCheckBox cbAllowResterilization;
	
	/**
	 * JABSCheckBox to de/activate this treatment type
	 */
	protected JABSCheckBox cbActive;
	
	/**
	 * JABSCheckBox to set a treatment type to 'external'
	 */
	protected JABSCheckBox cbExternal;
	
	/**
	 * JLabel for the scan-option
	 */
	protected JLabel lblTreatmentScan;
	
	/**
	 * JABSCheckBox to determine if a treatment type can be scanned in the TreatmentTypeScanner
	 */
	protected JABSCheckBox cbTreatmentScan;
			
	/**
	 * Dropdown for Characteristic Templates List
	 */
	private CharacteristicsTemplateComboBox cmbCharacteristics;
	
	/**
	 * PresentationObject
	 */
	JABSPresentationObject currPresObj;
	
	/**
	 * Value of the LEGACY_CODE setting read in initialize; mapObjectToScreen acts on 1, 2 and 3
	 * and leaves the legacy field's state untouched for any other value.
	 */
	private int legacyCodeSystemSetting;
    /**
     * Scratch calendar shared by mapScreenToObject and mapObjectToScreen to convert between time
     * fields and minute counts; initialize sets it to 1 January 1900 at midnight and each later
     * use overwrites part of it.
     */
    private Calendar cal;
	
	/**
	 * tells if the cleanroombatches module is present
	 */
	private boolean hasCleanroomBatches;
/***********************************************************************************************************************
	 * Constructor
	 **********************************************************************************************************************/

	public JTreatmentType() {
		super();
		// Starts with a blank TreatmentType as current object until load supplies a stored one.
		setCurrentObject(new TreatmentType());
		// Parent component for the error dialog shown by activeSelected.
		currPresObj = this;
	}

/***********************************************************************************************************************
	 * Implemented abstract Methods
	 **********************************************************************************************************************/

	public void create() throws Exception {
		// genericCreate returns the new ID, which must be set on the object before
		// storeTreatmentTypePerBU runs, since that method looks up and links the per-business-unit
		// row by this ID.
		PersistentObject po = this.getCurrentObject();
		po.setID(ProxyAppServer.getInstance().getProductMgr()
				.genericCreate(po));
		storeTreatmentTypePerBU((TreatmentType) po);
	}

	public PersistentObject load(long id) throws Exception {
		PersistentObject po = ProxyAppServer.getInstance().getProductMgr()
				.genericLoad(id, TreatmentType.class);
		// The flag lives on the per-business-unit row, not in the loaded TreatmentType, so it is
		// copied over here; with no row it becomes false.
		TreatmentTypePerBU ttbu = getTreatmentTypePerBU(id);
		((TreatmentType) po).setRegisterByDefault(ttbu != null && ttbu.isRegisterByDefault());
		return po;
	}

	/** The treatment scan's row of the treatment type for the current business unit, or null. */
	private TreatmentTypePerBU getTreatmentTypePerBU(long treatmentTypeID) throws Exception {
		// Queries with the ID as a string and Boolean.FALSE as second argument; only the first
		// returned row is used, and a null or empty list means the type has no row.
		ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr()
				.getAllTreatmentsAndCharacteristicsForTreatmentScan(String.valueOf(treatmentTypeID), Boolean.FALSE);
		return rows == null || rows.isEmpty() ? null : (TreatmentTypePerBU) rows.get(0);
	}

	/**
	 * A treatment type of the treatment scan (with characteristics) serves the current business
	 * unit: its row there is made or keeps register by default as the screen has it.
	 */
	private void storeTreatmentTypePerBU(TreatmentType tt) throws Exception {
		// Without a characteristics template nothing is written: no row is created, and an
		// existing row is left as it is with its old flag.
		if (tt.getCharacteristicsTemplate() == null)
			return;
		TreatmentTypePerBU ttbu = getTreatmentTypePerBU(tt.getID());
		// No row yet: a new one is created that points to a TreatmentType carrying only the ID,
		// for the current business unit.
		if (ttbu == null) {
			ttbu = new TreatmentTypePerBU();
			ttbu.setTreatmentType(new TreatmentType(tt.getID()));
			ttbu.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
			ttbu.setRegisterByDefault(tt.isRegisterByDefault());
			ProxyAppServer.getInstance().getProductMgr().genericCreate(ttbu);
			return;
		}
		// Existing row: it is set to the current business unit and given the screen's flag before
		// the update.
		ttbu.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
		ttbu.setRegisterByDefault(tt.isRegisterByDefault());
		ProxyAppServer.getInstance().getProductMgr().genericUpdate(ttbu);
	}

	public void remove() throws Exception {
	}

	public void store() throws Exception {
		// Updates the type first, then the per-business-unit row; the second step reads the
		// characteristics template that mapScreenToObject put on the object.
		ProxyAppServer.getInstance().getProductMgr()
				.genericUpdate(this.getCurrentObject());
		storeTreatmentTypePerBU((TreatmentType) this.getCurrentObject());
	}

	protected void mapScreenToObject(PersistentObject po) {
		TreatmentType tt = (TreatmentType)po;
		tt.setCode(txtCode.getText());
		tt.setLegacyCode(txtLegacyCode.getText());
		// The grid's descriptions replace all of them, then the current-language description from
		// the text field is added on top.
		tt.setAllDescriptions(descriptionsGrid.getAllDescriptions());
		tt.addDescription(txtDescription
				.getDescriptionObject());
		tt.setActive(cbActive.isSelected());
		// cbExternal exists only when the cleanroom batches module is present, so without it the
		// object's external flag is not touched.
		if (hasCleanroomBatches) {
			tt.setExternal(cbExternal.isSelected());	
		}
		// Selected becomes 1, otherwise 0; mapObjectToScreen reads back 1 as selected.
		tt.setTreatmenttypetype(cbTreatmentTypeType.isSelected() ? 1 : 0);
		// A disabled sort code field, which means the type checkbox is off, stores null instead of
		// its text.
		tt.setSortcode(txtSortCode.isEnabled() ? txtSortCode.getText() : null);
// use the (dirty) conversion from Time to Integer for persisting
		if (spnCoolDownTime.isEnabled()) {
			// The date part is ignored: a field showing 01:30 gives HOUR_OF_DAY 1 and MINUTE 30,
			// stored as 1*60+30 = 90 minutes.
			cal.setTime(spnCoolDownTime.getTime());
			tt.setCooldowntime(cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE));
		} else {
			// Disabled because the type checkbox is off, so 0 is stored whatever the field shows.
			tt.setCooldowntime(0);
		}
		if (spnSterilizationTime.isEnabled()) {
			// Same conversion for the sterilization time; 00:45 is stored as 45.
			cal.setTime(spnSterilizationTime.getTime());
			tt.setSterilizationtime(cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE));
		} else {
			tt.setSterilizationtime(0);
		}
		// Temperature and resterilization follow the same rule: disabled means 0.0 and false.
		tt.setSterilizationtemperature(spnSterilizationTemp.isEnabled() ? spnSterilizationTemp.getValue() : 0.0);
		tt.setAllowresterilization(cbAllowResterilization.isEnabled() ? cbAllowResterilization.isSelected() : false);
		// Read whether enabled or not; it only reaches the per-business-unit row when a
		// characteristics template is selected, as storeTreatmentTypePerBU requires.
		tt.setRegisterByDefault(cbRegisterByDefault.isSelected());
		// Null when no template is selected, which keeps the type off the treatment scan and makes
		// storeTreatmentTypePerBU skip the row.
		tt.setCharacteristicsTemplate((CharacteristicsTemplate) cmbCharacteristics
				.getSelectedItem());
		// The color is stored as the chooser's hexadecimal string, not as txtColor's text.
		tt.setColor(btnColorChooser.getHexadecimalColor());
	}

	private void setLegacyState(boolean visible, boolean enabled,
			boolean editable) {
		lblLegacyCode.setVisible(visible);
		txtLegacyCode.setVisible(visible);
		txtLegacyCode.setEnabled(enabled);
		txtLegacyCode.setEditable(editable);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		TreatmentType tt = (TreatmentType)po;

		// tt Code
		txtCode.setText(tt.getCode());
		// In mode 4 the code field is emptied, so a code has to be entered while the other values
		// still come from the object.
		if (getMode() == 4) {
			txtCode.clearField();
		}

		// LegacyCode
		txtLegacyCode.setText(tt.getLegacyCode());
		// Settings other than 1, 2 and 3 leave the legacy field's visibility and editability as
		// they were.
		if (this.legacyCodeSystemSetting == 1) {
			// Legacy code must not be displayed because its system is not on
			setLegacyState(false, false, false);
		} else if (this.legacyCodeSystemSetting == 2) {
			// Legacy code must be edited by the system
			setLegacyState(true, false, false);
		} else if (this.legacyCodeSystemSetting == 3) {
			// Legacy code must be entered by the user
			setLegacyState(true, true, true);
		}

		// Color
		if (tt.getColor() != null && !tt.getColor().equals("")) {
			// A null or empty color falls back to the panel background, so the swatch looks blank.
			btnColorChooser.setHexadecimalColor(tt.getColor());
		} else {
			btnColorChooser.setColor(getBackground());
		}
		// txtColor only shows the color as its background and cannot be typed into; the
		// change-color listener keeps it in step afterwards.
		txtColor.setBackground(btnColorChooser.getColor());
		txtColor.setEditable(false);
		// if the user doesn't have the correct rights to change anything, the
		// color button must be disabled
        if (getAccessLevel() == 1) {
            btnColorChooser.setEnabled(false);
        }

		// Description
		txtDescription.setDescriptionObject(tt
				.getDescription(ABSSettings.getCurrentLanguage()));
		
		//CharacteristicsTemplate
		cmbCharacteristics.setSelectedItem(tt.getCharacteristicsTemplate());

        // Modes 1 and 6 show defaults instead of the object's values: active, not external, type
        // and scan unticked, both times 00:00 and temperature 0.0.
        if (getMode() == 1 || getMode() == 6) {
        	cbActive.setSelected(true);
        	if (hasCleanroomBatches) {
        		cbExternal.setSelected(false);
        	}
        	cbTreatmentTypeType.setSelected(false);
        	cbTreatmentTypeType.setEnabled(true);
        	txtSortCode.setText("");
        	// Resets the shared calendar to midnight so both time fields start at 00:00.
        	cal.set(1900,0,1,0,0,0);
        	spnCoolDownTime.setTime(new java.sql.Time(cal.getTime().getTime()));
        	spnSterilizationTime.setTime(new java.sql.Time(cal.getTime().getTime()));
        	spnSterilizationTemp.setValue(0.0);
        	cbAllowResterilization.setSelected(false);
			cmbCharacteristics.setSelectedItem(null);
			cbTreatmentScan.setSelected(false);
        	cbTreatmentScan.setEnabled(true);
	    	// The template list stays disabled until the scan checkbox is ticked, and register by
	    	// default stays off and disabled with it.
	    	cmbCharacteristics.setEnabled(false);
	    	cbRegisterByDefault.setSelected(false);
	    	cbRegisterByDefault.setEnabled(false);
        } else if (getMode() == 2 || getMode() == 4) {
        	// Modes 2 and 4 show the object's values, and the type checkbox is locked in both
        	// modes.
        	cbActive.setSelected(tt.isActive());
        	if (hasCleanroomBatches) {
        		cbExternal.setSelected(tt.isExternal());
        	}
        	cbTreatmentTypeType.setSelected(tt.getTreatmenttypetype()==1);
        	cbTreatmentTypeType.setEnabled(false);
        	txtSortCode.setText(tt.getSortcode() != null ? tt.getSortcode() : "");
			// Minutes go back as hours and minutes: 90 becomes HOUR_OF_DAY 1 and MINUTE 30, shown
			// as 01:30; the field holds hours and minutes only, so counts from 0 to 1439 come back
			// unchanged.
			cal.set(Calendar.HOUR_OF_DAY, tt.getCooldowntime()/60);
			cal.set(Calendar.MINUTE, tt.getCooldowntime()%60);
        	spnCoolDownTime.setTime(new java.sql.Time(cal.getTime().getTime()));
			cal.set(Calendar.HOUR_OF_DAY, tt.getSterilizationtime()/60);
			cal.set(Calendar.MINUTE, tt.getSterilizationtime()%60);
        	spnSterilizationTime.setTime(new java.sql.Time(cal.getTime().getTime()));
        	spnSterilizationTemp.setValue(tt.getSterilizationtemperature());
        	cbAllowResterilization.setSelected(tt.isAllowresterilization());
			cbTreatmentScan.setSelected(tt.getCharacteristicsTemplate()!=null);
			// Mode 2 keeps scan checkbox and template list read-only; mode 4 lets them be changed.
			cbTreatmentScan.setEnabled(getMode() != 2);
			cmbCharacteristics.setEnabled(getMode() != 2);
			cbRegisterByDefault.setSelected(tt.isRegisterByDefault());
	    	// Register by default is editable only while the type is on the treatment scan.
	    	cbRegisterByDefault.setEnabled(cbTreatmentScan.isSelected()); 	
		}
        // Runs for every mode so the enabled state of sort code, times, temperature and
        // resterilization matches the type checkbox, which mapScreenToObject depends on; modes
        // other than 1, 2, 4 and 6 skip both branches above and keep what the widgets last held.
        treatmentTypeTypeSelected();
        ArrayList foreignDesc = tt
				.getForeignDescriptions(ABSSettings.getCurrentLanguage());
		// The grid gets the descriptions in other languages; the current language went to
		// txtDescription above.
		descriptionsGrid.setAllDescriptions(foreignDesc);
	}

	public JComponent getFocusedComponent(int mode) {
		// The same component for every mode.
		return txtCode;
	}

    private void activeSelected() {
    	// Only unchecking matters; with no current object or an unsaved one (ID -1) there is
    	// nothing on the server to check.
    	if(cbActive.isSelected() || this.getCurrentObject()==null || this.getCurrentObject().getID()==-1){  
    		return;
    	}
    	else{
    		try {
    			// A type still connected to a business unit may not be deactivated: the user gets
    			// an error and the box is ticked again.
    			boolean isConnected = ProxyAppServer.getInstance().getProductMgr()
    				.isTreatmentTypeConnectedToBU(this.getCurrentObject().getID());
    			if (!isConnected) {
    				return;
				}
    			JOptionPane.showMessageDialog(currPresObj,
    					res.getString("msgChangeActive"),
    					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				cbActive.setSelected(true);
    		} catch (Exception e) {
    			// If the check fails the error is handled and the box stays unticked.
    			ExceptionHandler.handle(e);
    		}
    	}
	}
    
    /**
     * Called by the type checkbox and at the end of mapObjectToScreen; disabling these fields
     * makes mapScreenToObject store null, 0, 0, 0.0 and false for them.
     */
    private void treatmentTypeTypeSelected() {

    	if (cbTreatmentTypeType.isSelected()) {
    		txtSortCode.setEnabled(true);
        	spnCoolDownTime.setEnabled(true);
        	spnSterilizationTime.setEnabled(true);
        	spnSterilizationTemp.setEnabled(true);
        	cbAllowResterilization.setEnabled(true);
    	} else {
    		txtSortCode.setEnabled(false);
        	spnCoolDownTime.setEnabled(false);
        	spnSterilizationTime.setEnabled(false);
			spnSterilizationTemp.setEnabled(false);
        	cbAllowResterilization.setEnabled(false);
    	}
    }
    
    private void treatmentScanSelected() {

    	cmbCharacteristics.setEnabled(cbTreatmentScan.isSelected());
    	
		if (cbTreatmentScan.isSelected()) {
			// With exactly one template in the list it is selected at once; with more, the choice
			// is left to the user.
			if (cmbCharacteristics.getModel().getSize() == 1) {
				cmbCharacteristics.setSelectedItem(cmbCharacteristics.getModel().getElementAt(0));
			}
		} else {
			// Unticking clears the template, so storeTreatmentTypePerBU will skip the
			// per-business-unit row, and register by default is reset to false below.
			cmbCharacteristics.setSelectedItem(null);
		}
		cbRegisterByDefault.setEnabled(cbTreatmentScan.isSelected());
		if (!cbTreatmentScan.isSelected()) {
    		cbRegisterByDefault.setSelected(false);
		}
    }
    
	protected void initialize(){
		// Must run after initializeModules, because hasCleanroomBatches decides further down
		// whether cbExternal is created.
		res = ABSResourceBundle.getBundle("TreatmentType_Res");
		this.legacyCodeSystemSetting = ProxyAppServer.getInstance()
				.getIntegerSettingValue("LEGACY_CODE");
			
		// txtCode
		lblCode = new JLabel();
		lblCode.setText(res.getString("lblCode_Text"));
		txtCode = new JABSStringTextField();
		txtCode.setNotNull(true);
		txtCode.setNoOfChars(10);
		txtCode.setUppercase(true);
		txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCode.setLabelFor(txtCode);

		// dummy
		lblDummy = new JLabel();

		// lblDescription
		lblDescription = new JLabel();
		lblDescription.setText(res.getString("lblDescription_Text"));

		// txtDescription
		txtDescription = new JABSDescriptionField();
		txtDescription.setNoOfChars(30);
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDescription.setLabelFor(txtDescription);

		// LegacyCode
		lblLegacyCode = new JLabel();
		lblLegacyCode.setText(res.getString("lblLegacyCode_Text"));
		txtLegacyCode = new JABSStringTextField();
		txtLegacyCode.setNotNull(false);
		txtLegacyCode.setNoOfChars(10);
		txtLegacyCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblLegacyCode.setLabelFor(txtLegacyCode);	
		
		// Register by default
		cbRegisterByDefault = new JABSCheckBox();
		cbRegisterByDefault.setText(res.getString("cbRegisterByDefault_Text"));

		// Color
		// lblColor
		lblColor = new JLabel();
		lblColor.setText(res.getString("lblColor_Text"));
		// txtColor
		txtColor = new JABSStringTextField();
		txtColor.setNoOfChars(6);
		txtColor.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtColor.setText("");
		lblColor.setLabelFor(txtColor);
		//Color chooser button
		btnColorChooser = new JABSColorChooserButton(false, this );
		btnColorChooser.setPreferredSize(ABSGridBagPanel.DIMENSION_30);
		// Keeps the read-only txtColor's background equal to the chosen color whenever it changes.
		btnColorChooser
				.addChangeColorListener(new obvatia.event.ChangeColorListener() {
					public void changeColorPerformed(obvatia.event.ChangeColorEvent event) {
						txtColor
								.setBackground(((JABSColorChooserButton)event.getSource())
										.getColor());
					}
				});
		
		// Treatment type type
		cbTreatmentTypeType = new JABSCheckBox();
		cbTreatmentTypeType.setText(res.getString("cbTreatmentType_Type"));
		// The ORS fields are enabled or disabled as soon as the user ticks or unticks the type
		// box.
		cbTreatmentTypeType.addActionListener((ev) -> treatmentTypeTypeSelected());
		
		// Sort code
		lblSortCode = new JLabel();
		lblSortCode.setText(res.getString("lblSortCode"));
		txtSortCode = new JABSStringTextField();
		txtSortCode.setNoOfChars(4);
		txtSortCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtSortCode.setText("");
		lblSortCode.setLabelFor(txtSortCode);

		// Cooldown time
	    cal = Calendar.getInstance();
	    cal.set(1900,0,1,0,0,0);
	    lblCoolDownTime = new JLabel();
	    lblCoolDownTime.setText(res.getString("lblCoolDownTime"));
        spnCoolDownTime = new JABSTimeField();
        spnCoolDownTime.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        spnCoolDownTime.setFormat("HH:mm");
        spnCoolDownTime.setStepHour(0);
        spnCoolDownTime.setStepMinute(1);
        spnCoolDownTime.setTime(new java.sql.Time(cal.getTime().getTime()));
        lblCoolDownTime.setLabelFor(spnCoolDownTime);
        
		// Sterilization time
        lblSterilizationTime = new JLabel();
        lblSterilizationTime.setText(res.getString("lblSterilizationTime"));
        spnSterilizationTime = new JABSTimeField();
        spnSterilizationTime.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        spnSterilizationTime.setFormat("HH:mm");
        spnSterilizationTime.setStepHour(0);
        spnSterilizationTime.setStepMinute(1);
        spnSterilizationTime.setTime(new java.sql.Time(cal.getTime().getTime()));
        lblSterilizationTime.setLabelFor(spnSterilizationTime);
        
        // sterilizationTemperature
        lblSterilizationTemp = new JLabel();
        lblSterilizationTemp.setText(res.getString("lblSterilizationTemp"));
        spnSterilizationTemp = new JABSRealTextField(6,2);
        spnSterilizationTemp.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblSterilizationTemp.setLabelFor(spnSterilizationTemp);
        lblDegrees = new JLabel();
        lblDegrees.setText(res.getString("lblDegrees"));
        
        // allow resterilization
        cbAllowResterilization = new JABSCheckBox();
        cbAllowResterilization.setText(res.getString("cbAllowResterilization"));
		
		// Active
		cbActive = new JABSCheckBox();
		cbActive.setText(res.getString("cbActive_Text"));
		cbActive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				activeSelected();
			}
		});
		
		// Without the module cbExternal stays null; each other use checks the same flag before
		// touching it.
		if (hasCleanroomBatches) {
			cbExternal = new JABSCheckBox();
			cbExternal.setText(res.getString("cbExternal"));		
		}
		
		lblTreatmentScan = new JLabel();
		lblTreatmentScan.setText(res.getString("lblTreatmentScan_Text"));
		lblTreatmentScan.setLabelFor(txtLegacyCode);

		cbTreatmentScan = new JABSCheckBox();
		cbTreatmentScan.setText(res.getString("cbTreatmentScan_Text"));
		cbTreatmentScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				treatmentScanSelected();
			}
		});
		
		// The template list is created empty and then refreshed; mapObjectToScreen later selects
		// the object's template in it.
		cmbCharacteristics = CharacteristicsTemplateComboBox
				.createComboBoxForEmptyModel();
		cmbCharacteristics.refreshOnlyActiveAndNoFlexFields();
        
		//description grid 
		descriptionsGrid = new JABSDescriptionsGrid();
	
	}

	protected void jbInit(){
		// Order matters: module flag first, then the components, then the layout that uses them.
		initializeModules();
		initialize();
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		// idx is the grid row, raised with ++idx for each new row, so optional rows leave no gaps.
		int idx = 1;
		gridBagPanel.addComponent(this.lblCode, idx, 1);
		gridBagPanel.addComponent(this.txtCode, idx, 2);
		gridBagPanel.addComponent(lblLegacyCode, idx, 3);
		gridBagPanel.addFilledComponent(this.txtLegacyCode, idx, 4, 1, 1,
				2);
		gridBagPanel.addComponent(this.lblDescription, ++idx, 1);
		gridBagPanel.addFilledComponent(this.txtDescription, idx, 2, 3, 1,
				2);
		gridBagPanel.addComponent(cbActive, ++idx, 2);
		if (hasCleanroomBatches) {
			gridBagPanel.addComponent(cbExternal, idx, 3);
		}
		gridBagPanel.addComponent(this.lblTreatmentScan, ++idx, 1);
		gridBagPanel.addComponent(this.cbTreatmentScan, idx, 2);
		gridBagPanel.addFilledComponent(this.cmbCharacteristics, idx, 3, 2, 1,
				2);
		gridBagPanel.addComponent(cbRegisterByDefault, ++idx, 3);
		gridBagPanel.addComponent(this.lblColor, ++idx, 1);
		gridBagPanel.addComponent(this.txtColor, idx, 2, 1, 1);
		gridBagPanel.addComponent(this.btnColorChooser, idx, 3, 1, 1);
		
		// Both module checks use the plant of the current business unit; a failed check is handled
		// and counts as absent.
		boolean hasORS = false;
		try {
			hasORS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
		}
		catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		// This local flag hides the field of the same name and is looked up again for the layout.
		boolean hasCleanroomBatches = false;
		try {
			hasCleanroomBatches = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
		}
		catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		// The type, sort code, time, temperature and resterilization rows appear only with ORS or
		// cleanroom batches; without them the widgets still exist but stay unticked or disabled,
		// so their defaults are stored.
		if (hasORS || hasCleanroomBatches) {
			gridBagPanel.addComponent(this.cbTreatmentTypeType, ++idx, 2);
			gridBagPanel.addComponent(this.lblSortCode, ++idx, 2, 1, 1);
			gridBagPanel.addComponent(this.txtSortCode, idx, 3, 1, 1);
			gridBagPanel.addComponent(this.lblCoolDownTime, ++idx, 2, 1, 1);
			gridBagPanel.addComponent(this.spnCoolDownTime, idx, 3, 1, 1);
			gridBagPanel.addComponent(this.lblSterilizationTime, ++idx, 2, 1, 1);
			gridBagPanel.addComponent(this.spnSterilizationTime, idx, 3, 1, 1);
			gridBagPanel.addComponent(this.lblSterilizationTemp, ++idx, 2, 1, 1);
			gridBagPanel.addComponent(this.spnSterilizationTemp, idx, 3, 1, 1);
			gridBagPanel.addComponent(this.lblDegrees, idx, 4, 1, 1);
			gridBagPanel.addComponent(this.cbAllowResterilization, ++idx, 2, 1, 1);
		}
		
		// Other-language descriptions can be edited only when more than one language is
		// configured.
		if (ABSSettings.getAllConfiguredLanguages().size() > 1) {
			gridBagPanel.addFilledComponent(this.descriptionsGrid, ++idx, 1, 4, 7, 1);
		}
		setLayout(new java.awt.BorderLayout());
        add(gridBagPanel, java.awt.BorderLayout.CENTER);
			
	}
	
	/**
	 * Sets hasCleanroomBatches from the current plant; a failure is only logged and leaves it
	 * false.
	 */
	private void initializeModules() {
		hasCleanroomBatches = false;
		try {
			hasCleanroomBatches = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
	}
}
