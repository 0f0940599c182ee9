package obvatia.forms.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.CostCenterComboBox;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JPanel;

public class JWearer extends JABSPresentationObject implements ABSProcessListener {

	private JABSDateField dfFlagStartDate;
    protected WearerInventoryTable wearerInventoryTable;

    private int no = 1;
    private Customer customer;
    protected Wearer wearer = null;
    protected ArrayList employmentList;
    private HashMap<String, ArrayList<?>> stdInventoryList;
    private boolean lockerManagement = false;
    private boolean allowPrice = false;
    private long prevWearerFuncID = -1;
    private String bankSelected;

    protected class EmploymentPanel extends JPanel {
        public DepartmentComboBox cmbDepartment;
        public DistributionPointComboBox cmbDistributionPoint;
        public CostCenterComboBox cmbCostCenter;
        public WearerFunctionComboBox cmbWearerFunction;
        public FlagComboBox cmbFlagEmpl;
        private JABSDateField dfFlagStartDate;
        public BankComboBox cmbBank;
        public LockerComboBox cmbLocker;
        public GarmentDispenserComboBox cmbGarmentDispenser;
        public JABSSpinField txtDispenseCredit;
        public DeliveryPointComboBox cmbDeliveryPoint;
        public JABSOptionsComboBox cmbWearerUses;
        public DeliveryPointComboBox cmbMainCustDeliveryPoint;
        public JABSWearerEmpPriceField txtPrice;
        private long initialDepID;        // To check if departaments was changed
        public int no = -1;
        private JABSPresentationObject wearerObj = null;
        private EmploymentPanel self;
        GarmentDispenser initialGarmentDispenser = null;
        private long prevDelPointId;

        private boolean departamentHasBeenChanged(){
            if(cmbDepartment.getSelectedItem()!=null)
                return (initialDepID!=((Department)cmbDepartment.getSelectedItem()).getID());

            return false;
        }

        private void disableFlag(){
            if(cmbFlagEmpl.getItemCount()<1)
            {
            	cmbFlagEmpl.setEnabled(false);
            	dfFlagStartDate.setEnabled(false);
            }
        }

        /**
         * Only acts when a department is selected; refreshing the distribution points for it then
         * re-runs the distribution point handling so delivery point and cost center follow the new
         * department.
         */
        private void actionDepartment() {
            if (cmbDepartment.getSelectedItem() != null) {
            	cmbDistributionPoint.refresh( ((Department)cmbDepartment.getSelectedItem()).getID() );
                actionDistributionPointSelected();
            }
        }

        private void actionDistributionPointSelected(){
            DistributionPoint dp = (DistributionPoint)cmbDistributionPoint.getSelectedItem();

            // The distribution point's delivery point is taken over only when no delivery point is
            // chosen yet, so a user's explicit choice is never overwritten.
            if(dp!=null && dp.getDeliveryPoint() != null && cmbDeliveryPoint.getSelectedItem()==null){
                cmbDeliveryPoint.setSelectedItem(dp.getDeliveryPoint());
                actionDeliveryPointSelected();
            }

            fillCostCenter();
        }

