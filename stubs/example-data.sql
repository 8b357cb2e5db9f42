-- Stand-in for the Oracle server: an example of the data script that jdbc:oraclestub:<file> loads.
-- Each statement ends with ; at the end of a line.
INSERT INTO v$instance VALUES ('dbhost1', '11.2.0.4.0');
INSERT INTO dba_tablespaces VALUES ('SYSTEM', 'ONLINE');
INSERT INTO dba_tablespaces VALUES ('USERS', 'ONLINE');
INSERT INTO dba_tablespaces VALUES ('UNDOTBS1', 'ONLINE');
INSERT INTO dba_tablespaces VALUES ('ARCHIVE', 'OFFLINE');
-- file_id, file_name, tablespace_name, bytes, maxbytes, autoextensible
INSERT INTO dba_data_files VALUES (1, '/tmp/oradata/system01.dbf', 'SYSTEM', 1000, 5000, 'YES');
INSERT INTO dba_data_files VALUES (2, '/tmp/oradata/users01.dbf', 'USERS', 100, 500, 'YES');
INSERT INTO dba_data_files VALUES (3, '/tmp/oradata/users02.dbf', 'USERS', 200, 900, 'NO');
INSERT INTO dba_data_files VALUES (6, '/tmp/oradata/users03.dbf', 'USERS', 300, 300, 'NO');
INSERT INTO dba_data_files VALUES (4, '/tmp/oradata/undotbs01.dbf', 'UNDOTBS1', 300, 300, 'NO');
INSERT INTO dba_data_files VALUES (5, '/tmp/oradata/archive01.dbf', 'ARCHIVE', 400, 400, 'NO');
-- users03.dbf has no free extents
INSERT INTO dba_free_space VALUES (1, 300);
INSERT INTO dba_free_space VALUES (1, 100);
INSERT INTO dba_free_space VALUES (2, 40);
INSERT INTO dba_free_space VALUES (3, 50);
-- on 12c the checks read these instead
INSERT INTO cdb_data_files SELECT * FROM dba_data_files;
INSERT INTO cdb_free_space SELECT * FROM dba_free_space;
-- input_type, status, start_time, end_time, output_bytes
INSERT INTO v$rman_backup_subjob_details VALUES ('DB FULL', 'COMPLETED', TIMESTAMP '2026-12-16 22:00:00', TIMESTAMP '2026-12-16 23:10:00', 123456789);
