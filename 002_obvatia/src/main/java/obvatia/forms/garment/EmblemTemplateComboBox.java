/*
 * A combo box of a customer's emblem templates. One of the createComboBox factories makes it
 * empty, and refresh fills it by asking the garment manager for EmblemTemplate records of the
 * customer id. When the box was made with onlyActive, an ACTIVE = Y condition is added.
 * EmblemTemplateComboModel supplies the rows.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.models.garment.EmblemTemplateComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the emblem templates of a customer: code and description.
 */
public class EmblemTemplateComboBox extends JABSComboBox {

    private EmblemTemplateComboModel cmbModel;

    /**
     * The constructor is private, so onlyActive is always set by a factory.
     */
    private EmblemTemplateComboBox(EmblemTemplateComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Whether refresh loads only the active templates. */
    private boolean onlyActive;

    /** A box without rows; refresh(customerID) fills it. */
    public static EmblemTemplateComboBox createComboBox() {
        // This factory's box also loads inactive templates.
        return createComboBox(false);
    }

    /** @param onlyActive refresh then loads only the active templates */
    public static EmblemTemplateComboBox createComboBox(boolean onlyActive) {
        EmblemTemplateComboBox cmb = new EmblemTemplateComboBox(new EmblemTemplateComboModel());
        cmb.onlyActive = onlyActive;
        return cmb;
    }

    /** The emblem templates of the customer. A failed load clears the rows. */
    public void refresh(long customerID) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
        if (onlyActive) {
            sc.addCondition("ACTIVE", 1, "Y", 9);
        }
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, EmblemTemplate.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // On failure the rows are emptied, so templates of a previous customer do not remain.
            cmbModel.setDataArray(new ArrayList());
        }
    }
}
