package obvatia.forms.customer;

import obvatia.bl.customer.DeliveryDay;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.plant.ServiceTeamComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class JCustomerBasic extends JCustomerInner {

	protected transient ABSResourceBundle res;
	
	protected ABSGridBagPanel garmentsTab;
	protected ABSGridBagPanel garmentChargesTab;
	protected JLabel lblPhasedDeliveryWO;
	protected JABSOptionsComboBox cmbPhasedDeliveryWO;
	protected JLabel lblVisitOnGarments;
	
	protected DeliveryDayInputField[] garmentDeliveryDaysInputFields;
	protected JABSFaddingLabel titleServices;
	protected JABSCheckBox cbLockerManagement;
	protected JABSCheckBox cbUseGarmentDispenser;
	protected JABSCheckBox cbCodeUniquely;
	boolean useExtendedCodeUniqueCog;
	protected JABSCheckBox cbCogAllowedOnlyPlpc;
	protected JABSCheckBox cbPreWashForGarments;
	protected JABSCheckBox cbSwingSuitDelivery;
	protected JLabel lblServiceTeam;
	protected ServiceTeamComboBox cmbServiceTeam;
	protected JLabel lblReturnGarments;
	protected JABSOptionsComboBox cmbReturnGarments;
	
	protected JABSFaddingLabel titleLabelsEmblems;
	protected JLabel lblCustNameOnLabel;
	protected JABSStringTextField txtCustNameOnLabel;
	protected JLabel lblCodeLabelLayout;
	protected LabelLayoutComboBox cmbCodeLabelLayout;
	protected JABSCheckBox cbNameTapeLayout;
	protected LabelLayoutComboBox cmbNameLabelLayout;
	
	protected JLabel lblCodeLabelPrice;
	protected JLabel lblNameLabelPrice;
	protected JABSPriceField txtCodeLabelLayoutPrice;
	protected JABSPriceField txtNameLabelLayoutPrice;

	protected JABSCheckBox cbGeneralPrepCharge;
	protected JLabel lblEmblemSpecification;
	protected JABSPriceField txtPrepChargePrice;
	
	protected JABSButton btnTemporaryRentStop;
	
	protected JLabel[] lblDeliveryDay;
	
	protected JABSOptionsComboBox cmbEmblemSpecification;
	protected JABSButton btnEmblemTemplates;
	
	protected JABSFaddingLabel titleCharges;
	protected JABSFaddingLabel titlePrepCharges;
	protected JABSFaddingLabel titleLockerMainCustomer;
	protected JLabel lblChargeRepairs;
	protected JLabel lblChargeRepairsCOG;
	protected JLabel lblVariableServices;
	protected JLabel lblRepairSpecifOnInvoice;
	protected JABSCheckBox cbChargeRepairs;
	protected JABSCheckBox cbChargeRepairsCOG;
	protected JABSCheckBox cbChargeVariableServices;
	protected JABSCheckBox cbAllowVariable;
	protected JABSCheckBox cbAllow;
	protected JABSCheckBox cbAllowCOG;
	protected JLabel lblOutScanSort;
	protected JABSOptionsComboBox cmbOutScanSort;
	protected JABSFaddingLabel titleMinimumGrade;
	protected JLabel lblFirst;
	protected JABSSpinField sfFirst;
	protected JLabel lblDays1;
	protected QualityGradeComboBox cmbFirstDayGrade;
	protected JLabel lblFirstIssue;
	protected QualityGradeComboBox cmbFirstIssueGrade;
	protected JLabel lblAfterwards;
	protected QualityGradeComboBox cmbQualityGrade;
	protected JABSCheckBox cbAllowAutomaticSales;
	protected JLabel lblLockerMainCustomer;
	protected LockerMainCustomerField txtLockerMainCustomer;

	protected JABSFaddingLabel titleDeliveryNoteSettings;
	protected JLabel lblQuantitiesPer;
	protected ABSRBBtnGroup rbQuantitiesPer;
	protected JLabel lblShowIDCodes;
	protected JABSCheckBox cbOutscannedItems;
	protected JABSCheckBox cbItemsDeliveredFromStock;
	protected JABSCheckBox cbItemsReturnedToStock;
	protected JLabel lblDeliveryNotePrinting;
	protected JABSCheckBox cbSuppressPrintingDelNotesBatch;
	protected JABSCheckBox cbSeasonAutoflagAllowed;
	protected JABSCheckBox cbDepositStockAllowed;
	protected JABSCheckBox cbUseLockerObligated;

	protected JABSCheckBox cbOutscanConfirmWearerChange;
	protected JABSCheckBox cbShowReasonCodeOutscan;
	protected JABSCheckBox cbInOutscanConfirmDept;
	
	protected boolean settingDeliveryDays;
	
	protected boolean useDepositStock;
	protected boolean useRentOnStock;
	
	protected int ssALLOWCUSTLOCKERSHARING;

	// Garment batch sorting
	protected boolean hasGarmentBatchSort;
	protected JABSFaddingLabel titleGarmentBatchSorting;
	protected JLabel lblGarmentBatchSorting;
	protected JABSOptionsComboBox cmbGarmentBatchSorting;
	protected JABSCheckBox cbBoxDeliveryDocument;

	protected ABSGridBagPanel buildTabGarments() 
	{
		garmentsTab = new ABSGridBagPanel();
		int idx = 1;
		garmentsTab.addFilledComponent(titleServices, idx++, 1, 12, 1, 2);
		
		// With delivery day types, labels and inputs alternate in a nested panel (label at column
		// 2 + 2i, input at 3 + 2i, for example Sunday at 2 and 3, Saturday at 14 and 15) and share
		// one row with the visit label; otherwise the seven inputs are placed straight into row 2
		// at columns 2 to 8, below the visit label.
		if (settingDeliveryDays) 
		{
			garmentsTab.addComponent(lblVisitOnGarments, idx, 1);
			
			ABSGridBagPanel panel = new ABSGridBagPanel();
			for (int i = 0; i < 7; i++) 
			{
				garmentDeliveryDaysInputFields[i].setMargin(new Insets(0, 0, 0, 0));
				panel.addComponent(lblDeliveryDay[i], 1, 2 + i * 2);
				panel.addComponent(garmentDeliveryDaysInputFields[i].getComponent(), 1, 3 + i * 2, 1, 1);
			}
			garmentsTab.addComponent(panel, idx++, 2);
		} else {
			garmentsTab.addComponent(lblVisitOnGarments, idx++, 1);
			for (int i = 0; i < 7; i++) 
			{
				garmentDeliveryDaysInputFields[i].setMargin(new Insets(0, 0, 0, 0));
				// Row 2 is fixed here; it equals idx only because the services title always uses
				// row 1 and the visit label row 1 before the increment.
				garmentsTab.addComponent(garmentDeliveryDaysInputFields[i].getComponent(), 2, 2 + i, 1, 1);
			}
		}
		
		garmentsTab.addComponent(lblServiceTeam, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbServiceTeam, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbLockerManagement, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblReturnGarments, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbReturnGarments, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbUseLockerObligated,idx ,9, 4, 1, GridBagConstraints.WEST, 0, new Insets(0,20,0,0));
		idx++;
		garmentsTab.addComponent(lblOutScanSort, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbOutScanSort, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbUseGarmentDispenser, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblPhasedDeliveryWO, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbPhasedDeliveryWO, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbCodeUniquely, idx, 9, 1, 1);
		idx++;
		garmentsTab.addFilledComponent(titleDeliveryNoteSettings, idx, 1, 8, 1, 2);
		garmentsTab.addComponent(cbSwingSuitDelivery, idx++, 9, 4, 1);
		garmentsTab.addComponent(lblQuantitiesPer, idx, 1, 1, 1);
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(0), idx, 2, 3, 1);
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(1), idx, 5, 4, 1);
		// Fixed at row 8, not idx, so this check box keeps its row in column 9 even when idx
		// differs from 8 here.
		garmentsTab.addComponent(cbAllowAutomaticSales, 8,9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblShowIDCodes, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cbOutscannedItems, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbSeasonAutoflagAllowed, idx, 9, 4, 1);
		idx++;
		garmentsTab.addFilledComponent(cbItemsDeliveredFromStock, idx, 2, 7, 1, 2);
		// The deposit stock check box is only placed when deposit stock or rent on stock is used,
		// but the row is consumed either way so later rows keep their positions.
		if (this.useDepositStock || this.useRentOnStock) {
			garmentsTab.addComponent(cbDepositStockAllowed, idx, 9, 4, 1);
		}
		
		idx++;
		garmentsTab.addFilledComponent(cbItemsReturnedToStock, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbOutscanConfirmWearerChange, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(cbShowReasonCodeOutscan, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblDeliveryNotePrinting, idx, 1, 1, 1);
		garmentsTab.addComponent(cbSuppressPrintingDelNotesBatch, idx, 2, 7, 1);
		garmentsTab.addComponent(cbInOutscanConfirmDept, idx, 9, 4, 1);
		idx++;
		// Customer locker sharing
		if (this.ssALLOWCUSTLOCKERSHARING==1){
			garmentsTab.addFilledComponent(titleLockerMainCustomer, idx, 1, 8, 1, 2);
		}

		// When the extended check box is shown, the prewash check box moves one row down; without
		// it both share the row of the locker sharing title.
		if (useExtendedCodeUniqueCog)
		{
			garmentsTab.addComponent(cbCogAllowedOnlyPlpc, idx, 9, 3, 1);
			idx++;
		}
		garmentsTab.addComponent(cbPreWashForGarments, idx, 9, 3, 1);
		idx++;
		// Customer locker sharing
		if (this.ssALLOWCUSTLOCKERSHARING==1){
			garmentsTab.addFilledComponent(lblLockerMainCustomer, idx, 1, 1, 1, 2);
			garmentsTab.addFilledComponent(txtLockerMainCustomer, idx, 2, 7, 1, 2);
			idx++;
		}
		
		garmentsTab.addFilledComponent(titleLabelsEmblems, idx, 1, 8, 1, 2);
		garmentsTab.addFilledComponent(titleMinimumGrade, idx++, 9, 4, 1, 2);
		garmentsTab.addComponent(lblCustNameOnLabel, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(txtCustNameOnLabel, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(lblFirst, idx, 9, 1, 1);
		garmentsTab.addComponent(sfFirst, idx, 10, 1, 1);
		garmentsTab.addComponent(lblDays1, idx, 11, 1, 1);
		garmentsTab.addComponent(cmbFirstDayGrade, idx++, 12, 1, 1);
		garmentsTab.addComponent(lblCodeLabelLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbCodeLabelLayout, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(lblFirstIssue, idx, 9, 1, 1);
		garmentsTab.addComponent(cmbFirstIssueGrade, idx, 10, 1, 1);
		garmentsTab.addComponent(lblAfterwards, idx, 11, 1, 1);
		garmentsTab.addComponent(cmbQualityGrade, idx++, 12, 1, 1);

		garmentsTab.addComponent(cbNameTapeLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbNameLabelLayout, idx++, 2, 7, 1, 2);

		// Garment batch sorting
		if(hasGarmentBatchSort) {
			garmentsTab.addFilledComponent(titleGarmentBatchSorting, idx++, 1, 8, 1, 2);
			garmentsTab.addComponent(lblGarmentBatchSorting, idx, 1, 1, 1);
			garmentsTab.addFilledComponent(cmbGarmentBatchSorting, idx++, 2, 7, 1, 2);
			// idx is not incremented after the last row, so anything added after this block would
			// overlap it.
			garmentsTab.addFilledComponent(cbBoxDeliveryDocument, idx, 2, 7, 1, 2);
		}
		return garmentsTab;
	}

	protected ABSGridBagPanel buildTabGarmentCharges() 
	{
		garmentChargesTab = new ABSGridBagPanel();
		int gcLine = 1;
		
		garmentChargesTab.addFilledComponent(titleCharges, gcLine++, 1, 7, 1, 2);
		garmentChargesTab.addComponent(lblRentSpecification, gcLine, 1);
		garmentChargesTab.addComponent(cmbRentSpecification, gcLine++, 2, 1, 1);
		
		if (!hasImageCare)
		{
			garmentChargesTab.addComponent(lblGarmentInsurance, gcLine, 1);
			garmentChargesTab.addComponent(cmbGarmentInsurance, gcLine++, 2, 1, 1);
		}

		garmentChargesTab.addComponent(cbRestockingPrice, gcLine, 1);
		garmentChargesTab.addComponent(txtRestockingPrice, gcLine++, 2);
		garmentChargesTab.addComponent(cbStockChargePrice, gcLine, 1);
		garmentChargesTab.addComponent(txtStockChargePrice, gcLine++, 2);
		if (hasServiceCosts)
		{
			garmentChargesTab.addComponent(cbChargeServiceCosts, gcLine, 1);
			garmentChargesTab.addComponent(txtCustomerServiceCostsPrice, gcLine++, 2);
		}
		
		// These rows are fixed at 2 and 3 rather than taken from gcLine, so they sit beside the
		// rent specification and insurance rows in columns 3 and up whatever gcLine has reached.
		garmentChargesTab.addComponent(lblChargeRepairs, 2, 3);
		garmentChargesTab.addComponent(cbAllow, 2,4, 2 , 1);
		garmentChargesTab.addComponent(cbChargeRepairs, 2, 5);
		garmentChargesTab.addComponent(lblChargeRepairsCOG, 3, 3);
		garmentChargesTab.addComponent(cbAllowCOG, 3,4, 2, 1);
		garmentChargesTab.addComponent(cbChargeRepairsCOG, 3, 5);
		// i is the next free row in columns 3 and up; it moves to 5 only when the variable
		// services row takes row 4.
		int i = 4;
		if (hasVariableServices)
		{
			garmentChargesTab.addComponent(lblVariableServices, 4, 3);
			garmentChargesTab.addComponent(cbAllowVariable, 4,4, 2, 1);
			garmentChargesTab.addComponent(cbChargeVariableServices, 4, 5);
			i = 5;
		}
		JLabel lblCharge = new JLabel(res.getString("lblCharge"));
		garmentChargesTab.addComponent(lblCharge, i, 3);
		if (useFakt)
		{
			garmentChargesTab.addComponent(lblRepairSpecifOnInvoice, i, 5);
			garmentChargesTab.addComponent(cmbRepairSpecifOnInvoice, i, 6,2,1);
			i++;
		}
		garmentChargesTab.addComponent(cbChargeResidualValue, i++, 4, 2, 1);
		garmentChargesTab.addComponent(cbChargeWashFirstIssue, i++, 4, 2, 1);
		garmentChargesTab.addComponent(cbChargeLossCharge, i, 4, 2, 1);
		garmentChargesTab.addComponent(cbDepreciationLossCharge, i++, 5, 2, 1);
		if (hasRentBasedOnReturnWeeks && !settlementActive)
		{
			garmentChargesTab.addComponent(cbReturnRent, i, 4, 2, 1);
			JPanel panel1 = new JPanel();
			panel1.setLayout(new FlowLayout());
			panel1.add(sfReturnRentWeeks);
			panel1.add(new JLabel(res.getString("lblWeeks")));
			garmentChargesTab.addComponent(panel1, i++, 5);
			garmentChargesTab.addComponent(cbMinRent, i, 4, 2, 1);
			JPanel panel2 = new JPanel();
			panel2.setLayout(new FlowLayout());
			panel2.add(sfMinRentWeeks);
			panel2.add(new JLabel(res.getString("lblWeeks")));
			garmentChargesTab.addComponent(panel2, i++, 5);
		}
		if (hasResidualValueHistory)
		{
			//already using residual value history
			garmentChargesTab.addComponent(cbChargeAmortizedUniqueItems, i, 4, 2, 1);
		}
		// This shares row i with the amortized items check box when that is shown, and i only
		// advances here, so the check box and the button never get separate rows.
		garmentChargesTab.addComponent(btnTemporaryRentStop, i++, 6, 2, 1);
		
		// From here on the rows reuse column 1 and 2 starting below the last row of columns 3 and
		// up, so the prep charge block always starts beneath the repair and rent settings.
		garmentChargesTab.addFilledComponent(titlePrepCharges, i++, 1, 2, 1, 2);
		garmentChargesTab.addComponent(cbGeneralPrepCharge, i, 1);
		garmentChargesTab.addComponent(txtPrepChargePrice, i++, 2);
		garmentChargesTab.addComponent(cbFlatRatedTypeCharge, i++, 2);
		garmentChargesTab.addComponent(lblNoPrepChargesFor, i, 1);
		garmentChargesTab.addComponent(sfNoPrepChargesFor, i++, 2);
		garmentChargesTab.addComponent(lblEmblemSpecification, i, 1);
		garmentChargesTab.addComponent(cmbEmblemSpecification, i++, 2, 1, 1);
		garmentChargesTab.addComponent(btnEmblemTemplates, i++, 2, 1, 1);
		garmentChargesTab.addComponent(lblCodeLabelPrice, i, 1);
		garmentChargesTab.addComponent(txtCodeLabelLayoutPrice, i++, 2);
		garmentChargesTab.addComponent(lblNameLabelPrice, i, 1);
		garmentChargesTab.addComponent(txtNameLabelLayoutPrice, i++, 2);

		// locker service charges start below the rows used in columns 3 and following
		i = 8;
		if (hasVariableServices)
			i++;
		// Return rent and minimum rent each take one row above, hence two increments here.
		if (hasRentBasedOnReturnWeeks && !settlementActive){
			i++;
			i++;			
		}
		if (useFakt)
		{
			i++;
		}
		garmentChargesTab.addFilledComponent(titleLockerServiceCharges, i++, 3, 5, 1, 2);
		garmentChargesTab.addComponent(cbChargeRent, i, 3, 3, 1);
		garmentChargesTab.addComponent(lblRentPrice, i, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,20,0,0));
		garmentChargesTab.addComponent(txtRentPrice, i++, 5, 1, 1);
		garmentChargesTab.addComponent(rbChargeRent.getRBButton(1), i, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(sfNrBankLockers, i++, 5, 1, 1);
		garmentChargesTab.addComponent(rbChargeRent.getRBButton(2), i++, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(cbChargeService, i, 3, 2, 1);
		garmentChargesTab.addComponent(txtServicePrice, i++, 5, 1, 1);
		garmentChargesTab.addComponent(rbChargeService.getRBButton(1), i++, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(rbChargeService.getRBButton(2), i++, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(cbShowLockerOnRouteList, i++, 3, 2, 1);
		
		return garmentChargesTab;
	}
	
	protected String getDeliveryTypeForDay(int i) 
	{
		// Without delivery day types no text is read and an empty string is returned, so callers
		// see the same value as for a day with nothing entered.
		if (settingDeliveryDays)
			return txtDeliveryDay[i].getText();
		return "";
	}
	
	/**
	 * Builds one DeliveryDay per day with a delivery entry, in the order of days, indices 0 to 6.
	 * With delivery day types the first character of the day text is the type and blank days are
	 * skipped; otherwise each checked day gets type 'D'. An empty list results when nothing is
	 * entered.
	 */
	protected ArrayList<DeliveryDay> getLinenDeliveryDays() 
	{
		ArrayList<DeliveryDay> linenDeliveryDays = new ArrayList<DeliveryDay>();
	
		if (settingDeliveryDays) 
		{
			for (int i = 0; i < 7; i++) 
			{
				if (!txtDeliveryDay[i].getText().equals("")) 
				{
					DeliveryDay dd = new DeliveryDay(days.get(i));
					// The empty check above ensures charAt(0) exists; any characters after the
					// first are ignored.
					dd.setDeliveryType(txtDeliveryDay[i].getText().charAt(0));
					linenDeliveryDays.add(dd);
				}
			}
		}else{
			for (int i = 0; i < 7; i++) 
			{
				if (cbDeliveryDays[i].isSelected()) 
				{
					DeliveryDay dd = new DeliveryDay(days.get(i));
					dd.setDeliveryType('D');
					linenDeliveryDays.add(dd);
				}
			}
		}
		return linenDeliveryDays;
	}
	
	/**
	 * Returns the type as a one-character string, or an empty string when no entry for dayNo
	 * exists in dDays.
	 */
	protected String findDeliveryType(ArrayList<DeliveryDay> dDays, int dayNo) 
	{
		DeliveryDay dd = findDeliveryDay(dDays, dayNo);
		if (dd != null)
			return ""+dd.getDeliveryType();
		return "";
	}

	/**
	 * Only selected day inputs yield entries, each carrying the type from its input field; the
	 * array must hold seven inputs.
	 */
	protected ArrayList<DeliveryDay> getGarmentDeliveryDays() 
	{
		ArrayList<DeliveryDay> garmentDeliveryDays = new ArrayList<DeliveryDay>();
		
		for (int i = 0; i < 7; i++) 
		{
			if (garmentDeliveryDaysInputFields[i].isSelected()) 
			{
				DeliveryDay dd = new DeliveryDay(days.get(i));
				dd.setDeliveryType(garmentDeliveryDaysInputFields[i].getDeliveryType());
				garmentDeliveryDays.add(dd);
			}
		}
		return garmentDeliveryDays;
	}
	
	protected int getCountGarmentDeliveryDaysSelected() 
	{
		int count = 0;
		
		for (int i = 0; i < 7; i++) 
		{
			if (garmentDeliveryDaysInputFields[i].isSelected()) 
			{
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns 0 when no PWB input fields exist, so callers need no separate null check.
	 */
	protected int getCountPWBDeliveryDaysSelected() 
	{
		int count = 0;
		
		if (pwbDeliveryDaysInputFields != null)
			for (int i = 0; i < 7; i++) 
				if (pwbDeliveryDaysInputFields[i].isSelected()) 
					count++;
		return count;
	}

	/**
	 * The null check sits inside the loop, so without PWB inputs the result is an empty list
	 * rather than an exception.
	 */
	protected ArrayList<DeliveryDay> getPwbDeliveryDays() 
	{
		ArrayList<DeliveryDay> pwbDeliveryDays = new ArrayList<DeliveryDay>();

		for (int i = 0; i < 7; i++) 
		{
			if (pwbDeliveryDaysInputFields != null && pwbDeliveryDaysInputFields[i].isSelected()) 
			{
				DeliveryDay dd = new DeliveryDay(days.get(i));
				dd.setDeliveryType(pwbDeliveryDaysInputFields[i].getDeliveryType());
				pwbDeliveryDays.add(dd);
			}
		}
		return pwbDeliveryDays;
	}

}
