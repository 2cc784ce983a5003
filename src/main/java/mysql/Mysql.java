/*
 * Stores scraped sports data in MySQL through one JDBC connection that is opened as soon as the
 * class loads and is shared by every query. Names of sports, countries and leagues are normalised
 * before insert: spaces become hyphens and dots are dropped. addLeague first upserts the sport and
 * the country to get their ids, then the league. addResult resolves or creates the home and away
 * team rows, then updates or inserts the game row that matches those teams on the same day.
 * Parsing progress is read from the parsing table and written per league on League.
 */
package mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import object.CurrentParsing;
import object.ResultDTO;

import org.eclipse.jetty.util.log.Log;

public class Mysql {

    /**
     * Built eagerly, and the constructor connects, so a connection failure surfaces as an
     * ExceptionInInitializerError the first time the class is used.
     */
    private final static Mysql instance = new Mysql();

    private static final String USERNAME = "DB_USER";
    private static final String PASSWORD = "DB_PASSWORD";
    private static final String DATABASE = "new_odds";
    private static final String URL = "jdbc:mysql://db.example:3306/";
    /**
     * Appended after the database name; serverTimezone=UTC keeps the driver's date and time
     * conversion in UTC.
     */
    private static final String TIMEZONE_FIX = "?useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=UTC";


    /**
     * Used by every query in this class; set once when null and never closed here.
     */
    private Connection conn;

    protected Mysql(){
        getConnection();
    }

    public static Mysql getInstance(){
        return instance;
    }

