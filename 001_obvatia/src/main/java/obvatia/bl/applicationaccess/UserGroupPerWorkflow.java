/*
 * Persistent entry that carries nothing beyond its ID and offers only the two usual constructors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class UserGroupPerWorkflow extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UserGroupPerWorkflow() {
		super();
	}

	public UserGroupPerWorkflow(long id) {
		this();
		setID(id);
	}

}
