/*
 * A modal dialog with one check box for whether a product list line's mats carry the customer's
 * logo. OK creates the MatOrderingInfo on first use, linked to the product list line, and records
 * the check box. Both OK and Cancel only hide the dialog, so the caller reads getMatInfo
 * afterwards and calls actionDestroy when done.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.swing.JABSCheckBox;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The ordering information of the custom logo mats of a product list line: whether the mats carry
 * the customer's logo. OK keeps the information (getMatInfo), which is stored with the line.
 */
public class MatOrderingInfoDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private ProductListPerCustomer plpc;
    private MatOrderingInfo matInfo;
    private JABSCheckBox cbLogoMat;

    public MatOrderingInfoDialog(int accessLevel, Frame owner, ProductListPerCustomer plpc) {
        super(owner, true);
        this.plpc = plpc;
        setTitle(res.getString("titleMatOrderingInfo"));

        cbLogoMat = new JABSCheckBox(res.getString("cbLogoMat"));
        // Only access level 0 can change the box or confirm. Other levels can only cancel, so for
        // them getMatInfo stays null.
        cbLogoMat.setEnabled(accessLevel == 0);
        JButton btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.setEnabled(accessLevel == 0);
        btnOK.addActionListener(e -> actionOK());
        JButton btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        // Cancel hides without clearing, so information confirmed on an earlier showing is still
        // returned.
        btnCancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(cbLogoMat);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    private void actionOK() {
        // The information is created once and then reused, so repeated OKs update the same object.
        if (matInfo == null) {
            matInfo = new MatOrderingInfo();
            matInfo.setProductListPerCustomer(plpc);
        }
        matInfo.setLogoMat(cbLogoMat.isSelected());
        setVisible(false);
    }

    /** The information confirmed with OK; null when none was. */
    public MatOrderingInfo getMatInfo() {
        return matInfo;
    }

    public void actionDestroy() {
        // After this, getMatInfo returns null, and a later OK would create information with no
        // product list line.
        matInfo = null;
        plpc = null;
    }
}
