package requests;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Reads the requests a Bundle carries.
 */
public interface RequestBundleParser {
    ArrayList<Request> parseRequests(Bundle bundle);
}
