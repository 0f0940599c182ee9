/*
 * Edits the image care option of one product list line and shows the insurance price valid today
 * next to it. setProductListPerCustomer loads a line into the combo box under the filling flag, so
 * the item listener ignores that change. A choice the user makes goes through optionChanged, which
 * writes the option to the line, marks the parent presentation changed and looks the price up
 * again. The ABSDataEntryField calls are passed on to the combo box, so required checks and
 * tooltips concern only the option, never the price label.
 */
package obvatia.forms.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.forms.customer.JCustomerInner;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Color;
import java.awt.FlowLayout;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The image care of a product of a customer's product list: what the care covers (the options
 * of the garment insurance) and the image care price valid today for the product, size and
 * finishing method. A change is put on the product list line at once.
 */
public class ImageCareField extends JPanel implements ABSDataEntryField {

    private final JABSPresentationObject parentPresentation;
    private final JABSOptionsComboBox cmbImageCare;
    private final JLabel lblPrice = new JLabel();
    private ProductListPerCustomer plpc;
    /**
     * True only while setProductListPerCustomer selects the option itself, which keeps that
     * selection from being written back and from marking the screen changed.
     */
    private boolean filling;

    public ImageCareField(JABSPresentationObject parentPresentation) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        this.parentPresentation = parentPresentation;
        cmbImageCare = new JCustomerInner.GarmentInsuranceComboModel().createComboBox();
        cmbImageCare.addItemListener(e -> optionChanged());
        add(cmbImageCare);
        add(lblPrice);
    }

    /** Shows the image care of the line; refresh looks up its price again. */
    public void setProductListPerCustomer(ProductListPerCustomer plpc, boolean refresh) {
        this.plpc = plpc;
        // Reset in finally so an exception while selecting cannot leave the listener switched off
        // for good. A null line shows option 0.
        filling = true;
        try {
            cmbImageCare.setSelectedOption(plpc == null ? 0 : plpc.getImageCare());
        } finally {
            filling = false;
        }
        // Without refresh the label keeps whatever price it showed before.
        if (refresh) {
            showPrice();
        }
    }

    private void optionChanged() {
        // Item events come for both the deselected and the selected item, so one user change can
        // arrive twice; both runs read the same selected option.
        if (filling || plpc == null) {
            return;
        }
        plpc.setImageCare(cmbImageCare.getSelectedOption());
        parentPresentation.setSomethingChanged(true);
        showPrice();
    }

    /** The image care price of the line valid today; empty when it has no care or no price. */
    private void showPrice() {
        // Cleared first so a failed or missing lookup never leaves the price of the previous line
        // or option on screen.
        lblPrice.setText("");
        // Option 0 has no care, and the lookup needs product, size and finishing method, so if any
        // of them is missing the method ends here with an empty label.
        if (plpc == null || cmbImageCare.getSelectedOption() == 0 || plpc.getProduct() == null || plpc.getSizeDefinition() == null
                || plpc.getFinishingMethod() == null) {
            return;
        }
        try {
            GenericPrice price = ProxyAppServer.getInstance().getContractMgr().findInsurancePrice(customerID(plpc),
                    plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                    ABSUtil.fromDateToLong(new java.util.Date()), true);
            if (price != null) {
                // Two to four decimals in the default locale: a price of 1.5 shows as 1.50 and
                // 1.23456 as 1.2346.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(2);
                nf.setMaximumFractionDigits(4);
                lblPrice.setText(nf.format(price.getPrice()));
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cmbImageCare.setEnabled(enabled);
    }

    public void setFieldName(String fieldName) {
        cmbImageCare.setFieldName(fieldName);
    }

    public String getFieldName() {
        return cmbImageCare.getFieldName();
    }

    public void setNotNull(boolean notNull) {
        cmbImageCare.setNotNull(notNull);
    }

    public boolean isNotNull() {
        return cmbImageCare.isNotNull();
    }

    public void setNotNullColor(Color notNullColor) {
        cmbImageCare.setNotNullColor(notNullColor);
    }

    public Color getNotNullColor() {
        return cmbImageCare.getNotNullColor();
    }

    public void setNotNullText(String notNullText) {
        cmbImageCare.setNotNullText(notNullText);
    }

    public String getNotNullText() {
        return cmbImageCare.getNotNullText();
    }

    public boolean isFilled() {
        return cmbImageCare.isFilled();
    }

    public void setABSToolTipText(String toolTip) {
        cmbImageCare.setABSToolTipText(toolTip);
    }

    public String getABSToolTipText() {
        return cmbImageCare.getABSToolTipText();
    }

    public void clearField() {
        cmbImageCare.clearField();
        lblPrice.setText("");
    }

    public void actionDestroy() {
        cmbImageCare.actionDestroy();
    }

    /** The customer of the line (the object when set, else the key). */
    private static long customerID(ProductListPerCustomer plpc) {
        return plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID();
    }
}
