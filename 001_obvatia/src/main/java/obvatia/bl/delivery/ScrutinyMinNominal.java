/*
 * Persistent record pairing a buid value and a delPerWeek count with a minNominal amount; the
 * fields have plain accessors and identity comes from PersistentObject.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * ScrutinyMinNominal entity.
 */
public class ScrutinyMinNominal extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * A raw long id rather than an entity reference, so nothing here checks that it points at an
     * existing row.
     */
    private long buid;
    private int delPerWeek;
    private int minNominal;

    public ScrutinyMinNominal() {
        super();
    }

    public ScrutinyMinNominal(long id) {
        super(id);
    }

    public long getBUID() {
        return buid;
    }

    public void setBUID(long buid) {
        this.buid = buid;
    }

    public int getDelPerWeek() {
        return delPerWeek;
    }

    public void setDelPerWeek(int delPerWeek) {
        this.delPerWeek = delPerWeek;
    }

    public int getMinNominal() {
        return minNominal;
    }

    public void setMinNominal(int minNominal) {
        this.minNominal = minNominal;
    }
}
