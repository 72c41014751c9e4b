/*
 * Single-input filter that runs a chain of child filters. groupOrder lists the child indices that
 * receive this group's input texture, in order, and outputIndex picks the child whose draw
 * produces the group's result. With no children or no order it falls back to its own pass-through
 * texture shader. Children get the group's size through setViewport and are destroyed with the
 * group.
 */
package com.prilaren.indie.media.effect.filters;

import android.util.Log;

import com.prilaren.indie.media.gl.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup<T extends Renderable> extends TextureFilter implements ArrayStage<T> {

    /**
     * Indices into filters; ids at or past filters.size() are skipped when drawing.
     */
    private int[] groupOrder;
    /**
     * Defaults to 0, the first child added.
     */
    private int outputIndex;
    protected final List<T> filters = new ArrayList<>();

    @Override
    public void draw() {
        if (filters.isEmpty() || groupOrder == null || groupOrder.length == 0) {
            super.draw();
            return;
        }

        // Clearing every child first means a child draws only after being marked again this frame.
        for (T f : filters) {
            f.resetReady();
        }
        // Each listed child gets the group's input in slot 0. Children with more inputs draw when
        // their upstream links fill those slots through renderTargets, and a child listed twice is
        // fed and rendered twice.
        for (int i = 0, n = groupOrder.length; i < n; i++) {
            int id = groupOrder[i];
            if (id >= filters.size()) {
                continue;
            }
            Renderable filter = filters.get(id);
            filter.setTextureId(0, getTextureId(0));
            filter.markReady(0);
            if (filter.isReady()) {
                filter.renderFrame();
            }
        }

        if (filters.size() <= 0) {
            Log.e("BaseOneInputFilterGroup", "-------filter size=0");
            return;
        }
        // The output child draws into whatever framebuffer the caller has bound, not its own.
        filters.get(outputIndex).draw();
    }

    @Override
    public void renderTo(FrameBuffer framebuffer) {
        if (filters.isEmpty() || groupOrder == null || groupOrder.length == 0) {
            framebuffer.bind(width, height);
            draw();
            framebuffer.unbind();
        } else {
            for (T f : filters) {
                f.resetReady();
            }
            for (int i = 0, n = groupOrder.length; i < n; i++) {
                int id = groupOrder[i];
                if (id >= filters.size()) {
                    continue;
                }
                Renderable filter = filters.get(id);
                filter.setTextureId(0, getTextureId(0));
                filter.markReady(0);
                if (filter.isReady()) {
                    filter.renderFrame();
                }
            }
            Renderable filter = filters.get(outputIndex);
            framebuffer.bind(width, height);
            filter.draw();
            framebuffer.unbind();
        }
    }

    /**
     * Reached through setSize, so children added after the last setSize keep their old size until
     * setSize is called again.
     */
    @Override
    protected void setViewport(int width, int height) {
        super.setViewport(width, height);
        for (T filter : filters) {
            filter.setSize(width, height);
        }
    }

    public void addFilter(T filter) {
        filters.add(filter);
    }

    @Override
    public void setIds(int ...ids) {
        if (ids == null || ids.length == 0) {
            groupOrder = null;
            return;
        }
        if (groupOrder == null || groupOrder.length != ids.length) {
            groupOrder = new int[ids.length];
        }
        System.arraycopy(ids, 0, groupOrder, 0, ids.length);
    }

    @Override
    public void setOutputIndex(int index) {
        this.outputIndex = index;
    }

    @Override
    public int idOf(T filter) {
        return filter == null ? -1 : filters.indexOf(filter);
    }

    @Override
    public void addId(int id) {
        // Appends to the order, so it runs after the ids already set.
        if (groupOrder == null) {
            groupOrder = new int[]{id};
            return;
        }
        int[] ids = new int[groupOrder.length + 1];
        System.arraycopy(groupOrder, 0, ids, 0, groupOrder.length);
        ids[groupOrder.length] = id;
        groupOrder = ids;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        for (T f : filters) {
            f.destroy();
        }
        filters.clear();
    }
}
