/*
 * Shows a modal Swing dialog that creates a new cleanroom batch for treatment scanning. The
 * constructor reads the integer setting DEFINEBATCHTREATMENT, builds the layout, asks the server
 * for the next batch number, loads the active treatment types and then shows the dialog. When the
 * setting is 0, the user picks a treatment type from a paged list of five buttons moved with Up
 * and Down; for any other value the list, its title and the Up and Down buttons are left out. OK
 * sends the remark, the chosen type and the number fetched earlier to the server and stores the
 * returned batch in LastTreatmentBatchContainer. Cancel disposes the dialog and opens a new
 * SelectTreatmentBatchJobDialog.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSDownButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.button.JABSUpButton;
import obvatia.ts.TSSettings;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class AddTreatmentBatchJobDialog extends JDialog {

	private static final int NUMBER_OF_TREATMENT_TYPES_SHOWN = 5;
	
	private ABSResourceBundle res;

	private JPanel northPanel;
	private ABSGridBagPanel northPanelContent;
	private JLabel lblBatchNumber;
	private JLabel lblRemark;
	private TreatmentBatchTextField txtBatchNumber;
	private TreatmentBatchTextField txtRemark;
	private JABSUpButton btnUp;
	private JABSDownButton btnDown;
	private JABSCancelButton btnCancel;
	private JABSOKButton btnOK;
	private ABSTreatmentButton[] btnDataObject;
	private int startIndex;
	private TreatmentType selectedObject;
	private List<TreatmentType> dataObjects;

	private JABSFaddingLabel titleTreatmentType;

	private SelectTreatmentBatchJobDialog parent;

	private long cleanroomBatchNumber;
	private int systemSettingDefineBatchTreatment;	
	
	/**
	 * The order of these calls matters: initialize branches on the setting read first, and
	 * setDataObjects fills buttons that initialize creates. Because initialize makes the dialog
	 * modal, setVisible(true) blocks until OK hides or Cancel disposes the dialog.
	 */
	public AddTreatmentBatchJobDialog(SelectTreatmentBatchJobDialog parent) {
		super();
		this.parent = parent;	
		initializeSystemSettings();
		initialize(parent);
		setDataObjects();
		setVisible(true);
	}

	private void initializeSystemSettings() {
		try {
			// If this call fails, the field keeps its default 0, so the dialog falls back to the
			// layout with the treatment-type list.
			systemSettingDefineBatchTreatment = ProxyAppServer.getInstance().getIntegerSettingValue("DEFINEBATCHTREATMENT");
		}
		catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Error");
		}
	}
	
	private void initialize(Container parent) {

		this.res = ABSResourceBundle.getBundle("Inscan_Res");
		setTitle(res.getString("titleAddNewBatch"));

		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());

		northPanel = new JPanel(new BorderLayout());

		northPanelContent = new ABSGridBagPanel();

		titleTreatmentType = new JABSFaddingLabel();
		titleTreatmentType.setText(res.getString("titleTreatmentTypes"));

		northPanel.add(northPanelContent, BorderLayout.WEST);
		if (systemSettingDefineBatchTreatment == 0) {
			northPanel.add(titleTreatmentType, BorderLayout.SOUTH);
		}
		
		// Labels and text fields
		lblBatchNumber = new JLabel(res.getString("lblBatchNo"));
		lblBatchNumber.setFont(ABSScanSettings.IDCODE_FONT);
		lblRemark = new JLabel(res.getString("lblRemark"));
		lblRemark.setFont(ABSScanSettings.IDCODE_FONT);
		txtBatchNumber = new TreatmentBatchTextField(this);
		txtRemark = new TreatmentBatchTextField(this);
		txtRemark.setNoOfChars(30);
		// The batch number comes from the server, so the user cannot edit it.
		txtBatchNumber.setEditable(false);

		// Batch number label
		northPanelContent.addComponent(lblBatchNumber, 1, 1, 1, 2);
		// Batch number text field
		northPanelContent.addComponent(txtBatchNumber, 1, 2, 1, 2);
		// Remark
		northPanelContent.addComponent(lblRemark, 3, 1, 1, 2);
		northPanelContent.addComponent(txtRemark, 3, 2, 1, 2);

		try {
			// The number is fetched once here and passed unchanged to createNewBatchJob. If the
			// call fails, the number stays 0 and the field stays empty.
			cleanroomBatchNumber = ProxyAppServer.getInstance().getScanMgr().getNextCleanroomBatchNumber();
			txtBatchNumber.setText(String.valueOf(cleanroomBatchNumber));
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}

		dataObjects = null;
		startIndex = 0;
		// These five buttons are reused for every page; navigateUpDown only swaps their text, data
		// object and colour.
		btnDataObject = new ABSTreatmentButton[NUMBER_OF_TREATMENT_TYPES_SHOWN];

		for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++) {
			btnDataObject[i] = new ABSTreatmentButton(this, null);
			btnDataObject[i].setFont(TSSettings.BUTTON_BIG_FONT);
			btnDataObject[i].setFocusPainted(false);
			btnDataObject[i].setPreferredSize(new Dimension(300, 45));
			// Every button is reset to black before the clicked one turns red, so only the current
			// choice is highlighted.
			btnDataObject[i].addActionListener(ev -> {
				AddTreatmentBatchJobDialog.this.selectedObject = ((ABSTreatmentButton) ev.getSource()).getDataObject();
				for (int j = 0; j < NUMBER_OF_TREATMENT_TYPES_SHOWN; j++) {
					btnDataObject[j].setForeground(Color.BLACK);
				}

				((ABSTreatmentButton) ev.getSource()).setForeground(Color.RED);
			});
		}

		btnUp = new JABSUpButton();
		btnUp.setMargin(new Insets(30, 30, 30, 30));
		btnUp.addActionListener(ev -> navigateUpDown(true));
		btnDown = new JABSDownButton();
		btnDown.setMargin(new Insets(30, 30, 30, 30));
		btnDown.addActionListener(ev -> navigateUpDown(false));

		btnCancel = new JABSCancelButton();
		btnCancel.setMargin(new Insets(30, 30, 30, 30));
		// A fresh selection dialog is opened with a null owner after this one is disposed.
		btnCancel.addActionListener(ev -> {
			selectedObject = null;
			dispose();

			new SelectTreatmentBatchJobDialog(null, true);
		});

		btnOK = new JABSOKButton();
		btnOK.setMargin(new Insets(30, 30, 30, 30));
		btnOK.addActionListener(ev -> {
			// The dialog stays open when no batch was created, so the user can correct the choice.
			if (createNewBatchJob()) {
				setVisible(false);
			}
		});

		JPanel panelData = new JPanel(new GridLayout(NUMBER_OF_TREATMENT_TYPES_SHOWN, 1));

		for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++) {
			panelData.add(btnDataObject[i]);
		}

		JPanel panelButtons = new JPanel(new GridLayout(1, 5));
		if (systemSettingDefineBatchTreatment == 0) {
			panelButtons.add(btnUp);
			panelButtons.add(btnDown);
		} else {
			// With the list switched off, these empty boxes take the row places that Up and Down
			// would use.
			panelButtons.add(Box.createVerticalBox());
			panelButtons.add(Box.createVerticalBox());
			panelButtons.add(Box.createVerticalBox());
		}
		panelButtons.add(btnCancel);
		panelButtons.add(btnOK);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(northPanel, BorderLayout.NORTH);
		if (systemSettingDefineBatchTreatment == 0) {
			getContentPane().add(new JSeparator());
			getContentPane().add(panelData, BorderLayout.CENTER);
		}
		getContentPane().add(panelButtons, BorderLayout.SOUTH);

		setModal(true);

		// The list layout gets a fixed 800x600 size; the smaller layout is packed to its content.
		if (systemSettingDefineBatchTreatment == 0) {
			setSize(800, 600);
		} else {
			pack();
		}

		setLocationRelativeTo(parent);
	}

	private boolean createNewBatchJob() {
		try {
			// A treatment type is required only when the list is shown; otherwise selectedObject
			// stays null and is sent as null.
			if (selectedObject == null && systemSettingDefineBatchTreatment == 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgPleaseSelectTreatmentType"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			CleanroomBatch batch = ProxyAppServer.getInstance().getScanMgr()
					.createNewCleanroomBatchForTreatmentScan(ABSSettings.getCurrentPlantDepartment(), ABSSettings.getWorkstationSettings(),
							txtRemark.getText(), selectedObject, cleanroomBatchNumber);

			// Returning true makes the OK listener hide the dialog, which releases the blocked
			// constructor.
			LastTreatmentBatchContainer.getInstance().setBatch(batch);
			return true;
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	private void setDataObjects() {
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("plant", 1, ABSSettings.getCurrentBusinessUnit().getPlant().getID(), 9);
		sc.addCondition("status", 1, 1, 9);

		if (systemSettingDefineBatchTreatment == 0) {
			try{
				// If loading fails, dataObjects stays null and navigateUpDown hides every button.
				dataObjects = ProxyAppServer.getInstance().getScanMgr().getActiveTreatmentTypesForBatch();
			}
			catch(Exception ex){
				ExceptionHandler.handle(ex);
			}			
		}

		// Navigating up from one page past the start shows the first page
		startIndex = NUMBER_OF_TREATMENT_TYPES_SHOWN;
		navigateUpDown(true);
	}

	protected void navigateUpDown(boolean up) {
		// With no treatment types, every button is hidden and both navigation buttons are
		// disabled.
		if (dataObjects == null || dataObjects.isEmpty()) {
			for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++) {
				btnDataObject[i].setVisible(false);
			}

			btnUp.setEnabled(false);
			btnDown.setEnabled(false);

			return;
		}

		// Each step moves the start by one page of five entries.
		if (up) {
			startIndex = startIndex - NUMBER_OF_TREATMENT_TYPES_SHOWN;
		} else {
			startIndex = startIndex + NUMBER_OF_TREATMENT_TYPES_SHOWN;
		}

		// A start past the end leaves the current page shown unchanged.
		if (dataObjects.size() <= startIndex) {
			return;
		}

		// For example, with 12 types the pages start at 0, 5 and 10; the page at 10 fills two
		// buttons and hides the other three.
		for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++) {
			if (dataObjects.size() > startIndex + i) {
				TreatmentType obj = dataObjects.get(startIndex + i);

				String description = null;
				// The description in the current language is preferred, and the type's own
				// description is used when it is missing.
				DescriptionObject descriptionObject = obj.getDescription(ABSSettings.getCurrentLanguage());
				if (descriptionObject != null && descriptionObject.getDescription() != null) {
					description = descriptionObject.getDescription();
				}

				if (description == null) {
					description = obj.getDescription();
				}

				btnDataObject[i].setText(description);
				btnDataObject[i].setDataObject(obj);

				// Matching by ID keeps the chosen type highlighted when the user pages away and
				// back.
				if (selectedObject != null && selectedObject.getID() == obj.getID()) {
					btnDataObject[i].setForeground(Color.RED);
				} else {
					btnDataObject[i].setForeground(Color.BLACK);
				}

				btnDataObject[i].setVisible(true);
			} else {
				btnDataObject[i].setVisible(false);
			}
		}

		refreshToolbar();
	}

	private void refreshToolbar() {
		// With 12 types at start 10, Up is enabled and Down is disabled because 10 + 5 is not
		// below 12.
		btnUp.setEnabled(startIndex > 0);
		btnDown.setEnabled(startIndex + NUMBER_OF_TREATMENT_TYPES_SHOWN < dataObjects.size());
	}

}
