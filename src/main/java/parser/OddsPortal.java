/*
 * Scrapes soccer match times, teams, scores and 1-X-2 odds from the results site named by the
 * site.url property and stores each match through the Mysql singleton as a ResultDTO. main picks a
 * job. The day jobs set baseDate and pass an eight-digit date string through getMatchesByDate to
 * parseSoccerMatches, which reads a single matches table. The historic job resolves ids, parses a
 * league's results table with parseTournamentTable, then clicks through each higher pagination
 * link. The gameDate field carries the current day from date header rows to the match rows below
 * them, across pages.
 */
package parser;

import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlDivision;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSpan;
import com.gargoylesoftware.htmlunit.html.HtmlTable;
import com.gargoylesoftware.htmlunit.html.HtmlTableCell;
import com.gargoylesoftware.htmlunit.html.HtmlTableRow;
import com.google.common.base.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import mysql.Mysql;

import object.ResultDTO;

import org.eclipse.jetty.util.log.Log;

public class OddsPortal implements ParserJoinedFunctions {
	
	/**
	 * Attribute name used for every row and cell class test below.
	 */
	private static final String CLASS = "class";
	/**
	 * Format of the date string that goes into the daily URL and is parsed back in
	 * parseSoccerMatches to get the season year.
	 */
	private static final String DATE_PATTERN = "yyyyMMdd";
	/**
	 * Day whose hour and minute parseSoccerMatches replaces with each row's kick-off time. Only
	 * the four day jobs set it, so it must be set before getMatchesByDate runs.
	 */
	private LocalDateTime baseDate;
	/**
	 * The historic job keeps these ids in fields so its finally block can record them even when
	 * the parse stops part way; they stay 0 if a lookup never ran.
	 */
	private int sportId;
	private int countryId;
	private int leagueId;
	/**
	 * Date carried from row to row by parseTournamentTable; getHistoricMatches also records its
	 * final value.
	 */
	private LocalDateTime gameDate;
	
	public OddsPortal(){}
	
	public static void main(String[] args) {
		OddsPortal oddsPortal = new OddsPortal();
		// Five arguments are taken only when the first is historic; otherwise a single argument
		// names the job, and any other count becomes the empty job that reaches the usage message.
		String job = args.length == 1 || args.length == 5 && args[0].equals("historic") ? args[0] : "";
		switch (job) {
		case "yesterday": oddsPortal.getYesterdaysMatches(); break;
		case "today": oddsPortal.getTodaysMatches(); break;
		case "tomorrow": oddsPortal.getTomorrowsMatches(); break;
		case "next": oddsPortal.getNextDaysMatches(); break;
		case "historic": oddsPortal.getHistoricMatches(args[1], args[2], args[3], args[4]); break;
		default:
			System.err.println("usage: yesterday | today | tomorrow | next | historic SPORT COUNTRY LEAGUE YEAR");
			// Exit status 2 marks a usage error.
			System.exit(2);
		}
	}

	public void getYesterdaysMatches() {
		// baseDate and the URL date come from separate now() calls shifted by the same day offset;
		// the three jobs below follow the same pattern with offsets 0, 1 and 2.
		baseDate = LocalDateTime.now().plusDays(-1);
		String date = LocalDate.now().plusDays(-1).format(DateTimeFormatter.ofPattern(DATE_PATTERN));
		getMatchesByDate(date);		
	}
	
	public void  getTodaysMatches(){
		baseDate = LocalDateTime.now();
		String date = LocalDate.now().format(DateTimeFormatter.ofPattern(DATE_PATTERN));
		getMatchesByDate(date);
	}
	
