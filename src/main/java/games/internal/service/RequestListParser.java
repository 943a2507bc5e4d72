/*
 * Reads the list stored under the "requests" key of a Bundle into a typed list of Request objects,
 * returning an empty list for a null bundle or a missing key.
 */
package games.internal.service;

import android.os.Bundle;

import java.util.ArrayList;

import requests.Request;
import requests.RequestBundleParser;

// Parse a list of multiple requests sent in a bundle.
public final class RequestListParser implements RequestBundleParser {
    public final ArrayList<Request> parseRequests(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("requests")) {
            return new ArrayList<Request>();
        }
        ArrayList<?> requests = (ArrayList<?>) bundle.get("requests");
        ArrayList<Request> requestList = new ArrayList<Request>();
        for (int i = 0, n = requests.size(); i < n; ++i) {
            // Each element is cast, so an entry that is not a Request throws ClassCastException.
            requestList.add((Request) requests.get(i));
        }
        return requestList;
    }
}
