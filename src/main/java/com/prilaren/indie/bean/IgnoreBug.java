/*
 * Holds a single public list of strings named bugs, with no behavior.
 */
package com.prilaren.indie.bean;

import java.util.List;

public class IgnoreBug {

    public List<String> bugs;
}
