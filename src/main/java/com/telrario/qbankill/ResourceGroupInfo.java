/*
 * Mutable holder for one resource group's name, version and download folder. The defaults, an
 * empty string and version -1, mark values never set, and the setters accept any value.
 */
package com.telrario.qbankill;

/**
 * 资源分组：名称、版本与下载目录。未设置时为 ""、-1、""。
 */
public class ResourceGroupInfo {
    private String groupName = "";
    private int groupVersion = -1;
    private String downloadDir = "";

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupVersion() {
        return groupVersion;
    }

    public void setGroupVersion(int groupVersion) {
        this.groupVersion = groupVersion;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }
}
