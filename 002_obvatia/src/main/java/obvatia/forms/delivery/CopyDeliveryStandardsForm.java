/*
 * Dialog that asks for a day, a delivery sequence, a multiplier, a delivery date, a reference and
 * two options. It then has the delivery manager on the application server build delivery variation
 * lines from the standards of one distribution point. The constructor stores the point and the
 * department and builds the screen through jbInit. OK runs actionOK, which checks the fields and
 * makes the server call; on success it sets returnData and okPressed before it closes the form. A
 * failed call leaves the form open with okPressed still false.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.customer.DayComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Copies the delivery standards of a distribution point (of one delivery sequence and day, times a
 * multiplier) into delivery variation lines for a delivery date. The lines are handed back in
 * returnData when the user closes the form with OK (okPressed). error is set when the form could
 * not be built; the caller then drops it.
 */
public class CopyDeliveryStandardsForm extends ABSSimpleDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");

  /**
   * Set only after the server call has succeeded; it stays false if the call fails or OK is never
   * accepted.
   */
  public boolean okPressed = false;
  public boolean error = false;
  /**
   * Null until an OK succeeds; after that it holds the list that copyDeliveryStandard returned.
   */
  public ArrayList returnData;

  private long distributionPointID;
  private Department department;
  /** opened from the delivery variations screen (not from a delivery note) */
  private boolean fromDeliveryVariations;

  private JLabel lblDay;
  private DayComboBox cmbDay;
  private JLabel lblSequence;
  private JABSNumberTextField txtSequence;
  private JLabel lblMultiplier;
  private JABSNumberTextField txtMultiplier;
  private JLabel lblDeliveryDate;
  private JABSDateField dfDeliveryDate;
  private JLabel lblReference;
  /**
   * Public, unlike the other fields, so code outside the form can reach the reference field.
   */
  public JABSStringTextField txtReference;
  private JABSCheckBox cbFixedAmount;
  private JABSCheckBox cbExcludeTM3;
  private JABSOKButton btnOK = new JABSOKButton();

  public CopyDeliveryStandardsForm(long distributionPointID, Department department, Frame owner, boolean fromDeliveryVariations) {
    super(owner);
    this.distributionPointID = distributionPointID;
    this.department = department;
    this.fromDeliveryVariations = fromDeliveryVariations;
    setTitleDialog(res.getString("titleCopyDeliveryStandards"));
    try {
      // Any failure while the screen is built is caught here and becomes error = true, instead of
      // escaping the constructor.
      jbInit();
      pack();
      centerDialog();
    } catch (Exception e) {
      error = true;
      ExceptionHandler.handle(e);
    }
  }

  public void jbInit() throws Exception {
    // The base class part is set up before this form adds its fields, and its OK button to
    // buttonPanel.
    super.jbInit();
    lblDay = new JLabel(res.getString("lblDay_Text"));
    cmbDay = DayComboBox.createComboBox();
    cmbDay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDay.setLabelFor(cmbDay);

    lblSequence = new JLabel(res.getString("lblSequence_Text"));
    txtSequence = new JABSNumberTextField();
    txtSequence.setPositive(true);
    txtSequence.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // Sequence and multiplier both default to 1, and the delivery date defaults to the current
    // day.
    txtSequence.setValue(1);
    lblSequence.setLabelFor(txtSequence);

    lblMultiplier = new JLabel(res.getString("lblMultiplier_Text"));
    txtMultiplier = new JABSNumberTextField();
    txtMultiplier.setPositive(true);
    txtMultiplier.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtMultiplier.setValue(1);
    lblMultiplier.setLabelFor(txtMultiplier);

    lblDeliveryDate = new JLabel(res.getString("lblDeliveryDate_Text"));
    dfDeliveryDate = new JABSDateField();
    dfDeliveryDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    dfDeliveryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
    lblDeliveryDate.setLabelFor(dfDeliveryDate);

    lblReference = new JLabel(res.getString("lblReference_Text"));
    txtReference = new JABSStringTextField();
    txtReference.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblReference.setLabelFor(txtReference);

    cbFixedAmount = new JABSCheckBox(res.getString("cbFixedAmount"));
    cbExcludeTM3 = new JABSCheckBox(res.getString("cbExcludeTM3"));

    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionOK();
      }
    });
    buttonPanel.add(btnOK, 0);

    // Rows 1 to 5 pair a label in column 1 with its field in column 2. The two check boxes sit
    // alone in column 2 of rows 6 and 7.
    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    myPanel.addComponent(lblDay, 1, 1);
    myPanel.addComponent(cmbDay, 1, 2);
    myPanel.addComponent(lblSequence, 2, 1);
    myPanel.addComponent(txtSequence, 2, 2);
    myPanel.addComponent(lblMultiplier, 3, 1);
    myPanel.addComponent(txtMultiplier, 3, 2);
    myPanel.addComponent(lblDeliveryDate, 4, 1);
    myPanel.addComponent(dfDeliveryDate, 4, 2);
    myPanel.addComponent(lblReference, 5, 1);
    myPanel.addComponent(txtReference, 5, 2);
    myPanel.addComponent(cbFixedAmount, 6, 2);
    myPanel.addComponent(cbExcludeTM3, 7, 2);
    getContentPane().add(myPanel, BorderLayout.CENTER);
  }

  private void actionOK() {
    Day day = (Day) cmbDay.getSelectedItem();
    // A missing day or delivery date is refused. When the reference field reports isNotNull, a
    // reference of only spaces also counts as missing.
    if (day == null || !dfDeliveryDate.isFilled() || (txtReference.isNotNull() && txtReference.getText().trim().length() == 0)) {
      JOptionPane.showMessageDialog(this, res.getString("msgFillAllFields"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The wait cursor shows during the server call. The finally block puts the default cursor back
    // whether the call worked or failed.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      // The customer comes from the department given to the constructor, so that department and
      // its customer must not be null here. The date goes to the server as a long through
      // ABSUtil.fromDateToLong, and the current business unit from ABSSettings is sent along.
      returnData = ProxyAppServer.getInstance().getDeliveryMgr().copyDeliveryStandard(null, department.getCustomer().getID(),
          distributionPointID, (int) txtSequence.getValue(), day.getDayNumber(), (int) txtMultiplier.getValue(),
          ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()), txtReference.getText(), cbFixedAmount.isSelected(),
          ABSSettings.getCurrentBusinessUnit().getID(), cbExcludeTM3.isSelected());
      okPressed = true;
      dispose();
    } catch (Exception e) {
      // On failure the form stays open with okPressed false and returnData unchanged, so the user
      // can correct the input and press OK again.
      ExceptionHandler.handle(e);
    } finally {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
  }
}
