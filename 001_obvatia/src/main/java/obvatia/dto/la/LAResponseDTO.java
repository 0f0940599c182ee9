/*
 * Bundles what one response can carry back: an error code, lists of consumption points, packing
 * note headers, products per distribution point, products, schedule departments, schedules and
 * unique items, and one web user. Each part is a separate field that stays null until its setter
 * is called, so a response may fill only some parts and readers must check each one for null. The
 * setters keep the caller's list instance without copying it, so later changes to that list show
 * up here.
 */
package obvatia.dto.la;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LAResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * errorCode is a free String. Nothing here ties a non-null code to any data field being empty
     * or null.
     */
    private String errorCode;
    private ArrayList<LAConsumptionPointDTO> consumptionPoints;
    /**
     * packingNoteHeaders is typed as List, while the other collections are ArrayList, so it
     * accepts any List implementation. For Java serialization, that implementation must itself be
     * serializable.
     */
    private List<LAPackingNoteHeaderDTO> packingNoteHeaders;
    private ArrayList<LAProductsPerDistributionPointDTO> plpd;
    private ArrayList<LAProductDTO> products;
    private ArrayList<LAReplenishmentScheduleDeptDTO> replenishmentScheduleDepartments;
    private ArrayList<LAReplenishmentScheduleDTO> replenishmentSchedules;
    private ArrayList<LAUniqueItemDTO> uniqueItems;
    private LAWebUserDTO webUser;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ArrayList<LAConsumptionPointDTO> getConsumptionPoints() {
        return consumptionPoints;
    }

    public void setConsumptionPoints(ArrayList<LAConsumptionPointDTO> consumptionPoints) {
        this.consumptionPoints = consumptionPoints;
    }

    public List<LAPackingNoteHeaderDTO> getPackingNoteHeaders() {
        return packingNoteHeaders;
    }

    public void setPackingNoteHeaders(List<LAPackingNoteHeaderDTO> packingNoteHeaders) {
        this.packingNoteHeaders = packingNoteHeaders;
    }

    public ArrayList<LAProductsPerDistributionPointDTO> getPlpd() {
        return plpd;
    }

    public void setPlpd(ArrayList<LAProductsPerDistributionPointDTO> plpd) {
        this.plpd = plpd;
    }

    public ArrayList<LAProductDTO> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<LAProductDTO> products) {
        this.products = products;
    }

    public ArrayList<LAReplenishmentScheduleDeptDTO> getReplenishmentScheduleDepartments() {
        return replenishmentScheduleDepartments;
    }

    public void setReplenishmentScheduleDepartments(ArrayList<LAReplenishmentScheduleDeptDTO> replenishmentScheduleDepartments) {
        this.replenishmentScheduleDepartments = replenishmentScheduleDepartments;
    }

    public ArrayList<LAReplenishmentScheduleDTO> getReplenishmentSchedules() {
        return replenishmentSchedules;
    }

    public void setReplenishmentSchedules(ArrayList<LAReplenishmentScheduleDTO> replenishmentSchedules) {
        this.replenishmentSchedules = replenishmentSchedules;
    }

    public ArrayList<LAUniqueItemDTO> getUniqueItems() {
        return uniqueItems;
    }

    public void setUniqueItems(ArrayList<LAUniqueItemDTO> uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    public LAWebUserDTO getWebUser() {
        return webUser;
    }

    public void setWebUser(LAWebUserDTO webUser) {
        this.webUser = webUser;
    }

}
