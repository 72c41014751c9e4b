package com.prilaren.indie.util.download;

/**
 * 下载状态
 */
public enum DownloadState {
    SUCCESS, // 下载成功
    /**
     * getState also returns this for urls that have no recorded state.
     */
    FAIL, // 下载失败
    ING, // 正在下载
}
