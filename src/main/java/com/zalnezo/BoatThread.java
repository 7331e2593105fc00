/*
 * Fetches the signed-in user's boat from the server on a background thread and hands the parsed
 * Boat to a callback on the UI thread. Creating an instance starts the task at once, so callers
 * only construct it.
 */
package com.zalnezo;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zalnezo.common.Boat;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

public class BoatThread extends AsyncTask<Integer, Integer, Integer> {
    private Context context;
    private IOnBoatThreadDone callBack;

    private Boat result;

    public BoatThread(Context context, IOnBoatThreadDone callBack) {
        this.context  = context;
        this.callBack  = callBack;
        execute(0);
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        String accessToken  = LocalSettings.getAccessToken(this.context);
        String userId       = LocalSettings.getUserId(this.context);

        // Without a stored token and user id the task ends with no result, so no callback fires.
        if (accessToken == null || userId == null) {
            return null;
        }
        HttpClient.getInstance().setAccessToken(accessToken);

        byte[] response;
        try {
            String URL = "/MooringoAPI/v1/user/boat/" + userId;

            Gson gson = new Gson();
            response = HttpClient.getInstance().get(URL);
            String responseString = new String(response, "UTF-8");

            result = gson.fromJson(responseString, Boat.class);
        } catch (Exception ex) {
            // Any network, decoding or parsing error ends here with result still null, so the
            // callback is skipped.
            return -1;
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // The callback runs only when a boat was parsed, and failures send it no signal.
        if (result != null) {
            callBack.onBoatThreadDone(result);
        }

        super.onPostExecute(integer);
    }
}
