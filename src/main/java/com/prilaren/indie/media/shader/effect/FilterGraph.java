package com.prilaren.indie.media.shader.effect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The filters of a GroupFilter and the links between them. Sources (begin) read only the textures
 * set on them directly; every other input comes from a link. render runs, in dependency order,
 * every filter the output depends on, and hands each output to the linked inputs.
 */
public class FilterGraph {

    private static class Link {
        final ShaderFilter target;
        final int slot;

        Link(ShaderFilter target, int slot) {
            this.target = target;
            this.slot = slot;
        }
    }

    private final Set<ShaderFilter> filters = new LinkedHashSet<>();
    private final Map<ShaderFilter, List<Link>> links = new HashMap<>();
    private ShaderFilter output;
    private List<ShaderFilter> order;

    /**
     * Adds filter as a source and returns a cursor on it.
     */
    public FilterNode begin(ShaderFilter filter) {
        return from(filter);
    }

    /**
     * Returns a cursor on filter, adding it if it is new.
     */
    public FilterNode from(ShaderFilter filter) {
        add(filter);
        return new FilterNode(this, filter);
    }

    /**
     * Marks filter as the one whose output the group returns.
     */
    public void end(ShaderFilter filter) {
        add(filter);
        output = filter;
        order = null;
    }

    private void add(ShaderFilter filter) {
        if (filters.add(filter)) {
            order = null;
        }
    }

    /**
     * The same link twice is kept once.
     */
    void link(ShaderFilter from, ShaderFilter to, int slot) {
        add(from);
        add(to);
        List<Link> list = links.get(from);
        if (list == null) {
            list = new ArrayList<>();
            links.put(from, list);
        }
        for (Link l : list) {
            if (l.target == to && l.slot == slot) {
                return;
            }
        }
        list.add(new Link(to, slot));
        order = null;
    }

    /**
     * Returns the output filter's texture, or -1 when no output is set.
     */
    int render(int width, int height) {
        if (output == null) {
            return -1;
        }
        if (order == null) {
            order = sort();
        }
        for (ShaderFilter f : order) {
            int texture = f.render(width, height);
            List<Link> out = links.get(f);
            if (out != null) {
                for (Link l : out) {
                    l.target.setInputTexture(l.slot, texture);
                }
            }
        }
        return output.getOutputTexture();
    }

    /**
     * Dependency order of the filters the output needs; filters in a cycle are left out.
     */
    private List<ShaderFilter> sort() {
        Map<ShaderFilter, List<ShaderFilter>> inputs = new HashMap<>();
        for (Map.Entry<ShaderFilter, List<Link>> e : links.entrySet()) {
            for (Link l : e.getValue()) {
                List<ShaderFilter> list = inputs.get(l.target);
                if (list == null) {
                    list = new ArrayList<>();
                    inputs.put(l.target, list);
                }
                list.add(e.getKey());
            }
        }
        // Only what the output depends on.
        Set<ShaderFilter> needed = new HashSet<>();
        ArrayDeque<ShaderFilter> queue = new ArrayDeque<>();
        queue.add(output);
        while (!queue.isEmpty()) {
            ShaderFilter f = queue.poll();
            if (needed.add(f) && inputs.containsKey(f)) {
                queue.addAll(inputs.get(f));
            }
        }
        Map<ShaderFilter, Integer> pending = new HashMap<>();
        for (ShaderFilter f : filters) {
            if (!needed.contains(f)) {
                continue;
            }
            int n = 0;
            List<ShaderFilter> in = inputs.get(f);
            if (in != null) {
                for (ShaderFilter src : new HashSet<>(in)) {
                    if (needed.contains(src)) {
                        n++;
                    }
                }
            }
            pending.put(f, n);
        }
        List<ShaderFilter> result = new ArrayList<>();
        ArrayDeque<ShaderFilter> ready = new ArrayDeque<>();
        for (ShaderFilter f : filters) {
            if (pending.containsKey(f) && pending.get(f) == 0) {
                ready.add(f);
            }
        }
        while (!ready.isEmpty()) {
            ShaderFilter f = ready.poll();
            result.add(f);
            List<Link> out = links.get(f);
            if (out == null) {
                continue;
            }
            Set<ShaderFilter> targets = new LinkedHashSet<>();
            for (Link l : out) {
                targets.add(l.target);
            }
            for (ShaderFilter t : targets) {
                Integer n = pending.get(t);
                if (n != null) {
                    pending.put(t, n - 1);
                    if (n - 1 == 0) {
                        ready.add(t);
                    }
                }
            }
        }
        return result;
    }

    void release() {
        for (ShaderFilter f : filters) {
            f.release();
        }
        filters.clear();
        links.clear();
        output = null;
        order = null;
    }
}
