/*
 * A read-only Gson view of the extension JSON, holding the post's type code and the path of its
 * first file.
 */
package com.privivia.channel.bean.extensionBean;

/**
 * The notifyExtension JSON of a comment or praise notice (Gson): the post's type and first file.
 */
public class CommentAndPariseExtension {

    private int dynamicType;
    private String filePath;

    public int getDynamicType() {
        return dynamicType;
    }

    public String getFilePath() {
        return filePath;
    }
}
