/*
 * A Renderable subtype that declares no members of its own here.
 */
package com.prilaren.indie.media.effect.filters;

public interface Plain extends Renderable {}
