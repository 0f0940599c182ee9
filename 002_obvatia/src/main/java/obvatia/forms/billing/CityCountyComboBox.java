/*
 * Combo box whose rows are the CityCounty records of one state and one type, fetched from the
 * billing manager of the application server. The factory makes an empty box around a fresh model.
 * refreshCounty and refreshCity both go through refresh, which first sets whether an empty choice
 * is allowed and then replaces all of the model's rows, so every reload overwrites the rows of the
 * previous state.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.CityCounty;
import obvatia.models.billing.CityCountyComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the sales tax authorities of a state: its counties or its cities (CITYCOUNTY.TYPE).
 */
public class CityCountyComboBox extends JABSComboBox {

    /** CITYCOUNTY.TYPE of a county. */
    public static final int TYPE_COUNTY = 1;
    /** CITYCOUNTY.TYPE of a city. */
    public static final int TYPE_CITY = 2;

    /**
     * The same model the superclass displays, kept here so that refresh can replace its rows.
     */
    private CityCountyComboModel cmbModel;

    private CityCountyComboBox(CityCountyComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; refreshCounty or refreshCity loads them. */
    public static CityCountyComboBox createComboBox() {
        return new CityCountyComboBox(new CityCountyComboModel());
    }

    /** Loads the counties of the state; nullAllowed lets the box stay empty. */
    public void refreshCounty(long statesID, boolean nullAllowed) {
        refresh(statesID, TYPE_COUNTY, nullAllowed);
    }

    /** Loads the cities of the state; nullAllowed lets the box stay empty. */
    public void refreshCity(long statesID, boolean nullAllowed) {
        refresh(statesID, TYPE_CITY, nullAllowed);
    }

    /**
     * A null result or any failure leaves the model with an empty list rather than the previous
     * rows; a failure goes to ExceptionHandler first.
     */
    private void refresh(long statesID, int type, boolean nullAllowed) {
        cmbModel.setNullAllowed(nullAllowed);
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("STATES_ID", 1, Long.valueOf(statesID), 9);
            sc.addCondition("TYPE", 1, Integer.valueOf(type), 9);
            ArrayList list = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, CityCounty.class);
            cmbModel.setDataArray(list != null ? list : new ArrayList());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }
}
