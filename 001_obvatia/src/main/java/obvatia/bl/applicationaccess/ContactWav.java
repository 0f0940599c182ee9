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

	private ContactWav contactWav;
	private byte followUpWav;

	public ContactWav getContactWav() {
		return contactWav;
	}

	public void setContactWav(ContactWav contactWav) {
		this.contactWav = contactWav;
	}

	public byte getFollowUpWav() {
		return followUpWav;
	}

	public void setFollowUpWav(byte followUpWav) {
		this.followUpWav = followUpWav;
	}

	public static final int length = 1;

}
