// Stand-in for MiPush's command result.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    String command, reason;
    List<String> arguments;
    long resultCode;

    public String getCommand() { return command; }

    public List<String> getCommandArguments() { return arguments; }

    public long getResultCode() { return resultCode; }

    public String getReason() { return reason; }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ",resultCode=" + resultCode + ",args=" + arguments + ",reason=" + reason + "}";
    }
}
