package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.TreatmentTypeComboBox;
import obvatia.forms.scan.OutScanForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSScrollableToolBar;
import obvatia.swing.JABSTimeField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

public class SterilizationRunEntryCleanroomBatchDialog extends ABSSimpleDialog {

	private ABSResourceBundle res;
	
	// Toolbar buttons
	protected JABSButton btnSaveAndExit;
	private JABSButton btnNew;
	
	// Components onscreen
	private JABSFaddingLabel titleLabel;
	private JLabel lblSteriliser;
	private SterilizerComboBox cmbSterilizer;
	private JLabel lblUser;
	private JABSEmployeeSearchField srfEmployee;
	private JLabel lblProgram;
	private TreatmentTypeComboBox cmbTreatmentType;
	private JLabel lblChargeNumber;
	private JLabel lblValueChargeNumber;
	private JABSNumberTextField txtChargeNumber;
	private JLabel lblStartTime;
	private JABSTimeField tfStartTime;
	private JLabel lblEndTime;
	private JABSTimeField tfEndTime;
	private JLabel lblDuration;
	private JABSTimeField tfDuration;
	private JLabel lblExpirationDate;
	private JABSDateField dfExpirationDate;
	private JLabel lblF0;
	private JABSRealTextField txtF0;
	
	// Members
	private Employee systemUserEmployee;
	private DTOCleanroomBatchDetails cleanroomBatchDetailsDto;
	protected long cleanroomBatchID;
	protected boolean addOperation;
	
	// Settings
	private boolean redisplaySterilizationForCurrentProduct;
	private float sterilizationF0LowerLimit;
	private float sterilizationF0UpperLimit;
	
	// Out scan form that receives the charge info when this dialog is used from an out scan.
	private OutScanForm outscanform;
	
	// Flag set if no charge info was passed to the out scan form
	private boolean cancelled;
	
	// Flag set if the dialog has been closed
	private boolean destroyed;
	
