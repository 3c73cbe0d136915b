/*
 * Holds one video entry (creation time, ID, location and path) as Serializable String fields with
 * plain accessors.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class XC_SmallTownStoryVideoListBean implements Serializable{

    private String createTime;
    private String dynamicId;
    private String location;
    private String videoPath;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The accessors are named getCreatTime and setCreatTime while the field is createTime. Mapping
     * by accessor name therefore sees creatTime, while mapping by field sees createTime.
     */
    public String getCreatTime() {
        return createTime;
    }

    public void setCreatTime(String creatTime) {
        this.createTime = creatTime;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
