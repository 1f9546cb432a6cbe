/*
 * Callback contract for server calls: one method receives a map of parsed responses, the other the
 * failing relative URL and an error message.
 */
package it.jalritix.navigli.http;

import it.jalritix.navigli.json.GenericResponse;

import java.util.HashMap;

public interface ServerManagerDelegate {
    void onResponseFromServer(HashMap<String, GenericResponse> response);
    void onErrorFromServer(String relativeUrl, String errorMessage);
}
