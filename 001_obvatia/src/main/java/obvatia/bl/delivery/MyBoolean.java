/*
 * Serializable class with no fields, built only through its empty constructor.
 */
package obvatia.bl.delivery;

import java.io.Serializable;

/**
 * MyBoolean.
 */
public class MyBoolean implements Serializable {
    private static final long serialVersionUID = 1L;

    public MyBoolean() {
    }


}
