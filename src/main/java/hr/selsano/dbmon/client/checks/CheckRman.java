/*
 * Derives the RMAN backup state from v$rman_backup_subjob_details. It fetches database subjobs
 * that started within a window around the working date and maps the status of the latest one onto
 * a BACKUP_STATE. The state starts as UNKNOWN_ERROR with the pass time as start date, and a status
 * not listed below keeps that state. An ORA-00942 error is reported as NOT_STARTED, and any other
 * exception goes to the caller, where CheckAll records it as a generic database error.
 */
package hr.selsano.dbmon.client.checks;

import hr.selsano.dbmon.client.entity.BackupState;
import hr.selsano.dbmon.client.entity.RmanBackupDetails;
import hr.selsano.dbmon.client.enums.BACKUP_STATE;
import hr.selsano.dbmon.client.utils.DateUtils;

import java.sql.SQLSyntaxErrorException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CheckRman {

	@Autowired
	private JdbcTemplate jdbc;
	
 	public BackupState check(Date date) {
		
		BackupState backupState = new BackupState();
 		backupState.setType("RMAN");
 		backupState.setState(BACKUP_STATE.UNKNOWN_ERROR);
		backupState.setStartDate(date);
 		
		try {
			
			Date workingDate = DateUtils.getWorkingDate(date);
			
			// trunc moves the working date to midnight, so the window runs from 8 hours before to
			// 16 hours after that midnight, with both ends included by BETWEEN; input_type must
			// contain DB.
			String sql = "SELECT start_time, end_time, status, output_bytes FROM v$rman_backup_subjob_details " +
							"WHERE input_type like '%DB%' " + 
							"AND start_time between  (trunc(:checkdate) - interval '8' hour) and (trunc(:checkdate) + interval '16' hour)";			
	
			// workingDate is passed once for each :checkdate placeholder, in order.
			List<RmanBackupDetails> rows = jdbc.query(sql, new BeanPropertyRowMapper<RmanBackupDetails>(RmanBackupDetails.class), workingDate, workingDate);
			
			if (rows.size() < 1) {
				
				backupState.setState(BACKUP_STATE.NOT_STARTED);
				
				return backupState;
				
			} else {

				// Only the subjob that started last is used, so a retry counts instead of the run
				// before it. The query has no ORDER BY.
				RmanBackupDetails row = Collections.max(rows, Comparator.comparing(RmanBackupDetails::getStart_time));
				
				String rowStatus = row.getStatus().toUpperCase();
				
				if (rowStatus.compareToIgnoreCase("COMPLETED") == 0) {
					
					backupState.setState(BACKUP_STATE.COMPLETED);
					
				} else if (rowStatus.compareToIgnoreCase("RUNNING WITH WARNINGS") == 0 || rowStatus.compareToIgnoreCase("FAILED") == 0) {
					
					// A subjob that is still running, even with warnings, or one that failed
					// counts as not completed.
					backupState.setState(BACKUP_STATE.NOT_COMPLETED);
					
				} else if (rowStatus.compareToIgnoreCase("COMPLETED WITH WARNINGS") == 0 || rowStatus.compareToIgnoreCase("COMPLETED WITH ERRORS") == 0) {
  							
					backupState.setState(BACKUP_STATE.COMPLETED_WITH_ERROR);
					
				} else {
					
					backupState.setState(BACKUP_STATE.UNKNOWN_ERROR);
					
				}
				
				// For every status, the start time, stop time and size come from the chosen
				// subjob, replacing the default start date.
				backupState.setStartDate(row.getStart_time());
				backupState.setStopDate(row.getEnd_time());
				backupState.setSize(row.getOutput_bytes());
				
				return backupState;
				
			}
			
		} catch (BadSqlGrammarException e) {			
			
			// ORA-00942 (view not accessible) is reported as no backup
			if (e.getCause() instanceof SQLSyntaxErrorException) {
				
				SQLSyntaxErrorException se = (SQLSyntaxErrorException) e.getCause();
				
				if (se.getErrorCode() == 942) {
					
					backupState.setState(BACKUP_STATE.NOT_STARTED);
					
					return backupState;
					
				} else {
					
					throw e;
					
				}
			
			} else {
				
				throw e;
				
			}
		
		}
		
		
	}

}
