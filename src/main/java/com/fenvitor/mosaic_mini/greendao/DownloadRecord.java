package com.fenvitor.mosaic_mini.greendao;

/**
 * A row of the download record table, keyed by the DownloadManager id. progress and isSelected are
 * screen state and are not stored.
 */
public class DownloadRecord {

    // A field and not a getter, because Kotlin reads it as iD; a getID() would be seen as id.
    public Long iD;
    private String name;
    private String path;
    private String url;
    private Long createTime;
    private Integer status;

    private int progress;
    private boolean isSelected;

    public void setID(Long ID) {
        this.iD = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
