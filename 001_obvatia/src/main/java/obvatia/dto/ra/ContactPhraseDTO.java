/*
 * Serializable holder for one contact phrase: a numeric ID, the phrase text and its sequence
 * number, with plain accessors and no validation.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContactPhraseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long contactPhrase_ID;
    private String phrase;
    /**
     * Kept as a String, so comparing values orders them as text, not as numbers: "10" sorts before
     * "9".
     */
    private String sequencenumber;

    public long getContactPhrase_ID() {
        return contactPhrase_ID;
    }

    public void setContactPhrase_ID(long contactPhrase_ID) {
        this.contactPhrase_ID = contactPhrase_ID;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getSequencenumber() {
        return sequencenumber;
    }

    public void setSequencenumber(String sequencenumber) {
        this.sequencenumber = sequencenumber;
    }

}
