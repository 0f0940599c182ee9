package obvatia.dal.garment;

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

	long getQualityGradeForConversion(Transaction trans, boolean boolean1) throws ServerArchipelException;

	QualityGrade getQualityGradeForHighPriority(Transaction trans, boolean boolean1, boolean boolean2) throws ServerArchipelException;

	Object getQualityGradeForHighPriority(Transaction trans, boolean boolean1, boolean boolean2, boolean boolean3) throws ServerArchipelException;

	ArrayList getQualityGradesWithHigherPriority(Transaction trans, int priority) throws ServerArchipelException;

	Object selectOneColumnGeneric(Transaction trans, String iD) throws ServerArchipelException;

	void updateByAddingToColumn(Transaction trans, String string1, String string2, long lineID, String string4, int totalQuantityCheckedIn) throws ServerArchipelException;
}
