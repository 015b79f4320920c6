/*
 * Shows a list of the profiles whose userType is 5, sorted by follower count from highest to
 * lowest, and opens a profile screen when a row is tapped. afterViews first builds the DAO and
 * query in setupDB, then starts loader 67; onCreateLoader wraps that DAO and query in a cursor
 * loader, onLoadFinished swaps each delivered cursor into the SettingsListAdapter, and
 * onLoaderReset clears it. onDestroyView destroys the same loader id. A static reference to an
 * instance is kept: getInstance creates one only when none is stored, and onCreate replaces it
 * with whichever instance was created last.
 */
package com.fenretec.mobile.followingtabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.android.utils.common.Utils;
import com.dalnolor.android.utils.database.OrmLiteCursorLoader;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.ui.ClubProfileActivity_;
import com.fenretec.mobile.ui.ProfileActivity_;
import com.fenretec.mobile.ui.TBAbstractFragment;
import com.fenretec.mobile.ui.adapter.SettingsListAdapter;
import com.fenretec.mobile.util.CommonUtilities;

import java.sql.SQLException;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_wingmen)
public class TopStarsFragment extends TBAbstractFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Holds the last instance that ran onCreate, or the one getInstance built when none was stored
   * yet.
   */
  private static TopStarsFragment singleton;
  private static final String TAG = TopStarsFragment.class.getSimpleName();
  private PreparedQuery<ProfileDB> preparedQuery = null;
  private ProfileDao profileDao;
  private SettingsListAdapter adapter;
  private ListView wingmenList;
  private TextView inviteText;
  private ImageView inviteButton;
  private Map<String, String> selectedFilter;
  private TextView filterTextView;
  private ImageView editFilterButton;

  /**
   * Returns the stored instance, so callers may get an instance that was created by the system
   * rather than here.
   */
  public static TopStarsFragment getInstance() {
    Log.d(TAG, "getInstance:");
    if (singleton == null) {
      // Instantiates the TopStarsFragment_ subclass, which the @EFragment annotation processing
      // supplies; it inflates fragment_wingmen and calls afterViews.
      singleton = new TopStarsFragment_();
    }
    return singleton;
  }

  @Bean
  protected FilterData filterData;

  @SuppressWarnings("deprecation")
  @AfterViews
  protected void afterViews() {
    Log.d(TAG, "afterViews");
    // Must run before initLoader and before the adapter is built, because onCreateLoader and the
    // adapter both read profileDao and preparedQuery; if the query fails to build, preparedQuery
    // stays null.
    setupDB();
    // The loader starts before the adapter exists, so onLoadFinished checks for a null adapter and
    // drops a cursor that arrives while it is null.
    getLoaderManager().initLoader(67, null, this);
    wingmenList = (ListView) findViewById(R.id.wingmen_list);

    // The two true flags pause image loading both while the list scrolls and while it flings, and
    // loading resumes when scrolling stops.
    PauseOnScrollListener listener =
        new PauseOnScrollListener(getWingmanApplication().getImageLoader(), true,
            true);

    wingmenList.setOnScrollListener(listener);

    try {
      // The adapter starts with no cursor; rows appear only after onLoadFinished swaps one in.
      adapter =
          new SettingsListAdapter(this, null, preparedQuery, activity
              .getCurrentUser().getObjectId());

      wingmenList.setAdapter(adapter);
      wingmenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
@SuppressWarnings("deprecation")
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
          tagLocalytics("buddy_list_clicked");

          // Each row view carries the adapter's ViewHolder as its tag, which supplies the tapped
          // user's id and type.
          SettingsListAdapter.ViewHolder holder = (SettingsListAdapter.ViewHolder) view.getTag();
          String userId = holder.parseUserObjectId;
          int userType = holder.userType;

          Intent intent;

          // Types 1 and 2 open the club profile. Any other type opens the user profile with action
          // 11, or with action 1 when the tapped id matches the current user's id.
          switch (userType) {
            case 1:
              intent =
                  new Intent(getActivity(), ClubProfileActivity_.class);
              intent.putExtra("identifier", userId);
              break;
            case 2:
              intent =
                  new Intent(getActivity(), ClubProfileActivity_.class);
              intent.putExtra("identifier", userId);
              break;
            default:
              intent = new Intent(getActivity(), ProfileActivity_.class);
              intent.putExtra("action", 11);
              String myUserId =
                  activity.getCurrentUser().getObjectId();
              if (Utils.equalsNullSafe(userId, myUserId)) {
                intent.putExtra("action", 1);
              }
              break;
          }

          Log.v(TAG, "****************** clicked on position: "
              + position + ", userId=" + userId);

          // Sets the identifier for every branch; for types 1 and 2 this writes the same value a
          // second time.
          intent.putExtra("identifier", userId);
          startActivity(intent);
          CommonUtilities.doActivityTransitionForward(activity);
        }
      });
    } catch (Exception e) {
      // Any failure while building the adapter or the click listener is logged, and the list is
      // left without an adapter.
      tagLocalytics("Weird fragment exception!");
      Log.e(TAG, "****************** Fragment exception!");
    }

    filterTextView = (TextView) findViewById(R.id.filter_text);
    // The filter label and its edit button are always hidden on this tab.
    filterTextView.setVisibility(View.GONE);

    editFilterButton = (ImageView) findViewById(R.id.edit_filter);
    editFilterButton.setVisibility(View.GONE);

  }

  public ImageView getInviteButton() {
    return inviteButton;
  }

  public TextView getInviteText() {
    return inviteText;
  }

  public ProfileDao getProfileDao() {
    return profileDao;
  }

  public ListView getWingmenList() {
    return wingmenList;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Replaces the static reference on every creation, so getInstance afterwards returns this
    // instance.
    singleton = this;
  }

  /**
   * Creates the dialog for the given id, or null if the id is unknown.
   */
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity());

    switch (id) {
      // Only id 55 yields a dialog; any other id returns null. The dialog can be cancelled, and
      // each of its two buttons records its own analytics event.
      case 55:
        builder
        .setMessage(
            "Do you have friends who play tennis and would like our app?")
            .setNegativeButton("No",
                new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                tagLocalytics("No friends");
              }
            })
            .setCancelable(true)
            .setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                tagLocalytics("Invite friends");

                Bundle params = new Bundle();
                params.putString("message",
                    "Friends who are tennis players");
              }
            });
        dialog = builder.create();
        break;
    }
    return dialog;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    Log.d(TAG, "onCreateLoader: ");
    Loader<Cursor> loader =
        new OrmLiteCursorLoader<ProfileDB>(getActivity(), profileDao, preparedQuery,
            ProfileDao.URI_PROFILES);
    return loader;
  }

  @Override
  public void onDestroyView() {
    Log.d(TAG, "onDestroyView");
    // Destroys loader 67 before the view goes away; destroying a loader that has delivered data
    // makes LoaderManager call onLoaderReset, which detaches the cursor from the adapter.
    getLoaderManager().destroyLoader(67);
    super.onDestroyView();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Swallows any exception, such as the one thrown when the adapter was never created because
    // setup failed.
    try {
      adapter.swapCursor(null);
    } catch (Exception e) {

    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // A null cursor keeps whatever cursor the adapter already holds.
    if (adapter == null || cursor == null) {

    } else {
      Log.v(TAG, "onLoadFinished(): cursor.getCount()="
          + cursor.getCount());
      adapter.swapCursor(cursor);
    }

  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);

    // Sets the visible hint back to true every time state is saved.
    this.setUserVisibleHint(true);
  }

  /**
   * Converts an adapter position into an index among the child views currently laid out; for
   * example, position 12 with first visible position 10 gives child 2. A row that is not on screen
   * has no child view, and the bitmap is ignored.
   */
  public void setBitmap(int position, Bitmap image) {
    View v =
        wingmenList
        .getChildAt(position - wingmenList.getFirstVisiblePosition());
    if (v == null) {
      // no view for this position
    } else {
      ImageView icon = (ImageView) v.findViewById(R.id.profile_icon);
      icon.setImageBitmap(image);
    }
  }


  private void setupDB() {
    profileDao = getDBHelper().getProfileDao();

    try {
      SharedPreferences prefs =
          getActivity().getSharedPreferences("wingmanPrefs", 0);
      String userType = prefs.getString("userType", "");

      // Filters on the constant userType 5, not on the value read from preferences, and sorts with
      // raw SQL on numberFollowers in descending order.
      preparedQuery =
          profileDao
          .queryBuilder()
          .orderByRaw("numberFollowers DESC")
          .where()
          .eq("userType", 5)
          .prepare();

    } catch (SQLException e) {
      e.printStackTrace();
    }
  }


  /**
   * Gives default handling for the Facebook login callbacks: errors print their stack trace, and
   * cancel and success do nothing unless a subclass overrides them.
   */
  public abstract class BaseDialogListener
      implements FacebookCallback<LoginResult> {

    @Override
    public void onError(FacebookException error) {
      error.printStackTrace();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
    }
  }

  /**
   * Reports each callback outcome to the user as a short toast.
   */
  public class AppRequestsListener extends BaseDialogListener {

    @Override
    public void onCancel() {
      Toast toast =
          Toast.makeText(getActivity(), "App request cancelled",
              Toast.LENGTH_SHORT);
      toast.show();

    }

    @Override
    public void onSuccess(LoginResult loginResult) {
      Toast toast =
          Toast.makeText(getActivity(), "App request sent",
              Toast.LENGTH_SHORT);
      toast.show();

    }

    @Override
    public void onError(FacebookException error) {
      Toast.makeText(
          getActivity(),
          "Facebook Error: " + error.getMessage(),
          Toast.LENGTH_SHORT).show();
    }

  }

}
