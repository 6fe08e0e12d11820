-- Tables of the study's database server, which DataManager.uploadData fills.
-- Each table beside Registrations holds the uploaded rows of the app's table of the same name,
-- with the identifier of the participant who sent them. Times are epoch milliseconds.

CREATE TABLE IF NOT EXISTS Registrations (
    useridentifier VARCHAR(36) NOT NULL PRIMARY KEY,
    username TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS Responses (
    useridentifier VARCHAR(36) NOT NULL,
    surveytriggerdetails TEXT,
    surveystarttime BIGINT NOT NULL,
    responsesubmittime BIGINT NOT NULL,
    surveyname TEXT NOT NULL,
    questionprompt TEXT NOT NULL,
    responsetext TEXT NOT NULL,
    responsevalue TEXT NOT NULL,
    finished INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS UsageStats (
    useridentifier VARCHAR(36) NOT NULL,
    intervalstart BIGINT NOT NULL,
    intervalend BIGINT NOT NULL,
    applabel TEXT NOT NULL,
    timeinforeground BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS Activities (
    useridentifier VARCHAR(36) NOT NULL,
    date BIGINT NOT NULL,
    type TEXT NOT NULL,
    confidence INTEGER NOT NULL
);

-- personid is the contact's remote id, never the phone's own id for that person.
CREATE TABLE IF NOT EXISTS Calls (
    useridentifier VARCHAR(36) NOT NULL,
    personid TEXT,
    date BIGINT NOT NULL,
    duration BIGINT NOT NULL,
    type TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS SmsMms (
    useridentifier VARCHAR(36) NOT NULL,
    personid TEXT,
    date BIGINT NOT NULL,
    type TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS Notifications (
    useridentifier VARCHAR(36) NOT NULL,
    date BIGINT NOT NULL,
    details TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS Errors (
    useridentifier VARCHAR(36) NOT NULL,
    time BIGINT NOT NULL,
    message TEXT NOT NULL
);
