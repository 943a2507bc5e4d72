// Stand-in for androidx.fragment's FragmentActivity: the served AAR needs the R classes and
// lifecycle versions that an Android Gradle build makes, so the app's activities extend the
// platform Activity through this empty class.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
