/*
 * A getter-only Gson target holding a Qiniu upload token with the bucket name and the base URL for
 * that bucket.
 */
package com.privivia.channel.bean;

/**
 * Upload token for one Qiniu bucket (UploadTokenLoader).
 */
public class QiniuTokenBean {

    private String qiniuToken;
    private String bucketName;
    private String bucketUrl;

    public String getQiniuToken() {
        return qiniuToken;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getBucketUrl() {
        return bucketUrl;
    }
}
