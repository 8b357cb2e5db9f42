package hr.selsano.dbmon.client.entity;

/**
 * Total and usable bytes of one filesystem, named by its mount point or drive root.
 */
public class StorageSpace {
    private String folder;
    private long size;
    private long free;

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }
}
