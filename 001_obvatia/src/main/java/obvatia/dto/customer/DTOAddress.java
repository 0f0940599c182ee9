/*
 * Holds a postal address of two street lines, zip code, city and state. All of it is set once in
 * the constructor, with getters only, so it cannot change afterwards.
 */
package obvatia.dto.customer;

import java.io.Serializable;

public class DTOAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private String street;
    private String zipCode;
    private String city;
    private String state;
    private String street2;

    /**
     * street2 is the last argument, not the second, so callers must keep this order.
     */
    public DTOAddress(String street, String zipCode, String city, String state, String street2) {
        this.street = street;
        this.zipCode = zipCode;
        this.city = city;
        this.state = state;
        this.street2 = street2;
    }

    public String getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getStreet2() {
        return street2;
    }
}
