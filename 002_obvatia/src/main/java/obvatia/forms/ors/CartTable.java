/*
 * Lists the carts of the current business unit's plant and deletes them through the ORS manager.
 * The constructor loads rows, then loads the reference status used to decide deletion, then
 * listens for selection changes. On each selection the selected cart is reloaded from the server
 * to decide whether the delete button may be enabled.
 */
package obvatia.forms.ors;

import obvatia.bl.delivery.Status;
import obvatia.bl.ors.Cart;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.ors.CartTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CartTable extends JABSTablePanel {
    private ABSResourceBundle res = ABSResourceBundle.getBundle("Cart_Res");
    private Status statusCartAvailable;

    public CartTable(Frame parent) {
        super(false, 127);
        setTitle(res.getString("titleCarts"));
        populate();
        // Loaded before the selection listener is attached, because actionSelectionChanged
        // compares each cart's status with it.
        loadStatusForCart();

        getTable().getSelectionModel().addListSelectionListener((ListSelectionEvent ev) -> {
            actionSelectionChanged();
        });
    }

    /**
     * The status codes are passed as literals; on a server error the error is reported and the
     * field stays null.
     */
    private void loadStatusForCart() {
        try {
            statusCartAvailable = ProxyAppServer.getInstance().getDeliveryMgr()
                    .getStatus("CA", "10");
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * A null criteria object is replaced with a new one. A given one is changed in place by adding
     * the plant condition, so the caller's object gains that condition.
     */
    public Collection<?> getCollection(SelectionCriteria sc) throws Exception {
        if (sc == null) {
            sc = new SelectionCriteria();
        }
        sc.addCondition("plant", 1,
                ABSSettings.getCurrentBusinessUnit().getPlant().getID(),
                9);
        return ProxyAppServer.getInstance().getOrsMgr().genericGetAll(sc, Cart.class);
    }

    public void deleteRecord(long id) throws Exception {
        ProxyAppServer.getInstance().getOrsMgr().genericDelete(id, Cart.class);
    }

    protected IABSTableModel initTableModel() {
        return new CartTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();

        tcm.addColumn(new TableColumn(0, 75));
        tcm.addColumn(new TableColumn(1, 75));
        tcm.addColumn(new TableColumn(2, 50));
        tcm.addColumn(new TableColumn(3, 75));
        tcm.addColumn(new TableColumn(4, 75));
        tcm.addColumn(new TableColumn(5, 50));
        return tcm;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new CartDialog(getAccessLevel(), tableModel);
    }

    private void enableDeleteButton(boolean enable) {
        btnDelete.setEnabled(enable);
    }

    // disable Delete button depending on cart type and status
    private void actionSelectionChanged() {
        int row = getTable().convertViewRowToModelRow(getTable().getSelectedRow());
        if (row < 0) {
            return;
        }

        // The row object is a list whose first element holds the cart ID; a value that doesn't
        // parse as an integer is reported through the catch below.
        ArrayList<?> cartList = (ArrayList<?>) getTableModel().getObjectAt(row);
        try {
            Cart cart = (Cart) ProxyAppServer.getInstance().getHelperMgr()
                    .genericLoad(Integer.parseInt(cartList.get(0).toString()), Cart.class);
            // Only category 2 carts are restricted. Such a cart can be deleted only while its
            // status ID equals the loaded status's ID, so a category 2 cart with any other status
            // disables delete, and carts of every other category enable it.
            if ((cart.getCartType().getCategory() == 2) &&
                    (cart.getStatus().getID() != statusCartAvailable.getID())) {
                enableDeleteButton(false);
            } else {
                enableDeleteButton(true);
            }
        } catch (NumberFormatException | ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }
}
