/*
 * Swing form for viewing and editing one UHF antenna configuration that belongs to a parent reader
 * configuration. mapObjectToScreen fills the fields from the antenna object and its parent, and
 * mapScreenToObject writes them back, storing the three power values as integer hundredths and
 * deriving power and sensitivity indices. Listeners on the model combo, cable loss, TX power and
 * RX sensitivity controls keep derived values current; most snap entered values onto the parent's
 * step grid through findIndexValue. validateObject repeats those recalculations before its range,
 * zero and duplicate checks. The fields minRxSensitivity and prevRxSensitivityType, set during
 * mapping, are read later by the RX sensitivity listeners.
 */
package obvatia.forms.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.bl.uhf.UhfAntennaModel;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.models.uhf.UhfAntennaConfigurationTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * This class represents JUhfAntennaConfiguration form, that extends JABSPresentationObject class.
 */
public class JUhfAntennaConfiguration extends JABSPresentationObject 
{	
	/**
	 * Resource bundle with the texts of the form.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");
	
	//form components
	/** Component that displays the label lblAddress_Text. */
	private JLabel lblIpAddress;
	
	/** Component that displays the IP address of the parent UhfReaderConfiguration. */
	private JABSRedisplayField txtIpAddress;
	
	/** Component that displays the label lblPortNumber_Text. */
	private JLabel lblPortNumber;
	
	/** Component that displays the portNumber of the parent UhfReaderConfiguration. */
	private JABSRedisplayField txtPortNumber;
	
	/** Component that displays the label lblDescription_Text. */
	private JLabel lblDescription;
	
	/** Component that displays the description of the parent UhfReaderConfiguration. */
	private JABSRedisplayField txtDescription;
	
	/** Component that displays the label lblAntennaNumber_Text. */
	private JLabel lblAntennaNumber;
	
	/** Component that displays the antennaNumber of UhfAntennaConfiguration. */
	private JABSNumberTextField txtAntennaNumber;
	
	/** Component for active flag. */
	private JABSCheckBox cbActive;
	
	/** Component that displays the label lblAntennaProperties . */
	private JABSFaddingLabel lblAntennaProperties ;
	
	/** Component that displays the label lblAntennaModel . */
	private JLabel lblAntennaModel;
	
	/** Component that displays the list of AntennaModels. */
	private UhfAntennaModelComboBox cmbAntennaModel;
	
	/** Component that displays the label lblGain_Text . */
	private JLabel lblGain;
	
	/** Component that displays the gain for selected AntennaModel. */
	private JABSRealTextField txtGain;
	
	/** Number of static dBx labels displayed in the corresponding positions in the form. */
	private static final int NO_OF_DBX_LBLS = 6;
	
	/** Static dBx labels. */
	private JLabel[] lblDbx;
	
	/** Label lblAntennaSettings_Text  */
	private JABSFaddingLabel lblAntennaSettings;
	
	/** Label lblCableLoss_Text  */
	private JLabel lblCableLoss;
	
	/** Real text that displays the cable loss value */
	private JABSRealTextField txtCableLoss;
	
	/** Label lblTxPowerActual_Text  */
	private JLabel lblTxPowerActual;
	
	/** Real text that displays the TX power actual value */
	private JABSRealTextField txtTxPowerActual;
	
	/** Label lblTxPowerCalculated_Text  */
	private JLabel lblTxPowerCalculated;
	
	/** Real text that displays the TX power calculated value */
	private JABSRealTextField txtTxPowerCalculated;
		
	/** Label lblRxSensitivity_Text  */
	private JLabel lblRxSensitivity;
	
	/** Radiobutton for the rx sensitivity for the default or specified.  */
	private ABSRBBtnGroup rbRxSensitivityType;
	
	/** Number text that displays the rx sensitivity value */
	private JABSNumberTextField txtRxSensitivity;
	
	/** min rx sensitivity */
	private int minRxSensitivity;
	
	/** previous rx sensitivity type  */
	private int prevRxSensitivityType;
	
	/** NumberFormat */
	private NumberFormat nf; 
	
