/*
 * Plain mutable record for one patch, filled by callers or by the database helper from a stored
 * row; it carries no app version, which the helper takes as a separate argument.
 */
package com.ralvalor.hotfix.db;

/**
 * 一个补丁：版本、dex 文件名、下载地址、MD5 和状态（0 已记录，1 已下载）
 */
public class FixVersion {

    private String fixVersion;
    /**
     * Dex file name; the local check looks for exactly this name inside the private odex
     * directory.
     */
    private String fixName;
    private String fixPath;
    private String md5;
    /**
     * Starts at 0 in a new object; only status 1 counts when the helper checks for usable local
     * patches.
     */
    private int status;

    public String getFixVersion() {
        return fixVersion;
    }

    public void setFixVersion(String fixVersion) {
        this.fixVersion = fixVersion;
    }

    public String getFixName() {
        return fixName;
    }

    public void setFixName(String fixName) {
        this.fixName = fixName;
    }

    public String getFixPath() {
        return fixPath;
    }

    public void setFixPath(String fixPath) {
        this.fixPath = fixPath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
