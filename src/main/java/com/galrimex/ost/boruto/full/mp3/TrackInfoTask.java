package com.galrimex.ost.boruto.full.mp3;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track info dialog, the type of each screen's trackInfoTask field.
 * The subclasses deliver their result only from onPostExecute, on the UI thread; after
 * cancel(true) AsyncTask calls onCancelled instead, so a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
