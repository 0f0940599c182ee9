/*
 * Pairs a Flag identity with a start date, and its conversion constructor copies only the flag's
 * ID.
 */
package obvatia.bl.garment;

import java.sql.Date;

/**
 * The flag of a wearer or of his employment, with the date from which it holds; it stands among
 * the flags of the wearer's items.
 */
public class WearerFlag extends Flag {

	private static final long serialVersionUID = 1L;

	private Date flagStartDate;

	public WearerFlag(long id) {
		super(id);
	}

	public WearerFlag() {
		super();
	}

	/**
	 * A null flag throws NullPointerException at flag.getID(), before the date is stored.
	 */
	public WearerFlag(Flag flag, Date flagStartDate) {
		super(flag.getID());
		this.flagStartDate = flagStartDate;
	}

}
