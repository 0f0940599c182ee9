/*
 * Displays, read-only, the context of a delivery note line with details and the quantity of those
 * details. A caller fills it through the setters. Each setter turns its object into display text
 * and writes an empty string for null. The line ID is only kept for the caller and never shown.
 * The form maps no PersistentObject and has no key or editable fields, so the data-entry hooks are
 * empty.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a delivery note line that has detail records: the note and line it belongs to (customer,
 * department, note number, distribution point, product, size, finishing method, day) and the
 * quantity of its details. Everything is shown only; the dialog fills the fields.
 */
public class JPackingNoteLineDetails extends JABSPresentationObject {

  private ABSResourceBundle res;

  private JLabel lblCustomer;
  private JABSRedisplayField txtCustomer;
  private JLabel lblDepartment;
  private JABSRedisplayField txtDepartment;
  private JLabel lblPackingNoteNumber;
  private JABSRedisplayField txtPackingNoteNumber;
  private JLabel lblDistributionPoint;
  private JABSRedisplayField txtDistributionPoint;
  private JLabel lblProduct;
  private JABSRedisplayField txtProduct;
  private JLabel lblSizeDefinition;
  private JABSRedisplayField txtSizeDefinition;
  private JLabel lblFinishingMethod;
  private JABSRedisplayField txtFinishingMethod;
  private JLabel lblDay;
  private JABSRedisplayField txtDay;
  private JLabel lblQuantity;
  private JABSRedisplayField txtQuantity;

  /**
   * -1 until setPackingNoteLineID is called. It is stored for the caller and not displayed.
   */
  private long packingNoteLineID = -1;

  public JPackingNoteLineDetails() {
    super();
  }

  public void setCustomer(Customer customer) {
    // Shown as "number | name", for example "1042 | Smith Ltd".
    txtCustomer.setText(customer == null ? "" : customer.getNumber() + " | " + customer.getName());
  }

  public void setDepartment(Department department) {
    txtDepartment.setText(department == null ? "" : department.getNumber() + " | " + department.getDescription());
  }

  /**
   * A primitive cannot be null, so a number is always shown; an unset 0 shows as "0".
   */
  public void setPackingNoteNumber(long noteNumber) {
    txtPackingNoteNumber.setText(String.valueOf(noteNumber));
  }

  public void setDistributionPoint(DistributionPoint dp) {
    txtDistributionPoint.setText(dp == null ? "" : dp.getDistributionPointNumber() + " | " + dp.getDescription());
  }

  public void setProduct(Product product) {
    txtProduct.setText(product == null ? "" : product.getCode() + " | " + product.getDescription());
  }

  public void setSizeDefinition(SizeDefinition sizeDefinition) {
    // Size and finishing method show only their code, with no description.
    txtSizeDefinition.setText(sizeDefinition == null ? "" : sizeDefinition.getCode());
  }

  public void setFinishingMethod(FinishingMethod finishingMethod) {
    txtFinishingMethod.setText(finishingMethod == null ? "" : finishingMethod.getCode());
  }

  /**
   * Written as given, without range checking.
   */
  public void setDay(int dayNumber) {
    txtDay.setText(String.valueOf(dayNumber));
  }

  public void setPackingNoteLineID(long packingNoteLineID) {
    this.packingNoteLineID = packingNoteLineID;
  }

  public long getPackingNoteLineID() {
    return packingNoteLineID;
  }

  /**
   * Shown as given; 0 is displayed as "0".
   */
  public void setQuantity(int quantity) {
    txtQuantity.setText(String.valueOf(quantity));
  }

  /**
   * Nothing can be entered, so there are no key fields to enable and no field to focus.
   */
  public void enableKeyFields(boolean enable) {
  }

  public void setFirstModifiableFieldFocus() {
  }

  /**
   * Both mapping hooks are empty, since the content comes only from the setters.
   */
  protected void mapObjectToScreen(PersistentObject po) {
  }

  protected void mapScreenToObject(PersistentObject po) {
  }

