package obvatia.dto.uhf;

import java.io.Serializable;

public class UhfDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
