/*
 * Lets a user create a new profile (when the "action" extra is 2) or edit an existing one, by
 * filling a form from a ParseUser and writing the form back to it. In create mode afterViews
 * passes the signed-in or a fresh ParseUser straight to onGetCurrentUserFinished; in edit mode
 * parseManager loads the user and calls that same method back, and it fills the fields, the club
 * and skill spinners and the picture. A save runs from clickSaveButton, sometimes through a dialog
 * offering to add a picture, into createOrUpdateProfile, which disables the button and starts
 * createOrUpdateProfileInBackground. That method checks the input, copies it onto currentUser and
 * uploads the picture. It then either signs up or saves a new user and opens MainActivity_, or
 * saves the edited user, refreshes the local ProfileDB row and returns a result. The coordinates
 * it saves sit in the shared lat/lng fields, filled either from LocationActivity's result or, in
 * create mode while resumed, from locationService.
 */
package com.fenretec.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolor.android.utils.common.Utils;
import com.j256.ormlite.stmt.PreparedQuery;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.TBParseAverageRating;
import com.fenretec.mobile.data.TBParseUser;
import com.fenretec.mobile.data.TBParseUserImages;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.ui.adapter.CustomSpinnerAdapter;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ParseManager;
import com.fenretec.mobile.util.TennisBuddyApplication;
import com.fenretec.mobile.util.TennisBuddyApplication_;
import com.fenretec.mobile.util.WMConst;
import com.fenretec.mobile.util.location.LocationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * Implements LocationUpdateListener to get device fixes in create mode, and
 * GetCurrentUserFinishedDelegate to get the user that parseManager loads in edit mode.
 */
