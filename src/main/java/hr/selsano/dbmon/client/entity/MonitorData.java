/*
 * Collects one monitoring snapshot for a customer: a timestamp, tablespace space figures, instance
 * and database state, backup state and filesystem space. ApiClient posts it to the server, so
 * Jackson turns its getters into the JSON body. The date goes through JsonDateSerializer instead
 * of Jackson's default epoch-millisecond number.
 */
package hr.selsano.dbmon.client.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import hr.selsano.dbmon.client.utils.JsonDateSerializer;

import java.util.Date;
import java.util.List;

public class MonitorData {
    private String customer;

    /**
     * Written as a dd.MM.yyyy HH:mm:ss string in the JVM default time zone. The annotation sits on
     * the field, but Jackson applies it to the property that getDate serves.
     */
    @JsonSerialize(using = JsonDateSerializer.class)
    private Date date;

    /**
     * The setters store the lists by reference, and nothing here copies them.
     */
    private List<DataFileSpace> dataFileSpace;
    private RdbmsInstance rdbmsInstance;
    private RdbmsState rdbmsState;
    private BackupState backupState;
    private List<StorageSpace> storageSpace;

    public List<DataFileSpace> getDataFileSpace() {
        return dataFileSpace;
    }

    public void setDataFileSpace(List<DataFileSpace> dataFileSpace) {
        this.dataFileSpace = dataFileSpace;
    }

    public RdbmsInstance getRdbmsInstance() {
        return rdbmsInstance;
    }

    public void setRdbmsInstance(RdbmsInstance rdbmsInstance) {
        this.rdbmsInstance = rdbmsInstance;
    }

    public BackupState getBackupState() {
        return backupState;
    }

    public void setBackupState(BackupState backupState) {
        this.backupState = backupState;
    }

    public RdbmsState getRdbmsState() {
        return rdbmsState;
    }

    public void setRdbmsState(RdbmsState rdbmsState) {
        this.rdbmsState = rdbmsState;
    }

    public List<StorageSpace> getStorageSpace() {
        return storageSpace;
    }

    public void setStorageSpace(List<StorageSpace> storageSpace) {
        this.storageSpace = storageSpace;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // Nested objects and lists print through their own toString.
        return "MonitorData{" +
                "customer='" + customer + '\'' +
                ", date=" + date +
                ", dataFileSpace=" + dataFileSpace +
                ", rdbmsInstance=" + rdbmsInstance +
                ", rdbmsState=" + rdbmsState +
                ", backupState=" + backupState +
                ", storageSpace=" + storageSpace +
                '}';
    }
}
