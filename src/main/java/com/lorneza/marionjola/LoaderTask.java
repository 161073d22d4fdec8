package com.lorneza.marionjola;

import android.os.AsyncTask;

/**
 * A task that finds a track's information off the main thread and hands it to its listener on
 * the main thread, unless it was cancelled.
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
