/*
 * Radio button group model whose option values 1 to 4 are paired by position with the localized
 * dialog, text, URL and report labels.
 */
package obvatia.forms.applicationaccess;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The types of a workflow step: 1 dialog, 2 text, 3 URL, 4 report.
 */
public class TypeRBBtnGroup extends ABSRBBtnGroupModel {

	public TypeRBBtnGroup(JWorkflowStep parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Workflow_Res");
		optionValues = new int[] {1, 2, 3, 4};
		optionText = new String[] {res.getString("optTypeDialog"), res.getString("optTypeText"), res.getString("optTypeUrl"), res.getString("optTypeReport")};
	}
}
