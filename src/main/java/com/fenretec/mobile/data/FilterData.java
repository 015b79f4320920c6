/*
 * Supplies the option lists and lookup tables behind the filter and profile screens, and loads
 * nearby tennis clubs from the backend. Each lazy getter builds a position-to-label map from
 * string resources on first call and caches it in a field; the reverse getters build
 * label-to-position maps from a forward map. The club load runs on a background thread: it is
 * guarded by updateRunning, clears and refills the club maps, works out each club's distance from
 * the given point, and hands each club's profile to a second background method that saves it
 * through the DAO. The bean has singleton scope, so every caller shares the same caches, club maps
 * and flags.
 */
package com.fenretec.mobile.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.dalnolor.android.utils.common.Utils;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.util.ServerUtilities;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Lint would suggest SparseArray for these Integer-keyed maps; it is suppressed so they can stay
 * plain Maps.
 */
@SuppressLint("UseSparseArrays")
@EBean(scope = EBean.Scope.Singleton)
public class FilterData {

	private static final String TAG = FilterData.class.getSimpleName();
	@RootContext
	protected Context context;

	/**
	 * Lazily built caches: each stays null until its getter first runs, and is then returned
	 * unchanged on every later call.
	 */
	private Map<Integer, String> pos2GenderForGUI;
	private Map<Integer, String> pos2GenderFilterTextForGUI;
	private Map<Integer, String> pos2AgeForGUIWithNone;
	private Map<Integer, String> pos2SkillLevelForGUIWithNone;
	private Map<Integer, String> pos2UserTypeForGUIWithNone;
	private Map<Integer, String> pos2SkillLevelForDB;
	private Map<Integer, String> pos2distanceForGUI;
	private Map<Integer, String> pos2SkillLevelForGUI;
	private Map<String, Integer> skillLevelForGUI2Pos;
	private Map<String, Integer> skillLevelForGUI2PosWithNone;
	private Map<String, Integer> userTypeForGUI2Pos;
	/**
	 * Only one club load may run at a time. compareAndSet sets this at the start of a load, and it
	 * is cleared at the end or when an exception is caught.
	 */
	private AtomicBoolean updateRunning = new AtomicBoolean(false);
	/**
	 * Set to true after a load finishes without an exception; nothing in this class sets it back
	 * to false.
	 */
	private AtomicBoolean fetchedClubs = new AtomicBoolean(false);
	/**
	 * The club maps are final and are cleared and refilled on each load. Insertion order is kept,
	 * so the placeholder comes first, then clubs in result order, then the optional "Followers"
	 * entry. The getters return these live maps, so a caller can see them half-filled while a load
	 * runs.
	 */
	private final LinkedHashMap<String, String> clubName2ObjectIdForGUI = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> objectId2clubNameForGUI = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> clubName2ObjectIdForProfileGUI = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> objectId2clubNameForProfileGUI = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> clubName2ClubPasswordForProfileGUI = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> objectId2PasswordForProfileGUI;

	public LinkedHashMap<String, String> getClubName2ObjectIdForGUI() {
		return clubName2ObjectIdForGUI;
	}

	public LinkedHashMap<String, String> getClubName2ObjectIdForProfileGUI() {
		return clubName2ObjectIdForProfileGUI;
	}

	public AtomicBoolean getFetchedClubs() {
		return fetchedClubs;
	}

	public LinkedHashMap<String, String> getObjectId2clubNameForGUI() {
		return objectId2clubNameForGUI;
	}

	public LinkedHashMap<String, String> getObjectId2clubNameForProfileGUI() {
		return objectId2clubNameForProfileGUI;
	}

	public LinkedHashMap<String, String> getClubName2ClubPasswordForProfileGUI() {
		return clubName2ClubPasswordForProfileGUI;
	}

	/**
	 * Position 0 is the localized "none" label and positions 1 to 6 are the age bands, so position
	 * 3 gives "31-40".
	 */
	public Map<Integer, String> getPos2AgeForGUIWithNone() {
		if (pos2AgeForGUIWithNone != null) {
			return pos2AgeForGUIWithNone;
		}
		pos2AgeForGUIWithNone = new HashMap<Integer, String>();
		int i = 0;
		pos2AgeForGUIWithNone.put(i++,
				context.getResources().getString(R.string.filter_none));
		pos2AgeForGUIWithNone.put(i++, "18-25");
		pos2AgeForGUIWithNone.put(i++, "26-30");
		pos2AgeForGUIWithNone.put(i++, "31-40");
		pos2AgeForGUIWithNone.put(i++, "41-50");
		pos2AgeForGUIWithNone.put(i++, "51-60");
		pos2AgeForGUIWithNone.put(i++, "60+");
		return pos2AgeForGUIWithNone;
	}

