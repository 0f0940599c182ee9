package obvatia.forms.customer;

import java.awt.Color;

/**
 * Colours and marker values shared by the renderers of prices: a price not defined yet, several
 * prices in force at once, a price that does not apply, and a price taken from a general price
 * list rather than agreed with the customer.
 */
public interface IGenericPriceColors {

    /** Foreground of a price that still has to be defined. */
    Color BK_PRC_NOT_DEFINED = Color.RED;

    /** Foreground of a cell that stands for several prices. */
    Color BK_MULTIPLE = new Color(0, 0, 200);

    /** Foreground of a price that comes from a general price list. */
    Color FG_PRICE_LIST = new Color(0, 128, 0);

    /** Cell value standing for several prices. */
    String MULTIPLE_PRICE = "MULTIPLE_PRICE";

    /** Cell value of a price that does not apply to the row. */
    String NOT_APPLICABLE_PPRICE = "NOT_APPLICABLE_PRICE";
}
