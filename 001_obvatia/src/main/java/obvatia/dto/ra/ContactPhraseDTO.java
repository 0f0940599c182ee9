package obvatia.dto.ra;

import java.io.Serializable;

public class ContactPhraseDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
