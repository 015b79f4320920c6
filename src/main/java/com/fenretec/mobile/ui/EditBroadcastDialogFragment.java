/*
 * Dialog for editing a map of filter settings, using a club spinner and a gender spinner. The
 * caller passes the current filter and a listener through the setters before the views are bound.
 * afterViews then fills both spinners from FilterData and preselects the entries that match that
 * filter. Each selection updates a private copy of the filter, and only Save hands the copy to the
 * listener, so Cancel leaves the caller's map unchanged.
 */
package com.fenretec.mobile.ui;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.dalnolor.android.utils.common.Utils;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.ui.adapter.CustomSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("UseSparseArrays")
@EFragment(R.layout.dialog_fragment_edit_filter)
public class EditBroadcastDialogFragment extends TBAbstractDialogFragment implements AdapterView.OnItemSelectedListener {

	private static final String TAG = EditBroadcastDialogFragment.class.getSimpleName();
	public static final String SELECTED_FILTER = "filter";

	@ViewById(R.id.spinner_club)					protected Spinner spinnerClub;
	@ViewById(R.id.spinner_gender)					protected Spinner spinnerGender;
	@ViewById(R.id.spinner_age)						protected Spinner spinnerAge;
	@ViewById(R.id.spinner_skill_level)				protected Spinner spinnerSkillLevel;
	@ViewById(R.id.btn_cancel)						protected Button btnCancel;
	@ViewById(R.id.btn_save)						protected Button btnSave;

	/**
	 * Supplies the club name and objectId maps and the gender labels shown in the spinners.
	 */
	@Bean protected 								FilterData filterData;

	private OnFilterChangedListener 				distanceListener;
	/**
	 * Private copy made in setSelectedFilter. The keys used here are "club", which holds a club
	 * objectId, and "Gender: ", which holds a spinner position as text.
	 */
	private Map<String, String> 					selectedFilter;

	@AfterViews
    protected void afterViews() {
		getDialog().setTitle(this.getResources().getString(R.string.filter_dialog_title));
		LinkedHashMap<String, String> clubName2ObjectIdForGUI = filterData.getClubName2ObjectIdForGUI();
		// setSelectedFilter must have been called before the views are bound, since this lookup
		// reads that map.
		String clubObjectId							= selectedFilter.get("club");
		String clubName								= filterData.getObjectId2clubNameForGUI().get(clubObjectId);
		ArrayList<String> clubNameList 				= new ArrayList<String>(clubName2ObjectIdForGUI.keySet());
		// Stays -1, meaning no preselection, when the filter names no club. An unknown objectId
		// gives a null clubName, and indexOf then also returns -1.
		int clubNameIndex							= -1;
		if(Utils.isNotEmpty(clubObjectId))
			clubNameIndex = clubNameList.indexOf(clubName);
		setupAdapterFor(spinnerClub, clubNameList, clubNameIndex);

		Map<Integer, String> pos2GenderUI			= filterData.getPos2GenderForGUI();
		List<String> genderValues					= new ArrayList<String>(pos2GenderUI.values());
		// The gender preselection is read from the filter's "Gender: " entry as a position; for
		// example, "2" selects the third label.
		setupAdapterFor(spinnerGender, new ArrayList<String>(genderValues), "Gender: ");
	}

	@Click(R.id.btn_cancel)
	protected void clickCancel(){ this.dismiss(); }

	@Click(R.id.btn_save)
	protected void clickSave() {
		Log.d(TAG, "clickSave: save button with localDbId=" + "");
		// The listener receives the edited copy, so setDistanceListener must have been called
		// before Save is clicked.
		distanceListener.onFilterChanged(selectedFilter);
		this.dismiss();
	}

	public OnFilterChangedListener getDistanceListener() {			return distanceListener;	}
	public Map<String, String> getSelectedFilter() {				return selectedFilter;		}
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
		if(spinner == spinnerClub){	
			Log.d(TAG, "club, selected item: " + pos);
			// Position 0 removes the club entry from the filter instead of storing the objectId of
			// the first name.
			if(pos == 0){
				selectedFilter.remove("club");
			}
			else{
				ArrayList<String> clubNameList = new ArrayList<String>(filterData.getClubName2ObjectIdForGUI().keySet());
				// An out-of-range position falls back to index 0; for example, pos 7 in a list of
				// five names reads the first name.
				String clubName	= clubNameList.get(pos >= clubNameList.size() ? 0 : pos);
				String clubObjectId					= filterData.getClubName2ObjectIdForGUI().get(clubName);
				Log.d(TAG, "selected club, clubObjectId: " + clubObjectId);
				selectedFilter.put("club", clubObjectId);
			}
		}
		else if(spinner == spinnerSkillLevel) 	Log.d(TAG, "skill level, selected item: " + pos);
		else if(spinner == spinnerGender)
		{
			Log.d(TAG, "gender, selected item: " + pos);
			if(pos == 0){
				selectedFilter.remove("Gender: ");
			}
			else{
				// Stores the position itself as text, matching how setupAdapterFor reads it back
				// with Integer.valueOf.
				selectedFilter.put("Gender: ", String.valueOf(pos));
			}
		}
		else if(spinner == spinnerAge) 			Log.d(TAG, "age, selected item: "         + pos);
	}
	@Override public void onNothingSelected(AdapterView<?> arg0){}
	public void setDistanceListener(OnFilterChangedListener distanceListener) { 		this.distanceListener = distanceListener; 	}
	/**
	 * Copies the map, so spinner edits leave the caller's map untouched until Save passes the copy
	 * on.
	 */
	public void setSelectedFilter(Map<String, String> selectedFilter) {						this.selectedFilter = new HashMap<String, String>(selectedFilter);	}

	/**
	 * 
	 * @param spinner
	 * @param adapterData
	 * @param indexValue starting from zero, -1 for no item pre-selected
	 */
	private void setupAdapterFor(Spinner spinner, List<String> adapterData, int indexValue) {
		CustomSpinnerAdapter adapter 				= new CustomSpinnerAdapter(getActivity(), R.layout.spinner_item, adapterData);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// A value of -1 leaves the spinner on its default selection.
		if(indexValue != -1)
			spinner.setSelection(Integer.valueOf(indexValue));
	}

	/**
	 * 
	 * @param spinner
	 * @param adapterData
	 * @param selectedFilterKey key in the selected filter whose value is the position to pre-select
	 */
	private void setupAdapterFor(Spinner spinner, List<String> adapterData, String selectedFilterKey) {
		CustomSpinnerAdapter adapter		= new CustomSpinnerAdapter(getActivity(), R.layout.spinner_item, adapterData);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// A missing or empty value leaves the default selection. Any other value must parse as an
		// integer position within adapterData.
		String indexValueStr	= selectedFilter.get(selectedFilterKey);
		if(Utils.isNotEmpty(indexValueStr))
			spinner.setSelection(Integer.valueOf(indexValueStr));
	}

	/**
	 * Receives the edited filter map when Save is clicked.
	 */
	public interface OnFilterChangedListener {
		public void onFilterChanged(Map<String, String> selectedFilter);
	}
}
