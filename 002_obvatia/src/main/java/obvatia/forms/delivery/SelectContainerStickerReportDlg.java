/*
 * Modal dialog: a caller builds it with a default count, shows it, then reads getSelectedAction
 * and getSelectedNoOfColi. Each button, and closing the window, stores the action and the number
 * before disposing, so the getters are only meaningful after the dialog is gone. Subclasses turn
 * on the OK and print button by overriding isFromMaintainDeliveryNote.
 */
package obvatia.forms.delivery;

import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * Asks how many container stickers (colli) to print. The answer is the number chosen and the
 * action: 1 OK, 2 OK and print (only when opened from the maintain delivery notes screen), 3 cancel
 * (also when the window is closed); after a cancel the number is -1.
 */
public class SelectContainerStickerReportDlg extends ABSSimpleDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

  private JLabel lblAdditional;
  private JLabel lblNoOfColi;
  private JABSNumberTextField txtNoOfColi;
  private JABSOKButton btnOK;
  private JABSButton btnOKPrint;

  /**
   * The defaults equal a cancel, so a dialog left without any button reads as cancelled.
   */
  private int selectedNoOfColi = -1;
  private int selectedAction = 3;

  public SelectContainerStickerReportDlg(Frame owner, int defaultNoOfColi) {
    super(owner);
    setModal(true);
    setTitleDialog(res.getString("titleContainerStickers"));

    lblAdditional = new JLabel();
    lblAdditional.setVisible(false);
    lblNoOfColi = new JLabel(res.getString("lblNoOfColi"));
    txtNoOfColi = new JABSNumberTextField();
    txtNoOfColi.setPositive(true);
    txtNoOfColi.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtNoOfColi.setValue(defaultNoOfColi);
    lblNoOfColi.setLabelFor(txtNoOfColi);

    btnOK = new JABSOKButton();
    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionSelected(1);
      }
    });
    btnOKPrint = new JABSButton(res.getString("btnOKPrint"));
    btnOKPrint.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionSelected(2);
      }
    });
    // isFromMaintainDeliveryNote is called from the constructor, so an override runs before the
    // subclass's own fields are initialized and must not rely on them.
    btnOKPrint.setVisible(isFromMaintainDeliveryNote());
    // Inserted at index 0 and 1, so both come before the buttons the panel already holds.
    buttonPanel.add(btnOK, 0);
    buttonPanel.add(btnOKPrint, 1);

    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    myPanel.addComponent(lblAdditional, 1, 1, 2, 1);
    myPanel.addComponent(lblNoOfColi, 2, 1);
    myPanel.addComponent(txtNoOfColi, 2, 2);
    getContentPane().add(myPanel, BorderLayout.CENTER);
    pack();
    centerDialog();
  }

  /**
   * Opened from the maintain delivery notes screen: OK and print is offered as well.
   */
  protected boolean isFromMaintainDeliveryNote() {
    return false;
  }

  public void setTextForAdditionalLabel(String text) {
    lblAdditional.setText(text);
    // Null or empty text hides the label again.
    lblAdditional.setVisible(text != null && text.length() > 0);
  }

  private void actionSelected(int action) {
    selectedAction = action;
    // The field value is cast to int and read before dispose; e.g. a count of 3 with OK gives
    // action 1 and number 3.
    selectedNoOfColi = (int) txtNoOfColi.getValue();
    dispose();
  }

  /** the window closed or Exit: cancel */
  public void actionClose() {
    // Resets both values, even after an earlier button choice.
    selectedAction = 3;
    selectedNoOfColi = -1;
    dispose();
  }

  public int getSelectedNoOfColi() {
    return selectedNoOfColi;
  }

  public int getSelectedAction() {
    return selectedAction;
  }
}
