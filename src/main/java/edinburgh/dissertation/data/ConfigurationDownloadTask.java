/*
 * Downloads the configuration text on a background thread, but only when the server answers 200
 * and reports a Last-Modified time newer than the one given to the constructor. On success the
 * stored time moves to the server's, to be read back through getConfigurationLastModifiedTime once
 * the task ends; otherwise the result is an empty string.
 */
package edinburgh.dissertation.data;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class ConfigurationDownloadTask extends AsyncTask<URL, Void, String> {

    private long configurationLastModifiedTime;

    ConfigurationDownloadTask(long configurationLastModifiedTime){
        this.configurationLastModifiedTime = configurationLastModifiedTime;
    }

    @Override
    protected String doInBackground(URL... urls) {
        String toReturn = "";
        try {
            // Only the first URL passed to the task is used.
            HttpURLConnection dataConnection = (HttpURLConnection) urls[0].openConnection();
            // If the server doesn't respond with OK, return the empty string.
            if(dataConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                dataConnection.disconnect();
                return toReturn;
            }

            long remoteLastModifiedTime = dataConnection.getLastModified();
            // If the remote file is not newer than the local file, there is no need to download it.
            if(remoteLastModifiedTime <= this.configurationLastModifiedTime){
                dataConnection.disconnect();
                return toReturn;
            }

            // The remote is newer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    dataConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators and none are added back, so the lines are joined
                // end to end.
                response.append(line);
            }
            reader.close();

            this.configurationLastModifiedTime = remoteLastModifiedTime;

            dataConnection.disconnect();

            toReturn = response.toString();
        } catch (IOException e) {
            // Do nothing.
        }
        return toReturn;
    }

    long getConfigurationLastModifiedTime(){
        return this.configurationLastModifiedTime;
    }
}
