/*
 * Checked exception that carries only a message; callers must declare or catch it.
 */
package hr.selsano.dbmon.client.exceptions;

public class RdbmsQueryException extends Exception {
    public RdbmsQueryException(String msg ) {
        super(msg);
    }
}
