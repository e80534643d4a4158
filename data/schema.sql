-- Schema of the bundled read-only content database (assets/vojo_en.db, vojo_es.db).
-- Table and column names are the ones DatabaseHelper and the model classes query.
-- user_version must stay 0..2 (DatabaseHelper.VERSION = 2).
PRAGMA user_version = 2;

CREATE TABLE android_metadata (locale TEXT);

-- value: version of the content, epoch milliseconds
CREATE TABLE Conf ("key" TEXT PRIMARY KEY, "value" INTEGER);

-- distance in km, stages = number of stages, poly = encoded polyline
CREATE TABLE Way (
	_id INTEGER PRIMARY KEY,
	title TEXT,
	name TEXT,
	distance INTEGER,
	stages INTEGER,
	description TEXT,
	position INTEGER,
	poly TEXT
);

-- distance in km, slope = "metres,height;metres,height;..."
CREATE TABLE Stage (
	_id INTEGER PRIMARY KEY,
	wayId INTEGER NOT NULL,
	position INTEGER,
	name TEXT,
	distance INTEGER,
	description TEXT,
	advices TEXT,
	warnings TEXT,
	byBoat INTEGER DEFAULT 0,
	byBus INTEGER DEFAULT 0,
	byPlane INTEGER DEFAULT 0,
	byTrain INTEGER DEFAULT 0,
	dificulty INTEGER DEFAULT 0,
	poly TEXT,
	slope TEXT
);
CREATE INDEX idx_stage_way ON Stage(wayId);

-- path: file under assets/images/
CREATE TABLE Media (_id INTEGER PRIMARY KEY, author TEXT, site TEXT, path TEXT);
CREATE TABLE WayMedia (wayId INTEGER NOT NULL, mediaId INTEGER NOT NULL);
CREATE TABLE StageMedia (stageId INTEGER NOT NULL, mediaId INTEGER NOT NULL);

-- _id: PoiCategory ids 11..25
CREATE TABLE Category (_id INTEGER PRIMARY KEY, name TEXT);

-- id: 24-character server id; phones and schedules: JSON array text
CREATE TABLE Poi (
	id TEXT PRIMARY KEY,
	name TEXT,
	description TEXT,
	icon TEXT,
	address TEXT,
	lat REAL,
	lng REAL,
	categoryId INTEGER,
	phones TEXT,
	schedules TEXT,
	updated INTEGER
);
CREATE INDEX idx_poi_latlng ON Poi(lat, lng);
CREATE INDEX idx_poi_category ON Poi(categoryId);

CREATE TABLE StagePoi (stageId INTEGER NOT NULL, poiId TEXT NOT NULL);
CREATE INDEX idx_stagepoi_stage ON StagePoi(stageId);
