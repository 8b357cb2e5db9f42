/*
 * Reports total and usable disk space for each filesystem that holds Oracle data files, the
 * ORACLE_HOME directory or the JVM temp directory. Data file paths come from a dictionary view and
 * ORACLE_HOME comes from DBMS_SYSTEM.GET_ENV. FileRoots maps each path to its mount point or drive
 * root, so several files on one filesystem yield a single entry. The distinct roots are sorted and
 * turned into StorageSpace records.
 */
package hr.selsano.dbmon.client.checks;

import hr.selsano.dbmon.client.entity.StorageSpace;
import hr.selsano.dbmon.client.utils.FileRoots;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Service;

@Service
public class CheckStorage {
    @Autowired
    private JdbcTemplate jdbc;

    public List<StorageSpace> check() {
        return checkStorage("SELECT FILE_NAME FROM DBA_DATA_FILES");
    }

    /**
     * Same check as check, but it reads file names from CDB_DATA_FILES instead of DBA_DATA_FILES.
     */
    public List<StorageSpace> checkCdb() {
        return checkStorage("SELECT FILE_NAME FROM CDB_DATA_FILES");
    }

    private List<StorageSpace> checkStorage(String sql) {
        final ArrayList<StorageSpace> storageSpaceList = new ArrayList<StorageSpace>();

        // Built before any path is added, because its constructor loads the mount point or drive
        // list for the current OS. On an unrecognised OS it ignores every path, and the returned
        // list is empty.
        FileRoots roots = new FileRoots();

        for (String row : jdbc.query(sql, new SingleColumnRowMapper<String>(String.class))) {
            roots.addPath(row);
        }

        // GET_ENV takes the variable name in var and returns its server-side value in the out
        // parameter val.
        SimpleJdbcCall jdbcCall = new SimpleJdbcCall(jdbc)
                .withCatalogName("DBMS_SYSTEM")
                .withProcedureName("GET_ENV")
                .declareParameters(
                        new SqlParameter("var", Types.VARCHAR),
                        new SqlOutParameter("val", Types.VARCHAR)
                );

        MapSqlParameterSource paramMap = new MapSqlParameterSource()
                .addValue("var", "ORACLE_HOME")
                .addValue("val", "");

        // DBMS_SYSTEM may be missing or inaccessible; ORACLE_HOME is then skipped
        try {
            Map<String,Object> resultMap = jdbcCall.execute(paramMap);
            roots.addPath(resultMap.get("val").toString());
        } catch (BadSqlGrammarException e) {
            // Only a BadSqlGrammarException caused by an SQLException with vendor code 6550 is
            // swallowed; anything else propagates and aborts the whole check.
            if(!(e.getCause() instanceof SQLException)) {
                throw e;
            }
            SQLException se = (SQLException) e.getCause();
            if(se.getErrorCode() != 6550) {
                throw e;
            }
        } catch (InvalidDataAccessApiUsageException e) {
             // The message text must match exactly, ignoring case; any other wording propagates.
             if(!e.getMessage().equalsIgnoreCase("Unable to determine the correct call signature - no procedure/function/signature for 'GET_ENV'")) {
                 throw e;
             }
        }

        // Added last; because roots is a set, a temp directory on an already listed filesystem
        // adds no new entry.
        roots.addPath(System.getProperty("java.io.tmpdir"));

        // The set has no order, so sorting gives an alphabetical order that repeats from run to
        // run.
        List<String> sortedRoots = new ArrayList<String>(roots.getRoots());
        Collections.sort(sortedRoots);

        for (String r: sortedRoots) {
            File f = new File(r);
            StorageSpace storageSpace = new StorageSpace();
            storageSpace.setFolder(r);
            // Both values are in bytes, and both are 0 when the path does not name a partition.
            // Usable space can be below free space because it accounts for permissions.
            storageSpace.setSize(f.getTotalSpace());
            storageSpace.setFree(f.getUsableSpace());
            storageSpaceList.add(storageSpace);
        }

        return storageSpaceList;
    }
}
