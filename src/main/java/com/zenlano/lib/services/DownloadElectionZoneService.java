package com.zenlano.lib.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.zenlano.lib.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadElectionZoneService extends Service {

    public static final String TAG = DownloadElectionZoneService.class.getSimpleName();

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private SharedPreferences prefs;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            // If url_zones is empty, new URL fails; the error is caught and logged and nothing is
            // written.
            String url = prefs.getString("url_zones", "");
            String name = prefs.getString("name_zones", "");

            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection;

            File file = new File(Environment.getExternalStorageDirectory()
                    + "/" + App.getInstance().getValue("app_name"), name);

            // The old file is deleted before downloading, so a failed download leaves no file, or
            // only a partial one.
            if (file.exists()) {
                boolean deleted = file.delete();
                Log.i(TAG, "handleMessage: success deleted: " + deleted);
            }

            try {
                URL url_object = new URL(url);
                connection = (HttpURLConnection) url_object.openConnection();
                connection.setRequestMethod("GET");
                connection.addRequestProperty("Api-Key", App.getInstance().getValue("api_key"));
                connection.connect();

                File dir = new File(Environment.getExternalStorageDirectory()
                        + "/" + App.getInstance().getValue("app_name"));
                if (!dir.exists()) {
                    boolean creation = dir.mkdirs();
                    Log.i(TAG, "handleMessage: success creation: " + creation);
                }

                // Rebuilt after the directory is ensured; the path is the same as before.
                file = new File(dir, name);
                output = new FileOutputStream(file);

                input = connection.getInputStream();

                byte[] data = new byte[1024];
                int count;
                // read returns -1 at end of stream, which ends the loop.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                // Closing again in finally is harmless, because a second close on a
                // FileOutputStream does nothing.
                output.close();
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors de la récupération du fichier zones", e);
                // The pending version is dropped, so the next launch downloads the zones again.
                prefs.edit().remove("temp_version_zones").apply();
            }
            finally {
                try {
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Erreur lors de la récupération du fichier zones (fermeture stream)", e);
                }
                try {
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                    Log.e(TAG, "Erreur lors de la récupération du fichier zones (fermeture output stream)", e);
                }
            }

            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since, so queued downloads still run.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work doesn't disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // Messages run one at a time on the single handler thread, so overlapping start requests
        // download one after another.
        mServiceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The temporary version is promoted when the service is destroyed; a failed download has
        // already dropped it.
        if (prefs.contains("temp_version_zones")) {
            // Get the temporary version of zones
            int version_zones = prefs.getInt("temp_version_zones", 1);

            // Set the real zones to the temporary version
            prefs.edit().putInt("version_zones", version_zones).apply();

            // Remove the temporary version of zones
            prefs.edit().remove("temp_version_zones").apply();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
}
