package obvatia.dto.billing;

import java.io.Serializable;

public class DTOStopDetailsCGP implements Serializable {

    private static final long serialVersionUID = 1L;
}
