/*
 * Connection and query outcome codes, each carrying a fixed integer, with OK as 0.
 */
package hr.selsano.dbmon.client.enums;

public enum RDBMS_STATE {
    OK(0),
    NOT_CONNECTED(1),
    SQL_ERROR(2),
    GENERIC_ERROR(3)
    ;

    private final int state;
    RDBMS_STATE(int i) {
        this.state = i;
    }

    public int getState() {
        return state;
    }

}
