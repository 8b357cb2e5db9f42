/*
 * Backup outcome codes, each paired with a fixed integer, with COMPLETED as 0 and UNKNOWN_ERROR as
 * 99.
 */
package hr.selsano.dbmon.client.enums;

public enum BACKUP_STATE {
    COMPLETED(0),
    NOT_STARTED(1),
    NOT_COMPLETED(2),
    COMPLETED_WITH_ERROR(3),
    LOG_PARSE_ERROR(4),
    UNKNOWN_ERROR(99);

    private final int state;

    BACKUP_STATE(int i) {
        this.state = i;
    }

    public int getState() {
        return state;
    }

}
