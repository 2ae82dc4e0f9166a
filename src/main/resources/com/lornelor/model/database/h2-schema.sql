-- Schema of the lornelor database (H2), applied by ConnectionProvider when a provider whose
-- "schema" setting names this file opens the database for the first time in a JVM.

-- list of captured pages kept by com.lornelor.filter.SaveListToDB: URI, file name, change time (epoch ms)
CREATE TABLE IF NOT EXISTS JTWJLB (
	JLH BIGINT AUTO_INCREMENT PRIMARY KEY,
	WZ VARCHAR(1000) NOT NULL,
	WJM VARCHAR(1000),
	XGSJ BIGINT
);
CREATE INDEX IF NOT EXISTS JTWJLB_WZ ON JTWJLB (WZ);

-- relations of com.lornelor.model.relation: a relation is a set of properties, each a name with
-- one or more values
CREATE TABLE IF NOT EXISTS RELATION (
	ID BIGINT AUTO_INCREMENT PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS RELATION_PROP (
	REL_ID BIGINT NOT NULL REFERENCES RELATION (ID) ON DELETE CASCADE,
	NAME VARCHAR(200) NOT NULL,
	IDX INT NOT NULL,
	VAL VARCHAR(4000),
	PRIMARY KEY (REL_ID, NAME, IDX)
);
CREATE INDEX IF NOT EXISTS RELATION_PROP_NAME_VAL ON RELATION_PROP (NAME, VAL);
