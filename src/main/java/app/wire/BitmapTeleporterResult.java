package app.wire;

import com.google.android.gms.common.data.BitmapTeleporter;

import java.util.Collection;

final class BitmapTeleporterResult extends fields.TypedField<BitmapTeleporter> {

    /**
     * The int argument is ignored; the superclass always receives 4400000.
     */
    BitmapTeleporterResult(String str, Collection collection, Collection collection2, int i) {
        super(str, collection, collection2, 4400000);
    }
}
