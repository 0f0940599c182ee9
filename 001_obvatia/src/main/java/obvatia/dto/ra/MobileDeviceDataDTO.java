/*
 * Serializable aggregate that gathers reference data for a mobile device: lists of contacts,
 * contact categories, causes, phrases and resolutions, containers and their types, flags, reason
 * codes, relief drivers, routes, distribution and delivery points, products, sizes, wearers,
 * garment IDs, pick-ups and statuses, along with several untyped lists, plus the system user ID,
 * plant name and address, the device ID, an abssoluteVersion string and an error code. It holds no
 * logic: each setter stores the reference it is given and each getter returns that same reference.
 * Every list is null until set, so readers must handle null as well as empty.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MobileDeviceDataDTO implements Serializable {

    /**
     * Fixed at 1, so the JVM does not compute a version from the class shape; a stream written
     * before a compatible field change still deserializes, with new fields left null or 0.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Some lists are declared as ArrayList and others as List; the ArrayList setters refuse other
     * List types at compile time, so a value from Arrays.asList or List.of must first be copied
     * into a new ArrayList.
     */
    private ArrayList<ContactCategoryDTO> contactCategoriesList;
    private ArrayList<ContactCauseDTO> contactCausesList;
    private List<ContactDTO> contactList;
    private ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList;
    private List<ContactPersonDTO> contactPersonList;
    private ArrayList<ContactPhraseDTO> contactPhrasesList;
    private ArrayList<ContactResolutionDTO> contactResolutionsList;
    private ArrayList<ContainerDTO> containerList;
    private ArrayList<ContainerTypeDTO> containerTypeList;
    private List<DistributionPointDTO> distributionPointList;
    /**
     * A String with no codes defined here; it is null until set and is carried alongside the
     * lists, which remain whatever was set.
     */
    private String errorCode;
    private ArrayList<FlagDTO> flagList;
    private List<ReasonCodeDTO> reasonCodesList;
    private List<ReliefDriverDTO> reliefDriversList;
    private List<RouteDTO> routeList;
    /**
     * systemUserID and mobileDeviceID are primitive longs, so they read 0 when never set.
     */
    private long systemUserID;
    /**
     * The plant name and address fields are four independent Strings; none is required and each
     * reads null until set.
     */
    private String plantName;
    private String plantAddress;
    private String plantCity;
    private String plantState;
    private long mobileDeviceID;
    /**
     * The accessors follow the field's spelling, so bean tools and any serializer that maps by
     * property name use abssoluteVersion.
     */
    private String abssoluteVersion;
    /**
     * configurationList and the other raw List fields have no element type, so the compiler checks
     * nothing put into them and readers must cast each element, getting a ClassCastException at
     * run time if it is not the type they expect.
     */
    private List configurationList;
    private List uniqueIdConfigList;
    /**
     * Uses the same DistributionPointDTO element type as distributionPointList but is a separate
     * list; filling one does not fill the other.
     */
    private List<DistributionPointDTO> deliveryPointList;
    /**
     * Shares ReasonCodeDTO with reasonCodesList but is kept apart from it.
     */
    private List<ReasonCodeDTO> transTypeReasonList;
    private List departmentList;
    private List<ProductDTO> productList;
    private List finishingMethodList;
    /**
     * The field and its accessors are spelled sizeDefitionList, so that is the bean property name.
     */
    private List<SizeDTO> sizeDefitionList;
    private List productSizeList;
    /**
     * CustomerProductDTO declares no fields, so entries here carry no data of their own; only the
     * number and order of entries mean anything.
     */
    private List<CustomerProductDTO> customerProductList;
    private List emblemTemplateList;
    private List wearerFunctionList;
    private List lockerList;
    private List standardInventoryList;
    /**
     * GarmentIDDTO entries point to wearers only through their long wearerInventoryID, never
     * through a reference into wearersList.
     */
    private List<WearerDTO> wearersList;
    private List<GarmentIDDTO> garmentIDList;
    private List<DeliveryPickUpDTO> deliveryPickUpList;
    /**
     * For Java serialization to succeed, every list assigned here and every element in it must be
     * serializable; ArrayList is, but a list or element that is not makes
     * ObjectOutputStream.writeObject throw NotSerializableException.
     */
    private List<StatusDTO> statusList;

    /**
     * Returns the stored list itself, so a caller that adds or removes entries changes this
     * object's contents; the same holds for every getter below.
     */
    public ArrayList<ContactCategoryDTO> getContactCategoriesList() {
        return contactCategoriesList;
    }

    /**
     * Stores the given reference, which may be null; later changes to the caller's list show
     * through the getter, and the same is true of every setter here.
     */
    public void setContactCategoriesList(ArrayList<ContactCategoryDTO> contactCategoriesList) {
        this.contactCategoriesList = contactCategoriesList;
    }

    public ArrayList<ContactCauseDTO> getContactCausesList() {
        return contactCausesList;
    }

    public void setContactCausesList(ArrayList<ContactCauseDTO> contactCausesList) {
        this.contactCausesList = contactCausesList;
    }

    public List<ContactDTO> getContactList() {
        return contactList;
    }

    public void setContactList(List<ContactDTO> contactList) {
        this.contactList = contactList;
    }

    public ArrayList<ContactPersonFunctionDTO> getContactPersonFunctionsList() {
        return contactPersonFunctionsList;
    }

    public void setContactPersonFunctionsList(ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList) {
        this.contactPersonFunctionsList = contactPersonFunctionsList;
    }

    public List<ContactPersonDTO> getContactPersonList() {
        return contactPersonList;
    }

    public void setContactPersonList(List<ContactPersonDTO> contactPersonList) {
        this.contactPersonList = contactPersonList;
    }

    public ArrayList<ContactPhraseDTO> getContactPhrasesList() {
        return contactPhrasesList;
    }

    public void setContactPhrasesList(ArrayList<ContactPhraseDTO> contactPhrasesList) {
        this.contactPhrasesList = contactPhrasesList;
    }

    public ArrayList<ContactResolutionDTO> getContactResolutionsList() {
        return contactResolutionsList;
    }

    public void setContactResolutionsList(ArrayList<ContactResolutionDTO> contactResolutionsList) {
        this.contactResolutionsList = contactResolutionsList;
    }

    public ArrayList<ContainerDTO> getContainerList() {
        return containerList;
    }

    public void setContainerList(ArrayList<ContainerDTO> containerList) {
        this.containerList = containerList;
    }

    public ArrayList<ContainerTypeDTO> getContainerTypeList() {
        return containerTypeList;
    }

    public void setContainerTypeList(ArrayList<ContainerTypeDTO> containerTypeList) {
        this.containerTypeList = containerTypeList;
    }

    public List<DistributionPointDTO> getDistributionPointList() {
        return distributionPointList;
    }

    public void setDistributionPointList(List<DistributionPointDTO> distributionPointList) {
        this.distributionPointList = distributionPointList;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ArrayList<FlagDTO> getFlagList() {
        return flagList;
    }

    public void setFlagList(ArrayList<FlagDTO> flagList) {
        this.flagList = flagList;
    }

    public List<ReasonCodeDTO> getReasonCodesList() {
        return reasonCodesList;
    }

    public void setReasonCodesList(List<ReasonCodeDTO> reasonCodesList) {
        this.reasonCodesList = reasonCodesList;
    }

    public List<ReliefDriverDTO> getReliefDriversList() {
        return reliefDriversList;
    }

    public void setReliefDriversList(List<ReliefDriverDTO> reliefDriversList) {
        this.reliefDriversList = reliefDriversList;
    }

    public List<RouteDTO> getRouteList() {
        return routeList;
    }

    public void setRouteList(List<RouteDTO> routeList) {
        this.routeList = routeList;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public String getPlantName() {
        return plantName;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public String getPlantAddress() {
        return plantAddress;
    }

    public void setPlantAddress(String plantAddress) {
        this.plantAddress = plantAddress;
    }

    public String getPlantCity() {
        return plantCity;
    }

    public void setPlantCity(String plantCity) {
        this.plantCity = plantCity;
    }

    public String getPlantState() {
        return plantState;
    }

    public void setPlantState(String plantState) {
        this.plantState = plantState;
    }

    public long getMobileDeviceID() {
        return mobileDeviceID;
    }

    public void setMobileDeviceID(long mobileDeviceID) {
        this.mobileDeviceID = mobileDeviceID;
    }

    public String getAbssoluteVersion() {
        return abssoluteVersion;
    }

    public void setAbssoluteVersion(String abssoluteVersion) {
        this.abssoluteVersion = abssoluteVersion;
    }

    /**
     * Returns a raw List; assigning it to a typed List compiles with an unchecked warning and puts
     * off any type error until an element is read.
     */
    public List getConfigurationList() {
        return configurationList;
    }

    public void setConfigurationList(List configurationList) {
        this.configurationList = configurationList;
    }

    public List getUniqueIdConfigList() {
        return uniqueIdConfigList;
    }

    public void setUniqueIdConfigList(List uniqueIdConfigList) {
        this.uniqueIdConfigList = uniqueIdConfigList;
    }

    public List<DistributionPointDTO> getDeliveryPointList() {
        return deliveryPointList;
    }

    public void setDeliveryPointList(List<DistributionPointDTO> deliveryPointList) {
        this.deliveryPointList = deliveryPointList;
    }

    public List<ReasonCodeDTO> getTransTypeReasonList() {
        return transTypeReasonList;
    }

    public void setTransTypeReasonList(List<ReasonCodeDTO> transTypeReasonList) {
        this.transTypeReasonList = transTypeReasonList;
    }

    public List getDepartmentList() {
        return departmentList;
    }

    public void setDepartmentList(List departmentList) {
        this.departmentList = departmentList;
    }

    public List<ProductDTO> getProductList() {
        return productList;
    }

    public void setProductList(List<ProductDTO> productList) {
        this.productList = productList;
    }

    public List getFinishingMethodList() {
        return finishingMethodList;
    }

    public void setFinishingMethodList(List finishingMethodList) {
        this.finishingMethodList = finishingMethodList;
    }

    public List<SizeDTO> getSizeDefitionList() {
        return sizeDefitionList;
    }

    public void setSizeDefitionList(List<SizeDTO> sizeDefitionList) {
        this.sizeDefitionList = sizeDefitionList;
    }

    public List getProductSizeList() {
        return productSizeList;
    }

    public void setProductSizeList(List productSizeList) {
        this.productSizeList = productSizeList;
    }

    public List<CustomerProductDTO> getCustomerProductList() {
        return customerProductList;
    }

    public void setCustomerProductList(List<CustomerProductDTO> customerProductList) {
        this.customerProductList = customerProductList;
    }

    public List getEmblemTemplateList() {
        return emblemTemplateList;
    }

    public void setEmblemTemplateList(List emblemTemplateList) {
        this.emblemTemplateList = emblemTemplateList;
    }

    public List getWearerFunctionList() {
        return wearerFunctionList;
    }

    public void setWearerFunctionList(List wearerFunctionList) {
        this.wearerFunctionList = wearerFunctionList;
    }

    public List getLockerList() {
        return lockerList;
    }

    public void setLockerList(List lockerList) {
        this.lockerList = lockerList;
    }

    public List getStandardInventoryList() {
        return standardInventoryList;
    }

    public void setStandardInventoryList(List standardInventoryList) {
        this.standardInventoryList = standardInventoryList;
    }

    public List<WearerDTO> getWearersList() {
        return wearersList;
    }

    public void setWearersList(List<WearerDTO> wearersList) {
        this.wearersList = wearersList;
    }

    public List<GarmentIDDTO> getGarmentIDList() {
        return garmentIDList;
    }

    public void setGarmentIDList(List<GarmentIDDTO> garmentIDList) {
        this.garmentIDList = garmentIDList;
    }

    public List<DeliveryPickUpDTO> getDeliveryPickUpList() {
        return deliveryPickUpList;
    }

    public void setDeliveryPickUpList(List<DeliveryPickUpDTO> deliveryPickUpList) {
        this.deliveryPickUpList = deliveryPickUpList;
    }

    public List<StatusDTO> getStatusList() {
        return statusList;
    }

    public void setStatusList(List<StatusDTO> statusList) {
        this.statusList = statusList;
    }

}
