/*
 * Judges a classic export backup from its log file and dump file, whose paths come from
 * properties. If either file is missing, the state is NOT_STARTED. Otherwise the log's
 * modification time must fall in a window around the working date, and the log's termination line
 * decides between completed, completed with error and not completed. A log without the export-done
 * line gives LOG_PARSE_ERROR.
 */
package hr.selsano.dbmon.client.checks;

import hr.selsano.dbmon.client.entity.BackupState;
import hr.selsano.dbmon.client.enums.BACKUP_STATE;
import hr.selsano.dbmon.client.utils.DateUtils;
import hr.selsano.dbmon.client.utils.Grep;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CheckExp {

	private static Logger LOG = LoggerFactory.getLogger(CheckExpDp.class);
	
    @Value("${backup.log:}")
    private String backupFile;
    
    @Value("${backup.dump:}")
    private String backupDumpFile;
    
	public BackupState check(Date date) {

		BackupState backupState = new BackupState();
		backupState.setType("EXPORT");
		
		File fileLog = new File(backupFile);
		
		if (!fileLog.exists()) {
			
			backupState.setState(BACKUP_STATE.NOT_STARTED);
			backupState.setStartDate(date);
			
			return backupState;
			
		} else {
			
			// The log's modification time stands in for both the backup time and, further down,
			// its stop time.
			Date backupDate = new Date(fileLog.lastModified());
			
			File fileDump = new File(backupDumpFile);
			
			if (!fileDump.exists()) {
				
				backupState.setState(BACKUP_STATE.NOT_STARTED);
				backupState.setStartDate(date);
				
				return backupState;
				
			} else {

				Grep grep = new Grep();
				
				try {
					
					if (grep.find(backupFile,"^Export done in .*$") >= 0) {
					
						// The window runs from 8 hours before to 16 hours after the working date,
						// 24 hours in all.
						Date minDate = DateUtils.addHour(DateUtils.getWorkingDate(date), -8);
						Date maxDate = DateUtils.addHour(DateUtils.getWorkingDate(date), 16);
						
						if (!DateUtils.between(backupDate, minDate, maxDate)) {

							backupState.setState(BACKUP_STATE.NOT_STARTED);
							backupState.setStartDate(date);
							
							return backupState;
							
						} else {
							
							// New backup exists, check its state
							
							backupState.setStartDate(backupDate);
							backupState.setStopDate(new Date(fileLog.lastModified()));
							backupState.setSize(fileDump.length());
							
							if (grep.find(backupFile, "^Export terminated .*$") >= 0) {
							
								// Any termination line lacking this exact phrase counts as
								// completed with error.
								if (grep.getSubStr("successfully without warnings").isEmpty()) {
								
									backupState.setState(BACKUP_STATE.COMPLETED_WITH_ERROR);
									
								} else {
								
									backupState.setState(BACKUP_STATE.COMPLETED);
										
								}
									
							} else {
								
								backupState.setState(BACKUP_STATE.NOT_COMPLETED);
									
							}
								
						}
						
					} else {
						
						backupState.setState(BACKUP_STATE.LOG_PARSE_ERROR);
						backupState.setStartDate(date);
						LOG.error(backupFile+" parse error");
						
					}

				} catch (FileNotFoundException e) {
					
					// The log can disappear between the existence test and the read, and that case
					// is reported as not started.
					backupState.setState(BACKUP_STATE.NOT_STARTED);
					backupState.setStartDate(date);
					
				}

			}
			
		}
		
		return backupState;
		
	}
	
}