	/**
	 * Constructor
	 */
	public JUhfAntennaConfiguration()
	{
		//create the current object
		setCurrentObject(new UhfAntennaConfiguration());
		
		// Formats numbers with exactly two decimals and no grouping, so 12.5 prints as "12.50"; it
		// is used only in the TX power error message of validateObject.
		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
	}

	protected void mapObjectToScreen(final PersistentObject po)
	{
		UhfAntennaConfiguration uhfantennaconfiguration = (UhfAntennaConfiguration) po;
		// A null object leaves every field showing whatever it held before.
		if (uhfantennaconfiguration == null)
		{
			return;
		}

		// Write access means any access level other than 1; fields are editable only with write
		// access and a mode other than 3.
		boolean fullAccess = (getAccessLevel() != 1);
		UhfReaderConfiguration readerConf = (UhfReaderConfiguration)getParentObject(); 
		
		// Reset on every mapping so a parent without device capabilities yields 0; the RX
		// sensitivity radio listener uses this value to fill an empty field.
		minRxSensitivity = 0;
		
		if (readerConf != null)
		{
			txtIpAddress.setText(readerConf.getIpAddress());
			txtPortNumber.setText(String.valueOf(readerConf.getPortNumber()));
			txtDescription.setText(readerConf.getDescription());
			if(readerConf.getAdditionalDeviceCapabilities() != null)
				minRxSensitivity = readerConf.getAdditionalDeviceCapabilities().getMinRxSensitivity();
		}
		else
		{
			// Without a parent the three reader fields are cleared rather than left from an
			// earlier object.
			txtIpAddress.setText("");
			txtPortNumber.setText("");
			txtDescription.setText("");
		}
		
		// The antenna number limit is 32 when the parent has an antenna hub and 4 otherwise;
		// without a parent the previous limit stays.
		if(readerConf != null)
			txtAntennaNumber.setMaxValue(readerConf.hasAntennaHub() ? 32L:4L);
		txtAntennaNumber.setValue(uhfantennaconfiguration.getAntennaNumber());
		cbActive.setSelected(uhfantennaconfiguration.isActive());
		cmbAntennaModel.setSelectedItem(uhfantennaconfiguration.getUhfAntennaModel());
		if (uhfantennaconfiguration.getUhfAntennaModel() != null)
			txtGain.setValue(uhfantennaconfiguration.getUhfAntennaModel().getGain());
		else
			txtGain.setValue(0.0);
		
		// The object holds these values as integer hundredths, so a stored 1234 is shown as 12.34
		// after rounding and division by 100.0.
		txtCableLoss.setValue(ABSUtil.round(uhfantennaconfiguration.getCableLoss(),2)/100.0);
		txtTxPowerActual.setValue(ABSUtil.round(uhfantennaconfiguration.getTxPowerActual(),2)/100.0);
		txtTxPowerCalculated.setValue(ABSUtil.round(uhfantennaconfiguration.getTxPowerCalculated(),2)/100.0);
		txtRxSensitivity.setValue(uhfantennaconfiguration.getRxSensitivity());
		
		// An RX sensitivity of 0 marks the default type (button 0) with the field disabled; any
		// other value selects the specified type (button 1). prevRxSensitivityType is synced so
		// the radio listener sees no change.
		if(uhfantennaconfiguration.getRxSensitivity() == 0 )
		{
			rbRxSensitivityType.setSelectedValue(0);
			prevRxSensitivityType = 0;
			txtRxSensitivity.setValue(0L);
			txtRxSensitivity.setEnabled(false);
		}
		else
		{
			rbRxSensitivityType.setSelectedValue(1);
			prevRxSensitivityType = 1;
			txtRxSensitivity.setEnabled(fullAccess && (getMode() != 3));
		}
		
		// Gain comes from the antenna model and the calculated power from refreshCalculatedPower,
		// so neither field is ever edited by hand.
		txtGain.setEnabled(false);
		txtTxPowerCalculated.setEnabled(false);
		
		// Without a hub the antenna number can't be edited.
		if (readerConf != null && readerConf.hasAntennaHub()) 
		{
			txtAntennaNumber.setEnabled(fullAccess && (getMode() != 3));
		}
		else
		{
			txtAntennaNumber.setEnabled(false);
		}
	}
	
