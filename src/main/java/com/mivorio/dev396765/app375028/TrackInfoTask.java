package com.mivorio.dev396765.app375028;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background (StreamInfoTask, AssetInfoTask, RemoteTrackInfoTask).
 * A station keeps its running lookup in one field and calls cancel(true) on it when the progress
 * dialog is cancelled or the screen goes; a cancelled lookup calls back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
