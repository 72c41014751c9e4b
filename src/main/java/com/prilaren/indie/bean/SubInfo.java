/*
 * Plain holder of title and bold string lists, info text, language and a URL list.
 */
package com.prilaren.indie.bean;

import java.util.List;

public class SubInfo {
    public List<String> titleStrs;
    public List<String> boldStrs;
    public String subInfo;
    public String language;
    public List<String> urls;
}
