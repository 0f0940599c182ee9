/*
 * Adds a color text to DTOCodeDesc's id, code and description. The color is set only by a
 * constructor.
 */
package obvatia.dto;

import obvatia.bl.DescriptionObject;

/**
 * A finishing method reduced to its id, code, description and color (a hexadecimal RGB value).
 */
public class DTOFinishingMethodCodeDesc extends DTOCodeDesc {

    private static final long serialVersionUID = 1L;

    private String color;

    public DTOFinishingMethodCodeDesc(long id, String code, String description, String color) {
        super(id, code, description);
        this.color = color;
    }

    /**
     * Passing a DescriptionObject also stores the text as a per-language entry, which the String
     * constructor does not do.
     */
    public DTOFinishingMethodCodeDesc(long id, String code, DescriptionObject description, String color) {
        super(id, code, description);
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
