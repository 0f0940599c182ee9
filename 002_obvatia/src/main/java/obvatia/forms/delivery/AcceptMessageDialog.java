/*
 * Builds a dialog that is not modal, with the message in a padded label and an OK button that
 * closes it. The exit button is swapped for OK, and OK is the default button. The dialog is then
 * sized to its content and centered.
 */
package obvatia.forms.delivery;

import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.button.JABSOKButton;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A message the user accepts with OK. It is not modal, so scanning goes on while it is shown; the
 * caller disposes an earlier one before showing the next.
 */
public class AcceptMessageDialog extends ABSSimpleDialog {

  private JABSOKButton btnOK = new JABSOKButton();

  public AcceptMessageDialog(Frame owner, String title, String message) {
    super(owner);
    // Not modal, so the caller's code goes on running while the message is open.
    setModal(false);
    setTitleDialog(title);
    JLabel lblMessage = new JLabel(message);
    lblMessage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    getContentPane().add(lblMessage, BorderLayout.CENTER);
    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionClose();
      }
    });
    // Removing the exit button leaves OK as the only way out through the button panel.
    buttonPanel.remove(btnExit);
    buttonPanel.add(btnOK);
    // Enter presses OK, so the message can be accepted from the keyboard.
    getRootPane().setDefaultButton(btnOK);
    pack();
    centerDialog();
  }
}
