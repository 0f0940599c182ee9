/*
 * Fixes the behaviour of ABSUtil's ISO week arithmetic and rounding and of ABSCripto's password
 * round trip. It also turns a SelectionCriteria into a WHERE clause and runs it with bound values
 * on an in-memory H2 database in Oracle mode.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.dal.plant.PDFormLayout;

/** The rules of the foundation that every job rests on: ISO weeks, rounding, passwords, selection criteria as SQL. */
class FoundationRulesTest {

	@Test
	void weeksAreIsoWeeksAcrossTheTurnOfTheYear() {
		// 2026 begins on a Thursday: it has 53 weeks, and 1 January 2027 is still in its week 53
		assertEquals(53, ABSUtil.getWeeksInYear(2026));
		assertEquals(52, ABSUtil.getWeeksInYear(2025));
		assertEquals(53, ABSUtil.getWeekNumber(Date.valueOf("2027-01-01")));
		assertEquals(2026, ABSUtil.getYearNumberOfWeek(Date.valueOf("2027-01-01")));
		// Monday 29 December 2025 starts the week that holds 1 January 2026, so it is week 1 of
		// 2026.
		assertEquals(1, ABSUtil.getWeekNumber(Date.valueOf("2025-12-29")));
		// Day 7 of week 53 is Sunday 3 January 2027, so days run from 1 for Monday to 7 for
		// Sunday.
		assertEquals(Date.valueOf("2027-01-03"), ABSUtil.getDateFromYearWeekDay(2026, 53, 7));
		// 13 December 2026 is a Sunday, which gives 7.
		assertEquals(7, ABSUtil.getABSDayOfWeek(Date.valueOf("2026-12-13")));
		assertTrue(ABSUtil.areWeeksConsecutive(2026, 53, 2027, 1));
		// 2025 has no week 53, so it cannot be followed by week 1 of 2026.
		assertFalse(ABSUtil.areWeeksConsecutive(2025, 53, 2026, 1));
		// Sunday 3 and Monday 4 January 2027 are one day apart but fall in consecutive weeks, so
		// the count is 1.
		assertEquals(1, ABSUtil.getNoWeeksInBetween(Date.valueOf("2027-01-03"), Date.valueOf("2027-01-04")));
		// A timestamp one hour past midnight still compares equal, so the time of day is ignored;
		// a null first date counts as earlier.
		assertEquals(0, ABSUtil.compareSQLDates(new java.sql.Timestamp(Date.valueOf("2026-12-14").getTime() + 3600000L), Date.valueOf("2026-12-14")));
		assertEquals(-1, ABSUtil.compareSQLDates(null, Date.valueOf("2026-12-14")));
	}

	@Test
	void amountsAreRoundedHalfUpAndQuantitiesUp() {
		// The double 2.675 is stored just below 2.675, yet it rounds to 2.68, and -2.675 rounds to
		// -2.68, so halves go away from zero.
		assertEquals(2.68, ABSUtil.round(2.675, 2));
		assertEquals(-2.68, ABSUtil.round(-2.675, 2));
		// 1.03 becomes 1.05, the nearest multiple of 0.05 above it.
		assertEquals(1.05, ABSUtil.round5(1.03));
		assertEquals(3, ABSUtil.roundUp(2.1));
		// 0.7 * 3 / 1.05 is exactly 2 only on paper; the expected 2 shows that roundUp does not
		// turn the double's rounding error into 3.
		assertEquals(2, ABSUtil.roundUp(0.7 * 3 / 1.05));
	}

	@Test
	void passwordsAreStoredEncryptedAndReadBack() {
		String stored = ABSCripto.encryptPassword("absadm");
		assertNotEquals("absadm", stored);
		// The same text always encrypts to the same stored value, so two stored strings can be
		// compared directly.
		assertEquals(stored, ABSCripto.encryptPassword("absadm"));
		assertEquals("absadm", ABSCripto.decryptPassword(stored));
	}

	@Test
	void criteriaBecomeAWhereClauseWithTheirValuesBound() throws Exception {
		PDFormLayout pd = new PDFormLayout();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("code", 11, "inv", 9);
		sc.addCondition("defaultlayout", 14, null, 9);
		sc.addCondition("formlayout_id", 2, Long.valueOf(3), 9);
		// As the expected clause shows, operator 11 gives UPPER(...) LIKE ?, operator 14 gives IS
		// NOT NULL with no bound value, and operator 2 gives <> ?, all joined by AND.
		assertEquals("(UPPER(code) LIKE ? AND defaultlayout IS NOT NULL AND formlayout_id <> ?)", pd.getSQLWhere(sc));
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:criteria;MODE=Oracle", "sa", "");
				Statement st = con.createStatement()) {
			st.execute("create table FORMLAYOUT (FORMLAYOUT_ID number(19), CODE varchar2(20), DEFAULTLAYOUT varchar2(1))");
			st.execute("insert into FORMLAYOUT values (1, 'Invoice', 'Y'), (2, 'INVOICE2', null), (3, 'invoice3', 'N'), (4, 'Delivery', 'Y')");
			try (PreparedStatement ps = con.prepareStatement("select FORMLAYOUT_ID from FORMLAYOUT where " + pd.getSQLWhere(sc))) {
				pd.doBindVariables(ps, sc);
				List<Long> ids = new ArrayList<Long>();
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						ids.add(rs.getLong(1));
				}
				// Only row 1 is left: 'Delivery' fails the LIKE, row 2 has a null DEFAULTLAYOUT
				// and row 3 has the excluded ID 3.
				assertEquals(List.of(1L), ids);
			}
		}
		// Empty criteria give null, not an empty string, so callers must check the result before
		// appending a WHERE.
		assertEquals(null, pd.getSQLWhere(new SelectionCriteria()));
	}
}
