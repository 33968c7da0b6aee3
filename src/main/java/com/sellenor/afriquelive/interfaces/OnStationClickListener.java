package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Station;

/**
 * Told when a station of a list is tapped, or when its list must be read again.
 */
public interface OnStationClickListener {
    void onClick(Station station);
    void onReloadList(Station station);
}
