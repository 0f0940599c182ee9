/*
 * Carries a product conversion's code, start date, emblem template and product references and
 * type, under an ID held by PersistentObjectDesc. Apart from the ID, every field is filled through
 * a setter. The overloaded setAllDescriptions turns a single language and text into the list form
 * the inherited method takes.
 */
package obvatia.dto.product;

import java.util.ArrayList;
import java.util.Date;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;

public class DTOProductConversion extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    private Date startDate;
    private String emblemTemplateCode;
    private String emblemTemplateDescription;
    /**
     * The ID fields and type are primitives, so they read 0 until their setters run.
     */
    private long emblemTemplateID;
    private long productID;
    private int type;

    public DTOProductConversion(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEmblemTemplateCode(String emblemTemplateCode) {
        this.emblemTemplateCode = emblemTemplateCode;
    }

    public void setEmblemTemplateDescription(String emblemTemplateDescription) {
        this.emblemTemplateDescription = emblemTemplateDescription;
    }

    public void setEmblemTemplateID(long emblemTemplateID) {
        this.emblemTemplateID = emblemTemplateID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Keeps the description in the given language as the only description.
     */
    public void setAllDescriptions(Language language, String description) {
        // A new list is built on every call, so nothing from earlier calls ends up in it.
        ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
        // The 'X' character is passed unchanged as the DescriptionObject's first argument.
        descriptions.add(new DescriptionObject('X', language, description));
        // Because the argument is an ArrayList, this call goes to the inherited list overload, not
        // back into this method.
        setAllDescriptions(descriptions);
    }
}
