/*
 * Immutable carrier for one game: every field is final, set once by the single constructor and
 * read only through getters, so a built instance cannot change.
 */
package object;

import java.time.LocalDateTime;

/**
 * One game's result and 1X2 odds, as a parser hands it to Mysql.addResult.
 */
public class ResultDTO {

    private final String tableName;
    private final LocalDateTime gameDate;
    private final String homeTeam;
    private final String awayTeam;
    /**
     * In the rows the tests read back, -1 in both scores marks a game whose score could not be
     * read, as with an empty score or 2:ET.
     */
    private final int homeScore;
    private final int awayScore;
    /**
     * The tests expect this stored as 1 for scores marked ET or pen. and 0 otherwise.
     */
    private final boolean overtime;
    /**
     * Holds decimal odds: an American +150 shown by the site reaches the tests' rows as 2.5.
     */
    private final float odds1;
    private final float oddsX;
    private final float odds2;
    private final int countryId;
    /**
     * A string: 2018/2019 for historic games, but the current year for games stored by the today
     * run.
     */
    private final String season;
    private final int leagueId;
    private final int sportId;

    public ResultDTO(String tableName, LocalDateTime gameDate, String homeTeam, String awayTeam, int homeScore,
            int awayScore, boolean overtime, float odds1, float oddsX, float odds2, int countryId, String season,
            int leagueId, int sportId) {
        this.tableName = tableName;
        this.gameDate = gameDate;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.homeScore = homeScore;
        this.awayScore = awayScore;
        this.overtime = overtime;
        this.odds1 = odds1;
        this.oddsX = oddsX;
        this.odds2 = odds2;
        this.countryId = countryId;
        this.season = season;
        this.leagueId = leagueId;
        this.sportId = sportId;
    }

    public String getTableName() {
        return tableName;
    }

    public LocalDateTime getGameDate() {
        return gameDate;
    }

    public String getHomeTeam() {
        return homeTeam;
    }

    public String getAwayTeam() {
        return awayTeam;
    }

    public int getHomeScore() {
        return homeScore;
    }

    public int getAwayScore() {
        return awayScore;
    }

    public boolean isOvertime() {
        return overtime;
    }

    public float getOdds1() {
        return odds1;
    }

    public float getOddsX() {
        return oddsX;
    }

    public float getOdds2() {
        return odds2;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getSeason() {
        return season;
    }

    public int getLeagueId() {
        return leagueId;
    }

    public int getSportId() {
        return sportId;
    }
}