		private void actionDeliveryPointSelected() {
			DeliveryPoint dp = (DeliveryPoint) cmbDeliveryPoint.getSelectedItem();

			// The delivery group is set before the early returns, so it follows the wearer-uses
			// option even when the delivery point is cleared or unchanged.
			setDeliveryGroup(self, this.no, cmbWearerUses.getSelectedOption());

			if (dp == null) {
				// Clearing the delivery point counts as a change only if one had been recorded
				// before; -1 means none was set.
				if (prevDelPointId != -1)
					setSomethingChanged(true);
				return;
			}
			// Re-selecting the same delivery point is a no-op, which avoids reloading banks,
			// lockers and dispensers.
			if (dp.getID() == prevDelPointId)
				return;

			long dpID = 0;
			dpID = dp.getID();

			// main customers work with the delivery point of the main customer
			if (customer.getMainCustomerType () == 3) {
				cmbMainCustDeliveryPoint.refreshMainCustDelPoint(dp.getID());
				// A single candidate is selected automatically; with several, the user must choose
				// and dpID stays -1 until then.
				if (cmbMainCustDeliveryPoint.getItemCount() == 1) {
					cmbMainCustDeliveryPoint.setSelectedIndex(0);
				}
				if (cmbMainCustDeliveryPoint.getSelectedItem() != null)
					dpID = (((DeliveryPoint) cmbMainCustDeliveryPoint.getSelectedItem()).getID());
				else
					dpID = -1;
			}

			// Option 1 reloads banks and then lockers, in that order, because the locker refresh
			// reads the bank just selected. In mode 1 this always happens; in other modes except 2
			// only when the effective delivery point changed.
			if ((this.cmbWearerUses.getSelectedOption() == 1)
					&& (getMode() == 1 || getMode() != 2 && prevDelPointId != dpID)) {
				if (wearer != null)
					cmbBank.refresh(customer.getID(), wearer.getID(),
							!lockerManagement, dpID);
				else
					cmbBank.refresh(customer.getID(), !lockerManagement, dpID);

				if (wearer != null)
					cmbLocker.refresh(customer.getID(),
							(String) cmbBank.getSelectedItem(),
							wearer.getID(), !lockerManagement, dpID, (String)cmbLocker.getSelectedItem());
				else
					cmbLocker.refresh(customer.getID(),
							(String) cmbBank.getSelectedItem(), !lockerManagement,
							dpID);

			}
			// Option 4 takes its banks from the sort customer and is skipped when the customer has
			// none.
			if ((this.cmbWearerUses.getSelectedOption() == 4) &&
				(getMode() == 1 || getMode() != 2 && prevDelPointId != dpID) &&
				customer.getSortCustomer() != null) {
				if(wearer!=null)
					cmbBank.refresh(customer.getSortCustomer().getID(), wearer.getID(), !lockerManagement, dpID, true);
				else
					cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, dpID);
			}
			if ((prevDelPointId != dpID) &&
				(this.cmbWearerUses.getSelectedOption() == 2)) {
				// The chosen dispenser is put back after the reload so a valid selection survives
				// a delivery point change.
				Object prevObject = cmbGarmentDispenser.getSelectedItem();
				cmbGarmentDispenser.refresh(customer.getID(), dpID);
				cmbGarmentDispenser.setSelectedItem(prevObject);
			}
			// This stores the effective id, which for main customer type 3 may be the
			// main-customer delivery point or -1, so later comparisons use the same id.
			prevDelPointId = dpID;
		}

			private void fillCostCenter() {
				// The earlier changed flag is kept so that refilling the cost center can only
				// raise it, never clear it.
				boolean wasSomethingChanged = isSomethingChanged();
				CostCenter prevCostCenter = (CostCenter) cmbCostCenter.getSelectedItem();
				DistributionPoint dp;
				dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();

				if (dp != null)
					cmbCostCenter.setSelectedItem(dp.getCostCenter());
				else
					cmbCostCenter.setSelectedItem(null);

				// The cost center always comes from the distribution point and cannot be edited
				// here.
				cmbCostCenter.setEnabled(false);

				// Reference comparison: only a different CostCenter object marks the form as
				// changed.
				setSomethingChanged(wasSomethingChanged ||
						(prevCostCenter != cmbCostCenter.getSelectedItem()));
			}

            private void actionLockerSelected(){
            }

