package obvatia.forms.scan;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.CustomerCode;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.SoundPlayer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Panel for scanning or generating ID codes.
 */
public class AssignIDCodesPanel extends ABSGridBagPanel implements ActionListener
{
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssuePoolItem_Res");
	protected int DEFAULTSCANORGENERATE = 2;
	protected boolean DEFAULTSCANORGENERATEFIXEDDEFAULT;
	protected ABSRBBtnGroup rbScanOrGenerate;
	protected JIDCodeLabel lblScanIDCode;
	protected JIDCodeField txtIDCode;
	protected JIDCodeLabel lblQuantity;
	protected JABSNumberTextField txtQuantity;
	public JABSButton btnAssign;
	
	/*
	 * elemente pentru dialogul care va arata progresul generarii
	 */
	protected JGenerationProgress progressDlg;
	protected ABSProcessListener processListener;
	
	protected boolean allowGenerate;
	protected boolean error;
	protected UniqueIdConfiguration genConfig = new UniqueIdConfiguration();
	protected ArrayList<UniqueIdConfiguration> configurations;

	protected String errorMessage;
	private boolean scanModeOn = true;
	private int defaultQuantity = 0;
	private boolean useForNotUnique;
	protected Timer timer;
	private Color savColor;
	private boolean processing = false;
	private boolean defaultLastUserScanOrGenSelection = true;
	boolean noConfigurations;
	DataEntryFormIC parentForm;
	// flag pentru communication TCPIP
	boolean useTCPIP;
	
	private boolean visible;
	
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * AssignIDCodesPanel constructor.
	 */
	public AssignIDCodesPanel()
	{
		this(false, null);
	}

	/**
	 * AssignIDCodesPanel constructor.
	 */
	public AssignIDCodesPanel(boolean useForNotUnique)
	{
		this(useForNotUnique, null);
	}