	/**
	 * Copies the form back into the antenna configuration; the indices below are derived from the
	 * field values as they stand at this point.
	 */
	protected void mapScreenToObject(final PersistentObject po)
	{
		UhfAntennaConfiguration uhfantennaconfiguration = (UhfAntennaConfiguration) po;
		uhfantennaconfiguration.setActive(cbActive.isSelected());
		uhfantennaconfiguration.setUhfAntennaModel((UhfAntennaModel)cmbAntennaModel.getSelectedItem());
		
		// Values are rounded to the nearest hundredth, so a double such as 12.34 that sits a hair
		// below the exact value still stores 1234.
		uhfantennaconfiguration.setCableLoss((int)Math.round(100*txtCableLoss.getValue()));
		uhfantennaconfiguration.setTxPowerActual((int)Math.round(100*txtTxPowerActual.getValue()));
		uhfantennaconfiguration.setTxPowerCalculated((int)Math.round(100*txtTxPowerCalculated.getValue()));
		// RX sensitivity is stored as the whole number shown, without the hundredths scaling used
		// for the three power values.
		uhfantennaconfiguration.setRxSensitivity((int)txtRxSensitivity.getValue());
		
		// Both indices come from the parent's limits and step sizes; when the parent is missing,
		// each helper returns its fallback value instead.
		uhfantennaconfiguration.setTxPowerIndex(computeTxPowerIndex());
		uhfantennaconfiguration.setRxSensitivityIndex(computeRxSensitivityIndex());
		
		uhfantennaconfiguration.setAntennaNumber((int)txtAntennaNumber.getValue());		
		
		// The parent link is written only in modes 1 and 6; in other modes the object keeps its
		// existing reader configuration.
		if (getMode() == 1 || getMode() == 6)
			uhfantennaconfiguration.setUhfReaderConfiguration((UhfReaderConfiguration)getParentObject());
	}

	/**
	 * Calculated power is the region maximum minus antenna gain plus cable loss, all in display
	 * units; for example 33.0 - 6.0 + 1.5 gives 28.5. With no parent or region the maximum counts
	 * as 0.0.
	 */
	private void refreshCalculatedPower()
	{
		UhfReaderConfiguration readerConf = (UhfReaderConfiguration)getParentObject(); 
		double regionMaxPower = 0.0;
		if (readerConf != null && readerConf.getUhfRegion() != null)
			regionMaxPower = readerConf.getUhfRegion().getMaxPower();
		double antennaGain  = txtGain.getValue();
		double cableLoss = txtCableLoss.getValue();
		double calcPower = regionMaxPower - antennaGain + cableLoss;
		txtTxPowerCalculated.setValue(calcPower);
	}

	/**
	 * Snaps the entered RX sensitivity to the nearest step value in the parent's capability range.
	 * If the parent or its capabilities are missing, the field is set to 0.
	 */
	private void recalculateRxSensitivity()
	{
		int newVal = 0;
		UhfReaderConfiguration readerConf = (UhfReaderConfiguration)getParentObject();
		if( readerConf != null && readerConf.getAdditionalDeviceCapabilities() != null )
		{
			int valueToFindIndexFor = (int)txtRxSensitivity.getValue(); 
			// A value of 0 stands for the default type, so the field is left as it is rather than
			// clamped up to the minimum.
			if(valueToFindIndexFor == 0)
				return;
			
			int 	step = readerConf.getAdditionalDeviceCapabilities().getRxSensitivityStep();
			int 	minVal = readerConf.getAdditionalDeviceCapabilities().getMinRxSensitivity();
			int 	maxVal = readerConf.getAdditionalDeviceCapabilities().getMaxRxSensitivity();
			int 	minValIndex = readerConf.getAdditionalDeviceCapabilities().getMinRxSensitivityIndex();
			int 	maxValIndex = readerConf.getAdditionalDeviceCapabilities().getMaxRxSensitivityIndex();
			
			newVal = findIndexValue(minVal, minValIndex, maxVal, maxValIndex, step, valueToFindIndexFor, true);
		}
		txtRxSensitivity.setValue(newVal);
	}

