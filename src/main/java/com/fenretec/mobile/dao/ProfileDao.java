/*
 * Stores ProfileDB entities in the local profiles table, matching existing rows by the userid
 * column rather than by local id. The batch save runs the single save for each profile, then calls
 * notifyChange once with URI_PROFILES. doesProfileAlreadyExist runs the same userid lookup without
 * writing anything. Every public method is synchronized on the DAO instance, so a lookup and the
 * save that depends on it are not interleaved with another call on the same instance.
 */
package com.fenretec.mobile.dao;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalnolor.android.utils.database.OrmLiteRuntimeExceptionDao;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.fenretec.mobile.data.db.ProfileDB;

import java.sql.SQLException;
import java.util.List;

public class ProfileDao extends OrmLiteRuntimeExceptionDao<ProfileDB, Integer> {

    public static final Uri URI_PROFILES = Uri.parse("sqlite://com.fenretec.android.data.db/profiles");

    private static final String TAG = ProfileDao.class.getSimpleName();
    /**
     * Column name queried by both userid lookups below.
     */
    private static final String USER_ID = "userid";

    public ProfileDao(BaseDaoImpl<ProfileDB, Integer> createDao) {
        super(createDao);
    }

    /**
     * Speichert alle Profile und benachrichtigt danach die Empfänger von Änderungen an den Profilen.
     * @param context
     * @param detachedProfiles
     */
    public synchronized void createOrUpdateWithNotifyChange(final Context context, final List<ProfileDB> detachedProfiles) {
        for (final ProfileDB detachedProfile : detachedProfiles) {
            createOrUpdateWithoutNotifyChange(detachedProfile);
        }
        notifyChange(context, URI_PROFILES);
    }


    public synchronized void createOrUpdateWithoutNotifyChange(final ProfileDB detachedProfile) {
        ProfileDB profile = null;
        try {
            QueryBuilder<ProfileDB, Integer> queryBuilder = queryBuilder();
            Where<ProfileDB, Integer> where = queryBuilder.where();
            where.eq(USER_ID, detachedProfile.getUserId());
            final PreparedQuery<ProfileDB> preparedQuery = queryBuilder.prepare();
            profile = queryForFirst(preparedQuery);
        } catch (final SQLException e) {
            Log.e(TAG, "createOrUpdateWithoutNotifyChange: ERROR=" + e.getMessage());
        }

        // The detached profile takes the stored row's local id, so the save targets that row. With
        // no match, or after a logged SQLException, it keeps whatever id it already had.
        if (profile != null) {
            detachedProfile.setId(profile.getId());
        }
        createOrUpdate(detachedProfile);

    }

    /**
     * Returns true only when a row with this userid is found; a query error is logged and reported
     * as false.
     */
    public synchronized boolean doesProfileAlreadyExist(final String userId) {

        ProfileDB profile = null;
        try {
            QueryBuilder<ProfileDB, Integer> queryBuilder = queryBuilder();
            Where<ProfileDB, Integer> where = queryBuilder.where();
            where.eq(USER_ID, userId);
            final PreparedQuery<ProfileDB> preparedQuery = queryBuilder.prepare();
            profile = queryForFirst(preparedQuery);
        } catch (final SQLException e) {
            Log.e(TAG, "doesProfileAlreadyExist: ERROR=" + e.getMessage());
        }
        if (profile == null) {
            return false;
        }
        return true;
    }

}
