/*
 * Persists workflow steps and their per-language texts, instructions and descriptions. A step's
 * target is a URL, a dialog or a report, kept as columns of the step row. A step is created
 * without a workflow; storeAllForWorkflow is the entry point that inserts or updates each step,
 * attaches it to its workflow, rewrites its texts and descriptions, and deletes steps no longer
 * listed. Reading goes through read, which both loadInfo and getWorkflowStepsForWorkflow call on
 * the same READ_FIELDS column layout, the latter starting one column later because it selects the
 * step ID first.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.bl.applicationaccess.WorkflowStepDlg;
import obvatia.bl.applicationaccess.WorkflowStepInst;
import obvatia.bl.applicationaccess.WorkflowStepRpt;
import obvatia.bl.applicationaccess.WorkflowStepText;
import obvatia.bl.applicationaccess.WorkflowStepUrl;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The steps of the workflows: a URL, a dialog or a report to open, with a text and an
 * instruction per language. A step belongs to one workflow and is written with it.
 */
@Repository
public class PDWorkflowStep extends PersistenceDelegate<WorkflowStep> implements IPDWorkflowStep {

	/**
	 * Handles the WORKFLOWSTEP_DESC rows of a step. loadDetails reads them, storeAllForWorkflow
	 * writes them and remove deletes them.
	 */
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("WORKFLOWSTEP_DESC");

	/**
	 * Column order shared by CREATE, LOAD and the list query. bind and read walk these columns in
	 * exactly this order, so any change here must be made in both.
	 */
	private static final String FIELDS = "DESCRIPTION, STEPTYPE, ACTIVE, SEQUENCENUMBER, URL, AUTOOPEN, DIALOG_ID, REPORTDIALOG_ID, SYSTEMUSER_ID, TIMESTAMP";

	/** what is read of a step: its fields and the codes of its dialog and report */
	private static final String READ_FIELDS = FIELDS + ", (select d.CODE from DIALOGS d where d.DIALOG_ID = WORKFLOWSTEP.DIALOG_ID)"
			+ ", (select d.CODE from DIALOGS d where d.DIALOG_ID = WORKFLOWSTEP.REPORTDIALOG_ID)";

	public PDWorkflowStep() {
		// Twelve parameters: the step ID, WORKFLOW_ID and the ten FIELDS columns. STORE binds the
		// same ten columns and then the ID.
		CREATE = "insert into WORKFLOWSTEP (WORKFLOWSTEP_ID, WORKFLOW_ID, " + FIELDS + ") values (" + getParams(12) + ")";
		LOAD = "select " + READ_FIELDS + " from WORKFLOWSTEP where WORKFLOWSTEP_ID = ? ";
		STORE = "update WORKFLOWSTEP set DESCRIPTION = ?, STEPTYPE = ?, ACTIVE = ?, SEQUENCENUMBER = ?, URL = ?, AUTOOPEN = ?, DIALOG_ID = ?, REPORTDIALOG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKFLOWSTEP_ID = ? ";
		REMOVE = "delete from WORKFLOWSTEP where WORKFLOWSTEP_ID = ? ";
		TABLENAME = "WORKFLOWSTEP";
		TABLENAME_ID = "WORKFLOWSTEP_ID";
	}

