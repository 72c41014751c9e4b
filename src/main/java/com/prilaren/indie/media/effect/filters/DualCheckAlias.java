/*
 * Another name for DualCheck; it adds no methods or defaults of its own.
 */
package com.prilaren.indie.media.effect.filters;

public interface DualCheckAlias extends DualCheck {
}
