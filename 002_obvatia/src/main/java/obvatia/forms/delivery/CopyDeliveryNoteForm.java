/*
 * Dialog that asks for a number of copies and whether to process them, then hands both to the
 * delivery note screen it was opened from. The constructor builds, lays out and shows the dialog
 * in one go. OK runs actionOK, which closes the dialog before it calls actionPrintPressed on that
 * screen.
 */
package obvatia.forms.delivery;

import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * Copies the delivery note shown: asks how many copies to make and whether they are processed,
 * then the delivery note screen adds and prints the copies (actionPrintPressed in copy mode).
 */
public class CopyDeliveryNoteForm extends ABSSimpleDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

  private JDeliveryNote deliveryNote;

  private JLabel lblNoOfCopies;
  private JABSNumberTextField txtNoOfCopies;
  private JABSCheckBox cbProcess;
  private JABSOKButton btnOK = new JABSOKButton();

  public CopyDeliveryNoteForm(Frame owner, JDeliveryNote deliveryNote) {
    super(owner);
    this.deliveryNote = deliveryNote;
    setTitleDialog(res.getString("btnCopyDeliveryNote"));

    lblNoOfCopies = new JLabel(res.getString("lblNoOfCopies"));
    txtNoOfCopies = new JABSNumberTextField();
    txtNoOfCopies.setPositive(true);
    txtNoOfCopies.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // Starts at 1, so pressing OK without typing makes one copy.
    txtNoOfCopies.setValue(1);
    lblNoOfCopies.setLabelFor(txtNoOfCopies);
    cbProcess = new JABSCheckBox(res.getString("cbProcessCopies"));

    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionOK();
      }
    });
    // Index 0 puts OK before the buttons the panel already holds.
    buttonPanel.add(btnOK, 0);

    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    myPanel.addComponent(lblNoOfCopies, 1, 1);
    myPanel.addComponent(txtNoOfCopies, 1, 2);
    myPanel.addComponent(cbProcess, 2, 2);
    getContentPane().add(myPanel, BorderLayout.CENTER);
    pack();
    centerDialog();
    setVisible(true);
  }

  private void actionOK() {
    int noOfCopies = (int) txtNoOfCopies.getValue();
    // A count of zero or less does nothing and leaves the dialog open, so no request with an empty
    // count reaches the screen.
    if (noOfCopies <= 0) {
      return;
    }
    // Disposed first, so the dialog is gone before the screen starts printing.
    dispose();
    deliveryNote.actionPrintPressed(cbProcess.isSelected(), Integer.valueOf(noOfCopies));
  }
}
