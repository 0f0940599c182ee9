/*
 * Persistent entity with a description, holding a correction type's active flag, code, debit flag,
 * factory description and sequence number. It only stores and returns these values and performs no
 * checks or calculations. After the no-argument constructor the flags are false, the strings are
 * null and the sequence number is 0.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

/**
 * InvoiceCorrectionType entity.
 */
public class InvoiceCorrectionType extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private boolean active;
    private String code;
    private boolean debit;
    private String factoryDescription;
    /**
     * Because this is a short, sequence numbers are limited to -32768 through 32767. Callers that
     * narrow an int to fit here wrap around beyond that range.
     */
    private short sequenceNumber;

    public InvoiceCorrectionType() {
        super();
    }

    public InvoiceCorrectionType(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDebit() {
        return debit;
    }

    public void setDebit(boolean debit) {
        this.debit = debit;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