            private void actionWearerFunctionSelected(boolean setDispenseCredit){
                if(cmbWearerFunction.getSelectedItem()!=null){
                    WearerFunction wf = (WearerFunction)cmbWearerFunction.getSelectedItem();

                    // Returns early when the function is unchanged or when this panel's index has
                    // no employment entry, so employmentList.get(this.no) below stays in range.
                    if(wf.getID()==prevWearerFuncID || employmentList == null
                            || employmentList.isEmpty() || employmentList.size() <= this.no)
                        return;
                    else
                        prevWearerFuncID = wf.getID();

                    if(txtDispenseCredit.isEnabled()){
                        // set dispense credit
                        if (setDispenseCredit)
                            txtDispenseCredit.setIntValue(wf.getDefaultDispenseCredit());
                    }
                    // set inventory for wearer function
                    try{
                        String wfCode = wf.getCode();
                        String wfDescription = wf.getDescription();
                        // The server returns the function with inventories and prices; code and
                        // description are copied back from the combo item.
                        wf=(WearerFunction)ProxyAppServer.getInstance().getGarmentMgr().getWearerFunctionInventoryAndPrice(wf.getID());
                        wf.setCode(wfCode);
                        wf.setDescription(wfDescription);

                        ArrayList std=wf.getDefaultInventories();
                        JWearer jw = (JWearer)this.wearerObj;
                        jw.setStandardInventoriesList(std);
                        WearerEmployment wempl = (WearerEmployment)employmentList.get(this.no);
                        wempl.setWearerFunction(wf);
                        // Employment numbers sent to the server are one-based, so this.no + 1 is
                        // passed for the zero-based panel index.
                        wempl.setAllStdProductsAdded(ProxyAppServer.getInstance().getGarmentMgr().getNoOfNotAddedStdInventories(wf.getID(), wearer.getID(), this.no+1)==0);
                        // Standard inventories are stored under the panel index as text, e.g. "0"
                        // for the first employment panel.
                        stdInventoryList.put(Integer.toString(this.no),std);

                        if (enableWizard(this.no)) {
                            wearerInventoryTable.btnWizard.setEnabled(true);
                            wearerInventoryTable.setShowWizardButton(true);
                        }
                        else {
                            wearerInventoryTable.btnWizard.setEnabled(false);
                            wearerInventoryTable.setShowWizardButton(false);
                        }
                        // set price
                        if (allowPrice) {
                            ArrayList wfp=wf.getWearerPrices();
                            java.util.ArrayList wlist=null;
                            if(wfp != null && wfp.size() > 0){
                            	DefaultWearerPrice dwp = null;
								Iterator it = wfp.iterator();
								wlist=new ArrayList(5);
								WearerEmployment we = (WearerEmployment)employmentList.get(this.no);
								java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
								while (it.hasNext()) {
									dwp = (DefaultWearerPrice) it.next();
                                	WearerEmpPrice wep=new WearerEmpPrice(-1);
									// 'I' marks each copied price as a new record; the id of -1
									// means it has no database id yet.
									wep.setDbFlag('I');
									wep.setPrice(dwp.getPrice());
									try {
										// Each default price starts no earlier than today, e.g. a
										// default starting last year starts today; if the
										// comparison throws, today is used.
										wep.setStartDate(ABSUtil.getMaxDate(dwp.getStartDate(), today));
									} catch (Exception e) {
										wep.setStartDate(today);
									}
									wep.setSystemUserID(dwp.getSystemUserID());
									wep.setTimestamp(dwp.getTimestamp());
                                    wep.setWearerEmployment(we);
									wlist.add(wep);
								}
                            	// The function's actual price is used when present, otherwise the
                            	// price already shown is kept.
                            	txtPrice.refresh( (wf.getActualPrice()!=null) ? wf.getActualPrice() : txtPrice.getActualPrice(),wlist);
                            }
                        }
                     }
                     catch(ServerArchipelException ex){
                     }
                     wearerInventoryTable.setWearerFunctionID(wf.getID());
                }
                else{
                    // Resetting to -1 makes the next function selection always get processed.
                    prevWearerFuncID = -1;
                    wearerInventoryTable.setWearerFunctionID(-1);
                    wearerInventoryTable.btnWizard.setEnabled(false);
                    wearerInventoryTable.setShowWizardButton(false);
                }
            }

			private void bankSelected() {
				DeliveryPoint dp = (DeliveryPoint) cmbDeliveryPoint.getSelectedItem();
				long dpID;
				if (dp == null)
					return;
				else
					dpID = dp.getID();

				// Option 4 for main customer type 3 uses the main-customer delivery point and the
				// sort customer for locker lookup.
				if (this.cmbWearerUses.getSelectedOption() == 4
						&& customer.getMainCustomerType () == 3) {
					if (cmbMainCustDeliveryPoint.getSelectedItem() != null) {
						dp = (DeliveryPoint) cmbMainCustDeliveryPoint.getSelectedItem();
						dpID = dp.getID();
					} else
						dpID = -1;
				}
				String prevBank = cmbLocker.prevBank;
				String bank = (String) cmbBank.getSelectedItem();
				// Lockers are reloaded only when a bank is chosen and it differs from the bank the
				// locker combo last loaded for.
				if (bank != null && (prevBank == null || !prevBank.equals(bank))) {
					// Refresh Locker combo first time for current bank
					if (wearer != null && customer != null) {
						cmbLocker.refresh(((customer.getMainCustomerType () == 3 && this.cmbWearerUses
								.getSelectedOption() == 4) ? customer
								.getSortCustomer().getID() : customer.getID()), bank, wearer.getID(), !lockerManagement,
								dpID, (String) cmbLocker.getSelectedItem(),
								(customer.getMainCustomerType () == 3
										&& this.cmbWearerUses.getSelectedOption() == 4));
					} else if (customer != null) {
						cmbLocker.refresh(((customer.getMainCustomerType () == 3 && this.cmbWearerUses
								.getSelectedOption() == 4) ? customer
								.getSortCustomer().getID() : customer.getID()), bank, !lockerManagement,
								dpID);
					}
				}
			}

        public void setInitialGarmentDispenser(GarmentDispenser gd){
            initialGarmentDispenser = gd;
        }
    }
    
}
