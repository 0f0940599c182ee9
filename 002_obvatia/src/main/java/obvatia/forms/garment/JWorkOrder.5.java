package obvatia.forms.garment;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import javax.swing.JLabel;

public class JWorkOrder extends JABSPresentationObject {
	transient ABSResourceBundle res;
	protected JABSOptionsComboBox 	cmbWorkOrderType;
	protected JABSCustomerSearchField 	srfCustomer;
	protected JABSWearerEmploymentSearchField 	srfWearerEmployment;
	protected JABSSpinField 	sfEmployeeNr;
	protected JABSRedisplayField txtAdminNr;
	protected JABSRedisplayField txtDepartment;
	protected JABSRedisplayField txtFunction;
	protected JLabel lblBankLocker;
	protected JABSRedisplayField txtBank;
	protected JABSRedisplayField txtLocker;
	DepartmentComboBox	 cmbDepartment;
	DistributionPointComboBox	 cmbDistributionPoint;
	protected JABSConsumptionPointSearchField	 srfConsumptionPoint;
    ABSGridBagPanel panelGeneral;
	int extConsumpPointSelection=0;
	/**
	 * Grid row of the bank/locker label and fields in panelGeneral.
	 */
	private static int theLineOfBankLocker=7;
							
	protected void wearerSelected() {
		if ( srfWearerEmployment.getPersistentObject() == null ) {
			sfEmployeeNr.setEnabled(false);
			return;
		}
		WearerEmployment we = (WearerEmployment) srfWearerEmployment.getPersistentObject();
		
		int max = we.getWearer().getMaxWearerEmploymentSeq();
		try {
			// A stored maximum of 0 falls back to counting the wearer's employments; a null
			// collection leaves max at 0, which disables the spinner.
			if ( max == 0 ) {
				max = we.getWearer().getWearerEmployments().size();
			}
		} catch ( NullPointerException e ) {			
		}
		
		if ( max <= 1 )
			sfEmployeeNr.setEnabled(false);
		else {
			sfEmployeeNr.setMinMaxValues(1, max);
			sfEmployeeNr.setEnabled(srfWearerEmployment.isEnabled());
		}
		// The spinner shows the selection's own sequence number even when it is disabled because
		// only one employment exists.
		sfEmployeeNr.setIntValue(we.getSequenceNumber());
		
		Wearer w = we.getWearer();
		try {
			// Both objects are reloaded from the server, so the fields below show server state
			// rather than what the search field held.
			we = (WearerEmployment)ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentWithoutWearerInventories(we);
			// reload the wearer from the server
			w = (Wearer)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(w.getID(), Wearer.class);
			srfCustomer.setPersistentObject(w.getCustomer());
			txtAdminNr.setText(w.getCustomerEmployeeNumber());
			txtDepartment.setText(we.getDistributionPoint().getDepartment().getNumber() + " | "
								+ we.getDistributionPoint().getDepartment().getDescription());
			if ( we != null && we.getWearerFunction() != null )
				txtFunction.setText(we.getWearerFunction().getDescription());
			// The reloaded employment is linked to the freshly loaded wearer instead of the one it
			// came with.
			we.setWearer(w);
			if ( we != null) {
				// Both fields are cleared first so values from a previously selected wearer never
				// remain.
				txtBank.setText("");
				txtLocker.setText("");
				// Dispenser takes precedence over locker, and locker over delivery point; only the
				// locker case shows two fields, so the others remove txtLocker and let txtBank
				// span both columns.
				if ( we.getGarmentDispenser() != null) {
					lblBankLocker.setText(res.getString("lblDispenser_Text"));
					txtBank.setText(we.getGarmentDispenser().getDescription());
					panelGeneral.remove(txtLocker);
					panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 2, 1, 2);
				} else if ( we.getLocker() != null) {
					lblBankLocker.setText(res.getString("lblBankLocker_Text"));
					txtBank.setText(we.getLocker().getBank());
					txtLocker.setText(we.getLocker().getLocker());
					panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 1, 1, 2);
					panelGeneral.addFilledComponent(txtLocker, theLineOfBankLocker, 6, 1, 1, 2);
				} else {
					lblBankLocker.setText(res.getString("lblDeliveryPoint_Text"));
					if ( we.getDeliveryPoint() != null) {
						txtBank.setText(we.getDeliveryPoint().getDescription());
					}
					panelGeneral.remove(txtLocker);
					panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 2, 1, 2);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
		
	protected void consumptionPointChanged() {
		// The department is only reset when it differs, which avoids a redundant selection change.
		if ( cmbDepartment.getSelectedItem() == null ||
			 ! ((Department)cmbDepartment.getSelectedItem()).equals(srfConsumptionPoint.getDepartment()) ) {
			cmbDepartment.setSelectedItem(srfConsumptionPoint.getDepartment());
		}
		displayDeliveryPointInfo();
	}
	
	protected void departmentChanged() {
		if ( cmbDepartment.getSelectedItem() != null ) {
			// Option 4 with extConsumpPointSelection 1 uses the consumption point search field
			// instead of the distribution point combo.
			if ( cmbWorkOrderType.getSelectedOption() == 4 &&
				 extConsumpPointSelection == 1 ) {
				// A consumption point from another department is cleared so it cannot stay paired
				// with the new department.
				if ( ! ((Department)cmbDepartment.getSelectedItem()).equals(srfConsumptionPoint.getDepartment()) ) {
					srfConsumptionPoint.setPersistentObject(null);
				}
				srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
				srfConsumptionPoint.setDepartment((Department)cmbDepartment.getSelectedItem());
			} else {
				// retrieve all distribution points from the current department
				Object prevObj = cmbDistributionPoint.getSelectedItem();
				// Refreshing replaces the items, so the previous selection is captured beforehand.
				cmbDistributionPoint.refresh(((Department)cmbDepartment.getSelectedItem()).getID());
				// restore the previously selected distribution point unless in mode 1
				if ( getMode() != 1 )
					cmbDistributionPoint.setSelectedItem(prevObj);
				else
					cmbDistributionPoint.setSelectedItem(null);
			}
		} else {
			// Without a department the distribution point list is emptied, except in the
			// consumption point mode, which keeps its own field.
			if ( cmbWorkOrderType.getSelectedOption() != 4 ||
				 extConsumpPointSelection != 1 )
				cmbDistributionPoint.removeAllItems();
		}
	}
}
