/*
 * Persistent stay built on PersistentObjectDesc, with its own code, number, type, description,
 * factory description and a flag for rag batches; all accessors just store or return fields.
 */
package obvatia.bl.garment;
import obvatia.bl.PersistentObjectDesc;


/**
 * Stay, a persistent object of the garment area.
 */
public class Stay extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private int stayNr;
	/**
	 * A short, so only values from -32768 to 32767 fit; a caller holding an int must cast, which
	 * keeps only the low 16 bits.
	 */
	private short stayType;
	private String description;

	public Stay() {
		super();
	}

	public Stay(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public int getStayNr() {
		return stayNr;
	}

	public void setStayNr(int stayNr) {
		this.stayNr = stayNr;
	}

	public short getStayType() {
		return stayType;
	}

	public String getDescription() {
		return description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setStayType(short stayType) {
		this.stayType = stayType;
	}

	/**
	 * Declared below the other accessors but ordinary fields, defaulting to null and false.
	 */
	private String factoryDescription;
	private boolean includedRagInBatch;

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	/** Whether ragged items of this stay may go into a rag batch. */
	public boolean isIncludedRagInBatch() {
		return includedRagInBatch;
	}

	public void setIncludedRagInBatch(boolean includedRagInBatch) {
		this.includedRagInBatch = includedRagInBatch;
	}
}
