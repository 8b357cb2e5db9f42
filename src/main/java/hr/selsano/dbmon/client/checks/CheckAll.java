/*
 * Builds one monitor record per call to check, in order: database identity, the backup state for
 * the configured backup type, data-file and storage space, and finally the database state. The
 * record is replaced at the start of each check, and getMonitorData returns it, or null before the
 * first check. A failure in any database step ends the sequence and becomes a database state and
 * message, so later parts of the record stay unset.
 */
package hr.selsano.dbmon.client.checks;

import hr.selsano.dbmon.client.entity.BackupState;
import hr.selsano.dbmon.client.entity.MonitorData;
import hr.selsano.dbmon.client.entity.RdbmsState;
import hr.selsano.dbmon.client.enums.BACKUP_STATE;
import hr.selsano.dbmon.client.enums.RDBMS_STATE;
import hr.selsano.dbmon.client.exceptions.RdbmsNotConnectedException;
import hr.selsano.dbmon.client.exceptions.RdbmsQueryException;
import hr.selsano.dbmon.client.utils.DateUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CheckAll {

	private static Logger LOG = LoggerFactory.getLogger(CheckAll.class);
	
	private MonitorData monitorData = null;
	
	@Autowired
	private JdbcTemplate jdbc;
	
	@Autowired
	CheckExpDp checkExpDp;

	@Autowired
	CheckExp checkExp;

	@Autowired
	CheckRman checkRman;
	
	@Autowired
	CheckStorage checkStorage;
	
	@Autowired
	CheckRdbms checkRdbms;
	
	@Autowired
	CheckDataFileSpace checkDataFileSpace;
	
    @Value("${backup.type:expdp}")
	private String backupType;
	
    @Value("${rest.customer:}")
    private String restCustomer;
    
	public void check(Date date) {
		
		monitorData = new MonitorData();
		
		monitorData.setDate(DateUtils.getWorkingDate(date));

		monitorData.setRdbmsState(new RdbmsState());
		
		monitorData.setCustomer(restCustomer);
		
		try {
			
			System.out.println("Checking database");
			
			// Must run first because it attaches the instance whose version is tested below; if it
			// throws, the backup and space steps are skipped.
			checkRdbms.check(monitorData);

			System.out.println("Checking backup");

			// Matching ignores case, and any other value, including an empty one, records
			// NOT_STARTED with the pass time.
			if (backupType.compareToIgnoreCase("expdp") == 0) {
				
				monitorData.setBackupState(checkExpDp.check(date));
				
			} else if (backupType.compareToIgnoreCase("exp") == 0) {
				
				monitorData.setBackupState(checkExp.check(date));

			} else if (backupType.compareToIgnoreCase("rman") == 0) {
			
				monitorData.setBackupState(checkRman.check(date));

			} else {
				
				monitorData.setBackupState(new BackupState());
				monitorData.getBackupState().setState(BACKUP_STATE.NOT_STARTED);
				monitorData.getBackupState().setStartDate(date);
				
			}

			System.out.println("Checking storage");

			// Check if DB is recent 12c version (it uses CDB$ROOT DB)
			if (monitorData.getRdbmsInstance().getVersion().startsWith("12")) {
				
				monitorData.setDataFileSpace(checkDataFileSpace.checkCdb());
				monitorData.setStorageSpace(checkStorage.checkCdb());
				
			} else {
				
				monitorData.setDataFileSpace(checkDataFileSpace.check());
				monitorData.setStorageSpace(checkStorage.check());
				
			}
			
			// OK is set only after every step has returned, so a failed data-file space query
			// reports SQL_ERROR even though the backup state is already filled.
			monitorData.getRdbmsState().setState(RDBMS_STATE.OK);
			monitorData.getRdbmsState().setMessage("Database is accessible");

			
		} catch (RdbmsNotConnectedException e) {
			
			monitorData.getRdbmsState().setState(RDBMS_STATE.NOT_CONNECTED);
			monitorData.getRdbmsState().setMessage(e.getMessage());
			
		} catch (RdbmsQueryException e) {
			
			monitorData.getRdbmsState().setState(RDBMS_STATE.SQL_ERROR);
			monitorData.getRdbmsState().setMessage(e.getMessage());
	
		} catch (Exception e) {
			
			// Catches anything else, such as an UnknownHostException from the database step or a
			// runtime error from a backup check.
			monitorData.getRdbmsState().setState(RDBMS_STATE.GENERIC_ERROR);
			monitorData.getRdbmsState().setMessage(e.getMessage());
	
		}
		
	}
	
	public MonitorData getMonitorData() {
		
		return monitorData;
		
	}
	
}
