/*
 * Holds two lists of CPU name strings, a high list and a medium list.
 */
package com.prilaren.indie.bean;

import java.util.List;

/**
 * 记录cpu特殊名单
 */
public class CPUConfig {

    public List<String> highList;
    public List<String> mediumList;

}
