/*
 * Edits one client in a data entry dialog whose fields live in the inner presentation object
 * JClient. The dialog is given the client to edit and hands it to JClient as its current object.
 * mapObjectToScreen then fills the fields, loading the customer's departments and, for the chosen
 * department, either its active rooms or its distribution points. The client's class alone decides
 * which of the two boxes is shown and whether contact persons appear. mapScreenToObject writes the
 * fields back and validateObject checks the result. create, store, remove and load go to the PWB
 * manager of the application server.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.exceptions.NoDataFoundException;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Adds, changes and shows one client of the customer of the client screen (ClientTable): a
 * resident in a room of a department, with its contact persons (ClientContactPersonTable), or a
 * private person at a distribution point of a department. A new client gets the customer's next
 * client number and is active from today on.
 */
public class ClientDialog extends JDataEntryDialog {

    /**
     * Used for the title only; the field labels come from the bundles JClient loads in jbInit.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

    /** @param client a new client of the kind the table lists (resident or private person) */
    public ClientDialog(int accessLevel, IABSTableModel tableModel, Client client) {
        super(accessLevel, tableModel, true);
        // The client becomes the current object only after the base constructor has run; its
        // class, ClientResident or ClientPrivatePerson, picks the room or distribution point
        // layout in mapObjectToScreen.
        absPresentationObject.setCurrentObject(client);
        setSize(750, 600);
        setTitleForm(res.getString("Client"));
    }

    protected JABSPresentationObject createPresentationObject() {
        return new JClient(this);
    }

    /** The fields of one client. */
    class JClient extends JABSPresentationObject {

        /**
         * These fields must keep having no initializers: jbInit assigns them from the base
         * constructor, and an initializer would run afterwards and replace what jbInit set,
         * leaving the panel showing other components than the fields hold.
         */
        private transient ABSResourceBundle resClient;
        private transient ABSResourceBundle resCust;
        private JABSNumberTextField txtNumber;
        private JABSStringTextField txtName;
        private JABSStringTextField txtFirstName;
        private JABSStringTextField txtSearchName;
        private JABSStringTextField txtAdminNumber;
        private DepartmentComboBox cmbDepartment;
        private JLabel lblRoom;
        private JABSComboBox cmbRoom;
        private ABSPOTableModel roomModel;
        private JLabel lblDistributionPoint;
        private DistributionPointComboBox cmbDistributionPoint;
        private JABSDateField dfDateActive;
        private JABSDateField dfDateInactive;
        private JABSStringTextField txtRemark;
        private ClientContactPersonTable contactPersonTable;

        JClient(ClientDialog dialog) {
            super(dialog);
        }

        /** Runs from the base constructor, before the field initializers of this class. */
        protected void jbInit() {
            resClient = ABSResourceBundle.getBundle("Client_Res");
            resCust = ABSResourceBundle.getBundle("Customer_Res");
            txtNumber = new JABSNumberTextField(10);
            txtNumber.setPositive(true);
            txtNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtName = new JABSStringTextField(40);
            // Only name, department, room and distribution point are marked not-null on the
            // screen; validateObject checks number, name, room or distribution point and active
            // date on the object itself.
            txtName.setNotNull(true);
            txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtFirstName = new JABSStringTextField(40);
            txtFirstName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtSearchName = new JABSStringTextField(40);
            txtSearchName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtAdminNumber = new JABSStringTextField(20);
            txtAdminNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbDepartment = DepartmentComboBox.createComboBox();
            cmbDepartment.setNotNull(true);
            cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Each department change replaces the list of rooms or distribution points with those
            // of that department.
            cmbDepartment.addActionListener(e -> actionDepartmentSelected());
            lblRoom = new JLabel(resClient.getString("Room_Number"));
            // A one-column model makes the room box show each DepartmentRoom by its room number,
            // while the selected item is still the room object that mapScreenToObject casts to
            // DepartmentRoom.
            roomModel = new ABSPOTableModel() {
                public int getColumnCount() {
                    return 1;
                }

                public Object getValueAt(int row, int column) {
                    DepartmentRoom room = (DepartmentRoom) getObjectAt(row);
                    return room == null ? null : room.getRoomNumber();
                }
            };
            cmbRoom = new JABSComboBox(roomModel);
            cmbRoom.setNotNull(true);
            cmbRoom.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblDistributionPoint = new JLabel(resClient.getString("lblDistributionPoint"));
            cmbDistributionPoint = DistributionPointComboBox.createComboBox(true);
            cmbDistributionPoint.setNotNull(true);
            cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            dfDateActive = new JABSDateField();
            dfDateActive.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
            dfDateInactive = new JABSDateField();
            dfDateInactive.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
            dfDateInactive.setEndDateField();
            txtRemark = new JABSStringTextField(80);
            txtRemark.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            // The table is given this presentation object; the resident itself reaches it later
            // through setClientResident in mapObjectToScreen.
            contactPersonTable = new ClientContactPersonTable(this);
            contactPersonTable.setPreferredSize(new Dimension(650, 200));

            ABSGridBagPanel panel = new ABSGridBagPanel();
            int row = 1;
            row = addRow(panel, row, new JLabel(resClient.getString("Number")), txtNumber);
            row = addRow(panel, row, new JLabel(resCust.getString("lblName_Text")), txtName);
            row = addRow(panel, row, new JLabel(resClient.getString("lblFirstName")), txtFirstName);
            row = addRow(panel, row, new JLabel(resClient.getString("Search_Name")), txtSearchName);
            row = addRow(panel, row, new JLabel(resClient.getString("Admin_Number")), txtAdminNumber);
            row = addRow(panel, row, new JLabel(resClient.getString("colDepartment")), cmbDepartment);
            row = addRow(panel, row, lblRoom, cmbRoom);
            row = addRow(panel, row, lblDistributionPoint, cmbDistributionPoint);
            row = addRow(panel, row, new JLabel(resClient.getString("lblDateActive")), dfDateActive);
            row = addRow(panel, row, new JLabel(resClient.getString("lblDateInactive")), dfDateInactive);
            row = addRow(panel, row, new JLabel(resClient.getString("lblRemark")), txtRemark);
            // After the eleven addRow calls starting from row 1, row is 12, so the contact person
            // table goes below every field, starting in column 1 and filling both directions.
            panel.addFilledComponent(contactPersonTable, row, 1, 3, 1, GridBagConstraints.BOTH);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
        }

