/*
 * Chooses which copy of a script the web engine loads and refreshes the downloaded copy in the
 * background. getScriptUrl returns the downloaded teleport.js in the app files directory when it
 * exists, is non-empty and no download is running; otherwise it returns the bundled asset.
 * updateScript starts ScriptDownloader on a single-use thread. The downloader sends a HEAD
 * request, compares the ETag with the one stored in shared preferences, and only on a change
 * downloads the file, overwrites it and stores the new ETag.
 */
package com.dorsaren.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsaren.core.http.HttpClients;
import com.dorsaren.a.util.TeleportLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

class ScriptManager {
    /**
     * Static, so it is shared by every instance and by the download thread. It is true while a
     * download runs.
     */
    private static volatile Boolean scriptUpdating = false;
    private Context appContext;
    private File scriptFile;

    ScriptManager(Context context) {
        this.appContext = context.getApplicationContext();
        // openFileOutput in ScriptDownloader writes into getFilesDir, so this is the same file the
        // downloader replaces.
        this.scriptFile = new File(context.getFilesDir() + "/teleport.js");
    }

    private boolean isValidFile(File file) {
        return file != null && file.exists() && file.length() > 0L;
    }

    String getScriptUrl() {
        synchronized (ScriptManager.scriptUpdating) {
            // While an update is in progress, the asset is returned even if an older downloaded
            // file exists, so a half-written file is not handed out.
            return (isValidFile(scriptFile) && !scriptUpdating) ?
                    "file://" + scriptFile.getAbsolutePath() :
                    "file:///android_asset/teleport.js";
        }
    }

    void updateScript(boolean isEnabled) throws IOException {
        if (isEnabled) {
            try {
                // shutdown lets the one submitted task finish and then ends the thread. Errors
                // thrown inside run stay in the Future and never reach this catch.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new ScriptDownloader(appContext));
                executor.shutdown();
            } catch (Exception e) {
                TeleportLog.logError(getClass().getSimpleName(), "Can`t download script", e);
                throw new IOException("Can`t update script");
            }
        }
    }

    private static class ScriptDownloader implements Runnable {
        private Context context;

        ScriptDownloader(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            final SharedPreferences prefs = context
                    .getSharedPreferences("app_prefferences", Context.MODE_PRIVATE);
            // The value defaults to an empty string when no ETag has been stored yet.
            final String lastEtag = prefs.getString("ETag", "");
            // The flag is set before any network work, and the finally block clears it on every
            // path, including the early returns.
            scriptUpdating = true;

            try {
                final Request headRequest =
                        new Request.Builder()
                                .url("https://cdn.vendor.example/stable/script.js")
                                .head()
                                .build();
                final Response response = HttpClients.getClient().newCall(headRequest).execute();
                final String newEtag = response.headers().get("ETag");
                // download only when the server reports a different ETag
                if (newEtag == null || newEtag.compareToIgnoreCase(lastEtag) == 0) {
                    return;
                }

                final Request request =
                        new Request.Builder()
                                .url("https://cdn.vendor.example/stable/script.js")
                                .get().build();
                final Response fullResponse = HttpClients.getClient().newCall(request).execute();
                if (!fullResponse.isSuccessful()) {
                    fullResponse.close();
                    return;
                }
                // The old file is removed before the new body is written.
                context.deleteFile("teleport.js");

                try (OutputStream fileOutput = context.openFileOutput("teleport.js", Context.MODE_PRIVATE)) {
                    fileOutput.write(fullResponse.body().bytes());
                }

                // The ETag is stored only after the write succeeded. If writing throws, the old
                // ETag stays and the next run downloads again.
                final String currEtag = fullResponse.header("ETag");
                if (currEtag != null && !currEtag.isEmpty()) {
                    prefs.edit().putString("ETag", currEtag).apply();
                }
            } catch (IOException e) {
                TeleportLog.logError(this.getClass().getSimpleName(), "ScriptUpdate. Can`t update script file. "+e.getMessage(), e );
            } finally {
                scriptUpdating = false;
            }

        }
    }
}
