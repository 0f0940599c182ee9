/*
 * Asks for a delivery date, a reference and three options, then has the delivery manager make
 * lines with a zero quantity for a distribution point. The constructor stores the point,
 * department and origin, then calls jbInit to build the fields. actionOK checks the input and
 * calls the server. On success it sets returnData and okPressed before closing the form. On
 * failure the form stays open and okPressed stays false.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Department;
import obvatia.forms.ABSSimpleDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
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
 * Makes delivery variation lines with a zero quantity for the products of a distribution point,
 * taken from its product list or from its delivery standards, for a delivery date. The lines are
 * handed back in returnData when the user closes the form with OK (okPressed); the caller adds
 * them to its grid.
 */
public class AddZeroLinesForm extends ABSSimpleDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");

  /**
   * Set true only after the server call succeeds, so a caller must check it before using
   * returnData.
   */
  public boolean okPressed = false;
  /**
   * The lines made by the server; it stays null when the form is closed without a successful OK.
   */
  public ArrayList returnData;

  private long distributionPointID;
  private Department department;
  /** opened from the delivery variations screen (not from a delivery note) */
  private boolean fromDeliveryVariations;

  private JLabel lblDeliveryDate;
  private JABSDateField dfDeliveryDate;
  private JLabel lblReference;
  /**
   * Public so a caller can set the reference field up, for example marking it not null, which
   * actionOK then enforces.
   */
  public JABSStringTextField txtReference;
  private JABSCheckBox cbFromDeliveryStandard;
  private JABSCheckBox cbFixedAmount;
  private JABSCheckBox cbExcludeTM3;
  private JABSOKButton btnOK = new JABSOKButton();

  public AddZeroLinesForm(Frame owner, long distributionPointID, Department department, boolean fromDeliveryVariations) {
    super(owner);
    this.distributionPointID = distributionPointID;
    this.department = department;
    this.fromDeliveryVariations = fromDeliveryVariations;
    setTitleDialog(res.getString("titleAddZeroLines"));
    // Called after the constructor has stored its arguments; pack then sizes the dialog to the
    // fields it adds.
    jbInit();
    pack();
    centerDialog();
  }

  public void jbInit() {
    try {
      // The base layout is built first, because btnOK is added to its buttonPanel below. A failure
      // is reported, and building goes on.
      super.jbInit();
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    lblDeliveryDate = new JLabel(res.getString("lblDeliveryDate_Text"));
    dfDeliveryDate = new JABSDateField();
    dfDeliveryDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    // The delivery date starts as today.
    dfDeliveryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
    lblDeliveryDate.setLabelFor(dfDeliveryDate);

    lblReference = new JLabel(res.getString("lblReference_Text"));
    txtReference = new JABSStringTextField();
    txtReference.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblReference.setLabelFor(txtReference);

    cbFromDeliveryStandard = new JABSCheckBox(res.getString("cbFromDeliveryStandard"));
    cbFixedAmount = new JABSCheckBox(res.getString("cbFixedAmount"));
    cbExcludeTM3 = new JABSCheckBox(res.getString("cbExcludeTM3"));

    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionOK();
      }
    });
    // Index 0 puts OK before the buttons already in the panel.
    buttonPanel.add(btnOK, 0);

    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    myPanel.addComponent(lblDeliveryDate, 1, 1);
    myPanel.addComponent(dfDeliveryDate, 1, 2);
    myPanel.addComponent(lblReference, 2, 1);
    myPanel.addComponent(txtReference, 2, 2);
    myPanel.addComponent(cbFromDeliveryStandard, 3, 2);
    myPanel.addComponent(cbFixedAmount, 4, 2);
    myPanel.addComponent(cbExcludeTM3, 5, 2);
    getContentPane().add(myPanel, BorderLayout.CENTER);
  }

  private void actionOK() {
    // The date is always required. The reference is required only when its field is marked not
    // null, and a reference of spaces counts as empty.
    if (!dfDeliveryDate.isFilled() || (txtReference.isNotNull() && txtReference.getText().trim().length() == 0)) {
      JOptionPane.showMessageDialog(this, res.getString("msgFillAllFields"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The finally block restores the cursor whether the call succeeds or fails.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      // Needs a department with a customer and a current business unit. Any exception, including
      // one from these, is reported by the handler and leaves the form open.
      returnData = ProxyAppServer.getInstance().getDeliveryMgr().addZeroLines(null, distributionPointID,
          ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()), txtReference.getText(), cbFixedAmount.isSelected(),
          ABSSettings.getCurrentBusinessUnit().getID(), department.getCustomer().getID(), cbFromDeliveryStandard.isSelected(),
          cbExcludeTM3.isSelected(), 0, null, fromDeliveryVariations);
      okPressed = true;
      // okPressed and returnData are set before dispose, so a caller checking them after the form
      // closes sees the result.
      dispose();
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    } finally {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
  }
}
