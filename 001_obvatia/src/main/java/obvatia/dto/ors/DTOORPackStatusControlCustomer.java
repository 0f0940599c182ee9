package obvatia.dto.ors;

import java.io.Serializable;

public class DTOORPackStatusControlCustomer implements Serializable {

    private static final long serialVersionUID = 1L;

    private long packingNoteID;

    public long getPackingNoteID() {
        return packingNoteID;
    }

}
