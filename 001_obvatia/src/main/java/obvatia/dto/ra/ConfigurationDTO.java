/*
 * Carries one configuration entry as a name and value pair, for serialization.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * One setting of the route assistant's configuration, as name and value.
 */
public class ConfigurationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    /**
     * The no-argument constructor leaves both name and value null, ready for the setters.
     */
    public ConfigurationDTO() {
    }

    public ConfigurationDTO(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
