/*
 * Mutable holder for one saved parse state: a done flag, year, date, league name and page number,
 * filled through plain setters and read through getters, with no checks on any value.
 */
package object;

import java.util.Date;

/**
 * The saved parse state, one row of the parsing table.
 */
public class CurrentParsing {

    private boolean done;
    private int currentYear;
    /**
     * In the test, a parsing row holding 2019-05-05 is read back into this field and prints as
     * 2019-05-05.
     */
    private Date currentDate;
    private String league;
    private int page;

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public int getCurrentYear() {
        return currentYear;
    }

    public void setCurrentYear(int currentYear) {
        this.currentYear = currentYear;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public String getLeague() {
        return league;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
