/*
 * Groups items of any type under a category with group names and English and Chinese display
 * names; the items sit in a lazily created list that JSON mapping skips.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Category<T> {
    public List<String> groups;

    public String displayName;

    public String displayNameCn;

    public boolean all;

    @JsonIgnore
    public List<T> groupItem;


    /**
     * 根据language 拿到分类名
     */
    @JsonIgnore
    public String getDisplayNameByLanguage() {
        Locale locale = Locale.getDefault();
        if (locale != null) {
            if (Locale.CHINA.getLanguage().equals(locale.getLanguage())) {
                return displayNameCn;
            } else {
                return displayName;
            }
        }
        return displayName;
    }


    @JsonIgnore
    public void addGroupItem(T item) {
        if (groupItem == null) {
            groupItem = new ArrayList<>();
        }
        groupItem.add(item);
    }

    @JsonIgnore
    public void addAllGroupItem(List<T> items) {
        if (groupItem == null) {
            groupItem = new ArrayList<>(items.size());
        }
        groupItem.addAll(items);
    }

    /**
     * Creates and stores an empty list if none exists, so the result is never null and items added
     * to it stay in this category.
     */
    @JsonIgnore
    public List<T> getNotNullItems() {
        if (groupItem == null) {
            groupItem = new ArrayList<>(1);
        }
        return groupItem;
    }

}
