/*
 * Offers plant departments in a combo box, loaded either for one plant, optionally led by a
 * synthetic ALL entry, or from the departments of one customer. allPlantDepartment holds that ALL
 * entry while the box lists it and is null otherwise, which selectALLPlantDepartment and
 * isALLSelected rely on. setEnabled can be vetoed by a componentEnable callback given at creation.
 */
package obvatia.forms.plant;

import obvatia.bl.customer.Department;
import obvatia.bl.plant.PlantDepartment;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the plant departments of one plant: code and description. refreshForPlant can add
 * an ALL entry in front of them.
 */
public class PlantDepartmentComboBox extends JABSComboBox {

  /** The id of the ALL entry. */
  private static final long ALL_ID = -999L;

  private PlantDepartmentComboModel cmbModel;

  /** Decides whether the box may be enabled; null when it may always be. */
  private IAbsComponentEnable componentEnable;

  /** The plant whose departments are shown; -1 when none. */
  private long plantID = -1;

  private PlantDepartment allPlantDepartment;

  private PlantDepartmentComboBox(PlantDepartmentComboModel cmbModel, IAbsComponentEnable componentEnable) {
    super(cmbModel);
    this.cmbModel = cmbModel;
    this.componentEnable = componentEnable;
  }

  public static PlantDepartmentComboBox createComboBox() {
    return new PlantDepartmentComboBox(new PlantDepartmentComboModel(), null);
  }

  /** The box is enabled only while componentEnable allows it. */
  public static PlantDepartmentComboBox createComboBoxEnableDependent(IAbsComponentEnable componentEnable) {
    return new PlantDepartmentComboBox(new PlantDepartmentComboModel(), componentEnable);
  }

  public void setEnabled(boolean enabled) {
    // componentEnable is asked only when setEnabled is called; a later change of its answer has no
    // effect until the next call.
    super.setEnabled(enabled && (componentEnable == null || componentEnable.isEnable()));
  }

  public void setPlantID(long plantID) {
    this.plantID = plantID;
  }

  public void refresh(long plantID) {
    refreshForPlant(plantID, false);
  }

  public void refreshPlantDepartmentsForPlant(long plantID) {
    refreshForPlant(plantID, false);
  }

  /** Loads the plant departments of the plant, with the ALL entry first if asked. */
  public void refreshForPlant(long plantID, boolean withALL) {
    // plantID is updated even if loading fails.
    this.plantID = plantID;
    ArrayList list = new ArrayList();
    if (withALL) {
      // The ALL entry is created once and reused across refreshes, so a selection of it made
      // before a refresh still compares equal to it.
      if (allPlantDepartment == null) {
        allPlantDepartment = new PlantDepartment(ALL_ID);
        allPlantDepartment.setCode("*");
        allPlantDepartment.setDescription("*");
      }
      list.add(allPlantDepartment);
    }
    else {
      // Without ALL the entry is dropped, so isALLSelected returns false and
      // selectALLPlantDepartment does nothing.
      allPlantDepartment = null;
    }
    try {
      ArrayList deps = ProxyAppServer.getInstance().getPlantMgr().getAllPlantDepartments(plantID);
      if (deps != null) {
        list.addAll(deps);
      }
    }
    catch (Exception ex) {
      // On a failed load the box shows only the ALL entry, if one was asked for, or nothing.
      ExceptionHandler.handle(ex);
    }
    setModelData(list);
  }

  /** Loads the plant departments the departments of the customer are assigned to. */
  public void refreshPlantDepartmentPercustomer(long customerID) {
    // This list never has an ALL entry.
    allPlantDepartment = null;
    ArrayList list = new ArrayList();
    try {
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
      ArrayList deps = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Department.class);
      for (int i = 0; deps != null && i < deps.size(); i++) {
        PlantDepartment pd = ((Department) deps.get(i)).getPlantDepartment();
        // Several departments of a customer may share a plant department; contains, which compares
        // by equals, keeps each only once, in the order first met.
        if (pd != null && !list.contains(pd)) {
          list.add(pd);
        }
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    setModelData(list);
  }

  public void selectALLPlantDepartment() {
    if (allPlantDepartment != null) {
      setSelectedItem(allPlantDepartment);
    }
  }

  public boolean isALLSelected() {
    return allPlantDepartment != null && allPlantDepartment.equals(getSelectedItem());
  }

  /** The plant department of the workstation if the box lists it, else null. */
  public PlantDepartment getDefaultPlantDep() {
    PlantDepartment pd = ABSSettings.getWorkstationSettings().getPlantDepartment();
    // contains compares by equals, so the workstation's object matches a loaded one that is equal
    // to it.
    return pd != null && cmbModel.getDataArray().contains(pd) ? pd : null;
  }

  /** Open to the screens: whether the object would be shown highlighted as unavailable. */
  public boolean shouldAppearHightlighted(Object obj) {
    return super.shouldAppearHightlighted(obj);
  }

  public void setModelData(ArrayList data) {
    // null becomes an empty list, so the model always gets a list.
    cmbModel.setDataArray(data == null ? new ArrayList() : data);
  }

  /** Rows of the box: code and description of a plant department. */
  static class PlantDepartmentComboModel extends ABSPOTableModel {

    public int getColumnCount() {
      return 2;
    }

    public Class getColumnClass(int column) {
      return String.class;
    }

    public Object getValueAt(int row, int column) {
      PlantDepartment pd = (PlantDepartment) getObjectAt(row);
      if (pd == null) {
        return null;
      }
      return column == 0 ? pd.getCode() : pd.getDescription();
    }
  }
}
