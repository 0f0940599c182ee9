/*
 * Holds an emblem template's id, code and description as a Serializable bean with a no-argument
 * constructor, so a caller creates it empty and fills it through setters. Unlike the
 * PersistentObject DTOs beside it, it has no persistent id apart from emblemTemaplateId.
 */
package obvatia.dto.customer;

import java.io.Serializable;

public class DTOPlpcEmblemTemplateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long emblemTemaplateId;
    private String emblemTemplateCode;
    private String emblemTemplateDescription;

    public long getEmblemTemaplateId() {
        return emblemTemaplateId;
    }

    public String getEmblemTemplateCode() {
        return emblemTemplateCode;
    }

    public String getEmblemTemplateDescription() {
        return emblemTemplateDescription;
    }

    public void setEmblemTemaplateId(long emblemTemaplateId) {
        this.emblemTemaplateId = emblemTemaplateId;
    }

    public void setEmblemTemplateCode(String emblemTemplateCode) {
        this.emblemTemplateCode = emblemTemplateCode;
    }

    public void setEmblemTemplateDescription(String emblemTemplateDescription) {
        this.emblemTemplateDescription = emblemTemplateDescription;
    }

}
