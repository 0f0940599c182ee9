/*
 * Bundles unique item flags and wearer assignments with a web user login name and password in one
 * serializable request. Its two list element types are the same ones ItemDispenseWebUserDTO
 * carries, so entries from those lists can be put in this request without conversion.
 */
package obvatia.dto.id;

import java.io.Serializable;
import java.util.List;

public class ItemDispenseSyncronizeRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ItemDispenseUIFlagDTO> uniqueItemFlagList;
    private List<ItemDispenseWearerAssignmentDTO> wearerAssignmentList;
    private String webUserLoginName;
    private String webUserPassword;

    /**
     * Returns the stored list itself, so changes made through the returned reference show up here;
     * it is null until the setter runs.
     */
    public List<ItemDispenseUIFlagDTO> getUniqueItemFlagList() {
        return uniqueItemFlagList;
    }

    public void setUniqueItemFlagList(List<ItemDispenseUIFlagDTO> uniqueItemFlagList) {
        this.uniqueItemFlagList = uniqueItemFlagList;
    }

    public List<ItemDispenseWearerAssignmentDTO> getWearerAssignmentList() {
        return wearerAssignmentList;
    }

    public void setWearerAssignmentList(List<ItemDispenseWearerAssignmentDTO> wearerAssignmentList) {
        this.wearerAssignmentList = wearerAssignmentList;
    }

    public String getWebUserLoginName() {
        return webUserLoginName;
    }

    public void setWebUserLoginName(String webUserLoginName) {
        this.webUserLoginName = webUserLoginName;
    }

    public String getWebUserPassword() {
        return webUserPassword;
    }

    public void setWebUserPassword(String webUserPassword) {
        this.webUserPassword = webUserPassword;
    }

}
