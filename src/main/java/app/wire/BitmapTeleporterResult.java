/*
 * Declares a TypedField over BitmapTeleporter values, passing on the name, both name collections
 * and the fixed number 4400000.
 */
package app.wire;

import com.google.android.gms.common.data.BitmapTeleporter;

import java.util.Collection;

final class BitmapTeleporterResult extends fields.TypedField<BitmapTeleporter> {

    BitmapTeleporterResult(String name, Collection fieldNames, Collection requiredFieldNames, int i) {
        super(name, fieldNames, requiredFieldNames, 4400000);
    }
}