    protected Connection getConnection(){
        if(conn ==  null) {
            try {
                conn = DriverManager.getConnection(System.getProperty("db.url", URL) + DATABASE + TIMEZONE_FIX,
                        System.getProperty("db.user", USERNAME), System.getProperty("db.password", PASSWORD));
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return conn;
    }

    /**
     * Reads every row of parsing and overwrites the same object for each one, so the last row
     * returned wins. With no rows it returns a fresh CurrentParsing, and on error the trace is
     * printed and whatever was read so far is returned.
     */
    public CurrentParsing getCurrentParsing(){
        CurrentParsing returnValue = new CurrentParsing();
        String sql = "SELECT * FROM parsing";
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            ResultSet rs = stat.executeQuery();
            while(rs.next()){
                returnValue.setDone(rs.getBoolean("done"));
                returnValue.setCurrentYear(rs.getInt("year"));
                returnValue.setCurrentDate(rs.getDate("gameDate"));
                returnValue.setLeague(rs.getString("league"));
                returnValue.setPage(rs.getInt("page"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public int addLeague(String leagueName, String country, String sport) throws SQLException{
        // Trimming comes before the replacements, so " Serie A. " becomes "Serie-A" and not
        // "-Serie-A-".
        leagueName = leagueName.trim();
        leagueName = leagueName.replace(" ", "-");
        leagueName = leagueName.replace(".", "");

        int sportId = addSport(sport);
        int countryId = addCountry(country);
        // ON DUPLICATE KEY UPDATE turns a repeat insert into a no-op rewrite instead of a key
        // error, so calling this again with the same league is harmless.
        String sql = "INSERT INTO League (name, sportId, countryId) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE name = ?";
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            stat.setString(1, leagueName);
            stat.setInt(2, sportId);
            stat.setInt(3, countryId);
            stat.setString(4, leagueName);
            stat.executeUpdate();
        }
        // The id is looked up by name and country only; sportId does not filter the lookup.
        return getId("League", leagueName, countryId, -1);
    }

    /**
     * No trim here, so leading or trailing spaces turn into hyphens.
     */
    public int addCountry(String name) throws SQLException{
        name = name.replace(" ", "-");
        name = name.replace(".", "");
        String sql = "INSERT INTO Country (name) VALUES (?) ON DUPLICATE KEY UPDATE name = ?";
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            stat.setString(1, name);
            stat.setString(2, name);
            stat.executeUpdate();
        }
        return getId("Country", name, -1, -1);
    }

    public int addSport(String sport) throws SQLException{
        sport = sport.replace(" ", "-");
        sport = sport.replace(".", "");
        String sql = "INSERT INTO Sport (name) VALUES (?) ON DUPLICATE KEY UPDATE name = ?";
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            stat.setString(1, sport);
            stat.setString(2, sport);
            stat.executeUpdate();
        }
        return getId("Sport", sport, -1, -1);
    }

    /**
     * -1 means "do not filter" for countryId and leagueId. For example, getId("Team", "Lyon", 5,
     * 12) runs "SELECT id FROM Team WHERE name = ? AND countryId = ? AND leagueId = ?" with the
     * parameters bound in that order. It returns the first row's id, or -1 when nothing matches.
     * The table name is spliced into the SQL text rather than bound, so callers pass fixed table
     * names.
     */
    private int getId(String table, String name, int countryId, int leagueId) throws SQLException{
        String sql = "SELECT id FROM " + table + " WHERE name = ?";
        int id = -1;
        if(countryId > -1){
            sql += " AND countryId = ?";
        }
        if(leagueId > -1){
            sql += " AND leagueId = ?";
        }
        try(PreparedStatement stat =conn.prepareStatement(sql)){
            stat.setString(1, name.trim());
            if(countryId > -1 && leagueId > -1){
                stat.setInt(2, countryId);
                stat.setInt(3, leagueId);
            } else if( countryId > -1 ){
                stat.setInt(2, countryId);
            } else if(leagueId > -1){
                stat.setInt(2, leagueId);
            }
            ResultSet rs = stat.executeQuery();
            if(rs.next()) {
                id = rs.getInt("id");
            }
        }
        return id;
    }

    /**
     * If several rows match, the last one's id is returned. It returns -1 when none match, and
     * errors are printed rather than thrown.
     */
    public int getLeagueId(int sportId, int countryId, String leagueName) {
        String sql = "SELECT id FROM League WHERE name = ? AND countryId = ? AND sportId = ?";
        int id = -1;
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            stat.setString(1, leagueName.trim());
            stat.setInt(2, countryId);
            stat.setInt(3, sportId);
            ResultSet rs = stat.executeQuery();
            while(rs.next()){
                id = rs.getInt("id");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Unlike the other lookups, a missing sport yields 0 rather than -1.
     */
    public int getSportId(String sportName) {
        String sql = "SELECT id from Sport WHERE name = ?";
        int id = 0;
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            stat.setString(1, sportName.trim());
            ResultSet rs = stat.executeQuery();
            while(rs.next()){
                id = rs.getInt("id");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns -1 when no country matches; errors propagate to the caller.
     */
    public int getCountryId(String country) throws SQLException {
        String sql = "SELECT id from Country WHERE name = ?";
        int id = -1;
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            stat.setString(1, country.trim());
            ResultSet rs = stat.executeQuery();
            while(rs.next()){
                id = rs.getInt("id");
            }
        }
        return id;
    }

    /**
     * A game is identified by its two team ids and the calendar day of gameDate. Re-adding the
     * same fixture with a different time of day therefore updates the existing row instead of
     * adding a new one.
     */
    public void addResult(ResultDTO result) throws SQLException{
        int homeTeamId = getOrInsertTeam(result.getHomeTeam(), result.getCountryId(), result.getLeagueId(), result.getSportId());
        int awayTeamId = getOrInsertTeam(result.getAwayTeam(), result.getCountryId(), result.getLeagueId(), result.getSportId());
        String selectSql = "SELECT id FROM " + result.getTableName() + " WHERE homeTeamId = ? AND awayTeamId = ? AND DATE(gameDate) = DATE(?)";
        int gameId = -1;
        // A date-only string such as 2021-03-14, compared against DATE(gameDate) in both the
        // lookup and the update.
        String date = result.getGameDate().format(DateTimeFormatter.ISO_DATE);
        try (PreparedStatement stat = conn.prepareStatement(selectSql)){
            stat.setInt(1, homeTeamId);
            stat.setInt(2, awayTeamId);
            stat.setString(3, date);
            ResultSet rs = stat.executeQuery();
            while(rs.next()){
                gameId = rs.getInt("id");
            }
        }
        // An existing game gets its scores, overtime flag and three odds replaced in place.
        if(gameId != -1){
            String sql = "UPDATE " + result.getTableName() + " SET homeScore = ?, awayScore = ?, overtime = ?, odds1 = ?, oddsX = ?, odds2 = ?"
                    + " WHERE homeTeamId = ? AND awayTeamId = ? AND DATE(gameDate) = ?";
            try(PreparedStatement stat = conn.prepareStatement(sql)){
                stat.setInt(1, result.getHomeScore());
                stat.setInt(2, result.getAwayScore());
                stat.setBoolean(3, result.isOvertime());
                stat.setFloat(4, result.getOdds1());
                stat.setFloat(5, result.getOddsX());
                stat.setFloat(6, result.getOdds2());
                // WHERE clause parameters
                stat.setInt(7, homeTeamId);
                stat.setInt(8, awayTeamId);
                stat.setString(9, date);
                stat.executeUpdate();
            }
        } else{
            // If a unique key still collides, the scores and odds are overwritten instead of the
            // insert failing.
            String sql = "INSERT INTO " + result.getTableName() + " (homeTeamId, awayTeamId, homeScore, awayScore, overtime, odds1, oddsX, odds2, countryId, gameDate, season, leagueId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE homeScore = ?, awayScore = ?, odds1 = ?, oddsX = ?, odds2 = ?";
            try(PreparedStatement stat = conn.prepareStatement(sql)){
                stat.setInt(1, homeTeamId);
                stat.setInt(2, awayTeamId);
                stat.setInt(3, result.getHomeScore());
                stat.setInt(4, result.getAwayScore());
                stat.setBoolean(5, result.isOvertime());
                stat.setFloat(6, result.getOdds1());
                stat.setFloat(7, result.getOddsX());
                stat.setFloat(8, result.getOdds2());
                stat.setInt(9, result.getCountryId());
                // Stores the full value from toString, including any time part, unlike the
                // date-only string used for matching.
                stat.setString(10, result.getGameDate().toString());
                stat.setString(11, result.getSeason());
                stat.setInt(12, result.getLeagueId());
                // ON DUPLICATE KEY UPDATE parameters
                stat.setInt(13, result.getHomeScore());
                stat.setInt(14, result.getAwayScore());
                stat.setFloat(15, result.getOdds1());
                stat.setFloat(16, result.getOddsX());
                stat.setFloat(17, result.getOdds2());
                stat.execute();
            }
        }
    }

    /**
     * Converts non-breaking spaces (char 160) to ordinary spaces before trimming, so names scraped
     * from HTML match stored ones. A team is keyed by name, country and league and inserted when
     * missing. When leagueId is not positive, nothing is inserted and -1 is returned, which
     * addResult then stores as the team id.
     */
    private int getOrInsertTeam(String teamName, int countryId, int leagueId, int sportId) throws SQLException {
        teamName = teamName.replace((char)160, ' ').trim();
        int teamId;
        if(leagueId > 0){
            // A countryId of -1 drops the country filter from this lookup.
            teamId = getId("Team", teamName, countryId, leagueId);
            if (teamId <= 0) {
                String insertSql = "INSERT INTO Team (name, sportId, countryId, leagueId) VALUES (? ,? ,? ,?)";
                try (PreparedStatement stat = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                    stat.setString(1, teamName.trim());
                    stat.setInt(2, sportId);
                    stat.setInt(3, countryId);
                    stat.setInt(4, leagueId);
                    stat.executeUpdate();
                    ResultSet generatedKeys = stat.getGeneratedKeys();
                    // Assumes the insert produced exactly one generated key, which is the new
                    // team's id.
                    generatedKeys.next();
                    teamId = generatedKeys.getInt(1);
                }
            }
        } else{
            Log.getLog().info("No league Specified for " + teamName + " with countryId " + countryId);
            teamId = -1;
        }
        return teamId;
    }


    /**
     * Records how far parsing of one league has got. The row is matched on sport, country and
     * league id together. gameDate is stored as its toString text. Errors are logged with every
     * parameter and then swallowed.
     */
    public void setParsingForLeague(int leagueId, int sportId, int countryId, LocalDateTime gameDate, int currentParsePage, String parsedYear) {
        String sql = "UPDATE League SET parsedYear = ?, parsedPage = ?, lastParsedGameDate = ? WHERE sportId = ? AND countryId = ? AND id = ?";
        try(PreparedStatement stat = conn.prepareStatement(sql)){
            stat.setString(1, parsedYear);
            stat.setInt(2, currentParsePage);
            stat.setString(3, gameDate.toString());
            stat.setInt(4, sportId);
            stat.setInt(5, countryId);
            stat.setInt(6, leagueId);
            stat.executeUpdate();
        } catch(SQLException e){
            Log.getLog().info("Failing sql: %s, %s, %s, %s, %s, %s, %s", sql, parsedYear, currentParsePage, gameDate.toString(), sportId, countryId, leagueId);
            e.printStackTrace();
        }
    }

    /**
     * Compares the name exactly, with no trim or hyphen replacement, so callers must pass the
     * stored form. It returns "" when no league matches or a query fails; if several match, the
     * last row wins.
     */
    public String getLastParsedYear(String leagueName, int countryId) {
        String returnValue = "";
        String sql = "SELECT parsedYear FROM League WHERE name = ? AND countryId = ?";
        try(PreparedStatement stat = conn.prepareStatement(sql)) {
            stat.setString(1, leagueName);
            stat.setInt(2, countryId);
            ResultSet rs = stat.executeQuery();
            while (rs.next()) {
                returnValue = rs.getString("parsedYear");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Returns the shared connection, opening it first if it is still null.
     */
    public Connection getDbConnection() {
        if(conn == null)
            conn = getConnection();
        return conn;
    }
}
