/*
 * Host callbacks: the list fragment opens tracks, and the graph fragment refreshes the list.
 */
package org.belvovia.altimeterpro;

import org.belvovia.altimeterpro.model.TrackSummary;

public interface HistoryHost {
    void openTrack(TrackSummary track);
    void refreshTrackList();
}
