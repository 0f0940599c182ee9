package obvatia.forms.scan;

import obvatia.bl.customer.Language;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSScientificNumberTextField;
import obvatia.swing.JABSSelectDateField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class RegisterTreatmentsPanel extends JPanel {
	ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentScan_Res");
	/**
	 * Constant that indicates INQUIRY mode (ONLY VIEW DATA, NO MODIFY).
	 */
	public static final int DIALOG_MODE_INQUIRY = 0;
	
	
	
	/**
	 * Treatments read from the TreatmentScans of the shown scan.
	 * The "defaultTreatmentList" is used for registering treatments,
	 * the "treatmentsListFromTreatmentScan" is used for viewing treatments.
	 */
	private ArrayList<?> treatmentsListFromTreatmentScan = null;

	
	/**
	 * Constant that indicates MODIFY mode (FULL FLEDGED OPERATIONAL MODE).
	 */
	public static final int DIALOG_MODE_MODIFY = 1;

	/**
	 * This list holds the treatment types (TreatmentTypePerBU) that can be registered.
	 */
	private ArrayList<?> defaultTreatmentsList = null;

	/**
	 * TextBox Constant entry for "NULL" representation.
	 */
	private static final String TXTDUMMY = "\0";

	/**
	 * Main Mode for the Dialog, initialized in the Constructor and not changed afterwards.
	 */
	private int dialogMode;

	/**
	 * The parent Dialog.
	 */
	private JDialog parentDialog;

	/**
	 * The treatment date used for the registered treatment scans.
	 */
	private Date treatmentDate;
	
	/**
	 * Tabbed panel with all the treatments that can be registered for a given scan.
	 */
	private JTabbedPane tabbedPanel;
	/**
	 * The treatment title label.
	 */
	private JABSFaddingLabel lblTreatmentTitle[];
	/**
	 * Checkbox that must be pressed if this treatment must be registered for the scans.
	 */
	private JABSCheckBox cbRegisterTreatment[];
	/**
	 * The treatment Date label.
	 */
	private JLabel lblTreatmentDate[];
	/**
	 * The treatment Date Field.
	 */
	private JABSDateField dfTreatmentDate[];
	/**
	 * The treatment notes label.
	 */
	private JABSFaddingLabel lblNotes[];
	/**
	 * The treatment notes TextArea.
	 */
	private JABSTextArea txtNotes[];
	/**
	 * The treatment notes ScrollPane.
	 */
	private JScrollPane scrollPaneNotes[];
	/**
	 * The treatment characteristics ScrollPane.
	 */
	private JScrollPane scrollPaneChars[];
	/**
	 * The treatment characteristic labels.
	 */
	private JLabel lblCharacteristic[][];
	/**
	 * The treatment characteristic control objects.
	 * This can be JComboBox, JABSStringTextField, JABSRealTextField, JABSScientificNumberTextField or JABSSelectDateField.
	 */
	private JComponent cmbCharacteristic[][];

	
	/**
	 * This filter is used to obtain only the treatments types that must be displayed for this screen.
	 */
	private String treatmentTypeIDs = null;
	
	/**
	 * <code>FocusListener</code> that will determine the visual location and size of the focused components
	 */
	private FocusListener focusListener = null;
	
	/**
	 * This flag defines if the treatments that must be displayed are active or inactive.
	 * The inactive treatments are not used for new registrations, only for viewing treatments already registered.
	 */
	private Boolean onlyActive;

	private CleanroomBatch cleanroomBatch;

	/**
	 * Constructor for <code>RegisterTreatmentsPanel</code>.
	 * @param dialogMode determines if the data must be shown on screen in INQUIRY/MODIFY mode.
	 * @param parentDialog is the parent dialog that is responsible for this panel.
	 * @param treatmentTypeIDs the allowed treatment types to be shown on screen.
	 * @param onlyActive flag that indicates if the treatment must be active or inactive.
	 */
	public RegisterTreatmentsPanel(int dialogMode, JDialog parentDialog, String treatmentTypeIDs, Boolean onlyActive) {
		this(dialogMode, parentDialog, treatmentTypeIDs, onlyActive, null);
	}
	
	/**
	 * Constructor for <code>RegisterTreatmentsPanel</code>.
	 * @param dialogMode determines if the data must be shown on screen in INQUIRY/MODIFY mode.
	 * @param parentDialog is the parent dialog that is responsible for this panel.
	 * @param treatmentTypeIDs the allowed treatment types to be shown on screen.
	 * @param onlyActive flag that indicates if the treatment must be active or inactive.
	 * @param cleanroomBatch when not null only the matching treatment type definition is retrieved.
	 */
	public RegisterTreatmentsPanel(int dialogMode, JDialog parentDialog, String treatmentTypeIDs, Boolean onlyActive, CleanroomBatch cleanroomBatch) {
		this.dialogMode = dialogMode;
		this.parentDialog = parentDialog;
		this.treatmentTypeIDs = treatmentTypeIDs;
		this.onlyActive = onlyActive;
		this.cleanroomBatch = cleanroomBatch;
		res = ABSResourceBundle.getBundle("TreatmentScan_Res");
		// On focus, the component's rows are scrolled into view inside its parent panel so fields
		// further down a long characteristics list stay visible.
		this.focusListener = new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				Component focusedComp = e.getComponent();
				((JPanel) focusedComp.getParent()).scrollRectToVisible(new Rectangle(0, focusedComp.getY(), focusedComp.getWidth(), focusedComp.getHeight()));
				RegisterTreatmentsPanel.this.repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		};
		initialize();
	}

	/**
	 * Constructor for <code>RegisterTreatmentsPanel</code>.
	 */
	public RegisterTreatmentsPanel(int dialogMode, String treatmentTypeIDs) {
		this.dialogMode = dialogMode;
		this.parentDialog = null;
		this.treatmentTypeIDs = treatmentTypeIDs;
		res = ABSResourceBundle.getBundle("TreatmentScan_Res");
		initialize();
	}

	/**
	 * Sets the treatment date used for the registered treatment scans.
	 * @param newDate the new treatment date.
	 */
	public void setTreatmentDate(Date newDate) {
		treatmentDate = newDate;
	}

	/**
	 *  Initializes properties of the DataPanel.
	 */
	public void initialize() {
		ArrayList treatmentsList = loadDefaultData();
		initialize(treatmentsList);
	}
	
	/**
	 *  Initializes properties of the DataPanel.
	 * @param data the list of treatments to display on this dialog.
	 */
	private void initialize(ArrayList data) {
		this.setLayout(new BorderLayout());
		this.removeAll();
		
		tabbedPanel = new JTabbedPane(); 
	    tabbedPanel.setUI( new MyTabbedPaneUI() );

		TreatmentTypePerBU ttbu;
		Object obj;
		// With null or empty data the arrays keep their earlier contents and only an empty tab
		// pane is added.
		if (data != null && data.size() > 0) {
			Language lang = ABSSettings.getCurrentLanguage();
			ttbu = null;
			obj = null;
			int noOfTabs = data.size();
			lblTreatmentTitle = new JABSFaddingLabel[noOfTabs];
			cbRegisterTreatment = new JABSCheckBox[noOfTabs];
			lblTreatmentDate = new JLabel[noOfTabs];
			dfTreatmentDate = new JABSDateField[noOfTabs];
			lblNotes = new JABSFaddingLabel[noOfTabs];
			txtNotes = new JABSTextArea[noOfTabs];
			scrollPaneNotes = new JScrollPane[noOfTabs];
			scrollPaneChars = new JScrollPane[noOfTabs];
			lblCharacteristic = new JLabel[noOfTabs][];
			cmbCharacteristic = new JComponent[noOfTabs][];
			
			// minIdx tracks the first tab registered by default, so that tab opens selected; when
			// none is, the tab pane keeps its own default selection.
			int minIdx = -1;
			for (int tIdx=0; tIdx < noOfTabs; tIdx++) {
				obj = data.get(tIdx);
				if (obj instanceof TreatmentTypePerBU) {
					ttbu = (TreatmentTypePerBU) obj;
					// Only the first register-by-default tab is remembered, so later ones do not
					// override the selection.
					if (ttbu.isRegisterByDefault() && minIdx < 0) minIdx = tIdx;
					tabbedPanel.addTab(
							ttbu.getTreatmentType().getCode(),
							buildTreatmentTypePanel(ttbu, lang, tIdx));
					tabbedPanel.setBackgroundAt(tIdx, 
							ABSUtil.getColorFromHexaValue(ttbu.getTreatmentType().getColor()));
				}
				if (obj instanceof TreatmentScan) {
					tabbedPanel.addTab(
							((TreatmentScan) obj).getTreatmentType().getCode(),
							buildTreatmentTypePanel(obj, lang, tIdx));
					tabbedPanel.setBackgroundAt(tIdx, 
							ABSUtil.getColorFromHexaValue(((TreatmentScan) obj).getTreatmentType().getColor()));
				}
			}
			// Only the first nine tabs get the 1-9 mnemonics; further tabs have none.
			if (noOfTabs > 0) tabbedPanel.setMnemonicAt(0, KeyEvent.VK_1);
			if (noOfTabs > 1) tabbedPanel.setMnemonicAt(1, KeyEvent.VK_2);
			if (noOfTabs > 2) tabbedPanel.setMnemonicAt(2, KeyEvent.VK_3);
			if (noOfTabs > 3) tabbedPanel.setMnemonicAt(3, KeyEvent.VK_4);
			if (noOfTabs > 4) tabbedPanel.setMnemonicAt(4, KeyEvent.VK_5);
			if (noOfTabs > 5) tabbedPanel.setMnemonicAt(5, KeyEvent.VK_6);
			if (noOfTabs > 6) tabbedPanel.setMnemonicAt(6, KeyEvent.VK_7);
			if (noOfTabs > 7) tabbedPanel.setMnemonicAt(7, KeyEvent.VK_8);
			if (noOfTabs > 8) tabbedPanel.setMnemonicAt(8, KeyEvent.VK_9);
			if (minIdx >= 0) tabbedPanel.setSelectedIndex(minIdx);
		}
		this.add(tabbedPanel, BorderLayout.CENTER);
	}

	/**
	 * Build one panel for one treatment type with all its characteristics.
	 * @param obj the object to display on screen: either TreatmentTypePerBU or TreatmentScan.
	 * @param lang the Language to use for the internationalized labels.
	 * @param tIdx the sequence number of the treatment type.
	 * @return the build panel based on the historical data (TreatmentScan) or based on the Template/Default values (TreatmentTypePerBU) if no historical data is found.
	 */
	private JPanel buildTreatmentTypePanel(Object obj, Language lang, int tIdx) {
		JPanel panel = new JPanel(new BorderLayout());

		TreatmentTypePerBU ttbu = null;
		TreatmentScan treatmentScan = null;
		TreatmentType tt = null;
		
		if (obj instanceof TreatmentTypePerBU) {
			ttbu = (TreatmentTypePerBU) obj;
			tt = ttbu.getTreatmentType();
		}
		if (obj instanceof TreatmentScan) {
			treatmentScan = (TreatmentScan) obj;
			tt = treatmentScan.getTreatmentType();
		}
		
			String strDesc = "";
			if (tt.getDescription(lang) != null) {
				strDesc = tt.getDescription(lang).getDescription();
				if (strDesc == null) strDesc = "";
			}
			lblTreatmentTitle[tIdx] = new JABSFaddingLabel();
			lblTreatmentTitle[tIdx].setText(strDesc);
			
			lblNotes[tIdx] = new JABSFaddingLabel();
			lblNotes[tIdx].setText(res.getString("lblNotes"));
			
			txtNotes[tIdx] = new JABSTextArea();
			txtNotes[tIdx].setNoOfChars(1000);
			txtNotes[tIdx].setMaxCharsPerLine(1000);
			txtNotes[tIdx].setWrapStyleWord(true);
			txtNotes[tIdx].setCaretPosition(0);
			if (this.dialogMode == RegisterTreatmentsPanel.DIALOG_MODE_INQUIRY) {
				txtNotes[tIdx].setEnabled(false);
			}
			scrollPaneNotes[tIdx] = new JScrollPane(txtNotes[tIdx]);
			scrollPaneNotes[tIdx].setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPaneNotes[tIdx].setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPaneNotes[tIdx].setPreferredSize(ABSGridBagPanel.HUGE_FIELD);

			if (ttbu != null) {
				cbRegisterTreatment[tIdx] = new JABSCheckBox();
				cbRegisterTreatment[tIdx].setText(res.getString("cbRegisterThisTreatment"));
				// When a treatment type filter is given, every shown treatment starts checked,
				// whatever its register-by-default flag.
				if (this.treatmentTypeIDs != null) {
					// A treatment type filter is given: every shown treatment is registered
					cbRegisterTreatment[tIdx].setSelected(true);
				} else {
					cbRegisterTreatment[tIdx].setSelected(ttbu.isRegisterByDefault());
				}

				// A cleanroom batch forces registration and locks the checkbox, which overrides
				// the filter and default above.
				if (this.cleanroomBatch != null) {
					cbRegisterTreatment[tIdx].setSelected(true);
					cbRegisterTreatment[tIdx].setEnabled(false);
				}
			}
			if (treatmentScan != null) {
				lblTreatmentDate[tIdx] = new JLabel();
				lblTreatmentDate[tIdx].setText(res.getString("lblTreatmentDate_Text"));
				dfTreatmentDate[tIdx] = new JABSDateField();
				if (this.dialogMode == RegisterTreatmentsPanel.DIALOG_MODE_INQUIRY) {
					dfTreatmentDate[tIdx].setEnabled(false);
				}
			}

			// The characteristics panel spans this many grid rows; line is advanced by the same
			// amount so the notes follow it.
			int noOfColumnsChars = 3;
			{
				ABSGridBagPanel ttPanel = new ABSGridBagPanel();
				int line = 1;
				ttPanel.addFilledComponent(lblTreatmentTitle[tIdx], line, 1, 5, 1, 2);

				if (treatmentScan != null) {
					ttPanel.addFilledComponent(lblNotes[tIdx], line, 6, 5, 1, 2);
				}
				line += 1;
				
				if (ttbu != null) {
					ttPanel.addComponent(cbRegisterTreatment[tIdx], line, 1, 2, 1);
					line += 1;
				}
				if (treatmentScan != null) {
					ttPanel.addComponent(lblTreatmentDate[tIdx], line, 1, 1, 1);
					ttPanel.addComponent(dfTreatmentDate[tIdx], line, 2, 1, 1);
					ttPanel.addFilledComponent(scrollPaneNotes[tIdx], line, 6, 5, noOfColumnsChars, 1);
					line += 1;
				}
				
				if (ttbu != null) ttPanel.addFilledComponent(buildCharacteristicsPanel(ttbu.getTreatmentType().getCharacteristicsTemplate().getCharacteristicsTemplateLines(), ttbu, lang, tIdx), line, 1, 5, noOfColumnsChars, 1);
				if (treatmentScan != null) ttPanel.addFilledComponent(buildCharacteristicsPanel(treatmentScan.getAllTreatmentScanCharacteristics(), treatmentScan, lang, tIdx), line, 1, 5, noOfColumnsChars, 1);
				line += noOfColumnsChars;

				// For registration the notes go below the characteristics; for historical scans
				// they sit beside them on the date row.
				if (treatmentScan == null) {				
					ttPanel.addFilledComponent(lblNotes[tIdx], line, 1, 5, 1, 2);
					line += 1;
					int noOfColumnsNotes = 6;
					ttPanel.addFilledComponent(scrollPaneNotes[tIdx], line, 1, 5, noOfColumnsNotes, 1);
					line += noOfColumnsNotes;
				}

				panel.add(ttPanel, BorderLayout.CENTER);
			}
		
		return panel;
	}
	
	/**
	 * Build one panel for the characteristics of one treatment type.
	 * @param data the list to display on screen: either CharacteristicsTemplateLine or TreatmentScanCharacteristic.
	 * @param parentObject the TreatmentTypePerBU or TreatmentScan the characteristics belong to.
	 * @param lang the Language to use for the internationalized labels.
	 * @param tIdx the sequence number of the treatment type.
	 * @return the build panel based on the historical data (TreatmentScan) or based on the Template/Default values (TreatmentTypePerBU) if no historical data is found.
	 */
	private JScrollPane buildCharacteristicsPanel(ArrayList data, Object parentObject, Language lang, int tIdx) {
		if (data == null) data = new ArrayList();
		int noOfChars = data.size();
		Characteristic cht = null;
		Object obj = null;
		String strDesc = "";
		if (noOfChars > 0) {
			lblCharacteristic[tIdx] = new JLabel[noOfChars];
			cmbCharacteristic[tIdx] = new JComponent[noOfChars];
		}
		
		ABSGridBagPanel cPanel = new ABSGridBagPanel();
		JComponent comp = null;
		// Becomes false as soon as one historical characteristic is found, which gives scanned
		// data the smaller scroll area.
		boolean defaultUse = true;
		for (int cIdx=0; cIdx < noOfChars; cIdx++) {
			obj = data.get(cIdx);
			cht = null;
			
			if (obj instanceof CharacteristicsTemplateLine) {
				cht = ((CharacteristicsTemplateLine) obj);
			}
			if (obj instanceof TreatmentScanCharacteristic) {
				cht = ((TreatmentScanCharacteristic) obj).getCharacteristic();
				defaultUse = false;
			}
			
			strDesc = "";
			if (cht.getDescription(lang) != null && cht.getDescription(lang).getDescription() != null) {
				strDesc = cht.getDescription(lang).getDescription();
			}
			lblCharacteristic[tIdx][cIdx] = new JLabel();
			lblCharacteristic[tIdx][cIdx].setText(strDesc);

			comp = buildCharacteristicInputControl(cht, parentObject);
			cmbCharacteristic[tIdx][cIdx] = comp;
			lblCharacteristic[tIdx][cIdx].setLabelFor(comp);
			
			if(cht.isKeepValue()) {
				// Kept values are owned by the parent RegisterTreatmentScanDialog, so this path
				// needs that dialog type; with the two-argument constructor parentDialog is null.
				HashMap<String, HashMap<String, Object>> keptValues = ((RegisterTreatmentScanDialog) parentDialog).getKeptValues();
				if(keptValues == null) {
					keptValues = new HashMap<>();
				}
				
				String treatmentTypeCode = null;
				if(parentObject instanceof TreatmentTypePerBU) {
					treatmentTypeCode = ((TreatmentTypePerBU)parentObject).getTreatmentType().getCode();
				} else if(parentObject instanceof TreatmentScan){
					treatmentTypeCode = ((TreatmentScan)parentObject).getTreatmentType().getCode();	
				}
				
				// Kept values are keyed by treatment type code, then by the characteristic's label
				// text in the current language, so two characteristics with the same description
				// share one entry.
				HashMap<String, Object> treatmentCharacteristicsKeptValues = keptValues.get(treatmentTypeCode);
				if(treatmentCharacteristicsKeptValues == null) {
					treatmentCharacteristicsKeptValues = new HashMap<>();
				}
				
				if(treatmentCharacteristicsKeptValues.containsKey(strDesc) && treatmentCharacteristicsKeptValues.get(strDesc) != null) {
					Object keptValue = treatmentCharacteristicsKeptValues.get(strDesc);
					// This must mirror the choice in buildCharacteristicInputControl so the cast
					// below matches the control that was actually built.
					if(cht.getCharacteristicsPredefValues() == null || cht.getCharacteristicsPredefValues().isEmpty() || parentObject instanceof TreatmentScan || cht.getDatatype() == 3) {
						switch (cht.getDatatype()) {
						case 1:
							// Number
							((JABSRealTextField) comp).setValue(Double.parseDouble(keptValue.toString()));
							break;
						case 2:
							// String
							((JABSStringTextField) comp).setText(keptValue.toString());
							break;
						case 3:
							// Date
							((JABSSelectDateField) comp).setDate((Date) keptValue);
							break;
						case 4:
							// Scientific Number
							((JABSScientificNumberTextField) comp).setValue(Double.parseDouble(keptValue.toString()));
							break;
						}
					} else {
						((JComboBox) comp).setSelectedItem(keptValue);
					}
				} else {
					// A characteristic seen for the first time gets a null entry;
					// storeCharacteristicsWithKeepValueAttribute fills only keys that already
					// exist, so this marks it for keeping.
					treatmentCharacteristicsKeptValues.put(strDesc, null);
					keptValues.put(treatmentTypeCode, treatmentCharacteristicsKeptValues);				
				}
				((RegisterTreatmentScanDialog)parentDialog).setKeptValues(keptValues);
			}
			
			// Template rows are padded with blank labels on both sides, indenting them compared to
			// historical rows.
			if (obj instanceof CharacteristicsTemplateLine) {
				cPanel.addComponent(new JLabel("   "), cIdx, 1, 1, 1);
			}
			
			cPanel.addComponent(lblCharacteristic[tIdx][cIdx], cIdx, 2, 1, 1);
			if (cmbCharacteristic[tIdx][cIdx] instanceof JABSSelectDateField) {
				cPanel.addComponent(cmbCharacteristic[tIdx][cIdx], cIdx, 3, 3, 1);
			} else {
				cPanel.addFilledComponent(cmbCharacteristic[tIdx][cIdx], cIdx, 3, 3, 1, 2);
			}
			
			if (obj instanceof CharacteristicsTemplateLine) {
				cPanel.addComponent(new JLabel("   "), cIdx, 6, 1, 1);
			}
		}

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(cPanel, BorderLayout.NORTH);
		scrollPaneChars[tIdx] = new JScrollPane(panel);
		scrollPaneChars[tIdx].setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPaneChars[tIdx].setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		if (defaultUse) {
			scrollPaneChars[tIdx].setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
		} else {
			scrollPaneChars[tIdx].setPreferredSize(ABSGridBagPanel.HUGE_FIELD);
		}
		return scrollPaneChars[tIdx];
	}
	
	/**
	 * Build the control that can represent the characteristic Input Control for the given Characteristic.
	 * @param ch the Characteristic that holds the definitions for the given input control.
	 * @param parentObject the parent object: must be TreatmentScan or TreatmentTypePerBU.
	 * @return the created Input Control.
	 */
	private JComponent buildCharacteristicInputControl(Characteristic ch, Object parentObject) {
		JComponent comp = null;
		// Date characteristics never get a combo box, whatever their predefined values, and skip
		// the ENTER-key and focus-listener setup below.
		if(ch.getDatatype() == 3) {			
			JABSSelectDateField field = new JABSSelectDateField(4, null, null, true, ch.isMandatory(), false);
			
			// The default string "CURRENT" (any case) preselects today's date; any other default
			// leaves the date empty.
			if (ch.getDefStringValue() != null && ch.getDefStringValue().equalsIgnoreCase("CURRENT")) {
				field.setDate(new Date(System.currentTimeMillis()));
			} else {
				field.setDate(null);
			}
			
			if (this.dialogMode == RegisterTreatmentsPanel.DIALOG_MODE_INQUIRY) {
				field.setEnabled(false);
			}
			
			return field;
		}
		
		JComponent o;
		// Scanned (historical) data always gets a free input field even when predefined values
		// exist, so stored values outside the predefined list can still be shown.
		if (ch.getCharacteristicsPredefValues() == null || ch.getCharacteristicsPredefValues().size() == 0 || parentObject instanceof TreatmentScan) {
			switch (ch.getDatatype()) {
			case 1:
				// Number :
				o = new JABSRealTextField(ch.getLength()+1, ch.getDecimals());
				((JABSRealTextField) o).setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
				((JABSRealTextField) o).setNoOfChars(ch.getLength()+1+ch.getDecimals());
				((JABSRealTextField) o).setValue((ch.getDefNumberValue() != null) ? ch.getDefNumberValue() : 0.0);
				((JABSRealTextField) o).setNotNull(ch.isMandatory());
				break;
			
			case 4:
				// Scientific Number :
				o = new JABSScientificNumberTextField();
				((JABSScientificNumberTextField) o).setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
				((JABSScientificNumberTextField) o).setValue((ch.getDefNumberValue() != null) ? ch.getDefNumberValue() : 0.0);
				((JABSScientificNumberTextField) o).setNotNull(ch.isMandatory());
				break;
			
			default :
					// String : in all other cases
				o = new JABSStringTextField(ch.getLength());
				((JABSStringTextField) o).setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
				((JABSStringTextField) o).setNoOfChars(ch.getLength());
				((JABSStringTextField) o).setText(ch.getDefStringValue());
				((JABSStringTextField) o).setNotNull(ch.isMandatory());
				break;
			}
		} else {
			// Predefined values list : comboBox
			int len = ch.getCharacteristicsPredefValues().size();
			CharacteristicPredefValue cpv;
			
			// determine the correct NUMBER FORMAT for the NUMBER datatype.
			NumberFormat numberFormat=null;
			DefaultComboBoxModel cmbModel = null;
			// Numbers are formatted with exactly getDecimals() fraction digits in the default
			// locale, so with 2 decimals the value 5 shows as "5.00" (or "5,00").
			if (ch.getDatatype() == 1) {
				numberFormat = NumberFormat.getInstance(Locale.getDefault());
				numberFormat.setMinimumFractionDigits(ch.getDecimals());
				numberFormat.setMaximumFractionDigits(ch.getDecimals());
			}
			
			int len2 = len;
			if (!ch.isMandatory()) {
				len2 = len +1;
			}
			// With 3 predefined values and a non-mandatory characteristic the array has 4 slots:
			// indexes 0-2 hold the formatted values, index 3 holds TXTDUMMY.
			String[] strData = new String[len2];
			for (int i=0; i < len; i++) {
				cpv = (CharacteristicPredefValue) ch.getCharacteristicsPredefValues().get(i);
				String strValue = null;
				switch (ch.getDatatype()) {
				case 1:
					// Number :
					if (cpv.getNumberValue() != null) {
						strValue = numberFormat.format(cpv.getNumberValue());
					}
					break;
					
				case 4:
					// Scientific Number :
					if (cpv.getNumberValue() != null) {
						strValue = JABSScientificNumberTextField.formatNumberIntoScientificNotation(cpv.getNumberValue());
					}
					break;

				default :
					// String : in all other cases
					strValue = cpv.getStringValue();
					break;
				}
				// A predefined value without a number (or string) leaves its slot null, which
				// keeps later indexes aligned with the predefined value list.
				if (strValue != null) {
					strData[i] = strValue;
				}
			}
			if (!ch.isMandatory()) {
				// Non-mandatory lists get one extra trailing entry TXTDUMMY, standing for "no
				// value"; validateSelections and getSelectedValue treat selecting it like
				// selecting nothing.
				strData[len] = TXTDUMMY; 
			}
			cmbModel = new DefaultComboBoxModel(strData);
			o = new JComboBox();
			o.setAlignmentX(Component.LEFT_ALIGNMENT);
			((JComboBox) o).setModel(cmbModel);
			boolean alignRight = false;
					
			((JComboBox) o).setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					return super.getListCellRendererComponent(list,
							value, index, isSelected, cellHasFocus);
				}
			});
			
			// Eventually set the default value:
			switch (ch.getDatatype()) {
			case 1:
			case 4:
				if (ch.getDefNumberValue() != null) {
					((JComboBox) o).setSelectedItem(formatDefaultNumber(ch));
				} else {
					if (ch.isMandatory()) {
						((JComboBox) o).setSelectedIndex(0);
					} else {
						((JComboBox) o).setSelectedIndex(len);
					}
				}
				break;
			default:
				if (ch.getDefStringValue() != null) {
					((JComboBox) o).setSelectedItem(ch.getDefStringValue());
				} else {
					if (ch.isMandatory()) {
						((JComboBox) o).setSelectedIndex(0);
					} else {
						((JComboBox) o).setSelectedIndex(len);
					}
				}
				break;
			}
		}
		// Set preferred size for the component
		o.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		if (this.dialogMode == RegisterTreatmentsPanel.DIALOG_MODE_INQUIRY) {
			o.setEnabled(false);
		}

		// Let the ENTER key also move the focus to the next component
		Set forwardKeys = new HashSet(o.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		forwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		o.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardKeys);

		// Add a Focus Listener that will decide that the focused property must be visible or not
		o.addFocusListener(this.focusListener);
		
		return o;
	}
	
	/**
	 * Method used to load all the data defined per Treatment.
	 * @return the list loaded.
	 */
	private ArrayList<?> loadDefaultData() {
		defaultTreatmentsList = null;
		ArrayList<Object> treatmentsList = new ArrayList<Object>();
		try {
			defaultTreatmentsList = ProxyAppServer.getInstance().getGarmentMgr()
					.getAllTreatmentsAndCharacteristicsForTreatmentScan(treatmentTypeIDs, this.onlyActive);
			
			// With a cleanroom batch only the TreatmentTypePerBU whose treatment type ID equals
			// the batch's is kept; other entries are dropped.
			if(this.cleanroomBatch != null && defaultTreatmentsList != null) {
				defaultTreatmentsList.stream().forEach(tt-> {
					if(tt instanceof TreatmentTypePerBU && ((TreatmentTypePerBU)tt).getTreatmentType().getID() == this.cleanroomBatch.getTreatmentType().getID()) {
						treatmentsList.add(tt);
					}
				});
				defaultTreatmentsList = treatmentsList;
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			defaultTreatmentsList = null;
		}
		return defaultTreatmentsList;
	}

	/**
	 * Formats the default number value the same way as the predefined values in the combo box.
	 * @param ch the Characteristic with a default number value.
	 * @return the formatted default number value.
	 */
	private String formatDefaultNumber(Characteristic ch) {
		if (ch.getDatatype() == 4) {
			return JABSScientificNumberTextField.formatNumberIntoScientificNotation(ch.getDefNumberValue());
		}
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMinimumFractionDigits(ch.getDecimals());
		nf.setMaximumFractionDigits(ch.getDecimals());
		return nf.format(ch.getDefNumberValue());
	}

	/**
	 * Resets the characteristics that have no keep-value flag to their default values.
	 */
	public void updateCharacteristicsForDefaultValues() {
		if (defaultTreatmentsList == null || defaultTreatmentsList.size() == 0) return;
		
		TreatmentTypePerBU ttbu = null;
		ArrayList characteristics = null;
		Characteristic ch = null;
		JComponent comp = null;
		for (int tIdx=0; tIdx < defaultTreatmentsList.size(); tIdx++) {
			// Assumes every entry is a TreatmentTypePerBU and that tab indexes match this list, as
			// they do after loadDefaultData.
			ttbu = (TreatmentTypePerBU) defaultTreatmentsList.get(tIdx);
			characteristics = ttbu.getTreatmentType().getCharacteristicsTemplate().getCharacteristicsTemplateLines();
			if (characteristics != null && characteristics.size() > 0) {
				for (int cIdx=0; cIdx < characteristics.size(); cIdx++) {
					ch = (CharacteristicsTemplateLine) characteristics.get(cIdx);
					if(!ch.isKeepValue()) {
						comp = cmbCharacteristic[tIdx][cIdx];
						
						switch (ch.getDatatype()) {
						case 1:
							// Number
							if (ch.getCharacteristicsPredefValues() != null && ch.getCharacteristicsPredefValues().size() != 0) {
								if (ch.getDefNumberValue() != null) {
									((JComboBox) comp).setSelectedItem(formatDefaultNumber(ch));
								} else {
									if (ch.isMandatory()) {
										((JComboBox) comp).setSelectedIndex(0);
									} else {
										((JComboBox) comp).setSelectedIndex(((JComboBox) comp).getModel().getSize()-1);
									}
								}
							} else {
								if (ch.getDefNumberValue() == null) {
									((JABSRealTextField) comp).clearField();
								} else {
									((JABSRealTextField) comp).setValue(ch.getDefNumberValue());
								}
							}
							break;
						case 3:
							// Date
							if (ch.getDefStringValue() != null && ch.getDefStringValue().equalsIgnoreCase("CURRENT")) {
								((JABSSelectDateField) comp).setDate(new Date(System.currentTimeMillis()));
							} else {
								((JABSSelectDateField) comp).setDate(null);
							}
							break;

						case 4:
							// Scientific Number
							if (ch.getCharacteristicsPredefValues() != null && ch.getCharacteristicsPredefValues().size() != 0) {
								if (ch.getDefNumberValue() != null) {
									((JComboBox) comp).setSelectedItem(ch.getDefNumberValue());
								} else {
									if (ch.isMandatory()) {
										((JComboBox) comp).setSelectedIndex(0);
									} else {
										((JComboBox) comp).setSelectedIndex(((JComboBox) comp).getModel().getSize()-1);
									}
								}
							} else {
								if (ch.getDefNumberValue() == null) {
									((JABSScientificNumberTextField) comp).clearField();
								} else {
									((JABSScientificNumberTextField) comp).setValue(ch.getDefNumberValue());
								}
							}
							break;
						
						default :
							// String : in all other cases
							if (ch.getCharacteristicsPredefValues() != null && ch.getCharacteristicsPredefValues().size() != 0) {
								if (ch.getDefStringValue() != null) {
									((JComboBox) comp).setSelectedItem(ch.getDefStringValue());
								} else {
									if (ch.isMandatory()) {
										((JComboBox) comp).setSelectedIndex(0);
									} else {
										((JComboBox) comp).setSelectedIndex(((JComboBox) comp).getModel().getSize()-1);
									}
								}
							} else {
								((JABSStringTextField) comp).setText(ch.getDefStringValue());
							}
							break;
						}						
					}
				}
			}
		}
	}

	
	/**
	 * Returns one Treatment type that is registered or was set to be registered.
	 * The treatment of the selected tab is preferred, otherwise the first selected one is returned.
	 * @return one of the registered treatment types.
	 */
	public TreatmentType getLastRegisteredTreatment() {
		TreatmentType tt = null;
		if (defaultTreatmentsList != null && defaultTreatmentsList.size() > 0) {
			int foundRegisteredIdx = -1;
			// Only the selected tab's checkbox is looked at first; if it is not checked the loop
			// takes the lowest checked index.
			int tIdx = tabbedPanel.getSelectedIndex();
			if (this.cbRegisterTreatment[tIdx]==null)
				return null;
			if (this.cbRegisterTreatment[tIdx].isSelected()) {
				foundRegisteredIdx = tIdx;
			}
			for (tIdx=0; foundRegisteredIdx < 0 && tIdx < defaultTreatmentsList.size(); tIdx++) {
				if (this.cbRegisterTreatment[tIdx].isSelected()) {
					foundRegisteredIdx = tIdx;
				}
			}
			if (foundRegisteredIdx >= 0) {
				tt = ((TreatmentTypePerBU) defaultTreatmentsList.get(foundRegisteredIdx)).getTreatmentType();
			}
		}
		return tt;
	}
	
	/**
	 * Method that checks if all the treatments/characteristics are selected in a proper way.
	 * @return true if the entered data is OK. 
	 */
	public boolean validateSelections() {
		if (defaultTreatmentsList == null || defaultTreatmentsList.size() == 0) return true;
		
		TreatmentTypePerBU ttbu = null;
		ArrayList characteristics = null;
		Characteristic ch = null;
		JComponent comp = null;
		boolean showErrorMandatory = false;
		// Both flags carry over between characteristics because they are only set on some
		// branches; a later characteristic that skips the assignment keeps an earlier true value.
		boolean showErrorMinMax = false;
		
		for (int tIdx=0; tIdx < defaultTreatmentsList.size(); tIdx++) {
			ttbu = (TreatmentTypePerBU) defaultTreatmentsList.get(tIdx);
			
			if (this.cbRegisterTreatment[tIdx] != null && this.cbRegisterTreatment[tIdx].isSelected()) {
				characteristics = ttbu.getTreatmentType().getCharacteristicsTemplate().getCharacteristicsTemplateLines();
				// A checked treatment with no template characteristics is reported as missing
				// mandatory fields and blocks validation.
				if (characteristics == null || characteristics.size() <= 0) {
					tabbedPanel.setSelectedIndex(tIdx);
					this.cbRegisterTreatment[tIdx].requestFocus();
					JOptionPane.showMessageDialog(this, res.getString("msgMandatoryFieldsNotFilled"),
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				
				for (int cIdx=0; cIdx < characteristics.size(); cIdx++) {
					ch = (CharacteristicsTemplateLine) characteristics.get(cIdx);
					comp = cmbCharacteristic[tIdx][cIdx];

					if (ch.getDatatype() == 3) {
						if (((JABSSelectDateField) comp).getDate() == null) 
							showErrorMandatory = ch.isMandatory();
					} else if (ch.getCharacteristicsPredefValues() == null || ch.getCharacteristicsPredefValues().size() == 0) {
						switch (ch.getDatatype()) {
						case 1:
							if (!((JABSRealTextField) comp).isFilled()) {
								showErrorMandatory = ch.isMandatory();
							} else {
								double val = ((JABSRealTextField) comp).getValue();
								// The range is checked only when both minimum and maximum are set;
								// bounds are inclusive.
								showErrorMinMax = (ch.getMinValue() != null && ch.getMaxValue() != null && ((val < ch.getMinValue() || val > ch.getMaxValue())));
							}
							break;
						case 4:
							if (!((JABSScientificNumberTextField) comp).isFilled()) {
								showErrorMandatory = ch.isMandatory();
							} else {
								double val = ((JABSScientificNumberTextField) comp).getDoubleValue();
								showErrorMinMax = (ch.getMinValue() != null && ch.getMaxValue() != null && ((val < ch.getMinValue() || val > ch.getMaxValue())));
							}
							break;
						default:
							if (!((JABSStringTextField) comp).isFilled()) {
								showErrorMandatory = ch.isMandatory();
							}
							break;
						}
					} else {
						if (((JComboBox) comp).getSelectedItem() == null || ((JComboBox) comp).getSelectedItem().equals(TXTDUMMY)) {
							showErrorMandatory = ch.isMandatory();
						}						
					}
					
					if (showErrorMandatory) {
						tabbedPanel.setSelectedIndex(tIdx);
						comp.requestFocus();
						JOptionPane.showMessageDialog(this, res.getString("msgMandatoryFieldsNotFilled"),
								res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
					
					if (showErrorMinMax) {
						tabbedPanel.setSelectedIndex(tIdx);
						comp.requestFocus();

						String strMinVal = "";
						String strMaxVal = "";
						if (ch.getDatatype() == 4) {
							strMinVal = JABSScientificNumberTextField.formatNumberIntoScientificNotation(ch.getMinValue());
							strMaxVal = JABSScientificNumberTextField.formatNumberIntoScientificNotation(ch.getMaxValue());
						} else {
							// A temporary field formats the bounds the same way the input field
							// shows numbers, so the message matches what the user typed.
							JABSRealTextField txt = new JABSRealTextField(ch.getLength()+1, ch.getDecimals());
							txt.setNoOfChars(ch.getLength()+1+ch.getDecimals());
							txt.setValue(ch.getMinValue());
							strMinVal = txt.getText();
							txt.setValue(ch.getMaxValue());
							strMaxVal = txt.getText();
							txt = null;
						}
						String errMsg = res.getString("msgMinMaxValues")+" "+strMinVal+" "+res.getString("msgAnd")+" "+strMaxVal+"!" ;
						JOptionPane.showMessageDialog(this, errMsg, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
					
				}
			}
		}
		return true;
	}

	/**
	 * Method that returns a list of TreatmentScan objects that must be registered for the scanned garment, initialized with correct values.
	 * @return the ArrayList of TreatmentScan Objects, or null if no TreatmentScan objects need to be registered for the scan.
	 */
	public ArrayList getRegisteredTreatmentScans() {
		if (defaultTreatmentsList == null || defaultTreatmentsList.size() == 0) return null;
		
		ArrayList data = new ArrayList();
		
		TreatmentScan treatmentScan = null;
		TreatmentScanCharacteristic treatmentScanCharacteristic = null;
		TreatmentTypePerBU ttbu = null;
		ArrayList characteristics = null;
		Characteristic ch = null;
		Double doubleValue = null; 
		String strValue = null;
		Date dateValue = null;
		Object value = null;
		
		for (int tIdx=0; tIdx < defaultTreatmentsList.size(); tIdx++) {
			ttbu = (TreatmentTypePerBU) defaultTreatmentsList.get(tIdx);
			
			if (this.cbRegisterTreatment[tIdx] != null && this.cbRegisterTreatment[tIdx].isSelected()) {
				characteristics = ttbu.getTreatmentType().getCharacteristicsTemplate().getCharacteristicsTemplateLines();
				
				treatmentScan = new TreatmentScan();
				// Only the IDs are copied into new TreatmentType and Characteristic objects, not
				// the full definitions.
				treatmentScan.setTreatmentType(new TreatmentType(ttbu.getTreatmentType().getID()));
				treatmentScan.setTreatmentDate(this.treatmentDate);
				if (this.txtNotes[tIdx].isFilled()) {
					treatmentScan.setNotes(this.txtNotes[tIdx].getText());
				} else {
					treatmentScan.setNotes(null);
				}
				if (characteristics != null && characteristics.size() > 0) {
					treatmentScan.setAllTreatmentScanCharacteristics(new ArrayList());
					for (int cIdx=0; cIdx < characteristics.size(); cIdx++) {
						ch = (CharacteristicsTemplateLine) characteristics.get(cIdx);
						
						treatmentScanCharacteristic = new TreatmentScanCharacteristic();
						treatmentScanCharacteristic.setTreatmentScan(treatmentScan);
						treatmentScanCharacteristic.setCharacteristic(new Characteristic(ch.getID()));

						doubleValue = null; 
						strValue = null;
						dateValue = null;
						value = getSelectedValue(tIdx, cIdx, ch.getDatatype(), ch.getCharacteristicsPredefValues());
						
						switch (ch.getDatatype()) {
						case 1:
							doubleValue = (Double) value;
							break;
						case 3:
							dateValue = (Date) value;
							break;
						case 4:
							doubleValue = (Double) value;
							break;
						default:
							strValue = (String) value;
							break;
						}
						
						treatmentScanCharacteristic.setNumberValue(doubleValue);
						treatmentScanCharacteristic.setStringValue(strValue);
						treatmentScanCharacteristic.setDateValue(dateValue);
						
						// 'I' marks the characteristic for insertion
						treatmentScanCharacteristic.setDbFlag('I');
						
						treatmentScan.getAllTreatmentScanCharacteristics().add(treatmentScanCharacteristic);
					}
				}
				data.add(treatmentScan);
			}
		}
		// Returns null rather than an empty list when nothing is checked.
		if (data.size() == 0) data = null;
		return data;
	}

	/**
	 * Obtain the selection value from the current input control. 
	 * @param tIdx index of the treatment
	 * @param cIdx index of the characteristic
	 * @param dataType the datatype of the characteristic
	 * @param predefinedValues predefined values for the characteristic
	 * @return the selected value, a Date, Double or String object
	 */
	private Object getSelectedValue(int tIdx, int cIdx, int dataType, ArrayList predefinedValues) {
		Object obj = null;
		JComponent comp = cmbCharacteristic[tIdx][cIdx];
		CharacteristicPredefValue cpv = null;
		
		if (dataType == 3) {
			obj = ((JABSSelectDateField) comp).getDate();
			return obj;
		}
		
		if (predefinedValues != null && predefinedValues.size() != 0) {
			if (((JComboBox) comp).getSelectedItem() == null || ((JComboBox) comp).getSelectedItem().equals(TXTDUMMY)) {
				obj = null; 
			} else {
				// The combo index is used directly as the index into predefinedValues, so the
				// combo items must stay in the same order as the predefined values; the trailing
				// TXTDUMMY entry never reaches this line because it is filtered above.
				cpv = (CharacteristicPredefValue) predefinedValues.get(((JComboBox) comp).getSelectedIndex());
				switch (dataType) {
				case 1:
					obj = cpv.getNumberValue();
					break;
				case 4:
					obj = cpv.getNumberValue();
					break;
				default:
					obj = cpv.getStringValue();
					break;
				}
				
			}
		} else {
			switch (dataType) {
			case 1:
				if (((JABSRealTextField) comp).isFilled()) {
					obj = ((JABSRealTextField) comp).getValue();
				}
				break;
			case 4:
				if (((JABSScientificNumberTextField) comp).isFilled()) {
					obj = ((JABSScientificNumberTextField) comp).getDoubleValue();
				}
				break;
			default:
				if (((JABSStringTextField) comp).isFilled()) {
					obj = ((JABSStringTextField) comp).getText();
				}
				break;
			}
		}
		return obj;
	}

	private long prevScanID = -1;
	
	/**
	 * Method used to receive an object and convert the result into form fields.
	 * @param ts the TreatmentScan whose scan's treatments are shown; its treatment type is selected.
	 */
	public void mapObjectToScreen(TreatmentScan ts) {
		if (ts == null || ts.getScan() == null) return;
		// For the same scan only the tab selection changes; the server is not asked again.
		// prevScanID is set only after a full load.
		if (prevScanID == ts.getScan().getID()) {
			if (treatmentsListFromTreatmentScan == null) return;
			for (int tIdx=0; tIdx < treatmentsListFromTreatmentScan.size(); tIdx++) {
				if (((TreatmentScan) treatmentsListFromTreatmentScan.get(tIdx)).getTreatmentType().getID() == ts.getTreatmentType().getID()) {
					tabbedPanel.setSelectedIndex(tIdx);
					return;
				}
			}
			return;
		}
		treatmentsListFromTreatmentScan = null;
		
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Reads all treatment scans of this scan by SCAN_ID; the last argument of getAll... is
			// passed as 0.
			sc.addCondition("SCAN_ID", 1, Long.valueOf(ts.getScan().getID()), 9);
			treatmentsListFromTreatmentScan = ProxyAppServer.getInstance().getScanMgr().getAllTreatmentScansForMaintainTreatmentScan(sc, 0);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			treatmentsListFromTreatmentScan = null;
		}
		// Rebuilding replaces every control array, so tabs index treatmentsListFromTreatmentScan
		// from here on, not defaultTreatmentsList.
		tabbedPanel.removeAll();
		initialize(treatmentsListFromTreatmentScan);
		if (treatmentsListFromTreatmentScan == null) treatmentsListFromTreatmentScan = new ArrayList(); 
		for (int tIdx=0; tIdx < treatmentsListFromTreatmentScan.size(); tIdx++) {
			fillTreatmentScanValues(tIdx, (TreatmentScan) treatmentsListFromTreatmentScan.get(tIdx));
			if (((TreatmentScan) treatmentsListFromTreatmentScan.get(tIdx)).getTreatmentType().getID() == ts.getTreatmentType().getID()) {
				tabbedPanel.setSelectedIndex(tIdx);
			}
		}
		prevScanID = ts.getScan().getID();
	}

	
	/**
	 * Fills one Treatment Tab with the data from the given TreatmentScan object
	 * @param tIdx the sequence number of the treatment type to fill.
	 * @param ts the TreatmentScan object to fill on screen
	 */
	private void fillTreatmentScanValues(int tIdx, TreatmentScan ts) {		
		this.dfTreatmentDate[tIdx].setDate(ts.getTreatmentDate());
		this.txtNotes[tIdx].setText(ts.getNotes());
		
		if (ts.getAllTreatmentScanCharacteristics() == null) return;
		
		TreatmentScanCharacteristic tsch = null; 
		JComponent comp = null;
		for (int cIdx=0; cIdx < ts.getAllTreatmentScanCharacteristics().size(); cIdx++) {
			tsch = (TreatmentScanCharacteristic) ts.getAllTreatmentScanCharacteristics().get(cIdx);
			// Assumes the scan's characteristics are in the same order as those built in
			// buildCharacteristicsPanel for this tab.
			comp = cmbCharacteristic[tIdx][cIdx];
			switch (tsch.getCharacteristic().getDatatype()) {
			case 1:
				if (tsch.getNumberValue() == null) {
					((JABSRealTextField) comp).clearField();
				} else {
					((JABSRealTextField) comp).setValue(tsch.getNumberValue());
				}
				break;
			case 3:	
				((JABSSelectDateField) comp).setDate(tsch.getDateValue());
				((JABSSelectDateField) comp).setEnabled(false);
				break;
			case 4:
				if (tsch.getNumberValue() == null) {
					((JABSScientificNumberTextField) comp).clearField();
				} else {
					((JABSScientificNumberTextField) comp).setValue(tsch.getNumberValue());
				}
				break;
			default:
				((JABSStringTextField) comp).setText(tsch.getStringValue());
				break;
			}
		}
	}

	/**
	 * Method used to empty the Notes TextAreas for all the Treatment types.
	 */
	public void clearNotes() {
		if (defaultTreatmentsList == null || defaultTreatmentsList.size() == 0) return;
		
		for (int tIdx=0; tIdx < defaultTreatmentsList.size(); tIdx++) {
			// Assumes the tabs still match defaultTreatmentsList; after mapObjectToScreen the
			// arrays index historical tabs instead.
			txtNotes[tIdx].setText(null);
		}
	}

	/**
	 * Tab UI whose background painting only delegates to the basic UI; installed so the per-tab
	 * background colors set in initialize are painted by the basic look rather than the platform
	 * look.
	 */
	private class MyTabbedPaneUI extends BasicTabbedPaneUI {

		/**
		 * @see javax.swing.plaf.basic.BasicTabbedPaneUI#paintTabBackground(java.awt.Graphics, int, int, int, int, int, int, boolean)
		 */
		protected void paintTabBackground(final Graphics gc, final int tabPlacement, final int tabIndex, final int x, final int y, final int w, final int h, final boolean isSelected) {
			super.paintTabBackground(gc, tabPlacement, tabIndex, x, y, w, h, isSelected);
		}
	}
	
	/**
	 *  Functionality to store the characteristics set with a KeepValue flag and store them into the keptValues.
	 */
	public void storeCharacteristicsWithKeepValueAttribute() {
		HashMap<String, HashMap<String, Object>> keptValues = ((RegisterTreatmentScanDialog) parentDialog).getKeptValues();
		if(keptValues == null) {
			return;
		}
		
		// Tab titles are the treatment type codes, matching the outer keys used when the kept
		// values were created.
		for (int treatmentTypeIndex=0; treatmentTypeIndex<tabbedPanel.getTabCount(); treatmentTypeIndex++) {
			String treatmentTypeCode = tabbedPanel.getTitleAt(treatmentTypeIndex);	
			if(!keptValues.containsKey(treatmentTypeCode)) {
				continue;
			}
			HashMap<String, Object> treatmentCharacteristicsKeptValues = keptValues.get(treatmentTypeCode);
			// Assumes every tab has characteristic labels; a tab built with no characteristics
			// leaves its row unset.
			for (int characteristicIndex=0; characteristicIndex<lblCharacteristic[treatmentTypeIndex].length; characteristicIndex++) {
				String characteristic = lblCharacteristic[treatmentTypeIndex][characteristicIndex].getText();
				if(!treatmentCharacteristicsKeptValues.containsKey(characteristic)) {
					continue;
				}
				if(cmbCharacteristic[treatmentTypeIndex][characteristicIndex] instanceof JComboBox) {
					treatmentCharacteristicsKeptValues.put(characteristic, ((JComboBox) cmbCharacteristic[treatmentTypeIndex][characteristicIndex]).getSelectedItem());
				}
				// Uses separate ifs rather than else-if, so a control matching more than one type
				// is stored by the last matching check.
				if(cmbCharacteristic[treatmentTypeIndex][characteristicIndex] instanceof JABSRealTextField) {
					treatmentCharacteristicsKeptValues.put(characteristic, ((JABSRealTextField) cmbCharacteristic[treatmentTypeIndex][characteristicIndex]).getValue());
				}
				if(cmbCharacteristic[treatmentTypeIndex][characteristicIndex] instanceof JABSScientificNumberTextField) {
					treatmentCharacteristicsKeptValues.put(characteristic, ((JABSScientificNumberTextField) cmbCharacteristic[treatmentTypeIndex][characteristicIndex]).getValue());
				}
				if(cmbCharacteristic[treatmentTypeIndex][characteristicIndex] instanceof JABSStringTextField) {
					treatmentCharacteristicsKeptValues.put(characteristic, ((JABSStringTextField) cmbCharacteristic[treatmentTypeIndex][characteristicIndex]).getText());
				}
				if(cmbCharacteristic[treatmentTypeIndex][characteristicIndex] instanceof JABSSelectDateField) {
					treatmentCharacteristicsKeptValues.put(characteristic, ((JABSSelectDateField) cmbCharacteristic[treatmentTypeIndex][characteristicIndex]).getDate());
				}
			}
			keptValues.put(treatmentTypeCode, treatmentCharacteristicsKeptValues);
		}					
		((RegisterTreatmentScanDialog) parentDialog).setKeptValues(keptValues);
	}
}
