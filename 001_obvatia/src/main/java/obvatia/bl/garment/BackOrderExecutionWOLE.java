/*
 * The WOLE counterpart of BackOrderExecutionWOL: a BackOrderExecution that adds only a reference
 * to a BackOrderWOLE, held in a plain field with a getter and setter.
 */
package obvatia.bl.garment;

/**
 * Back Order Execution WOLE, a persistent object of the garment area.
 */
public class BackOrderExecutionWOLE extends BackOrderExecution {

	private static final long serialVersionUID = 1L;

	private BackOrderWOLE backOrderWOLE;

	public BackOrderExecutionWOLE() {
		super();
	}

	public BackOrderExecutionWOLE(long id) {
		super(id);
	}

	public BackOrderWOLE getBackOrderWOLE() {
		return backOrderWOLE;
	}

	public void setBackOrderWOLE(BackOrderWOLE backOrderWOLE) {
		this.backOrderWOLE = backOrderWOLE;
	}

}
