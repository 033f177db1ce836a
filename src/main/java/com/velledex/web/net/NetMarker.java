package com.velledex.web.net;

/**
 * Marker interface.
 */
public interface NetMarker
{
    // Marker, nothing here.
}
