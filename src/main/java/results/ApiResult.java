package results;

import com.google.android.gms.common.api.Status;

/**
 * The result of a games call: its status comes first, whatever else it carries.
 */
public interface ApiResult {
    Status getStatus();
}
