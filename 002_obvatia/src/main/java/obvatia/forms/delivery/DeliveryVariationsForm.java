/*
 * Edits the delivery variations for one customer's distribution point, wrapping a
 * JDeliveryVariations presentation that holds the customer field, the department and distribution
 * point combos, the remark fields, the end dates and a products table. Choosing a distribution
 * point, or losing focus on the panel, runs actionEnterPressed, which loads the point from the
 * customer manager and switches the form into modify mode. Saving goes through the products table
 * first. The form's own record is then saved, unless the presentation came from packing note
 * generation, and its timestamp and user are refreshed from the server.
 */
package obvatia.forms.delivery;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * <p>
 * The form for the products variations for the particular customer
 * </p>
 *
 *
 *
 */
public class DeliveryVariationsForm extends JDataEntryPanel {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
  protected JDeliveryVariations presentation;
  private long processingBuID;
  private long internalBuID;

  public DeliveryVariationsForm(Frame f) {
    this(0, f);
  }

  public DeliveryVariationsForm(int accessType, Frame f) {
    super(accessType, f, "", 2);
    setTitle(res.getString("Title"));
  }

  /**
   * The fields are only assigned after this(...) returns, so a presentation built before then saw
   * zero for both IDs. The setters pass the real values to it.
   */
  public DeliveryVariationsForm(int accessType, Frame f, long processingBuID, long internalBuID) {
    this(accessType, f);
    ((JDeliveryVariations) getPresentationObject()).setProcessingBuID(processingBuID);
    ((JDeliveryVariations) getPresentationObject()).setInternalBuID(internalBuID);
    this.processingBuID = processingBuID;
    this.internalBuID = internalBuID;
  }

  public void firstModifiableFieldGetFocus() {
    // A value of 0 in isExtendedRemark selects the plain remark fields, and any other value
    // selects the extended ones.
    if (presentation.isExtendedRemark == 0)
      presentation.txtRemarkPack.grabFocus();
    else
      presentation.efRemarkPack.grabFocus();
  }

  public void clearAllFields() {
    // Deselecting alone can leave typed text in an editable combo's editor, so the editor text is
    // cleared as well.
    presentation.cmbDepartment.setSelectedIndex(-1);
    ((JTextField) presentation.cmbDepartment.getEditor().getEditorComponent()).setText("");
    presentation.cmbDistributionPoint.setSelectedIndex(-1);
    ((JTextField) presentation.cmbDistributionPoint.getEditor().getEditorComponent()).setText("");
    if (presentation.isExtendedRemark == 0) {
      presentation.txtRemarkPack.setText("");
      presentation.txtRemarkDeliv.setText("");
    } else {
      presentation.efRemarkPack.setText("");
      presentation.efRemarkDeliv.setText("");
    }
    presentation.txtEndDatePack.setValue(null);
    presentation.txtEndDateDeliv.setValue(null);
    presentation.productsTable.clearTable();
  }

  public void actionCancel() {
    super.actionCancel();
    presentation.setFromGeneratePN(false);
    // After the base cancel, the presentation flags are reset and the customer selection is
    // re-applied.
    presentation.actionCustomerSelected(true);
    presentation.setRemarkChanged(false);
    presentation.department = null;
  }

  public PersistentObject getParentObject() {
    return null;
  }

  public void firstKeyFieldGetFocus() {
    if (null == presentation) {
      return;
    } else {
      presentation.srfCustomer.selectDefaultValue();
    }

  }

  public boolean actionOpen(int accessType, JABSTable table, PersistentObject po) {
    return false;
  }

  public void actionModify() {
    super.actionModify();
    // Unless the access level is 1, the key fields are locked while editing, so the record cannot
    // be switched mid-edit.
    if (getAccessLevel() != 1) {
      presentation.srfCustomer.setEnabled(false);
      presentation.cmbDepartment.setEnabled(false);
      presentation.cmbDistributionPoint.setEnabled(false);
      PersistentObject po = (PersistentObject) presentation.cmbDistributionPoint.getSelectedItem();
      // means no consumption point is selected in the combo box
      if (null == po || po.getID() == -1)
        return;

      try {
        // Makes the combo's selected point the current object of the presentation.
        presentation.setCurrentObject(po);
      } catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    }
  }

