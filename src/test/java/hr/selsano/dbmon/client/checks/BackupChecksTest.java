/*
 * Drives the file-based backup checks against a shared temp directory. Each test writes a log and
 * a dump with chosen contents and modification time, then runs one check and asserts the resulting
 * BackupState. One program context configured for Data Pump serves most tests, and checkAll starts
 * a separate context when another backup type is needed. Checks mostly run at 10:00, so the backup
 * window runs from 16:00 the day before to 16:00 that day.
 */
package hr.selsano.dbmon.client.checks;

import static hr.selsano.dbmon.client.ApplicationTest.onStub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.selsano.dbmon.client.ApplicationTest;
import hr.selsano.dbmon.client.entity.BackupState;
import hr.selsano.dbmon.client.enums.BACKUP_STATE;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The backup checks that read a log and a dump file, which each test writes before it checks.
 */
public class BackupChecksTest {

	/**
	 * Its timestamp, 16 December 22:00, is what the Data Pump check reports as the start date.
	 */
	private static final String HEADER = "Export: Release 11.2.0.4.0 - Production on Wed Dec 16 22:00:00 2026\n";

	private static final String JOB = "Job \"SYSTEM\".\"SYS_EXPORT_FULL_01\" ";

	/**
	 * The tests expect lines like this one to be subtracted from the error count that the job
	 * reports.
	 */
	private static final String ORA_31693 = "ORA-31693: Table data object \"SYS\".\"SCHEDULER$_JOB_ARG\" failed to load/unload and is being skipped due to error:\n";

	@TempDir
	static Path dir;

	/**
	 * Built once, so every context started here reads the same data script.
	 */
	private static String[] stub;

	private static ConfigurableApplicationContext context;

	@BeforeAll
	public static void startProgram() throws Exception {

		stub = onStub();
		context = start("expdp");

	}

	@AfterAll
	public static void stopProgram() {

		context.close();

	}

	/**
	 * The backup settings come after the stub settings and point into the temp directory, so the
	 * tests write, and the program reads, the same two files.
	 */
	private static ConfigurableApplicationContext start(String backupType) throws IOException {

		return ApplicationTest.start(stub, "backup.type=" + backupType, "backup.log=" + dir.resolve("backup.log"), "backup.dump=" + dir.resolve("backup.dmp"));

	}

	/**
	 * Months are zero-based Calendar constants, and seconds are always zero.
	 */
	private static Date time(int month, int day, int hour, int minute) {

		return new GregorianCalendar(2026, month, day, hour, minute).getTime();

	}

	/**
	 * Writes the log as Grep reads it on Linux, modified at the given time, and a dump of 1234 bytes.
	 */
	private static void backup(String log, Date modified) throws IOException {

		Files.write(dir.resolve("backup.log"), log.getBytes(Charset.forName("ISO-8859-2")));
		// The checks compare this time with the backup window, as the 15:59 case in exportLog
		// shows.
		dir.resolve("backup.log").toFile().setLastModified(modified.getTime());
		Files.write(dir.resolve("backup.dmp"), new byte[1234]);

	}

	private static BackupState checkAll(String backupType) throws Exception {

		try (ConfigurableApplicationContext context = start(backupType)) {

			CheckAll checkAll = context.getBean(CheckAll.class);
			checkAll.check(time(Calendar.DECEMBER, 17, 10, 0));

			return checkAll.getMonitorData().getBackupState();

		}

	}

	@Test
	public void dataPumpBackup() throws Exception {

		backup(HEADER + JOB + "successfully completed at Wed Dec 16 23:10:00 2026 elapsed 0 01:10:00\n", time(Calendar.DECEMBER, 16, 23, 10));

		CheckAll checkAll = context.getBean(CheckAll.class);
		checkAll.check(time(Calendar.DECEMBER, 17, 10, 0));
		BackupState backup = checkAll.getMonitorData().getBackupState();

		assertEquals("DATAPUMP", backup.getType());
		assertEquals(BACKUP_STATE.COMPLETED, backup.getState());
		assertEquals(time(Calendar.DECEMBER, 16, 22, 0), backup.getStartDate());
		// Compared in whole seconds, so any milliseconds in the stop date don't matter.
		assertEquals(time(Calendar.DECEMBER, 16, 23, 10).getTime() / 1000, backup.getStopDate().getTime() / 1000);
		assertEquals(1234, backup.getSize());

	}

