/*
 * Declares the persistence contract for customer budget invoice line types on top of the generic
 * delegate typed to CustomerBudgetInvLineType. It covers lookups, removal, bulk deletion and
 * update, and a period check. Each method takes the caller's Transaction first and reports failure
 * through ServerArchipelException, so related calls can share one transaction.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetInvLineType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDCustomerBudgetDefInvoiceLineType
    extends
        IPersistenceDelegate<CustomerBudgetInvLineType>
{

  /**
   * Returns a raw ArrayList, so this signature does not fix the element type and callers must cast
   * each element.
   */
  public ArrayList getInvoiceLinesTypesForCustomerBudget(Transaction transaction, long customerBudgetDefinitionId)
      throws ServerArchipelException;


  @Override
  public ArrayList getCollection(Transaction transaction, SelectionCriteria sc)
      throws ServerArchipelException;


  @Override
  public void remove(Transaction transaction, long invLineTypeId)
      throws ServerArchipelException;


  public void deleteAllCustomerBudgetInvLineTypesPerCustomerBudgetDef(Transaction transaction,
      long customerBudgetDefId) throws ServerArchipelException;


  public void updateInvoiceLineTypesForCustomerBudget(Transaction transaction,
      ArrayList invLineTypesForCustomerBudgDef) throws ServerArchipelException;


  /**
   * The period arrives as two java.sql.Date bounds, and the answer is a primitive boolean, so a
   * failed lookup can only surface as ServerArchipelException, never as null.
   */
  public boolean overlapCustomerBudgetInvLineType(Transaction transaction,
      long customerBudgetDefinitionId, Date newStartDate, Date newEndDate)
      throws ServerArchipelException;
}