  /** Initialization of components. */
  protected void initialize() {
    // Every label is created before its field because createField links the label to the field.
    res = ABSResourceBundle.getBundle("PackingNoteLineDetails_Res");
    lblCustomer = new JLabel(res.getString("lblCustomer_Text"));
    txtCustomer = createField(ABSGridBagPanel.LONG_FIELD, lblCustomer);
    lblDepartment = new JLabel(res.getString("lblDepartment_Text"));
    txtDepartment = createField(ABSGridBagPanel.LONG_FIELD, lblDepartment);
    lblPackingNoteNumber = new JLabel(res.getString("lblPackingNoteNumber_Text"));
    txtPackingNoteNumber = createField(ABSGridBagPanel.MEDIUM_FIELD, lblPackingNoteNumber);
    lblDistributionPoint = new JLabel(res.getString("lblDistributionPoint_Text"));
    txtDistributionPoint = createField(ABSGridBagPanel.LONG_FIELD, lblDistributionPoint);
    lblProduct = new JLabel(res.getString("lblProduct_Text"));
    txtProduct = createField(ABSGridBagPanel.LONG_FIELD, lblProduct);
    lblSizeDefinition = new JLabel(res.getString("lblSizeDefinition_Text"));
    txtSizeDefinition = createField(ABSGridBagPanel.MEDIUM_FIELD, lblSizeDefinition);
    lblFinishingMethod = new JLabel(res.getString("lblFinishingMethod_Text"));
    txtFinishingMethod = createField(ABSGridBagPanel.MEDIUM_FIELD, lblFinishingMethod);
    lblDay = new JLabel(res.getString("lblDay_Text"));
    txtDay = createField(ABSGridBagPanel.SHORT_FIELD, lblDay);
    lblQuantity = new JLabel(res.getString("lblQuantity_Text"));
    txtQuantity = createField(ABSGridBagPanel.SHORT_FIELD, lblQuantity);
  }

  /**
   * setLabelFor lets the label's mnemonic move focus to the field, and assistive technology reads
   * the label for it.
   */
  private JABSRedisplayField createField(java.awt.Dimension size, JLabel label) {
    JABSRedisplayField field = new JABSRedisplayField();
    field.setPreferredSize(size);
    label.setLabelFor(field);
    return field;
  }

  /** Initialization/position of components. */
  protected void jbInit() {
    initialize();
    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    // The distribution point follows the department, the day shares row 4 with the note number,
    // and size and finishing method share row 6.
    myPanel.addComponent(lblCustomer, 1, 1);
    myPanel.addComponent(txtCustomer, 1, 2);
    myPanel.addComponent(lblDepartment, 2, 1);
    myPanel.addComponent(txtDepartment, 2, 2);
    myPanel.addComponent(lblDistributionPoint, 3, 1);
    myPanel.addComponent(txtDistributionPoint, 3, 2);
    myPanel.addComponent(lblPackingNoteNumber, 4, 1);
    myPanel.addComponent(txtPackingNoteNumber, 4, 2);
    myPanel.addComponent(lblDay, 4, 3);
    myPanel.addComponent(txtDay, 4, 4);
    myPanel.addComponent(lblProduct, 5, 1);
    myPanel.addComponent(txtProduct, 5, 2);
    myPanel.addComponent(lblSizeDefinition, 6, 1);
    myPanel.addComponent(txtSizeDefinition, 6, 2);
    myPanel.addComponent(lblFinishingMethod, 6, 3);
    myPanel.addComponent(txtFinishingMethod, 6, 4);
    myPanel.addComponent(lblQuantity, 7, 1);
    myPanel.addComponent(txtQuantity, 7, 2);
    setLayout(new BorderLayout());
    // Placing the grid WEST inside NORTH keeps it at its preferred size in the top left corner
    // instead of stretching.
    JPanel dummyPanel = new JPanel();
    dummyPanel.setLayout(new BorderLayout());
    dummyPanel.add(myPanel, BorderLayout.WEST);
    add(dummyPanel, BorderLayout.NORTH);
  }
}
