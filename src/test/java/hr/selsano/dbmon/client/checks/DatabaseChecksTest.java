package hr.selsano.dbmon.client.checks;

import static hr.selsano.dbmon.client.ApplicationTest.onStub;
import static hr.selsano.dbmon.client.ApplicationTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.selsano.dbmon.client.entity.BackupState;
import hr.selsano.dbmon.client.entity.MonitorData;
import hr.selsano.dbmon.client.entity.StorageSpace;
import hr.selsano.dbmon.client.enums.BACKUP_STATE;
import hr.selsano.dbmon.client.enums.RDBMS_STATE;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The checks that query the database, against the Oracle stand-in with stubs/example-data.sql.
 * The tests' ORACLE_HOME is /proc, a filesystem of its own.
 */
public class DatabaseChecksTest {

	/**
	 * Shared by the tests of this class and closed after them, and the tests only read its data.
	 */
	private static ConfigurableApplicationContext context;

	@BeforeAll
	public static void startProgram() throws Exception {

		// These rows fall in earlier windows. At 16 December 10:00 the window holds the 20:00
		// COMPLETED and 22:00 FAILED runs, and the FAILED one started last. At 15 December the
		// window holds only the 15:59 DB FULL run, and at 14 December only the archive log run.
		context = start(onStub(
				"INSERT INTO v$rman_backup_subjob_details VALUES ('DB INCR', 'COMPLETED', TIMESTAMP '2026-12-15 20:00:00', NULL, 0)",
				"INSERT INTO v$rman_backup_subjob_details VALUES ('DB INCR', 'FAILED', TIMESTAMP '2026-12-15 22:00:00', NULL, 0)",
				"INSERT INTO v$rman_backup_subjob_details VALUES ('DB FULL', 'COMPLETED WITH ERRORS', TIMESTAMP '2026-12-15 15:59:00', NULL, 0)",
				"INSERT INTO v$rman_backup_subjob_details VALUES ('ARCHIVELOG', 'COMPLETED', TIMESTAMP '2026-12-13 22:00:00', NULL, 0)"), "backup.type=rman");

	}

	@AfterAll
	public static void stopProgram() {

		context.close();

	}

	private static Date day(int day, int hour) {

		return new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, 0).getTime();

	}

	private static MonitorData check(ConfigurableApplicationContext context) {

		CheckAll checkAll = context.getBean(CheckAll.class);
		checkAll.check(day(17, 10));

		return checkAll.getMonitorData();

	}

	private static List<String> folders(List<StorageSpace> storage) {

		return storage.stream().map(StorageSpace::getFolder).collect(Collectors.toList());

	}

	@Test
	public void wholePassReadsTheInstance() {

		MonitorData data = check(context);

		assertEquals(RDBMS_STATE.OK, data.getRdbmsState().getState());
		assertEquals("Database is accessible", data.getRdbmsState().getMessage());
		assertEquals("dbhost1", data.getRdbmsInstance().getHostName());
		assertEquals("11.2.0.4.0", data.getRdbmsInstance().getVersion());
		assertEquals(BACKUP_STATE.COMPLETED, data.getBackupState().getState());

	}

	@Test
	public void datafileSpaceOfOnlineTablespacesWithoutUndo() throws Exception {

		// Only online tablespaces other than undo appear, with the sizes set in the example data.
		assertEquals("[DataFileSpace{tablespace='SYSTEM', files=1, free=400, used=600, maxlen=5000}, "
				+ "DataFileSpace{tablespace='USERS', files=3, free=90, used=210, maxlen=1000}]", context.getBean(CheckDataFileSpace.class).check().toString());

	}

	@Test
	public void filesystemsOfDatafilesOracleHomeAndTempDirOnce() {

		List<StorageSpace> storage = context.getBean(CheckStorage.class).check();
		List<String> folders = folders(storage);

		// The datafiles are in the temp dir
		assertEquals(2, folders.size());
		// The datafiles' filesystem is named by its mount point, a prefix of the temp dir path,
		// and since all datafiles share it, it appears once.
		assertTrue(System.getProperty("java.io.tmpdir").startsWith(folders.get(0)));
		assertTrue(storage.get(0).getSize() >= storage.get(0).getFree() && storage.get(0).getFree() > 0);
		assertEquals("/proc", folders.get(1));

	}

	@Test
	public void rmanBackupInTheWindow() {

		CheckRman checkRman = context.getBean(CheckRman.class);
		BackupState backup = checkRman.check(day(17, 10));

		assertEquals(BACKUP_STATE.COMPLETED, backup.getState());
		assertEquals(day(16, 22), backup.getStartDate());
		// 23:00 plus 600000 ms, that is 23:10.
		assertEquals(day(16, 23).getTime() + 600000, backup.getStopDate().getTime());
		assertEquals(123456789, backup.getSize());
		// The run that started last counts
		assertEquals(BACKUP_STATE.NOT_COMPLETED, checkRman.check(day(16, 10)).getState());
		// The window from 14 December 16:00 to 15 December 16:00 holds only the 15:59 DB FULL run,
		// whose COMPLETED WITH ERRORS becomes COMPLETED_WITH_ERROR.
		assertEquals(BACKUP_STATE.COMPLETED_WITH_ERROR, checkRman.check(day(15, 10)).getState());
		// Only an archive log backup
		assertEquals(BACKUP_STATE.NOT_STARTED, checkRman.check(day(14, 10)).getState());

	}

	@Test
	public void emptyInstanceIsSqlErrorWithTheGivenHost() throws Exception {

		// Deleting every v$instance row leaves the query with nothing to find, and the host then
		// comes from rest.host.
		try (ConfigurableApplicationContext context = start(onStub("DELETE FROM v$instance"), "rest.host=monitored")) {

			MonitorData data = check(context);

			assertEquals(RDBMS_STATE.SQL_ERROR, data.getRdbmsState().getState());
			assertEquals("No data found in v$instance", data.getRdbmsState().getMessage());
			assertEquals("monitored", data.getRdbmsInstance().getHostName());

		}

	}

	@Test
	public void version12ReadsTheContainerViews() throws Exception {

		// Version 12 switches to the cdb_ views. With dba_data_files emptied, anything found must
		// come from them, and the moved users02 file puts /dev/shm among the filesystems.
		try (ConfigurableApplicationContext context = start(onStub("UPDATE v$instance SET version = '12.1.0.2.0'", "DELETE FROM dba_data_files",
				"UPDATE cdb_data_files SET file_name = '/dev/shm/users02.dbf' WHERE file_id = 3"))) {

			MonitorData data = check(context);

			// No ONLINE filter on the container views
			assertEquals("[ARCHIVE, SYSTEM, USERS]", data.getDataFileSpace().stream().map(space -> space.getTablespace()).collect(Collectors.toList()).toString());
			assertTrue(folders(data.getStorageSpace()).contains("/dev/shm"));

		}

	}

	@Test
	public void missingDbmsSystemAndRmanViewStillPass() throws Exception {

		// Dropping DBMS_SYSTEM loses ORACLE_HOME and with it /proc, and dropping the RMAN view
		// leaves the backup NOT_STARTED, yet the database state stays OK.
		try (ConfigurableApplicationContext context = start(onStub("DROP SCHEMA dbms_system CASCADE", "DROP TABLE v$rman_backup_subjob_details"), "backup.type=rman")) {

			MonitorData data = check(context);

			assertEquals(RDBMS_STATE.OK, data.getRdbmsState().getState());
			assertEquals(BACKUP_STATE.NOT_STARTED, data.getBackupState().getState());
			assertFalse(folders(data.getStorageSpace()).contains("/proc"));

		}

	}

}
