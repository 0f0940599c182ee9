/*
 * Declares QualityGrade persistence plus grade lookups by requested grade, by priority, and by
 * new-garment and defect flags. It also has two generic helpers: one runs caller-built SQL, the
 * other adds an int amount to a column of any named table. All calls share the caller's
 * Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.garment.QualityGrade;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of quality grade.
 */
public interface IPDQualityGrade extends IPersistenceDelegate<QualityGrade> {

	ArrayList<QualityGrade> getAllApplicableQualityGrades(Transaction _currentTrans, long _requestedGradeID) throws ServerArchipelException;

	long getQualityGradeForConversion(Transaction trans, boolean newGarment) throws ServerArchipelException;

	ArrayList getQualityGradesWithHigherPriority(Transaction trans, int priority) throws ServerArchipelException;

	/**
	 * The SQL string comes from the caller as is, and the untyped Object result must be cast to
	 * the column's type.
	 */
	Object selectOneColumnGeneric(Transaction trans, String sql) throws ServerArchipelException;

	/**
	 * Table, ID column and target column are plain strings from the caller, so they must name real
	 * schema objects; amount is added, not assigned.
	 */
	void updateByAddingToColumn(Transaction trans, String tableName, String idColumn, long id, String column, int amount) throws ServerArchipelException;

	QualityGrade getQualityGradeForHighPriority(Transaction trans, boolean newGarment, boolean defectItem) throws ServerArchipelException;

	/**
	 * Same lookup as the three-argument overload, with lowestPriority as an extra flag.
	 */
	QualityGrade getQualityGradeForHighPriority(Transaction trans, boolean newGarment, boolean defectItem, boolean lowestPriority) throws ServerArchipelException;
}