@SuppressWarnings("deprecation")
@EActivity(R.layout.activity_edit_profile)
public class EditProfileActivity extends TBAbstractFragmentActivity implements LocationService.LocationUpdateListener,
    ParseManager.GetCurrentUserFinishedDelegate {

  private static final String TAG = "EditProfileActivity";
  /**
   * Request code for LocationActivity; onActivityResult also uses 0 for the gallery and 2 for the
   * camera, so this value must stay different from both.
   */
  private static final int LOCREQ = 1;
  /**
   * This key and the value below are handed to returnWithResultFromActivity, but only after a
   * successful edit, not after creating a profile.
   */
  public static final String RESULT_KEY_CODE_PROFILE_CHANGED = "EditProfileActivityKey";
  public static final String RESULT_CODE_PROFILE_CHANGED = "profile_changed";
  /**
   * Tag value set on pictureView whenever it shows a picture; clickSaveButton and
   * adoptProfileImageInstructions compare the tag with it, so every path that shows a picture has
   * to set it.
   */
  public static final String IMAGE_AVAILABLE = "imageAvailable";

  private Typeface tf;
  private String[] captureOptions;
  private Bitmap imageBitmap = null;
  private boolean isCreate = false;  // true if creating profile instead of editing existing profile
  /**
   * True once pictureView holds a new image from the picker or the prefill extras; only then does
   * a save upload the image, and on create the starting rating is 0.2 instead of 0.
   */
  private boolean pictureTaken = false;
  private boolean facebookData = false;
  /**
   * Set when LocationActivity returns a place, after which updateLocation no longer overwrites lat
   * and lng with device fixes.
   */
  private boolean locationPicked = false;
  /**
   * A value of 0 here or in lng counts as no location: the save writes geoPoint only when both are
   * non-zero.
   */
  private double lat = 0;
  private double lng = 0;
  /**
   * Shown by showProgressDialog once the input passes the check; closed by
   * setSaveButtonClickable(true) on a failed save or by finishActivity on success.
   */
  private ProgressDialog progressDialogSendProfile = null;
  private EditProfileActivity ctx;
  /**
   * currentClub is the name of the user's own club, which can be reselected without a password;
   * clubPassword holds the password of the club last picked in the spinner and is read by dialog
   * 2's Ok button.
   */
  private String currentClub, clubPassword, password;
  /**
   * userType comes from the "userType" extra, and 3 shows the charge and PayPal fields; fbGender 0
   * checks the masculine button, any other value the feminine one.
   */
  private int userType, fbGender;
  private SharedPreferences mPrefs;
  private ParseUser currentUser;
  private ProgressDialog dialog;
  protected String fbName, fbImageUrl, fbAge;

  @ViewById(R.id.btn_save)
  protected TextView saveBtn;
  @ViewById(R.id.tap_instructions)
  protected TextView tapText;
  @ViewById(R.id.ntrp_info)
  protected ImageButton ntrpInfo;
  @ViewById(R.id.name_tag)
  protected TextView nameTag;
  @ViewById(R.id.age_tag)
  protected TextView ageTag;
  @ViewById(R.id.genderGroup)
  protected RadioGroup genderGroup;
  @ViewById(R.id.gender_tag)
  protected TextView genderTag;
  @ViewById(R.id.location_tag)
  protected TextView locationTag;
  @ViewById(R.id.preferred_tag)
  protected TextView preferredTag;
  @ViewById(R.id.motto_tag)
  protected TextView aboutTag;
  @ViewById(R.id.club_tag)
  protected TextView clubTag;
  @ViewById(R.id.interests_tag)
  protected TextView skillLevelTag;
  @ViewById(R.id.profile_image)
  protected ImageView pictureView;
  @ViewById(R.id.name)
  protected EditText nameField;
  @ViewById(R.id.age)
  protected EditText ageField;
  @ViewById(R.id.location)
  protected EditText locationField;
  @ViewById(R.id.preferred)
  protected EditText preferredField;
  @ViewById(R.id.motto)
  protected EditText mottoField;
  @ViewById(R.id.spinner_club)
  protected Spinner spinnerClub;
  @ViewById(R.id.spinner_skill_level)
  protected Spinner spinnerSkillLevel;
  @ViewById(R.id.charge)
  protected EditText chargeField;
  @ViewById(R.id.charge_tag)
  protected TextView chargeTag;
  @ViewById(R.id.paypal)
  protected EditText paypalField;
  @ViewById(R.id.paypal_tag)
  protected TextView paypalTag;

  @Bean
  protected LocationService locationService;
  @Bean
  protected FilterData filterData;

  @Extra("action")
  @InstanceState
  protected int action;
  /**
   * Used as both e-mail and username when a user without an objectId is signed up.
   */
  @Extra("email")
  @InstanceState
  protected String emailNewUser;
  @StringRes(R.string.club_none)
  protected String noClubSelectionText;
  @StringRes(R.string.no)
  protected String noButtonText;
  @StringRes(R.string.enter_password)
  protected String enterPassword;
  @StringRes(R.string.profile_edit_add_picture_hint)
  protected String addPicHint;
  @StringRes(R.string.password_incorrect)
  protected String passwordIncorrect;

  /**
   * Runs on the UI thread. The text size is only changed in the no-picture branch, so after it is
   * set to 16 it stays 16 when the text later switches to the change-picture instructions.
   */
  @UiThread
  protected void adoptProfileImageInstructions() {
    String tag = (String) pictureView.getTag();
    Log.d(TAG, "adoptProfileImageInstructions: tag=" + tag);
    if (EditProfileActivity.IMAGE_AVAILABLE.equals(tag)) {
      this.tapText.setText(getString(R.string.change_picture_instructions));
    } else {
      this.tapText.setText(getString(R.string.add_picture_boost_rating_instructions));
      this.tapText.setTextSize(16);
    }
  }

  /**
   * Runs once the views are injected, before any user data is shown.
   */
  @AfterViews
  protected void afterViews() {
    Log.d(TAG, "afterViews: ");
    this.ctx = this;
    this.tf = Typeface.createFromAsset(getAssets(), "font/JosefinSans-Regular.ttf");
    nameTag.setTypeface(tf);
    ageTag.setTypeface(tf);
    genderTag.setTypeface(tf);
    locationTag.setTypeface(tf);
    nameTag.setTypeface(tf);
    preferredTag.setTypeface(tf);
    aboutTag.setTypeface(tf);
    clubTag.setTypeface(tf);
    skillLevelTag.setTypeface(tf);
    this.mPrefs = ctx.getSharedPreferences("tmp", MODE_PRIVATE);
    long millis = TennisBuddyApplication_.getCurrentSyncTimeMillis() - this.mPrefs.getLong("editProfCalled", 0L);
    this.captureOptions = new String[] { this.getString(R.string.choose_from_gallery),
        this.getString(R.string.take_pic_camera) };
    // userType must be read before the user is loaded, because in create mode
    // onGetCurrentUserFinished runs synchronously below and uses it to decide whether to show the
    // charge fields.
    Bundle b = getIntent().getExtras();
    if (b != null) {
      userType = b.getInt("userType");
    }
    TextView t = (TextView) findViewById(R.id.header);
    t.setText(getString(R.string.my_profile));
    t.setTypeface(tf);

    // Besides the header text, this sets isCreate, which picks the save branch and whether
    // onResume and onPause drive locationService.
    if (2 == this.action) {
      t.setText(getString(R.string.create_profile));
      isCreate = true;
    }
    // In create mode the form is filled at once; in edit mode parseManager calls
    // onGetCurrentUserFinished back when the user has loaded.
    if (this.isCreate) {
      // a user who signed up with e-mail and password is signed in already
      this.currentUser = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser() : new ParseUser();
      onGetCurrentUserFinished(currentUser);
    } else {
      parseManager.getCurrentUser(this);
    }

    // In create mode these extras are read after the form was filled from the user, so
    // handleFacebookData overwrites those values.
    Intent intent = getIntent();

    fbName = intent.getStringExtra("name");
    fbAge = intent.getStringExtra("age");
    emailNewUser = intent.getStringExtra("email");
    fbGender = intent.getIntExtra("gender", 0);
    fbImageUrl = intent.getStringExtra("pic");

    // The prefill runs only when a "name" extra is present; the other extras are used only through
    // it.
    if (this.fbName != null)
      handleFacebookData();
  }

  /**
   * With a picture shown the save starts directly; otherwise dialog 1 offers to upload one, and
   * its "no" button still saves without a picture.
   */
  @Click(R.id.btn_save)
  protected void clickSaveButton() {
    tagLocalytics("edit_profile_save_clicked");
    if (EditProfileActivity.IMAGE_AVAILABLE.equals(pictureView.getTag()))
      createOrUpdateProfile();
    else
      showDialog(1);
  }

  /**
   * Disables the save button, hides the soft keyboard and saves the profile in the background.
   */
  protected void createOrUpdateProfile() {
    // The button is disabled first so a second tap cannot start a second background save; each
    // failure path re-enables it through setSaveButtonClickable(true).
    setSaveButtonClickable(false);
    hideSoftInputFromWindow(0);
    createOrUpdateProfileInBackground();
  }

  /**
   * This method pre-populates facebook data into the GUI elements.
   */
  protected void handleFacebookData() {
    // Marking the tag and pictureTaken means the save reads the downloaded drawable back from
    // pictureView and uploads it as the profile picture.
    UrlImageViewHelper.setUrlDrawable(this.pictureView, this.fbImageUrl);
    this.pictureView.setTag(EditProfileActivity.IMAGE_AVAILABLE);
    this.pictureTaken = true;
    this.nameField.setText(this.fbName);

    if (this.fbGender == 0)
      this.genderGroup.check(R.id.gender_masc);
    else
      this.genderGroup.check(R.id.gender_fem);

    this.ageField.setText(this.fbAge);
  }

  /**
   * This method checks if all necessary data coming from our GUI for creating a profile or editing an
   * existing profile is available. If yes then create or update profile else display error message.
   */
  @Background
  protected void createOrUpdateProfileInBackground() {

    Log.d(TAG, "createOrUpdateProfileBackground: aborting due to uncomplete profile data." + " lat="
        + lat + ", lng=" + lng);

    // Runs on a background thread, so the blocking calls query.get, file.save and currentUser.save
    // stay off the UI thread; screen changes go through @UiThread methods and
    // toastMessageOnUIThread. When no user has arrived yet, nothing is saved.
    if (this.currentUser == null)
      return;

    final String name = this.nameField.getText().toString();
    // Any state other than the masculine button being checked, including no button checked, stores
    // 1.
    int gender = 0;
    if (this.genderGroup.getCheckedRadioButtonId() == R.id.gender_masc) {
      gender = 0;
    } else {
      gender = 1;
    }
    // Age stays 0 when the field is empty or not a whole number, for example "" or "abc" makes
    // parseInt throw and leaves 0.
    int age = 0;
    try {
      age = Integer.parseInt(this.ageField.getText().toString());
    } catch (Exception e) {
    }
    final String location = this.locationField.getText().toString();
    final String motto = this.mottoField.getText().toString();
    String preferred = this.preferredField.getText().toString();
    String charge = this.chargeField.getText().toString();
    String paypal = this.paypalField.getText().toString();
    // The skill spinner was filled from getPos2SkillLevelForGUI, and the position is mapped back
    // through getPos2SkillLevelForDB, so both maps must use the same positions.
    int spinnerPosition = this.spinnerSkillLevel.getSelectedItemPosition();
    final String skillLevel = filterData.getPos2SkillLevelForDB().get(spinnerPosition);
    final String clubName = (String) this.spinnerClub.getSelectedItem();

    // A real club is fetched by objectId synchronously and stored as the officialClub pointer; if
    // the fetch fails the old pointer is kept. Picking the no-club entry removes it. This happens
    // before the input check, so the change stays on currentUser in memory even when the check
    // aborts.
    if (Utils.isNotEmpty(clubName) && !Utils.equalsNullSafe(clubName, this.noClubSelectionText)) {
      String clubObjectId = filterData.getClubName2ObjectIdForProfileGUI().get(clubName);
      ParseQuery<ParseUser> query = ParseUser.getQuery();
      ParseUser clubUser;
      try {
        clubUser = query.get(clubObjectId);
        currentUser.put("officialClub", clubUser);
      } catch (ParseException e2) {
        Log.e(TAG, "createOrUpdateProfileInBackground: ERROR=" + e2.getMessage());
      }
    } else {
      currentUser.remove("officialClub");
    }

    // check if data is sufficient
    if (!Utils.isEachElementNotEmpty(Arrays.asList(new Serializable[] { name, age, location, motto, preferred }))) {
      setSaveButtonClickable(true);
      this.toastMessageOnUIThread(this.getString(R.string.edit_my_missing_data));
      Log.d(TAG, "createOrUpdateProfileBackground: aborting due to uncomplete profile data.");
      return;
    }

    // The progress dialog appears only after the check passes, so the abort above has nothing to
    // close.
    showProgressDialog();

    // put data into the current user object
    this.currentUser.put("name", name);
    this.currentUser.put("age", age);
    this.currentUser.put("location", location);
    this.currentUser.put("motto", motto);
    this.currentUser.put("charge", charge);
    this.currentUser.put("paypalAddress", paypal);
    this.currentUser.put("preferred", preferred);
    this.currentUser.put("interest", skillLevel);

    // With 0 in either coordinate the stored geoPoint is left as it was.
    if (lat != 0 && lng != 0)
      this.currentUser.put("geoPoint", new ParseGeoPoint(lat, lng));

    this.currentUser.put("gender", gender);

    // create or change profile image
    if (this.pictureTaken) {

      // The bitmap is read back from the view, so whatever it shows (picked image or prefill
      // download) is uploaded; the drawable must be a BitmapDrawable for this cast. It is
      // compressed to JPEG at quality 90.
      this.imageBitmap = ((BitmapDrawable) this.pictureView.getDrawable()).getBitmap();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
      final byte[] byteArrayProfileImage = stream.toByteArray();
      final ParseFile file = new ParseFile(TBParseUserImages.getProfileImageName(this.currentUser),
          byteArrayProfileImage);
      // saved before the user is, so the user is saved with it
      try {
        file.save();
        currentUser.put("profilePic", file);
      } catch (ParseException saveException) {
        saveException.printStackTrace();
      }

      // The thumbnail is added even when the file upload above failed and profilePic was not set.
      TBParseUser.addThumbnailToUserAndSave(this.currentUser, this.imageBitmap);
    }

    if (isCreate) { // creating the profile

      // No objectId means the user has not signed up yet, so a fixed social-login password and the
      // e-mail from the extras as username are set; a user who already has an objectId keeps their
      // credentials.
      if (currentUser.getObjectId() == null) {
        currentUser.setPassword(WMConst.SOCIAL_LOGIN_PASSWORD);
        currentUser.setEmail(emailNewUser);
        currentUser.setUsername(emailNewUser);
      }
      currentUser.put("userType", 0);
      Log.d(TAG, "migrateUserdataIntern: done");

      // The same callback ends both create paths: signUpInBackground calls it for a new user, and
      // the branch below calls it directly after a synchronous save, passing null on success or
      // the exception.
      SignUpCallback signedUp = new SignUpCallback() {
        @Override
        public void done(ParseException e) {
          if (e == null) {
            // The starting average rating record mirrors pictureTaken, 0.2 with a picture and 0
            // without, and the same value goes into the local ProfileDB row before MainActivity_
            // opens with the user's objectId.
            TBParseAverageRating rating = TBParseAverageRating.getNewInstance();
            try {
              rating.put("averageRating", pictureTaken ? 0.2 : 0);
              rating.put("user", currentUser);
              rating.save();
              updateProfileInDB(ProfileDB.getInstanceFromParseUser(currentUser, pictureTaken ? 0.2 : 0));
              Intent intent = new Intent(ctx, MainActivity_.class);
              intent.putExtra("identifier", currentUser.getObjectId());
              startActivity(intent);
              finishActivity();
            } catch (ParseException e1) {
              e1.printStackTrace();
              setSaveButtonClickable(true);
              toastMessageOnUIThread(e1.getMessage());
            }
          } else {
            setSaveButtonClickable(true);
            toastMessageOnUIThread(e.getMessage());
          }
        }
      };
      if (currentUser.getObjectId() == null) {
        currentUser.signUpInBackground(signedUp);
      } else {
        try {
          currentUser.save();
          signedUp.done(null);
        } catch (ParseException e) {
          signedUp.done(e);
        }
      }
    } else { // editing the profile
      // The profile is saved synchronously first; the profileEdited counter is then raised and
      // sent in a second request in the background, whose failure is not caught here. Only a
      // failure of the first save aborts.
      try {
        currentUser.save();
        currentUser.increment("profileEdited");
        currentUser.saveInBackground();
      } catch (ParseException e) {
        e.printStackTrace();
        setSaveButtonClickable(true);
        toastMessageOnUIThread(e.getMessage());
        return;
      }
      // The local row for this userid supplies the averageRating for the new ProfileDB instance;
      // with no row or a failed query, 0 is used.
      ProfileDao profileDao = getDBHelper().getProfileDao();
      ProfileDB profileDb = null;
      try {
        PreparedQuery<ProfileDB> useridQuery = profileDao.queryBuilder().where()
            .eq("userid", currentUser.getObjectId()).prepare();
        profileDb = profileDao.queryForFirst(useridQuery);
      } catch (SQLException e) {
        Log.e(TAG, "createOrUpdateProfileBackground: ERROR=" + e.getMessage());
      }
      updateProfileInDB(ProfileDB.getInstanceFromParseUser(currentUser, profileDb == null ? 0 : profileDb.getAverageRating()));
      returnWithResultFromActivity(RESULT_KEY_CODE_PROFILE_CHANGED, RESULT_CODE_PROFILE_CHANGED);
    }
  }

  @UiThread
  @Override
  protected void finishActivity() {
    if (progressDialogSendProfile != null && progressDialogSendProfile.isShowing()) {
      progressDialogSendProfile.dismiss();
      progressDialogSendProfile = null;
    }
    this.finish();
  }

  /**
   * When scaleDownBitmap returns null, the shown picture, its tag and pictureTaken stay as they
   * were; the instructions are refreshed either way.
   */
  private void handleSmallPhoto(Uri uri, int orientation) throws IOException {
    Log.d(TAG, "handleSmallPhoto: file uri=" + uri);
    // scale the picked image down
    imageBitmap = CommonUtilities.scaleDownBitmap(this, uri, orientation);

    // display the thumbnail bitmap and display on page
    if (imageBitmap != null) {
      pictureView.setImageBitmap(imageBitmap);
      pictureView.setTag(EditProfileActivity.IMAGE_AVAILABLE);
      pictureTaken = true;
    }
    adoptProfileImageInstructions();
  }

  /**
   * In create mode the user may not be signed in yet, so the base class is told to skip its
   * signed-in user check.
   */
  @Override
  protected boolean ignoreAuthenticatedUserCheck() {
    return 2 == this.action;
  }

  /**
   * Request codes match the callers: LOCREQ (1) from the location button, 0 for the gallery and 2
   * for the camera from dialog 0. Results other than RESULT_OK are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {

      if (requestCode == LOCREQ) {

        if (data != null) {
          Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data="
              + data.toString());
        } else {
          Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode
              + ", data=null");
        }
        if (resultCode == RESULT_OK) {
          // The coordinates come from default SharedPreferences as strings; when a key is missing
          // the current value is the default, for example lat 0 gives "0.0", which parses back to
          // 0.0, so lat is unchanged.
          this.locationField.setText(data.getStringExtra("address"));
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
          lat = Double.parseDouble(preferences.getString(TennisBuddyApplication.TAP_ON_MAP_LATITUDE, String.valueOf(lat)));
          lng = Double.parseDouble(preferences.getString(TennisBuddyApplication.TAP_ON_MAP_LONGTITUDE, String.valueOf(lng)));
          locationPicked = true;
        }
      }

      // Camera result; it is handled the same way as the gallery result below.
      if (requestCode == 2) {
        if (data != null) {
          if (data.getData() != null) {
            try {
              // The first column of the image cursor holds the orientation as text; null is
              // treated as 0, and a value such as "90" is passed on as 90.
              Cursor cursor = CommonUtilities.getImageCursor(this, data.getData());
              String orientation = cursor.getString(0);
              if (orientation == null)
                handleSmallPhoto(data.getData(), 0);
              else
                handleSmallPhoto(data.getData(), Integer.parseInt(orientation));
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      } else if (requestCode == 0) {
        // pick up an existing picture from the gallery
        if (data != null) {
          if (data.getData() != null) {
            try {
              Cursor cursor = CommonUtilities.getImageCursor(this, data.getData());
              String orientation = cursor.getString(0);
              if (orientation == null)
                handleSmallPhoto(data.getData(), 0);
              else
                handleSmallPhoto(data.getData(), Integer.parseInt(orientation));
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * The backward transition is applied after super so it is used for the closing animation.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    CommonUtilities.doActivityTransitionBackwards(this);
  }

  /**
   * Builds the dialogs by id: 0 picks the picture source, 1 hints at adding a picture, 2 asks for
   * the club password, 3 says it was wrong. With showDialog the dialog for an id is built once and
   * reused, so the password field of dialog 2 keeps earlier input.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog alert = null;

    // Here we want to make a Builder which will allow us to build a
    // dialog easily.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    // Create a text field for poping up.
    // If it's necessary to customize the text field you need to
    // get a LayoutInflater and inflate your custom view from
    // an XML file.
    final EditText input = new EditText(this);

    switch (id) {
    case 0:

      // Choosing the gallery uses the item index 0 as request code, the camera uses 2; no item is
      // preselected, and the list closes after any choice.
      builder.setSingleChoiceItems(captureOptions, -1, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int item) {
          if (item == 0) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, item);
          }
          if (item == 1) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, 2);
          }
          dialog.cancel();
        }
      }).setCancelable(true);

      alert = builder.create();
      break;

    case 1:
      // "No" still saves without a picture, while "Upload" opens dialog 0; the user has to press
      // save again after choosing an image.
      builder.setMessage(addPicHint).setNegativeButton(this.noButtonText, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          tagLocalytics("edit_profile_save_clicked");
          createOrUpdateProfile();
        }
      }).setCancelable(true).setPositiveButton("Upload", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          showDialog(0);
        }
      });
      alert = builder.create();
      break;

    case 2:
      // Set the message to display to the user.
      builder.setMessage(enterPassword)

      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Cancel moves the club spinner back to its "Any" entry so the protected club is not
          // kept without a password.
          spinnerClub.setSelection(((CustomSpinnerAdapter) spinnerClub.getAdapter()).getPosition("Any"));
          inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
      }).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

          // This will obtain the value entered in "input".
          String inputString = input.getText().toString();
          // The comparison ignores case, so a stored "Ace1" matches a typed "ACE1"; a mismatch
          // resets the spinner to "Any" and shows dialog 3, while a match keeps the chosen club.
          if (!clubPassword.equalsIgnoreCase(inputString)) {
            spinnerClub.setSelection(((CustomSpinnerAdapter) spinnerClub.getAdapter()).getPosition("Any"));
            showDialog(3);
          }
          inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
      });

      // Now create our alert dialog from the builder.
      alert = builder.create();

      // Set the input view. Notice that we set it after we create
      // our dialog.
      alert.setView(input);
      break;
    case 3:
      builder.setMessage(passwordIncorrect).setCancelable(false).setPositiveButton("Ok", null);
      alert = builder.create();
      break;
    }
    return alert;
  }

  /**
   * Keeps the user for the later save and fills the form from it; this runs synchronously from
   * afterViews in create mode and as parseManager's callback in edit mode.
   */
  @Override
  public void onGetCurrentUserFinished(final ParseUser currentUser) {
    this.currentUser = currentUser;
    nameField.setText(currentUser.getString("name"));
    int age = currentUser.getInt("age");
    // An age of 0 (not set) shows as an empty field, which the input check on save then rejects.
    ageField.setText((age == 0) ? "" : String.valueOf(age));
    locationField.setText(currentUser.getString("location"));
    mottoField.setText(currentUser.getString("motto"));
    preferredField.setText(currentUser.getString("preferred"));

    if (userType == 3) {
      chargeField.setText(currentUser.getString("charge"));
      chargeTag.setVisibility(View.VISIBLE);
      chargeField.setVisibility(View.VISIBLE);
      paypalField.setText(currentUser.getString("paypalAddress"));
      paypalField.setVisibility(View.VISIBLE);
      paypalTag.setVisibility(View.VISIBLE);
    }
    nameField.setTypeface(tf);
    ageField.setTypeface(tf);
    locationField.setTypeface(tf);
    mottoField.setTypeface(tf);
    preferredField.setTypeface(tf);
    chargeField.setTypeface(tf);
    chargeTag.setTypeface(tf);
    paypalField.setTypeface(tf);
    paypalTag.setTypeface(tf);
    paypalTag.setTypeface(tf);
    paypalTag.setTypeface(tf);
    int gender = currentUser.getInt("gender");

    // prepare the list of clubs we have in our database for selection
    LinkedHashMap<String, String> map = filterData.getClubName2ObjectIdForProfileGUI();
    // When the user's club is missing from filterData's map, it is fetched in the background,
    // recorded with putclubForProfileGUI, and the spinner list is rebuilt from the map read above;
    // otherwise the name is looked up locally.
    final ParseUser club = currentUser.getParseUser("officialClub");
    if (club != null) {
      final String clubObjectId = club.getObjectId();
      Log.d(TAG, "afterViews: clubObjectId=" + clubObjectId);
      if (!map.values().contains(clubObjectId)) {
        Log.d(TAG, "afterViews: need to fetch club data for clubObjectId=" + clubObjectId);
        final LinkedHashMap<String, String> clubName2ObjectIdForProfileGUI = map;
        club.fetchIfNeededInBackground(new GetCallback<ParseUser>() {

          @Override
          public void done(ParseUser clubUser, ParseException exc) {
            if (exc != null) {
              Log.e(TAG, "fetchIfNeededInBackground ERROR=" + exc.getMessage());
              return;
            }
            if (clubUser != null) {
              final String clubName = clubUser.getString("name");
              String clubPassword = clubUser.getString("clubPassword");
              filterData.putclubForProfileGUI(clubName, clubPassword, clubUser.getObjectId());
              // Remembering the own club means reselecting it never asks for its password.
              currentClub = clubName;
              ArrayList<String> clubNames = new ArrayList<String>(clubName2ObjectIdForProfileGUI.keySet());
              setupAdapterFor(spinnerClub, clubNames, clubNames.indexOf(clubName));
            }
          }
        });
      } else {
        String clubName = filterData.getObjectId2clubNameForProfileGUI().get(clubObjectId);
        ArrayList<String> clubNames = new ArrayList<String>(map.keySet());
        currentClub = clubName;
        setupAdapterFor(spinnerClub, clubNames, clubNames.indexOf(clubName));
      }
    } else {
      // Without a club no default is set, so the spinner shows its first entry.
      setupAdapterFor(spinnerClub, new ArrayList<String>(map.keySet()), -1);
    }
    // A club with a non-empty password that is not the user's own club opens dialog 2; the check
    // against currentClub also keeps the selection the spinner reports when first set up from
    // prompting for the own club.
    spinnerClub.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          String clubSelected = parent.getItemAtPosition(position).toString();
          clubPassword = filterData.getClubName2ClubPasswordForProfileGUI().get(clubSelected);
          if (Utils.isNotEmpty(clubPassword) && !clubSelected.equals(currentClub)) {
            showDialog(2);
          }
        } catch (Exception e) {

        }
      };

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      };

    });

    // The stored "interest" value is looked up in getSkillLevelForGUI2Pos; with no match the
    // spinner stays on its first entry.
    setupAdapterFor(spinnerSkillLevel, new ArrayList<String>(filterData.getPos2SkillLevelForGUI().values()), -1);
    String skillLevel = currentUser.getString("interest");
    Integer position = filterData.getSkillLevelForGUI2Pos().get(skillLevel);
    if (position != null)
      spinnerSkillLevel.setSelection(position.intValue(), true);

    if (gender == 0)
      genderGroup.check(R.id.gender_masc);
    else
      genderGroup.check(R.id.gender_fem);

    // An existing picture sets the tag but not pictureTaken, so a later save does not upload it
    // again unless the user picks a new one.
    ParseFile parseFile = (ParseFile) currentUser.get("profilePic");
    String imageURL = "";
    if ((parseFile != null) && (Utils.isNotEmpty(parseFile.getUrl()))) {
      imageURL = parseFile.getUrl();
    }
    if (CommonUtilities.isNotEmpty(imageURL)) {
      this.pictureView.setTag(EditProfileActivity.IMAGE_AVAILABLE);
      getTennisBuddyApplication().displayImage(imageURL, this.pictureView);
    }
    adoptProfileImageInstructions();

    // Opens an external NTRP information page in the browser through ACTION_VIEW.
    ntrpInfo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
            .parse("http://www.usta.com/Adult-Tennis/USTA-League/ntrp/"));
        startActivity(browserIntent);
      }
    });
    // The chosen place returns through onActivityResult under LOCREQ; a missing activity is
    // ignored.
    ImageView locationBtn = (ImageView) findViewById(R.id.btn_location);
    locationBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        tagLocalytics("edit_profile_location_clicked");
        v.startAnimation(AnimationUtils.loadAnimation(EditProfileActivity.this, R.anim.image_click));
        try {
          Intent intent = new Intent(EditProfileActivity.this, LocationActivity.class);
          startActivityForResult(intent, LOCREQ);
        } catch (ActivityNotFoundException e) {

        }
      }
    });
    // Tapping the instructions text opens dialog 0 to pick a gallery image or take a photo.
    tapText = (TextView) findViewById(R.id.tap_instructions);
    tapText.setTypeface(tf);
    tapText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        tagLocalytics("edit_profile_image_clicked");
        v.startAnimation(AnimationUtils.loadAnimation(EditProfileActivity.this, R.anim.image_click));
        showDialog(0);
      }
    });
  }

  /**
   * Called by locationService only while this activity is registered, which happens only in create
   * mode between onResume and onPause.
   */
  @Override
  public void onLocationChanged(Location location) {
    Log.d(TAG, "onLocationChanged: got a new best location form location service: location=" + location.toString());
    updateLocation(location);
  }

  /**
   * Pairs with onResume: in create mode the listener is removed and the providers are turned off
   * whenever the activity is not in front.
   */
  @Override
  public void onPause() {
    super.onPause();
    Log.v(TAG, "onPause: isCreate=" + isCreate);
    if (isCreate) {
      locationService.putLocationUpdateListener(null);
      locationService.disableActiveProviders();
    }
  }

  /**
   * The instructions are refreshed so a picture picked in another activity is reflected; in create
   * mode the last known location seeds lat and lng at once, and later fixes arrive through
   * onLocationChanged.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.v(TAG, "onResume: isCreate=" + isCreate);
    adoptProfileImageInstructions();
    if (isCreate) {
      locationService.putLocationUpdateListener(this);
      try {
        locationService.enableActiveProviders();
      } catch (Exception exc) {
        exc.printStackTrace();
      }
      updateLocation(locationService.getLastLocation());
    }
  }

  @UiThread
  protected void setSaveButtonClickable(boolean clickable) {
    // a save that ends without success closes its progress dialog
    if (clickable && progressDialogSendProfile != null) {
      progressDialogSendProfile.dismiss();
    }
    this.saveBtn.setClickable(clickable);
    this.saveBtn.setEnabled(clickable);
    saveBtn.setTypeface(tf);
  }

  /**
   * Each call replaces the spinner's adapter; -1 leaves the adapter's own initial selection.
   */
  private void setupAdapterFor(Spinner spinner, List<String> values, int defaultSelection) {
    CustomSpinnerAdapter adapter;
    adapter = new CustomSpinnerAdapter(this, R.layout.spinner_item, values);
    spinner.setAdapter(adapter);
    if (defaultSelection != -1)
      spinner.setSelection(Integer.valueOf(defaultSelection).intValue());
  }

  /**
   * Not cancelable by the user (the last argument is false), so it stays until the save path
   * closes it.
   */
  @UiThread
  protected void showProgressDialog() {
    progressDialogSendProfile = ProgressDialog.show(this, "", getString(R.string.edit_my_profile_saving), true,
        false);
  }

  /**
   * Only the lat and lng fields read by the save change; the location text field on screen is left
   * as it was, and a null location is ignored.
   */
  private void updateLocation(Location location) {
    // a place picked on the map wins over the device's location
    if (location != null && !locationPicked) {
      lat = location.getLatitude();
      lng = location.getLongitude();
      Log.d(TAG, "updateLocation: location: lat=" + lat + ", lng=" + lng);
    }
  }
}
