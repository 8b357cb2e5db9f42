/*
 * Checked exception that carries only a message; callers must declare or catch it.
 */
package hr.selsano.dbmon.client.exceptions;

public class RdbmsNotConnectedException extends Exception {
    public RdbmsNotConnectedException(String msg) {
        super(msg);
    }
}