	@Test
	public void dataPumpErrorsLessSchedulerJobArg() throws Exception {

		CheckExpDp checkExpDp = context.getBean(CheckExpDp.class);
		Date date = time(Calendar.DECEMBER, 17, 10, 0);

		// Twelve errors less eleven ORA-31693 lines leaves one, so the backup counts as completed
		// with error. Below, one error less one such line leaves none.
		backup(HEADER + ORA_31693.repeat(11) + JOB + "completed with 12 error(s) at Wed Dec 16 23:10:00 2026\n", date);
		assertEquals(BACKUP_STATE.COMPLETED_WITH_ERROR, checkExpDp.check(date).getState());

		backup(HEADER + ORA_31693 + JOB + "completed with 1 error(s) at Wed Dec 16 23:10:00 2026\n", date);
		assertEquals(BACKUP_STATE.COMPLETED, checkExpDp.check(date).getState());

	}

	@Test
	public void dataPumpHeader() throws Exception {

		CheckExpDp checkExpDp = context.getBean(CheckExpDp.class);
		Date date = time(Calendar.MARCH, 17, 10, 0);

		// A header with Croatian day and month names still gives 16 March 22:00 as the start.
		backup("Export: Release 11.2.0.4.0 - Production on Pon Ožu 16 22:00:00 2026\n" + JOB + "successfully completed at 23:10:00\n", date);
		assertEquals(time(Calendar.MARCH, 16, 22, 0), checkExpDp.check(date).getStartDate());

		// 16:00 the day before to 16:00 the working day
		date = time(Calendar.MARCH, 18, 10, 0);
		// The log was last modified on 17 March at 10:00, before this window opens at 16:00 that
		// day, so nothing started and the start date is the check time.
		assertEquals(BACKUP_STATE.NOT_STARTED, checkExpDp.check(date).getState());
		assertEquals(date, checkExpDp.check(date).getStartDate());

		backup(JOB + "successfully completed at 23:10:00\n", date);
		// The log is now modified inside the window, but the header line with the start time is
		// missing.
		assertEquals(BACKUP_STATE.LOG_PARSE_ERROR, checkExpDp.check(date).getState());

	}

	@Test
	public void missingLogOrDumpIsNotStarted() throws Exception {

		Date date = time(Calendar.DECEMBER, 17, 10, 0);

		backup(HEADER, date);
		// A log without a dump is enough for NOT_STARTED with either backup type.
		Files.delete(dir.resolve("backup.dmp"));
		assertEquals(BACKUP_STATE.NOT_STARTED, context.getBean(CheckExpDp.class).check(date).getState());
		assertEquals(BACKUP_STATE.NOT_STARTED, context.getBean(CheckExp.class).check(date).getState());

		Files.delete(dir.resolve("backup.log"));
		assertEquals(BACKUP_STATE.NOT_STARTED, context.getBean(CheckExpDp.class).check(date).getState());
		assertEquals(BACKUP_STATE.NOT_STARTED, context.getBean(CheckExp.class).check(date).getState());

	}

	@Test
	public void exportBackup() throws Exception {

		backup("Export done in EE8ISO8859P2 character set\nExport terminated successfully without warnings.\n", time(Calendar.DECEMBER, 16, 23, 10));

		BackupState backup = checkAll("exp");

		assertEquals("EXPORT", backup.getType());
		assertEquals(BACKUP_STATE.COMPLETED, backup.getState());
		assertEquals(1234, backup.getSize());

	}

	@Test
	public void exportLog() throws Exception {

		CheckExp checkExp = context.getBean(CheckExp.class);
		Date date = time(Calendar.DECEMBER, 17, 10, 0);

		// Termination with warnings maps to COMPLETED_WITH_ERROR, a missing termination line to
		// NOT_COMPLETED, and a missing character-set line to LOG_PARSE_ERROR.
		backup("Export done in EE8ISO8859P2 character set\nExport terminated successfully with warnings.\n", date);
		assertEquals(BACKUP_STATE.COMPLETED_WITH_ERROR, checkExp.check(date).getState());

		backup("Export done in EE8ISO8859P2 character set\n", date);
		assertEquals(BACKUP_STATE.NOT_COMPLETED, checkExp.check(date).getState());

		backup("Export terminated successfully without warnings.\n", date);
		assertEquals(BACKUP_STATE.LOG_PARSE_ERROR, checkExp.check(date).getState());

		// 15:59 on 16 December is one minute before the window that the 17 December check opens at
		// 16:00.
		backup("Export done in EE8ISO8859P2 character set\n", time(Calendar.DECEMBER, 16, 15, 59));
		assertEquals(BACKUP_STATE.NOT_STARTED, checkExp.check(date).getState());

	}

	@Test
	public void otherBackupTypeIsNotStarted() throws Exception {

		// An unknown type reports NOT_STARTED, with the check time as its start date.
		BackupState backup = checkAll("none");

		assertEquals(BACKUP_STATE.NOT_STARTED, backup.getState());
		assertEquals(time(Calendar.DECEMBER, 17, 10, 0), backup.getStartDate());

	}

}