	/**
	 * Binds the ten FIELDS columns from idx on and returns the next index. create starts it at 3
	 * (ending at 12), and store starts it at 1 so index 11 is left for the ID.
	 */
	private int bind(PreparedStatement stmt, int idx, WorkflowStep obj, long sysUserID) throws SQLException {
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getStepType());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setInt(idx++, obj.getSequenceNumber());
		WorkflowStepUrl url = obj.getUrl();
		stmt.setString(idx++, url == null ? null : url.getUrl());
		// AUTOOPEN is N whenever there is no URL, so the column is never null. The dialog and
		// report columns below get SQL NULL when no dialog is set.
		stmt.setString(idx++, url != null && url.isAutoOpen() ? "Y" : "N");
		Dialogs dialog = obj.getDialog() == null ? null : obj.getDialog().getDialog();
		if (dialog == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, dialog.getID());
		Dialogs report = obj.getReport() == null ? null : obj.getReport().getDialog();
		if (report == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, report.getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Inserts a step without workflow; storeAllForWorkflow sets the workflow.
	 */
	@Override
	public long create(Connection con, PreparedStatement stmt, WorkflowStep obj, long sysUserID) throws Exception {
		long id = getTableNextID(con, "WORKFLOWSTEP");
		stmt.setLong(1, id);
		// WORKFLOW_ID is left null here. storeAllForWorkflow sets it with updateColumn right after
		// the step is created or stored.
		stmt.setNull(2, Types.NUMERIC);
		bind(stmt, 3, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, WorkflowStep obj, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, WorkflowStep obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, 1, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the READ_FIELDS columns starting at idx and builds URL, dialog and report objects only
	 * for columns that hold a value. The two dialog codes come after the timestamp, in the order
	 * of the two subselects.
	 */
	private void read(ResultSet rs, int idx, WorkflowStep obj) throws SQLException {
		obj.setDescription(rs.getString(idx++));
		obj.setStepType(rs.getInt(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSequenceNumber(rs.getInt(idx++));
		String url = rs.getString(idx++);
		boolean autoOpen = "Y".equals(rs.getString(idx++));
		// A URL object is built only when URL is not null. AUTOOPEN on its own, without a URL, is
		// dropped.
		if (url != null) {
			WorkflowStepUrl stepUrl = new WorkflowStepUrl(obj.getID());
			stepUrl.setUrl(url);
			stepUrl.setAutoOpen(autoOpen);
			obj.setUrl(stepUrl);
		}
		long dialogID = rs.getLong(idx++);
		// wasNull distinguishes no dialog from a dialog ID of 0, since getLong returns 0 for SQL
		// NULL.
		if (!rs.wasNull()) {
			WorkflowStepDlg dlg = new WorkflowStepDlg(obj.getID());
			dlg.setDialog(new Dialogs(dialogID));
			obj.setDialog(dlg);
		}
		long reportID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			WorkflowStepRpt rpt = new WorkflowStepRpt(obj.getID());
			rpt.setDialog(new Dialogs(reportID));
			obj.setReport(rpt);
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// When there is no dialog, the code is not read, but idx is still advanced. This keeps the
		// report code on its own column. For example, with idx starting at 1, the dialog code is
		// column 11 and the report code column 12 either way.
		if (obj.getDialog() != null)
			obj.getDialog().getDialog().setCode(rs.getString(idx));
		idx++;
		if (obj.getReport() != null)
			obj.getReport().getDialog().setCode(rs.getString(idx));
	}

	/**
	 * The descriptions, texts and instructions of the step, per language.
	 */
	@Override
	public void loadDetails(Transaction trans, WorkflowStep obj) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<WorkflowStepText> texts = new ArrayList<WorkflowStepText>();
			List<WorkflowStepInst> instructions = new ArrayList<WorkflowStepInst>();
			// One WORKFLOWSTEPTEXT row per language holds both the text and the instruction of
			// that language.
			stmt = trans.getConnection().prepareStatement("select WORKFLOWSTEPTEXT_ID, LANGUAGE_ID, TEXT, INSTRUCTION from WORKFLOWSTEPTEXT where WORKFLOWSTEP_ID = ? order by LANGUAGE_ID");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				Language language = new Language(rs.getLong(2));
				String text = rs.getString(3);
				String instruction = rs.getString(4);
				// A null text or instruction creates no object, so a language may appear in only
				// one of the two lists. When both exist, they share the row's WORKFLOWSTEPTEXT_ID.
				if (text != null) {
					WorkflowStepText t = new WorkflowStepText(rs.getLong(1));
					t.setLanguage(language);
					t.setText(text);
					t.setWorkflowStep(obj);
					texts.add(t);
				}
				if (instruction != null) {
					WorkflowStepInst i = new WorkflowStepInst(rs.getLong(1));
					i.setLanguage(language);
					i.setInstruction(instruction);
					i.setWorkflowStep(obj);
					instructions.add(i);
				}
			}
			obj.setText(texts);
			obj.setInstructions(instructions);
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(trans, obj.getID()));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Writes the texts and instructions of the step again (one row per language).
	 */
	private void storeTexts(Transaction trans, WorkflowStep step) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// All existing rows of the step are deleted first, so the insert below rebuilds the
			// full set with fresh keys.
			stmt = trans.getConnection().prepareStatement("delete from WORKFLOWSTEPTEXT where WORKFLOWSTEP_ID = ?");
			stmt.setLong(1, step.getID());
			stmt.executeUpdate();
			DbUtils.close(stmt);
			stmt = trans.getConnection().prepareStatement("insert into WORKFLOWSTEPTEXT (WORKFLOWSTEPTEXT_ID, WORKFLOWSTEP_ID, LANGUAGE_ID, TEXT, INSTRUCTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)");
			// Collects each language once, by ID, from texts and then instructions, skipping
			// entries without a language. For example, texts in languages 1 and 2 and instructions
			// in 2 and 3 give [1, 2, 3]. That produces three rows: language 1 with only a text, 2
			// with both, and 3 with only an instruction.
			ArrayList<Language> languages = new ArrayList<Language>();
			if (step.getText() != null)
				for (WorkflowStepText t : step.getText())
					if (t.getLanguage() != null && !contains(languages, t.getLanguage()))
						languages.add(t.getLanguage());
			if (step.getInstructions() != null)
				for (WorkflowStepInst i : step.getInstructions())
					if (i.getLanguage() != null && !contains(languages, i.getLanguage()))
						languages.add(i.getLanguage());
			for (Language language : languages) {
				String text = null;
				// The loop does not stop at the first match, so if two texts share a language the
				// last one in the list is written.
				if (step.getText() != null)
					for (WorkflowStepText t : step.getText())
						if (t.getLanguage() != null && t.getLanguage().getID() == language.getID())
							text = t.getText();
				WorkflowStepInst instruction = step.getInstruction(language);
				int idx = 1;
				stmt.setLong(idx++, getTableNextID(trans, "WORKFLOWSTEPTEXT"));
				stmt.setLong(idx++, step.getID());
				stmt.setLong(idx++, language.getID());
				stmt.setString(idx++, text);
				stmt.setString(idx++, instruction == null ? null : instruction.getInstruction());
				stmt.setLong(idx++, trans.getSysUserID());
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Compares by ID rather than by object identity, because texts and instructions may carry
	 * separate Language objects for the same language.
	 */
	private static boolean contains(List<Language> languages, Language language) {
		for (Language l : languages)
			if (l.getID() == language.getID())
				return true;
		return false;
	}

	/**
	 * Writes the steps of the workflow: new ones (no key yet) are inserted, the others updated,
	 * and the steps of the workflow that are no longer in the list are deleted.
	 */
	public void storeAllForWorkflow(Transaction trans, long workflowID, List<WorkflowStep> steps) throws ServerArchipelException {
		try {
			ArrayList<Long> kept = new ArrayList<Long>();
			// A null list keeps nothing, so the cleanup loop below removes every step of the
			// workflow.
			if (steps != null) {
				for (WorkflowStep step : steps) {
					// An ID of zero or less marks a step that has never been written.
					if (step.getID() <= 0)
						create(trans, step);
					else
						storeInfo(trans, step);
					updateColumn(trans, "WORKFLOWSTEP", "WORKFLOW_ID", step.getID(), Long.valueOf(workflowID), Types.NUMERIC);
					storeTexts(trans, step);
					descriptionHelper.storeDescriptions(trans, step.getID(), step.getAllDescriptions());
					// The step ID is read after create or storeInfo, so new steps are recorded
					// under the key they just received.
					kept.add(Long.valueOf(step.getID()));
				}
			}
			// Re-reads all steps now attached to the workflow, including those just written, and
			// removes any whose ID is not in kept. For example, stored steps 5, 6 and 7 with a
			// list holding 5 and 7 lose step 6.
			for (WorkflowStep old : getWorkflowStepsForWorkflow(trans, workflowID)) {
				if (!kept.contains(Long.valueOf(old.getID())))
					remove(trans, old.getID());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void remove(Transaction trans, long id) throws ServerArchipelException {
		// The texts and descriptions that point at the step are deleted before the step row
		// itself.
		removeRecords(trans, "WORKFLOWSTEPTEXT", "WORKFLOWSTEP_ID", id);
		removeRecords(trans, "WORKFLOWSTEP_DESC", "WORKFLOWSTEP_ID", id);
		super.remove(trans, id);
	}

	/**
	 * The highest display sequence of the workflows (0 when there are none).
	 */
	public int getMaxDisplaySequenceForWorkflow(Transaction trans) throws ServerArchipelException {
		// A MAX over no rows gives null, which maps to 0. The numeric type of the result is not
		// fixed, so it is read through Number.
		Object max = selectOneColumnGeneric(trans, "select max(DISPLAYSEQUENCE) from WORKFLOW");
		return max == null ? 0 : ((Number) max).intValue();
	}

	/**
	 * The steps of the workflow by sequence, with their texts and instructions.
	 */
	public ArrayList<WorkflowStep> getWorkflowStepsForWorkflow(Transaction trans, long workflowID) throws ServerArchipelException {
		ArrayList<WorkflowStep> steps = new ArrayList<WorkflowStep>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// WORKFLOWSTEP_ID is selected first, so read starts at column 2. Ties on
			// SEQUENCENUMBER are ordered by ID, giving a stable order.
			stmt = trans.getConnection().prepareStatement("select WORKFLOWSTEP_ID, " + READ_FIELDS + " from WORKFLOWSTEP where WORKFLOW_ID = ? order by SEQUENCENUMBER, WORKFLOWSTEP_ID");
			stmt.setLong(1, workflowID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkflowStep step = new WorkflowStep(rs.getLong(1));
				read(rs, 2, step);
				steps.add(step);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Details are loaded only after the cursor above is closed, so each step's detail queries
		// run one at a time on the connection.
		for (WorkflowStep step : steps)
			loadDetails(trans, step);
		return steps;
	}

}