	/**
	 * Dialog that is opened to do sterilization tasks.
	 * @param cleanroomBatchID id of the cleanroom batch being edited for sterilization
	 * @param cleanroomBatchDetailsDto containing info relating to the item to be sterilized.
	 * @param redisplaySterilizationForCurrentProduct if set, an existing run is shown read-only
	 */
	public SterilizationRunEntryCleanroomBatchDialog(long cleanroomBatchID, DTOCleanroomBatchDetails cleanroomBatchDetailsDto, boolean redisplaySterilizationForCurrentProduct) {
		
		this.cleanroomBatchID = cleanroomBatchID;
		this.cleanroomBatchDetailsDto = cleanroomBatchDetailsDto;
		this.redisplaySterilizationForCurrentProduct = redisplaySterilizationForCurrentProduct;
		cancelled = false;
		destroyed = false;
		
		try {
			// jbInit must run first, because the settings and mapObjectToScreen use the components
			// and toolbar buttons it creates; any failure is handled and the dialog is still
			// packed and shown.
			jbInit();
			loadSystemSettings();
			setAlwaysOnTop(true);
			SterilizationRun sterilizationRun = getSterilizationRun(cleanroomBatchID);
			mapObjectToScreen(sterilizationRun);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// Toolkit exclusion keeps this dialog usable while other modal dialogs of the application
		// are open.
		setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
		
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Get sterilisation run details to display on screen.
	 * @param cleanroomBatchID
	 * @return sterilizationRun
	 */
	private SterilizationRun getSterilizationRun(long cleanroomBatchID) {
		try {
			return ProxyAppServer.getInstance().getOrsMgr().findSterilizationRunForCleanroomBatchOrItem(cleanroomBatchID, cleanroomBatchDetailsDto, redisplaySterilizationForCurrentProduct);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		return null;
	}

	@Override
	protected JABSScrollableToolBar buildToolBar() {
		res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");
		ArrayList<JABSButton> listToolBar = new ArrayList<>();
		
		btnSaveAndExit = new JABSButton(true);
		btnSaveAndExit.setText(res.getString("btnSaveAndExit")); 
		btnSaveAndExit.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Yes.gif")); 
		btnSaveAndExit.addActionListener( ev -> actionSaveAndExit() );
		listToolBar.add(btnSaveAndExit);
		
		btnNew = new JABSButton(true);
		btnNew.setText(res.getString("btnNew")); 
		btnNew.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Add.gif")); 
		btnNew.addActionListener( ev -> actionNew() );
		listToolBar.add(btnNew);
		
		return new JABSScrollableToolBar(listToolBar);
	}

	@Override
	public void jbInit() throws Exception {
		super.jbInit();
		res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");
		setTitleDialog(res.getString("titleSterilizationRunEntry")); 
		
		titleLabel = new JABSFaddingLabel();
		titleLabel.setText(res.getString("titleSterilizationLog"));
		
		lblSteriliser = new JLabel(res.getString("lblSteriliser"));
		cmbSterilizer = SterilizerComboBox.createComboBox();
		cmbSterilizer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbSterilizer.setNotNull(true);

		lblUser = new JLabel(res.getString("lblUser"));
		srfEmployee = new JABSEmployeeSearchField("") {
			@Override
			protected void searchRequested() {
				super.searchRequested();
			}
		};
		srfEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfEmployee.setNotNull(true);
		
		lblProgram = new JLabel(res.getString("lblProgram"));
		cmbTreatmentType = TreatmentTypeComboBox.createComboBox();
		cmbTreatmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbTreatmentType.setNotNull(true);
		
		lblChargeNumber = new JLabel(res.getString("lblChargeNumber"));
		lblValueChargeNumber = new JLabel("00000");
		txtChargeNumber = new JABSNumberTextField();
		txtChargeNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtChargeNumber.setNotNull(true);
		
		lblStartTime = new JLabel(res.getString("lblStartTime"));
		tfStartTime = new JABSTimeField();
		tfStartTime.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		tfStartTime.setFormat("HH:mm");
		tfStartTime.setNotNull(true);
		tfStartTime.setStepMinute(1);
		
		lblEndTime = new JLabel(res.getString("lblEndTime"));
		tfEndTime = new JABSTimeField();
		tfEndTime.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		tfEndTime.setFormat("HH:mm");
		tfEndTime.setNotNull(true);
		tfEndTime.setStepMinute(1);
		
		lblDuration = new JLabel(res.getString("lblDuration"));
		tfDuration = new JABSTimeField();
		tfDuration.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		tfDuration.setFormat("HH:mm");
		
		lblExpirationDate = new JLabel(res.getString("lblExpirationDate"));
		dfExpirationDate = new JABSDateField();
		
		lblF0 = new JLabel(res.getString("lblF0"));
		txtF0 = new JABSRealTextField() {
			@Override
			protected void handleFocusLostEvent() {
				super.handleFocusLostEvent();
				// Leaving the F0 field outside the configured limits asks for confirmation.
				// Answering no returns focus to the field; answering yes only allows leaving it,
				// since validateFields still rejects the value on save.
				if (sterilizationF0LowerLimit > txtF0.getValue() || sterilizationF0UpperLimit < txtF0.getValue()) {
					String text = MessageFormat.format(res.getString("msgLowerUpperLimitF0"), sterilizationF0LowerLimit, sterilizationF0UpperLimit);
					int resp = JOptionPane.showConfirmDialog(SterilizationRunEntryCleanroomBatchDialog.this, text, res.getString("titleWarningConfirmSave"), JOptionPane.YES_NO_OPTION);
					if (resp != JOptionPane.YES_OPTION) {
						txtF0.requestFocus();
						return;
					}
				}			
			}
		};
		
		int index = 1;
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		gridBagPanel.setBorder(new EmptyBorder(10,10,10,10));

		// Add components to the screen.
		gridBagPanel.addFilledComponent(titleLabel, index++, 1, 5, 1, 2);
		gridBagPanel.addComponent(lblSteriliser, index, 1);
	    gridBagPanel.addFilledComponent(cmbSterilizer, index++, 2, 3, 1, 2);
	    gridBagPanel.addComponent(lblUser, index, 1);
	    gridBagPanel.addFilledComponent(srfEmployee, index++, 2, 3, 1, 2);
	    gridBagPanel.addComponent(lblProgram, index, 1);
	    gridBagPanel.addFilledComponent(cmbTreatmentType, index++, 2, 3, 1, 2);
		gridBagPanel.addComponent(lblChargeNumber, index, 1);
	    gridBagPanel.addComponent(lblValueChargeNumber, index, 2);
	    gridBagPanel.addFilledComponent(txtChargeNumber, index++, 3, 2, 1, 2);
	    gridBagPanel.addComponent(lblStartTime, index, 1);
	    gridBagPanel.addComponent(tfStartTime, index, 2);
	    gridBagPanel.addComponent(lblEndTime, index, 3);
	    gridBagPanel.addComponent(tfEndTime, index++, 4);
	    gridBagPanel.addComponent(lblDuration, index, 1);
	    gridBagPanel.addComponent(tfDuration, index++, 2);
	    gridBagPanel.addComponent(lblExpirationDate, index, 1);
	    gridBagPanel.addComponent(dfExpirationDate, index++, 2, 2, 1);
	    gridBagPanel.addComponent(lblF0, index, 1);
	    gridBagPanel.addFilledComponent(txtF0, index++, 2, 2, 1, 2);
	    
		add(gridBagPanel, BorderLayout.CENTER);
		
		addEvents();
		populateFields();
	}

	/**
	 * Set up fields for default system settings.
	 */
	protected void loadSystemSettings() {
		try {
			systemUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			sterilizationF0LowerLimit = ProxyAppServer.getInstance().getFloatSettingValue("STERILIZATIONF0LOWERLIMIT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} 
		try {
			sterilizationF0UpperLimit = ProxyAppServer.getInstance().getFloatSettingValue("STERILIZATIONF0UPPERLIMIT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

	}

	/**
	 * Take the database object and display on screen.
	 * @param sterilizationRun
	 */
	protected void mapObjectToScreen(SterilizationRun sterilizationRun) {

		// A null run covers both no existing run and a failed lookup, since getSterilizationRun
		// returns null after handling the server exception; both open the dialog in add mode.
		if (sterilizationRun == null) {
			// Add new sterilization run
			addOperation = true;
			btnNew.setEnabled(false);
			actionNew();
			if (systemUserEmployee != null 
					&& srfEmployee.getPersistentObjectForCode(String.valueOf(systemUserEmployee.getEmployeeNumber()), false) != null) {
				srfEmployee.setPersistentObject(systemUserEmployee);
			}
		} else {
			// Edit existing sterilization run
			cmbSterilizer.setSelectedItem(sterilizationRun.getSterilizer());
			// update available tretamentTypes
			cmbTreatmentType.refreshForSterilizer(sterilizationRun.getSterilizer());
			
			srfEmployee.setPersistentObject(sterilizationRun.getEmployee());
			cmbTreatmentType.setSelectedItem(sterilizationRun.getTreatmentType());
			lblValueChargeNumber.setText(getChargeNumberPrefix((Sterilizer) cmbSterilizer.getSelectedItem()));
			// The stored charge number is split by cutting off as many characters as the rebuilt
			// prefix has, on the assumption that the stored value starts with a prefix of that
			// length. A stored value shorter than the prefix throws
			// StringIndexOutOfBoundsException.
			txtChargeNumber.setText(sterilizationRun.getChargeNumber().substring(lblValueChargeNumber.getText().length()));
			
			// Start time and end time are shown as a time of day (HH:mm) without date.
			tfStartTime.setTime(new Time(sterilizationRun.getProgramStartTime().getTime()));
			tfEndTime.setTime(new Time(sterilizationRun.getProgramEndTime().getTime()));
			
			updateDuration();
			
			dfExpirationDate.setDate(sterilizationRun.getExpirationDate());
			dfExpirationDate.setEnabled(false);
			txtF0.setValue(sterilizationRun.getF0Cycle());
			
			// An existing run cannot be edited.
			enableFields(false);
			
			// In redisplay mode both buttons are disabled, so nothing can be saved or started
			// anew. Without this flag, New stays available to replace the shown run with an empty
			// entry.
			if (redisplaySterilizationForCurrentProduct) {
				// Do not allow any changes
				btnSaveAndExit.setEnabled(false);
				btnNew.setEnabled(false);
			}
		}
		
	}

	/**
	 * Take the data entered on screen, and map it to an object for saving to the database.
	 * @return sterilizationRun to save to the database.
	 */
	protected SterilizationRun mapScreenToObject() {
		SterilizationRun sterilizationRun = new SterilizationRun();
		sterilizationRun.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
		sterilizationRun.setChargeNumber(getChargeNumber((Sterilizer)cmbSterilizer.getSelectedItem()));
		sterilizationRun.setEmployee(srfEmployee.getSelectedEmployee());
		sterilizationRun.setSterilizer((Sterilizer) cmbSterilizer.getSelectedItem());
		sterilizationRun.setTreatmentType((TreatmentType) cmbTreatmentType.getSelectedItem());
		
		// Every new run is stored with status 1 and charge type 1.
		sterilizationRun.setStatus(1);
		sterilizationRun.setChargeType((byte) 1);
		
		// Copy Time to Timestamp.
		sterilizationRun.setProgramStartTime(new Timestamp(tfStartTime.getTime().getTime()));
		sterilizationRun.setProgramEndTime(new Timestamp(tfEndTime.getTime().getTime()));
		
		sterilizationRun.setExpirationDate(dfExpirationDate.getSQLDate());
		sterilizationRun.setF0Cycle(txtF0.getValue());
		sterilizationRun.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));	
		return sterilizationRun;
	}

	/**
	 * Set up the data on screen.
	 */
	private void populateFields() {
		cmbSterilizer.refreshPerPlant(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), true);
	}

	/**
	 * Add event listeners
	 */
	private void addEvents() {
		cmbSterilizer.addActionListener(ev -> steriliserSelected());
		tfStartTime.addChangeListener(ev -> updateDuration());
		tfEndTime.addChangeListener(ev -> updateDuration());
	}

	/**
	 * Update the form based on the fields entered.
	 */
	private void steriliserSelected() {
		Sterilizer sterilizer = (Sterilizer) cmbSterilizer.getSelectedItem();
		if (sterilizer != null) {
			// Choosing a sterilizer replaces the typed charge number with that sterilizer's
			// current counter and reloads the treatment types it allows.
			txtChargeNumber.setText(String.valueOf(sterilizer.getChargeNumberCounter()));
			// update available treamentTypes
			cmbTreatmentType.refreshForSterilizer(sterilizer);
			lblValueChargeNumber.setText(getChargeNumberPrefix(sterilizer));
		}
	}

	protected void actionNew() {
		btnNew.setEnabled(false);
		clearFields();
		enableFields(true);
		addOperation = true;
	}

	private void clearFields() {
		cmbSterilizer.setSelectedNullItem();
		srfEmployee.setPersistentObject(null);
		cmbTreatmentType.setSelectedNullItem();
		txtChargeNumber.setText(null);
		lblValueChargeNumber.setText(null);
		// Both times are reset to midnight, so the duration field then shows a zero duration.
		tfStartTime.setTime(Time.valueOf("00:00:00"));
		tfEndTime.setTime(Time.valueOf("00:00:00"));
		updateDuration();
		dfExpirationDate.setDate(null);
		txtF0.setValue(0.0d);
	}

	/**
	 * Save the data entered into the database.
	 */
	public void actionSaveAndExit() {
		boolean valid = validateFields();

        // Only a successful server call disposes the dialog. On a unique-constraint failure the
        // user is told the charge number exists and the dialog stays open; other server exceptions
        // are passed to the exception handler and the dialog stays open.
        if (addOperation && valid) {
            SterilizationRun sterilizationRun = mapScreenToObject();

            try {
            	ProxyAppServer.getInstance().getOrsMgr().createSterilizationRunAndUpdateCleanRoomBatch(sterilizationRun, cleanroomBatchDetailsDto, cleanroomBatchID);
    	    	dispose();
            } catch (ServerArchipelException e) {
				valid = false;
				if (e instanceof UniqueConstrainedException) {
					JOptionPane.showMessageDialog(this, res.getString("msgChargeNumberAlreadyExist"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
				}
				ExceptionHandler.handle(e);
			}

        }
        
        if (!addOperation) {
        	dispose();
        }
        
        // Pass the charge info on to the out scan form if the fields are valid.
        if (valid && outscanform != null) {
        	cancelled = false;
        	String sterilizer = ((Sterilizer)cmbSterilizer.getSelectedItem()).getCode();
        	String program = ((TreatmentType)cmbTreatmentType.getSelectedItem()).getCode();
        	// The charge number passed on is the prefix label plus the typed digits, the same form
        	// getChargeNumber builds for saving.
        	String chargeNo = lblValueChargeNumber.getText() + txtChargeNumber.getText();
        	outscanform.setChargeInfo(sterilizer, program, chargeNo);
        } else {
        	cancelled = true;
        }
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Check that the mandatory fields have been entered.
	 * @return true if all fields are valid
	 */
	protected boolean validateFields() {
		if (cmbSterilizer.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFillSteriliser"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (srfEmployee.getSelectedEmployee() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFillEmployee"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (cmbTreatmentType.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFillProgram"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Check there is not a big gap in the counter.
		if (txtChargeNumber.getValue() > (((Sterilizer)cmbSterilizer.getSelectedItem()).getChargeNumberCounter() + 4L)) {
			String text = MessageFormat.format(res.getString("msgWarningChargeNumber"), ((Sterilizer)cmbSterilizer.getSelectedItem()).getChargeNumberCounter(), txtChargeNumber.getValue()); 
			int response = JOptionPane.showConfirmDialog(this, text,
				    res.getString("titleWarningChargeNumberCounterChange"),
				    JOptionPane.YES_NO_OPTION);
			if (response != JOptionPane.YES_OPTION)
				return false;
		}
		if (dfExpirationDate.getDate() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgErrorFillExpirationDate"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The chosen date converted to an instant is compared with the current moment, so a date
		// of today, held as midnight, is already in the past and rejected.
		if (dfExpirationDate.getDate().toInstant().isBefore(Instant.now())) {
			JOptionPane.showMessageDialog(this, res.getString("msgErrorExpirationDate"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (dfExpirationDate.getDate().toInstant().isBefore(Instant.now())) {
			JOptionPane.showMessageDialog(this, res.getString("msgErrorExpirationDate"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Limits are inclusive: a value equal to either bound passes. If a limit setting failed to
		// load it stays 0.0, so a failed upper limit rejects every positive F0.
		if (sterilizationF0LowerLimit > txtF0.getValue() || sterilizationF0UpperLimit < txtF0.getValue()) {
			String text = MessageFormat.format(res.getString("msgLowerUpperLimitF0"), sterilizationF0LowerLimit, sterilizationF0UpperLimit);
			JOptionPane.showMessageDialog(this, text, res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Get the charge number based on the steriliser and user entered info.
	 */
	private String getChargeNumber(Sterilizer sterilizer) {
		return getChargeNumberPrefix(sterilizer) + txtChargeNumber.getText();
	}

	/**
	 * Get the charge number prefix based on the steriliser.
	 */
	private String getChargeNumberPrefix(Sterilizer sterilizer) {
		// The prefix is the sterilizer code followed by the current four-digit year, e.g. code
		// "ST2" in 2024 gives "ST22024". The year comes from the clock when called, not from the
		// run, so redisplaying a run from an earlier year builds a prefix with the present year.
		return sterilizer.getCode() + LocalDate.now().getYear();
	}

	/**
	 * Set if fields should be enabled.
	 * @param enabled
	 */
	private void enableFields(boolean enabled) {
		cmbSterilizer.setEnabled(enabled);
		srfEmployee.setEnabled(enabled);
		cmbTreatmentType.setEnabled(enabled);
		txtChargeNumber.setEnabled(enabled);
		tfStartTime.setEnabled(enabled);
		tfEndTime.setEnabled(enabled);
		// The duration is always computed, so it stays disabled whatever the flag.
		tfDuration.setEnabled(false);
		dfExpirationDate.setEnabled(enabled);
		txtF0.setEnabled(enabled);
	}

	/**
	 * Calculates the duration based on the start and end time.
	 */
	private void updateDuration() {
	    long diffTime = tfEndTime.getTime().getTime() - tfStartTime.getTime().getTime();
	    // The local zone offset is subtracted from the difference before it is shown as a time
	    long offset = TimeZone.getDefault().getOffset(diffTime);
	    // The difference of two java.sql.Time values is a duration in milliseconds, but new
	    // Time(ms) reads it as an instant and the field formats it in the local zone. Subtracting
	    // the local zone offset makes the HH:mm shown equal the elapsed time in any zone.
	    // An end time earlier than the start gives a negative value,
	    // shown as a time of day on the previous date.
	    tfDuration.setTime(new Time(diffTime - offset));
	}

	public void setOutscanform(OutScanForm outscanform) {
		this.outscanform = outscanform;
	}
	
	@Override
	public void dispose() {
		// The flag is set before super.dispose, so isDestroyed already reports true to anything
		// that runs during disposal.
		destroyed = true;
		super.dispose();
	}
	
	public boolean isDestroyed() {
		return destroyed;
	}
	
}
