/*
 * Runs a download off the main thread. onPreExecute sets up a horizontal 0–100 dialog,
 * doInBackground streams the body to disk and publishes whole percentages, onProgressUpdate moves
 * the bar, and onPostExecute closes the dialog and reports any failure. Subclasses decide how the
 * dialog is shown and closed and how a message is toasted. On success only cancelProgressDialog is
 * called, so any follow-up work belongs there.
 */
package com.elbelix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the url given to execute() into the app's external files folder under DOWNLOAD_NAME,
 * showing the progress in the dialog. Returns null on success, else the reason it failed.
 */
public abstract class DownloadTask extends AsyncTask<String, Integer, String> {
    protected String DOWNLOAD_NAME;
    private final Context context;
    private final ProgressDialog mProgressDialog;

    public DownloadTask(Context context, String fileName, ProgressDialog progressDialog) {
        this.context = context;
        this.DOWNLOAD_NAME = fileName;
        this.mProgressDialog = progressDialog;
    }

    public abstract void showToast(String toast);

    public abstract void showProgressDialog(ProgressDialog mProgressDialog);

    public abstract void cancelProgressDialog(ProgressDialog mProgressDialog);

    @Override
    protected void onPreExecute() {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        showProgressDialog(mProgressDialog);
    }

    @Override
    protected String doInBackground(String... urls) {
        // Declared before the request so the catch can delete a partial file; on an unsuccessful
        // response nothing has been written yet.
        File file = new File(context.getExternalFilesDir(null), DOWNLOAD_NAME);
        try (Response response = HttpRequestUtil.get(urls[0])) {
            if (!response.isSuccessful()) {
                return "服务器返回 " + response.code();
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int shown = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Only a new percentage goes to the dialog, not every chunk.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    // With an unknown length (total -1 or 0), percent stays -1 and never beats
                    // shown, so the bar does not move. Example: total 20000 with 8192-byte reads
                    // gives 40, 81, then 100.
                    if (percent > shown) {
                        shown = percent;
                        publishProgress(percent);
                    }
                }
            }
            return null;
        } catch (IOException | IllegalArgumentException e) {
            // Removes a partly written file. IllegalArgumentException, which OkHttp throws for a
            // url it cannot parse, also lands here, so a bad url becomes a message instead of a
            // crash.
            file.delete();
            return e.getMessage();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mProgressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String error) {
        // null means success; otherwise the text returned by doInBackground becomes the toast.
        if (error == null) {
            cancelProgressDialog(mProgressDialog);
        } else {
            mProgressDialog.dismiss();
            showToast("下载失败：" + error);
        }
    }
}
