// Stand-in for the JPush SDK's JPushMessage: the result of a tag or alias operation.
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {

    private int errorCode;
    private Set<String> tags;
    private String alias;

    public JPushMessage(int errorCode, Set<String> tags, String alias) {
        this.errorCode = errorCode;
        this.tags = tags;
        this.alias = alias;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Set<String> getTags() {
        return tags;
    }

    public String getAlias() {
        return alias;
    }
}
