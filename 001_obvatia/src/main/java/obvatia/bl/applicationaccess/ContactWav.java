/*
 * Holds the contact and follow-up byte arrays that a Contact refers to; getters and setters hand
 * over the array references themselves, so changes to a returned array also change this object.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ContactWav extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ContactWav() {
		super();
	}

	public ContactWav(long id) {
		this();
		setID(id);
	}

	private byte[] contactWav;
	private byte[] followUpWav;

	public byte[] getContactWav() {
		return contactWav;
	}

	public void setContactWav(byte[] contactWav) {
		this.contactWav = contactWav;
	}

	public byte[] getFollowUpWav() {
		return followUpWav;
	}

	public void setFollowUpWav(byte[] followUpWav) {
		this.followUpWav = followUpWav;
	}

	public static final int length = 1;

}
