/*
 * Joins FilterBundle with DualCheck readiness through DualCheckAlias, declaring nothing itself.
 */
package com.prilaren.indie.media.effect.filters;

public interface ExtendedFilter extends FilterBundle, DualCheckAlias {
}
