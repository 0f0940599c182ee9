package obvatia.forms.product;

import obvatia.bl.garment.Image;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.exceptions.WarningException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.beans.PropertyChangeEvent;
import javax.swing.JOptionPane;

public class JProduct extends JABSPresentationObject {

    transient ABSResourceBundle res;
    public JABSProductSearchField srfProduct;
    private JABSStringTextField dfEANNumber;
    private BusinessUnit bu;
    private EmblemSpecificationField txtEmblemSpecification;

    private ProductSizeTable sizeTable;

    private Product product;
    // Following variables are used in store() method
    private EmblemFont oldFont;
    private Color oldBackgroundColor;
    private Color oldTextColor;
    private Fabric oldFabric;
    private Image oldImage;
    private Color oldBorderColor;

    public void remove() throws Exception {
        ProxyAppServer.getInstance().getProductMgr().deleteProduct(getCurrentObject().getID());
    }

    @Override
    public void store() throws Exception {
        // The ILN warning is informational only; the store proceeds whether or not the business
        // unit has an ILN number.
        if (hasEdiFakt && bu.getILNNumber() == 0)
            JOptionPane.showMessageDialog(this, res.getString("msgILNOfBussinesUnit"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        product = ((Product) getCurrentObject());
        try {
            ProxyAppServer.getInstance().getProductMgr().updateProduct(product);
            setOldTaxGroup(product.getTaxGroup());
            // merchandise type 4: emblem product
            if (product.getTypeOfMerchandise() == 4) {
                Color newTextColor = product.getEmblemProduct().getTextColor();
                Image newImage = product.getImage();
                Color newBorderColor = product.getEmblemProduct().getBorderColor();
                // Font, background color and fabric count as changed only when an old value was
                // recorded; a null old value never triggers the prompt. Text color, image and
                // border color also treat a switch between null and non-null as a change.
                if ((oldFont != null && !oldFont.equals(product.getEmblemProduct().getFont())) ||
                        (oldBackgroundColor != null && !oldBackgroundColor.equals(product.getColor())) ||
                        (oldTextColor == null && newTextColor != null) ||
                        (oldTextColor != null && newTextColor == null) ||
                        (oldTextColor != null && newTextColor != null && !oldTextColor.equals(newTextColor)) ||
                        (oldFabric != null && !oldFabric.equals(product.getFabric())) ||
                        (oldImage == null && newImage != null) ||
                        (oldImage != null && newImage == null) ||
                        (oldImage != null && newImage != null && !oldImage.equals(newImage)) ||
                        (oldBorderColor == null && newBorderColor != null) ||
                        (oldBorderColor != null && newBorderColor == null) ||
                        (oldBorderColor != null && newBorderColor != null && !oldBorderColor.equals(newBorderColor))) {
                    int result = JOptionPane.showConfirmDialog(this,
                            res.getString("msgChanged4"),
                            res.getString("msgWarning1"),
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    // Only YES updates the emblem templates; NO and CANCEL both keep the saved
                    // product and skip the update.
                    if (result == JOptionPane.YES_OPTION) {
                        try {
                            ProxyAppServer.getInstance().getGarmentMgr().updateEmblemTemplatesForProduct(product.getID());
                        } catch (Exception e) {
                            ExceptionHandler.handleWithDialog(e,
                                    res.getString("msgChanged5"));
                        }// catch
                    } // if
                } // if
            } // if
        } catch (WarningException we) {
            ExceptionHandler.handleWithDialog(we, "");
            // On a warning the size definitions are reloaded from the server and the table
            // repopulated, so the view shows what the server holds.
            product.setAllProductSizes(ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(product.getID()));
            sizeTable.populate(product.getAllProductSizes());
        } // catch
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // setMode can run before srfProduct exists, so the search field is skipped until it has
        // been built.
        if (srfProduct == null) return; // !!! Need to create some method for setting "search mode" directly
        // Mode 3 puts the search field in mode 1; every other mode puts it in mode 2.
        if (getMode() == 3)
            srfProduct.setMode(1);
        else
            srfProduct.setMode(2);
    }

    private boolean hasEdiFakt;

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt) {
        // The external-data flag is captured before super.propertyChange, which may change it, and
        // restored below.
        boolean ext = isExternalDataChanged();
        // Events from the product search field are forwarded only when a Product is loaded and a
        // code is displayed.
        if (evt.getSource() != srfProduct || (evt.getSource() == srfProduct &&
                currentObject instanceof Product &&
                ((JABSProductSearchField) evt.getSource()).getDisplayedCode() != null))
            super.propertyChange(evt);
        // Edits in the EAN field or the emblem specification mark the form as changed without
        // altering the external-data flag.
        if (evt.getSource() == dfEANNumber || evt.getSource() == txtEmblemSpecification) {
            setSomethingChanged(true);
            setExternalDataChanged(ext);
        }
    }
}
