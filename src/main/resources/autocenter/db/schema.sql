-- Tables of the database mode (<db>: all of them; <acdb>: the access-control ones), MySQL
-- dialect (MariaDB). Load once into an empty database:  mariadb autocenter < schema.sql
-- The connection string must set sql_auto_is_null=1: the server reads a new row's id with
-- "SELECT id ... WHERE id IS NULL" right after the INSERT.

CREATE TABLE IF NOT EXISTS ac_users (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100) NOT NULL DEFAULT '',
  username VARCHAR(100) NOT NULL DEFAULT '',
  password VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS ac_groups (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100) NOT NULL DEFAULT '',
  description VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS ac_zones (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100) NOT NULL DEFAULT '',
  description VARCHAR(255) NOT NULL DEFAULT '',
  requirestate INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ac_persons (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100) NOT NULL DEFAULT '',
  familyname VARCHAR(100) NOT NULL DEFAULT '',
  surname VARCHAR(100) NOT NULL DEFAULT '',
  egn VARCHAR(20) NOT NULL DEFAULT '',
  position VARCHAR(100) NOT NULL DEFAULT '',
  computername VARCHAR(100) NOT NULL DEFAULT '',
  username VARCHAR(100) NOT NULL DEFAULT '',
  active INT NOT NULL DEFAULT 1,
  inzoneid INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ac_personcards (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  personid INT NOT NULL,
  card VARCHAR(20) NOT NULL,
  KEY (card),
  FOREIGN KEY (personid) REFERENCES ac_persons (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS ac_persongroups (
  personid INT NOT NULL,
  acgroupid INT NOT NULL,
  PRIMARY KEY (personid, acgroupid),
  FOREIGN KEY (personid) REFERENCES ac_persons (id) ON DELETE CASCADE,
  FOREIGN KEY (acgroupid) REFERENCES ac_groups (id) ON DELETE CASCADE
);

-- locktype is the device type: 4 GD08AC, 11 GD09ACEM, 12 GD14REC, 13 GD14REC_V2, 14 GD14REC_V3;
-- rows with a parentid are the RS-485 devices of that controller (types as in Device).
CREATE TABLE IF NOT EXISTS ac_controllers (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parentid INT NOT NULL DEFAULT 0,
  name VARCHAR(100) NOT NULL DEFAULT '',
  mac VARCHAR(20) NOT NULL DEFAULT '',
  `key` VARCHAR(100) NOT NULL DEFAULT '',
  ip VARCHAR(100) NOT NULL DEFAULT '',
  locktype INT NOT NULL DEFAULT 0,
  monitor INT NOT NULL DEFAULT 0,
  zone1id INT NOT NULL DEFAULT 0,
  zone2id INT NOT NULL DEFAULT 0,
  acautoupdate INT NOT NULL DEFAULT 0
);

-- Per-controller settings by number (999: RS-485 silence).
CREATE TABLE IF NOT EXISTS ac_inoutproperties (
  controllerid INT NOT NULL,
  id INT NOT NULL,
  value VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (controllerid, id),
  FOREIGN KEY (controllerid) REFERENCES ac_controllers (id) ON DELETE CASCADE
);

-- Access periods on a door controller; NULL dates mean no limit, weekdef is the hex week
-- definition of ACPeriod.
CREATE TABLE IF NOT EXISTS ac_personaccess (
  controllerid INT NOT NULL,
  personid INT NOT NULL,
  fromdate DATETIME NULL,
  todate DATETIME NULL,
  fromtime DATETIME NULL,
  totime DATETIME NULL,
  weekdef VARCHAR(240) NULL,
  PRIMARY KEY (controllerid, personid),
  FOREIGN KEY (controllerid) REFERENCES ac_controllers (id) ON DELETE CASCADE,
  FOREIGN KEY (personid) REFERENCES ac_persons (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS ac_groupaccess (
  controllerid INT NOT NULL,
  acgroupid INT NOT NULL,
  fromdate DATETIME NULL,
  todate DATETIME NULL,
  fromtime DATETIME NULL,
  totime DATETIME NULL,
  weekdef VARCHAR(240) NULL,
  PRIMARY KEY (controllerid, acgroupid),
  FOREIGN KEY (controllerid) REFERENCES ac_controllers (id) ON DELETE CASCADE,
  FOREIGN KEY (acgroupid) REFERENCES ac_groups (id) ON DELETE CASCADE
);

-- Card reads: status 1 granted, 2 refused (personid 0: unknown card); readerid as the board
-- sends it.
CREATE TABLE IF NOT EXISTS ac_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  eventdate DATETIME NOT NULL,
  controllerid INT NOT NULL DEFAULT 0,
  personid INT NOT NULL DEFAULT 0,
  acgroupid INT NOT NULL DEFAULT 0,
  card VARCHAR(20) NOT NULL DEFAULT '',
  readerid INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  zone VARCHAR(100) NOT NULL DEFAULT '',
  KEY (eventdate),
  KEY (personid)
);