        private int addRow(ABSGridBagPanel panel, int row, JLabel label, JComponent field) {
            panel.addComponent(label, row, 1);
            panel.addComponent(field, row, 2);
            return row + 1;
        }

        /** The rooms (resident) or distribution points (private person) of the department chosen. */
        private void actionDepartmentSelected() {
            Department department = (Department) cmbDepartment.getSelectedItem();
            // A null department becomes -1, which the private person branch passes on to refresh
            // and the resident branch turns into an empty room list without calling the server.
            long departmentID = department == null ? -1 : department.getID();
            // Private persons need distribution points, not rooms; the room model is left as it is
            // for them.
            if (getCurrentObject() instanceof ClientPrivatePerson) {
                cmbDistributionPoint.refresh(departmentID);
                return;
            }
            try {
                ArrayList rooms = departmentID <= 0 ? null : ProxyAppServer.getInstance().getPWBMgr().getAllActiveDepartmentRooms(departmentID);
                // A null answer is replaced by an empty list, so the model always gets a list.
                roomModel.setDataArray(rooms == null ? new ArrayList() : rooms);
            } catch (NoDataFoundException ndfe) {
                // a department without rooms
                roomModel.removeAllRows();
            } catch (Exception ex) {
                // Any other failure also empties the rooms, so no room of the previous department
                // stays selectable, and then the error is reported.
                roomModel.removeAllRows();
                ExceptionHandler.handle(ex);
            }
        }

