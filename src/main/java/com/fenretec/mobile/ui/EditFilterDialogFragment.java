/*
 * A filter-picking dialog: afterViews restores the age, skill and distance sliders from the
 * "fenretec" preferences, fills the club, gender and user-type spinners, and shows either the
 * nearby layout or the text-and-send layout. Spinner choices are written into a private working
 * copy of the filter as soon as onItemSelected reports them, while slider values are read only
 * when Save is pressed. setSelectedFilter must be called before the views are created, and setType
 * and setCurrentUser should be too, since afterViews reads those fields directly. Spinner values
 * are stored as positions in string form, which setupAdapterFor turns back into selections the
 * next time the dialog opens.
 */
package com.fenretec.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolor.android.utils.common.Utils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.ui.adapter.CustomSpinnerAdapter;
import com.fenretec.mobile.ui.customwidgets.TBTextView;
import com.fenretec.mobile.util.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

/**
 * Dialog that edits a copy of a filter map. Save writes the slider values to the "fenretec"
 * preferences and updates the map. In "nearby" mode it then notifies distanceListener; otherwise
 * it hands a read-only view of the map to MainActivity and sends the typed text.
 */
@EFragment(R.layout.dialog_fragment_edit_filter)
@SuppressLint("UseSparseArrays")
public class EditFilterDialogFragment extends TBAbstractDialogFragment implements AdapterView.OnItemSelectedListener {

    public static final String SELECTED_FILTER = "filter";

    private static final String TAG = EditFilterDialogFragment.class.getSimpleName();

    /**
     * Looked up inside layout in afterViews rather than injected; on save its selected values are
     * cast to Integer.
     */
    private RangeSeekBar ageRangeSeekBar;

    @ViewById(R.id.age_text)
    protected TBTextView ageText;

    @ViewById(R.id.btn_save)
    protected Button btnSave;

    private ParseUser currentUser;

    /**
     * Used on save only when type is "nearby".
     */
    private OnFilterChangedListener distanceListener;

    private RangeSeekBar distanceRangeSeekBar;

    @ViewById(R.id.edit_text)
    protected EditText editText;

    @Bean
    protected FilterData filterData;

    @ViewById(R.id.gender_text)
    protected TBTextView genderText;

    @SystemService
    protected InputMethodManager inputMethodManager;

    @ViewById(R.id.spinner_list)
    protected RelativeLayout layout;

    @ViewById(R.id.radius_layout)
    protected LinearLayout radiusLayout;

    @ViewById(R.id.radius_text)
    protected TBTextView radiusText;

    /**
     * Working copy made by setSelectedFilter; spinner selections change it at once, sliders only
     * in clickSave.
     */
    private Map<String, String> selectedFilter;

    private SharedPreferences selectedFilterPreferences;

    private RangeSeekBar<Double> skillRangeSeekBar;

    @ViewById(R.id.skill_text)
    protected TBTextView skillText;

    @ViewById(R.id.spinner_age)
    protected Spinner spinnerAge;

    @ViewById(R.id.spinner_club)
    protected Spinner spinnerClub;

    @ViewById(R.id.spinner_gender)
    protected Spinner spinnerGender;

    @ViewById(R.id.spinner_skill_level)
    protected Spinner spinnerSkillLevel;

    @ViewById(R.id.spinner_user_type)
    protected Spinner spinnerUserType;

    @ViewById(R.id.text_club)
    protected TextView textClub;

    private Typeface tf;

    @ViewById(R.id.type_text)
    protected TBTextView typeText;

    /**
     * "nearby" selects the user-type and radius layout; any other value, including this empty
     * default, selects the text-and-send layout.
     */
    private String type = "";

