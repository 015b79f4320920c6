/*
 * Runs the sign-in screen: a looping asset video plays behind Facebook and Google buttons, and an
 * already authenticated Parse user goes straight on to the main screen. Both sign-in paths lead to
 * logInWithEmail, which looks the email up among Parse users and either logs the newest match in
 * with a shared social password or opens TipsActivity_ with profile extras for a new account.
 * Facebook results reach the registered callback because onActivityResult forwards them to
 * callbackManager, and a recoverable Google auth error comes back through request code 0 to retry
 * loginGoogle. Location updates, registered in onResume and removed in onPause, start a one-time
 * club fetch. Separate methods move users and ratings from the ServerUtilities backend into Parse
 * and mark conversations with a broadcaster.
 */
package com.fenretec.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.android.utils.common.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.Rating;
import com.fenretec.mobile.data.RatingContainer;
import com.fenretec.mobile.data.TBParseAverageRating;
import com.fenretec.mobile.data.TBParseUser;
import com.fenretec.mobile.data.TBParseUserImages;
import com.fenretec.mobile.data.TBParseUserRating;
import com.fenretec.mobile.ui.MainActivity_;
import com.fenretec.mobile.ui.TBAbstractFragmentActivity;
import com.fenretec.mobile.ui.TipsActivity_;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ParseManager;
import com.fenretec.mobile.util.ParseSignupUtils;
import com.fenretec.mobile.util.ServerUtilities;
import com.fenretec.mobile.util.WMConst;
import com.fenretec.mobile.util.location.LocationService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own TextureView listener for the background video and its own LocationUpdateListener
 * for club fetching; fields marked ViewById, Bean and SystemService are filled in by
 * AndroidAnnotations before afterViews runs.
 */
