/*
 * Declares storage operations for location entries and records: adding one or a batch, reading
 * them back, deleting by model list, id or timestamp, and updating locations by timestamp.
 */
package com.evtetro.sdk.tracking.core.db.dao;

import com.evtetro.sdk.tracking.core.db.vo.LocationModel;
import com.evtetro.sdk.tracking.core.db.vo.Records;
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModel;

import java.util.List;

public interface LocationDao {

    void addLocation(LocationModel model);

    List<SendLocationModel> getLocations();

    void addLocations(List<LocationModel> locationModel);

    void deleteLocations(List<LocationModel> model);

    void deleteLocation(long id);

    void addRecord(Records model);

    List<Records> getRecords();

    void deleteRecord(long timestamp);

    void updateLocations(long timestamp);

}
