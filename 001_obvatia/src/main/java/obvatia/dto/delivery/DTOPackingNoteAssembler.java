package obvatia.dto.delivery;

import java.io.Serializable;

public class DTOPackingNoteAssembler implements Serializable {

    private static final long serialVersionUID = 1L;
}
