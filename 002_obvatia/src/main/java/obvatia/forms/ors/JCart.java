/*
 * Edits one Cart in a Swing form. jbInit runs initialize to build the widgets and then lays them
 * out in a grid. mapObjectToScreen fills the widgets from the current Cart and, in modes 1 and 4,
 * resets the cart's runtime fields. mapScreenToObject writes the cart number, type and primary ID
 * back to the Cart. create, load, store and remove hand persistence to the ORS manager from
 * ProxyAppServer. The module flags and unique-ID configuration loaded in initialize decide which
 * category buttons appear and how the primary ID is edited and validated.
 */
package obvatia.forms.ors;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CartType;
import obvatia.bl.ors.CartUniqueID;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.time.format.DateTimeFormatter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JCart extends JABSPresentationObject {

    private transient ABSResourceBundle res;
    protected JPanel panelMain;

    protected javax.swing.JLabel lblPlant;
    protected JABSRedisplayField txtPlant;

    protected javax.swing.JLabel lblCartNumber;
    protected JABSSpinField sfCartNumber;

    protected javax.swing.JLabel lblPrimaryID;
    protected JABSStringTextField txtPrimaryID;

    protected javax.swing.JLabel lblCartType;
    protected CartTypeComboBox cmbCartType;

    protected javax.swing.JLabel lblMaxVolume;
    protected JABSRedisplayField txtMaxVolume;

    protected JABSFaddingLabel lblProductionInfo;

    protected javax.swing.JLabel lblStatus;
    protected JABSRedisplayField txtStatus;

    protected javax.swing.JLabel lblLastScanned;
    protected JABSRedisplayField txtLastScanned;

    protected javax.swing.JLabel lblAt;
    protected JABSRedisplayField txtAt;

    private ABSRBBtnGroup rbORCleanroom;
    private javax.swing.JLabel lblCategory;

    /**
     * Each module flag stays false when its server lookup fails, so the matching category button
     * is left off the form.
     */
    private boolean moduleORS;
    private boolean moduleCleanRoom;
    private boolean moduleCleanRoomBatches;

    private javax.swing.JLabel lblCharge;
    private JABSRedisplayField txtCharge;

    private javax.swing.JLabel lblCurrentBatch;
    private JABSRedisplayField txtCurrentBatch;
    private JABSButton btnDisconnectBatch;

    /**
     * Stays null when the server lookup fails; null disables the primary ID field and skips the
     * length check in validateObject.
     */
    private UniqueIdConfiguration uniqueIdConfiguration;
    /**
     * Cached on first use in mapObjectToScreen so later resets in modes 1 and 4 do not query the
     * server again.
     */
    private Status statusCartAvailable = null;

    protected CartCurrentContentsTable cartCurrentContentsTable;

    /**
     * Starts with a blank Cart as the current object, so mapping code has a Cart to work on before
     * anything is loaded.
     */
    public JCart() {
        this.setCurrentObject(new Cart());
    }

    /**
     * @see obvatia.swing.JABSPresentationObject#create()
     */
    @Override
    public void create() throws Exception {
        PersistentObject po = this.getCurrentObject();

        // genericCreate returns the new id, which is written back onto the same object so later
        // store and remove calls address the created row.
        po.setID(ProxyAppServer.getInstance().getOrsMgr().genericCreate(po));
    }

    /**
     * @see obvatia.swing.JABSPresentationObject#load(long)
     */
    @Override
    public PersistentObject load(long id) throws Exception {
        return ProxyAppServer.getInstance().getOrsMgr().genericLoad(id, Cart.class);
    }

    public void remove() throws Exception {
        ProxyAppServer.getInstance().getOrsMgr().genericDelete(this.getCurrentObject().getID(), Cart.class);
    }

    /**
     * @see obvatia.swing.JABSPresentationObject#store()
     */
    @Override
    public void store() throws Exception {
        ProxyAppServer.getInstance().getOrsMgr().genericUpdate(this.getCurrentObject());
    }

    protected void mapScreenToObject(PersistentObject po) {
        // Casting null yields null without an exception, so the null check after the cast still
        // guards every use of c.
        Cart c = (Cart) po;

        if (po == null) {
            return;
        }

        // The plant comes from the current business unit and is attached to the unique ID, not
        // taken from the cart itself.
        Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();
        c.setCartNumber(this.sfCartNumber.getIntValue());
        c.setCartType((CartType) this.cmbCartType.getSelectedItem());

        // A blank primary ID leaves any existing CartUniqueID on the cart untouched; nothing here
        // clears it.
        if (this.txtPrimaryID.getText() != null && !this.txtPrimaryID.getText().equals("")) {
            CartUniqueID cartUniqueID = new CartUniqueID(c.getID());
            cartUniqueID.setPlant(plant);
            cartUniqueID.setCart(c);
            cartUniqueID.setPrimaryID(this.txtPrimaryID.getText());
            c.setCartUniqueID(cartUniqueID);
        }
    }

    protected void mapObjectToScreen(PersistentObject po) {

        if (po == null) {
            return;
        }

        Cart c = (Cart) po;

        Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();

        // Without a plant the method returns before touching any widget, so the fields keep
        // whatever the previous cart showed.
        if (plant == null) {
            return;
        }

        this.txtPlant.setText(plant.getCode(), plant.getName());

        // In modes 1 and 4 the cart's plant, status, last use, workstation, sterilization run and
        // cleanroom batch are reset before anything is displayed.
        if (this.getMode() == 1 || this.getMode() == 4) {
            try {
                if (this.statusCartAvailable == null) {
                    // If this lookup throws, the cache stays null, the cart's status is set to
                    // null and the lookup is retried on the next call.
                    this.statusCartAvailable = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("CA", "10");

                }

            } catch (Exception e) {
                ExceptionHandler.handleWithDialog(e, res.getString("Failed_to_return"));
            }
            c.setPlant(plant);
            c.setStatus(this.statusCartAvailable);
            c.setLastUsedTimeStamp(null);
            c.setLastWorkstation(null);
            c.setSterilizationRun(null);
            c.setCleanroomBatch(null);
        }

        // In mode 1 the next cart number for the plant comes from the server; on failure the field
        // falls back to 1 and the error is only logged, not shown in a dialog.
        if (this.getMode() == 1) {
            try {
                int cartNumber = ProxyAppServer.getInstance().getOrsMgr().getNextValueForCartNumber(plant.getID());
                this.sfCartNumber.setIntValue(cartNumber);
            } catch (Exception ex) {
                this.sfCartNumber.setIntValue(1);
                ExceptionHandler.handle(ex);
            }
            this.txtAt.clearField();
        } else {
            this.sfCartNumber.setIntValue(c.getCartNumber());

            if (c.getLastWorkstation() != null) {
                this.txtAt.setText(c.getLastWorkstation().getCode(), c.getLastWorkstation().getDescription());
            } else {
                this.txtAt.clearField();
            }
        }

        if (c.getCartUniqueID() != null) {
            this.txtPrimaryID.setText(c.getCartUniqueID().getPrimaryID());
        } else {
            this.txtPrimaryID.setText("");
        }
        this.cmbCartType.setSelectedItem(c.getCartType());

        // When the cart has no type, max volume is not cleared and keeps the previous value.
        if (c.getCartType() != null) {
            this.txtMaxVolume.setText(String.valueOf(c.getCartType().getMaxVolume()));
        }

        if (c.getCartType() != null) {
            this.rbORCleanroom.setSelectedValue(c.getCartType().getCategory());
        }

        if (c.getStatus() != null) {
            this.txtStatus.setText(c.getStatus().getCode(),
                    (c.getStatus().getDescription(ABSSettings.getCurrentLanguage())) != null
                            ? c.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription()
                            : "");
        }

        // The pattern gives the abbreviated month name in the default locale, two-digit day,
        // four-digit year and 24-hour time.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");
        this.txtLastScanned.setText(c.getLastUsedTimeStamp() != null
                ? formatter.format(c.getLastUsedTimeStamp().toLocalDateTime()) + "" :
                "");
        // Sets the category again, falling back to value 0 when there is no cart type, so the
        // buttons never keep a previous cart's category.
        this.rbORCleanroom
                .setSelectedValue(c.getCartType() != null ? c.getCartType().getCategory() : 0);

        this.txtCharge.setText(c.getSterilizationRun() != null ? c.getSterilizationRun().getChargeNumber() : "");

        // Outside mode 1, category 2 shows the batch fields and disconnect button and hides the
        // charge; any other category does the reverse. In mode 1 the visibility set by
        // cartTypeSelectionActions is kept.
        if (this.getMode() != 1) {
            this.txtCharge.setVisible(this.rbORCleanroom.getSelectedValue() != 2);
            this.lblCharge.setVisible(this.rbORCleanroom.getSelectedValue() != 2);
            this.txtCurrentBatch.setVisible(this.rbORCleanroom.getSelectedValue() == 2);
            this.lblCurrentBatch.setVisible(this.rbORCleanroom.getSelectedValue() == 2);
            this.btnDisconnectBatch.setVisible(this.rbORCleanroom.getSelectedValue() == 2);
        }

        // Disconnect is enabled only when the status code is exactly "20"; a missing status
        // disables it.
        if (c.getStatus() != null && ("20".equals(c.getStatus().getCode())))
            this.btnDisconnectBatch.setEnabled(true);
        else
            this.btnDisconnectBatch.setEnabled(false);

        this.txtCurrentBatch
                .setText(c.getCleanroomBatch() == null ? "" : String.valueOf(c.getCleanroomBatch().getCleanRoomBatchNumber()));

        // The contents table is repopulated every time the screen is mapped.
        this.cartCurrentContentsTable.populate();
    }

    /*
     * (non-Javadoc)
     * @see obvatia.swing.JABSPresentationObject#validateObject()
     */
    @Override
    protected boolean validateObject() {

        // Base validation runs first. The primary ID length must then equal the configured length
        // exactly. With length 8, "ABC" gives 3 ≠ 8, so the dialog shows the message followed by "
        // 8" and false is returned. An empty field also fails unless the configured length is 0.
        if (!super.validateObject()) {
            return false;
        }
        if (uniqueIdConfiguration != null && this.txtPrimaryID.getText() != null
                && this.txtPrimaryID.getText().length() != uniqueIdConfiguration.getLength()) {
            JOptionPane.showMessageDialog(this, res.getString("IdCodeLenght") + " " + uniqueIdConfiguration.getLength(),
                    res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    protected void initialize() {
        // The bundle must be loaded first because every label reads from it, and the configuration
        // must be loaded before the primary ID field, which reads it.
        res = ABSResourceBundle.getBundle("Cart_Res");

        // load modules
        loadModules();
        loadUniqueIdConfiguration();

        this.lblPlant = new JLabel();
        this.lblPlant.setText(res.getString("lblPlant"));
        this.txtPlant = new JABSRedisplayField();
        this.txtPlant.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

        this.lblCartNumber = new JLabel();
        this.lblCartNumber.setText(res.getString("lblCartNumber"));
        this.sfCartNumber = new JABSSpinField();
        // Cart numbers are limited to 1 through 999999.
        this.sfCartNumber.setMinMaxValues(1, 999999);
        this.lblCartNumber.setLabelFor(this.sfCartNumber);
        this.sfCartNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        this.sfCartNumber.setNotNull(true);

        this.lblPrimaryID = new JLabel();
        this.lblPrimaryID.setText(res.getString("lblPrimaryID"));
        this.txtPrimaryID = new JABSStringTextField();
        this.txtPrimaryID.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // The field's character count follows the configured length, or 0 when no configuration
        // was loaded.
        this.txtPrimaryID.setNoOfChars(uniqueIdConfiguration == null ? 0 : uniqueIdConfiguration.getLength());
        this.lblPrimaryID.setLabelFor(this.txtPrimaryID);

        if (uniqueIdConfiguration == null) {
            this.txtPrimaryID.setEnabled(false);
        }

        this.lblMaxVolume = new JLabel();
        this.lblMaxVolume.setText(res.getString("lblMaxVolume"));
        this.txtMaxVolume = new JABSRedisplayField();
        this.txtMaxVolume.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        this.txtMaxVolume.setHorizontalAlignment(SwingConstants.RIGHT);

        this.lblCartType = new JLabel();
        this.lblCartType.setText(res.getString("lblCartType"));
        this.cmbCartType = CartTypeComboBox.createComboBox();
        // Keeps max volume, category and the charge or batch fields in step with whatever cart
        // type the combo reports.
        this.cmbCartType.addActionListener(ev -> cartTypeSelectionActions());
        this.cmbCartType.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        this.cmbCartType.setNotNull(true);
        this.lblCartType.setLabelFor(this.cmbCartType);

        this.lblProductionInfo = new JABSFaddingLabel();
        this.lblProductionInfo.setText(res.getString("lblProductionInfo"));

        this.lblStatus = new JLabel();
        this.lblStatus.setText(res.getString("lblStatus"));
        this.txtStatus = new JABSRedisplayField();
        this.txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

        this.lblLastScanned = new JLabel();
        this.lblLastScanned.setText(res.getString("lblLastScanned"));
        this.txtLastScanned = new JABSRedisplayField();
        this.txtLastScanned.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

        this.lblAt = new JLabel();
        this.lblAt.setText(res.getString("lblAt"));
        this.txtAt = new JABSRedisplayField();
        this.txtAt.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

        // category buttons are display-only; the category follows the cart type
        this.rbORCleanroom = new CategoryBtnGroup(this).createABSRBBtnGroup();
        // All three category buttons are disabled so the category can change only through the
        // selected cart type.
        this.rbORCleanroom.getRBButton(0).setEnabled(false);
        this.rbORCleanroom.getRBButton(1).setEnabled(false);
        this.rbORCleanroom.getRBButton(2).setEnabled(false);

        this.lblCategory = new JLabel(res.getString("lblCategory"));

        this.txtCharge = new JABSRedisplayField();
        this.lblCharge = new JLabel(res.getString("lblCharge"));

        this.txtCurrentBatch = new JABSRedisplayField();
        this.lblCurrentBatch = new JLabel(res.getString("lblCurrentBatch"));
        this.btnDisconnectBatch = new JABSButton(res.getString("btnDisconnectBatch"));
        this.btnDisconnectBatch.addActionListener(ev -> actionDisconnect());
    }

    /**
     * With no type selected, max volume and category keep their previous values, but field
     * visibility is still recomputed from whether button 2 is selected.
     */
    private void cartTypeSelectionActions() {

        if (this.cmbCartType.getSelectedItem() != null) {

            // update Max Volume
            this.txtMaxVolume.setText(((CartType) this.cmbCartType.getSelectedItem()).getMaxVolume() + "");

            //update category
            this.rbORCleanroom.setSelectedValue(((CartType) this.cmbCartType.getSelectedItem()).getCategory());
        }
        // if cleanroom batch selected then show the batch fields instead of the charge
        if (this.rbORCleanroom.getRBButton(2).isSelected()) {
            this.txtCharge.setVisible(false);
            this.lblCharge.setVisible(false);
            this.txtCurrentBatch.setVisible(true);
            this.lblCurrentBatch.setVisible(true);
            this.btnDisconnectBatch.setVisible(true);
        } else {
            this.txtCharge.setVisible(true);
            this.lblCharge.setVisible(true);
            this.txtCurrentBatch.setVisible(false);
            this.lblCurrentBatch.setVisible(false);
            this.btnDisconnectBatch.setVisible(false);
        }
    }

    /**
     * load unique ID configuration
     */
    private void loadUniqueIdConfiguration() {
        try {
            // Requests unique-ID configuration 7; if the call fails, the error is logged and the
            // field stays null.
            uniqueIdConfiguration = ProxyAppServer.getInstance().getOrsMgr()
                    .getUniqueIdConfiguration(7);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Each module is checked in its own try block, so one failed lookup leaves only that flag
     * false and the others are still read. Every lookup is keyed by the current plant's code.
     */
    private void loadModules() {
        try {
            moduleCleanRoom = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOM");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            moduleCleanRoomBatches = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            moduleORS = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    protected void jbInit() {
        // initialize must run first so every component and module flag exists before layout.
        this.initialize();

        ABSGridBagPanel mainPanel = new ABSGridBagPanel();
        // The contents table is created here with this form as its owner; mapObjectToScreen
        // repopulates it.
        cartCurrentContentsTable  = new CartCurrentContentsTable(this);

        int index = 1;

        mainPanel.addComponent(this.lblPlant, index, 1);
        mainPanel.addComponent(this.txtPlant, index, 2, 1, 1);

        index++;
        mainPanel.addComponent(this.lblCartNumber, index, 1);
        mainPanel.addComponent(this.sfCartNumber, index, 2);

        index++;
        mainPanel.addComponent(this.lblPrimaryID, index, 1);
        mainPanel.addComponent(this.txtPrimaryID, index, 2);

        index++;
        mainPanel.addComponent(this.lblCartType, index, 1);
        mainPanel.addComponent(this.cmbCartType, index, 2, 1, 1);

        mainPanel.addComponent(this.lblMaxVolume, index, 3);
        mainPanel.addComponent(this.txtMaxVolume, index, 4);

        index++;

        // The category row is added only when at least one module is present, and it holds only
        // the buttons of present modules. index advances only in that case, so every later row
        // moves up when the row is absent.
        if (moduleCleanRoom || moduleCleanRoomBatches || moduleORS) {
            JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
            if (moduleORS)
                p1.add(this.rbORCleanroom.getRBButton(0));
            if (moduleCleanRoom)
                p1.add(this.rbORCleanroom.getRBButton(1));
            if (moduleCleanRoomBatches)
                p1.add(this.rbORCleanroom.getRBButton(2));

            mainPanel.addComponent(this.lblCategory, index, 1);
            mainPanel.addComponent(p1, index, 2);

            index++;
        }

        // Category 0 is the starting selection until a cart or cart type sets another.
        rbORCleanroom.setSelectedValue(0);

        // The production info label spans all five columns and stretches horizontally.
        mainPanel.addFilledComponent(this.lblProductionInfo, index, 1, 5, 1, GridBagConstraints.HORIZONTAL);

        index++;
        mainPanel.addComponent(this.lblStatus, index, 1);
        mainPanel.addComponent(this.txtStatus, index, 2, 1, 1);

        index++;
        mainPanel.addComponent(this.lblLastScanned, index, 1);
        mainPanel.addComponent(this.txtLastScanned, index, 2);

        mainPanel.addComponent(this.lblAt, index, 3);
        mainPanel.addComponent(this.txtAt, index, 4, 2, 1);

        index++;
        mainPanel.addComponent(this.lblCharge, index, 1, 1, 1);
        mainPanel.addFilledComponent(this.txtCharge, index, 2, 1, 1, GridBagConstraints.HORIZONTAL);

        index++;
        mainPanel.addComponent(this.lblCurrentBatch, index, 1, 1, 1);
        mainPanel.addFilledComponent(this.txtCurrentBatch, index, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        mainPanel.addFilledComponent(this.btnDisconnectBatch, index, 3, 2, 1, GridBagConstraints.HORIZONTAL);

        index++;
        // The contents table spans five columns and three rows and fills both directions, taking
        // the remaining space.
        mainPanel.addFilledComponent(this.cartCurrentContentsTable, index, 1, 5, 3, GridBagConstraints.BOTH);

        this.setLayout(new BorderLayout());
        this.add(mainPanel, BorderLayout.CENTER);

    }

    /*
     * (non-Javadoc)
     * @see obvatia.swing.JABSPresentationObject#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        // the enabled state of this form is intentionally left unchanged
    }

    /**
     * Needs a cart with a cleanroom batch; a null batch would fail at the server call. The button
     * is enabled only for status "20".
     */
    private void actionDisconnect() {
        Cart c = (Cart) this.currentObject;
        try {
            // Only a true result changes anything here. A false result or a
            // ServerArchipelException leaves the cart and the screen as they were.
            boolean isDisconected = ProxyAppServer.getInstance().getOrsMgr()
                    .disconnectCartFromCleanroomBatch(c.getCleanroomBatch().getID(), c.getID());
            if (isDisconected) {
                // Copies the server's current timestamp onto the cart so a later store matches the
                // server's record after the disconnect.
                this.refreshTimestamp();
                this.btnDisconnectBatch.setEnabled(false);
                this.txtCurrentBatch.setText("");
                ((Cart) this.getObject()).setCleanroomBatch(null);
                // The "CA"/"10" status is fetched fresh here rather than taken from the
                // statusCartAvailable cache.
                Status s = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("CA", "10");
                ((Cart) this.getObject()).setStatus(s);
                this.txtStatus.setText(s.getCode(),
                        (s.getDescription(ABSSettings.getCurrentLanguage())) != null
                                ? s.getDescription(ABSSettings.getCurrentLanguage()).getDescription()
                                : "");

                // The cast assumes the parent form is a CartDialog; any other parent throws
                // ClassCastException, which the catch below does not handle.
                CartDialog cartDialog = (CartDialog) this.getParentDataEntryForm();
                cartDialog.populateTheParentTable();

            }

        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Reads the server's update info for "CART" with this cart's id and copies its timestamp onto
     * the current object. On failure the error is logged and the old timestamp stays.
     */
    public void refreshTimestamp() {
        try {
            POUpdateInfo poUpdateInfo = ProxyAppServer.getInstance().getConfigurationMgr()
                    .getPOUpdateInfo("CART", this.getObject().getID());
            this.getObject().setTimestamp(poUpdateInfo.getTimestamp());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }
}