	/**
	 * AssignIDCodesPanel constructor.
	 */
	public AssignIDCodesPanel(boolean useForNotUnique, DataEntryFormIC parent)
	{
		super();
		this.useForNotUnique = useForNotUnique;
		parentForm = parent;
		configurations = ABSScanSettings.getUniqueIdConfigurations();
		if (configurations == null || configurations.size() == 0)
		{
			noConfigurations = true;
		}
		else
		{
			noConfigurations = false;
		}
		genConfig = ABSScanSettings.getGenerationConfiguration(configurations);

		try
		{
			// The stored setting is shifted by one to match the radio values, where 1 is scan and
			// 2 is generate; a stored 0 selects scan, a stored 1 selects generate. If reading
			// fails, the field keeps its initial 2, so generate is preselected.
			DEFAULTSCANORGENERATE = ((Integer) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "DEFAULTSCANORGENERATE")).intValue() + 1;
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithLogOnly(e, "Error when retrieving system setting DEFAULTSCANORGENERATE");
		}
		// init runs after the setting is read, so the selection made in initializeComponents
		// follows it.
		init();
		try
		{
			// While this flag stays false, whether from the setting or a failed read, the
			// scan/generate radio group is never enabled by setEnabled or setScanModeOn.
			DEFAULTSCANORGENERATEFIXEDDEFAULT = ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTSCANORGENERATE");
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithLogOnly(e, "Error when retrieving system setting fixed / default DEFAULTSCANORGENERATE");
		}
		int scanMessageTime = 0;
		try
		{
			scanMessageTime = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError1"));
			// A non-positive delay would make the timer fire with no pause, so a fixed 800 ms is
			// used when the setting cannot be read.
			scanMessageTime = 800; // last resort if the setting can't be read
		}
		// The panel is its own listener, so actionPerformed must check that the event came from
		// this timer.
		timer = new Timer(scanMessageTime, this);
		// The startup background is kept so that the OK and error colours can be reset to it
		// later.
		savColor = getBackground();
		visible = true;
	}

	/**
	 * Resets the ID code field when the scan message timer fires.
	 */
	@Override
	public synchronized void actionPerformed(java.awt.event.ActionEvent e)
	{
		if (e.getSource() == timer)
		{
			if (timer.isRunning())
			{
				timer.stop();
			}
			// An overridden setVisible only records this flag, so a hidden panel stays locked
			// until it is shown again.
			if(visible)
			{
				txtIDCode.setEditable(true);
			}
			if (!processing)
			{
				txtIDCode.setText("");
				setBackground(savColor);
			}
			if (isUHFSingleRead())
			{
				txtIDCode.resetRFIDBarcodeScanned();
			}
		}
	}

	/**
	 * Returns if the primary not generation configuration is OK.
	 * 
	 * @return boolean - if the primary id not generation configuration is OK
	 */
	public boolean isPrimaryNOTGenerationConfigurationOk()
	{
		return txtIDCode.isPrimaryNOTGenerationConfigurationOk();
	}

	/**
	 * Returns if the secondary generation configuration is OK.
	 * 
	 * @return boolean - if the secondary generation configuration is OK
	 */
	public boolean isSecondaryGenerationConfigurationOk()
	{
		return txtIDCode.isSecondaryGenerationConfigurationOk();
	}

	/**
	 * Returns if the primary configuration is OK.
	 * 
	 * @return boolean - if the primary configuration is OK
	 */
	public boolean isPrimaryConfigurationOk()
	{
		return txtIDCode.isPrimaryConfigurationOk();
	}

	/**
	 * Returns if a generation configuration is found.
	 * 
	 * @return boolean - true if a generation configuration is found
	 */
	public boolean isGenConfigFound()
	{
		return genConfig != null;
	}

	/**
	 * Returns if a generation configuration is selected, and if so if it is for
	 * secondary id.
	 * 
	 * @return boolean - true if a generation configuration is found, for secondary id
	 */
	public boolean isGenConfigForSecondary()
	{
		return genConfig != null ? !genConfig.isPrimaryID() : false;
	}

	/**
	 * Clears the IDCode text field.
	 */
	public void clearIDCode()
	{
		txtIDCode.setText("");
	}

	/**
	 * The COM port is closed.
	 */
	public void closeCOMPorts()
	{
		txtIDCode.closeComPorts();
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Only the flag is stored and super.setVisible is never called; use
		// setVisibleInnerComponents to actually hide or show the child components.
		this.visible = visible;
	}
	
	public void setVisibleInnerComponents(boolean visible)
	{
		lblScanIDCode.setVisible(visible);
		txtIDCode.setVisible(visible);
		lblQuantity.setVisible(visible);
		txtQuantity.setVisible(visible);
		btnAssign.setVisible(visible);
		rbScanOrGenerate.getRBButton(1).setVisible(visible);
		rbScanOrGenerate.getRBButton(2).setVisible(visible);
	}
	
	/**
	 * Open the COM ports for communication.
	 */
	public void openCOMPorts()
	{
		try
		{
			useTCPIP = isTCPIP();
			buildIDField(useTCPIP);
			txtIDCode.openComPorts();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithDialog(e, res.getString("msgComports_cannot_be"));
		}
	}

	/**
	 * Returns the panel with the com devices.
	 * 
	 * @return JPanel - the panel with the COM devices
	 */
	public JPanel getCOMDevicesPanel()
	{
		return txtIDCode.getCOMDevicesPanel();
	}

	/**
	 * Show the panel with the COM devices, if visible = true.
	 * 
	 * @param visible - if true show the COM Panel
	 */
	public void showCOMDevicesPanel(boolean visible)
	{
		txtIDCode.showCOMDevicesPanel(visible);
	}

	/**
	 * Set the enable flag.
	 * 
	 * @param enabled
	 *            the enable flag
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The radio group can be changed only when the panel is enabled, scan mode is on and the
		// setting is marked as a fixed default.
		rbScanOrGenerate.setEnabled(enabled && scanModeOn && DEFAULTSCANORGENERATEFIXEDDEFAULT);

		// The ID field is usable only in scan mode, value 1, and the quantity field only in
		// generate mode, value 2.
		txtIDCode.setEnabled(enabled ? rbScanOrGenerate.getSelectedValue() == 1 : false);
		txtIDCode.setEditable(enabled ? rbScanOrGenerate.getSelectedValue() == 1 : false);

		txtQuantity.setEnabled(enabled ? rbScanOrGenerate.getSelectedValue() == 2 : false);
		btnAssign.setEnabled(enabled);
		setBackground(savColor);
	}

	/**
	 * Set the scan mode.
	 * 
	 * @param scanModeOn
	 *            the scan mode flag
	 */
	public void setScanModeOn(boolean scanModeOn)
	{
		this.scanModeOn = scanModeOn;
		if (!scanModeOn)
		{
			rbScanOrGenerate.setSelectedValue(2);
		}
		else
		{
			// With defaultLastUserScanOrGenSelection set, the configured default (1 or 2) is
			// chosen; otherwise scan is forced.
			rbScanOrGenerate.setSelectedValue(defaultLastUserScanOrGenSelection ? DEFAULTSCANORGENERATE : 1);
		}
		rbScanOrGenerate.setEnabled(super.isEnabled() && scanModeOn && DEFAULTSCANORGENERATEFIXEDDEFAULT);
	}

	/**
	 * Set scan mode only.
	 */
	public void setScanModeOnly(boolean scanModeOnly)
	{
		if (scanModeOnly)
		{
			rbScanOrGenerate.setSelectedValue(1);
			rbScanOrGenerate.setEnabled(false);
		}
		else
		{
			if (scanModeOn)
			{
				// Unlike setScanModeOn, the fallback here is generate, value 2.
				rbScanOrGenerate.setSelectedValue(defaultLastUserScanOrGenSelection ? DEFAULTSCANORGENERATE : 2);
				rbScanOrGenerate.setEnabled(super.isEnabled() && (DEFAULTSCANORGENERATEFIXEDDEFAULT));
			}
			else
			{
				rbScanOrGenerate.setSelectedValue(2);
				rbScanOrGenerate.setEnabled(false);
			}
		}
	}

	/**
	 * Get the IDCode state. If scan mode is set to false than the IDCode should not
	 * used.
	 * 
	 * @return String
	 */
	public String getIDCode()
	{
		// A null return means the panel is in generate-only mode, not that the field is empty.
		if (scanModeOn)
		{
			return txtIDCode.getText();
		}
		return null;
	}

	/**
	 * Get the quantity state.
	 * 
	 * @return int
	 */
	public int getQuantity()
	{
		// The value is cast to int, so quantities beyond the int range wrap around.
		return (int) txtQuantity.getValue();
	}

	/**
	 * Set the default quantity.
	 * 
	 * @param defaultQ
	 *            int
	 */
	public void setDefaultQuantity(int defaultQ)
	{
		defaultQuantity = defaultQ;
		// Negative and zero defaults are both stored as 0.
		if (defaultQuantity <= 0)
		{
			defaultQuantity = 0;
		}
		// The field is updated only in generate mode; in scan mode the value is applied later by
		// the change listener when generate is selected.
		if (rbScanOrGenerate.getSelectedValue() == 2)
		{
			txtQuantity.setValue(defaultQuantity);
		}
	}

	public int getDefQuantity()
	{
		return this.defaultQuantity;
	}

	/**
	 * Send the system to an error state.
	 */
	public void showErrorPanel()
	{
		setBackground(ABSScanSettings.COLOR_ERROR);
		SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound());
	}

	/**
	 * Send the system to an normal state.
	 */
	public void showNormalPanel()
	{
		setBackground(savColor);
		ABSSettings.sendEventSignalLightScanALLOff();
	}

	/**
	 * build ID field
	 */
	private void buildIDField(boolean useTCPIP)
	{
		GridBagConstraints idCodeConstraints = null;
		if (txtIDCode != null)
		{
			// When the transport changes between serial and TCP/IP, the old field's ports are
			// closed and its panel is hidden, then a new field is built for the new transport.
			if (useTCPIP != txtIDCode.getCommTCPIP())
			{
				txtIDCode.closeComPorts();
				// destroy the COM Devices panel
				txtIDCode.showCOMDevicesPanel(false);
				txtIDCode.getCOMDevicesPanel();
				// The old field leaves the panel; the new field takes its place in the layout.
				if (txtIDCode.getParent() == this)
				{
					idCodeConstraints = ((GridBagLayout) getLayout()).getConstraints(txtIDCode);
					remove(txtIDCode);
				}
				// Setting the field to null makes the block below build a new field with new
				// listeners; the old field is no longer referenced here.
				txtIDCode = null;
			}
		}
		
		if (txtIDCode == null)
		{
			if (isUHFSingleRead())
			{
				txtIDCode = new JIDCodeFieldSingleRead(useTCPIP);
				((JIDCodeFieldSingleRead)txtIDCode).setCheckChipCodeUnicity(isCheckChipCodeUnicity());
			}
			else
			{
				txtIDCode = new JIDCodeField(useTCPIP);
			}
			txtIDCode.setShowErrorMsg(isUHFSingleRead());
			txtIDCode.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION);
			txtIDCode.setUniqueIdConfigurations(configurations);
			txtIDCode.setEditable(true);
			txtIDCode.addScanListener(new IScanListener()
			{
				@Override
				public void scanPerformed(final ScanEvent event)
				{	
					try
					{
						// The permit is released as soon as the task is queued, so off the event
						// dispatch thread it orders only the hand-off, not the doScan runs
						// themselves.
						semaphore.acquire();
						if (!SwingUtilities.isEventDispatchThread())
						{
							try
							{
								// Scan events can arrive on a reader thread; doScan touches Swing
								// components, so it is moved onto the event dispatch thread.
								SwingUtilities.invokeLater(() -> doScan(event));
							}
							catch (Exception iex)
							{
								ExceptionHandler.handle(iex);
							}
						}
						else
						{
							doScan(event);
						}
					}
					catch(InterruptedException ie)
					{
						ExceptionHandler.handle(ie);
					}
					finally
					{
						semaphore.release();
					}
				}
				
				private void doScan(ScanEvent event)
				{
					// The field stays read-only until the timer fires, so a second scan cannot
					// overwrite the one being handled.
					txtIDCode.setEditable(false);
					if (event.isScanOk())
					{
						// A good scan goes through the Assign button, so the same
						// actionPerformedAssign path runs as for a manual click.
						btnAssign.doClick();
					}
					else if (!event.isScanOk())
					{
						txtIDCode.grabFocus();
						showErrorPanel();
						if(!isUHFSingleRead())
						{
							// In UHF single-read mode the field shows its own errors through
							// setShowErrorMsg, so no modal dialog is shown.
							JOptionPane.showMessageDialog(txtIDCode.getRootPane(), event.getErrorMessage(), res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
						}
						txtIDCode.grabFocus();
					}

					// reset timer
					if (timer != null)
					{
						timer.stop();
					}
					
					actionsAfterScanPerformed();
					
					// start timer
					timer.start();
				}
			});
			txtIDCode.showCOMDevicesPanel(true);
			if (idCodeConstraints != null)
			{
				add(txtIDCode, idCodeConstraints);
				revalidate();
			}
		}
	}
	
	protected boolean isUHFSingleRead()
	{
		// Subclasses can override this; the cast in setCheckChipCodeUnicity depends on it matching
		// the type of field that was built.
		return true;
	}
	
	public void setCheckChipCodeUnicity(boolean checkChipCodeUnicity)
	{
		if(isUHFSingleRead())
		{
			((JIDCodeFieldSingleRead)txtIDCode).setCheckChipCodeUnicity(checkChipCodeUnicity);
		}
	}
	
	protected boolean isCheckChipCodeUnicity()
	{
		return false;
	}
	
	/**
	 * Transmission method by TCP/IP only for some modules
	 */
	private boolean isTCPIP()
	{
		// TCP/IP is used only for these two parent forms, and only when JIDCodeField also reports
		// TCP/IP communication.
		useTCPIP = parentForm instanceof IssueGarmentsWODirectForm || parentForm instanceof IssuePoolGarmentsDirectForm;
		if (useTCPIP)
		{
			useTCPIP = JIDCodeField.isTCPIPCommunication();
		}
		return useTCPIP;
	}

	/**
	 * initialize components.
	 */
	private void initializeComponents()
	{
		// rb group
		rbScanOrGenerate = (new ScanOrGenerateRBBtnGroup()).createABSRBBtnGroup();
		rbScanOrGenerate.getRBButton(1).setFont(ABSScanSettings.IDCODE_FONT);
		rbScanOrGenerate.getRBButton(2).setFont(ABSScanSettings.IDCODE_FONT);
		rbScanOrGenerate.getRBButton(1).setOpaque(false);
		rbScanOrGenerate.getRBButton(2).setOpaque(false);

		// radio buttons for Scan or generate
		rbScanOrGenerate.addPropertyChangeListener(new ScanOrGenerateChangeListener());

		// scan IDCode
		lblScanIDCode = new JIDCodeLabel();
		lblScanIDCode.setText(res.getString("txtScan_ID_Code"));
		// The field is built here so it exists before paintComponents and the listeners refer to
		// it; openCOMPorts may rebuild it later.
		useTCPIP = isTCPIP();
		buildIDField(useTCPIP);

		// quantity label
		lblQuantity = new JIDCodeLabel();
		lblQuantity.setText(res.getString("lblQuantity_Text"));
		// quantity field
		txtQuantity = new JABSNumberTextField();
		txtQuantity.setFont(ABSScanSettings.IDCODE_FONT);
		txtQuantity.setPreferredSize(SHORT_2_FIELD);
		boolean isAMM = false;
		try
		{
			isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		// The AMM database limits quantity input to 2 digits, others allow 5; if the code lookup
		// fails, 5 is used.
		txtQuantity.setNoOfChars(isAMM ? 2 : 5);
		txtQuantity.setNotNull(false);
		txtQuantity.setPositive(true);
		txtQuantity.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (validateQuantity(txtQuantity.getValue()))
				{
					processAssign();
				}
			}
		});
		txtQuantity.setHorizontalAlignment(SwingConstants.RIGHT);
		// label mnemonics
		lblQuantity.setLabelFor(txtQuantity);

		// button to save the data
		btnAssign = new JABSButton(res.getString("btnAssign"));
		btnAssign.setFont(ABSScanSettings.IDCODE_FONT);
		btnAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
		btnAssign.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionPerformedAssign();
			}
		});

		// The default selection is applied only when a generation configuration exists; otherwise
		// the group keeps its initial state.
		if (genConfig != null)
		{
			rbScanOrGenerate.setSelectedValue(defaultLastUserScanOrGenSelection ? DEFAULTSCANORGENERATE : 2);
		}
	}

	protected void actionPerformedAssign()
	{
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if (rbScanOrGenerate.getSelectedValue() == 2)
			{
				if (validateQuantity(txtQuantity.getValue()))
				{
					processAssign();
				}
			}
			else
			{
				// The field's own scan state is checked before validation; processAssign is called
				// only when both checks pass, because && stops at the first false.
				boolean scanOK = txtIDCode.isScanOk();
				if (scanOK && validateIDCode(new ScanEvent(txtIDCode.getText(), true, null)) && processAssign())
				{
					showNormalPanel();
					setBackground(ABSScanSettings.COLOR_OK);
					SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());
				}
				else
				{
					setBackground(ABSScanSettings.COLOR_ERROR);
				}
			}
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * layout components.
	 */
	protected void paintComponents()
	{
		int lineNo = 1;
		// Without a generation configuration no radio buttons are laid out and only scanning is
		// offered; the Assign button moves to the right of the quantity field only for non-unique
		// use.
		if (genConfig == null)
		{
			addComponent(lblScanIDCode, lineNo, 1);
			addFilledComponent(txtIDCode, lineNo, 2, 3, 1, 2);
			lineNo++;
			if (useForNotUnique)
			{
				addComponent(lblQuantity, lineNo, 1);
				addFilledComponent(txtQuantity, lineNo, 2, 3);
				addAnchoredComponent(btnAssign, lineNo, 3, GridBagConstraints.EAST);
			}
			else
			{
				addAnchoredComponent(btnAssign, lineNo, 2, GridBagConstraints.EAST);
			}
		}
		else
		{
			addComponent(rbScanOrGenerate.getRBButton(1), lineNo, 1);
			addFilledComponent(txtIDCode, lineNo, 2, 3, 1, 1);
			lineNo++;
			addComponent(rbScanOrGenerate.getRBButton(2), lineNo, 1);
			addComponent(lblQuantity, lineNo, 2);
			addFilledComponent(txtQuantity, lineNo, 3, 1);
			addAnchoredComponent(btnAssign, lineNo, 4, GridBagConstraints.EAST);
		}
	}

	/**
	 * initialize fields.
	 */
	private void init()
	{
		// init
		initializeComponents();
		if (!noConfigurations)
		{
			// lay them out on the panel
			paintComponents();
		}
		else
		{
			// With no ID configurations only quantity entry is laid out, starting on row 2; the ID
			// field exists but is not added to the layout.
			int lineNo = 2;
			addComponent(lblQuantity, lineNo, 1);
			addFilledComponent(txtQuantity, lineNo, 2, 3);
			addAnchoredComponent(btnAssign, lineNo, 3, GridBagConstraints.EAST);
		}
	}

	/**
	 * 
	 * @return true
	 */
	protected boolean validateQuantity(long quantity)
	{
		// This hook accepts every quantity; subclasses override it to reject values before
		// processAssign runs.
		return true;
	}

	/**
	 * 
	 * @return true
	 */
	protected boolean validateIDCode(ScanEvent e)
	{
		return true;
	}

	/**
	 * shall be implemented in subclasses.
	 */
	protected boolean processAssign()
	{
		// Returns whether the assign succeeded; in scan mode false turns the panel to the error
		// colour.
		return true;
	}

	public void clearFields()
	{
		txtIDCode.setText("");
		txtQuantity.setText("");
	}

	/**
	 * Requests focus on the quantity field in generate mode, otherwise on the ID code field.
	 */
	public void requestFocusIDCodeOrQtyField()
	{
		if (genConfig != null)
		{
			if (rbScanOrGenerate.getSelectedValue() == 2)
			{
				txtQuantity.requestFocus();
			}
			else
			{
				txtIDCode.requestFocus();
			}
		}
		else
		{
			txtIDCode.requestFocus();
		}
	}

	public boolean isGenerateSelected()
	{
		// true if generate selected
		// false if scan is selected
		return rbScanOrGenerate.getSelectedValue() == 2;
	}

	public void setDefaultLastUserScanOrGenSelection(boolean defaultLastUserScanOrGenSelection)
	{
		this.defaultLastUserScanOrGenSelection = defaultLastUserScanOrGenSelection;
	}
	
	public boolean isChipCode()
	{
		return this.txtIDCode.isChipCode();
	}
	
	/**
	 * Returns the displayed value for generate.
	 * 
	 * @return The generate term.
	 */
	protected String getGenerateTextOnRBButton()
	{
		return res.getString("rbGenerate_ID_Code_s_");
	}
	
	protected void actionsAfterScanPerformed()
	{
		
	}
	
	/**
	 * Radio button display strings.
	 */
	private class ScanOrGenerateRBBtnGroup extends ABSRBBtnGroupModel
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("IssuePoolItem_Res");

		public ScanOrGenerateRBBtnGroup()
		{
			super();
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = 1;
			optionText[0] = res.getString("rbScan_ID_Code");
			optionValues[1] = 2;
			optionText[1] = getGenerateTextOnRBButton();
		}
	}

	/**
	 * Switches the fields between scan and generate mode.
	 */
	private class ScanOrGenerateChangeListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getSource() == rbScanOrGenerate)
			{
				switch (rbScanOrGenerate.getSelectedValue())
				{
					case 1:
					{
						txtIDCode.setEnabled(isEnabled());
						txtIDCode.setEditable(isEnabled());
						txtQuantity.setEnabled(false);
						// Leaving generate mode clears the quantity, and entering it restores
						// defaultQuantity, so a stale quantity is never carried across modes.
						txtQuantity.setText("");
						break;
					}
					case 2:
					{
						txtIDCode.setText("");
						txtIDCode.setEnabled(false);
						txtIDCode.setEditable(false);
						txtQuantity.setEnabled(isEnabled());
						txtQuantity.setValue(defaultQuantity);
						setBackground(savColor);
						break;
					}
				}
			}
		}
	}
	
}
