/*
 * DataManager casts the requesting activity to this type and calls it back with replies, errors
 * and completion of downloads or status updates.
 */
package it.jalritix.navigli.db;

import it.jalritix.navigli.json.GenericResponse;

import java.util.HashMap;

public interface DataManagerDelegate {
	
    public void onResponseFromDataManager (HashMap<String, GenericResponse> response);

    /**
     * DataManager passes a localized title and message here.
     */
    public void onErrorFromDataManager (String errorCode, String errorMessage);
    
    public void onDownloadedFromDataManager ();
    
    public void onUpdatedFromDataManager ();
}
