// Stand-in for Play services' BitmapTeleporter (a bitmap carried across processes); nothing calls
// a member of it.
package com.google.android.gms.common.data;

public final class BitmapTeleporter {
}