	/**
	 * Snaps the TX power field to the reader's power grid, working in hundredths: 12.49 becomes
	 * 1249 and, with a minimum of 1000 and step 100, snaps to 1200 and shows 12.00. Without a
	 * parent the field is set to 0.
	 */
	private void recalculateTxPower()
	{
		int newVal = 0;
		UhfReaderConfiguration readerConf = (UhfReaderConfiguration)getParentObject();
		if( readerConf != null )
		{
			int 	step = readerConf.getIncrementPower();
			int 	minVal = readerConf.getMinPower();
			int 	maxVal = readerConf.getMaxPower();
			int 	minValIndex = 1;
			// Grid positions are numbered from 1, so a minimum of 1000, a maximum of 3000 and a
			// step of 100 give indices 1 to 21.
			int 	maxValIndex = 1 + (maxVal - minVal) / step ;
			int valueToFindIndexFor = (int)(100 * txtTxPowerActual.getValue()); 
			
			newVal = findIndexValue(minVal, minValIndex, maxVal, maxValIndex, step, valueToFindIndexFor, true);
		}
		txtTxPowerActual.setValue(ABSUtil.round(newVal,2)/100.0);
	}

	/**
	 * Returns the grid position of the current TX power, using the same grid as
	 * recalculateTxPower. It returns 0 when the parent or its device capabilities are missing.
	 */
	private int computeTxPowerIndex()
	{
		int idx = 0;
		UhfReaderConfiguration readerConf = (UhfReaderConfiguration)getParentObject();
		if( readerConf != null && readerConf.getAdditionalDeviceCapabilities() != null  )
		{
			int 	step = readerConf.getIncrementPower();
			int 	minVal = readerConf.getMinPower();
			int 	maxVal = readerConf.getMaxPower();
			int 	minValIndex = 1;
			int 	maxValIndex = 1 + (maxVal - minVal) / step ;
			int valueToFindIndexFor = (int)(100 * txtTxPowerActual.getValue()); 
			
			idx = findIndexValue(minVal, minValIndex, maxVal, maxValIndex,step, valueToFindIndexFor, false);
		}
		
		return idx;
	}

	/**
	 * Returns the capability index of the current RX sensitivity, or 0 when the parent or its
	 * capabilities are missing.
	 */
	private int computeRxSensitivityIndex()
	{
		int idx = 0;
		UhfReaderConfiguration readerConf = (UhfReaderConfiguration)getParentObject();
		if( readerConf != null && readerConf.getAdditionalDeviceCapabilities() != null )
		{
			int valueToFindIndexFor = (int)txtRxSensitivity.getValue(); 
			// The default type (value 0) always maps to index 1, whatever the capability range is.
			if(valueToFindIndexFor == 0)
				return 1;
			
			int 	step = readerConf.getAdditionalDeviceCapabilities().getRxSensitivityStep();
			int 	minVal = readerConf.getAdditionalDeviceCapabilities().getMinRxSensitivity();
			int 	maxVal = readerConf.getAdditionalDeviceCapabilities().getMaxRxSensitivity();
			int 	minValIndex = readerConf.getAdditionalDeviceCapabilities().getMinRxSensitivityIndex();
			int 	maxValIndex = readerConf.getAdditionalDeviceCapabilities().getMaxRxSensitivityIndex();
			
			idx = findIndexValue(minVal, minValIndex, maxVal, maxValIndex, step, valueToFindIndexFor, false);
		}
		return idx;
	}