	/**
	 * The keys match the values of getPos2SkillLevelForDB, so a stored level turns into its
	 * description. For example, position 3 gives "3.0", which gives the NTRP_3_0 text.
	 */
	public Map<String, String> getNTRP2Description() {
		if (NTRP2Description != null) {
			return NTRP2Description;
		}
		NTRP2Description = new HashMap<String, String>();

		NTRP2Description
				.put("1.5", context.getResources().getString(R.string.NTRP_1_5));
		NTRP2Description
				.put("2.0", context.getResources().getString(R.string.NTRP_2_0));
		NTRP2Description
				.put("2.5", context.getResources().getString(R.string.NTRP_2_5));
		NTRP2Description
				.put("3.0", context.getResources().getString(R.string.NTRP_3_0));
		NTRP2Description
				.put("3.5", context.getResources().getString(R.string.NTRP_3_5));
		NTRP2Description
				.put("4.0", context.getResources().getString(R.string.NTRP_4_0));
		NTRP2Description
				.put("4.5", context.getResources().getString(R.string.NTRP_4_5));
		NTRP2Description
				.put("5.0", context.getResources().getString(R.string.NTRP_5_0));
		NTRP2Description
				.put("5.5", context.getResources().getString(R.string.NTRP_5_5));
		NTRP2Description
				.put("6.0", context.getResources().getString(R.string.NTRP_6_0));
		NTRP2Description
				.put("6.5", context.getResources().getString(R.string.NTRP_6_5));
		NTRP2Description
				.put("7.0", context.getResources().getString(R.string.NTRP_7_0));

		return NTRP2Description;
	}

	/**
	 * The cache for getNTRP2Description, declared here after its getter.
	 */
	private HashMap<String, String> NTRP2Description;
	private HashMap<Integer, String> getNTRP2Description;

	/**
	 * Positions 0 to 7 give 1, 2, 5, 10, 25, 50, 100 and 300, with the resource suffix appended
	 * directly and no space added, so position 4 gives "25" plus the suffix.
	 */
	public Map<Integer, String> getPos2distanceForGUI() {
		if (pos2distanceForGUI != null) {
			return pos2distanceForGUI;
		}
		pos2distanceForGUI = new HashMap<Integer, String>();
		String mileage = context.getResources().getString(R.string.milage);

		int i = 0;
		pos2distanceForGUI.put(i++, "1" + mileage);
		pos2distanceForGUI.put(i++, "2" + mileage);
		pos2distanceForGUI.put(i++, "5" + mileage);
		pos2distanceForGUI.put(i++, "10" + mileage);
		pos2distanceForGUI.put(i++, "25" + mileage);
		pos2distanceForGUI.put(i++, "50" + mileage);
		pos2distanceForGUI.put(i++, "100" + mileage);
		pos2distanceForGUI.put(i++, "300" + mileage);
		return pos2distanceForGUI;
	}

	/**
	 * Uses the same positions as getPos2GenderForGUI (0 none, 1 masculine, 2 feminine) but
	 * different resource texts, so an index chosen in one list means the same gender in the other.
	 */
	public Map<Integer, String> getPos2GenderFilterTextForGUI() {
		if (pos2GenderFilterTextForGUI != null) {
			return pos2GenderFilterTextForGUI;
		}
		pos2GenderFilterTextForGUI = new LinkedHashMap<Integer, String>();
		int i = 0;
		pos2GenderFilterTextForGUI.put(i++,
				context.getResources().getString(R.string.filter_none));
		pos2GenderFilterTextForGUI.put(i++, context.getResources().getString(
				R.string.filter_text_gender_masculin));
		pos2GenderFilterTextForGUI.put(i++, context.getResources().getString(
				R.string.filter_text_gender_feminin));
		return pos2GenderFilterTextForGUI;
	}

