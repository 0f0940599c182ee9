/*
 * Base screen for records that have a code and descriptions in several languages. jbInit calls
 * initialize to create the fields, then lays them out. mapObjectToScreen and mapScreenToObject
 * copy the code and the descriptions between the record and the fields. The code is read and
 * written through IPOCodeMLDescription or by reflection, so any entity with getCode and setCode
 * fits. The current language's description is edited in its own field and merged with the grid's
 * translations when the record is saved.
 */
package obvatia.forms;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOCodeMLDescription;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * Screen of an entity with a code and a description in several languages: the code, the description in
 * the user's language and (with more than one configured language) a grid of its translations. A screen
 * adds its own fields in initialize() and lays them out in jbInit().
 */
public class JPOCodeMLDescription extends JABSPresentationObject {

	protected JLabel lblCode;
	protected JABSStringTextField txtCode;
	protected JLabel lblDescription;
	protected JABSStringTextField txtDescription;
	/**
	 * Always created and filled, even when jbInit leaves it off the screen, so mapScreenToObject
	 * can read it in every case.
	 */
	protected JABSDescriptionsGrid descriptionsGrid;

	public JPOCodeMLDescription() {
		super();
	}

	/**
	 * Creates the fields of the code and the descriptions.
	 */
	protected void initialize() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("StandardFields_Res");
		lblCode = new JLabel(res.getString("lblCode"));
		txtCode = new JABSStringTextField();
		txtCode.setNotNull(true);
		txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblCode.setLabelFor(txtCode);
		lblDescription = new JLabel(res.getString("lblDescription"));
		txtDescription = new JABSStringTextField();
		txtDescription.setNotNull(true);
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDescription.setLabelFor(txtDescription);
		descriptionsGrid = new JABSDescriptionsGrid();
	}

	/**
	 * Lays the code, the description and the translations out.
	 */
	protected void jbInit() {
		// The fields are created here, so a subclass that overrides initialize must call
		// super.initialize, or the layout below meets null fields.
		initialize();
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int line = 1;
		panel.addComponent(lblCode, line, 1);
		// line++ moves the description to row 2 and the grid to row 3.
		panel.addComponent(txtCode, line++, 2);
		panel.addComponent(lblDescription, line, 1);
		panel.addComponent(txtDescription, line++, 2, 3, 1);
		// With a single configured language there are no translations to show, so the grid stays
		// off the screen.
		if (ABSSettings.getAllConfiguredLanguages().size() > 1) {
			panel.addFilledComponent(descriptionsGrid, line, 1, 5, 5, GridBagConstraints.BOTH);
		}
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * The longest description allowed (in every language).
	 */
	public void setDescriptionLength(int descriptionLength) {
		// Works only after initialize has created both fields.
		txtDescription.setNoOfChars(descriptionLength);
		descriptionsGrid.setDescriptionLength(descriptionLength);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		super.mapObjectToScreen(po);
		txtCode.setText(getCode(po));
		if (po instanceof PersistentObjectDesc) {
			PersistentObjectDesc pod = (PersistentObjectDesc) po;
			DescriptionObject d = pod.getDescription(ABSSettings.getCurrentLanguage());
			// Without a description in the current language, the record's plain description is
			// shown.
			txtDescription.setText(d == null ? pod.getDescription() : d.getDescription());
			descriptionsGrid.setAllDescriptions(pod.getAllDescriptions());
		}
		// Nothing is editable in mode 3 or at an access level other than 0; the code is editable
		// only in modes 1 and 4 on top of that.
		boolean editable = getMode() != 3 && getAccessLevel() == 0;
		// the code of a stored record stays
		txtCode.setEditable(editable && (getMode() == 1 || getMode() == 4));
		txtDescription.setEditable(editable);
		descriptionsGrid.setEnabled(editable);
	}

	protected void mapScreenToObject(PersistentObject po) {
		super.mapScreenToObject(po);
		setCode(po, txtCode.getText());
		if (po instanceof PersistentObjectDesc) {
			PersistentObjectDesc pod = (PersistentObjectDesc) po;
			// Copies the grid's list so that adding the current description leaves the grid's own
			// list unchanged.
			ArrayList all = new ArrayList(descriptionsGrid.getAllDescriptions());
			DescriptionObject current = pod.getDescription(ABSSettings.getCurrentLanguage());
			if (current == null) {
				// A description in a language the record lacked is marked 'I'. An existing one
				// becomes 'U' unless it is still marked 'I', in which case it stays an insert.
				current = new DescriptionObject('I', ABSSettings.getCurrentLanguage(), txtDescription.getText());
			} else {
				current.setDescription(txtDescription.getText());
				if (current.getDbFlag() != 'I') {
					current.setDbFlag('U');
				}
			}
			all.add(current);
			pod.setAllDescriptions(all);
			// The plain description also takes the current language's text, matching the fallback
			// in mapObjectToScreen.
			pod.setDescription(txtDescription.getText());
		}
	}

	/**
	 * The code and the description in the user's language must be filled.
	 */
	protected boolean validateObject() {
		return super.validateObject() && txtCode.isFilled() && txtDescription.isFilled();
	}

	private static String getCode(PersistentObject po) {
		if (po instanceof IPOCodeMLDescription) {
			return ((IPOCodeMLDescription) po).getCode();
		}
		// Entities outside the interface are asked by reflection; a missing or failing getCode
		// yields null.
		try {
			Object code = po.getClass().getMethod("getCode").invoke(po);
			return code == null ? null : code.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static void setCode(PersistentObject po, String code) {
		try {
			Method m = po.getClass().getMethod("setCode", String.class);
			m.invoke(po, code);
		} catch (NoSuchMethodException e) {
			// the entity has no code of its own
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
