/*
 * Fills a combo box with transport articles from the server, either every article or only the ones
 * a customer uses. Both paths write into the same model. When a customer has none of its own,
 * refreshTransportArticle falls back to the full list. getDefaultCustomerTransportArticle picks
 * one article from the customer's list and the server's default article.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.TransportArticle;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of the transport articles (code and description): all of them, or those a customer uses
 * (refreshTransportArticle).
 */
public class TransportArticleComboBox extends JABSComboBox {

    /**
     * The same model the box displays, kept so the refresh methods can replace its rows directly.
     */
    private POCodeMLDescriptionTableModel cmbModel;

    public TransportArticleComboBox(POCodeMLDescriptionTableModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box with every transport article. */
    public static TransportArticleComboBox createComboBox() {
        TransportArticleComboBox cmb = new TransportArticleComboBox(new POCodeMLDescriptionTableModel());
        cmb.refresh();
        return cmb;
    }

    /** Loads every transport article. */
    public void refresh() {
        try {
            ArrayList list = ProxyAppServer.getInstance().getContractMgr().genericGetAll(null, TransportArticle.class);
            // A null answer from the server becomes an empty list, so the model never holds null.
            cmbModel.setDataArray(list == null ? new ArrayList() : list);
        } catch (Exception ex) {
            // On failure the rows are removed, so the box never shows a list that no longer
            // matches the server.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Loads the transport articles the customer uses; all of them when it has none of its own. */
    public void refreshTransportArticle(long customerID) {
        ArrayList list = getCustomerTransportArticles(customerID);
        // An empty list also comes from an ID of zero or less, or from a failed lookup. All of
        // these show every article.
        if (list.isEmpty()) {
            refresh();
        } else {
            cmbModel.setDataArray(list);
        }
    }

    /**
     * The transport article a new standard delivery of the customer gets: the customer's own when it
     * uses one only, else the default transport article when the customer may use it (or has none of
     * its own), else the first of the customer's.
     */
    public TransportArticle getDefaultCustomerTransportArticle(long customerID) {
        // A customer with exactly one article gets that one, and the server's default is not asked
        // for.
        ArrayList list = getCustomerTransportArticles(customerID);
        if (list.size() == 1) {
            return (TransportArticle) list.get(0);
        }
        TransportArticle def = null;
        try {
            // A failure here is only logged, and def stays null.
            def = (TransportArticle) ProxyAppServer.getInstance().getContractMgr().getDefaultTransportArticle();
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        if (list.isEmpty()) {
            return def;
        }
        // The loop does not run when def is null. With customer articles of ID 5 and 7, a default
        // with ID 7 is returned, while a default with ID 9 falls through to the article with ID 5.
        for (Iterator it = list.iterator(); def != null && it.hasNext();) {
            if (((TransportArticle) it.next()).getID() == def.getID()) {
                return def;
            }
        }
        return (TransportArticle) list.get(0);
    }

    private static ArrayList getCustomerTransportArticles(long customerID) {
        // IDs of zero or less, such as an unsaved customer, get an empty list without a server
        // call.
        if (customerID <= 0) {
            return new ArrayList();
        }
        try {
            ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getTransportArticlesForCustomer(customerID);
            return list == null ? new ArrayList() : list;
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return new ArrayList();
        }
    }
}
