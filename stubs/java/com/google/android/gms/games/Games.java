// Stand-in for Google Play services' Games entry point: Snapshots is the snapshots (saved games)
// API.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Snapshots Snapshots = new Snapshots();

    private Games() {
    }
}
