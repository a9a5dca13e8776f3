/*
 * Reads a user name and a password and rejects empty input with a toast. Otherwise it posts both
 * as form fields to the server's login endpoint through the shared queue. A success reply stores
 * the login flag and the user's id, name and type in the SPECTRUM preferences, starts a new
 * Act_Home and finishes the current activity, so the home reads the new state. Any other status
 * shows an error toast, a network error shows a server error toast, and a reply that is not valid
 * JSON is only logged.
 */
package com.renmenia.making.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renmenia.Class_Global;
import com.renmenia.R;
import com.renmenia.making.activity.Act_Home;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The Login screen. It checks the user against the server's login, keeps the login state in the
 * "SPECTRUM" preferences and restarts Act_Home, which then shows the logged-in menu.
 */
public class Fragment_Login extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xml_login, container, false);
        final EditText et_userName = view.findViewById(R.id.et_userName);
        final EditText et_password = view.findViewById(R.id.et_password);
        view.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input of spaces only counts as empty and surrounding
                // spaces never reach the server.
                String userName = et_userName.getText().toString().trim();
                String password = et_password.getText().toString().trim();
                if (userName.equals("") || password.equals("")) {
                    Toast.makeText(getActivity(), "Please enter user name and password..!", Toast.LENGTH_SHORT).show();
                } else {
                    // getActivity() is read at click time, while the fragment is attached, and
                    // handed on so the reply callbacks keep working with that same activity.
                    login(getActivity(), userName, password);
                }
            }
        });
        return view;
    }

    /**
     * Fires one POST and returns at once. The reply arrives later on the main thread through one
     * of the two listeners below.
     */
    private void login(final Activity activity, final String userName, final String password) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, Class_Global.Base_Url + "login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A reply without status, or without one of the user fields, throws
                            // JSONException and is only logged. Nothing is saved in that case,
                            // because every getString runs before commit.
                            if (obj.getString("status").equals("success")) {
                                SharedPreferences.Editor editor = activity.getSharedPreferences("SPECTRUM", Context.MODE_PRIVATE).edit();
                                editor.putString("is_login", "yes");
                                editor.putString("user_id", obj.getString("user_id"));
                                editor.putString("user_name", obj.getString("user_name"));
                                editor.putString("user_type", obj.getString("user_type"));
                                // commit writes synchronously, so the values are stored before the
                                // new Act_Home starts and reads them.
                                editor.commit();
                                activity.startActivity(new Intent(activity, Act_Home.class));
                                // Finishing the current activity leaves only the new home, so Back
                                // does not lead to the logged-out screen.
                                activity.finish();
                            } else {
                                Toast.makeText(activity, "Invalid user name or password..!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, "Internal Server Error, \n Please Try Again..!", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Volley calls getParams when it builds the request body, and sends the two fields
            // form-encoded.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", password);
                return params;
            }
        };
        // The shared queue runs the request off the main thread.
        Class_Global.getRequestQueue(activity).add(postRequest);
    }
}
