/*
 * Runs the program's jobs end to end against the database and a local OddsSite server, which is
 * started once for the class and publishes its port as site.url. Every table is emptied before
 * each test. A test then rewrites the shared data file, calls OddsPortal.main or Mysql, and
 * compares query rows flattened to strings. The server rereads the data file on each request, so
 * tests change what it serves without restarting it.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import mysql.Mysql;
import object.CurrentParsing;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the program against the database and the stand-in for the odds site in stubs/.
 */
class JobsTest {

	/**
	 * Orders by gameDate, so the expected lists below are in kick-off order, and prints each date
	 * to the minute.
	 */
	private static final String RESULTS = "SELECT h.name, a.name, DATE_FORMAT(gameDate, '%Y-%m-%d %H:%i'), homeScore, awayScore,"
			+ " overtime, odds1, oddsX, odds2, c.name, l.name, season FROM SoccerResults r JOIN Team h ON h.id = homeTeamId"
			+ " JOIN Team a ON a.id = awayTeamId JOIN Country c ON c.id = r.countryId JOIN League l ON l.id = r.leagueId"
			+ " ORDER BY gameDate";

	private static Process site;
	private static Path data;
	private final Mysql mysql = Mysql.getInstance();

	@BeforeAll
	static void startSite() throws Exception {
		// Page size 2 makes the five played 2018/2019 matches of the historic test span three
		// result pages.
		data = Files.createTempFile("matches", ".txt");
		site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/OddsSite.java", "0",
				data.toString(), "2").start();
		// Blocks until the server prints its first line, listening on PORT, and keeps only the
		// port.
		String port = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine().replace("listening on ", "");
		System.setProperty("site.url", "http://localhost:" + port + "/");
	}

	@AfterAll
	static void stopSite() {
		site.destroy();
	}

	@BeforeEach
	void emptyTables() throws SQLException {
		// Clearing parsing too means getCurrentParsing only sees the row that parseStateIsReadBack
		// inserts.
		for (String table : List.of("Sport", "Country", "League", "Team", "SoccerResults", "parsing")) {
			mysql.getDbConnection().createStatement().execute("DELETE FROM " + table);
		}
	}

	@Test
	void todayStoresTheDaysMatchesAndUpdatesThemOnTheNextRun() throws Exception {
		String today = LocalDate.now().toString();
		String arsenal = today + ";20:45;England;Premier League;Arsenal;Chelsea;";
		// Each line tests one case: a live match and a match with no away team are expected not to
		// be stored, American odds +150, +230 and -200 come back as 2.5, 3.3 and 1.5, an empty
		// score as -1 -1, and 1:1 ET sets overtime.
		List<String> others = List.of(today + ";21:00;England;Premier League;Leeds;Everton;live 0:0;2.00;3.00;4.00;2026/2027",
				today + ";22:00;England;Premier League;Fulham;Wolves;;+150;+230;-200;2026/2027",
				today + ";22:30;England;Premier League;Brentford;;;2.10;3.00;4.00;2026/2027",
				today + ";18:00;D.R. Congo;Ligue 1;Vita;Mazembe;1:1 ET;11.00;4.00;1.30;2026/2027");
		write(others, arsenal + "2:1;1.85;3.40;4.20;2026/2027");
		OddsPortal.main(new String[] { "today" });
		// The stored season of today's matches is the year, not the 2026/2027 written in the data.
		String year = today.substring(0, 4);
		List<String> expected = List.of("Vita Mazembe " + today + " 18:00 1 1 1 11.0 4.0 1.3 dr-congo ligue-1 " + year,
				"Arsenal Chelsea " + today + " 20:45 2 1 0 1.85 3.4 4.2 england premier-league " + year,
				"Fulham Wolves " + today + " 22:00 -1 -1 0 2.5 3.3 1.5 england premier-league " + year);
		assertEquals(expected, rows(RESULTS));

		// Only Arsenal's score and odds change for the second run.
		write(others, arsenal + "3:1;1.80;3.50;4.40;2026/2027");
		OddsPortal.main(new String[] { "today" });
		// The changed row is updated in place: there are still three rows, now with 3 1 and the
		// new odds.
		assertEquals(expected.get(1).replace(" 2 1 0 1.85 3.4 4.2", " 3 1 0 1.8 3.5 4.4"), rows(RESULTS).get(1));
		assertEquals(3, rows(RESULTS).size());
	}

	@Test
	void historicStoresEveryPageOfTheSeasonAndSavesTheProgress() throws Exception {
		LocalDate day = LocalDate.now().minusYears(1);
		LocalDate earlier = day.minusDays(7);
		// The 2019/2020 match belongs to another season, the match with an empty odds 2 is not
		// among the expected rows, 2:ET is stored as -1 -1, and 3:3 pen. sets overtime.
		write(List.of(day + ";14:00;D.R. Congo;Ligue 1;Vita;Mazembe;2:1;1.85;3.40;4.20;2018/2019",
				day + ";16:00;D.R. Congo;Ligue 1;Lupopo;Lubumbashi;0:1;2.10;3.30;3.60;2018/2019",
				earlier + ";16:00;D.R. Congo;Ligue 1;Mazembe;Lupopo;1:1;2.00;3.00;;2018/2019",
				earlier + ";14:00;D.R. Congo;Ligue 1;Lubumbashi;Vita;3:3 pen.;12.40;3.20;3.00;2018/2019",
				day + ";14:00;D.R. Congo;Ligue 1;Mazembe;Vita;0:0;2.00;3.00;4.00;2019/2020",
				earlier.minusDays(7) + ";15:00;D.R. Congo;Ligue 1;Vita;Lupopo;2:ET;2.00;3.10;3.50;2018/2019"));
		mysql.addLeague("ligue 1", "d.r. congo", "soccer");
		OddsPortal.main(new String[] { "historic", "soccer", "d.r. congo", "ligue 1", "2018-2019" });
		assertEquals(List.of("Vita Lupopo " + earlier.minusDays(7) + " 15:00 -1 -1 0 2.0 3.1 3.5 dr-congo ligue-1 2018/2019",
				"Lubumbashi Vita " + earlier + " 14:00 3 3 1 12.4 3.2 3.0 dr-congo ligue-1 2018/2019",
				"Vita Mazembe " + day + " 14:00 2 1 0 1.85 3.4 4.2 dr-congo ligue-1 2018/2019",
				"Lupopo Lubumbashi " + day + " 16:00 0 1 0 2.1 3.3 3.6 dr-congo ligue-1 2018/2019"), rows(RESULTS));
		// Five played matches at two a page give parsedPage 3, and lastParsedGameDate is the
		// oldest match, the last row of that page.
		assertEquals(List.of("2018-2019 3 " + earlier.minusDays(7) + " 15:00"),
				rows("SELECT parsedYear, parsedPage, DATE_FORMAT(lastParsedGameDate, '%Y-%m-%d %H:%i') FROM League"));
	}

	@Test
	void parseStateIsReadBack() throws SQLException {
		// Values go in by position, in the same order as CurrentParsing's fields.
		try (PreparedStatement stat = mysql.getDbConnection().prepareStatement("INSERT INTO parsing VALUES (?, ?, ?, ?, ?)")) {
			stat.setBoolean(1, true);
			stat.setInt(2, 2019);
			stat.setString(3, "2019-05-05");
			stat.setString(4, "premier-league");
			stat.setInt(5, 3);
			stat.executeUpdate();
		}
		CurrentParsing parsing = mysql.getCurrentParsing();
		assertTrue(parsing.isDone());
		assertEquals("2019 2019-05-05 premier-league 3",
				parsing.getCurrentYear() + " " + parsing.getCurrentDate() + " " + parsing.getLeague() + " " + parsing.getPage());

		int leagueId = mysql.addLeague("premier league", "england", "soccer");
		int countryId = mysql.getCountryId("england");
		mysql.setParsingForLeague(leagueId, mysql.getSportId("soccer"), countryId, LocalDate.now().atStartOfDay(), 2, "2018-2019");
		// The league was added as premier league but is looked up here as premier-league.
		assertEquals("2018-2019", mysql.getLastParsedYear("premier-league", countryId));
	}

	@Test
	void namesAreNormalisedAndIdsFoundAgain() throws SQLException {
		int leagueId = mysql.addLeague(" U.S. Open ", "usa", "soccer");
		// The name U.S. Open is stored trimmed, with dots dropped and the space turned into '-',
		// and with its case kept.
		assertEquals(List.of("US-Open usa"), rows("SELECT l.name, c.name FROM League l JOIN Country c ON c.id = countryId"));
		// Adding the same league again returns the id from the first add.
		assertEquals(leagueId, mysql.addLeague(" U.S. Open ", "usa", "soccer"));
		assertEquals(leagueId, mysql.getLeagueId(mysql.getSportId("soccer"), mysql.getCountryId("usa"), "US-Open"));
	}

	/**
	 * Replaces the whole data file: the list lines first, then any extra lines.
	 */
	private static void write(List<String> lines, String... more) throws Exception {
		List<String> all = new ArrayList<>(lines);
		all.addAll(List.of(more));
		Files.write(data, all);
	}

	/**
	 * Joins each row's columns with single spaces, so a SQL NULL appears as the word null.
	 */
	private List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = mysql.getDbConnection().createStatement().executeQuery(sql)) {
			while (rs.next()) {
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					columns.add(rs.getString(i));
				}
				rows.add(String.join(" ", columns));
			}
		}
		return rows;
	}
}
