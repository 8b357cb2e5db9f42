/*
 * Reads the database host name and version from v$instance into an RdbmsInstance. The instance is
 * attached to the monitor record before any query runs, so the caller keeps it even when this
 * method throws. A configured host name takes precedence over the database's own. On connection or
 * query failure the version becomes "???", and without a configured name the local machine's host
 * name is used.
 */
package hr.selsano.dbmon.client.checks;

import hr.selsano.dbmon.client.entity.MonitorData;
import hr.selsano.dbmon.client.entity.RdbmsInstance;
import hr.selsano.dbmon.client.exceptions.RdbmsNotConnectedException;
import hr.selsano.dbmon.client.exceptions.RdbmsQueryException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CheckRdbms {

	@Autowired
	private JdbcTemplate jdbc;
	
    @Value("${rest.host:}")
    private String restHost;
	
	public RdbmsInstance check(MonitorData monitorData) throws RdbmsQueryException, RdbmsNotConnectedException, UnknownHostException {
		
		RdbmsInstance rdbmsInstance = new RdbmsInstance();
		monitorData.setRdbmsInstance(rdbmsInstance);
				
		try {
			
			// Check if host name is overriden
			if (!restHost.isEmpty()) rdbmsInstance.setHostName(restHost);
			
			String sql = "select HOST_NAME ,VERSION from v$instance";
			
			// Only the first row is used; the mapper fills hostName and version from the HOST_NAME
			// and VERSION columns.
			List<RdbmsInstance> rows = jdbc.query(sql, new BeanPropertyRowMapper<RdbmsInstance>(RdbmsInstance.class));
			
			if (rows.size() < 1) {
				
				throw new RdbmsQueryException("No data found in v$instance");
				
			} else {
			
				rdbmsInstance.setVersion(rows.get(0).getVersion());
				
				// Get host name from SQL if not overriden
				if (restHost.isEmpty()) rdbmsInstance.setHostName(rows.get(0).getHostName());
				
			}
			
			return rdbmsInstance;
					
		} catch (CannotGetJdbcConnectionException e) {

			// Use supplied host name, or local host name if not supplied
			if (restHost.isEmpty()) rdbmsInstance.setHostName(InetAddress.getLocalHost().getHostName());
			// If the local host lookup above fails, its UnknownHostException leaves this method in
			// place of the database exception.
			rdbmsInstance.setVersion("???");
			
			throw new RdbmsNotConnectedException(e.getMessage());
		
		} catch (DataAccessException e) {

			// Use supplied host name, or local host name if not supplied
			if (restHost.isEmpty()) rdbmsInstance.setHostName(InetAddress.getLocalHost().getHostName());
			rdbmsInstance.setVersion("???");

			throw new RdbmsQueryException(e.getMessage());
			
		}
		
	}
	
}
