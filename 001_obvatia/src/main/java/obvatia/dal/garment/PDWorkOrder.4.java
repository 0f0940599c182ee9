package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOCodeDesc2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	/*****************************************************************
	 * Retrieves the work orders shown in the sales notes overview
	 *****************************************************************/
	@Override
	public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(
			Transaction trans,
			SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		Language language = getSession().getCurrentLanguage();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOWorkOrderSalesNotesTable> al = null;
		PreparedStatement stmtCentral = null;
		ResultSet rsCentral = null;
		ArrayList<DTOWorkOrderSalesNotesTable> alCentral = null;
		boolean fromsalesnote = false;
		boolean justSalesOrCreditNotes = false;
		boolean BUOrInvoiceBU = false;
		int settingEmblemsOnSalesNote = 0;
		boolean hasSalesForce = false;
		boolean forPickListNumber = false;

		String cols = "";
		// general settings; failures are only logged
		try {
			settingEmblemsOnSalesNote = AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		try {
			hasSalesForce = AppServer.getInstance().hasModule("SALESFORCE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		if (sc != null && sc.getConditionForField("justSalesOrCreditNotes") != null) {
			justSalesOrCreditNotes = true;
			sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
		}

		if (sc != null && sc.getConditionForField("pl.picklistnumber") != null) {
			forPickListNumber = true;
		}

		long wearerID = -1;
		if (sc != null && sc.getConditionForField("wearer") != null) {
			wearerID = (Long) sc.getConditionForField("wearer").value;
		}

		boolean filterOnPriorityCode = (sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null);

		fromsalesnote = sc != null && sc.getConditionForField("fromsalesnote") != null;

		int pos1, pos2, pos3;

		try {
            String sqlStatement = "SELECT A.WORKORDER_ID," +
                    "A.WORKORDERNUMBER," +
                    "A.WEAREREMPLOYMENT_LINK_ID," +
                    "A.STATUS_ID," +
                    "A.BUSINESSUNIT_ID," +
                    "A.ROUTE_ID," +
                    "A.REQUESTDATE," +
                    "A.ENTRYDATE," +
                    "A.NEEDEDDATE," +
                    "A.EXPECTEDCOMPLETEDATE," +
                    "A.COMPLETIONDATE," +
                    "A.REFERENCENUMBER, " +
                    "A.REMARK," +
                    "A.CUSTOMEROWNED," +
                    "A.BILLTOCUSTOMERRELATED," +
                    "A.DELIVERFROM," +
                    "A.ALLOWPHASEDELIVERY," +
                    "A.LABELSPRINTED," +
                    "A.EMBLEMPICKLISTPRINTED," +
                    "A.PICKLISTPRINTED," +
                    "A.CUSTOMER_LINK_ID," +
                    "A.SYSTEMUSER_ID," +
                    "A.TIMESTAMP, " +
                    "S.CODE," +
                    PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") +
                    " AS STATUSDESC , " +
                    "" + (fromsalesnote ? "0, " : "B.SEQUENCENUMBER, ") +
                    "R.ROUTENUMBER," +
                    "R.DESCRIPTION, " +
                    "A.ORDERED, " +
                    "A.ORIGIN, " +
                    "A.PICKDATE, " +
                    "A.PICKUSER_ID, ";
                    cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, ";
                    if(fromsalesnote)
                    {
                        cols = " null, null, null, ";
                    }
                    sqlStatement+=cols;

                    sqlStatement += " R.drivingday_id, " +
                    PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") +
                    ", " +
                    "customer.name," +
                    "A.INVOICEHEADER_ID ," +
                    "invoiceheader.invoicenumber, " +
                    "A.distributionpoint_link_id, dpoint.description, dpoint.distributionpointnumber,  " +
                    " p.department_id, dept.departmentnumber, dept.description, " +
                    " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, " +
                    (justSalesOrCreditNotes
                                            ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, "
                                            : "0 as creditnn, ") +
                    " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, " +
                    " A.REASONCODE_ID, RC.CODE, " +
                    getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + "") +

                    ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, " +
                    " A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , " +
                    "(SELECT W.WORKORDERNUMBER FROM WORKORDER"
                    + " W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)" +
                    ", A.STOPNUMBER " +
                    ", A.SALESEMPLOYEE1_ID " +
                    ", (SELECT TO_CHAR(E.EMPLOYEENUMBER) || \'*\' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 " +
                    ", A.SALESEMPLOYEE2_ID " +
                    ", (SELECT TO_CHAR(E.EMPLOYEENUMBER) || \'*\' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 " +
                    ", A.LASTPRINTED_DATE" +
                    ", A.LASTPRINTEDSYSTEMUSER_ID " +
                    ", A.AVAILABILITY" +
                    ", A.DRIVERSALES ";

                     cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
                    if(fromsalesnote)
                    {
                        cols = ", null, null ";
                    }
                    sqlStatement+=cols;
                    sqlStatement+= ", A.FIXEDSTOCKROOM, A.EXPRESSORDER "
                    + ", S.STATUSTYPE, S.FACTORYDESCRIPTION "
       				+ ", A.AVAILABILITYTIMESTAMP, RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID"
    				+ ", " +
    				" (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE " +
    				" || ';' || P.CODE\n" +
    				"          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n" +
    				"         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n" +
    				"           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) "

    				+ ", A.REPLACEMENT, A.ORDERPRIORITY_ID" +
    						", A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION ";

			if (sc != null && sc.getConditionForField("fromsalesnote") != null) {
				sqlStatement += ", (SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) " +
						" * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED))  " +
						"  FROM WORKORDERLINE WOL " +
						" WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ";
				if(settingEmblemsOnSalesNote == 1)
				{
					// if setting EMBLEMSONSALESNOTE is number 1 then add in sub select the amount of
					//  emblems which use products
					sqlStatement += ", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n" +
				                    "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
				                    "          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n" +
				                    "          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n" +
				                    "          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n" +
				                    "          AND WOLE.PRODUCT_ID IS NOT NULL\n" +
				                    "          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ";

				}

				sqlStatement+= ", CR.CODE, CR.DECIMALS " +
				  ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor " +
				  ", " +
				  getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + language.getID()) +
				  " " ;
				if(hasSalesForce)
				{
					sqlStatement += ", A.OPPORTUNITY ";
				}

				fromsalesnote = true;
				sc.removeCondition(sc.getConditionForField("fromsalesnote"));
			}

			sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID "
                    + (hasTrade() ? ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor "
                    + "where debtor.customer_id=a.debtor_id),\n"
                    + "   A.CONTACTPERSON_ID,\n"
                    + "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id),"
                    + "A.COMMUNICATIONMETHOD_ID, "
                    + "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), "
                    + getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID",
                            "COMMUNICATIONMETHOD",
                            language.getID() + "") + " "
                    + ",A.SHIPMENTTYPE_ID, " +
                    		"(SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), "
                    + getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID",
                            "SHIPMENTTYPE",
                            language.getID() + "")  + " "
                    + ", A.DELIVERYTERM_ID, " +
                    		"(SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), "
                    + getCFsDescriptionSubSelect("A.DELIVERYTERM_ID",
                            "DELIVERYTERM",
                            language.getID() + "") + " "
                    + ", A.THEORETICALWEIGHT, A.TRANSPORTCOSTS" : "");

			sqlStatement += ", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ";

			if (hasTrade() && fromsalesnote) {
				sqlStatement += ", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
						"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), "
						+ "(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
						"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ";
			}

			if(fromsalesnote && sc.getVisibleColumns() != null  && sc.getVisibleColumns().contains(58) ){
			  sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
			  " picklistnumber " +
					  	  "  FROM " +
					  	  "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
					  	  + "  FROM PICKLIST           PL, "
					  	  + "       PICKLISTLINE       PLL, "
					  	  + "       PICKLISTLINEORIGIN PLO, "
					  	  + "       WORKORDERLINE      WOL, "
					  	  + "       WORKORDER          B, "
					  	  + "       STATUS S "
					  	  + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
					  	  + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
					  	  + "   AND UPPER(PLO.BASELINETABLE) = \'WORKORDERLINE\'"
					  	  + "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = \'PL\' AND S.CODE <> \'40\' AND S.CODE <> \'60\'"
					  	  + "   AND PLO.BASELINETYPE = B.ORIGIN "
					  	  + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
					  	  + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
					  	  + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
					  	  + ") x "
					  	  + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
					  	  + " group by A.WORKORDER_ID) ";


			}else{
			  sqlStatement+= " ,null ";
			}

			if(fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(61)){
			  sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
			  " picklistnumber " +
					  	  "  FROM " +
					  	  "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
					  	  + "  FROM PICKLIST           PL, "
					  	  + "       PICKLISTLINE       PLL, "
					  	  + "       PICKLISTLINEORIGIN PLO, "
					  	  + "       WORKORDERLINE      WOL, "
					  	  + "       WORKORDER          B, "
					  	  + "       STATUS S "
					  	  + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
					  	  + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
					  	  + "   AND UPPER(PLO.BASELINETABLE) = \'WORKORDERLINE\'"
					  	  + "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = \'PL\' AND S.CODE = \'60\'"
					  	  + "   AND PLO.BASELINETYPE = B.ORIGIN "
					  	  + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
					  	  + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
					  	  + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
					  	  + ") x "
					  	  + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
					  	  + " group by A.WORKORDER_ID) ";
			}else{
			  sqlStatement+= " ,null ";
			}

                      sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";
                    // from
                    sqlStatement += " FROM WORKORDER A "
                                    // route
                                    + "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";

                	// work order reference number
                	sqlStatement += "    left outer join WOREFERENCENUMBER WORN "
							+ "on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";

					// customer
					if (fromsalesnote) {
						sqlStatement += "    left outer join (customer"
								+ " join CURRENCY CR on CR.CURRENCY_ID"
								+ " = customer.CURRENCY_ID )on A."
								+ "customer_link_id = customer."
								+ "customer_id ";
					} else {
						sqlStatement += "    left outer join customer"
								+ " on A.customer_link_id"
								+ " = customer.customer_id ";
					}

					// orderpriority
					if (fromsalesnote || filterOnPriorityCode) {
						sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON "
								+ "a.orderpriority_id = opr.orderpriority_id ";
					}

					// invoiceheader
					sqlStatement += "    left outer join invoiceheader"
											+ " on A.invoiceheader_id"
											+ " = invoiceheader.invoiceheader_id ";

					// wearer
					if (!fromsalesnote) {
						sqlStatement += "    left outer join weareremployment_link " +
										"B on A.weareremployment_link_id = B."
							+ "WEAREREMPLOYMENT_LINK_ID " +
										"    left outer join  "
										+ "          ( weareremployment BB left outer join wearer C  "
										+ "                           on BB.wearer_id = C.wearer_id ) "
										+ "          on A.weareremployment_link_id = BB." +
												"WEAREREMPLOYMENT_ID ";
					}

				// distribution point
				sqlStatement += "    left outer join (  distributionpoint_link"
						+ " dpoint left outer join " + "              ( distributionpoint"
						+ " p left outer join department dept  "
						+ "                   on dept.department_id"
						+ " = p.department_id ) "
						+ "                  on dpoint.distributionpoint_id"
						+ " = p.distributionpoint_id ) "
						+ "    on A.distributionpoint_link_id"
						+ " = dpoint.distributionpoint_link_id"
						+ " ";

            if (forPickListNumber) {
				sqlStatement+= ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
			}

			// status, reason code
			sqlStatement += ", STATUS S, REASONCODE RC "
							+ "WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

			if (sc != null && sc.getConditionForField("BUOrInvoiceBU") != null) {
				BUOrInvoiceBU = true;
				sqlStatement += " and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
				sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));
			}

			if (sc != null && sc.getConditionForField("all_notes") != null) {
				sqlStatement += " and (A.ORIGIN = " + String.valueOf(6)
						+ " OR A.ORIGIN = " + String.valueOf(7)
						+ " ) ";
				sc.removeCondition(sc.getConditionForField("all_notes"));
			}

			boolean existStatusCond = false;
			String statusCode = "";

			if (sc != null && sc.getConditionForField("status_new") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
				sc.removeCondition(sc.getConditionForField("status_new"));
				if (co != null && ((String) co.value).equals("Y")) {
					statusCode += "  S.CODE = \'"
							+ "10" + "\' ";
					existStatusCond = true;
				}
			}

			if (sc != null && sc.getConditionForField("status_inprogress") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
				sc.removeCondition(sc.getConditionForField("status_inprogress"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " S.CODE = \'"
							+ "15" + "\' "
							+ "OR S.CODE = \'"
							+ "20" + "\' " + "OR S."
							+ "CODE = \'"
							+ "25" + "\'";
				}
			}

			Date completedDate = null;
			if (sc != null && sc.getConditionForField("status_completed") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
				sc.removeCondition(sc.getConditionForField("status_completed"));
				if (co != null && ((String) co.value).equals("Y")) {
					co = sc.getConditionForField("completeddate");
					if (co != null) {
						completedDate = (Date) co.value;
						sc.removeCondition(co);
					}
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " (S.CODE = \'"
							+ "30" + "\'"
							+ (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")";
				}
			}

			if (sc != null && sc.getConditionForField("status_cancelled") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
				sc.removeCondition(sc.getConditionForField("status_cancelled"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " S.CODE = \'"
							+ "40" + "\'";
				}
			}

			if (sc != null && sc.getConditionForField("status_waitingforapproval") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitingforapproval");
				sc.removeCondition(sc.getConditionForField("status_waitingforapproval"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " S.CODE = \'"
							+ "05" + "\'";
				}
			}

			if (sc != null && sc.getConditionForField("status_waitForApprove") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
				sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += "  S.CODE = \'"
							+ "05" + "\' ";
				}
			}

			if (existStatusCond) {
				sqlStatement += " and (  " + statusCode + "  ) ";

			}

			SelectionCriteria.ConditionObject co = null;

			if (sc != null && sc.getConditionForField("salEmp1.number") != null) {
				co = sc.getConditionForField("salEmp1.number");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE1_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
																getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.relOperator, co.value.toString())
																+ " ) ";
					sc.removeCondition(sc.getConditionForField("salEmp1.number"));
				}
			}

			if (sc != null && sc.getConditionForField("salEmp1.name") != null) {
				co = sc.getConditionForField("salEmp1.name");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE1_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
																getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.relOperator, "\'" + co.value.toString().toUpperCase().replace("'", "''") + "\' )");
					sc.removeCondition(sc.getConditionForField("salEmp1.name"));
				}
			}

			if (sc != null && sc.getConditionForField("salEmp2.number") != null) {
				co = sc.getConditionForField("salEmp2.number");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE2_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
																getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.relOperator, co.value.toString())
																+ " ) ";
					sc.removeCondition(sc.getConditionForField("salEmp2.number"));
				}
			}

			if (sc != null && sc.getConditionForField("salEmp2.name") != null) {
				co = sc.getConditionForField("salEmp2.name");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE2_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE  E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
							  													getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.relOperator, "\'" + co.value.toString().toUpperCase().replace("'", "''") + "\' )");
					sc.removeCondition(sc.getConditionForField("salEmp2.name"));
				}
			}
			Object webSearchProduct = null;
			if (sc != null && sc.getConditionForField("webSearchProduct") != null) {
				co = sc.getConditionForField("webSearchProduct");
				if (co != null) {
					webSearchProduct = co.value;
					sqlStatement += "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n"
					              + "          FROM WORKORDERLINE WOL\n"
					              + "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n"
					              + "          AND WOL.PRODUCT_LINK_ID = ?)";
					sc.removeCondition(sc.getConditionForField("webSearchProduct"));
				}
			}

		    // retrieve data for
		    setRetrieveDataOption((byte) 0);
			if (sc != null) {
			    co = sc.getConditionForField("retrieveDataOption");
			    if (co != null) {
			        setRetrieveDataOption((Byte)co.value);
			        sc.removeCondition(co);
			    }
			}

			// skip retrieve data for
			boolean skipRetrieveDataOption = false;
			if (sc != null) {
			    co = sc.getConditionForField("skipRetrieveDataOption");
			    if (co != null) {
			        skipRetrieveDataOption = (Boolean)co.value;
			        sc.removeCondition(co);
			    }
			}

			if (!skipRetrieveDataOption) {
				sqlStatement += (getRetrieveDataOption() != 0
								&& getRetrieveDataOption() != 2 ? " AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, "
								+ "stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) "
								+ " AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id "
								+ "FROM stockroom WHERE stockroom.managedbybu_id = ?)"
								: " AND A.businessunit_id = ? ");
			}

			int notesInvoiceStatus = -1;
			if (sc != null) {
			    co = sc.getConditionForField("notesInvoiceStatus");
			    if (co != null) {
			        notesInvoiceStatus = (Integer) co.value;
			        sc.removeCondition(co);
			    }
			}

			if(forPickListNumber){
				sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID "
				  	  + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
				  	  + "   AND UPPER(PLO.BASELINETABLE) = \'WORKORDERLINE\' "
				  	  + "   AND PLO.BASELINETYPE = A.ORIGIN "
				  	  + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
				  	  + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
			}

			// Make the selection
			String sqlWhere = getSQLWhere(sc);
			// get possible where clause
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, language.getID());
			stmt.setLong(i++, language.getID());
			if (BUOrInvoiceBU) {
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			}
			if (completedDate != null) {
				stmt.setDate(i++, completedDate);
			}
			if (webSearchProduct != null) {
				stmt.setObject(i++, webSearchProduct);
			}
			if (!skipRetrieveDataOption) {
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				if (getRetrieveDataOption() == 1) {
					stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				}
			}
			if (sqlWhere != null) {
				doBindVariables(i++, stmt, sc);
			}

			DTOCodeDesc reasonC;

			rs = stmt.executeQuery();
			al = new ArrayList<DTOWorkOrderSalesNotesTable>(rs.getFetchSize());
			// central stock
	    	if(wearerID > 0 && hasCentralStock()){
	    		// retrieve all workorders belonging to a wearer
	    		String sqlStatementCentral = "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID,"
	    					+ " S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE "
	    					+ " FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE "
	    					+ " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
	    					+ " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
	    					+ " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
	    					+ " AND P.PLANT_ID = BU.PLANT_ID "
	    					+ " AND WE.WEARER_ID = ?";

	    		stmtCentral = con.prepareStatement(sqlStatementCentral);
		        stmtCentral.setLong(1, wearerID);

		        rsCentral = stmtCentral.executeQuery();
		        alCentral = new ArrayList<DTOWorkOrderSalesNotesTable>();
		        while (rsCentral.next()) {
		        	int j = 1;
		        	DTOWorkOrderSalesNotesTable wo = new DTOWorkOrderSalesNotesTable(rsCentral.getLong(j++));

		        	j++; // stockroom_id
		        	wo.setProcessingStockRoomCode(rsCentral.getString(j++));
		        	wo.setProcessingStockRoomName(rsCentral.getString(j++));
		        	alCentral.add(wo);
		        }
		        rsCentral.close();
		        stmtCentral.close();
	    	}

	        while (rs.next()) {
				long id = rs.getLong(1);

				DTOWorkOrderSalesNotesTable workorder = new DTOWorkOrderSalesNotesTable(id);
				workorder.setWorkOrderNumber(rs.getLong(2));

				long id5 = rs.getLong(5);
				if(!rs.wasNull()){
					workorder.setBusinessUnitID(id5);
				}

				long id6 = rs.getLong(6);
				if(!rs.wasNull()){
					workorder.setRouteID(id6);
				}

				workorder.setRequestDate(rs.getDate(7));
				workorder.setEntryDate(rs.getDate(8));
				workorder.setNeededDate(rs.getDate(9));
				workorder.setExpectedCompleteDate(rs.getDate(10));
				workorder.setCompletionDate(rs.getDate(11));
				workorder.setReferenceNumber(rs.getString(12));
				workorder.setRemark(rs.getString(13));
				workorder.setDeliverFrom(rs.getLong(16));
                workorder.setPickListPrinted(rs.getString(20).equals("Y"));
                long id21 = rs.getLong(21);
				if(!rs.wasNull()){
				    workorder.setCustomerName(rs.getString(38));
                    workorder.setCustomerID(id21);
                }
				workorder.setSystemUserID(rs.getLong(22));
				workorder.setTimestamp(rs.getTimestamp(23));
				workorder.setStatusCode(rs.getString(24));
				if(workorder.getRouteID() > 0){
					workorder.setRouteNumber(rs.getInt(27));
					long d = rs.getLong(36);
					DTOCodeDesc dto = new DTOCodeDesc(d);
					dto.setDescription(rs.getString(37));
					workorder.setDTODrivingDay(dto);
				}
				workorder.setOrigin(rs.getInt(30));
				rs.getLong(39);
				if(!rs.wasNull()){
				    workorder.setInvoiceHeaderNumber(rs.getLong(40));
				}
				long id41 = rs.getLong(41);
				if(!rs.wasNull()){
					DTOCodeDesc2 dto = new DTOCodeDesc2(id41);
					dto.setDescription(rs.getString(42));
					dto.setCode(String.valueOf(rs.getLong(43)));
					workorder.setDTODistributionPoint(dto);
					// department
					long id44 = rs.getLong(44);
					if(!rs.wasNull()){
						dto = new DTOCodeDesc2(id44);
						dto.setCode(String.valueOf(rs.getLong(45)));
						dto.setDescription(rs.getString(46));
						workorder.setDTODepartment(dto);
					}
				}
				else
					workorder.setDTODistributionPoint(null);
				workorder.setDirectInvoice(rs.getString(47).equals("Y"));
			    rs.getLong(48);
			    if(justSalesOrCreditNotes && !rs.wasNull()){
			      workorder.setCreditWorkOrderNumber(rs.getLong(49));
			    }
		        long invoiceBusinessUnit = rs.getLong(50);
		        if(!rs.wasNull()){
		            workorder.setInvoiceBusinessUnitID(invoiceBusinessUnit);
		        }
		        if(workorder.getCustomerName() != null) workorder.setCustomerNumber(rs.getLong(51));
				reasonC = new DTOCodeDesc(rs.getLong(52));
				reasonC.setCode(rs.getString(53));
				reasonC.addDescription(new DescriptionObject('X',
				language, rs.getString(54)));
				workorder.setDTOReasonCode(reasonC);

				workorder
						.setWorkOrderPicked("Y".equals(rs.getString(57)));

				rs.getLong(58);
				if(!rs.wasNull()){
				    workorder.setMountingOrderNumber(rs.getLong(60));
				}
				workorder.setMountingOrderSales("Y".equals(rs.getString(59)));

				rs.getLong(62);
				if(!rs.wasNull()){
					String salEmployee = rs.getString(63);
					pos1 = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos1), 0);
					String salName = salEmployee.substring(pos1 + 1);
					workorder.setSalesEmployee1Name(salName);
					workorder.setSalesEmployee1Number(salNumber);
				}

				rs.getLong(64);
				if(!rs.wasNull()){
					String salEmployee = rs.getString(65);
					pos1 = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos1), 0);
					String salName = salEmployee.substring(pos1 + 1);
					workorder.setSalesEmployee2Name(salName);
					workorder.setSalesEmployee2Number(salNumber);
				}

				workorder.setAvailability(rs.getInt(68));
				workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(69)));



				if(alCentral != null && alCentral.size() > 0){
					// try to find if we have a corresponding central workorder
		    		int index = alCentral.indexOf(workorder);
		    		if(index >= 0){
			    		DTOWorkOrderSalesNotesTable wo = alCentral.get(index);
		        		workorder.setProcessingStockRoomName(wo.getProcessingStockRoomName());
		        		workorder.setProcessingStockRoomCode(wo.getProcessingStockRoomCode());
			    		alCentral.remove(index);
		    		}
		    	}
				workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
				int idx = 78;
				rs.getLong(idx++);//PROCESSINGSTOCKROOM_ID
				if(!rs.wasNull()){
					// stockroom
					String stockroomDetails = rs.getString(idx++);
					// processingstockroom
					pos1 = stockroomDetails.indexOf(';');
					pos2 = stockroomDetails.indexOf(';', pos1+1);
					workorder.setProcessingStockRoomCode(stockroomDetails.substring(0, pos1));
					workorder.setProcessingStockRoomName(stockroomDetails.substring(pos1+1, pos2));

					// businessunit
					pos3 = stockroomDetails.indexOf(';', pos2+1);
					workorder.setProcessingStockRoomManagedByBUID(
										Long.parseLong(stockroomDetails.substring(pos2+1, pos3)));
				}
				else{
					idx++;
				}

				// replacement
				idx++;

				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {
				    workorder.setDTOOrderPriority(null);
				}
				else {
    				DTOCodeDesc2 dtoPrio = new DTOCodeDesc2(opId);

    				workorder.setDTOOrderPriority(dtoPrio);
				}

				long woRefId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorder.setDTOWorkOrderReferenceNumber(null);
                }
                else {
                    DTOCodeDesc2 dtoWoRef = new DTOCodeDesc2(woRefId);

                    workorder.setDTOWorkOrderReferenceNumber(dtoWoRef);
                }
                if (workorder.getDTOWorkOrderReferenceNumber() != null) {
                    workorder.getDTOWorkOrderReferenceNumber().setCode(String.valueOf(rs.getLong(idx++)));
                    workorder.getDTOWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
                }else{
                    idx++;
                    idx++;
                }

				if(fromsalesnote){

					 double totalAmount = rs.getDouble(idx++);

                  double totalEmblemAmount = 0;
                    if (settingEmblemsOnSalesNote == 1) {
                            // if setting EMBLEMSONSALESNOTE is number 1, then add
                           // obtained results from the subselect
                         totalEmblemAmount = rs.getDouble(idx++);
                    }

                   // add emblem amount to the total net amount
					  double totalNetAmount = totalAmount + totalEmblemAmount;

					workorder.setTotalNetAmount(totalNetAmount);
					if(workorder.getCustomerName() != null){
					 workorder.setCustomerCurrencyCode(rs.getString(idx++));
					 workorder.setCustomerCurrencyDecimals(rs.getInt(idx++));
					}else{
					  idx++;
					  idx++;
					}
					if (workorder.getDTOOrderPriority() != null) {
					workorder.getDTOOrderPriority().setCode(rs.getString(idx++));
					workorder.getDTOOrderPriority().setNumber(rs.getShort(idx++));
					workorder.getDTOOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
					workorder.getDTOOrderPriority().setMyString(rs.getString(idx++));
					workorder.getDTOOrderPriority().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
					}else{
						idx++;
						idx++;
						idx++;
						idx++;
						idx++;
					}

					if(hasSalesForce){
					  workorder.setOpportunity(rs.getString(idx++));
					}

				}else{
				  idx++;
				  idx++;
				  idx++;
				  idx++;
				  idx++;
				  idx++;
				  idx++;
				  idx++;
				}
				workorder.setOffer("Y".equals(rs.getString(idx++)));
				workorder.setBlocked("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				boolean hasDebtor = false;
    			if (!rs.wasNull())
			       hasDebtor = true;

			    if (hasTrade()) {
				  if (hasDebtor) {
				    String debtorDetails = rs.getString(idx++);
				    if (!rs.wasNull()) {
				      pos1 = debtorDetails.indexOf('*');
				      workorder.setDebtorName(debtorDetails.substring(0, pos1));
				      long debtorNumber = ABSUtil.toLong(debtorDetails.substring(pos1+1), 0);
				      workorder.setDebtorNumber(debtorNumber);
				    }
				  } else {
				    idx++;
				  }

				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    String ccDetails = rs.getString(idx++);
				    pos1 = ccDetails.indexOf('*');
				    int ccNumber = ABSUtil.toInt(ccDetails.substring(pos1+1), 0);
				    workorder.setContactPersonNumber(ccNumber);
				    workorder.setContactPersonName(ccDetails.substring(0,pos1));
				  } else {
				    idx++;
				  }

				  // Communication method
				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    DTOCodeDesc commMethod = new DTOCodeDesc(id, rs.getString(idx++));
				    DescriptionObject descObj = new DescriptionObject();
				    descObj.setLanguage(getSession().getCurrentLanguage());
				    descObj.setDescription(rs.getString(idx++));
				    commMethod.addDescription(descObj);
				    workorder.setDTOCommunicationMethod(commMethod);
				  } else {
				    idx++;
				    idx++;
				  }

				  // Delivery conditions
				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    DTOCodeDesc shipmentType = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(), rs.getString(idx++));
				    workorder.setDTOShipmentType(shipmentType);
				  } else {
				    idx++;
				    idx++;
				  }

				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    DTOCodeDesc deliveryT = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(), rs.getString(idx++));
				    workorder.setDTODeliveryTerms(deliveryT);
				  } else {
				    idx++;
				    idx++;
				  }
				  rs.getDouble(idx++); // theoretical weight
				  rs.getDouble(idx++); // transport costs
				}
				idx++; // skip blockedfor invoicing
				idx++; // skip partialinvoicing
				idx++; // skip external remark
				idx++; // skip discount
				id = rs.getLong(idx++);
                 if(hasTrade() && fromsalesnote){
					boolean noInvoices = rs.getInt(idx++) > 0;
					boolean invoices = rs.getInt(idx++) > 0;

					int invoiceStatus = -1;
					if (!invoices) {
						invoiceStatus = 0;
					} else if (noInvoices && invoices) {
						invoiceStatus = 1;
					} else if (invoices) {
						if (workorder.getStatusCode().equals("30")) {
							invoiceStatus = 2;
						} else {
							invoiceStatus = 1;
						}
					} else {
						invoiceStatus = 0;
					}

					workorder.setInvoiceStatus(invoiceStatus);

					if (notesInvoiceStatus != -1 && notesInvoiceStatus != invoiceStatus) {
						continue;
					}

								workorder.setActivePickListNumbers(rs.getString(idx++));
								workorder.setHistoryPickListNumbers(rs.getString(idx++));
								workorder.setCreationUserID(rs.getLong(idx++));
								workorder.setCreationTimestamp(rs.getTimestamp(idx++));
					al.add(workorder);
					}else{
							workorder.setActivePickListNumbers(rs.getString(idx++));
							workorder.setHistoryPickListNumbers(rs.getString(idx++));
							workorder.setCreationUserID(rs.getLong(idx++));
							workorder.setCreationTimestamp(rs.getTimestamp(idx++));
					  al.add(workorder);
					}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if(rsCentral != null)
					rsCentral.close();
				if(stmtCentral != null)
					stmtCentral.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
}
