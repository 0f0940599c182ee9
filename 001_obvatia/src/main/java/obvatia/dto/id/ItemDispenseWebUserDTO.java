/*
 * Gathers everything for one web user in a single serializable object: the user's id, name and
 * type, an error code, a default distribution point, two rule strings and nine lists of the other
 * DTOs in this package. Getters return the stored list references and setters keep the lists they
 * receive, so the lists are shared, not copied. Every list is null until its setter runs. The
 * wearer assignment and unique item flag lists use the same element types as
 * ItemDispenseSyncronizeRequestDTO.
 */
package obvatia.dto.id;

import java.io.Serializable;
import java.util.List;

public class ItemDispenseWebUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; setting it neither clears nor checks any other field, so an object can hold
     * an error code and filled lists at the same time.
     */
    private String errorCode;
    /**
     * Each employment nests its own inventory list, so through this one list all inventory entries
     * of the user are reachable.
     */
    private List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList;
    private long webUserID;
    /**
     * Kept as an opaque String; this class neither parses nor compares it.
     */
    private String absInterfaceVersion;
    private List<ItemDispenseCustomerDTO> customerList;
    /**
     * A bare long that reads 0 when never set; nothing checks that it matches an id in
     * distributionPointList.
     */
    private long defaultDistrPointId;
    private List<ItemDispenseDistributionPointDTO> distributionPointList;
    private List<ItemDispenseFlagDTO> flagList;
    private List<ItemDispenseProductDTO> productList;
    private List<ItemDispenseUIFlagDTO> uniqueItemFlagList;
    private List<ItemDispenseUniqueItemDTO> uniqueItemList;
    private List<ItemDispenseSizeDefinitionDTO> sizeDefinitionList;
    private List<ItemDispenseWearerAssignmentDTO> wearerAssignmentList;
    private String webUserName;
    /**
     * A primitive boolean, so it can tell only two kinds apart and reads false until set.
     */
    private boolean webUserType;
    /**
     * sizeRule and overIssueRule are free Strings; no allowed values are enforced here.
     */
    private String sizeRule;
    private String overIssueRule;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns the live list, so adding to or removing from it changes what this object holds.
     */
    public List<ItemDispenseWearerEmploymentDTO> getWearerEmploymentList() {
        return wearerEmploymentList;
    }

    public void setWearerEmploymentList(List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList) {
        this.wearerEmploymentList = wearerEmploymentList;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public String getAbsInterfaceVersion() {
        return absInterfaceVersion;
    }

    public void setAbsInterfaceVersion(String absInterfaceVersion) {
        this.absInterfaceVersion = absInterfaceVersion;
    }

    public List<ItemDispenseCustomerDTO> getCustomerList() {
        return customerList;
    }

    public void setCustomerList(List<ItemDispenseCustomerDTO> customerList) {
        this.customerList = customerList;
    }

    public long getDefaultDistrPointId() {
        return defaultDistrPointId;
    }

    public void setDefaultDistrPointId(long defaultDistrPointId) {
        this.defaultDistrPointId = defaultDistrPointId;
    }

    public List<ItemDispenseDistributionPointDTO> getDistributionPointList() {
        return distributionPointList;
    }

    public void setDistributionPointList(List<ItemDispenseDistributionPointDTO> distributionPointList) {
        this.distributionPointList = distributionPointList;
    }

    public List<ItemDispenseFlagDTO> getFlagList() {
        return flagList;
    }

    public void setFlagList(List<ItemDispenseFlagDTO> flagList) {
        this.flagList = flagList;
    }

    public List<ItemDispenseProductDTO> getProductList() {
        return productList;
    }

    public void setProductList(List<ItemDispenseProductDTO> productList) {
        this.productList = productList;
    }

    public List<ItemDispenseUIFlagDTO> getUniqueItemFlagList() {
        return uniqueItemFlagList;
    }

    public void setUniqueItemFlagList(List<ItemDispenseUIFlagDTO> uniqueItemFlagList) {
        this.uniqueItemFlagList = uniqueItemFlagList;
    }

    public List<ItemDispenseUniqueItemDTO> getUniqueItemList() {
        return uniqueItemList;
    }

    public void setUniqueItemList(List<ItemDispenseUniqueItemDTO> uniqueItemList) {
        this.uniqueItemList = uniqueItemList;
    }

    public List<ItemDispenseSizeDefinitionDTO> getSizeDefinitionList() {
        return sizeDefinitionList;
    }

    public void setSizeDefinitionList(List<ItemDispenseSizeDefinitionDTO> sizeDefinitionList) {
        this.sizeDefinitionList = sizeDefinitionList;
    }

    public List<ItemDispenseWearerAssignmentDTO> getWearerAssignmentList() {
        return wearerAssignmentList;
    }

    public void setWearerAssignmentList(List<ItemDispenseWearerAssignmentDTO> wearerAssignmentList) {
        this.wearerAssignmentList = wearerAssignmentList;
    }

    public String getWebUserName() {
        return webUserName;
    }

    public void setWebUserName(String webUserName) {
        this.webUserName = webUserName;
    }

    public boolean getWebUserType() {
        return webUserType;
    }

    public void setWebUserType(boolean webUserType) {
        this.webUserType = webUserType;
    }

    public String getSizeRule() {
        return sizeRule;
    }

    public void setSizeRule(String sizeRule) {
        this.sizeRule = sizeRule;
    }

    public String getOverIssueRule() {
        return overIssueRule;
    }

    public void setOverIssueRule(String overIssueRule) {
        this.overIssueRule = overIssueRule;
    }

}
