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
