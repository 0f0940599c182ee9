package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for StatementLine.
 */
public interface IPDStatementLine extends IPersistenceDelegate<StatementLine> {
}
