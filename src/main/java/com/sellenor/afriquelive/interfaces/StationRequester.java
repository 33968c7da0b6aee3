package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

/**
 * The source of one category of stations: what the device holds, and the server's media.
 */
public interface StationRequester {
    List<Station> getLocal(int offset);
    Media getRemote(int limit, int offset);
}