	public Map<Integer, String> getPos2GenderForGUI() {
		if (pos2GenderForGUI != null) {
			return pos2GenderForGUI;
		}
		pos2GenderForGUI = new LinkedHashMap<Integer, String>();
		int i = 0;
		pos2GenderForGUI.put(i++,
				context.getResources().getString(R.string.filter_none));
		pos2GenderForGUI.put(i++, context.getResources().getString(
				R.string.filter_gender_masculin));
		pos2GenderForGUI.put(i++, context.getResources().getString(
				R.string.filter_gender_feminin));
		return pos2GenderForGUI;
	}

	/**
	 * Positions 0 to 11 hold levels in steps of 0.5, with level = 1.5 + 0.5 × position. Position
	 * 5, for example, gives "4.0".
	 */
	public Map<Integer, String> getPos2SkillLevelForDB() {
		if (pos2SkillLevelForDB != null) {
			return pos2SkillLevelForDB;
		}
		pos2SkillLevelForDB = new HashMap<Integer, String>();
		int i = 0;
		pos2SkillLevelForDB.put(i++, "1.5");
		pos2SkillLevelForDB.put(i++, "2.0");
		pos2SkillLevelForDB.put(i++, "2.5");
		pos2SkillLevelForDB.put(i++, "3.0");
		pos2SkillLevelForDB.put(i++, "3.5");
		pos2SkillLevelForDB.put(i++, "4.0");
		pos2SkillLevelForDB.put(i++, "4.5");
		pos2SkillLevelForDB.put(i++, "5.0");
		pos2SkillLevelForDB.put(i++, "5.5");
		pos2SkillLevelForDB.put(i++, "6.0");
		pos2SkillLevelForDB.put(i++, "6.5");
		pos2SkillLevelForDB.put(i++, "7.0");
		return pos2SkillLevelForDB;
	}

