package com.renvenor.maghribia;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks; the screens keep the running one in their loader field
 * and cancel it. A cancelled task never calls its listener.
 */
abstract class AudioLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
