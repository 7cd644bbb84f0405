/*
 * Identifies this device to a server and sends QR codes scanned with the camera. At startup the
 * activity asks for camera permission and logs in: it reads a GUID kept in the activity's private
 * preferences, creates a random UUID the first time, and posts it to the "device" endpoint. The
 * scan button opens the portrait scanner, and onActivityResult posts the GUID and the scanned text
 * to "timbratura". Both calls go through ndCallApi, which shares one Volley queue, shows the
 * server's messages in the single text view and passes successful replies to a clsApiResult
 * handler. Ten seconds after a successful scan reply, a timer logs in again.
 */
package com.example.appmtimbratore;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * The only output on screen: it shows scan text, server messages, the device group and errors,
     * and each write replaces the one before.
     */
    private TextView textView;
    /**
     * Created by ndCallApi on its first call and stopped in onDestroy.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.textView = findViewById(R.id.textView);

        // The permission result is not awaited, so ndLogin runs right away whatever the user
        // answers.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},0);

        ndLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue's dispatcher threads when the activity goes away.
        if (mRequestQueue != null) mRequestQueue.stop();
    }

    /**
     * Takes a View parameter, which is the signature a layout onClick handler needs.
     */
    public void ScanButton(View v){
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("Scansionare il qr-code");
        integrator.setCameraId(1);  // Use a specific camera of the device
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        // Gives the scanner the portrait subclass as the activity it starts.
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null when the request code is not the integrator's, so other results skip
        // straight to super.
        IntentResult result =IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null){
            // Null contents means the user left the scanner without reading a code.
            if(result.getContents()==null){
                this.textView.setText("Cancelled");
            }
            else{
                String qrCode =  result.getContents();

                this.textView.setText(qrCode);

                //Recupero il GUID
                String guid = ndReadGuid();

                JSONObject postData = new JSONObject();
                try {
                    postData.put("guid", guid);
                    postData.put("qrcode", qrCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The reply goes to clsTimbraturaRis, which schedules the next login.
                ndCallApi(Request.Method.POST,"timbratura",postData, new clsTimbraturaRis());
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Button entry point that shows the stored GUID on screen.
     */
    public void ndReadGuid(View v){
        this.textView.setText(ndReadGuid());
    }
    protected String ndReadGuid(){
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Returns an empty string when no GUID has been stored yet, and ndLogin treats that as the
        // first run.
        String guid = preferences.getString("GUID", "");

        return guid;
    }

    /**
     * Button entry point: it gives the device a new identity, which the server sees at the next
     * login.
     */
    public void ndWriteGuid(View v){
        ndWriteGuid();
    }
    /**
     * Overwrites any existing GUID. apply() writes to disk in the background but updates the
     * in-memory preferences at once, so a read right afterwards sees the new value.
     */
    protected void ndWriteGuid(){
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("GUID", UUID.randomUUID().toString());
        editor.apply();
    }

    public void ndLogin(View v){
        ndLogin();
    }

    public void ndLogin(){
        String guid = ndReadGuid();
        // On the first run an identity is created and then read back.
        if(guid==""){ //Prima volta che devo collegare il dispositivo
            ndWriteGuid();
            guid = ndReadGuid();
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("guid", guid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On success clsLoginRis shows the device's group.
        ndCallApi(Request.Method.POST,"device",postData,new clsLoginRis());
    }

    /**
     * The endpoint is appended to the base host. If ris is null the raw reply is shown; otherwise
     * ris runs only for replies whose "result" is "ok".
     */
    protected void ndCallApi(int method, String api_endpoint, JSONObject postData, final clsApiResult ris){
        // RequestQueue initialized once and shared by all calls
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(this);

        // The system property api.host points the app at another server, such as a local stand-in.
        String host = System.getProperty("api.host", "https://api.example:81/api/v1/");

        // JsonObjectRequest
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                method,
                host + api_endpoint,
                postData,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (ris == null)
                            textView.setText("Response: " + response.toString());
                        else{
                            try {
                                // A missing "result", "msg" or "error" key throws JSONException,
                                // which is then shown as text instead of a message.
                                if(((String) response.get("result")).equals("ok")) {
                                    textView.setText((String) response.get("msg"));
                                    // The handler runs after msg is shown, so any text it sets
                                    // replaces the message.
                                    ris.onSuccess(response);
                                }
                                else{
                                    String error = (String)response.get("error");
                                    textView.setText("Error: " + error);
                                }
                            } catch (JSONException e) {
                                textView.setText(e.toString());
                            }
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No network response when the request fails before reaching the server
                        textView.setText("Error: " + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : error.toString()));
                    }
                }) ;
            // The request runs asynchronously, and Volley delivers both listeners on the main
            // thread.
            mRequestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again each time the window regains focus, for example when the scanner
        // returns.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // Hide the nav bar and status bar
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            // Keep the app in IMMERSIVE mode. The user can reveal system bars
            // by swiping, but they quickly disappear automatically.
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Any JSONException thrown by an implementation is caught in ndCallApi and shown in the text
     * view.
     */
    interface clsApiResult{
        void onSuccess(JSONObject response) throws JSONException;
    }

    private class clsLoginRis implements clsApiResult{
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Expects a nested "device" object that holds a string "gruppo".
            JSONObject device = (JSONObject) response.get("device");
            String gruppo = (String) device.get("gruppo");
            textView.setText(gruppo);
        }
    }

    private class clsTimbraturaRis implements clsApiResult{

        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            Integer id = (Integer) response.get("id");
            Boolean ok = (Boolean) response.get("blnOk");
            String msg = (String) response.get("msg");
            // Shows the server's message for the scan until the delayed login replaces it.
            textView.setText(msg);

            // A new Timer, with its own thread, is created for each successful scan.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the one-shot task ends the timer's thread once it has
                    // fired.
                    timer.cancel();
                    ndLogin();
                }
            }, 10000); // after 10 second (or 10000 miliseconds).

        }
    }
}
