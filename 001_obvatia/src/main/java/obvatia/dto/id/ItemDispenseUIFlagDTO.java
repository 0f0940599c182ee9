package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseUIFlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
