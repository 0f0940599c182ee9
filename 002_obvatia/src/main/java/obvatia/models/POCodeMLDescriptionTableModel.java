/*
 * Sets up the inherited code and multilingual description model; the no-argument constructor
 * allows the empty row, while the other lets the caller choose.
 */
package obvatia.models;

import obvatia.swing.table.ABSCodeMLDescriptionTableModel;

/**
 * Table (and combo box) model of objects shown by their code and their description in the user's
 * language (the rows of ABSCodeMLDescriptionTableModel, with or without an empty row).
 */
public class POCodeMLDescriptionTableModel extends ABSCodeMLDescriptionTableModel {

	public POCodeMLDescriptionTableModel() {
		this(true);
	}

	public POCodeMLDescriptionTableModel(boolean nullAllowed) {
		this.setNullAllowed(nullAllowed);
	}
}
