/*
 * Reads the links between route transaction types and reason codes in ROUTETRANSTYPEREASONCODE.
 * Unlike the other delegates it sets no CREATE, STORE or LOAD statements, so its methods run their
 * own SQL on the caller's Transaction. The two reason code lookups share reasonCodes, which turns
 * a query of ids into fully loaded ReasonCode objects. getAllTransTypeReasonCodesForRA returns
 * bare key pairs instead of objects.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The reason codes allowed per route transaction type (ROUTETRANSTYPEREASONCODE).
 *
 * @see obvatia.dal.billing.IPDRouteTransTypeReasonCode
 */
@Repository
public final class PDRouteTransTypeReasonCode extends PersistenceDelegate<PersistentObject> implements IPDRouteTransTypeReasonCode {

    public PDRouteTransTypeReasonCode() {
        TABLENAME = "ROUTETRANSTYPEREASONCODE";
        TABLENAME_ID = "ROUTETRANSTYPEREASONCODE_ID";
    }



    /**
     * Runs sql with params to get a list of reason code ids, then builds a ReasonCode per id and
     * fills it through the reason code delegate's loadInfo. The result keeps the order the SQL
     * gives, and no ids gives an empty list.
     */
    private ArrayList reasonCodes(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        obvatia.dal.garment.PDReasonCode pd = new obvatia.dal.garment.PDReasonCode();
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            obvatia.bl.garment.ReasonCode rc = new obvatia.bl.garment.ReasonCode(id);
            // Each id is loaded by a separate call on the same transaction, so a list of n codes
            // costs the id query plus n loads.
            pd.loadInfo(trans, rc);
            result.add(rc);
        }
        return result;
    }

    /** Per route transaction type its reason codes, for the route assistant: rows (type key, reason code key). */
    public ArrayList getAllTransTypeReasonCodesForRA(Transaction trans) throws ServerArchipelException {
        ArrayList rows = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Sorting by type puts all reason codes of one type next to each other; within a type
            // the SQL fixes no order.
            stmt = trans.getConnection().prepareStatement("select ROUTETRANSACTIONTYPE_ID, REASONCODE_ID from ROUTETRANSTYPEREASONCODE order by ROUTETRANSACTIONTYPE_ID");
            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList row = new ArrayList();
                // Each row is a two-element list [type id, reason code id]. For example, type 5
                // linked to codes 11 and 12 gives [5, 11] and [5, 12].
                row.add(Long.valueOf(rs.getLong(1)));
                row.add(Long.valueOf(rs.getLong(2)));
                rows.add(row);
            }
        } catch (Exception e) {
            // Any failure goes to the handler, and the finally still closes the result set and the
            // statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /** The reason codes not yet linked to the route transaction type. */
    public ArrayList getAvailableReasonCodesForRouteTrans(Transaction trans, long routeTransactionTypeID) throws ServerArchipelException {
        // Not exists keeps every reason code with no link row for this type, sorted by CODE. With
        // codes A, B and C and only B linked to type 3, type 3 gets A and C.
        return reasonCodes(trans, "select R.REASONCODE_ID from REASONCODE R where not exists (select 1 from ROUTETRANSTYPEREASONCODE L where L.REASONCODE_ID = R.REASONCODE_ID "
                + "and L.ROUTETRANSACTIONTYPE_ID = ?) order by R.CODE", routeTransactionTypeID);
    }

    /** The reason codes linked to the route transaction type. */
    public ArrayList getReasonCodesForSpecificRouteTransactionType(Transaction trans, long routeTransactionTypeID) throws ServerArchipelException {
        // The join keeps only codes that have a link row for this type, sorted by CODE. For the
        // same type this list and the available list never share a code, and together they cover
        // every reason code.
        return reasonCodes(trans, "select R.REASONCODE_ID from REASONCODE R, ROUTETRANSTYPEREASONCODE L where L.REASONCODE_ID = R.REASONCODE_ID "
                + "and L.ROUTETRANSACTIONTYPE_ID = ? order by R.CODE", routeTransactionTypeID);
    }
}
