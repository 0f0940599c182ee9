/*
 * Shows and edits the transport articles allowed for a customer. setCustomer has to come first: it
 * stores the customer and redraws the text, and openDialog does nothing without a customer.
 * openDialog lists every transport article as a check box and writes the ticked ones back into the
 * customer. It then marks the parent screen as changed, so the choice is saved with the customer.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.TransportArticle;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The transport articles a customer may be delivered in: the field shows them (none: all), the
 * button opens the choice among all transport articles. The choice is saved with the customer.
 */
public class CustomerTransportArticleExternalField extends JABSExternalField {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    private JABSPresentationObject parentPresentation;
    private Customer customer;

    public CustomerTransportArticleExternalField(JABSPresentationObject parentPresentation) {
        super();
        this.parentPresentation = parentPresentation;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
        redisplayFieldText();
    }

    /**
     * A null or empty list shows the text for all articles, one article shows "code |
     * description", and several show only their codes joined by ", ".
     */
    private void redisplayFieldText() {
        if (customer == null) {
            setText("");
            return;
        }
        ArrayList<TransportArticle> articles = customer.getTransportArticles();
        if (articles == null || articles.isEmpty()) {
            setText(res.getString("txtAllTransportArticles"));
        } else if (articles.size() == 1) {
            TransportArticle ta = articles.get(0);
            setText(ta.getCode() + " | " + (ta.getDescription() == null ? "" : ta.getDescription()));
        } else {
            StringBuilder sb = new StringBuilder();
            for (TransportArticle ta : articles) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(ta.getCode());
            }
            setText(sb.toString());
        }
    }

    /** The choice among all transport articles; the chosen ones become the customer's. */
    public void openDialog() {
        if (customer == null) {
            return;
        }
        ArrayList all;
        try {
            // Reads all articles through the contract manager; a failure runs the handler and
            // opens nothing, and so does an empty result.
            all = ProxyAppServer.getInstance().getContractMgr().genericGetAll(null, TransportArticle.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
        if (all == null || all.isEmpty()) {
            return;
        }
        ArrayList<TransportArticle> own = customer.getTransportArticles();
        JPanel panel = new JPanel(new GridLayout(0, 1));
        JCheckBox[] boxes = new JCheckBox[all.size()];
        for (int i = 0; i < all.size(); i++) {
            TransportArticle ta = (TransportArticle) all.get(i);
            boxes[i] = new JCheckBox(ta.getCode() + " " + (ta.getDescription() == null ? "" : ta.getDescription()));
            // A box is ticked when the customer's list contains the article, which depends on
            // TransportArticle's equals because ArrayList.contains compares with it.
            boxes[i].setSelected(own != null && own.contains(ta));
            panel.add(boxes[i]);
        }
        // Without a parent screen the boxes are editable; otherwise access level 0 and a mode
        // other than 3 are both required.
        boolean editable = parentPresentation == null || parentPresentation.getAccessLevel() == 0 && parentPresentation.getMode() != 3;
        for (JCheckBox box : boxes) {
            box.setEnabled(editable);
        }
        int answer = JOptionPane.showConfirmDialog(this, new JScrollPane(panel), res.getString("titleAllowedTransportArticles"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Read-only use still shows the choice but never applies it, even after OK.
        if (answer != JOptionPane.OK_OPTION || !editable) {
            return;
        }
        ArrayList<TransportArticle> chosen = new ArrayList<TransportArticle>();
        // Box i belongs to article i of all, so the chosen list follows the order of the full
        // list, not the customer's previous order.
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected()) {
                chosen.add((TransportArticle) all.get(i));
            }
        }
        customer.setTransportArticles(chosen);
        if (parentPresentation != null) {
            parentPresentation.setSomethingChanged(true);
        }
        redisplayFieldText();
    }
}
