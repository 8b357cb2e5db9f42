package hr.selsano.dbmon.client.entity;

import hr.selsano.dbmon.client.enums.RDBMS_STATE;

/**
 * State of the database as the last check pass saw it, with a message telling why.
 */
public class RdbmsState {
    private RDBMS_STATE state;
    private String message;

    public RDBMS_STATE getState() {
        return state;
    }

    public void setState(RDBMS_STATE state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