    @AfterViews
    protected void afterViews() {

        tf = Typeface.createFromAsset(getActivity().getAssets(), "font/JosefinSans-Regular.ttf");

        getDialog().setTitle(getResources().getString(R.string.filter_dialog_title));
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.round_dialog));

        final LinkedHashMap<String, String> clubName2ObjectIdForGUI = filterData.getClubName2ObjectIdForGUI();

        // The same preference file clickSave writes, so the sliders reopen where they were last
        // saved.
        selectedFilterPreferences = getActivity().getSharedPreferences("fenretec", Context.MODE_PRIVATE);

        distanceRangeSeekBar = (RangeSeekBar) layout.findViewById(R.id.seek_bar_radius);

        distanceRangeSeekBar.setSingleThumb(true);
        distanceRangeSeekBar.setType("distance");
        // Single-thumb slider from 0 to 7; with nothing saved the thumb starts at 7, the top of
        // the range.
        distanceRangeSeekBar.setRangeValues(0, 7);
        int value = selectedFilterPreferences.getInt("distance", 7);
        distanceRangeSeekBar.setSelectedMaxValue(value);

        skillRangeSeekBar = (RangeSeekBar<Double>) layout.findViewById(R.id.seek_bar_skill);

        skillRangeSeekBar.setRangeValues(1.5, 7.0);
        skillRangeSeekBar.setType("skillLevel");
        // A saved bound is applied only when it differs from the range end, so a default value
        // leaves the thumb at the edge; a saved minimum of 3.5, for example, moves the left thumb
        // to 3.5.
        if (selectedFilterPreferences.getFloat("skill_level_min", 1.5f) != 1.5) {
            skillRangeSeekBar.setSelectedMinValue((double) selectedFilterPreferences.getFloat("skill_level_min", 1.5f));
        }

        if (selectedFilterPreferences.getFloat("skill_level_max", 7.0f) != 7.0f) {
            skillRangeSeekBar.setSelectedMaxValue((double) selectedFilterPreferences.getFloat("skill_level_max", 7.0f));
        }

        ageRangeSeekBar = (RangeSeekBar) layout.findViewById(R.id.seek_bar_age);

        ageRangeSeekBar.setRangeValues(18, 100);

        // Same rule as for skill: only a saved age other than 18 or 100 moves a thumb.
        if (selectedFilterPreferences.getInt("ageMin", 18) != 18) {
            ageRangeSeekBar.setSelectedMinValue((double) selectedFilterPreferences.getInt("ageMin", 18));
        }
        if (selectedFilterPreferences.getInt("ageMax", 100) != 100) {
            ageRangeSeekBar.setSelectedMaxValue((double) selectedFilterPreferences.getInt("ageMax", 100));
        }

        String clubObjectId = "";
        String userClubName = "";
        ArrayList<String> clubNameList = new ArrayList<String>();
        int pos = -1;
        String clubName = null;

        // Any exception here is printed and clubObjectId stays empty, so no club is preselected.
        try {
            clubObjectId = selectedFilter.get("club");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One try covers the lookups and the list copy, so if any step throws, for example on a
        // null currentUser, clubNameList stays empty.
        try {
            clubName = filterData.getObjectId2clubNameForGUI().get(clubObjectId);
            ParseObject userClub = currentUser.getParseObject("officialClub");
            if (userClub != null) {
                String userClubId = userClub.getObjectId();
                userClubName = filterData.getObjectId2clubNameForGUI().get(userClubId);
            }
            clubNameList = new ArrayList<String>(clubName2ObjectIdForGUI.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        }

        editText.setTypeface(tf);
        typeText.setTypeface(tf);
        radiusText.setTypeface(tf);
        genderText.setTypeface(tf);
        ageText.setTypeface(tf);
        skillText.setTypeface(tf);

        btnSave.setTypeface(tf);
        textClub.setTypeface(tf);

        // Nearby mode restores the user-type spinner from the "user_type" key and shows the type
        // label instead of the free-text field.
        if (type.equals("nearby")) {
            setupAdapterFor(spinnerUserType, new ArrayList<String>(filterData.getPos2UserTypeForGUIWithNone().values()), "user_type");
            editText.setVisibility(View.GONE);
            typeText.setVisibility(View.VISIBLE);
        } else {
            editText.setVisibility(View.VISIBLE);
            spinnerUserType.setVisibility(View.GONE);
            radiusText.setVisibility(View.GONE);
            typeText.setVisibility(View.GONE);
            // Outside nearby mode the button reads as Send and the typed text is broadcast on
            // save.
            btnSave.setText(R.string.send);
            radiusLayout.setVisibility(View.GONE);
        }

        int i;
        // Stepping i back after a removal re-checks the element that slid into that slot; with
        // ["A", "Mine", "Followers", "B"] and userClubName "Mine", both middle entries go and
        // ["A", "B"] remains.
        for (i = 0; i < clubNameList.size(); i++) {
            if (clubNameList.get(i).equals(userClubName) || clubNameList.get(i).equals("Followers")) {
                clubNameList.remove(i--);
            }
        }

        // Only a user whose userType is 5 gets "Followers" back, appended at the end of the list.
        if (ParseUser.getCurrentUser().getInt("userType") == 5 && !clubNameList.contains("Followers")) {
            clubNameList.add("Followers");
        }
        // pos is an index into the list the spinner shows
        if ((Utils.isNotEmpty(clubObjectId))) {
            // A saved club name missing from the list also yields -1 here, which leaves the
            // spinner's selection unchanged.
            pos = clubNameList.indexOf(clubName);
        }
        setupAdapterFor(spinnerClub, clubNameList, pos);

        Map<Integer, String> pos2GenderUI = filterData.getPos2GenderForGUI();
        List<String> genderValues = new ArrayList<String>(pos2GenderUI.values());
        // Gender uses the key "Gender: ", the same key onItemSelected writes for this spinner.
        setupAdapterFor(spinnerGender, new ArrayList<String>(genderValues), "Gender: ");
    }

    @Click(R.id.btn_save)
    protected void clickSave() {
        Log.d(TAG, "clickSave: save button with localDbId=");
        // The preferences are committed before the map is updated, so the next afterViews sees
        // these values even if a listener below fails.
        SharedPreferences.Editor editor = selectedFilterPreferences.edit();

        editor.putInt("ageMin", (Integer) ageRangeSeekBar.getSelectedMinValue());
        editor.putInt("ageMax", (Integer) ageRangeSeekBar.getSelectedMaxValue());
        // round skill levels down to the nearest half step
        float minSkill = (float) (skillRangeSeekBar.getSelectedMinValue() - skillRangeSeekBar.getSelectedMinValue() % 0.5);
        // For example, a maximum of 6.8 becomes 6.8 - 0.3 = 6.5, while an exact 7.0 stays 7.0.
        float maxSkill = (float) (skillRangeSeekBar.getSelectedMaxValue() - skillRangeSeekBar.getSelectedMaxValue() % 0.5);
        editor.putFloat("skill_level_min", minSkill);
        editor.putFloat("skill_level_max", maxSkill);
        editor.putInt("distance", (Integer) distanceRangeSeekBar.getSelectedMaxValue());
        editor.commit();

        // The map holds every value as a string, with ages and distance as whole numbers.
        selectedFilter.put("ageMin", Integer.toString( (Integer) ageRangeSeekBar.getSelectedMinValue() ));
        selectedFilter.put("ageMax", Integer.toString( (Integer) ageRangeSeekBar.getSelectedMaxValue() ));
        selectedFilter.put("skill_level_min", Double.toString(skillRangeSeekBar.getSelectedMinValue()));
        selectedFilter.put("skill_level_max", Double.toString(skillRangeSeekBar.getSelectedMaxValue()));
        selectedFilter.put("distance",  Integer.toString( (Integer) distanceRangeSeekBar.getSelectedMaxValue() ));


        // Nearby mode passes the mutable working copy to distanceListener; the other branch
        // requires the host activity to be a MainActivity and gives it a read-only view.
        if (type.equals("nearby")) {
            distanceListener.onFilterChanged(selectedFilter);
        } else {
            ((MainActivity) getActivity()).setSelectedFilter(Collections.unmodifiableMap(selectedFilter));
            ((MainActivity) getActivity()).sendBuddyBroadcast(editText.getText().toString());
        }

        // The keyboard is hidden while the button's window token is still valid, before
        // dismissing.
        inputMethodManager.hideSoftInputFromWindow(btnSave.getWindowToken(), 0);
        dismiss();
    }

    public OnFilterChangedListener getDistanceListener() {
        return distanceListener;
    }

    /**
     * Returns the working copy itself, not a copy, so changes by the caller reach the dialog's
     * map.
     */
    public Map<String, String> getSelectedFilter() {
        return selectedFilter;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Spinners are told apart by reference, so these fields must still point at the views that
        // hold the listener.
        if (parent == spinnerClub) {
            Log.d(TAG, "club, selected item: " + pos);
            // Position 0 is the first entry, and choosing it drops the club filter entirely.
            if (pos == 0) {
                selectedFilter.remove("club");
            } else {
                // "Followers" is stored as the literal name, not an objectId.
                String item = (String) parent.getItemAtPosition(pos);
                String clubObjectId = filterData.getClubName2ObjectIdForGUI().get(item);
                Log.d(TAG, "selected club, clubObjectId: " + clubObjectId);
                if (item.equals("Followers")) {
                    selectedFilter.put("club", item);
                } else {
                    selectedFilter.put("club", clubObjectId);
                }
            }
        } else if (parent == spinnerGender) {
            Log.d(TAG, "gender, selected item: " + pos);
            if (pos == 0) {
                selectedFilter.remove("Gender: ");
            } else {
                // Choosing position 2, for example, stores "2", which setupAdapterFor reads back
                // as position 2 when the dialog reopens.
                selectedFilter.put("Gender: ", String.valueOf(pos));
            }
        } else if (parent == spinnerUserType) {
            Log.d(TAG, "gender, selected item: " + pos);
            if (pos == 0) {
                selectedFilter.remove("user_type");
            } else {
                selectedFilter.put("user_type", String.valueOf(pos));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void setCurrentUser(ParseUser currentUser) {
        this.currentUser = currentUser;
    }

    public void setDistanceListener(OnFilterChangedListener distanceListener) {
        this.distanceListener = distanceListener;
    }

    public void setSelectedFilter(Map<String, String> selectedFilter) {
        // The copy keeps the caller's map untouched until save hands values back; a null argument
        // makes the HashMap constructor throw.
        this.selectedFilter = new HashMap<String, String>(selectedFilter);
    }

    public void setType(String type) {
        this.type = type;
    }

    @SuppressWarnings("rawtypes")
    private void setupAdapterFor(Spinner spinner, List<String> dropDownValues, int selectedPosition) {
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.spinner_item, dropDownValues);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // -1 means no stored selection, and the spinner is left as the adapter starts it.
        if (selectedPosition != -1) {
            spinner.setSelection(Integer.valueOf(selectedPosition));
        }
    }

    @SuppressWarnings("rawtypes")
    private void setupAdapterFor(Spinner spinner, List<String> dropDownValues, String filterKey) {
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.spinner_item, dropDownValues);

        spinner.setAdapter(adapter);
        // The listener is attached before the initial selection is set.
        spinner.setOnItemSelectedListener(this);

        // A stored value must parse as an integer position; when it is missing or empty the
        // spinner moves to the entry equal to the filter_none string.
        String filterValue = selectedFilter.get(filterKey);
        if (Utils.isNotEmpty(filterValue)) {
            spinner.setSelection(Integer.valueOf(filterValue));
        } else {
            int index = dropDownValues.indexOf(this.getString(R.string.filter_none));
            spinner.setSelection(Integer.valueOf(index));
        }
    }

    public interface OnFilterChangedListener {
        void onFilterChanged(Map<String, String> filter);
    }
}