  protected void actionEnterPressed() {
    try {
      PersistentObject po = (PersistentObject) presentation.cmbDistributionPoint.getSelectedItem();

      // With no point selected, the presentation is reset to a blank point with default values,
      // and the modifying buttons are disabled.
      if (null == po) {
        presentation.setCurrentObject(new DistributionPoint());
        presentation.fillDefaultValues();
        presentation.txtEndDatePack.setValue(null);
        presentation.txtEndDateDeliv.setValue(null);
        disableModifyingButtons();
        return;
      }
      // Pending remark edits are kept by skipping the reload. Otherwise the point is reloaded from
      // the server to get its stored state.
      if (!presentation.isRemarkChanged()) {
        po = ProxyAppServer.getInstance().getCustomerMgr().genericLoad(po.getID(), DistributionPoint.class);
        presentation.setCurrentObject(po);
      }
      actionAfterLoad();
      this.actionModify();
      // The freshly loaded object is put back after modify mode is entered, so it is the one edited.
      if (!presentation.isRemarkChanged()) {
        presentation.setCurrentObject(po);
      }
      // Unsaved remark edits still count as changes after the reload.
      presentation.setSomethingChanged(presentation.isRemarkChanged());
      ListSelectionModel selectionModel = presentation.productsTable.getTable().getSelectionModel();
      selectionModel.clearSelection();
      // Selects the first product row when the table has any rows.
      if (presentation.productsTable.getTable().getRowCount() > 0) {
        presentation.productsTable.getTable().setRowSelectionInterval(0, 0);
      }

    } catch (Exception e) {
      // On any failure the error is reported with the distribution point message and the
      // presentation falls back to its default values.
      ExceptionHandler.handle(e, res.getString("msgDistribution_point"), true);
      presentation.fillDefaultValues();
    }
  }

  public void enableKeyFields() {
    // Guards against calls made before the presentation or its customer field exists.
    if (presentation != null) {
      if (presentation.srfCustomer != null) {
        presentation.srfCustomer.setEnabled(true);
        presentation.cmbDepartment.setEnabled(true);
        presentation.cmbDistributionPoint.setEnabled(true);
      }
    }
  }

  protected void addListener() {
    // Both choosing a point in the combo and losing focus on the panel trigger a load. The same
    // point can therefore be loaded more than once.
    presentation.cmbDistributionPoint.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionEnterPressed();
      }
    });

    presentation.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        actionEnterPressed();
      }
    });
  }

  protected JABSPresentationObject createPresentationObject() {
    // The override forwards the ORS check to this form's isCalledFromORS, which returns false
    // here. presentation must be assigned before addListener, because addListener dereferences it.
    presentation = new JDeliveryVariations(processingBuID, internalBuID) {
      public boolean isCalledfromORS() {
        return DeliveryVariationsForm.this.isCalledFromORS();
      }
    };
    presentation.setParentPresentationObject(this);
    addListener();
    presentation.setCurrentObject(new DistributionPoint());
    return presentation;
  }

  protected PersistentObject getPersistentObject() {
    return null;
  }

  public boolean actionSave() {

    // The products table is saved first, and its failure stops the whole save.
    boolean check = presentation.productsTable.actionSave();
    if (!check) {
      return false;
    }

    // When the form is driven by packing note generation, only the products table is saved.
    if (presentation.isFromGeneratePN()) {
      return true;
    }

    if (saveCurrentRecord()) {
      absPresentationObject.setMode(3);
      try {
        PersistentObject po = (PersistentObject) presentation.cmbDistributionPoint.getSelectedItem();
        if (po != null) {
          // Copies the stored timestamp and user of the saved point back onto the selected object,
          // so the next save carries current values.
          POUpdateInfo poi = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("DISTRIBUTIONPOINT", po.getID());
          po.setTimestamp(poi.getTimestamp());
          po.setSystemUserID(poi.getSystemUserID());
        }
        return true;
      } catch (Exception e) {
        ExceptionHandler.handle(e);
        return false;
      }
    } else
      return false;
  }

  public JABSTablePanel getTableToExport() {
    return presentation.productsTable;
  }

  public boolean setCustomer(Customer c, boolean benabled) {
    if (presentation == null)
      return false;

    // Rejects a customer whose number the customer field cannot resolve, and leaves the field
    // unchanged in that case.
    if (presentation.srfCustomer.getPersistentObjectForCode(String.valueOf(c.getNumber())) == null)
      return false;

    presentation.srfCustomer.setPersistentObject(c);
    presentation.srfCustomer.setEnabled(benabled);
    return true;
  }

  public boolean setDepartment(Department c, boolean benabled) {
    if (presentation == null)
      return false;

    // Unlike setCustomer, these setters check nothing beyond the presentation and return false
    // only when it is missing.
    presentation.cmbDepartment.setSelectedItem(c);
    presentation.cmbDepartment.setEnabled(benabled);
    return true;
  }

  public boolean setConsumptionPoint(DistributionPoint c, boolean benabled) {
    if (presentation == null)
      return false;

    presentation.cmbDistributionPoint.setSelectedItem(c);
    presentation.cmbDistributionPoint.setEnabled(benabled);
    return true;
  }

  /**
   * @param processingBuID the processingBuID to set
   */
  public void setProcessingBuID(long processingBuID) {
    this.processingBuID = processingBuID;
  }

  /**
   * @return the processingBuID
   */
  public long getProcessingBuID() {
    return processingBuID;
  }

  /**
   * @param internalBuID the internalBuID to set
   */
  public void setInternalBuID(long internalBuID) {
    this.internalBuID = internalBuID;
  }

  /**
   * @return the internalBuID
   */
  public long getInternalBuID() {
    return internalBuID;
  }

  public boolean isCalledFromORS() {
    return false;
  }

}
