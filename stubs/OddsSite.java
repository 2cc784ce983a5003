// A stand-in for the odds web site, which cannot be reached from here. It serves the pages that
// parser.OddsPortal reads, rendered from a data file of matches that it reads anew on each request.
//
// Start: java stubs/OddsSite.java PORT DATAFILE [PAGE_SIZE]
// PORT 0 takes a free port; the first line printed is "listening on PORT". PAGE_SIZE (default 50)
// is the number of matches on one page of a league's results.
//
// Data file, one match a line, fields split by ';':
//   date;kick-off;country;league;home;away;score;odds 1;odds X;odds 2;season
//   2026-12-12;20:45;England;Premier League;Arsenal;Chelsea;2:1;1.85;3.40;4.20;2026/2027
// The score is the text of the score cell: empty when not played, "live 0:0" for a running match.
// Odds are written as the site shows them, decimal (1.85) or American (+150).
//
// Pages:
//   /matches/soccer/yyyyMMdd                 the day's matches under a header row per country and league, after
//       a menu table; a script puts the matches table into the page shortly after it has loaded
//   /SPORT/COUNTRY/LEAGUE[-SEASON]/results/  the played matches of a season, newest first; COUNTRY and
//       LEAGUE are the names lower-cased, spaces turned into '-' and dots dropped; no SEASON part is the
//       league's newest season, "-2018-2019" is season 2018/2019. The pagination links swap a page's
//       table into #tournamentTable by script.
// Anything else is 404.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OddsSite {

    private static final Pattern DAY = Pattern.compile("/matches/soccer/(\\d{8})/?");
    private static final Pattern RESULTS = Pattern.compile("/soccer/([^/]+)/([^/]+)/results/?");
    private static final int DATE = 0, TIME = 1, COUNTRY = 2, LEAGUE = 3, HOME = 4, AWAY = 5, SCORE = 6, ODDS = 7, SEASON = 10;

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[1]);
        int pageSize = args.length > 2 ? Integer.parseInt(args[2]) : 50;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            List<String[]> matches = new ArrayList<>();
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    matches.add(line.split(";", -1));
                }
            }
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Matcher day = DAY.matcher(path);
            Matcher results = RESULTS.matcher(path);
            String page = day.matches() ? dayPage(matches, LocalDate.parse(day.group(1), DateTimeFormatter.BASIC_ISO_DATE))
                    : results.matches() ? resultsPage(matches, results.group(1), results.group(2), pageSize) : null;
            byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static String dayPage(List<String[]> matches, LocalDate date) {
        StringBuilder html = new StringBuilder("<html><body><table class=\"menu\"><tr><td>Soccer</td></tr></table>"
                + "<div id=\"matches\"></div><script type=\"text/html\" id=\"later\"><table class=\"table-main\">");
        String header = null;
        for (String[] match : matches.stream()
                .sorted(Comparator.comparing((String[] m) -> m[COUNTRY] + ";" + m[LEAGUE]).thenComparing(m -> m[TIME])).toList()) {
            if (!match[DATE].equals(date.toString())) {
                continue;
            }
            if (!(match[COUNTRY] + ";" + match[LEAGUE]).equals(header)) {
                header = match[COUNTRY] + ";" + match[LEAGUE];
                html.append("<tr class=\"dark center\"><th colspan=\"6\"><a href=\"#\">").append(match[COUNTRY])
                        .append("</a> &raquo; <a href=\"#\">").append(match[LEAGUE]).append("</a></th></tr>");
            }
            row(html, "", match);
        }
        return html.append("</table></script><script>setTimeout(function() { document.getElementById('matches').innerHTML"
                + " = document.getElementById('later').text; }, 200);</script></body></html>").toString();
    }

    private static String resultsPage(List<String[]> matches, String country, String leagueAndSeason, int pageSize) {
        String[] found = matches.stream().filter(m -> slug(m[COUNTRY]).equals(country) && (leagueAndSeason.equals(slug(m[LEAGUE]))
                || leagueAndSeason.equals(slug(m[LEAGUE]) + "-" + m[SEASON].replace('/', '-')))).findFirst().orElse(null);
        if (found == null) {
            return null;
        }
        String leagueSlug = slug(found[LEAGUE]);
        List<String[]> league = matches.stream().filter(m -> slug(m[COUNTRY]).equals(country) && slug(m[LEAGUE]).equals(leagueSlug)).toList();
        List<String> seasons = league.stream().map(m -> m[SEASON]).distinct().sorted(Comparator.reverseOrder()).toList();
        String season = leagueAndSeason.equals(leagueSlug) ? seasons.get(0) : found[SEASON];
        StringBuilder html = new StringBuilder("<html><head><script>function show(n) {"
                + " var div = document.getElementById('tournamentTable');"
                + " div.replaceChild(document.getElementById('pages').getElementsByTagName('table')[n - 1].cloneNode(true), div.firstChild);"
                + " return false; }</script></head><body><ul class=\"main-filter\">");
        for (String s : seasons) {
            html.append("<li><span class=\"").append(s.equals(season) ? "active" : "inactive").append("\"><strong><a href=\"/soccer/")
                    .append(country).append('/').append(leagueSlug).append('-').append(s.replace('/', '-')).append("/results/\">")
                    .append(s).append("</a></strong></span></li>");
        }
        List<String> tables = new ArrayList<>();
        StringBuilder table = new StringBuilder("<table class=\"table-main\">");
        String date = null;
        int rows = 0;
        for (String[] match : league.stream().sorted(Comparator.comparing((String[] m) -> m[DATE] + m[TIME]).reversed()).toList()) {
            if (!match[SEASON].equals(season) || match[SCORE].isEmpty() || match[SCORE].startsWith("live")) {
                continue;
            }
            if (rows > 0 && rows % pageSize == 0) {
                tables.add(table.append("</table>").toString());
                table = new StringBuilder("<table class=\"table-main\">");
                date = null;
            }
            if (!match[DATE].equals(date)) {
                date = match[DATE];
                table.append("<tr class=\"center nob-border\"><th colspan=\"6\"><span class=\"datet\">")
                        .append(LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)))
                        .append("</span></th></tr>");
            }
            row(table, " class=\"deactivate\"", match);
            rows++;
        }
        tables.add(table.append("</table>").toString());
        html.append("</ul><div id=\"tournamentTable\">").append(tables.get(0)).append("<div id=\"pagination\">");
        if (tables.size() > 1) {
            html.append("<a href=\"#/page/2/\" onclick=\"return show(2)\"><span class=\"arrow\">&raquo;</span></a>");
        }
        for (int page = 1; page <= tables.size(); page++) {
            html.append("<a href=\"#/page/").append(page).append("/\" onclick=\"return show(").append(page).append(")\">")
                    .append(page).append("</a>");
        }
        html.append("</div></div><div id=\"pages\" style=\"display:none\">");
        tables.forEach(html::append);
        return html.append("</div></body></html>").toString();
    }

    private static void row(StringBuilder html, String rowClass, String[] match) {
        String score = match[SCORE];
        String scoreClass = score.startsWith("live") ? " class=\"live-score\"" : score.isEmpty() ? "" : " class=\"table-score\"";
        html.append("<tr").append(rowClass).append("><td>").append(match[TIME]).append("</td><td>").append(match[HOME])
                .append(" - ").append(match[AWAY]).append("</td><td").append(scoreClass).append('>')
                .append(score.replace("live", "").trim()).append("</td>");
        for (int i = ODDS; i < ODDS + 3; i++) {
            html.append("<td class=\"odds-nowrp\">").append(match[i]).append("</td>");
        }
        html.append("</tr>");
    }

    private static String slug(String name) {
        return name.toLowerCase().replace(" ", "-").replace(".", "");
    }
}
