package obvatia.forms.customer;
import obvatia.forms.AccessControllerCustomer;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.delivery.DeliverySchemesPerStopTable;
import obvatia.forms.garment.DeliveryTermComboBox;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public abstract class JCustomerBasic extends JCustomerInner {
	protected transient ABSResourceBundle res;
	protected transient AccessControllerCustomer acc;

	protected ABSGridBagPanel garmentsTab;
	protected ABSGridBagPanel deliveryTab;
	protected JTabbedPane tabPaneDelScheme;

	protected GenericAddressPanel deliveryAddressPanel;
	protected JABSButton btnContainerRecording;

	protected JLabel lblDeliveryNoteLayout;	// Leveringsbon layout
	protected FormLayoutComboBox cmbDeliveryNoteLayout;	
	protected JABSCheckBox cbSuppressPrintingDelNotes;
	protected JABSCheckBox cbSuppressColDelNoteLinen;
	protected JLabel lblConsignmentNoteLayout;
	protected FormLayoutComboBox cmbConsignmentNoteLayout;
	protected JABSCheckBox cbConsignmentNote;
	protected JABSOptionsComboBox cmbConsignmentNoteLevel;
	
	protected JButton btnNonBusinessDays;
	
	protected JABSFaddingLabel titleConsignmentNote;			// 'Consignatienota'
	protected JLabel lblLevel;									// 'Level'
	protected JABSCheckBox cbDeliveryNotePrices;
	protected DeliveryTermComboBox cmbDeliveryTerm;
	protected JLabel lblDeliveryTerm;
	
	protected JABSButton btnDeliveryPoints;
	protected JABSButton btnDeliveryEfficiencyCheck;
	protected JABSFaddingLabel titleDeliveryAt;
	protected JABSFaddingLabel titleDeliveryDocuments;
	protected JABSFaddingLabel titleDeliveryOn;
	protected JABSFaddingLabel titleDeliveryDeviations;
	protected JLabel lblCorrection;
	protected JABSCheckBox cbShortages;
	protected JABSCheckBox cbOverDeliveries;
	protected JABSCheckBox cbPasserByCustomer;
	protected JABSCheckBox cbSignatureRequired;
	protected JLabel lblVisitOn;
	protected JLabel lblVisitEvery1;
	protected JLabel lblVisitEvery2;
	protected JLabel lblVisitMask;
	protected JLabel lblWeeks1;
	protected JLabel lblWeeks2;
	protected JABSRedisplayField[] txtVisitFreq;
	protected CustomerDeliverySchemeTable deliverySchemesTable;
	protected DeliverySchemesPerStopTable deliverySchemesPerStopTable;
	
	protected JABSCheckBox[] cbDeliveryDays;
	protected JABSStringTextField[] txtDeliveryDay;
	protected JABSRedisplayField txtVisitEvery; 	// Display Char
	protected JABSRedisplayField[] txtVisitMask; 	// Success Char's array 4 weken (Day Char)
	protected JABSCheckBox cbUsesBundles;
	protected JABSCheckBox cbBulkDelivery;
	protected JABSCheckBox cbPrintPackingNoteForBulk;
	protected JLabel lblCopies;
	protected JABSSpinField sfCopies;
	protected JLabel lblPriority;
	protected JABSRedisplayField txtPriority;
	
	// Handmatig keuze verdeelmethode DEM
	protected JABSCheckBox cbAllocationMethod;

	
	protected JLabel lblVisitOnGarments;
	protected DeliveryDayInputField[] garmentDeliveryDaysInputFields;
	protected JABSFaddingLabel titleServices;							// 'Service'
	protected JABSFaddingLabel titleLabelsEmblems;
	protected JLabel lblCustNameOnLabel;
	protected JABSStringTextField txtCustNameOnLabel;
	protected JLabel lblCodeLabelLayout;
	protected LabelLayoutComboBox cmbCodeLabelLayout;
	protected JABSCheckBox cbNameTapeLayout;
	protected LabelLayoutComboBox cmbNameLabelLayout;

	protected JLabel[] lblDeliveryDay;
	protected JLabel[] lblDeliveryDayEvery;

	protected JABSFaddingLabel titleDeliveryNoteSettings;
	protected JLabel lblQuantitiesPer;
	protected ABSRBBtnGroup rbQuantitiesPer;	
	protected JLabel lblShowIDCodes;
	protected JABSCheckBox cbOutscannedItems;			// Outscannen-->Wassen, = 'Items gewassen & drogen'
	protected JLabel lblPhasedDeliverySN;				// Fasering
	protected JABSOptionsComboBox cmbPhasedDeliverySN;	// Fasering
	protected boolean settingDeliveryDays;
	protected JABSButton btnRouteDescription;
	protected boolean useModuleKnt;
	protected int settingSuppressColDelNoteLinen;
	protected String taxdefinition;	// Belastingstelsel bedrijfseigenschap
	protected boolean useRouteAssistant;
	protected boolean hasRouteAssistantEU;
	protected boolean hasRouteAssitantPDS;
	protected boolean usePointOfSale;
	protected boolean isCustomerCodeBDE;
	protected boolean isCustomerCodeLLG;
	protected boolean useTRADE;
	protected boolean useCustomerEfficiencyCheck;
	protected JLabel lblConsignmentContactPerson;
	protected ContactPersonComboBox cmbConsignmentContactPerson;
	protected JABSCheckBox cbConsignmentNoteToEmail;
	protected boolean hasBudgetControlReallocate;
	protected boolean hasBagTag;
	protected JABSCheckBox cbOnSiteSoilScan;
	protected boolean hasRouteAssistantSoilScan;

	protected ABSGridBagPanel buildTabDelivery() {
		deliveryTab = new ABSGridBagPanel();
		
		// The deliveryTab grid takes the row first and the column second. The left block runs from
		// column 1 and the right-hand settings column starts at column 10, with idxCol2 as its
		// running row.
		deliveryTab.addFilledComponent(titleDeliveryAt, 1, 1, 9, 1, GridBagConstraints.HORIZONTAL);
		ABSGridBagPanel adres = new ABSGridBagPanel();
		int idxx = 1;
		// setComponentsOnPanel returns the next free row in adres. The container recording button
		// goes on that row so it sits directly below the address fields, whatever number of rows
		// the address panel used.
		idxx = deliveryAddressPanel.setComponentsOnPanel(adres, idxx, 1, 5);
		if (useModuleKnt) {
			adres.addFilledComponent(btnContainerRecording, idxx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		}
		deliveryTab.addComponent(adres, 2, 1, 8, 4);
		
		// idxCol2 counts rows in the column-10 block only. Every optional block below must advance
		// it only when it placed something, so later rows close up without gaps.
		int idxCol2 = 1;
		
		deliveryTab.addFilledComponent(titleDeliveryDeviations, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;
		deliveryTab.addComponent(cbBulkDelivery, idxCol2, 10, 4, 1);	// Knellerlevering = bulk
		idxCol2++;
		
		// Handmatige keuze verdeelmethode DEM
		if (hasBudgetControlReallocate) {
			deliveryTab.addFilledComponent(cbAllocationMethod, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
			idxCol2++;
		}

		deliveryTab.addComponent(cbUsesBundles, idxCol2, 10, 4, 1);
		idxCol2++;
		
		deliveryTab.addComponent(lblCorrection, idxCol2, 10, 5, 1);
		idxCol2++;
		deliveryTab.addComponent(cbShortages, idxCol2, 10, 2, 1);
		deliveryTab.addComponent(cbOverDeliveries, idxCol2, 12, 3, 1);
		idxCol2++;
		deliveryTab.addComponent(cbPasserByCustomer, idxCol2, 10, 5, 1);
		idxCol2++;

		// The signature and soil-scan checkboxes share one row. The row is only consumed when at
		// least one of them is shown.
		if (useRouteAssistant || hasRouteAssistantEU || hasRouteAssitantPDS || hasRouteAssistantSoilScan) {
			int col = 10;
			// When the signature checkbox is shown it takes columns 10 to 13, so the soil-scan
			// checkbox moves to column 14. Otherwise soil scan takes column 10 itself.
			if (useRouteAssistant || hasRouteAssistantEU || hasRouteAssitantPDS) {
	    		deliveryTab.addComponent(cbSignatureRequired, idxCol2, col, 4, 1);
	    		col = 14;
			}
			if (hasRouteAssistantSoilScan) {
				deliveryTab.addComponent(cbOnSiteSoilScan, idxCol2, col, 1, 1);
			}
    		idxCol2++;
		}
		
		tabPaneDelScheme = new JTabbedPane();
		ABSGridBagPanel gpPanelDelScheme = new ABSGridBagPanel();
		gpPanelDelScheme.addFilledComponent(titleDeliveryOn, 6, 1, 15, 1, GridBagConstraints.HORIZONTAL);
		gpPanelDelScheme.addFilledComponent(deliverySchemesTable, 6, 1, 10, 8, GridBagConstraints.BOTH);

		gpPanelDelScheme.addComponent(lblVisitOn, 14, 1);
	
		// The new weekly schema puts label/field pairs in a nested panel. Day i uses columns 2+2i
		// and 3+2i, so Sunday (i=6) ends at columns 14 and 15. lblDeliveryDay and txtDeliveryDay
		// must both hold at least 7 entries.
		if (settingDeliveryDays) {	// Weekschema (nieuw)
			ABSGridBagPanel panel = new ABSGridBagPanel();
			for (int i = 0; i < 7; i++) {
				panel.addComponent(lblDeliveryDay[i], 1, 2 + i * 2);
				panel.addComponent(txtDeliveryDay[i], 1, 3 + i * 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
			}
			gpPanelDelScheme.addComponent(panel, 14, 2);
		}
		else {						// Weekschema (oud)
			// The old schema puts one checkbox per day straight into columns 2 to 8. Columns 9 and
			// 10 stay free for the priority label and field below.
			for (int i = 0; i < 7; i++) {
				gpPanelDelScheme.addComponent(cbDeliveryDays[i], 14, 2 + i, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 8, 2, 2));
			}
		}
		if (isCustomerCodeLLG && hasBagTag) {
			gpPanelDelScheme.addComponent(lblPriority,	14, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0));
			gpPanelDelScheme.addComponent(txtPriority, 14, 10, 1, 1);
			lblPriority.setLabelFor(txtPriority);
		}

		// The frequency row mirrors the delivery-day row above, so both layouts line up column for
		// column. In the new layout lblWeeks1 goes at column 16, right after the last pair (14,
		// 15).
		if (settingDeliveryDays) {	// Weekschema (nieuw)
			gpPanelDelScheme.addComponent(lblVisitEvery1, 15, 1);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			for (int i = 0; i < 7; i++) {
				panel.addComponent(lblDeliveryDayEvery[i], 1, 2 + i * 2);
				panel.addComponent(txtVisitFreq[i], 1, 3 + i * 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));				
			}
			panel.addComponent(lblWeeks1, 1, 16, 1, 1);
			gpPanelDelScheme.addComponent(panel, 15, 2);
		}
		else {						// Weekschema (oud)
			gpPanelDelScheme.addComponent(lblVisitEvery1, 15, 1);
			// txtVisitFreq needs 7 entries in either layout, one per weekday.
			for (int i = 0; i < 7; i++) {
				gpPanelDelScheme.addComponent(txtVisitFreq[i], 15, 2 + i, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 8, 2, 2));
			}
			gpPanelDelScheme.addComponent(lblWeeks1, 15, 9, 1, 1);		
		}
		tabPaneDelScheme.addTab(res.getString("titleDelivery_Schemes"), gpPanelDelScheme);
		tabPaneDelScheme.addTab(res.getString("titleRouteStops"), deliverySchemesPerStopTable);	// 'Route (per stop)'
		
		// The scheme tabs sit at row 6 in the left block. Row 6 onward in columns 10+ is governed
		// by idxCol2, so the two blocks share rows without overlapping columns.
		deliveryTab.addFilledComponent(tabPaneDelScheme, 6, 1, 7, 11, GridBagConstraints.BOTH);

		deliveryTab.addFilledComponent(Box.createVerticalGlue(), 5, 10, 6, 8, GridBagConstraints.VERTICAL);
		deliveryTab.addComponent(lblVisitEvery2, idxCol2, 10, 1, 1);
		deliveryTab.addComponent(txtVisitEvery, idxCol2, 11, 2, 1);
		deliveryTab.addComponent(lblWeeks2, idxCol2, 13, 2, 1);
		idxCol2++;

		// These headers number the four weeks of the visit mask. They take columns 11 to 14, which
		// are the same columns as txtVisitMask[0..3] two rows below.
		JLabel lbl1 = new JLabel("1");
		JLabel lbl2 = new JLabel("2");
		JLabel lbl3 = new JLabel("3");
		JLabel lbl4 = new JLabel("4");

		deliveryTab.addComponent(lbl1, idxCol2, 11, 1, 1);
		deliveryTab.addComponent(lbl2, idxCol2, 12, 1, 1);
		deliveryTab.addComponent(lbl3, idxCol2, 13, 1, 1);
		deliveryTab.addComponent(lbl4, idxCol2, 14, 1, 1);
	
		idxCol2++;
		deliveryTab.addComponent(lblVisitMask, idxCol2, 10, 1, 1);
		// txtVisitMask must hold at least 4 fields, matching the headers 1 to 4.
		for (int i = 0; i < 4; i++) {
			deliveryTab.addComponent(txtVisitMask[i], idxCol2, 11 + i, 1, 1);
		}
		idxCol2++;

		// Without full access the filler glue spans two rows instead of one. This changes where
		// every following row in column 10 lands.
		int rows = (acc.isFullAccess() ? 1 : 2);
		deliveryTab.addFilledComponent(Box.createVerticalGlue(), idxCol2, 10, 2, rows, GridBagConstraints.VERTICAL);
		idxCol2 += rows;
		
		// Fasering mag niet voor TRADE klanten
		if (!useTRADE) {
			deliveryTab.addComponent(lblPhasedDeliverySN, idxCol2, 10, 1, 1);
			deliveryTab.addFilledComponent(cmbPhasedDeliverySN, idxCol2, 11, 5, 1, GridBagConstraints.HORIZONTAL);
		}
		// The row advances even for TRADE customers, who get no phased-delivery controls. An empty
		// row is left so the delivery-term row below keeps a consistent spacing.
		idxCol2++;
		
		if (useTRADE) {
			deliveryTab.addComponent(lblDeliveryTerm, idxCol2, 10, 1, 1);
			deliveryTab.addFilledComponent(cmbDeliveryTerm, idxCol2, 11, 5, 1, GridBagConstraints.HORIZONTAL);
			idxCol2++;
		}
		
		// Non-business days
		deliveryTab.addFilledComponent(btnNonBusinessDays, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;

		// Efficiencycheck
		if (useCustomerEfficiencyCheck) {
			deliveryTab.addFilledComponent(btnDeliveryEfficiencyCheck, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
			idxCol2++;
		}	
		
		deliveryTab.addFilledComponent(btnDeliveryPoints, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;
		deliveryTab.addFilledComponent(btnRouteDescription, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;

		// Documenten en consignatienota's net eronder
		// titleDeliveryDocuments
		ABSGridBagPanel myPanel = new ABSGridBagPanel();
		int idx = 1;
		myPanel.addFilledComponent(titleDeliveryDocuments, idx, 1, 5, 1, GridBagConstraints.HORIZONTAL);
		myPanel.addFilledComponent(titleConsignmentNote, idx, 6, 10, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		myPanel.addComponent(cbSuppressPrintingDelNotes, idx, 1, 2, 1);
		myPanel.addComponent(lblDeliveryNoteLayout, idx, 3);		// Leveringsbon layout
		myPanel.addFilledComponent(cmbDeliveryNoteLayout, idx, 4, 2, 1, GridBagConstraints.HORIZONTAL);
		
		myPanel.addComponent(cbConsignmentNote, idx, 6);
		myPanel.addComponent(cmbConsignmentNoteLevel, idx, 7);
		myPanel.addComponent(lblLevel, idx, 9);	// Niveau consignatienota
		idx++;
		
		// taxdefinition must be non-null here whenever usePointOfSale or isCustomerCodeBDE is
		// true, since equals is called on it.
		if ((usePointOfSale || isCustomerCodeBDE) && taxdefinition.equals("EU")) {
			myPanel.addAnchoredComponent(cbDeliveryNotePrices, idx, 5, 1, 1, GridBagConstraints.EAST);
		}

		myPanel.addComponent(lblConsignmentNoteLayout, idx, 6);
		myPanel.addComponent(cmbConsignmentNoteLayout, idx, 7, 2, 1);

		// Only the sign of this setting matters. When positive, the suppress checkbox shares the
		// consignment-layout row and the packing-note row moves down one. When zero, the packing
		// note takes the consignment-layout row instead and the row advances after it. A negative
		// value advances neither, so the contact-person row would land on the consignment-layout
		// row.
		if (settingSuppressColDelNoteLinen > 0) {
			myPanel.addComponent(cbSuppressColDelNoteLinen, idx, 1, 2, 1);	// Blokkering callofdeldoc artikelen
			idx++;
		}

		myPanel.addComponent(cbPrintPackingNoteForBulk, idx, 1, 2, 1);	// Inpak bon bij knellerleveringen
		myPanel.addComponent(lblCopies, idx, 3);						// 'Aantal'
		myPanel.addAnchoredComponent(sfCopies, idx, 4, 1, 1, GridBagConstraints.WEST);
		
		if (settingSuppressColDelNoteLinen == 0) {
			idx++;
		}
		// Contactpersoon tbv consignatienota
		myPanel.addComponent(lblConsignmentContactPerson, idx, 6);
		myPanel.addComponent(cmbConsignmentContactPerson, idx, 7, 2, 1);
		myPanel.addComponent(cbConsignmentNoteToEmail, idx, 9, 1, 1);
		idx++;
	
		// The sub-grid starts at the first row after the last right-hand control. It spans 15
		// columns so it covers both blocks.
		deliveryTab.addFilledComponent(myPanel, idxCol2, 1, 15, 4, GridBagConstraints.HORIZONTAL);
		
		return deliveryTab;
	}

	protected ABSGridBagPanel buildTabGarmentsLimited() {
		garmentsTab = new ABSGridBagPanel();
		int idx = 1;
		garmentsTab.addFilledComponent(titleServices, idx, 1, 12, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		// idx++ here advances after the label is placed. The seven delivery-day fields therefore
		// land on the row below lblVisitOnGarments, not beside it.
		garmentsTab.addComponent(lblVisitOnGarments, idx++, 1);
		for (int i = 0; i < 7; i++) {
			// Margins are zeroed so seven day fields fit across columns 2 to 8.
			// garmentDeliveryDaysInputFields must hold at least 7 entries.
			garmentDeliveryDaysInputFields[i].setMargin(new Insets(0, 0, 0, 0));
			garmentsTab.addComponent(garmentDeliveryDaysInputFields[i].getComponent(), idx, 2 + i, 1, 1);
		}
		idx++;
		garmentsTab.addFilledComponent(titleDeliveryNoteSettings, idx, 1, 8, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblQuantitiesPer, idx, 1, 1, 1);
		// Only buttons 0 and 1 of rbQuantitiesPer are placed. Together they span columns 2 to 8,
		// the same width as the fields below.
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(0), idx, 2, 3, 1);
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(1), idx, 5, 4, 1);
		idx++;
		garmentsTab.addComponent(lblShowIDCodes, idx, 1, 1, 1);						// 'Toon artikelen op leveringsbon'
		// Outscannen-->Bij wassen, = 'Items gewassen & drogen'
		garmentsTab.addFilledComponent(cbOutscannedItems, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addFilledComponent(cbItemsDeliveredFromStock, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addFilledComponent(cbItemsReturnedToStock, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblDeliveryNotePrinting, idx, 1, 1, 1);			// 'Afdrukken leveringsbonnen'
		garmentsTab.addComponent(cbSuppressPrintingDelNotesBatch, idx, 2, 7, 1);
		idx++;
		garmentsTab.addFilledComponent(titleLabelsEmblems, idx, 1, 8, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblCustNameOnLabel, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(txtCustNameOnLabel, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblCodeLabelLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbCodeLabelLayout, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(cbNameTapeLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbNameLabelLayout, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		return garmentsTab;
	}

}