	/**
	 * Holds descriptions at the same positions as getPos2SkillLevelForDB, so position p here and
	 * there is the same level. TreeMap keeps iteration in position order.
	 */
	public Map<Integer, String> getPos2SkillLevelForGUI() {
        if (pos2SkillLevelForGUI != null) {
            return pos2SkillLevelForGUI;
        }
		pos2SkillLevelForGUI = new TreeMap<Integer, String>();
		int i = 0;
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_1_5));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_2_0));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_2_5));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_3_0));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_3_5));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_4_0));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_4_5));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_5_0));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_5_5));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_6_0));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_6_5));
		pos2SkillLevelForGUI.put(i++,
				context.getResources().getString(R.string.NTRP_7_0));
		return pos2SkillLevelForGUI;
	}

	/**
	 * Position 0 is "none", positions 1 to 4 are ranges, and positions 5 to 16 are single levels.
	 * A single level therefore sits 5 positions after its place in getPos2SkillLevelForDB: "3.5"
	 * is 9 here and 4 there.
	 */
	public Map<Integer, String> getPos2SkillLevelForGUIWithNone() {
		if (pos2SkillLevelForGUIWithNone != null) {
			return pos2SkillLevelForGUIWithNone;
		}
		pos2SkillLevelForGUIWithNone = new HashMap<Integer, String>();
		int i = 0;
		pos2SkillLevelForGUIWithNone.put(i++,
				context.getResources().getString(R.string.filter_none));
		pos2SkillLevelForGUIWithNone.put(i++, "2.5-3.5");
		pos2SkillLevelForGUIWithNone.put(i++, "3.5-4.5");
		pos2SkillLevelForGUIWithNone.put(i++, "4.5-5.5");
		pos2SkillLevelForGUIWithNone.put(i++, "5.5-7.0");
		pos2SkillLevelForGUIWithNone.put(i++, "1.5");
		pos2SkillLevelForGUIWithNone.put(i++, "2.0");
		pos2SkillLevelForGUIWithNone.put(i++, "2.5");
		pos2SkillLevelForGUIWithNone.put(i++, "3.0");
		pos2SkillLevelForGUIWithNone.put(i++, "3.5");
		pos2SkillLevelForGUIWithNone.put(i++, "4.0");
		pos2SkillLevelForGUIWithNone.put(i++, "4.5");
		pos2SkillLevelForGUIWithNone.put(i++, "5.0");
		pos2SkillLevelForGUIWithNone.put(i++, "5.5");
		pos2SkillLevelForGUIWithNone.put(i++, "6.0");
		pos2SkillLevelForGUIWithNone.put(i++, "6.5");
		pos2SkillLevelForGUIWithNone.put(i++, "7.0");
		return pos2SkillLevelForGUIWithNone;
	}

	/**
	 * Positions 0 to 4 are player, club, store, coach and stringer; this map has no "none" entry.
	 */
	public Map<Integer, String> getPos2UserTypeForGUIWithNone() {
		if (pos2UserTypeForGUIWithNone != null) {
			return pos2UserTypeForGUIWithNone;
		}
		pos2UserTypeForGUIWithNone = new HashMap<Integer, String>();
		int i = 0;
		pos2UserTypeForGUIWithNone.put(i++,
				context.getResources().getString(R.string.player));
		pos2UserTypeForGUIWithNone.put(i++,
				context.getResources().getString(R.string.club));
		pos2UserTypeForGUIWithNone.put(i++,
				context.getResources().getString(R.string.store));
		pos2UserTypeForGUIWithNone.put(i++,
				context.getResources().getString(R.string.coach));
		pos2UserTypeForGUIWithNone.put(i++,
				context.getResources().getString(R.string.stringer));
		return pos2UserTypeForGUIWithNone;
	}

	/**
	 * Inverts getPos2SkillLevelForDB rather than pos2SkillLevelForGUI, so the keys are level
	 * strings. For example, "4.0" maps to 5.
	 */
	public Map<String, Integer> getSkillLevelForGUI2Pos() {
		if (skillLevelForGUI2Pos != null) {
			return skillLevelForGUI2Pos;
		}
		skillLevelForGUI2Pos = new HashMap<String, Integer>();
		final Map<Integer, String> pos2SkillLevelForGUI2 = getPos2SkillLevelForDB();
		for (final Integer i : pos2SkillLevelForGUI2.keySet()) {
			skillLevelForGUI2Pos.put(pos2SkillLevelForGUI2.get(i), i);
		}
		return skillLevelForGUI2Pos;
	}

	/**
	 * Inverts the with-none list. Its labels are all distinct, so no entry is lost: "3.5" maps to
	 * 9, "3.5-4.5" maps to 2, and the "none" label maps to 0.
	 */
	public Map<String, Integer> getSkillLevelForGUI2PosWithNone() {
		if (skillLevelForGUI2PosWithNone != null) {
			return skillLevelForGUI2PosWithNone;
		}
		skillLevelForGUI2PosWithNone = new HashMap<String, Integer>();
		final Map<Integer, String> pos2SkillLevelForGUI2 = getPos2SkillLevelForGUIWithNone();
		for (final Integer i : pos2SkillLevelForGUI2.keySet()) {
			skillLevelForGUI2PosWithNone.put(pos2SkillLevelForGUI2.get(i), i);
		}
		return skillLevelForGUI2PosWithNone;
	}

	/**
	 * Maps each user-type label back to its position. Two equal resource texts would collapse into
	 * one key.
	 */
	public Map<String, Integer> getUserTypeForGUI2Pos() {
		if (userTypeForGUI2Pos != null) {
			return userTypeForGUI2Pos;
		}
		userTypeForGUI2Pos = new HashMap<String, Integer>();
		final Map<Integer, String> pos2UserTypeForGUI = getPos2UserTypeForGUIWithNone();
		for (final Integer i : pos2UserTypeForGUI.keySet()) {
			userTypeForGUI2Pos.put(pos2UserTypeForGUI.get(i), i);
		}
		return userTypeForGUI2Pos;
	}

	/**
	 * Runs on a background thread. If a load is already running, the call returns at once and does
	 * nothing.
	 */
	@Background
	public void populateTennisClubsFromBackendInBackend(double latitude,
			double longitude, final ProfileDao profileDao) {
		Log.d(TAG, "populateTennisClubsFromBackend: latitude=" + latitude
				+ ", longitude=" + longitude + ", update is running="
				+ updateRunning.get());
		// The check and the set happen as one atomic step, so a second call made during a load is
		// dropped rather than queued.
		if (!updateRunning.compareAndSet(false, true)) {
			return;
		}
		// The filter maps start with the club_none name keyed to the filter_none label as its id.
		// The profile maps start with club_none as both name and id, with an empty password.
		clubName2ObjectIdForGUI.clear();
		objectId2clubNameForGUI.clear();
		putclubForGUI(
				context.getResources().getString(R.string.club_none),
				context.getResources().getString(R.string.filter_none));
		clubName2ObjectIdForProfileGUI.clear();
		clubName2ClubPasswordForProfileGUI.clear();
		objectId2clubNameForProfileGUI.clear();
		putclubForProfileGUI(
				context.getResources().getString(R.string.club_none), "",
				context.getResources().getString(R.string.club_none));

		try {
			List<ParseUser> result = null;
			// A null or empty result skips the loop but still reaches the "Followers" step and
			// sets fetchedClubs.
			result = ServerUtilities.findTennisClubsInRadius(latitude, longitude);
			Log.d(TAG, "populateTennisClubsFromBackend: result #="
					+ Utils.getSize(result));

			if (Utils.isNotEmpty(result)) {
				for (ParseUser tennisClub : result) {
					String name = tennisClub
							.getString("name");
					String clubPassword = tennisClub
							.getString("clubPassword");

					putclubForGUI(name, tennisClub.getObjectId());
					putclubForProfileGUI(name, clubPassword,
							tennisClub.getObjectId());

					// The distance starts at 0.0 and stays there when the club has no geoPoint.
					ProfileDB profileDB = ProfileDB.getInstanceFromParseUser(
							tennisClub, 0.0);

					ParseGeoPoint geoPointClub = tennisClub
							.getParseGeoPoint("geoPoint");
					ParseGeoPoint geoPointMe = new ParseGeoPoint(latitude,
							longitude);

					if (geoPointClub != null) {
						// The unit follows the device's default locale: miles when the country is
						// the US, kilometres otherwise.
						if (Locale.getDefault().getCountry()
								.equals(Locale.US.getCountry())) {
							// US users
							profileDB.setDistance(geoPointClub
									.distanceInMilesTo(geoPointMe));
						} else {
							// Non US users
							profileDB.setDistance(geoPointClub
									.distanceInKilometersTo(geoPointMe));
						}
					}
					// Each club is saved in its own background task, and each save sends its own
					// change notification.
					updateProfileInDBInBackground(profileDB, profileDao);
				}
			}

			// A user whose userType is 5 also gets a "Followers" entry with an empty id and an
			// empty password.
			if (ParseUser.getCurrentUser().getInt("userType") == 5) {
				putclubForGUI("Followers", "");
				putclubForProfileGUI("Followers", "", "");

			}

			// fetchedClubs is set before updateRunning is cleared, so no new load can start until
			// the result is marked as fetched.
			fetchedClubs.set(true);
			updateRunning.set(false);
		} catch (Exception e) {
			Log.e(TAG, "populateTennisClubsFromBackend: ERROR=" + e.getMessage());
			updateRunning.set(false);
		}

	}

	/**
	 * Writes the two maps as a pair. A duplicate name replaces the id in the name map, but the old
	 * id's entry stays in the id map.
	 */
	public void putclubForGUI(String name, String objectId) {
		clubName2ObjectIdForGUI.put(name, objectId);
		objectId2clubNameForGUI.put(objectId, name);
	}

	/**
	 * The name-to-id, id-to-name and name-to-password maps are updated together, so they stay
	 * keyed by the same names and ids.
	 */
	public void putclubForProfileGUI(String name, String clubPassword,
			String objectId) {
		clubName2ObjectIdForProfileGUI.put(name, objectId);
		objectId2clubNameForProfileGUI.put(objectId, name);
		clubName2ClubPasswordForProfileGUI.put(name, clubPassword);
	}

	/**
	 * Replaces the flag object itself. A caller still holding the old reference from
	 * getFetchedClubs will not see later changes.
	 */
	public void setFetchedClubs(AtomicBoolean fetchedClubs) {
		this.fetchedClubs = fetchedClubs;
	}

	/**
	 * Returns the live flag object, not its value; callers read the state with get().
	 */
	public AtomicBoolean isUpdateRunning() {
		return updateRunning;
	}

	/**
	 * Saves the profile without its own notification, then notifies URI_PROFILES once, so
	 * observers of the profile list reload.
	 */
	@Background
	protected void updateProfileInDBInBackground(ProfileDB profileDB,
			ProfileDao profileDao) {
		Log.d(TAG, "updateProfileInDBInBackground: profile="
				+ Utils.toStringNullSafe(profileDB));
		profileDao.createOrUpdateWithoutNotifyChange(profileDB);
		profileDao.notifyChange(context, ProfileDao.URI_PROFILES);
	}

}
