/*
 * Subscribes one user to a mailing list with an authenticated JSON POST, showing a progress dialog
 * during the request and a result dialog afterwards. Callers construct it with the activity and
 * the open subscribe dialog, call setUserData, then call start(), which shows the spinner and runs
 * run() on a new thread. run() checks connectivity, and doSubscribe then builds the URL and body
 * and enqueues an OkHttp call. Its callbacks arrive off the UI thread, so every result goes
 * through displayResultDialog, which posts back to the UI thread.
 */
package com.talrilio.lib.runnable;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilio.lib.helper.ConnectivityHelper;
import com.talrilio.lib.helper.ViewHelper;
import com.talrilio.lib.model.SubscribeModel;
import com.talrilio.wlp.lgv30.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeRunnable implements Runnable {

    /**
     * Must be set through setUserData before start(), because doSubscribe reads the email and both
     * names from it.
     */
    private SubscribeModel subscribeUser;
    private AppCompatActivity mActivity;
    /**
     * The form the user subscribed from. It is dismissed only when the result code is 1 or 2.
     */
    private MaterialDialog subscribeDialog;
    /**
     * Stays null until start() creates it; dismissProgress allows for that.
     */
    private MaterialDialog progressDialog;

    public SubscribeRunnable(AppCompatActivity activity, MaterialDialog dialog) {
        mActivity = activity;
        subscribeDialog = dialog;
    }

    /**
     * Returns this so the call can be chained before start().
     */
    public SubscribeRunnable setUserData(SubscribeModel user) {
        subscribeUser = user;
        return this;
    }

    @Override
    public void run() {
        boolean hasConnection = new ConnectivityHelper(mActivity).isNetworkConnected(true, true);
        // Without a connection, only the spinner is closed; this path opens no result dialog.
        if (!hasConnection) {
            dismissProgress();
            return;
        }
        doSubscribe(mActivity, subscribeUser);
    }

    /**
     * The progress dialog is built on the calling thread before the worker starts, so it already
     * exists when any later path dismisses it.
     */
    public void start() {
        progressDialog = new MaterialDialog.Builder(mActivity)
                .content(R.string.mc_dialog_subscribing)
                .progress(true, 0)
                .cancelable(false)
                .show();

        Thread thread = new Thread(this);
        thread.start();
    }

    private void doSubscribe(AppCompatActivity activity, SubscribeModel user) {
        String apiKey = activity.getString(R.string.mc_api_key);
        String listId = activity.getString(R.string.mc_api_list_id);
        // the data center name follows the dash in the API key
        String dcName = apiKey.substring(apiKey.indexOf("-") + 1);
        // For a key "abc-zz1", dcName is "zz1". With no dash, indexOf returns -1, so dcName is the
        // whole key. The URL resource takes dcName and then listId as its two format arguments.
        String url = String.format(activity.getString(R.string.mc_api_list_url), dcName, listId);
        JSONObject objReq = new JSONObject();
        JSONObject objFields = new JSONObject();
        try {
            // Resulting body: {"email_address":…, "status":"subscribed",
            // "merge_fields":{"FNAME":…, "LNAME":…}}.
            objReq.put("email_address", user.getEmail());
            objReq.put("status", "subscribed");
            objFields.put("FNAME", user.getFirstName());
            objFields.put("LNAME", user.getLastName());
            objReq.put("merge_fields", objFields);
            callAPI(url, apiKey, objReq.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dismissProgress();
                    // A transport failure, such as a timeout or an unreachable host, maps to code
                    // 0.
                    displayResultDialog(0);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    dismissProgress();
                    // string() reads and closes the body, so it can be consumed only once.
                    String rspBody = response.body().string();
                    Log.i("TAG", "onResponse: " + rspBody);
                    try {
                        JSONObject jsonObject = new JSONObject(rspBody);
                        // Result mapping: a status of "subscribed" gives 1, a status of "400"
                        // gives 2 (the already-subscribed message), and any other value or an
                        // unparsable body gives 0.
                        if (jsonObject.getString("status").equals("subscribed")) {
                            displayResultDialog(1);
                        } else if(jsonObject.getString("status").equals("400")){
                            displayResultDialog(2);
                        } else {
                            displayResultDialog(0);
                        }
                    } catch (JSONException e) {
                        displayResultDialog(0);
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            dismissProgress();
            displayResultDialog(0);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new client for each request. It sends Basic auth with a fixed user name and the API
     * key as the password. enqueue returns at once and delivers the outcome to callback on an
     * OkHttp worker thread.
     */
    private Call callAPI(String url, String apiKey, String bodyStr, Callback callback) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder().build();

        // Credentials.basic base64-encodes "user:" plus the key into an "Authorization: Basic …"
        // value.
        String auth = Credentials.basic("user", apiKey);

        RequestBody body = RequestBody.create(JSON, bodyStr);
        Request request = new Request.Builder()
                .header("Accept", "application/json")
                .header("Authorization", auth)
                .url(url)
                .post(body)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts to the UI thread because every caller runs on a background thread. Code 0 shows the
     * error dialog and leaves the form open. Codes 1 and 2 close the form and show a success-icon
     * alert. Any other code does nothing.
     */
    private void displayResultDialog(final int code) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    ViewHelper.displayErrorDialog(mActivity, R.string.mc_dialog_title, R.string.mc_dialog_subscribe_fail);
                } else if (code == 1) {
                    subscribeDialog.dismiss();
                    ViewHelper.displayAlertDialog(mActivity, R.string.mc_dialog_title,
                            R.string.mc_dialog_subscribed, R.drawable.dialog_status_success);
                } else if (code == 2) {
                    subscribeDialog.dismiss();
                    ViewHelper.displayAlertDialog(mActivity, R.string.mc_dialog_title,
                            R.string.mc_dialog_subscribe_exist, R.drawable.dialog_status_success);
                }
            }
        });
    }
}
