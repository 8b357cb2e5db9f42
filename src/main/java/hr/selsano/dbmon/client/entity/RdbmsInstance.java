package hr.selsano.dbmon.client.entity;

/**
 * Host name and version of the checked instance, filled from the HOST_NAME and VERSION columns of
 * v$instance.
 */
public class RdbmsInstance {
    private String hostName;
    private String version;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
