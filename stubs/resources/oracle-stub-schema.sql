-- Stand-in for the Oracle server: the dictionary views that the checks read, as tables with the
-- columns they use, and DBMS_SYSTEM.GET_ENV, which answers from the stand-in's own environment.
CREATE TABLE v$instance (host_name VARCHAR(64), version VARCHAR(17));
CREATE TABLE dba_tablespaces (tablespace_name VARCHAR(30), status VARCHAR(9));
CREATE TABLE dba_data_files (file_id INTEGER, file_name VARCHAR(513), tablespace_name VARCHAR(30), bytes BIGINT, maxbytes BIGINT, autoextensible VARCHAR(3));
CREATE TABLE dba_free_space (file_id INTEGER, bytes BIGINT);
CREATE TABLE cdb_data_files (LIKE dba_data_files);
CREATE TABLE cdb_free_space (LIKE dba_free_space);
CREATE TABLE v$rman_backup_subjob_details (input_type VARCHAR(13), status VARCHAR(23), start_time TIMESTAMP, end_time TIMESTAMP, output_bytes BIGINT);
CREATE SCHEMA dbms_system;
CREATE PROCEDURE dbms_system.get_env(IN var VARCHAR(4000), OUT val VARCHAR(4000))
	LANGUAGE JAVA PARAMETER STYLE JAVA EXTERNAL NAME 'CLASSPATH:hr.selsano.dbmon.stubs.OracleStubDriver.getEnv';
