// Stand-in for androidx.multidex's MultiDexApplication: on a JVM nothing needs splitting into
// several dex files, so the application extends the platform Application through this empty class.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
