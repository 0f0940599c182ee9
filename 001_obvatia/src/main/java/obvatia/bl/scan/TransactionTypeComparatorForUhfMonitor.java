/*
 * Sorts transaction types by trimmed code: compare asks toNumber whether each code parses as a
 * long and picks numeric or text order from that.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the transaction types of the UHF monitor by their code: numeric codes by value and
 * before any other code, other codes alphabetically.
 */
public class TransactionTypeComparatorForUhfMonitor implements Comparator<TransactionType>, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(TransactionType t1, TransactionType t2)
	{
		// A null code counts as empty, and "" fails to parse, so it sorts as text ahead of every
		// other text code.
		String c1 = (t1.getCode() == null) ? "" : t1.getCode().trim();
		String c2 = (t2.getCode() == null) ? "" : t2.getCode().trim();
		Long n1 = toNumber(c1);
		Long n2 = toNumber(c2);
		// E.g. "9" comes before "10", unlike plain text order, and "7" before "A"; "007" equals
		// "7", and a code beyond the long range sorts as text.
		if (n1 != null && n2 != null)
			return n1.compareTo(n2);
		if (n1 != null)
			return -1;
		if (n2 != null)
			return 1;
		return c1.compareTo(c2);
	}

	private static Long toNumber(String code)
	{
		try
		{
			return Long.valueOf(code);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
