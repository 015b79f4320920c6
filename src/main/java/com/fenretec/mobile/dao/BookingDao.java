/*
 * Saves bookings received as BookingClient objects into the local bookings table. When a row with
 * the same backend id already exists, the save reuses that row's local id. The batch method runs
 * the single-row save for each booking and then calls notifyChange once with URI_BOOKINGS, not
 * once per booking.
 */
package com.fenretec.mobile.dao;

import android.content.Context;
import android.net.Uri;

import com.dalnolor.android.utils.database.OrmLiteRuntimeExceptionDao;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.fenretec.mobile.data.BookingClient;
import com.fenretec.mobile.data.db.BookingDBClient;

import java.sql.SQLException;
import java.util.List;

public class BookingDao extends OrmLiteRuntimeExceptionDao<BookingDBClient, Integer> {

    /**
     * Content URI handed to notifyChange after a batch save; observers of bookings have to
     * register on this exact value.
     */
    public static final Uri URI_BOOKINGS = Uri.parse("sqlite://com.fenretec.android.data.db/bookings");

    public BookingDao(BaseDaoImpl<BookingDBClient, Integer> createDao) {
        super(createDao);
    }

    public void createOrUpdateWithNotifyChange(Context context, List<BookingClient> bookingsFromClient) {
        for (BookingClient booking : bookingsFromClient) {

            createOrUpdateWithoutNotifyChange(booking);
        }
        notifyChange(context, URI_BOOKINGS);
    }

    /**
     * at least our Backend ID has to be set!
     * @param bookingClient
     */
    public void createOrUpdateWithoutNotifyChange(BookingClient bookingClient) {
        BookingDBClient bookingDBClient = null;
        try {
            QueryBuilder<BookingDBClient, Integer> queryBuilder = queryBuilder();
            // Only the local key and the backend id are loaded, which is all that the match check
            // and setId below read.
            queryBuilder.selectColumns("id_db", "dbBackendId");
            Where<BookingDBClient, Integer> where = queryBuilder.where();
            where.eq("dbBackendId", bookingClient.getId());

            PreparedQuery<BookingDBClient> preparedQuery = queryBuilder.prepare();
            bookingDBClient = queryForFirst(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // A fresh entity is built from the client data each time. It takes the stored row's local
        // id only when a row was found whose backend id equals the client id, so the save targets
        // that row. After a printed SQLException the lookup stays null and the entity keeps no
        // existing local id.
        BookingDBClient bookingDBClientMyEntity = BookingDBClient.getInstanceFromBookingClient(bookingClient);
        if (bookingDBClient != null && bookingDBClient.getIdBackend() != null && bookingDBClient.getIdBackend().equals(bookingClient.getId())) {
            bookingDBClientMyEntity.setId(bookingDBClient.getId());
        }
        createOrUpdate(bookingDBClientMyEntity);
    }

}