@EActivity(R.layout.activity_splash)
public class ParseSplashActivity extends TBAbstractFragmentActivity implements LocationService.LocationUpdateListener,
        TextureView.SurfaceTextureListener {

    private static final String TAG = ParseSplashActivity.class.getSimpleName();

    /**
     * Request code matched in onActivityResult; when a screen started with it returns, the current
     * Parse user is reloaded and must be authenticated to go on to the main screen.
     */
    private static final int REQUEST_FOR_RESULT_CREATE = 11;
    private static final int TIPS_ACTIVITY_RESULT_CODE = 66;
    /**
     * Set in afterViewsAndParseIsReady; the Toasts in AppRequestsListener, the Google token call
     * and ServerUtilities.getRatings use it, so they need that method to have run first.
     */
    private ParseSplashActivity ctx;
    /**
     * Filled by getFirstAccountName with every Google account name on the device, in the order
     * AccountManager returns them.
     */
    private String[] names;
    private ProgressBar progress;
    private TextView safeLoginTxt;
    /**
     * Stays null until afterViews reads it from the database helper; triggerPopulateTennisClubs
     * skips the fetch while it is null.
     */
    private ProfileDao profileDao = null;
    private static final int FACEBOOK_LOGIN_CODE = 99;
    /**
     * Per-conversation flag in removeConos: set when the conversation's user2 appears among
     * message senders, and reset to false after each conversation.
     */
    private boolean recipientt;
    private static final String GOOG = "GOOG";
    private String age;

    @Bean
    protected LocationService locationService;
    @Bean
    protected FilterData filterData;

    /**
     * Holds the running Google login task; onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Void> googleLoginAsync;

    /**
     * Written on the Google task's background thread and read in onPostExecute to choose between
     * keeping the progress bar and bringing the buttons back.
     */
    private String tokenGoogle;

    @SystemService
    protected AccountManager mAccountManager;

    @ViewById(R.id.surface)
    protected TextureView mTextureView;
    /**
     * Created when the texture surface becomes available and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;

    private Button facebookLogin;
    private Button googleLogin;
    /**
     * Running totals written only into removeConos log lines: count grows per matched recipient,
     * convo per saved conversation.
     */
    private int count, convo;

    private CallbackManager callbackManager;

    /**
     * The Facebook CallbackManager is created here so it exists before onActivityResult can hand
     * any result to it.
     */
    public ParseSplashActivity() {
        super();
        callbackManager = CallbackManager.Factory.create();
    }

    @AfterViews
    protected void afterViews() {
        doParseInitAndGetCurrentUser();
        profileDao = getDBHelper().getProfileDao();

        // Registering this activity means onSurfaceTextureAvailable starts the background video
        // once the TextureView has a surface to draw into.
        mTextureView.setSurfaceTextureListener(this);

    }

    /*
     * On parse is ready
     */
    @Override
    protected void afterViewsAndParseIsReady() {
        super.afterViewsAndParseIsReady();
        Log.v(TAG, "afterViews:");
        ctx = this;

        // The anonymous subclass first calls AppRequestsListener.onSuccess, which shows the "App
        // request sent" Toast, then fetches the Facebook profile; cancel and error keep the
        // Toast-only handling of AppRequestsListener.
        LoginManager.getInstance().registerCallback(callbackManager, new AppRequestsListener() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                super.onSuccess(loginResult);
                /*
                 * Get email and continue
                 */
                getFacebookData();
            }

        });

        progress = (ProgressBar) findViewById(R.id.progress_bar);
        safeLoginTxt = (TextView) findViewById(R.id.disclaimer1);

        facebookLogin = (Button) findViewById(R.id.login_facebook);
        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "afterViews: facebook login selected");
                tagLocalytics("facebook_login_begin");
                loginFacebookNew();
            }
        });

        googleLogin = (Button) findViewById(R.id.login_google);
        googleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "afterViews: google login selected");
                tagLocalytics("google_login_begin");
                loginGoogle();
            }
        });

        // An authenticated user is counted and sent on to the main screen, while an
        // unauthenticated or missing user gets the sign-in buttons and the progress bar is
        // removed.
        if (this.currentUser != null) {
            Log.d(TAG, "afterViews: currentUser=" + this.currentUser + ", objectId="
                    + this.currentUser.getObjectId());
            boolean authenticated = this.currentUser.isAuthenticated();
            Log.d(TAG, "afterViews: currentUser.isAuthenticated=" + authenticated);
            if (authenticated) {
                // The login counter and device type are saved without waiting; the switch to the
                // main screen does not depend on that save finishing.
                this.currentUser.increment("loggedIn");
                this.currentUser.put("deviceType", "android");
                this.currentUser.saveInBackground();

                hideButtonAndShowProgress();
                // The background video is hidden because this path does not show the sign-in
                // buttons.
                mTextureView.setVisibility(View.GONE);
                // Goes through the UiThread-annotated wrapper, which posts the switch with a 1 ms
                // delay instead of starting it inline.
                switchToMainActivityWithDelay();
            } else {
                facebookLogin.setVisibility(View.VISIBLE);
                googleLogin.setVisibility(View.VISIBLE);
                safeLoginTxt.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
        } else {
            facebookLogin.setVisibility(View.VISIBLE);
            googleLogin.setVisibility(View.VISIBLE);
            safeLoginTxt.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

        // A location known before any update arrives is handled right away, so the club fetch need
        // not wait for the next fix.
        if (locationService.getLastLocation() != null) {
            onLocationChanged(locationService.getLastLocation());
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a surface that never became available, in which case no player was
        // created.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface surface2 = new Surface(surface);

        try {
            // The video is read from the app's assets; the descriptor's start offset and length
            // pick out its bytes for setDataSource.
            AssetFileDescriptor afd = getAssets().openFd("video_blur7.mp4");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.setSurface(surface2);
            mMediaPlayer.setLooping(true);
            // Playback starts only from onPrepared, after asynchronous preparation finishes;
            // looping keeps the video running until the player is released.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // ignore
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself; the player is
        // stopped in onDestroy, not here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // ignore
    }

    /**
     * Reads the whole response body of the URL into memory one byte at a time through a buffered
     * stream; the buffer starts at 50 bytes and grows as needed, and null is returned when the URL
     * is malformed or a read fails.
     */
    private byte[] fetchImage(String fileUriString) {
        byte[] result = null;
        URL url = null;
        try {
            url = new URL(fileUriString);
            URLConnection ucon = url.openConnection();

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            result = baf.toByteArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the Facebook gender string to 0 or 1: "female" gives 1, while "male", any other value
     * and a missing field all give 0.
     */
    private int getFacebookGender(JSONObject obj) {
        int gender;
        try {
            String facebookGender = obj.getString("gender");
            gender = 0;
            if (facebookGender.equals("male")) {
                gender = 0;
            }
            if (facebookGender.equals("female")) {
                gender = 1;
            }
        } catch (JSONException e) {
            gender = 0;
        }
        return gender;
    }

    /**
     * Reads a birthday laid out as two-digit month, two-digit day and then year, and returns the
     * age in years as text; a missing birthday field returns an empty string.
     */
    private String getFacebookAge(JSONObject obj) {

        try {
            Calendar cal = Calendar.getInstance();
            String birthday = obj.getString("birthday");
            // Facebook gives MM/DD/YYYY; Calendar months count from 0
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(birthday.substring(3, 5)));
            cal.set(Calendar.MONTH, Integer.parseInt(birthday.substring(0, 2)) - 1);
            cal.set(Calendar.YEAR, Integer.parseInt(birthday.substring(6)));
            Calendar calNow = Calendar.getInstance();
            calNow.setTime(new Date());
            // Age is the difference in years, one less when the current month is earlier than the
            // birth month; for example a year gap of 34 with current month index 2 and birth month
            // index 6 gives ageMo -4 and an age of 33. Only months are compared, so any day within
            // the birth month counts the full year gap.
            int ageYr = calNow.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
            int ageMo = calNow.get(Calendar.MONTH) - cal.get(Calendar.MONTH);
            if (ageMo < 0)
                --ageYr;
            return Integer.toString(ageYr);
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * Builds the Graph picture URL for the profile id from the facebook_graph_url resource, asking
     * for a 1000 by 1000 image; optString gives an empty id when none is present, and any
     * exception returns an empty string.
     */
    private String getFacebookImage(JSONObject obj) {
        try {
            URL img_url;
            String id = obj.optString("id");
            img_url = new URL(getString(R.string.facebook_graph_url) + "/" + id + "/picture?width=1000&height=1000");
            return img_url.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the first Google account's name, or an empty string when the device has none, since
     * indexing the empty names array throws and the exception is caught.
     */
    private String getFirstAccountName() {
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        int i;

        names = new String[accounts.length];
        for (i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;
        }

        String name = "";
        try {
            name = names[0];
        } catch (Exception ex) {
            // no need
        }
        return name;
    }

    /**
     * Runs on the UI thread through the annotation, so Parse and Facebook callbacks on other
     * threads can call it; the disclaimer becomes INVISIBLE rather than GONE, keeping its space in
     * the layout.
     */
    @UiThread
    protected void hideButtonAndShowProgress() {
        facebookLogin.setVisibility(View.GONE);
        googleLogin.setVisibility(View.GONE);
        safeLoginTxt.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on a background thread; the Graph request itself is sent asynchronously and its
     * callback drives the rest of the Facebook sign-in.
     */
    @Background
    protected void getFacebookData() {
        Bundle parameters = new Bundle();
        // Requests what logInWithEmail later reads: name, birthday, email and gender for the
        // profile extras, plus a 720 by 720 picture.
        parameters.putString("fields", "name,birthday,email,gender,picture.width(720).height(720)");

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // When the response is null or carries an error, nothing further is called
                        // from here, and the progress bar shown by loginFacebookNew stays up.
                        if (response != null) {
                            if (response.getError() == null) {
                                /*
                                 * Get the user's email and sign up or log in the user.
                                 */
                                String accountOrEmail = ParseSignupUtils.parseFacebookProfile(response
                                        .getJSONObject()).get("email");
                                logInWithEmail(accountOrEmail, response.getJSONObject());
                            }
                        }
                    }
                }).executeAsync();
    }

    private void loggedInGoogle(String tokenGoogle) {
        tagLocalytics("google_login_completed");
        hideButtonAndShowProgress();
    }

    /**
     * Hides the buttons before the Facebook login UI appears; the result comes back through
     * onActivityResult to callbackManager and then to the callback registered in
     * afterViewsAndParseIsReady.
     */
    protected void loginFacebookNew() {
        hideButtonAndShowProgress();
        List<String> permissions = new ArrayList<String>();
        permissions.add("email");
        permissions.add("user_birthday");
        permissions.add("user_friends");
        // NATIVE_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
        // dialog when the app is not available.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    /**
     * Uses the first Google account on the device as both the token account and the email passed
     * to logInWithEmail; with no account it shows a Toast and brings the buttons back.
     */
    private void loginGoogle() {
        hideButtonAndShowProgress();
        final String googleLoginEmail = getFirstAccountName();
        Log.d(TAG, "loginGoogle: Using account/email=" + googleLoginEmail);
        if (Utils.isNotEmpty(googleLoginEmail)) {
            googleLoginAsync = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Cleared first so a failed attempt after an earlier success is not read as a
                    // token in onPostExecute.
                    tokenGoogle = null;
                    try {
                        String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile";
                        // getToken blocks, which is why it runs in doInBackground; logInWithEmail
                        // runs only after it returns without throwing.
                        tokenGoogle = GoogleAuthUtil.getToken(ctx, googleLoginEmail, SCOPE);
                        logInWithEmail(googleLoginEmail, null);
                    } catch (UserRecoverableAuthException userAuthEx) {
                        // The user must grant access first; the returned intent is started with
                        // request code 0, and onActivityResult calls loginGoogle again when data
                        // comes back.
                        startActivityForResult(userAuthEx.getIntent(), 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GoogleAuthException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread after doInBackground, whether or not a token was
                    // obtained.
                    googleLoginAsync = null;
                    tagLocalytics("google_login_completed");
                    // without a token the sign-in buttons come back
                    if (tokenGoogle != null) {
                        hideButtonAndShowProgress();
                    } else {
                        showButtonAndHideProgress();
                    }
                }
            };
            // The three null arguments are not read by doInBackground.
            googleLoginAsync.execute((Void) null, (Void) null, (Void) null);
        } else {
            Toast.makeText(ctx, "Google Account not available, you need to use Facebook to sign in.",
                    Toast.LENGTH_SHORT).show();
            showButtonAndHideProgress();
        }
    }

    /**
     * Shared end point of both sign-in paths; fbResponse is the Facebook profile JSON or null for
     * Google, and it decides which extras a new account gets.
     */
    @Background
    protected void logInWithEmail(final String email, final JSONObject fbResponse) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // The find runs in the background and its callback chooses between logging in an existing
        // user, opening the new-account screen, or bringing the buttons back on error.
        query.whereEqualTo("email", email);

        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(final List<ParseUser> userList, ParseException e) {
                if (e != null) {
                    Log.e(TAG, "logInWithEmail: error=" + e.getMessage());
                    showButtonAndHideProgress();
                } else if (Utils.isNotEmpty(userList)) {
                    /*
                     * found a user with the email, we can just authenticate the user (not the FACEBOOK authentication)
                     * so get the last one
                     */
                    Log.d(TAG, "logInWithEmail: Using account/email=" + email
                            + ", found user on parse backend. Switching ot main activity.");

                    // With several users sharing the email, the last one in the result list is
                    // used.
                    ParseUser mostRecentParseUser = userList.get(userList.size() - 1);
                    // Logs in by username with the shared WMConst.SOCIAL_LOGIN_PASSWORD, so this
                    // succeeds only for accounts whose stored password equals that value.
                    ParseUser.logInInBackground(mostRecentParseUser.getUsername(),
                            WMConst.SOCIAL_LOGIN_PASSWORD, new LogInCallback() {
                                public void done(ParseUser user, ParseException e) {
                                    if (e == null) {
                                        /*
                                         * Save the currentUser
                                         */
                                        currentUser = user;

                                        // An existing user also goes to TipsActivity_ here, not
                                        // straight to the main screen.
                                        switchToTipsActivity();
                                    } else {
                                        Log.e(TAG, "logInWithEmail: error=" + e.getMessage());
                                        showButtonAndHideProgress();
                                    }
                                }
                            });
                } else {

                    // No user has this email, so TipsActivity_ is opened to create one, with
                    // action 2, and the splash is finished.
                    try {
                        if (fbResponse != null) {

                            // Prefills the new profile from Facebook: gender as 0 or 1, age as
                            // text or empty, and the picture URL; getString throws when name or
                            // email is missing, which lands in the catch and brings the buttons
                            // back.
                            Intent editProfileIntent = new Intent(ParseSplashActivity.this, TipsActivity_.class);
                            editProfileIntent.putExtra("gender", getFacebookGender(fbResponse));
                            editProfileIntent.putExtra("action", 2);
                            editProfileIntent.putExtra("name", fbResponse.getString("name"));
                            editProfileIntent.putExtra("email", fbResponse.getString("email"));
                            editProfileIntent.putExtra("age", getFacebookAge(fbResponse));
                            editProfileIntent.putExtra("pic", getFacebookImage(fbResponse));

                            startActivity(editProfileIntent);
                            finish();
                        } else {
                            // Google supplies only the email, so that is the single profile extra
                            // besides the action.
                            Intent editProfileIntent = new Intent(ParseSplashActivity.this, TipsActivity_.class);
                            editProfileIntent.putExtra("email", email);
                            editProfileIntent.putExtra("action", 2);
                            startActivity(editProfileIntent);
                            finish();
                        }

                    } catch (Exception ex) {
                        showButtonAndHideProgress();
                    }
                }
            }
        });
    }

    /**
     * Copies one profile JSON into a ParseUser that has not been signed up yet; an empty email
     * returns without changes. A missing JSON key throws, and the catch keeps the fields put
     * before that key while skipping the rest, the image included.
     */
    protected void migrateUserdataInternMASS_MIGRATION(final ParseUser currentUser, final JSONObject profileJSON,
            String email) {
        Log.d(TAG, "migrateUserdataIntern for user=" + currentUser.getUsername() + ", email=" + email);
        if (Utils.isNotEmpty(email) == false) {
            return;
        }

        try {
            currentUser.put("gender", profileJSON.getInt("gender"));
            currentUser.put("age", profileJSON.getInt("age"));

            String interest = profileJSON.getString("interest");
            // The free-text interest is matched in lower case and in order: text with "beginn"
            // becomes "2.0", then "intermediate" or "average" becomes "3.5", then "pro" or
            // "advanced" becomes "4.5"; for example "Advanced Beginner" hits the first test and
            // gets "2.0", and text matching none is stored unchanged.
            String interestSmallLetters = interest.toLowerCase();
            /*
             * Map the free-text interest to a level
             */
            if (interestSmallLetters.contains("beginn")) {
                interest = "2.0";
            } else if (interestSmallLetters.contains("intermediate") || interestSmallLetters.contains("average")) {
                interest = "3.5";
            } else if (interestSmallLetters.contains("pro") || interestSmallLetters.contains("advanced")) {
                interest = "4.5";
            }
            currentUser.put("interest", interest);
            currentUser.put("oldUserId", profileJSON.getString("userid"));

            String lat = profileJSON.getString("lat");
            String lng = profileJSON.getString("lng");
            // Latitude and longitude arrive as strings and are parsed to doubles; a non-numeric
            // value throws NumberFormatException, which the catches below do not handle.
            ParseGeoPoint geoPoint = new ParseGeoPoint(Double.valueOf(lat).doubleValue(), Double.valueOf(lng));
            currentUser.put("geoPoint", geoPoint);
            currentUser.put("location", profileJSON.getString("location"));

            currentUser.put("motto", profileJSON.getString("motto"));
            currentUser.put("name", profileJSON.getString("name"));
            currentUser.put("preferred", profileJSON.getString("preferred"));

            currentUser.put("userType", 0);

            /*
             * New profile images: BLOB key from old storage
             */
            String blobKey = profileJSON.getString("photo");
            if (CommonUtilities.isNotEmpty(blobKey)) {
                Log.d(TAG, "migrateUserdataIntern: migrating profile image=" + blobKey);
                // The image is requested by blob key from the serve_image endpoint under the
                // backend_url resource; a download that returns null leaves profilePic unset.
                String fileUriString = getString(R.string.backend_url) + "/mobile/serve_image?blob-key=" + blobKey;
                if (Utils.isNotEmpty(fileUriString)) {
                    byte[] fetchedImage = fetchImage(fileUriString);
                    if (fetchedImage != null) {
                        Log.d(TAG, "migrateUserdataIntern for user=" + currentUser.getUsername());

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Scaled down before compression so a large source is not decoded at full
                        // size.
                        Bitmap imageBitmap = scaleDownBitmapOnlyForMigration(fetchedImage);
                        if (imageBitmap != null) {
                            final int imageQuality = 90;
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, byteArrayOutputStream);
                            byte[] byteArrayProfileImage = byteArrayOutputStream.toByteArray();
                            // The file name comes from TBParseUserImages for this user, and the
                            // JPEG at quality 90 becomes the stored profile picture.
                            final ParseFile file = new ParseFile(TBParseUserImages.getProfileImageName(currentUser),
                                    byteArrayProfileImage);

                            // saved before the user signs up, so the sign-up carries it
                            try {
                                file.save();
                                currentUser.put("profilePic", file);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            /*
                             * Add thumbnail to user and save
                             */
                            TBParseUser.addThumbnailToUserAndSave(currentUser, imageBitmap);

                            Log.d(TAG, "migrateUserdataIntern: done");
                        }

                        // Reached on every downloaded image, including one whose bitmap failed to
                        // decode.
                        byteArrayOutputStream.close();
                    }
                }
            } else {
                Log.d(TAG, "migrateUserdataIntern: done");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every result goes to the superclass and to callbackManager before the request-code switch,
     * so Facebook login results are handled regardless of the code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data="
                + (data != null ? data.toString() : "null"));

        switch (requestCode) {
        // Code 0 is the Google consent request from loginGoogle, and -1 is handled the same way;
        // with result data the sign-in is retried, without it nothing else happens here.
        case 0:
        case -1:
            if (data != null) {
                loginGoogle();
            }
            break;
        case REQUEST_FOR_RESULT_CREATE:
            // The current user is reloaded; only an authenticated one proceeds to the main screen,
            // otherwise the session is logged out and the buttons return.
            parseManager.getCurrentUser(new ParseManager.GetCurrentUserFinishedDelegate() {
                @Override
                public void onGetCurrentUserFinished(ParseUser currentUser) {
                    if ((currentUser != null) && (currentUser.isAuthenticated())) {
                        switchToMainActivity();
                        finish();
                    } else {
                        Log.d(TAG, "onActivityResult: REQUEST_FOR_RESULT_CREATE: NO current user or NOT authenticated!!");
                        ParseUser.logOut();
                        showButtonAndHideProgress();
                    }
                }
            });
            break;
        default:
            // no need
            break;
        }
    }

    /**
     * Also called directly from afterViewsAndParseIsReady with the last known location; a null
     * location is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Log.d(TAG, "updateLocation: location=" + location.toString() + ", initTennisClubs="
                    + filterData.getFetchedClubs().get());
            triggerPopulateTennisClubs(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listener and providers are dropped while paused, so updates arrive only between onResume
        // and onPause.
        this.locationService.putLocationUpdateListener(null);
        this.locationService.disableActiveProviders();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.locationService.putLocationUpdateListener(this);
        // A failure to enable providers is swallowed; club fetching then depends on the last
        // location read in afterViewsAndParseIsReady.
        try {
            this.locationService.enableActiveProviders();
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Marks conversations whose second user sent no message to any user with lastBroadcast: pages
     * through those users, collects message senders, and sets broadcaster to user1's id on each
     * unmarked conversation whose user2 is not a sender. The queries use find and block, so it has
     * to run off the UI thread.
     */
    protected void removeConos() throws ParseException {

        ArrayList<ParseObject> convoList = new ArrayList<ParseObject>();
        ArrayList<ParseObject> messages = new ArrayList<ParseObject>();
        ArrayList<String> sendersList = new ArrayList<String>();

        for (int i = 0; i < 30; i++) {

            Log.e("New loop ", "" + i);
            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
            long dateMilli = 1383928096;
            dateMilli = dateMilli * 1000;
            Date date = new Date();
            date.setTime(dateMilli);
            userQuery.setLimit(20);
            // Pages hold 20 users and page i skips i * 20, so the 30 pages cover up to 600 users;
            // page 29 covers positions 580 to 599.
            userQuery.setSkip(i * 20);
            userQuery.whereExists("lastBroadcast");

            ParseQuery<ParseObject> sendersQuery = new ParseQuery<ParseObject>("Message");
            sendersQuery.whereMatchesQuery("receiver", userQuery);
            sendersQuery.setLimit(1000);
            sendersQuery.include("sender");
            sendersQuery.selectKeys(Arrays.asList("sender"));
            // Up to 1000 messages received by this page's users, with only the sender key fetched;
            // a message without a sender is skipped by the catch below.
            ArrayList<ParseObject> sendersMessages = (ArrayList<ParseObject>) sendersQuery.find();

            for (int j = 0; j < sendersMessages.size(); j++) {
                try {

                    sendersList.add(sendersMessages.get(j).getParseObject("sender").getObjectId());
                } catch (Exception ex) {
                }
            }

            Log.e("SenderList ", "" + sendersList.size());
            // A HashSet removes duplicate sender ids; sendersList keeps its contents between
            // pages, so later pages test against senders gathered on all pages so far.
            HashSet hs = new HashSet();
            hs.addAll(sendersList);
            sendersList.clear();
            sendersList.addAll(hs);
            Log.e("SenderListTrimmed ", "" + sendersList.size());

            ParseQuery<ParseObject> convoQuery = new ParseQuery<ParseObject>("Conversation");
            convoQuery.whereMatchesQuery("user1", userQuery);
            // Only conversations without a broadcaster are read, so one already marked is not
            // reconsidered.
            convoQuery.whereDoesNotExist("broadcaster");
            convoQuery.setLimit(1000);
            try {
                convoQuery.selectKeys(Arrays.asList("user1", "user2", "broadcaster"));
                // If this query fails, convoList keeps the previous page's results and they are
                // processed again.
                convoList = (ArrayList<ParseObject>) convoQuery.find();
                Log.e("ConvolistSize ", "" + convoList.size());
            } catch (com.parse.ParseException e) {
                e.printStackTrace();
            }

            for (int j = 0; j < convoList.size(); j++) {
                ParseObject object = convoList.get(j);

                String sender = object.getParseObject("user1").getObjectId();
                String recepient = object.getParseObject("user2").getObjectId();

                // Linear search for user2's id among the collected senders; a match sets
                // recipientt and leaves broadcaster unset.
                for (int j2 = 0; j2 < sendersList.size(); j2++) {
                    String anySender = sendersList.get(j2);
                    if (anySender.equals(recepient)) {
                        Log.e("Recipient", anySender + (count++));
                        recipientt = true;
                        break;
                    } else {
                        continue;
                    }
                }

                if (recipientt == false) {
                    object.put("broadcaster", sender);
                }
                recipientt = false;
                // Saved in the background whether or not broadcaster was set.
                object.saveInBackground();
                Log.e("Convo ", "" + (convo++));
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
     * size from CommonUtilities.calculateInSampleSize against a 1920 by 1080 bound. With a sample
     * size of 2, a 3840 by 2160 source decodes at 1920 by 1080.
     */
    private Bitmap scaleDownBitmapOnlyForMigration(byte[] fetchedImage) throws IOException {

        final int MAX_IMAGE_WIDTH = 1920;
        final int MAX_IMAGE_HEIGHT = 1080;

        // Decode image size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fetchedImage);
        BitmapFactory.decodeStream(byteArrayInputStream, null, options);
        byteArrayInputStream.close();

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = CommonUtilities.calculateInSampleSize(options, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
        o2.inJustDecodeBounds = false;
        o2.inPurgeable = true;

        ByteArrayInputStream byteArrayInputStream1 = null;
        Bitmap imageBitmap = null;
        try {
            byteArrayInputStream1 = new ByteArrayInputStream(fetchedImage);
            imageBitmap = BitmapFactory.decodeStream(byteArrayInputStream1, null, o2);
            byteArrayInputStream1.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return imageBitmap;
    }

    /**
     * Counterpart of hideButtonAndShowProgress, also forced onto the UI thread, called from the
     * failure paths of the sign-in flows.
     */
    @UiThread
    protected void showButtonAndHideProgress() {
        facebookLogin.setVisibility(View.VISIBLE);
        googleLogin.setVisibility(View.VISIBLE);
        safeLoginTxt.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Moves ratings for up to 1000 Parse users: for each, ratings are fetched through
     * ServerUtilities.getRatings by oldUserId, each sender is looked up by the same id, and the
     * new rating objects are saved together at the end.
     */
    @Background
    public void signUpAllRatingsInBackground() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.setLimit(1000);
        // runs on this background thread, as its network calls must
        FindCallback<ParseUser> migrateRatings = new FindCallback<ParseUser>() {
            public void done(List<ParseUser> list, ParseException e) {
                Log.d(TAG, "signUpAllRatings: list of users #=" + list.size());
                List<ParseObject> parseRatings = new ArrayList<ParseObject>();

                for (ParseUser receiverUser : list) {
                    /*
                     * Yield current thread
                     */
                    Thread.yield();

                    String receiverOldUserId = receiverUser.getString("oldUserId");
                    Log.d(TAG, "signUpAllRatings: old user id=" + receiverOldUserId);
                    RatingContainer ratingContainer = ServerUtilities.getRatings(ctx,
                            receiverUser.getString("oldUserId"));
                    // Only a container with status 200 is migrated; anything else is logged and
                    // that receiver is skipped.
                    if ((ratingContainer != null) && (ratingContainer.getStatus().intValue() == 200)) {
                        /*
                         * Iterate over all ratings to migrate the rating received
                         */
                        List<Rating> ratings = ratingContainer.getRatings();
                        if (Utils.isNotEmpty(ratings)) {
                            Log.d(TAG, "signUpAllRatings: migrating ratings #=" + ratings.size());
                            for (final Rating rating : ratings) {
                                /*
                                 * Yield current thread
                                 */
                                Thread.yield();

                                ParseQuery<ParseUser> query = ParseUser.getQuery();
                                query.whereEqualTo("oldUserId", rating.getRatingFromUserId());

                                // Starts as an empty list so a failed sender lookup is treated
                                // like a missing sender and the rating is skipped.
                                List<ParseUser> find = Collections.emptyList();
                                try {
                                    find = query.find();
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                                if (Utils.isNotEmpty(find) == false) {
                                    Log.d(TAG, "signUpAllRatings: migrating rating for user=" + receiverOldUserId
                                            + ": sender NOT found with old user id=" + rating.getRatingFromUserId());
                                    continue;
                                }

                                // With several users sharing the old id, the first result is taken
                                // as sender.
                                ParseUser sender = find.get(0);
                                ParseUser receiver = receiverUser;

                                TBParseUserRating userRating = TBParseUserRating.getNewInstance();
                                userRating.put("comment", rating.getComment());
                                userRating.put("rating", rating.getRating());
                                userRating.put("timestamp", rating.getTimestamp());
                                userRating.put("receiver", receiver);
                                userRating.put("sender", sender);

                                parseRatings.add(userRating);
                            }
                        }
                    } else {
                        Log.d(TAG, "signUpAllRatings: could not retrieve ratings="
                                + (ratingContainer != null ? ratingContainer.toString() : "")
                                + " for old user id=" + receiverOldUserId);
                    }
                }

                // All collected ratings are saved in one background call after every receiver is
                // processed, so nothing is saved if the loop throws before this line.
                TBParseUserRating.saveAllInBackground(parseRatings);
            }
        };
        try {
            // The callback is invoked directly with the synchronous result instead of through
            // findInBackground; a failed find is only printed and the callback does not run.
            migrateRatings.done(query.find(), null);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a Parse account for each profile with an account field from
     * ServerUtilities.getAllProfiles: the account is both username and email, the profile fields
     * are copied in, then the user is signed up and, on success, an average rating object is saved
     * for it.
     */
    @Background
    public void signUpAllUsersInBackground() {
        String reply = ServerUtilities.getAllProfiles(this);
        if ((reply != null) && (reply.length() > 0)) {
            try {
                JSONObject json = new JSONObject(reply);
                String status = json.getString("status");
                // Only a reply whose status string is "200" is processed; any other reply, an
                // empty one, or unparseable JSON does nothing beyond a printed trace.
                if ("200".equals(status)) {
                    JSONArray profiles = json.getJSONArray("profiles");
                    Log.d(TAG, "signUpAllUsers: found profiles #=" + profiles.length());

                    for (int i = 0; i < profiles.length(); i++) {
                        /*
                         * Yield current thread
                         */
                        Thread.yield();

                        final JSONObject profileJSON = profiles.getJSONObject(i);
                        String account;
                        try {
                            // Profiles without an account are skipped, since the account is the
                            // login identity.
                            account = profileJSON.getString("account");
                        } catch (Exception ex) {
                            continue;
                        }

                        final ParseUser user = new ParseUser();
                        user.setUsername(account);
                        user.setPassword("<PARSE_USER_PASSWORD>");
                        user.setEmail(account);
                        // Runs before sign-up and blocks on the image download and file save, so
                        // the user's image is stored before signUpInBackground is called.
                        migrateUserdataInternMASS_MIGRATION(user, profileJSON, account);
                        /*
                         * Sign up the user
                         */
                        Log.d(TAG, "migrateUserdataIntern: done");
                        // Sign-ups are issued without waiting, so several can be in flight while
                        // the loop continues.
                        user.signUpInBackground(new SignUpCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    // Save into the average rating
                                    TBParseAverageRating averageRating = TBParseAverageRating.getNewInstance();
                                    try {
                                        // A profile without averageRating throws here and no
                                        // rating object is saved for that user.
                                        averageRating.put("averageRating", profileJSON.getDouble("averageRating"));
                                        averageRating.put("user", user);
                                        averageRating.save();
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException joe) {
                joe.printStackTrace();
            }
        }
    }

    /**
     * Default Facebook callbacks that do nothing, except onError, which prints the stack trace;
     * subclasses override what they need.
     */
    public abstract class BaseDialogListener implements FacebookCallback<LoginResult> {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // no need
        }

        @Override
        public void onError(FacebookException e) {
            e.printStackTrace();
        }

        @Override
        public void onCancel() {
            // no need
        }
    }

    /**
     * Shows a Toast for each Facebook login outcome using ctx, which afterViewsAndParseIsReady
     * sets before registering this listener.
     */
    public class AppRequestsListener extends BaseDialogListener {
        @Override
        public void onCancel() {
            Toast toast = Toast.makeText(ParseSplashActivity.this.ctx, "App request cancelled", Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            Toast toast = Toast.makeText(ParseSplashActivity.this.ctx, "App request sent", Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(ParseSplashActivity.this.ctx, "Facebook Error: " + error.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Starts the main screen with the current user's objectId as "identifier" and finishes the
     * splash so back does not return to it; currentUser must be non-null when this runs.
     */
    @Override
    @UiThread
    protected void switchToMainActivity() {
        Log.d(TAG,"switchToMainActivity");
        Log.d(TAG, "installationId=" + currentParseInstallation.getInstallationId());
        Intent intent = new Intent(this, MainActivity_.class);
        intent.putExtra("identifier", currentUser.getObjectId());
        startActivity(intent);
        finish();
    }

    /**
     * Same hand-off as switchToMainActivity but to TipsActivity_, used after an existing user logs
     * in through logInWithEmail.
     */
    @UiThread
    protected void switchToTipsActivity() {
        Log.d(TAG,"switchToTipsActivity");
        Log.d(TAG, "installationId=" + currentParseInstallation.getInstallationId());
        Intent intent = new Intent(this, TipsActivity_.class);
        intent.putExtra("identifier", currentUser.getObjectId());
        startActivity(intent);
        finish();
    }

    /**
     * The UiThread delay of 1 ms posts the switch to the UI thread's queue instead of running it
     * at once.
     */
    @UiThread(delay = 1)
    protected void switchToMainActivityWithDelay() {
        switchToMainActivity();
    }

    /**
     * Fetches clubs only while none are fetched and no update runs: a coordinate of exactly 0.0
     * counts as no fix, and the fetch also needs the DAO and a current Parse user. For example lat
     * 48.1 with lng 0.0 does nothing.
     */
    protected void triggerPopulateTennisClubs(double lat, double lng) {
        if ((lat != 0.0) && (lng != 0.0) && (filterData.isUpdateRunning().get() == false)
                && (filterData.getFetchedClubs().get() == false)) {
            Log.d(TAG, "updateLocation: lat=" + lat + ", lng=" + lng + ", triggering fetching tennis clubs");
            /*
             * Fetch clubs
             */
            if ((profileDao != null) && (ParseUser.getCurrentUser() != null)) {
                filterData.populateTennisClubsFromBackendInBackend(lat, lng, profileDao);
            }
        }
    }
}
