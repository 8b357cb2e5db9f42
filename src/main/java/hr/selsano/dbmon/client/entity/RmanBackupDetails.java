/*
 * Holds one RMAN backup subjob as the database reports it: its start and end time, its status text
 * and the bytes it wrote, in a plain bean with no logic of its own.
 */
package hr.selsano.dbmon.client.entity;

import java.util.Date;

/**
 * One row of v$rman_backup_subjob_details. The property names follow the column names, so that
 * BeanPropertyRowMapper fills them.
 */
public class RmanBackupDetails {
    private Date start_time;
    private Date end_time;
    /**
     * Kept as Oracle's text rather than an enum, such as COMPLETED, FAILED or COMPLETED WITH
     * ERRORS in the test data.
     */
    private String status;
    private long output_bytes;

    public Date getStart_time() {
        return start_time;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getOutput_bytes() {
        return output_bytes;
    }

    public void setOutput_bytes(long output_bytes) {
        this.output_bytes = output_bytes;
    }
}
