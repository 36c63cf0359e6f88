/*
 * Uses an AsyncTask only to show a themed ProgressDialog. onPreExecute creates and shows it on the
 * UI thread. doInBackground returns at once, and onPostExecute does not close the dialog, so it
 * stays up until dismissProgress or cancellation.
 */
package com.draroria.sdk.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.draroria.sdk.R;

public class RemonProgressDialog extends AsyncTask<String, String, String> {


    private ProgressDialog progressbar;
    private Context context;

    public RemonProgressDialog(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Display progress bar
        progressbar = new ProgressDialog(context, R.style.RemonProgressTheme);
        progressbar.show();
    }

    /**
     * Has no effect before execute, because the dialog exists only after onPreExecute.
     */
    public void showProgress() {
        if (progressbar != null) progressbar.show();
    }

    public void dismissProgress() {
        if (progressbar != null && progressbar.isShowing()) progressbar.dismiss();
    }

    @Override
    protected String doInBackground(String... aurl) {
        return "completed";

    }

    @Override
    protected void onPostExecute(String unused) {
        super.onPostExecute(unused);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * AsyncTask reaches this only if the task is cancelled before it completes. Clearing the field
     * makes later show and dismiss calls do nothing.
     */
    @Override
    protected void onCancelled() {
        if (progressbar != null) {
            progressbar.cancel();
            progressbar.dismiss();
            progressbar = null;
        }
        super.onCancelled();
    }

}
