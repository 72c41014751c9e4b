/*
 * Joins FilterBundle with the SizedStage slot-and-draw defaults, adding no members of its own.
 */
package com.prilaren.indie.media.effect.filters;

public interface FullFilter extends FilterBundle, SizedStage {
}
