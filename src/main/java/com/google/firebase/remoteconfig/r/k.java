/*
 * Marker interface extending o; j and its builder both implement it.
 */
package com.google.firebase.remoteconfig.r;

import c.b.b.o;

public interface k extends o {
}
