/*
 * Lists newly published resources. It holds the names of new effect groups and filter groups, and
 * items that each carry a type, bilingual title and description, and a preview media descriptor.
 * The helpers test whether the group lists have entries and find the first item that is not MULTI.
 * Items choose their text by the device language.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Locale;

public class NewResource {

    public List<String> newEffectGroups;
    public List<String> newFilterGroups;
    public List<NewResourceItem> newResourceItems;

    @JsonIgnore
    public boolean isNewEffectGroupsNull() {
        return !(newEffectGroups != null && newEffectGroups.size() > 0);
    }

    @JsonIgnore
    public boolean isNewFilterGroupsNull() {
        return !(newFilterGroups != null && newFilterGroups.size() > 0);
    }

    @JsonIgnore
    public String getFirstResourceGroupName() {
        // Returns "" rather than null when there are no items, so callers can use the result
        // directly.
        if (newResourceItems == null || newResourceItems.size() == 0)return "";

        // Returns the resName of the first item whose type is not MULTI, and an item with a null
        // type also qualifies. For [MULTI a, EFFECT b, FILTER c] the result is "b". A null item in
        // the list throws NullPointerException.
        for (NewResourceItem item : newResourceItems) {
            if (item.type != NewResourceItem.ResourceType.MULTI) {
                return item.resName;
            }
        }
        return "";
    }

    public static class NewResourceItem {
        public String resName;

        public enum ResourceType {
            MULTI,
            EFFECT,
            FILTER;
        }
        public ResourceType type;

        public String showTitle;
        public String showTitleCn;
        public String showDescribe;
        public String showDescribeCn;
        public enum ShowMediaType {
            VIDEO, IMAGE;
        }
        public ShowMediaType showMediaType;
        public String showMediaName;
        /**
         * Aspect ratio of the preview media, stored as given.
         */
        public float showMediaRatio;

        @JsonIgnore
        public String getShowTitleByLanguage() {
            // Picks showTitleCn for a Chinese locale, which may be null. Any other language, or a
            // locale without a language, falls back to showTitle.
            final Locale locale = Locale.getDefault();

            if (locale != null && locale.getLanguage() != null) {
                return locale.getLanguage().equals(Locale.CHINESE.getLanguage()) ? showTitleCn : showTitle;
            }
            return showTitle;
        }

        @JsonIgnore
        public String getDescribeByLanguage() {
            // Uses the same language rule as the title, choosing between showDescribeCn and
            // showDescribe.
            final Locale locale = Locale.getDefault();

            if (locale != null && locale.getLanguage() != null) {
                return locale.getLanguage().equals(Locale.CHINESE.getLanguage()) ? showDescribeCn : showDescribe;
            }
            return showDescribe;
        }
    }
}
