/*
 * A persistent printer found by ID that has only a name, without the plant, engine or directory
 * that LabelPrinter has.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class Printer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public Printer() {
		super();
	}

	public Printer(long id) {
		this();
		setID(id);
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
