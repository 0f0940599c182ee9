/*
 * Mutable bean holding a customer's long id, long number and name; ItemDispenseWebUserDTO carries
 * a list of these, and unset fields read 0 or null.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseCustomerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long number;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
