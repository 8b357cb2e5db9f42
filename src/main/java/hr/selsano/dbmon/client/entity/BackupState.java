/*
 * Carries the outcome of one backup check as a JSON bean: the backup type as text, its
 * BACKUP_STATE, when the backup started and stopped, and its size in bytes. Jackson writes both
 * dates through JsonDateSerializer, because the annotation sits on the fields themselves.
 */
package hr.selsano.dbmon.client.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import hr.selsano.dbmon.client.enums.BACKUP_STATE;
import hr.selsano.dbmon.client.utils.JsonDateSerializer;

import java.util.Date;

/**
 * Result of the backup check. The dates are written like MonitorData.date.
 */
public class BackupState {
    private String type;
    private BACKUP_STATE state;

    @JsonSerialize(using = JsonDateSerializer.class)
    private Date startDate;

    @JsonSerialize(using = JsonDateSerializer.class)
    private Date stopDate;

    /**
     * Bytes as a primitive long, so it stays 0 until a check sets it.
     */
    private long size;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BACKUP_STATE getState() {
        return state;
    }

    public void setState(BACKUP_STATE state) {
        this.state = state;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
