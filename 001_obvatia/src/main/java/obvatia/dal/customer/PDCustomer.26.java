package obvatia.dal.customer;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Writes one line per customer row to the export file named by the plant's FINEXPORTDIRECTORY
	 * and FINEXPACCFILENAME settings. Fields are separated by the caller's TAB string, and
	 * failures are written to the "_Failed" log.
	 */
	public void exportOracleAccountReceivableCustomerInfo (Transaction trans, ABSResourceBundle res, 
			PlantProcess plantprocess, String TAB) throws ServerArchipelException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		File exportFile = null;
		BufferedWriter buf = null;
		String dbo = "";
		
		try {
			conn = trans.getConnection();
			
			// On server type 1 the stringlength and concatenate functions in the query are
			// qualified with "dbo.".
			if (ServerMgr.getInstance().getServerType() == 1) {
				dbo = "dbo.";
			}
	
			// create the ok and failed log files
			
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), 
					ABSUtil.getTimestampToString(plantprocess.getLastRun()), 
					"_Ok", 
					3);
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), 
					ABSUtil.getTimestampToString(plantprocess.getLastRun()), 
					"_Failed", 
					3);
		
			logOk.addMessageLine("");			
			
			String exportDirName = null;
			
			try {
				exportDirName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
			} catch (Exception ex) {			
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " "+ "FINEXPORTDIRECTORY");
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
				// Each early return still passes through the finally block, so the log files are
				// ended and any open writer is closed.
				return;
			}
			
			String exportFileName = null;
			
			try {
				exportFileName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPACCFILENAME");
			} catch (Exception ex) {			
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " "+ "FINEXPACCFILENAME");
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());	
				return;
			}
			
			File dir = new File(exportDirName);
			
			if (!dir.isDirectory()) {
				// The result of mkdirs is not checked. If the directory cannot be made, creating
				// the writer fails and is logged below.
				dir.mkdirs();
			}
			
			exportFile = new File(dir.getPath() + File.separatorChar + exportFileName);
					
			// Create file 
			try {
				// FileWriter replaces an existing file of the same name.
				buf = new BufferedWriter(new FileWriter(exportFile));
			} catch (Exception ex) {			
				logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file") + " " + exportFile.getPath());
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
				return;
			}

			// Three branches, each bound to the same plant. The first gives an 'S' row with the
			// visit address and the second a 'B' row with the invoice address. The third gives an
			// extra 'S' row for customers billed through a different debtor, using the debtor's
			// billing info and contact person. Rows are ordered by customer number.
			stmt = conn.prepareStatement("select distinct c.customernumber, c.name, \n" +
				"\t\t\t\t(case when "+dbo+"stringlength(def.code) < 2 then "+dbo+"concatenate('0', def.code) else def.code end), \n" +
				"\t\t\t\t'S', a.street, a.street2, '', '',  \n" +
				"\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"\t\t\t\t'', '', c.phoneno , '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber, m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end ), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n" +
				"        c.states_id \n" +
				"\tfrom  customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" +
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt,  \n" +
				"       marketsegment m \n" +
				"\twhere c.customer_id = ca.customer_id and \n" +
				"\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" +
				"\t\t\t\tc.customer_id = cbi.customer_id and \n" +
				"\t\t\t\tc.visitaddress_id = a.address_id and \n" +
				"\t\t\t\tc.country_id = country.country_id and \n" +
				"\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and "+
				"\t\t\t\tb.plant_id = ? \n" +
				"union all \n" +
				"select distinct c.customernumber, c.name, \n" +
				"\t\t\t\t(case when "+dbo+"stringlength(def.code) < 2 then "+dbo+"concatenate('0', def.code) else def.code end), \n" +
				"\t\t\t\t'B', a.street, a.street2, '', '',  \n" +
				"\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"\t\t\t\t'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n" +
				"        c.states_id \n" +
				"\tfrom customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" +
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"\twhere c.customer_id = ca.customer_id and \n" +
				"\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" +
				"\t\t\t\tc.customer_id = cbi.customer_id and \n" +
				"\t\t\t\tc.invoiceaddress_id = a.address_id and \n" +
				"\t\t\t\tc.country_id = country.country_id and \n" +
				"\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and "+				
				"\t\t\t\tb.plant_id = ? \n" +
				"union all \n" +
				"select distinct c.customernumber, c.name, \n" +
				"\t\t\t\t(case when "+dbo+"stringlength(def.code) < 2 then "+dbo+"concatenate('0', def.code) else def.code end), \n" +
				"\t\t\t\t'S', a.street, a.street2, '', '',  \n" +
				"\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.debtor_id and cp.invoicecontactperson = 'Y'), \n" +
				"\t\t\t\t'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n" +
				"        c.states_id \n" +
				"\tfrom customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" +
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"\twhere c.customer_id = ca.customer_id and \n" +
				"\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" +
				"\t\t\t\tc.customer_id != c.debtor_id and \n" +
				"\t\t\t\tc.debtor_id = cbi.customer_id and \n" +
				"\t\t\t\tc.visitaddress_id = a.address_id and \n" +
				"\t\t\t\tc.country_id = country.country_id and \n" +
				"\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and "+				
				"\t\t\t\tb.plant_id = ? \n" +
				"\torder by 1");
			
			// One placeholder per union branch, all bound to the same plant id.
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setLong(2, plantprocess.getPlant().getID());
			stmt.setLong(3, plantprocess.getPlant().getID());
			
			rs = stmt.executeQuery();
			// The column count comes from the result metadata, so adding a select column adds a
			// field to every exported line.
			int countColumns = rs.getMetaData().getColumnCount();
			while (rs.next()) {

				StringBuilder line = new StringBuilder("");
				
				// Every column except the last is written as is. The last column (states_id) is
				// never written; a tax percentage or "0" goes in its place, so states_id must stay
				// the final select column.
				for (int i = 1; i < countColumns; i++) {
					Object o = rs.getObject (i);
					// Null columns still get a separator and an empty value, so every field keeps
					// its position in the line.
					if (!rs.wasNull()) 						
						ABSUtil.concatenateStringsToStringBuilder(line, new String[] {	((i == 1) ? "" : TAB), o.toString() });
					else 
						ABSUtil.concatenateStringsToStringBuilder(line, new String[] { ((i == 1) ? "" : TAB), "" });
				}
				
				// the last column (states_id) decides whether a tax percentage is exported
				rs.getLong(countColumns);
				
				if (rs.wasNull()) {
					ABSUtil.concatenateStringsToStringBuilder(line, new String[] { ((countColumns == 1) ? "" : TAB), "0" });
				} else {
					// Column 1 is the customer number. It is read as a long because
					// getPercentageForExport looks the rates up by customer number.
					long custNr = rs.getLong(1);
					double perc = getPercentageForExport(trans, custNr);
					ABSUtil.concatenateStringsToStringBuilder(line, new String[] { ((countColumns == 1) ? "" : TAB), String.valueOf(perc) });
				}

				buf.write(line.toString());
				buf.newLine();
			}
			
			buf.flush();
			
		} catch (ServerArchipelException se){
			ExceptionHandlerServer.handle(se, " ", null, Locale.getDefault());
		} catch (IOException io){			
			ExceptionHandlerServer.handle(io, " ", null, Locale.getDefault());
		} catch (SQLException se){
			ExceptionHandlerServer.handle(se, " ", null, Locale.getDefault());
		} finally {
			try {
				if (buf != null) buf.close();
				DbUtils.close(rs, stmt);
				if (logFailed != null) logFailed.end();  
				if (logOk != null) logOk.end();  
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}
		}
			
		return;
	}

	/**
	 * Returns the sum of the state, city and county tax rates for a customer. A component is added
	 * only when the customer has that authority set. For example, state old 4.0 with new 4.5 still
	 * pending, plus city new 1.0, gives 5.0. If the join gives several rows, all of them are added
	 * together.
	 */
	private double getPercentageForExport(Transaction trans, long custNr) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The sum is kept as a float, so the returned double has only float precision.
		float perc = 0;
		
		try {
			
			// The connection belongs to the transaction and is not closed here; only the statement
			// and result set are.
			Connection con = trans.getConnection();				
			String sqlStatement = "\tselect c.states_id, s.startdatetaxrate, s.oldtaxrate, s.newtaxrate,  c.citytaxauthority_id, t.startdatetaxrate, t.oldtaxrate, t.newtaxrate,  c.countytaxauthority_id, t1.startdatetaxrate, t1.oldtaxrate, t1.newtaxrate   FROM customer c  left outer join statestaxrate s on c.states_id = s.states_id and s.taxtype = 1      left outer join (citycounty cc             left join citycountytaxrate t                on  cc.citycounty_id = t.citycounty_id and  t.taxtype = 1 )               on  c.citytaxauthority_id = cc.citycounty_id and cc.type = 1     left outer join (citycounty cc1                 left join citycountytaxrate t1                  on  cc1.citycounty_id = t1.citycounty_id and  t1.taxtype = 1 )                on  c.countytaxauthority_id = cc1.citycounty_id and cc1.type = 2  where c.customernumber = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custNr);

			rs = stmt.executeQuery();
			Date today = new Date(System.currentTimeMillis()); 
			
			while (rs.next()) {
		
				// state, city and county rates: the old rate applies before the start date, the new one after
				rs.getLong(1);
				
				if (!rs.wasNull()) {
					
					if (ABSUtil.compareSQLDates(rs.getDate(2), today) > 0) {
	    				perc = (float)(perc + rs.getDouble(3));
	    			} else {
	    				perc = (float)(perc + rs.getDouble(4));		    			
	    			}
				}
				
    			rs.getLong(5);
				
				if (!rs.wasNull()) {
					
    				if (ABSUtil.compareSQLDates(rs.getDate(6), today) > 0) {
	    				perc = (float)(perc + rs.getDouble(7));
	    			} else {
	    				perc = (float)(perc + rs.getDouble(8));
	    			}
				}     			
				    			
	    			
    			rs.getLong(9);
				
				if (!rs.wasNull()) {
					
    				if (ABSUtil.compareSQLDates(rs.getDate(10), today) > 0) {
	    				perc = (float)(perc + rs.getDouble(11));
	    			} else {
	    				perc = (float)(perc + rs.getDouble(12));
	    			}
				}     			
				    			
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return perc;
		
	}

	/**
	 * Passes null for the last argument of the longer overload.
	 */
	public boolean importPaymentConditionsFromFromAxapta(Transaction trans, ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res) throws ServerArchipelException {
		return importPaymentConditionsFromFromAxapta(trans, updateInfo, logFailed, res, null);
	}

}
