package com.prilaren.feedback;

/**
 * Which edition of the app is asking: VERSION_GP (Google Play) or VERSION_CN (mainland China).
 * It picks the matching default replies, e.g. AppQuesTypeReply.getReplayContent.
 */
public enum AppVersion {
    VERSION_GP,
    VERSION_CN,
}
