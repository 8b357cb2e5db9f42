package hr.selsano.dbmon.client.rest.entity;

/**
 * Body of the server's replies, error replies included.
 */
public class ApiReturn {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
