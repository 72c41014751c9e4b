/*
 * FilterGroup with nothing added beyond the Plain marker interface.
 */
package com.prilaren.indie.media.effect.filters;

public class GenericFilterGroup<T extends Renderable> extends FilterGroup<T> implements Plain {
}
