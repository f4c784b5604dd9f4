package com.it7.sexychat;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Locale;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated as well.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Store the token for the current user in the Firebase database.
        sendRegistrationToServer(refreshedToken);

        // Store it in the prefs:
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("firebase token", refreshedToken);
        editor.apply();
    }

    /**
     * Stores the token and the device language under the user's id in the Firebase database.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token){

        // The service can run in a process where no screen has created Common
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(settings.getString("profileUserId","").isEmpty()){
            // No registration
            return;
        }

        try {
            Common.firebaseDevTokenRef = FirebaseDatabase.getInstance().getReference().child("devtokens").child(settings.getString("profileUserId",""));
            Common.firebaseDevTokenRef.setValue(token);
        } catch (Exception e){
        }

        // Set language as well:
        try {
            Common.firebaseDevLangsRef = FirebaseDatabase.getInstance().getReference().child("devlangs").child(settings.getString("profileUserId",""));
            Common.firebaseDevLangsRef.setValue(Locale.getDefault().getLanguage());
        } catch (Exception e){
        }
    }
}
