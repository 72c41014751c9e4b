package com.prilaren.indie.media.effect.filters;

public interface TexturePipe<T extends Renderable> extends Renderable {

    void setIds(int... id);

    int idOf(T filter);

    /**
     * Null or empty input changes nothing; otherwise every filter's id goes to setIds in one call.
     */
    default void addTextures(T... filters) {
        if (filters != null && filters.length > 0) {
            int[] ids = new int[filters.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = idOf(filters[i]);
            }
            setIds(ids);
        }
    }

    void addId(int id);

    default void addTexture(T filter) {
        if (filter != null) {
            addId(idOf(filter));
        }
    }

    /**
     * Makes the filter at index the one whose output the pipe gives.
     */
    void setOutputIndex(int index);

    /**
     * The entry filters, which receive the pipe's input; same as addTextures.
     */
    default void setFilters(T[] filters) {
        addTextures(filters);
    }

    /**
     * The filter whose output the pipe gives.
     */
    default void setLastFilter(T filter) {
        setOutputIndex(idOf(filter));
    }
}
