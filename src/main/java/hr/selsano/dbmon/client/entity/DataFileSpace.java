/*
 * Plain holder for the space figures of one tablespace: its name, a file count, and free, used and
 * maximum sizes. It has no logic beyond accessors and toString, and every field stays null until
 * it is set.
 */
package hr.selsano.dbmon.client.entity;

public class DataFileSpace {
    private String tablespace;
    private Integer files;
    private Long free;
    private Long used;
    private Long maxlen;

    public String getTablespace() {
        return tablespace;
    }

    public void setTablespace(String tablespace) {
        this.tablespace = tablespace;
    }

    public Integer getFiles() {
        return files;
    }

    public void setFiles(Integer files) {
        this.files = files;
    }

    public Long getFree() {
        return free;
    }

    public void setFree(Long free) {
        this.free = free;
    }


    public Long getUsed() {
        return used;
    }

    public void setUsed(Long used) {
        this.used = used;
    }

    public Long getMaxlen() {
        return maxlen;
    }

    public void setMaxlen(Long maxlen) {
        this.maxlen = maxlen;
    }

    @Override
    public String toString() {
        // The tablespace name is quoted and the other fields are printed raw, with null shown as
        // null.
        return "DataFileSpace{" +
                "tablespace='" + tablespace + '\'' +
                ", files=" + files +
                ", free=" + free +
                ", used=" + used +
                ", maxlen=" + maxlen +
                '}';
    }
}
