/*
 * Reports space per tablespace with SQL against the Oracle data dictionary, producing one row per
 * tablespace that is mapped onto DataFileSpace by column alias. check reads the dba_ views and
 * keeps only files of online tablespaces, while checkCdb reads the cdb_ views that span the
 * containers. Both leave out tablespaces whose names start with UNDO, and both translate Spring
 * data-access errors into the application's own exceptions.
 */
package hr.selsano.dbmon.client.checks;

import hr.selsano.dbmon.client.entity.DataFileSpace;
import hr.selsano.dbmon.client.exceptions.RdbmsNotConnectedException;
import hr.selsano.dbmon.client.exceptions.RdbmsQueryException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CheckDataFileSpace {

	@Autowired
	private JdbcTemplate jdbc;
	
	public List<DataFileSpace> check() throws RdbmsNotConnectedException, RdbmsQueryException {
		
		try {
			
			// For each file, free space is the sum of its dba_free_space extents, and maxlen is
			// maxbytes when the file is autoextensible, otherwise its current size. These values
			// are then summed per tablespace, with NVL counting a file that has no free-space row
			// as zero free. Results are in bytes, ordered by tablespace name.
			String sql= "SELECT tablespace, files, ROUND (free,2) free, ROUND (Used,2) used, ROUND (maxlen,2) maxlen " + 
							"FROM (  SELECT count(d.file_id) As files, " + 
							    						   "d.tablespace_name AS Tablespace, " + 
							    						   "SUM (NVL (f.bytes, 0) ) AS Free, " + 
							    						   "SUM (d.bytes-f.bytes)   AS Used, " + 
							    						   "SUM (d.maxlen)  AS Maxlen " + 
							    	  "FROM ( SELECT file_id, " + 
							                   	 "SUM (bytes) bytes  " + 
							             	 "FROM dba_free_space  " + 
							    		   "GROUP BY file_id) f, " + 
							         "( SELECT df.file_id, " + 
							                  "df.tablespace_name,  " + 
							                  "df.file_name,  " + 
							                  "df.bytes, " + 
							                  "DECODE (df.autoextensible, 'YES', df.maxbytes, df.bytes) maxlen " + 
							           "FROM dba_data_files df,dba_tablespaces dt " + 
							           "where dt.tablespace_name (+)= df.tablespace_name " + 
							             "AND dt.status = 'ONLINE') d " + 
							 "WHERE f.file_id(+) = d.file_id " + 
							 "and d.tablespace_name not like 'UNDO%' " + 
							 "GROUP BY d.tablespace_name) " + 
						"ORDER BY 1";
			
			// BeanPropertyRowMapper sets properties by matching the aliases tablespace, files,
			// free, used and maxlen; a query with no rows gives an empty list.
			List<DataFileSpace> rows = jdbc.query(sql, new BeanPropertyRowMapper<DataFileSpace>(DataFileSpace.class));
			
			return rows;			
				
		} catch (CannotGetJdbcConnectionException e) {
			
			// The connection failure is caught before DataAccessException because it is a subclass
			// of it; in the other order it would be reported as a query error.
			throw new RdbmsNotConnectedException(e.getMessage());
			
		} catch (DataAccessException e) {
			
			throw new RdbmsQueryException(e.getMessage());
			
		}
		
	}
	
	public List<DataFileSpace> checkCdb() throws RdbmsNotConnectedException, RdbmsQueryException {
		
		try {
			
			// Rows are grouped by tablespace name alone, so tablespaces with the same name in
			// different containers are summed into one row, and unlike check there is no
			// online-status filter.
			String sql= "SELECT tablespace, files, ROUND (free,2) free, ROUND (Used,2) used, ROUND (maxlen,2) maxlen " + 
							"FROM (  SELECT count(d.file_id) As files, " + 
							    						   "d.tablespace_name AS Tablespace, " + 
							    						   "SUM (NVL (f.bytes, 0) ) AS Free, " + 
							    						   "SUM (d.bytes-f.bytes)   AS Used, " + 
							    						   "SUM (d.maxlen)  AS Maxlen " + 
							    	  "FROM ( SELECT file_id, " + 
							                   	 "SUM (bytes) bytes  " + 
							             	 "FROM cdb_free_space  " + 
							    		   "GROUP BY file_id) f, " + 
							         "( SELECT file_id,  " + 
							                  "tablespace_name,  " + 
							                  "file_name,  " + 
							                  "bytes, " + 
							                  "DECODE (autoextensible, 'YES', maxbytes, bytes) maxlen " + 
							           "FROM cdb_data_files) d " + 
							 "WHERE f.file_id(+) = d.file_id " + 
							 "and d.tablespace_name not like 'UNDO%' " + 
							 "GROUP BY d.tablespace_name) " + 
						"ORDER BY 1";
			
			List<DataFileSpace> rows = jdbc.query(sql, new BeanPropertyRowMapper<DataFileSpace>(DataFileSpace.class));
			
			return rows;			
				
		} catch (CannotGetJdbcConnectionException e) {
			
			throw new RdbmsNotConnectedException(e.getMessage());
			
		} catch (DataAccessException e) {
			
			throw new RdbmsQueryException(e.getMessage());
			
		}
		
	}
	
}
