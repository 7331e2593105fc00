/*
 * Fetches the booking request configuration for one harbour on a background thread and reports
 * either the parsed config or a failure to a callback. Creating an instance stores the harbour id
 * and callback and then starts the task.
 */
package com.zalnezo;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zalnezo.common.BookingRequestConfig;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

public class BookingRequestConfigThread extends AsyncTask<Integer, Integer, Integer> {

    private Context context;
    private Integer harbourId;
    private IOnBookingRequestConfigThreadDone callBack;

    private BookingRequestConfig result;

    public BookingRequestConfigThread(Context context, Integer harbourId, IOnBookingRequestConfigThreadDone callBack) {
        this.context  = context;
        this.harbourId  = harbourId;
        this.callBack  = callBack;
        execute(0);
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        String accessToken = LocalSettings.getAccessToken(this.context);
        // Only a token is checked here, and the harbour id is concatenated as given, so a null id
        // becomes the text null in the path.
        if (accessToken == null) {
            return null;
        }
        HttpClient.getInstance().setAccessToken(accessToken);

        byte[] response;
        try {
            String URL = "/MooringoAPI/v1/smsinquiry/config/" + this.harbourId;

            Gson gson = new Gson();
            response = HttpClient.getInstance().get(URL);
            String responseString = new String(response, "UTF-8");

            result = gson.fromJson(responseString, BookingRequestConfig.class);
        } catch (Exception ex) {
            return -1;
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Every outcome without a parsed config reaches onFailed, including a missing token and
        // any exception, while a null callback gets neither call.
        if (callBack != null && result != null) {
            callBack.onBookingRequestConfigThreadDone(result);
        } else if (callBack != null) {
            callBack.onFailed();
        }

        super.onPostExecute(integer);
    }
}
