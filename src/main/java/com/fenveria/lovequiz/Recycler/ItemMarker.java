/*
 * Empty interface with no members.
 */
package com.fenveria.lovequiz.Recycler;

public interface ItemMarker {
}
