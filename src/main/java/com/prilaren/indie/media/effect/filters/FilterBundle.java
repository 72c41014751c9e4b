/*
 * Groups Renderable, Marker and Plain into one type without adding any members.
 */
package com.prilaren.indie.media.effect.filters;

public interface FilterBundle extends Renderable, Marker, Plain {
}
