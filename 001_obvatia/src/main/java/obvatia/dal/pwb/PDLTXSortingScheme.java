/*
 * Builds the sort string of a client from the lines of an LTX sorting scheme. makeSortSTring reads
 * the scheme's lines in sequence and, for each line, appends the matching caller-supplied value
 * formatted by number or text to the line's FIELDLENGTH. Nothing is loaded or stored through the
 * base class here; only TABLENAME and TABLENAME_ID are set.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.stereotype.Repository;

/**
 * The sorting schemes of the LTX sorter: the fields (in sequence, each with its length) that make
 * the sort string of a client.
 */
@Repository
public class PDLTXSortingScheme extends PersistenceDelegate<PersistentObject> implements IPDLTXSortingScheme {

	/** The fields a scheme line can sort on. */
	private static final int FIELD_CUSTOMERNUMBER = 1;
	private static final int FIELD_DEPARTMENTNUMBER = 2;
	private static final int FIELD_ROOMSORTORDER = 3;
	private static final int FIELD_CLIENTNUMBER = 4;
	private static final int FIELD_SEARCHNAME = 5;
	private static final int FIELD_DELIVERYPOINTCODE = 6;

	public PDLTXSortingScheme() {
		TABLENAME = "LTXSORTINGSCHEME";
		TABLENAME_ID = "LTXSORTINGSCHEME_ID";
	}

	/**
	 * The sort string of a client by the lines of the scheme: numbers left padded with zeros, texts
	 * right padded with blanks, each to the length of its line (cut when longer).
	 */
	public String makeSortSTring(Transaction trans, long customerNumber, long departmentNumber, String roomSortOrder, long clientNumber, String searchName,
			String deliveryPointCode, long sortingSchemeID) throws ServerArchipelException {
		StringBuilder sort = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Lines are read in SEQUENCENUMBER order, so that order fixes where each field sits in
			// the result; a scheme without lines gives an empty string.
			stmt = trans.getConnection().prepareStatement("select SORTFIELD, FIELDLENGTH from LTXSORTINGSCHEMELINE where LTXSORTINGSCHEME_ID = ? order by SEQUENCENUMBER");
			stmt.setLong(1, sortingSchemeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int field = rs.getInt(1);
				int length = rs.getInt(2);
				switch (field) {
					case FIELD_CUSTOMERNUMBER:
						sort.append(number(customerNumber, length));
						break;
					case FIELD_DEPARTMENTNUMBER:
						sort.append(number(departmentNumber, length));
						break;
					case FIELD_ROOMSORTORDER:
						sort.append(text(roomSortOrder, length));
						break;
					case FIELD_CLIENTNUMBER:
						sort.append(number(clientNumber, length));
						break;
					case FIELD_SEARCHNAME:
						sort.append(text(searchName, length));
						break;
					case FIELD_DELIVERYPOINTCODE:
						sort.append(text(deliveryPointCode, length));
						break;
					// An unknown SORTFIELD code adds nothing, so the fields of later lines move
					// left in the string.
					default:
						break;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sort.toString();
	}

	private static String number(long value, int length) {
		// The padded text is cut to its last length characters when it is longer, so 1234567 with
		// length 4 gives "4567" and 42 with length 5 gives "00042".
		String s = ABSUtil.LeftPad(String.valueOf(value), length, '0');
		return s.length() > length ? s.substring(s.length() - length) : s;
	}

	private static String text(String value, int length) {
		// A null value counts as empty and becomes length blanks; longer text keeps its first
		// length characters, so "Smith" with length 3 gives "Smi".
		String s = ABSUtil.rightPad(value != null ? value : "", length, ' ');
		return s.length() > length ? s.substring(0, length) : s;
	}
}
