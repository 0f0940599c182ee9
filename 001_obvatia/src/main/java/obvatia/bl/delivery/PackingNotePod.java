/*
 * Carries one document for a packing note in two forms, its raw bytes and a path string, each set
 * and read on its own without either being derived from the other.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * PackingNotePod entity.
 */
public class PackingNotePod extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * The getter and setter pass this array reference straight through, so writing into the
     * returned array changes the stored content.
     */
    private byte[] binaryContentData;
    private String documentPath;

    public PackingNotePod() {
        super();
    }

    public PackingNotePod(long id) {
        super(id);
    }

    public byte[] getBinaryContentData() {
        return binaryContentData;
    }

    public void setBinaryContentData(byte[] binaryContentData) {
        this.binaryContentData = binaryContentData;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }
}
