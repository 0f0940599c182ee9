/*
 * Adds a position to Characteristic, so a template line carries every characteristic setting plus
 * where it stands in its template.
 */
package obvatia.bl.garment;

/**
 * A characteristic asked for on a characteristics template (it is the characteristic itself, keyed
 * by the characteristic's key), in the template's order.
 */
public class CharacteristicsTemplateLine extends Characteristic {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain int with no check, so duplicate, gapped or negative numbers are stored as given.
	 */
	private int sequenceNumber;

	public CharacteristicsTemplateLine() {
		super();
	}

	public CharacteristicsTemplateLine(long id) {
		super(id);
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
