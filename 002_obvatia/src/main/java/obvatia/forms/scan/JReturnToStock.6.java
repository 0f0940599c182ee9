package obvatia.forms.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSProcessListener;
import java.util.ArrayList;
import javax.swing.JTextField;

public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener {
	JTextField txtCustomerOwned;

	ABSRBBtnGroup btnReturnToStock;
	JABSCheckBox cbRelatedToCustomer;
	QualityGradeComboBox cmbStockGrade;
	SizeDefinitionComboBox cmbSize;
	JABSComboBox cmbLength;

	JABSRedisplayField txtRow;
	JABSRedisplayField txtLocation;
	JABSRedisplayField txtArea;
	RowLocationButton btnRowLocation;

	UniqueItem uniqueitem;

	boolean pants;

	boolean pantsNU;
	RowLocationFieldsDTO currentRowLocationFieldsDTO;
	JABSCustomerSearchField srfCustomer;
	ABSRBBtnGroup btnReturnToStockNU;
	JABSCheckBox cbRelatedToCustomerNU;
	QualityGradeComboBox cmbStockGradeNU;
	SizeDefinitionComboBox cmbSizeNU;
	JABSComboBox cmbLengthNU;
	RowLocationButton btnRowLocationNU;

	WearerInventory wearerInventory;

	private ArrayList<StockRoomLocation> stockRoomLocations;

	private SizeDefinition previousSizeDefinition = null;
	private QualityGrade previousQualityGrade = null;
	private SizeDefinition previousSizeDefinitionNU = null;
	private QualityGrade previousQualityGradeNU = null;

	private int useStockRoomLocationArea;
	private int confirmPickNoScan;

	/**
	 * Refreshes the default stock-room row/location shown for either the unique item panel
	 * (forUnique) or the non-unique panel. Does nothing unless the matching return-to-stock option
	 * has value 1.
	 */
	protected void reselectDefaultLocation(boolean forUnique) {
		if (forUnique) {
			Customer custRelated = null;
			// Get Customer
			if ((uniqueitem != null) && (cbRelatedToCustomer.isSelected()))
				custRelated = uniqueitem.getRelatedCustomer();

			if (btnReturnToStock.getSelectedValue() == 1 && uniqueitem != null) {
				if (pants)
					previousSizeDefinition = (SizeDefinition) cmbLength.getSelectedItem();
				else
					previousSizeDefinition = (SizeDefinition) cmbSize.getSelectedItem();
				previousQualityGrade = (QualityGrade) cmbStockGrade.getSelectedItem();
				// Reuses the cached location list when product, size, customer, customer-owned
				// flag, grade and the constant 1 match the last lookup, so the default locations
				// are not fetched again.
				if (isSameRowLocationFieldsDTO(uniqueitem.getProduct(), uniqueitem.getSizeDefinition(), custRelated,
						txtCustomerOwned.isVisible(), previousQualityGrade, 1)) {
					stockRoomLocations = currentRowLocationFieldsDTO.getStockRoomLocationList();
				} else {
					// Note the lookup uses the item's own size definition, while the size combo
					// selection is only kept in previousSizeDefinition.
					btnRowLocation.setFields(uniqueitem.getProduct(), uniqueitem.getSizeDefinition(), custRelated,
							txtCustomerOwned.isVisible(), previousQualityGrade, 1);
					stockRoomLocations = btnRowLocation.getDefaultLocations();
					// The cache is replaced only on a miss, and always together with its location
					// list, so a later hit returns the list built for those same fields.
					currentRowLocationFieldsDTO = new RowLocationFieldsDTO(uniqueitem.getProduct(),
							uniqueitem.getSizeDefinition(), custRelated, txtCustomerOwned.isVisible(),
							previousQualityGrade, 1);
					currentRowLocationFieldsDTO.setStockRoomLocationList(stockRoomLocations);
				}
			} else {
				return;
			}

			// Status "25", or status "10" with confirm-pick-no-scan on: show the item's own fixed location
			if (uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getStatus() != null
					&& ("25".equals(uniqueitem.getStatus().getCode()) ||
							("10".equals(uniqueitem.getStatus().getCode()) && 
									confirmPickNoScan == 1))) {
				// A fixed location overrides the default list; if it is null the row, location and
				// area fields keep whatever they showed before.
				StockRoomLocation srl = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation();
				if (srl != null) {
					// The area field is filled only when area use is set to 1.
					if (useStockRoomLocationArea == 1)
						txtArea.setText(srl.getAreaCode());

					txtRow.setText(srl.getRowCode());

					txtLocation.setText(srl.getLocationCode());
				}

			} else {
				displayRowLocationInfo(stockRoomLocations, true);
			}

		} else if (!forUnique) { // if not for unique item - non-unique item
			// Either being null means the non-unique panel has nothing to look up yet, so the call
			// is skipped.
			if (btnRowLocationNU == null || wearerInventory == null)
				return;

			if (btnReturnToStockNU.getSelectedValue() != 1)
				return;

			Customer custRelated = null;
			// Get Customer.
			if (cbRelatedToCustomerNU.isSelected())
				custRelated = srfCustomer.getSelectedCustomer();

			if (pantsNU)
				previousSizeDefinitionNU = (SizeDefinition) cmbLengthNU.getSelectedItem();
			else
				previousSizeDefinitionNU = (SizeDefinition) cmbSizeNU.getSelectedItem();
			previousQualityGradeNU = (QualityGrade) cmbStockGradeNU.getSelectedItem();
			// Unlike the unique path, this uses the selected size and grade directly, always
			// passes false for customer-owned, and has no cache.
			btnRowLocationNU.setFields(wearerInventory.getProduct(), previousSizeDefinitionNU, custRelated, false, previousQualityGradeNU, 1);
			stockRoomLocations = btnRowLocationNU.getDefaultLocations();
			displayRowLocationInfo(stockRoomLocations, false);
		}
	}
}
