package obvatia.dto.si;

import java.io.Serializable;

public class SIClientItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
