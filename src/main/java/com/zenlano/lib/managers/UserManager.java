/*
 * Holds the logged-in user for the process in a singleton created on first use. doConnection posts
 * the credentials through Parser and parses the "response" object into a User. It stores that user
 * in memory and in user.json in the app files directory, then calls the listener. readUserFromFile
 * reloads the file and removeUser clears both copies. isLogged looks only at the user in memory,
 * so a saved user counts only after readUserFromFile or a login. doNewsletterInscription posts the
 * sign-up form and reports only success or failure.
 */
package com.zenlano.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenlano.lib.App;
import com.zenlano.lib.objects.User;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The connected user: login (POST to the "url_login" setting), kept in the app files directory
 * until logout, and the newsletter sign-up (POST to "url_newsletter").
 */
public class UserManager {

    public static final String TAG = UserManager.class.getSimpleName();

    /**
     * Name of the file under getFilesDir(); the save, read and remove methods all use it.
     */
    public static final String FILE_USER = "user.json";

    // unique instance manager
    private static UserManager mInstance = null;

    /**
     * Null while nobody is logged in; replaced on each successful login.
     */
    public User mUser;

    public static UserManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    private static void destroyInstance() {
        mInstance = null;
    }

    /**
     * Clears the user in memory and drops the singleton, so the next getInstance starts empty; the
     * saved file is kept.
     */
    public void onDestroy() {
        mUser = null;
        destroyInstance();
    }

    public boolean isLogged() {
        return mUser != null;
    }

    /**
     * The answer is {"response": user}; the user is kept and saved before the listener is told.
     */
    public void doConnection(final Activity activity, String email, String password, final ConnectionListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        Parser.postJSON(App.getInstance().getValue("url_login"), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    User user = new User();
                    // If the body is not JSON or has no "response" object, this throws before
                    // mUser is assigned, so any previous user stays in place and the error
                    // listener is called.
                    user.fromJson(new JSONObject(response).getJSONObject("response"));
                    mUser = user;
                    // The user is saved before the listener runs, so onConnectSuccess can already
                    // read the file. A failed save is only logged and does not fail the login.
                    saveUserToFile(activity);
                    listener.onConnectSuccess();
                } catch (Exception e) {
                    Log.e(TAG, "Erreur lors de la lecture de l'utilisateur", e);
                    listener.onConnectError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Parser.displayError(error);
                listener.onConnectError();
            }
        });
    }

    /**
     * The opt-ins (newsletter slug to choice) and the extra user fields are sent as JSON objects.
     */
    public void doNewsletterInscription(Activity activity, final ConnectionListener listener, String civility, String email, String lastName,
                                        String firstName, boolean goodPlans, HashMap<String, Boolean> newsletterOptIns, HashMap<String, String> nepUserFields) {
        Map<String, String> params = new HashMap<>();
        params.put("civility", civility);
        params.put("email", email);
        params.put("last_name", lastName);
        params.put("first_name", firstName);
        params.put("good_plans", String.valueOf(goodPlans));
        // new JSONObject(map) turns for example {weekly=true} into the string {"weekly":true},
        // which is sent as a single form field.
        params.put("newsletters", new JSONObject(newsletterOptIns).toString());
        params.put("fields", new JSONObject(nepUserFields).toString());
        Parser.postJSON(App.getInstance().getValue("url_newsletter"), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is not read; any successful answer counts as success.
                listener.onConnectSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Parser.displayError(error);
                listener.onConnectError();
            }
        });
    }

    private void saveUserToFile(Context context) {
        FileWriter writer = null;
        try {
            // With append set to false the file is overwritten, so each save fully replaces the
            // previous user.
            writer = new FileWriter(new File(context.getFilesDir(), FILE_USER), false);
            // Gson writes the User's fields by reflection, and readUserFromFile reads them back
            // with the same mapping.
            new Gson().toJson(mUser, writer);
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de la sauvegarde de l'utilisateur", e);
        } finally {
            // Runs whether or not writing succeeded; writer is still null if the file could not be
            // opened.
            Utils.close(writer);
        }
    }

    public void readUserFromFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_USER);
        // No file means no login was saved, and mUser is left as it was.
        if (!file.exists()) {
            return;
        }
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            mUser = new Gson().fromJson(reader, User.class);
        } catch (Exception e) {
            // A file that cannot be read or parsed is only logged, and mUser keeps its earlier
            // value.
            Log.e(TAG, "Erreur lors de la lecture de l'utilisateur", e);
        } finally {
            Utils.close(reader);
        }
    }

    public void removeUser(Context context) {
        mUser = null;
        // delete() returns false when there is no file and the result is ignored, so logging out
        // twice does no harm.
        new File(context.getFilesDir(), FILE_USER).delete();
    }

    public interface ConnectionListener {
        void onConnectSuccess();

        void onConnectError();
    }
}