	/**
	 * Finds the step value closest to the given value (or its index when returnValue is false),
	 * clamped to the [minVal, maxVal] range.
	 */
	private int findIndexValue(int minVal, int minValIndex, int maxVal, int maxValIndex, int step,
			int valueToFindIndexFor, boolean returnValue)
	{
		// Values at or beyond either end return that end directly, so the search below only
		// handles values strictly inside the range.
		if(valueToFindIndexFor <= minVal)
			return returnValue? minVal: minValIndex;
		if(valueToFindIndexFor >= maxVal)
			return returnValue? maxVal: maxValIndex;
		
		// These starting values are replaced on the first loop pass, because any difference is
		// smaller than Integer.MAX_VALUE.
		int index = minValIndex;
		int value = minVal + step;
		int cnt = minValIndex + 1;
		int actualValue = minVal + step;
		int closestDifference = Integer.MAX_VALUE;

		// Walks the candidates minVal+step, minVal+2*step and so on up to maxVal, with cnt holding
		// each one's index. For example, with min 1000, index 1, step 100 and target 1249, the
		// differences are 149, 49, 51 and more, so 1200 or index 3 is returned.
		while(actualValue <= maxVal)
		{
			int actualDifference = actualValue - valueToFindIndexFor;
			if(actualDifference == 0)
			{
				if(returnValue)
					return actualValue;
				else
					return cnt;
			}
			
			if(actualDifference < 0)
				actualDifference =  -1 * actualDifference;
			
			// The strict comparison keeps the earlier candidate on a tie, so a target of 1250
			// between 1200 and 1300 resolves to 1200.
			if(actualDifference < closestDifference)
			{
				closestDifference = actualDifference;
				index = cnt;
				value = actualValue;
			}
			
			cnt++;
			actualValue += step;
		}
		if(returnValue)
			return value;
		else
			return index;
	}

	@Override
	public PersistentObject load(long oID) throws Exception
	{		
		// Loads through the application server's generic access manager, using
		// UhfAntennaConfiguration as the type to load.
		return ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad( oID, UhfAntennaConfiguration.class );
	}

	@Override
	public void store() throws Exception
	{
		PersistentObject po = getCurrentObject();
		ProxyAppServer.getInstance().getApplicationAccessMgr().genericUpdate(po);
		
	}
	@Override
	public void create() throws Exception
	{
		PersistentObject po = getCurrentObject();
		// The ID returned by the server is written back so later stores update this same record.
		long id = ProxyAppServer.getInstance().getApplicationAccessMgr().genericCreate(po);
		po.setID(id);
	}
	
	public void remove()
	{		
	}

	protected void initialize()
	{
		// The bundle is fetched again here because the field is transient and so can be null after
		// deserialization.
		res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");
		
		lblIpAddress = new JLabel();
		lblIpAddress.setText(res.getString("lblAddress_Text"));
		
		txtIpAddress = new JABSRedisplayField();
		txtIpAddress.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		lblPortNumber = new JLabel();
		lblPortNumber.setText(res.getString("lblPortNumber_Text"));
		
		txtPortNumber = new JABSRedisplayField();
		txtPortNumber.setHorizontalAlignment(SwingConstants.RIGHT);
		txtPortNumber.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);
		
		lblDescription = new JLabel();
		lblDescription.setText(res.getString("lblDescription_Text"));
		
		txtDescription = new JABSRedisplayField();
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblAntennaNumber = new JLabel();
		lblAntennaNumber.setText(res.getString("lblAntennaNumber_Text"));
		
