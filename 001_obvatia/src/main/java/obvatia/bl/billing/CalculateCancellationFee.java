/*
 * Computes a customer's cancellation fee lines for a cancellation date and returns them with a
 * totals row appended. The date arrives as a long and is converted first. The per-product lines
 * come from pdCustomerMinResValueAmount inside the caller's transaction, and this class only sums
 * them and rounds the total. Callers read every row by position, so the totals row keeps the same
 * five-column layout.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerMinResValueAmount;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The cancellation fee of a customer who ends the contract: the remaining value of the items still in
 * circulation on the cancellation date, per product, size and finishing method in the selected
 * ranges. Each row holds product, size and finishing method code, the number of items and the fee;
 * the last row holds the total.
 */
public class CalculateCancellationFee extends MethodObject {
    private final Session session;

    private transient IPDCustomerMinResValueAmount pdCustomerMinResValueAmount;

    public CalculateCancellationFee(Session session) {
        super();
        this.session = session;
    }

    public ArrayList calculateCancellationFee(Transaction trans, long dateCancellation, long custID, long minDepartmentCode, long maxDepartmentCode,
            long minDistPoinCode, long maxDistPoinCode, String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode,
            String minFMCode, String maxFMCode) throws ServerArchipelException {
        // When the conversion yields null, the current system time is used, so the fee is computed
        // as of today.
        Date date = ABSUtil.fromLongToDate(dateCancellation);
        if (date == null) {
            date = new Date(System.currentTimeMillis());
        }
        ArrayList rows = pdCustomerMinResValueAmount.getCancellationFeeLines(trans, date, custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode,
                maxDistPoinCode, minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
        long items = 0;
        double total = 0;
        // Each line must hold a Long item count at index 3 and a Double fee at index 4; any other
        // type throws ClassCastException. With no lines the totals row still appears, holding 0
        // items and 0.0.
        for (Object o : rows) {
            ArrayList row = (ArrayList) o;
            items += ((Long) row.get(3)).longValue();
            total += ((Double) row.get(4)).doubleValue();
        }
        ArrayList totalRow = new ArrayList();
        // The three nulls fill the product, size and finishing method columns, so the totals land
        // in the same positions as on every line.
        totalRow.add(null);
        totalRow.add(null);
        totalRow.add(null);
        totalRow.add(Long.valueOf(items));
        // Only the total is rounded to two decimals; line fees are returned as the query gave
        // them.
        totalRow.add(Double.valueOf(ABSUtil.round(total, 2)));
        rows.add(totalRow);
        return rows;
    }
}
