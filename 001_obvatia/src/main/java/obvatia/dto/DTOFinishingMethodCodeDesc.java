package obvatia.dto;

import java.io.Serializable;

public class DTOFinishingMethodCodeDesc implements Serializable {

    private static final long serialVersionUID = 1L;
}