		txtAntennaNumber = new JABSNumberTextField();
		txtAntennaNumber.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAntennaNumber.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);
		txtAntennaNumber.setNotNull(true);
		// The minimum of 1 pairs with the 4 or 32 maximum set in mapObjectToScreen.
		txtAntennaNumber.setMinValue(1L);
		lblAntennaNumber.setLabelFor(txtAntennaNumber);
		
		cbActive = new JABSCheckBox();
		cbActive.setText(res.getString("cbActive_Text"));
		cbActive.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		lblAntennaProperties = new JABSFaddingLabel();
		lblAntennaProperties.setText(res.getString("lblAntennaProperties_Text"));
		
		lblAntennaModel = new JLabel();
		lblAntennaModel.setText(res.getString("lblAntennaModel_Text"));
		
		cmbAntennaModel = UhfAntennaModelComboBox.createEmptyComboBox();
		// Choosing a model copies its gain into the form and recomputes calculated power; a null
		// selection keeps the old gain but still recomputes.
		cmbAntennaModel.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent evt)
			{
				UhfAntennaModel selected = (UhfAntennaModel) cmbAntennaModel.getSelectedItem();
				if (selected != null)
					txtGain.setValue(selected.getGain());
				refreshCalculatedPower();
			}
		});
		cmbAntennaModel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbAntennaModel.setNotNull(true);
		cmbAntennaModel.refresh(null);
		
		lblAntennaModel.setLabelFor(cmbAntennaModel);
		
		lblGain = new JLabel();
		lblGain.setText(res.getString("lblGain_Text"));
		
		txtGain = new JABSRealTextField();
		txtGain.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		lblDbx = new JLabel[ NO_OF_DBX_LBLS ];
		for (int i = 0; i < NO_OF_DBX_LBLS; i++)
		{
			lblDbx[i] = new JLabel();
			lblDbx[i].setText("dBx");
		}
	
		lblAntennaSettings = new JABSFaddingLabel();
		lblAntennaSettings.setText(res.getString("lblAntennaSettings_Text"));
		
		lblCableLoss = new JLabel();
		lblCableLoss.setText(res.getString("lblCableLoss_Text"));
		
		txtCableLoss = new JABSRealTextField(6,2);
		txtCableLoss.setPositive(true);
		txtCableLoss.setNotNull(true);
		txtCableLoss.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Calculated power depends on cable loss, so it is refreshed whenever the field loses
		// focus.
		txtCableLoss.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				refreshCalculatedPower();
			}});
		lblCableLoss.setLabelFor(txtCableLoss);
		
		lblTxPowerActual = new JLabel();
		lblTxPowerActual.setText(res.getString("lblTxPowerActual_Text"));
		
		txtTxPowerActual = new JABSRealTextField(6,2);
		// Leaving the field snaps the typed power to the reader's grid.
		txtTxPowerActual.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				recalculateTxPower();
			}});
		
		txtTxPowerActual.setNotNull(true);
		txtTxPowerActual.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		lblTxPowerActual.setLabelFor(txtTxPowerActual);
		
		lblTxPowerCalculated = new JLabel();
		lblTxPowerCalculated.setText(res.getString("lblTxPowerCalculated_Text"));
		
		txtTxPowerCalculated = new JABSRealTextField(6,2);
		txtTxPowerCalculated.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		lblTxPowerCalculated.setLabelFor(txtTxPowerCalculated);
		
		lblRxSensitivity = new JLabel();
		lblRxSensitivity.setText(res.getString("lblRxSensitivity_Text"));
		
		// Button values are 0 for default and 1 for specified, matching the checks in
		// mapObjectToScreen and validateObject.
		rbRxSensitivityType = new UhfAntennaConfigurationTableModel.RxSensitivityTypeRBBtnGroup().createABSRBBtnGroup();
		rbRxSensitivityType.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				int newSelection = rbRxSensitivityType.getSelectedValue();
				// Acts only on a real change of selection, so clicking the already selected button
				// leaves the field alone.
				if(prevRxSensitivityType != newSelection)
				{
					txtRxSensitivity.setEnabled(newSelection == 1);
					if(newSelection == 1)
					{
						// Switching to specified with an empty value fills in the parent's minimum
						// before snapping, so the field never starts as 0.
						if(txtRxSensitivity.getValue() == 0)
							txtRxSensitivity.setValue(minRxSensitivity);
						recalculateRxSensitivity();
					}
					else if(newSelection == 0)
						txtRxSensitivity.setValue(0);
				}
				// Recorded after every action so the next event compares against the current
				// choice.
				prevRxSensitivityType = rbRxSensitivityType.getSelectedValue();
			}
		});
		
		txtRxSensitivity = new JABSNumberTextField(3);
		// Typing a value while default is selected switches the type to specified;
		// prevRxSensitivityType is set to 0 first so the switch counts as a change from default.
		// The value is then snapped.
		txtRxSensitivity.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				if(rbRxSensitivityType.getSelectedValue() == 0)
				{
					prevRxSensitivityType = 0;
					rbRxSensitivityType.setSelectedValue(1);
				}
				recalculateRxSensitivity();
			}});
		txtRxSensitivity.setNotNull( true );
		txtRxSensitivity.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblRxSensitivity.setLabelFor(txtRxSensitivity);
	}

	/**
	 * Builds the components through initialize, then places them on a grid of labels in column 1,
	 * fields from column 2 and dBx unit labels after each numeric field.
	 */
	protected void jbInit()
	{
		initialize();
		
		ABSGridBagPanel gridBagPnl = new ABSGridBagPanel();
		
		int idx=1;
		// row 1
		gridBagPnl.addComponent(lblIpAddress,idx, 1);
		gridBagPnl.addFilledComponent(txtIpAddress,idx, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		gridBagPnl.addComponent(lblPortNumber,idx, 4);
		gridBagPnl.addComponent(txtPortNumber,idx, 5, 2, 1);
				
		// row 2
		idx++;
		gridBagPnl.addComponent(lblDescription, idx, 1);
		gridBagPnl.addFilledComponent(txtDescription, idx, 2, 6, 1, GridBagConstraints.HORIZONTAL);
		// row 3
		idx++;
		gridBagPnl.addComponent(lblAntennaNumber, idx, 1);
		gridBagPnl.addComponent(txtAntennaNumber, idx, 2, 1, 1);
		gridBagPnl.addComponent(cbActive, idx, 4, 2, 1);
		
		// row 4 - Antenna Properties
		idx++;
		gridBagPnl.addFilledComponent(lblAntennaProperties, idx, 1, 7, 1, GridBagConstraints.HORIZONTAL); 
		// row 5
		idx++;
		gridBagPnl.addComponent(lblAntennaModel, idx, 1);
		gridBagPnl.addFilledComponent(cmbAntennaModel, idx, 2, 6, 1, GridBagConstraints.HORIZONTAL);
		// row 6
		idx++;
		gridBagPnl.addComponent(lblGain, idx, 1);
		gridBagPnl.addComponent(txtGain, idx, 2, 1, 1);
		gridBagPnl.addComponent(lblDbx[0], idx, 3, 1, 1);
		
		// row 7 - AntennaSettings
		idx++;
		gridBagPnl.addFilledComponent(lblAntennaSettings, idx, 1, 7, 1, GridBagConstraints.HORIZONTAL);
		// row 8
		idx++;
		gridBagPnl.addComponent(lblCableLoss, idx, 1);
		gridBagPnl.addComponent(txtCableLoss, idx, 2, 1, 1);
		gridBagPnl.addComponent(lblDbx[1], idx, 3, 1, 1);

		// row 9
		idx++;
		gridBagPnl.addComponent(lblTxPowerActual, idx, 1);
		gridBagPnl.addComponent(txtTxPowerActual, idx, 2, 1, 1);
		gridBagPnl.addComponent(lblDbx[2], idx, 3, 1, 1);

		gridBagPnl.addComponent(lblTxPowerCalculated, idx, 4);
		gridBagPnl.addComponent(txtTxPowerCalculated, idx, 5, 1, 1);
		gridBagPnl.addComponent(lblDbx[3], idx, 6, 1, 1);

		// row 10
		idx++;
		gridBagPnl.addComponent(lblRxSensitivity, idx, 1);
		// The two radio buttons of the RX sensitivity group share row 10 with the value field and
		// its unit label.
		gridBagPnl.addComponent(rbRxSensitivityType.getRBButton(0), idx, 2, 2, 1);
		gridBagPnl.addComponent(rbRxSensitivityType.getRBButton(1), idx, 4, 1, 1);
		gridBagPnl.addFilledComponent(txtRxSensitivity, idx, 5, 1, 1, GridBagConstraints.HORIZONTAL);
		gridBagPnl.addComponent(lblDbx[4], idx, 6, 1, 1);

		idx++;
		setLayout(new BorderLayout());
		add(gridBagPnl, BorderLayout.CENTER);
	}
	
	@Override
	protected boolean validateObject()
	{
		// Recalculation runs first so that the checks below, and the later mapping, see snapped
		// values and an up-to-date calculated power.
		refreshCalculatedPower();
		recalculateRxSensitivity();
		recalculateTxPower();
		if( !super.validateObject() )
			return false;

		UhfReaderConfiguration readerConf = (UhfReaderConfiguration)getParentObject();
		if( readerConf != null && readerConf.getAdditionalDeviceCapabilities() != null)
		{
			int minPower = readerConf.getMinPower();
			int maxPower = readerConf.getMaxPower();
			double power = txtTxPowerActual.getValue();			
			// Converts to hundredths, truncating, to compare with the reader's integer limits; for
			// example 25.5 becomes 2550.
			int actualPower = (int)(100 * power);
			
			// Limits are shown back in display units, so a minimum of 1000 appears as 10.00.
			if(actualPower < minPower || actualPower > maxPower)
			{
				JOptionPane.showMessageDialog(
					this, 
					res.getString("lblTxPowerActual_Text")+" (" + nf.format(power) + ") " 
					+ res.getString("msIsNotValid")+ "\n" 
					+ res.getString("msgTxPower1") + " "
					+ nf.format(ABSUtil.round(minPower,2)/100.0) + " " + res.getString("msgAnd") + " " + nf.format(ABSUtil.round(maxPower,2)/100.0) + "!" + "", 
					res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE
				);
				return false;				
			}
			
			// Sensitivity range is enforced only for the specified type; the default value 0 is
			// never checked.
			if( readerConf.getAdditionalDeviceCapabilities() != null && rbRxSensitivityType.getSelectedValue() == 1 )
			{
				int minRx = readerConf.getAdditionalDeviceCapabilities().getMinRxSensitivity();
				int maxRx = readerConf.getAdditionalDeviceCapabilities().getMaxRxSensitivity();
				long actualRx = txtRxSensitivity.getValue();			
				
				if(actualRx > maxRx || actualRx < minRx)
				{
					JOptionPane.showMessageDialog(
								this, 
								res.getString("lblRxSensitivity_Text") + " (" + actualRx + ") " 
								+ res.getString("msIsNotValid")+ "\n" 
								+ res.getString("msgRxSensitivity1") + " "
								+ minRx + " " + res.getString("msgAnd") + " " + maxRx + "!" + "", 
								res.getString("msgError"),
								JOptionPane.ERROR_MESSAGE
							);
					return false;					
				}
			}
			
			double powerCalculated = txtTxPowerCalculated.getValue();
			// Exceeding the region's maximum total power only shows a warning and does not stop
			// the save.
			if(readerConf.getUhfRegion() != null && powerCalculated > readerConf.getUhfRegion().getMaxTotalPower())
			{
				JOptionPane.showMessageDialog(this, res.getString("txtWarningPowerToHigh"), 
						res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);				
			}
		}
		
		// A cable loss of zero is rejected even when no parent is present.
		if(txtCableLoss.getValue() == 0.0)
		{
			JOptionPane.showMessageDialog(
				this, 
				res.getString("txtCableLossCannotBeZero"), 
				res.getString("msgError"),
				JOptionPane.ERROR_MESSAGE
			);
			return false;
		}
		
		int mode = getMode();
		// In mode 1 the antenna number must differ from every configuration the parent already
		// holds.
		if( mode == 1 && readerConf != null)
		{
			ArrayList<UhfAntennaConfiguration> antennaConfigurations = readerConf.getAllUhfAntennaConfiguration();
			if( antennaConfigurations != null)
			{
				Iterator<UhfAntennaConfiguration> it = antennaConfigurations.iterator();
				while( it.hasNext() )
				{
					UhfAntennaConfiguration ac = it.next();
					if(ac.getAntennaNumber() == txtAntennaNumber.getValue())
					{
						JOptionPane.showMessageDialog(
								this, 
								res.getString("msgAntennaNumberExists"), 
								res.getString("msgError"),
								JOptionPane.ERROR_MESSAGE
							);
						return false;						
					}
				}
			}
		}

		return true;
	}	

	//end class JUhfAntennaConfiguration
}
