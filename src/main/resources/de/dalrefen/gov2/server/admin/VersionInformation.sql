-- Tables the server library reads and writes (RegisterMBeanServlet: version row at start, DB self-test)
CREATE TABLE IF NOT EXISTS VersionInformation (
  component VARCHAR(255) NOT NULL,
  drarirenVersion VARCHAR(255) NOT NULL,
  installDate TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ActiveAdminServerLock (
  server VARCHAR(255) NOT NULL,
  lockDate TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
-- Configuration versions of the database configuration store (DatabaseStoreBean)
CREATE TABLE IF NOT EXISTS ConfigurationStore (
  componentKey VARCHAR(64) NOT NULL,
  version TIMESTAMP NOT NULL,
  configurationName VARCHAR(255) NOT NULL,
  userName VARCHAR(255),
  userRole VARCHAR(255),
  comment VARCHAR(2000),
  changeList TEXT,
  schemaVersion VARCHAR(32),
  document TEXT NOT NULL,
  PRIMARY KEY (componentKey, version, configurationName)
);
-- Certificates the components use, for the expiry check (CertCheckBean)
CREATE TABLE IF NOT EXISTS CertificateCheck (
  component VARCHAR(255) NOT NULL,
  description VARCHAR(255),
  subjectDN VARCHAR(1000),
  issuerDN VARCHAR(1000),
  serialNumber VARCHAR(100),
  notAfter TIMESTAMP NOT NULL
);
-- Job bookkeeping per type, component and server (JobsAOBean)
CREATE TABLE IF NOT EXISTS Jobs (
  typeOfJob VARCHAR(255) NOT NULL,
  component VARCHAR(255) NOT NULL,
  activeServer VARCHAR(255) NOT NULL,
  nextUpdate TIMESTAMP,
  heartBeat TIMESTAMP,
  progress INTEGER NOT NULL DEFAULT 0,
  lastRun TIMESTAMP,
  lastMessage VARCHAR(2000),
  lastDuration BIGINT NOT NULL DEFAULT 0
);
