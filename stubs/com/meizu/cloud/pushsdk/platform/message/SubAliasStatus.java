// Stand-in for Flyme push's alias status.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus extends BasicPushStatus {
    public String alias;

    public String getAlias() { return alias; }
}
