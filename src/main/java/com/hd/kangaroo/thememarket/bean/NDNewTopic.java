/*
 * Maps one theme record to the ORMLite table "themelist", with one column per annotated field, and
 * moves it between the database and callers through plain getters and setters. The row key _id is
 * generated by the database. downloadStatus has no column, so it lives only on the in-memory
 * object and reads 0 again after a row is loaded.
 */
package com.hd.kangaroo.thememarket.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velririx.android.util.StringUtil;

/**
 * 掌皮平台数据bean
 */
@DatabaseTable(tableName = "themelist")
public class NDNewTopic {

    /**
     * ORMLite fills this in when the row is created. Until then it stays 0, so an object that was
     * never saved has no usable key.
     */
    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * 下载状态,不持久化
     */
    private int downloadStatus;
    /**
     * 第一张图片地址
     */
    @DatabaseField
    private String firstTopicPic;
    /**
     * APK包名
     */
    @DatabaseField
    private String apk;
    /**
     * 平台编号
     */
    @DatabaseField
    private int topicSno;
    /**
     * 主题中文名称
     */
    @DatabaseField
    private String topicName;
    /**
     * 包名
     */
    @DatabaseField
    private String packageName;
    /**
     * 主题版本号
     */
    @DatabaseField
    private String topicVer;
    /**
     * 访问主题Icon的URL地址
     */
    @DatabaseField
    private String topicIcon;
    /**
     * 主题描述
     */
    @DatabaseField
    private String topicDesc;
    /**
     * 主题更新日志
     */
    @DatabaseField
    private String topicUpLog;
    /**
     * 主题效果图列表
     */
    @DatabaseField
    private String topicPicList;
    /**
     * 更新时间
     */
    @DatabaseField
    private String updateTime;

    /**
     * Each new object starts with true. Because this is a column, a loaded row replaces the
     * default with the saved value.
     */
    @DatabaseField
    private boolean isNew = true;

    public int get_id() {
        return _id;
    }

    /**
     * Sets the key that ORMLite uses to find the row for update or delete calls by id.
     */
    public void setId(int id) {
        this._id = id;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * Callers must set this again after each load, since nothing restores it from the table and
     * writing the entity back does not store it.
     */
    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getFirstTopicPic() {
        return firstTopicPic;
    }

    public void setFirstTopicPic(String firstTopicPic) {
        this.firstTopicPic = firstTopicPic;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public int getTopicSno() {
        return topicSno;
    }

    public void setTopicSno(int topicSno) {
        this.topicSno = topicSno;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTopicVer() {
        return topicVer;
    }

    public void setTopicVer(String topicVer) {
        this.topicVer = topicVer;
    }

    public String getTopicIcon() {
        return topicIcon;
    }

    public void setTopicIcon(String topicIcon) {
        this.topicIcon = topicIcon;
    }

    public String getTopicDesc() {
        return topicDesc;
    }

    public void setTopicDesc(String topicDesc) {
        this.topicDesc = topicDesc;
    }

    public String getTopicUpLog() {
        return topicUpLog;
    }

    public void setTopicUpLog(String topicUpLog) {
        this.topicUpLog = topicUpLog;
    }

    public String getTopicPicList() {
        return topicPicList;
    }

    public void setTopicPicList(String topicPicList) {
        this.topicPicList = topicPicList;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public String toString() {
        // Passes the whole object to StringUtil.stringFormat, so the text depends entirely on that
        // helper.
        return StringUtil.stringFormat(this);
    }
}
