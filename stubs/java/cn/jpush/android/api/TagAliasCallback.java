/*
 * Stand-in for the JPush push service SDK's alias/tag result callback
 * (cn.jpush.android.api.TagAliasCallback). No registry serves that SDK; this is the type that
 * JPushInterface.setAliasAndTags takes.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    /**
     * Reports the outcome of setting an alias and tags: responseCode 0 means they are now set.
     */
    void gotResult(int responseCode, String alias, Set<String> tags);
}