        protected void mapObjectToScreen(PersistentObject po) {
            Customer customer = (Customer) getParentObject();
            Client client = (Client) po;
            // Without the parent customer or the client nothing is mapped, and the fields keep
            // what they showed before.
            if (customer == null || client == null) {
                return;
            }
            boolean resident = client instanceof ClientResident;
            // Visibility follows the class: a ClientResident shows room and contact persons, and
            // anything else is treated as a ClientPrivatePerson, so any other Client subclass
            // would fail the casts below.
            lblRoom.setVisible(resident);
            cmbRoom.setVisible(resident);
            lblDistributionPoint.setVisible(!resident);
            cmbDistributionPoint.setVisible(!resident);
            contactPersonTable.setVisible(resident);
            // Only a client without an ID in mode 1 gets defaults, and an edited client keeps its
            // number and dates. If the call for the next number fails, the error is shown and the
            // number stays as it was; validateObject rejects it when it is not above 0.
            if (client.getID() <= 0 && getMode() == 1) {
                try {
                    client.setClientNumber(ProxyAppServer.getInstance().getPWBMgr().getNextClientNumber(customer.getID()));
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
                // Active from the current moment and inactive only at the maximum date of ABSUtil,
                // so a new client starts with no end.
                client.setDateActive(new java.sql.Date(System.currentTimeMillis()));
                client.setDateInactive(ABSUtil.getABSMaxDate());
            }
            txtNumber.setValue(client.getClientNumber());
            txtName.setText(client.getName());
            txtFirstName.setText(client.getFirstName());
            txtSearchName.setText(client.getSearchName());
            txtAdminNumber.setText(client.getAdminNumber());
            dfDateActive.setDate(client.getDateActive());
            dfDateInactive.setDate(client.getDateInactive());
            txtRemark.setText(client.getRemark());
            // The department list must be loaded for this customer before a department can be
            // selected by ID below.
            cmbDepartment.refresh(customer.getID());
            Department department = null;
            // The department comes from the resident's room or the private person's distribution
            // point; with neither, the null item is selected.
            if (resident && ((ClientResident) client).getDepartmentRoom() != null) {
                department = ((ClientResident) client).getDepartmentRoom().getDepartment();
            } else if (!resident && ((ClientPrivatePerson) client).getDistributionPoint() != null) {
                department = ((ClientPrivatePerson) client).getDistributionPoint().getDepartment();
            }
            if (department != null) {
                cmbDepartment.setSelectedItemByID(department.getID());
            } else {
                cmbDepartment.setSelectedNullItem();
            }
            // Called directly so the room or distribution point list always matches the department
            // just set, whatever events the selection raised; the room can only be selected by ID
            // after this list is loaded.
            actionDepartmentSelected();
            if (resident) {
                ClientResident cr = (ClientResident) client;
                if (cr.getDepartmentRoom() != null) {
                    cmbRoom.setSelectedItemByID(cr.getDepartmentRoom().getID());
                }
                // The contact person table always gets a non-null list, even for a client without
                // contact persons, and the resident is linked to the customer before the table
                // receives it.
                if (cr.getAllContactPersons() == null) {
                    cr.setAllContactPersons(new ArrayList());
                }
                cr.setCustomer(customer);
                contactPersonTable.setClientResident(cr);
            } else if (((ClientPrivatePerson) client).getDistributionPoint() != null) {
                cmbDistributionPoint.setSelectedItemByID(((ClientPrivatePerson) client).getDistributionPoint().getID());
            }
        }

        protected void mapScreenToObject(PersistentObject po) {
            Client client = (Client) po;
            // The customer always comes from the parent object, not from the client, so the saved
            // client belongs to the customer shown on the client screen.
            client.setCustomer((Customer) getParentObject());
            client.setClientNumber(txtNumber.getValue());
            client.setName(txtName.getText());
            client.setFirstName(txtFirstName.getText());
            client.setSearchName(txtSearchName.getText());
            client.setAdminNumber(txtAdminNumber.getText());
            client.setDateActive(dfDateActive.getSQLDate());
            client.setDateInactive(dfDateInactive.getSQLDate());
            client.setRemark(txtRemark.getText());
            // After mapping, the client always has billing info: one without it gets an empty
            // ClientBillingInfo before addClient or updateClient sees it.
            if (client.getBillingInfo() == null) {
                client.setBillingInfo(new ClientBillingInfo());
            }
            // The chosen room or distribution point is given the department from the department
            // box before being set on the client; a null choice is stored as null and left to
            // validateObject.
            Department department = (Department) cmbDepartment.getSelectedItem();
            if (client instanceof ClientResident) {
                DepartmentRoom room = (DepartmentRoom) cmbRoom.getSelectedItem();
                if (room != null) {
                    room.setDepartment(department);
                }
                ((ClientResident) client).setDepartmentRoom(room);
            } else {
                DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
                if (dp != null) {
                    dp.setDepartment(department);
                }
                ((ClientPrivatePerson) client).setDistributionPoint(dp);
            }
        }

        /** Number, name, the room or distribution point and the active date must be filled. */
        protected boolean validateObject() {
            // The checks read the current object, not the screen fields, and stop at the first
            // gap: with number 0 and an empty name only the number is reported. A name of only
            // spaces counts as empty.
            Client client = (Client) getCurrentObject();
            JComponent missing = null;
            String label = null;
            if (client.getClientNumber() <= 0) {
                missing = txtNumber;
                label = resClient.getString("Number");
            } else if (client.getName() == null || client.getName().trim().length() == 0) {
                missing = txtName;
                label = resCust.getString("lblName_Text");
            } else if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() == null) {
                missing = cmbRoom;
                label = resClient.getString("Room_Number");
            } else if (client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDistributionPoint() == null) {
                missing = cmbDistributionPoint;
                label = resClient.getString("lblDistributionPoint");
            } else if (client.getDateActive() == null) {
                missing = dfDateActive;
                label = resClient.getString("lblDateActive");
            }
            if (missing == null) {
                return true;
            }
            // One warning names the label of the missing field, then focus moves to that field and
            // false is returned.
            JOptionPane.showMessageDialog(this, label + " " + resCust.getString("msgshould_be_filled_"), resCust.getString("msgWarning"),
                    JOptionPane.WARNING_MESSAGE);
            missing.requestFocus();
            return false;
        }

        public PersistentObject load(long id) throws Exception {
            return ProxyAppServer.getInstance().getPWBMgr().getClient(id);
        }

        public void create() throws Exception {
            Client client = (Client) getCurrentObject();
            // Only on create are the contact persons of the table copied into the resident, so
            // addClient receives them together with the client; store sends the current object as
            // it stands.
            if (client instanceof ClientResident) {
                ((ClientResident) client).setAllContactPersons(contactPersonTable.getAllContactPersons());
            }
            // The ID returned by addClient is set on the object, so later store and remove calls
            // refer to the saved client.
            client.setID(ProxyAppServer.getInstance().getPWBMgr().addClient(client));
        }

        public void store() throws Exception {
            ProxyAppServer.getInstance().getPWBMgr().updateClient((Client) getCurrentObject());
        }

        public void remove() throws Exception {
            ProxyAppServer.getInstance().getPWBMgr().deleteClient(getCurrentObject().getID());
        }
    }
}
