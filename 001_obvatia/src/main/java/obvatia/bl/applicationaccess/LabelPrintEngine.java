/*
 * Has no fields of its own: the ID and descriptions come from PersistentObjectDesc, and a
 * LabelPrinter refers to one engine.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * The print engine (label software) that a label printer's labels are made for; the label
 * layouts have an interface code per engine.
 */
public class LabelPrintEngine extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public LabelPrintEngine() {
		super();
	}

	public LabelPrintEngine(long id) {
		super(id);
	}
}
