/*
 * Judges a Data Pump export from its log and dump files. The start time is parsed from the log's
 * "Export:" header line, using English or Croatian month names, and must fall in the window around
 * the working date. The job completion line then sets the state, with the error count adjusted for
 * one known ORA-31693 message. Missing files, a missing or unparsable header and other exceptions
 * map to NOT_STARTED, LOG_PARSE_ERROR or UNKNOWN_ERROR, with the pass time as start date.
 */
package hr.selsano.dbmon.client.checks;

import hr.selsano.dbmon.client.entity.BackupState;
import hr.selsano.dbmon.client.enums.BACKUP_STATE;
import hr.selsano.dbmon.client.utils.DateUtils;
import hr.selsano.dbmon.client.utils.Grep;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CheckExpDp {

	private static Logger LOG = LoggerFactory.getLogger(CheckExpDp.class);
	
    @Value("${backup.log:}")
    private String backupFile;
        
    @Value("${backup.dump:}")
    private String backupDumpFile;
    
	public BackupState check(Date date) {
		
		BackupState backupState = new BackupState();
		backupState.setType("DATAPUMP");
		
		File fileLog = new File(backupFile);
				
		if (!fileLog.exists()) {
			
			backupState.setState(BACKUP_STATE.NOT_STARTED);
			backupState.setStartDate(date);
			
			LOG.error(backupFile+" does not exist");
			
			return backupState;
			
		} else {
			
			File fileDump = new File(backupDumpFile);
			
			if (!fileDump.exists()) {
				
				backupState.setState(BACKUP_STATE.NOT_STARTED);
				backupState.setStartDate(date);
				
				LOG.error(backupDumpFile+" does not exist");
				
				return backupState;
				
			} else {
	
				Grep grep = new Grep();
				
				try {

					// The header must end with weekday, month, day, time and four-digit year; the
					// substring taken below starts at the month, so the date format needs no
					// weekday.
					if (grep.find(backupFile,"^Export: .*\\w{3} \\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} \\d{4}$") >= 0) {
						
						Date workingDate = DateUtils.getWorkingDate(date);
						
						Date backupDate;

						SimpleDateFormat formatParserEn = new SimpleDateFormat("MMM d H:m:s yyyy",Locale.ENGLISH);
						
						String dateStr = grep.getSubStr("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} \\d{4}");

						// Rewrites the unaccented prefix to the accented spelling so that the
						// Croatian locale can recognise that month.
						if (dateStr.toUpperCase().startsWith("OZU")) dateStr="Ožu"+dateStr.substring(3);
						
						try {
						
							backupDate = formatParserEn.parse(dateStr);
							
						} catch (ParseException e) {
						
							// If this parse fails too, its ParseException is turned into
							// LOG_PARSE_ERROR by the outer catch.
							SimpleDateFormat formatParserHr = new SimpleDateFormat("MMM d H:m:s yyyy",new Locale("hr","HR"));
						
							backupDate = formatParserHr.parse(dateStr);						
							
						}

						Date minDate = DateUtils.addHour(workingDate, -8);
						Date maxDate = DateUtils.addHour(workingDate, 16);
						
						if (!DateUtils.between(backupDate, minDate, maxDate)) {
							
							backupState.setState(BACKUP_STATE.NOT_STARTED);
							backupState.setStartDate(date);
							
							LOG.error("No new backups");
							
							return backupState;
							
						} else {
							
							// New backup exists, check its state
							
							backupState.setStartDate(backupDate);
							// The stop time is the log's modification time, and the size is the
							// dump file's length in bytes.
							backupState.setStopDate(new Date(fileLog.lastModified()));
							backupState.setSize(fileDump.length());
							
							if (grep.find(backupFile, "^Job \".*\".\".*\".* completed ") >= 0) {
								
								// A completion line containing "successfully" gives COMPLETED;
								// otherwise the count after "with" decides.
								if (grep.getSubStr("successfully").isEmpty()) {
									
									// For example, "with 12" gives 12 errors. If no such text is
									// found, errors stays 0 and the state is COMPLETED.
									String errStr = grep.getSubStr("with \\d+");
									
									int errors=0;
									
									if (!errStr.isEmpty()) {
										
										// remove prefix 'with '
										errStr = errStr.substring(4).trim();
										// A number too large for int throws NumberFormatException,
										// which the final catch reports as UNKNOWN_ERROR.
										errors = Integer.parseInt(errStr);
										
										// remove error for not existing SCHEDULER$_JOB_ARG table
										
										if (grep.find(backupFile,"^ORA-31693:.*\"SCHEDULER\\$_JOB_ARG\"") >= 0) {

											// Each line reporting ORA-31693 for SCHEDULER$_JOB_ARG
											// lowers the count by one, the first via find and the
											// rest via findNext. For example, "with 3" plus two
											// such lines leaves 1 and COMPLETED_WITH_ERROR, while
											// "with 2" plus two lines leaves 0 and COMPLETED.
											errors--;
											
											while (grep.findNext() >= 0) {
												
												errors--;
												
											}
											
										}
										
									}
									
									if (errors>0) {
									
										backupState.setState(BACKUP_STATE.COMPLETED_WITH_ERROR);
										
									} else {
									
										backupState.setState(BACKUP_STATE.COMPLETED);
										
									}
									
									
									
								} else {
									
									backupState.setState(BACKUP_STATE.COMPLETED);
									
								}
									
							} else {
								
								// Here the start and stop dates and the size are already set,
								// unlike the header parse failure below.
								backupState.setState(BACKUP_STATE.LOG_PARSE_ERROR);
								
							}
								
						}
						
					} else {
						
						backupState.setState(BACKUP_STATE.LOG_PARSE_ERROR);
						backupState.setStartDate(date);
						
						LOG.error(backupFile+" parse error");
						
					}
					
				} catch (FileNotFoundException e) {
					
					backupState.setState(BACKUP_STATE.NOT_STARTED);
					backupState.setStartDate(date);
					
					LOG.error(e.getMessage());					
					
				} catch (ParseException e) {

					backupState.setState(BACKUP_STATE.LOG_PARSE_ERROR);
					backupState.setStartDate(date);
					
					LOG.error(e.getMessage());					
										
				} catch (Exception e) {

					backupState.setState(BACKUP_STATE.UNKNOWN_ERROR);
					backupState.setStartDate(date);
					
					LOG.error(e.getMessage());					
					
				}

			}
			
		}
		
		return backupState;
		
	}
	
}