	public void  getTomorrowsMatches(){
		baseDate = LocalDateTime.now().plusDays(1);
		String dateTomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern(DATE_PATTERN));
		getMatchesByDate(dateTomorrow);
	}
	
	public void  getNextDaysMatches(){
		baseDate = LocalDateTime.now().plusDays(2);
		String date = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern(DATE_PATTERN));
		getMatchesByDate(date);
	}
	
	private void getMatchesByDate(String date) {
		// The property value must end with a slash, because the path is appended directly.
		String soccerUrl = System.getProperty("site.url", "https://oddsportal.com/") + "matches/soccer/" + date;
		// The client is closed on exit, and any exception from the parse, including a missing
		// table, is printed here rather than passed on.
		try (final WebClient webClient = new WebClient()) {
			webClient.getOptions().setCssEnabled(false);
			webClient.getOptions().setJavaScriptEnabled(true);
			webClient.getOptions().setThrowExceptionOnScriptError(false);
			// Silences HtmlUnit's own logging, which is noisy when script errors are ignored.
			Logger.getLogger("com.gargoylesoftware").setLevel(Level.OFF);
			parseSoccerMatches(soccerUrl, webClient, date);
		} catch (Exception e) {
			System.out.println("Webclient failed " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void parseSoccerMatches(String soccerUrl, WebClient webClient, String date) {
		try {
			final HtmlPage soccerMatches = webClient.getPage(soccerUrl);
			// Gives the page's scripts up to 3000 ms to fill the table before it is read.
			webClient.waitForBackgroundJavaScript(3000);
			// If no table has this class, the result is null and the call to getRows ends the
			// whole day's parse in the caller's catch.
			final HtmlTable matchesTable = soccerMatches
					.getFirstByXPath("//table[contains(@class, 'table-main')]");
			List<HtmlTableRow> rows = matchesTable.getRows();
			// Country and league come from the latest header row and apply to every match row
			// below it.
			String countryName = "";
			String leagueName = "";
			for (HtmlTableRow tr : rows) {
				// header row naming the country and league of the following matches
				if (tr.getAttribute(CLASS).equals("dark center")) {
					List<HtmlAnchor> countryLeague = tr.getByXPath(".//a");
					countryName = countryLeague.get(0).asNormalizedText().toLowerCase().trim();
					leagueName = countryLeague.get(1).asNormalizedText().toLowerCase().trim();
					// Builds slugs: lower-cased "1. Liga" becomes "1.-liga" after the space is
					// replaced, then "1-liga" once the dots are removed.
					leagueName = leagueName.replace(" ", "-");
					leagueName = leagueName.replace(".", "");
					countryName = countryName.replace(" ", "-");
					countryName = countryName.replace(".", "");
				} else {
					List<HtmlTableCell> cells = tr.getCells();
					// A kick-off cell such as "20:45" splits into hour "20" and minute "45".
					String[] time = cells.get(0).asNormalizedText().split(":");
					String[] teams = cells.get(1).asNormalizedText().split(" - ");
					// An odds value of 0 means the slot is still free; a score of -1 means no
					// score was shown, as for a match not yet played.
					float odds1 = 0;
					float oddsX = 0;
					float odds2 = 0;
					int homeScore = -1;
					int awayScore = -1;
					boolean overtime = false;
					boolean abandon = false;
					try {
						for (HtmlTableCell tc : cells) {
							// A live-score cell marks a match still in progress: the scan stops
							// and the row is dropped after the try block.
							if (tc.getAttribute(CLASS).contains("live-score")) {
								abandon = true;
								break;
							} else if (tc.getAttribute(CLASS).contains("table-score")) {
								String[] scoreValue = tc.asNormalizedText().split(":");
								homeScore = Integer.valueOf(scoreValue[0]);
								// Any non-digit in the away part, e.g. "1 ET", marks overtime.
								// Non-digits are stripped before parsing, so "1 ET" gives 1.
								if (scoreValue[1].matches(".*\\D.*")) {
									overtime = true;
								}
								awayScore = Integer.valueOf(scoreValue[1].replaceAll("\\D+", ""));
							}
	
							// Odds cells fill the 1, X and 2 slots in the order they appear, and
							// any later odds cell is ignored. Three-digit signed values such as
							// "+150" are treated as American odds and converted. Other values are
							// read as decimals such as "2.10".
							if (tc.getAttribute(CLASS).contains("odds-nowrp")) {
								if (tc.asNormalizedText().matches("[+-][0-9][0-9][0-9]")) {
									if (odds1 == 0) {
										odds1 = convertAmericanOddsToDecimal(Integer.valueOf(tc.asNormalizedText()));
									} else if (oddsX == 0) {
										oddsX = convertAmericanOddsToDecimal(Integer.valueOf(tc.asNormalizedText()));
									} else if (odds2 == 0) {
										odds2 = convertAmericanOddsToDecimal(Integer.valueOf(tc.asNormalizedText()));
									}
								} else if (tc.asNormalizedText().matches("[0-9]+.[0-9]+")) {
									if (odds1 == 0) {
										odds1 = Float.valueOf(tc.asNormalizedText());
									} else if (oddsX == 0) {
										oddsX = Float.valueOf(tc.asNormalizedText());
									} else if (odds2 == 0) {
										odds2 = Float.valueOf(tc.asNormalizedText());
									}
								}
							}
						}
					} catch (NumberFormatException e) {
						// An unparsable score or odds value drops only this row after logging what
						// was gathered so far.
						Log.getLog().info(String.format(
								"Failed to get the match between %s and %s at %s odds1 %s oddsX %s odds2 %s homeScore %s awayScore %s overtime %s",
								teams[0].trim(), teams[1].trim(),
								baseDate.withHour(Integer.valueOf(time[0])).withMinute(Integer.valueOf(time[1])), odds1, oddsX, odds2,
								homeScore, awayScore, overtime ? "true" : "false"));
						continue;
					}
					if (abandon) {
						continue;
					}
					// League, country and sport ids are looked up again for each stored row. The
					// league id comes from addLeague.
					Mysql mysql = Mysql.getInstance();
					int leaguesId = mysql.addLeague(leagueName, countryName, "soccer");
					int countrysId = mysql.getCountryId(countryName);
					int sportsId = mysql.getSportId("soccer");
					// The season is the year of the requested date, not of the match row.
					String season = String.valueOf(LocalDate.parse(date, DateTimeFormatter.ofPattern(DATE_PATTERN)).getYear());
					if(Strings.isNullOrEmpty(season)){
						season = String.valueOf(LocalDateTime.now().getYear());
					}
					// The row's kick-off time is applied to baseDate with seconds and nanos
					// zeroed, so "20:45" gives 20:45:00 on that day.
					LocalDateTime dt = baseDate.withHour(Integer.valueOf(time[0])).withMinute(Integer.valueOf(time[1])).withSecond(0)
							.withNano(0);
					// A participants cell that does not split into exactly two names is printed
					// and skipped.
					if(teams.length != 2){
						System.out.println("Something wrong with teams "+Arrays.toString(teams));
						continue;
					}
					// Scores stay -1 when the row had no score cell. The odds that were not found
					// stay 0.
					mysql.addResult(new ResultDTO("SoccerResults", dt, teams[0].trim(), teams[1].trim(), homeScore, awayScore, overtime, odds1,
							oddsX, odds2, countrysId, season, leaguesId, sportsId));
				}
			}
		} catch (FailingHttpStatusCodeException | IOException | SQLException e) {
			// A page, network or database failure ends the loop, so the remaining rows on the page
			// are not stored.
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void getHistoricMatches(String sport, String country, String league, String year) {
		String url = System.getProperty("site.url", "https://www.oddsportal.com/");
		String resultsPage = "/results";
		// This client is not in a try-with-resources block. The finally block below closes it.
		WebClient webClient = new WebClient();
		webClient.getOptions().setCssEnabled(false);
		webClient.getOptions().setJavaScriptEnabled(true);
		webClient.getOptions().setThrowExceptionOnScriptError(false);

		Logger.getLogger("com.gargoylesoftware").setLevel(Level.OFF);

		// Uses the same slug rules as the daily header rows, so names match what addLeague stored
		// there.
		league = league.replace(" ", "-");
		league = league.replace(".", "");
		country = country.replace(" ", "-");
		country = country.replace(".", "");
		Mysql mysql = Mysql.getInstance();
		int currentParsePage = 1;
		int parsePage;
		String urlYearPart;
		// The current year's results page has no year suffix. Any other year adds "-" plus the
		// year to the league part of the URL.
		if(year.equals(String.valueOf(LocalDate.now().getYear()))){
			urlYearPart = "";
		}else{
			urlYearPart = "-" + year;
		}

		try {
			// The ids are assigned to fields, not locals, so the finally block sees whatever was
			// resolved before a failure.
			sportId = mysql.getSportId(sport);
			countryId = mysql.getCountryId(country);
			leagueId = mysql.getLeagueId(sportId, countryId, league);
			String season = "";
			final HtmlPage leaguePage = webClient.getPage(url + sport + "/" + country + "/" + league + urlYearPart + resultsPage);
			// The cast below throws ClassCastException if a link's grandparent is not a span; the
			// handler below only logs it.
			List<HtmlAnchor> yearFilter = leaguePage.getByXPath("//ul[contains(@class,'main-filter')]//a");
			for (HtmlAnchor a : yearFilter) {
				String active = ((HtmlSpan) a.getParentNode().getParentNode()).getAttribute(CLASS);
				// The "inactive" check is needed because "inactive" also contains "active". The
				// selected label becomes the season. A split label such as A/B is stored in year
				// as A-B.
				if (active.contains("active") && !active.contains("inactive")) {
					season = a.asNormalizedText();
					year = season.replace('/', '-');
				}
			}
			HtmlDivision tournamentTableDiv = leaguePage.getHtmlElementById("tournamentTable");
			// The table is expected to be the first child of the tournamentTable division; any
			// other element ends the parse through the ClassCastException handler.
			HtmlTable tournamentTable = (HtmlTable) tournamentTableDiv.getFirstChild();
			// A starting date for rows that appear before the first date header.
			gameDate = LocalDateTime.now();
			// Parses header dates written as two-digit day, English three-letter month and
			// four-digit year.
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
			parseTournamentTable(sportId, countryId, leagueId, season, tournamentTable, dateFormatter);
			HtmlDivision paginationLinksDiv = (HtmlDivision) tournamentTableDiv.getLastChild();
			List<HtmlAnchor> paginationLinks = paginationLinksDiv
					.getByXPath(".//a[contains(@href, 'page') and not(.//span[contains(@class, 'arrow')])]");
			for (HtmlAnchor a : paginationLinks) {
				parsePage = Integer.parseInt(a.getTextContent());
				// Only pages above the last parsed one are opened. The click's returned page is
				// not used: after waiting 1000 ms for scripts, the table is read again from
				// leaguePage.
				if (parsePage > currentParsePage) {
					a.click();
					webClient.waitForBackgroundJavaScript(1000);
					tournamentTableDiv = leaguePage.getHtmlElementById("tournamentTable");
					tournamentTable = (HtmlTable) tournamentTableDiv.getFirstChild();
					parseTournamentTable(sportId, countryId, leagueId, season, tournamentTable, dateFormatter);
					// Keeps the number of the last page parsed for the record written in finally.
					currentParsePage = parsePage;
				}
			}

		} catch (FailingHttpStatusCodeException | IOException | SQLException e) {
			e.printStackTrace();
		} catch (ClassCastException cce) {
			Log.getLog().info("Class cast exception message: " + cce.getMessage() + " \ncause: " + cce.getCause());
		} finally {
			webClient.close();
			// Runs even after an exception. It stores the last gameDate, the page reached and the
			// season-derived year with the three ids.
			Mysql.getInstance().setParsingForLeague(leagueId, sportId, countryId, gameDate, currentParsePage, year);
		}

		// Not reached when an exception the handlers above do not catch leaves the method.
		Log.getLog().info("DONE with " + country + " (" + countryId + ") league " + league + "(" + leagueId + ")");

	}

	@SuppressWarnings("unchecked")
	private void parseTournamentTable(int sportId, int countryId, int leagueId, String season,
			HtmlTable tournamentTable, DateTimeFormatter dateFormatter) throws SQLException {
		// Rows are handled in page order. Match rows have the class "deactivate" and take their
		// day from the latest date header row ("center nob-border").
		for (HtmlTableRow tr : tournamentTable.getRows()) {
			if (tr.getAttribute(CLASS).contains("deactivate")) {
				int homeScore = -1;
				int awayScore = -1;
				float odds1 = 0;
				float oddsX = 0;
				float odds2 = 0;
				boolean overtime = false;
				HtmlTableCell timeCell = tr.getCell(0);
				HtmlTableCell participantsCell = tr.getCell(1);

				String[] timeValue = timeCell.asNormalizedText().split(":");
				// This is the gameDate field. Date header rows replace it, so each match
				// takes its day from the nearest header above it and its time from its own first
				// cell.
				if (gameDate != null) {
					// Only the hour and minute are replaced. Seconds and nanos stay as set by the
					// header: zero for a parsed date, the clock time for yesterday or today.
					gameDate = gameDate.withHour(Integer.valueOf(timeValue[0]));
					gameDate = gameDate.withMinute(Integer.valueOf(timeValue[1]));
				}
				// Team names are split on " - " like the participants cell in the daily table.
				String[] participantsValue = participantsCell.asNormalizedText().split(" - ");
				String homeTeam = participantsValue[0].trim();
				String awayTeam = participantsValue[1].trim();
				List<HtmlTableCell> cells = tr.getCells();

				for (HtmlTableCell tc : cells) {
					if (tc.getAttribute(CLASS).contains("table-score")) {
						String[] scoreValue = tc.asNormalizedText().split(":");
						// A home or away score with no digits at all, e.g. for a postponed match or
						// "2:ET", leaves both scores at -1 and only skips this cell.
						if (scoreValue[0].matches("\\D+") || scoreValue[1].matches("\\D+")) {
							continue;
						}
						homeScore = Integer.valueOf(scoreValue[0]);
						// A digit-bearing away score that also holds other characters, such as "1
						// ET", marks overtime and is parsed after the non-digits are stripped.
						if (scoreValue[1].matches(".*\\D.*")) {
							overtime = true;
						}
						awayScore = Integer.valueOf(scoreValue[1].replaceAll("\\D+", ""));
					}

					// Odds slots fill in order exactly as in parseSoccerMatches.
					if (tc.getAttribute(CLASS).contains("odds-nowrp")) {
						if (tc.asNormalizedText().matches("[+-][0-9][0-9][0-9]")) {
							if (odds1 == 0) {
								odds1 = convertAmericanOddsToDecimal(Integer.valueOf(tc.asNormalizedText()));
							} else if (oddsX == 0) {
								oddsX = convertAmericanOddsToDecimal(Integer.valueOf(tc.asNormalizedText()));
							} else if (odds2 == 0) {
								odds2 = convertAmericanOddsToDecimal(Integer.valueOf(tc.asNormalizedText()));
							}
						} else if (tc.asNormalizedText().matches("[0-9]+.[0-9]+")) {
							if (odds1 == 0) {
								odds1 = Float.valueOf(tc.asNormalizedText());
							} else if (oddsX == 0) {
								oddsX = Float.valueOf(tc.asNormalizedText());
							} else if (odds2 == 0) {
								odds2 = Float.valueOf(tc.asNormalizedText());
							}
						}
					}
				}
				// A row is stored only when all three odds were found and a season label was
				// selected; a row with scores still at -1 is stored if it has odds.
				if (gameDate != null && homeTeam != null && awayTeam != null && odds1 != 0 && oddsX != 0 && odds2 != 0
						&& !Strings.isNullOrEmpty(season)) {
					Mysql.getInstance().addResult(new ResultDTO("SoccerResults", gameDate, homeTeam, awayTeam, homeScore,
							awayScore, overtime, odds1, oddsX, odds2, countryId, season, leagueId, sportId));
				} else {
					// Rows missing odds or a season are logged and skipped.
					Log.getLog().info(String.format("Failed to insert result %s %s %s odds %s %s %s season %s", gameDate,
							homeTeam, awayTeam, odds1, oddsX, odds2, season));
				}
			} else if (tr.getAttribute(CLASS).contains("center nob-border")) {
				// date header row for the following matches
				List<HtmlSpan> dateSpan = tr.getByXPath(".//span[contains(@class, 'datet')]");
				// Only the first datet span in the header row is read.
				String dateString = dateSpan.get(0).asNormalizedText();
				// Relative labels take the current clock time shifted by days, and match rows then
				// overwrite the hour and minute. Any other label is parsed with dateFormatter and
				// starts at midnight.
				if (dateString.toLowerCase().contains("yesterday")) {
					gameDate = LocalDateTime.now().minusDays(1);
				} else if (dateString.toLowerCase().contains("today")) {
					gameDate = LocalDateTime.now();
				} else {
					gameDate = LocalDate.parse(dateString, dateFormatter).atStartOfDay();
				}
			}
		}
	}
}
