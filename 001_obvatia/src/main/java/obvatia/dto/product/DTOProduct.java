/*
 * Carries a product's code, description, merchandise type and pack and model flags under the ID
 * held by PersistentObjectDesc. The shortest constructor sets only the ID. The second sets the
 * plain fields. The third takes a DescriptionObject, keeps its text as the plain description and
 * also passes the whole object to the inherited description handling. Color, activity and product
 * group are added later through setters.
 */
package obvatia.dto.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.dto.DTOCodeDesc;

public class DTOProduct extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    /**
     * This int code is stored and returned as given, with no check against a set of allowed
     * values.
     */
    private int typeOfMerchandise;
    private boolean pack;
    private boolean model;
    private DTOCodeDesc dtoColor;
    private DTOCodeDesc dtoActivity;
    private DTOCodeDesc dtoProductGroup;

    public DTOProduct(long id) {
        super(id);
    }

    public DTOProduct(long id, String code, String description, int typeOfMerchandise, boolean pack, boolean model) {
        super(id);
        this.code = code;
        this.description = description;
        this.typeOfMerchandise = typeOfMerchandise;
        this.pack = pack;
        this.model = model;
    }

    public DTOProduct(long id, String code, DescriptionObject description, int typeOfMerchandise, boolean pack, boolean model) {
        // The null check keeps a missing DescriptionObject from throwing here; the description
        // text is then null.
        this(id, code, description != null ? description.getDescription() : null, typeOfMerchandise, pack, model);
        // This runs after the delegated constructor, so the plain fields are already set when the
        // DescriptionObject is added.
        addDescription(description);
    }

    /**
     * Color and product group have setters but no getters here, while activity has both.
     */
    public void setDTOColor(DTOCodeDesc dtoColor) {
        this.dtoColor = dtoColor;
    }

    public DTOCodeDesc getDTOActivity() {
        return dtoActivity;
    }

    public void setDTOActivity(DTOCodeDesc dtoActivity) {
        this.dtoActivity = dtoActivity;
    }

    public void setDTOProductGroup(DTOCodeDesc dtoProductGroup) {
        this.dtoProductGroup = dtoProductGroup;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public boolean isPack() {
        return pack;
    }

    public boolean isModel() {
        return model;
    }
}
