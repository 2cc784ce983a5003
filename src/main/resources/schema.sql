CREATE DATABASE IF NOT EXISTS new_odds;
USE new_odds;

CREATE TABLE IF NOT EXISTS Sport (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS Country (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS League (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    sportId INT,
    countryId INT,
    parsedYear VARCHAR(20),
    parsedPage INT,
    lastParsedGameDate DATETIME,
    UNIQUE (name, countryId)
);

CREATE TABLE IF NOT EXISTS Team (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    sportId INT,
    countryId INT,
    leagueId INT
);

CREATE TABLE IF NOT EXISTS SoccerResults (
    id INT AUTO_INCREMENT PRIMARY KEY,
    homeTeamId INT,
    awayTeamId INT,
    homeScore INT,
    awayScore INT,
    overtime BOOLEAN,
    odds1 FLOAT,
    oddsX FLOAT,
    odds2 FLOAT,
    countryId INT,
    gameDate DATETIME,
    season VARCHAR(20),
    leagueId INT,
    UNIQUE (homeTeamId, awayTeamId, gameDate)
);

CREATE TABLE IF NOT EXISTS parsing (
    done BOOLEAN,
    year INT,
    gameDate DATE,
    league VARCHAR(100),
    page INT
);
