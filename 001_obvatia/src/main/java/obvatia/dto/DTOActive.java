package obvatia.dto;

import java.io.Serializable;

public class DTOActive implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

}
