package com.fenretec.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalnolor.android.utils.common.Utils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.BookingClient;
import com.fenretec.mobile.data.BookingContainer;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.IsRatingAllowedContainer;
import com.fenretec.mobile.data.RatingContainer;
import com.fenretec.mobile.data.RatingNew;
import com.fenretec.mobile.data.TBParseAverageRating;
import com.fenretec.mobile.data.TBParseMessage;
import com.fenretec.mobile.data.TBParseUserRating;
import com.fenretec.mobile.ui.MainActivity;
import com.fenretec.mobile.util.rangeseekbar.RangeSeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {
    /**
     * Keys looked up in the filter map that callers pass to nearbyBuddies and
     * sendBuddyBroadcastRequestAndStoreOnCloud; the values are strings, and the skill, age,
     * user-type and gender entries are parsed as numbers or GUI positions there.
     */
    public static final String PARAM_FILTER_SKILL_LEVEL_MIN = "skill_level_min";
    public static final String PARAM_FILTER_SKILL_LEVEL_MAX = "skill_level_max";
    public static final String PARAM_FILTER_AGE_MIN = "ageMin";
    public static final String PARAM_FILTER_AGE_MAX = "ageMax";
    /**
     * The gender key is the literal text "Gender: ", including the colon and trailing space, so a
     * caller must store the gender position under exactly that string for the gender filter to
     * apply.
     */
    public static final String PARAM_FILTER_GENDER = "Gender: ";
    public static final String PARAM_FILTER_DISTANCE = "distance";
    public static final String PARAM_FILTER_CLUB = "club";
    public static final String PARAM_FILTER_USER_TYPE = "user_type";

    /**
     * Header name and value added to every request by both HTTP helpers, next to the Content-Type
     * header.
     */
    private static final String CHARACTER_ENCODING_NAME = "characterEncoding";
    private static final String CONTENT_TYPE_NAME = "Content-Type";
    public static final String UTF_8 = "utf-8";
    /**
     * Both content types are the same string, "application/x-www-form-urlencoded;utf-8", built
     * from the form type, a ';' and the UTF_8 constant; the GET helper sends it as a header even
     * though its request carries no body.
     */
    private static final String CONTENT_GET_TYPE = "application/x-www-form-urlencoded" + ';' + UTF_8;
    private static final String CONTENT_POST_TYPE = "application/x-www-form-urlencoded" + ';' + UTF_8;

    /**
     * Tag used on log messages.
     */
    static final String TAG = ServerUtilities.class.getSimpleName();

    private static final Random random = new Random();

    /**
     * Set by nearbyBuddies from the chosen user type and read later in the same call to decide
     * whether skill, age and gender filters apply. Because it is static, a position whose label
     * matches none of the five known types leaves the value from the previous call in place.
     */
    private static boolean service = false;

    /**
     * returns number of users it was sent to
     */
    public static int createMessage(Context ctx, ParseUser sender, String messageText, ParseUser receiver, int pushType, ParseQuery userQuery) {
        // Returns 1 for a direct message (pushType 1 with a receiver), the number of matched users
        // for a broadcast (pushType 2 with no receiver and a non-empty result), and 0 for every
        // other combination, an empty result or a ParseException. ctx is not read.
        int result = 1;
        // With no query given, a fresh query over all users is used; a query passed in is modified
        // in place, so the caller sees the constraints added below when it reuses it, as
        // sendBuddyBroadcastRequestAndStoreOnCloud does for the push.
        if (userQuery == null) {
            userQuery = ParseUser.getQuery();
        }
        // Excludes every user whose blockedUsers array contains the sender's object id.
        List<String> blockedUsers = new ArrayList<String>();
        blockedUsers.add(sender.getObjectId());
        userQuery.whereNotContainedIn("blockedUsers", blockedUsers);
        // With a receiver set, the query is narrowed to that single user; the direct-message
        // branch below does not run the query, so this narrowing only matters to a caller that
        // reuses the same query object.
        if (receiver != null) {
            userQuery.whereEqualTo("objectId", receiver.getObjectId());
        }
        // The sender's messagesSent counter goes up on every call, including calls that end up
        // storing nothing and returning 0; the save runs in the background, so its failure is not
        // reported here.
        sender.increment("messagesSent");
        sender.saveInBackground();
        // A direct message is one TBParseMessage holding receiver, sender, text and type; it is
        // saved in the background, so 1 is returned before the save is known to succeed.
        if (pushType == 1 && receiver != null) {
            TBParseMessage message = TBParseMessage.getNewInstance();
            message.put("receiver", receiver);
            message.put("sender", sender);
            message.put("messageText", messageText);
            message.put("pushType", pushType);
            message.saveInBackground();
        }
        else {
            // A broadcast runs the query synchronously and stores a single message whose
            // recipientList holds every matched user and whose numberRecipients is that list's
            // size, e.g. 37 matches give numberRecipients 37 and a return value of 37.
            if (pushType == 2 && receiver == null) {
                try {
                    List<ParseUser> userList = userQuery.find();
                    if (Utils.isNotEmpty(userList)) {
                        TBParseMessage message = TBParseMessage.getNewInstance();
                        message.put("sender", sender);
                        message.put("recipientList", userList);
                        message.put("messageText", messageText);
                        message.put("pushType", pushType);
                        message.put("numberRecipients", userList.size());
                        message.saveInBackground();
                        return userList.size();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Reached when pushType and receiver do not fit either branch, when the broadcast
            // query finds nobody, or when it throws; callers cannot tell these cases apart from
            // the 0.
            result = 0;
        }
        return result;
    }

    /**
     * returns number of users it was sent to
     */
    public static int createStarMessage(ParseUser sender, String messageText, ParseUser receiver, int pushType, ParseQuery<ParseUser> userUserQuery) {
        // Same result rules as createMessage, but the caller decides the mode through the query: a
        // direct message needs a null query, a broadcast needs a non-null one. No blocked-user
        // filter is added and the sender's counter is not touched.
        int result = 1;
        if (pushType == 1 && receiver != null && userUserQuery == null) {
            TBParseMessage message = TBParseMessage.getNewInstance();
            message.put("receiver", receiver);
            message.put("sender", sender);
            message.put("messageText", messageText);
            message.put("pushType", pushType);
            message.saveInBackground();
        }
        else {
            // Any other combination, such as pushType 2 with a receiver, or pushType 1 with a
            // query, falls through to a result of 0 without storing anything.
            if (pushType == 2 && receiver == null && userUserQuery != null) {
                try {
                    List<ParseUser> userList = userUserQuery.find();
                    if (Utils.isNotEmpty(userList)) {
                        TBParseMessage message = TBParseMessage.getNewInstance();
                        message.put("sender", sender);
                        message.put("recipientList", userList);
                        message.put("messageText", messageText);
                        message.put("pushType", pushType);
                        message.put("numberRecipients", userList.size());
                        message.saveInBackground();
                        return userList.size();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            result = 0;
        }
        return result;
    }

    /**
     * Create server side profile on create or edit
     */
    public static String createProfile(Context context, String account, String token, long expiry, String name,
                                       String age, String location, String motto, String preferred, String interests,
                                       String lat, String lng, String homeLat, String homeLng, String gender) {
        // Sends the whole profile as one POST to a fixed endpoint, not one built from
        // R.string.backend_url, and returns either the server's body or an error text.
        Log.i(TAG, "create profile request with account: " + account);
        String serverUrl = "https://dev-server.example/mobile/create_profile";
        // Every value must be non-null: executeHttpPost URL-encodes each value without checking,
        // and URLEncoder.encode throws NullPointerException on null, which the IOException catch
        // below does not handle.
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("token", token);
        params.put("expiry", String.valueOf(expiry));
        params.put("name", name);
        params.put("age", age);
        params.put("location", location);
        params.put("motto", motto);
        params.put("preferred", preferred);
        params.put("interests", interests);
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("homelat", homeLat);
        params.put("homelng", homeLng);
        params.put("gender", gender);
        // Success and failure share the String return type; on IOException the result starts with
        // "Failed to send profile request: ", so callers can only tell failure apart by the text.
        String response = null;
        try {
            response = executeHttpPost(serverUrl, params);
        } catch (IOException e) {
            response = "Failed to send profile request: " + e.getMessage();
        }
        return response;
    }

    /**
     * Starts from an OK container and replaces it with the server's parsed reply; a null booking
     * or any failure sets code 404 and a message on the container that is still held at that
     * point.
     */
    public static BookingContainer editBooking(Context context, BookingClient bookingClient, int statusChangedParty) {
        BookingContainer bookingContainer = BookingContainer.getOKInstance();
        if (bookingClient == null) {
            bookingContainer.setErrorValues(404, "Failed to get bookings request:");
        }
        else {
            Log.d(TAG, "editBooking booking: " + bookingClient.toString());
            // The booking is serialised to JSON by Jackson and sent as the single form field
            // completeBookingEntity, together with the party number as a decimal string.
            ObjectMapper mapper = new ObjectMapper();
            String serverUrl = context.getString(R.string.backend_url) + "/mobile/edit_booking";
            Map<String, String> params = new HashMap<String, String>();
            // The two Jackson exceptions extend IOException, so they have to be caught before the
            // IOException clause; a failed HTTP call lands in the last clause, and any failure
            // reports 404 whatever the real HTTP status was.
            try {
                String bookingAsString = mapper.writeValueAsString(bookingClient);
                params.put("completeBookingEntity", bookingAsString);
                params.put("status_changed_party", String.valueOf(statusChangedParty));
                String response = executeHttpPost(serverUrl, params);
                Log.i(TAG, "editBooking: response=" + response);
                // On success the whole container comes from the reply, so its status fields are
                // whatever the server sent; if readValue throws, the OK instance created above
                // receives the error values instead.
                bookingContainer = mapper.readValue(response, BookingContainer.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
                bookingContainer.setErrorValues(404, "Failed to parse bookings response: " + e.getMessage());
            } catch (JsonMappingException e) {
                e.printStackTrace();
                bookingContainer.setErrorValues(404, "Failed to map bookings response: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                bookingContainer.setErrorValues(404, "Failed to get bookings request: " + e.getMessage());
            }
        }
        return bookingContainer;
    }

    /**
     * Edit server side profile as POST request to server.
     */
    public static String editProfile(Context context, String account, String token, long expiry, String name,
                                     String age, String location, String motto, String preferred, String interests,
                                     String lat, String lng, String homeLat, String homeLng, String gender) {
        Log.i(TAG, "edit profile request with account: " + account);
        String serverUrl = "https://dev-server.example/mobile/edit_profile";
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("token", token);
        params.put("expiry", String.valueOf(expiry));
        params.put("name", name);
        params.put("age", age);
        params.put("location", location);
        params.put("motto", motto);
        params.put("preferred", preferred);
        params.put("interests", interests);
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("homelat", homeLat);
        params.put("homelng", homeLng);
        params.put("gender", gender);
        String response = null;
        try {
            response = executeHttpPost(serverUrl, params);
        } catch (IOException e) {
            response = "Failed to send profile request: " + e.getMessage();
        }
        return response;
    }

    /**
     * Issues a GET with the parameters in the query string and returns the body only when the
     * status is 200; any other status throws IOException with the code, after the body has already
     * been read.
     */
    private static String executeHttpGet(String endpoint, Map<String, String> params) throws IOException {
        BufferedReader in = null;
        HttpClient client = new DefaultHttpClient();
        List<NameValuePair> namevalueList = new ArrayList<NameValuePair>();
        // Parameters whose value fails CommonUtilities.isNotEmpty are left out of the URL, unlike
        // the POST helper, which encodes every entry.
        if (CommonUtilities.isNotEmpty(params)) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (CommonUtilities.isNotEmpty(param.getValue())) {
                    BasicNameValuePair nameValuePair = new BasicNameValuePair(param.getKey(), param.getValue());
                    namevalueList.add(nameValuePair);
                }
            }
        }
        // The values are form-encoded as UTF-8, e.g. {userid = "a b"} becomes "?userid=a+b"; with
        // no usable parameters the URL still ends in a bare "?".
        String url = endpoint + "?" + URLEncodedUtils.format(namevalueList, UTF_8);
        HttpGet request = new HttpGet(url);
        try {
            Log.d(TAG, "executeHttpGet: uri=" + url);
            request.addHeader(CHARACTER_ENCODING_NAME, UTF_8);
            request.addHeader(CONTENT_TYPE_NAME, CONTENT_GET_TYPE);
            HttpResponse response = client.execute(request);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), UTF_8));
            // Each line read gets the platform line separator appended, so the result ends with a
            // trailing separator, whereas executeHttpPost joins lines without any separator.
            StringBuffer sb = new StringBuffer("");
            String newLine = System.getProperty("line.separator");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line + newLine);
            }
            in.close();
            String result = sb.toString();
            // The status is checked only after the body has been read and the reader closed, so a
            // non-200 reply costs a full download before the IOException.
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                Log.d(TAG, "executeHttpGet: result=" + result);
                return result;
            }
            throw new IOException("executeHttpGet: Get failed with error code " + status);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws IOException propagated from POST.
     */
    private static String executeHttpPost(String endpoint, Map<String, String> params) throws IOException {
        // A malformed endpoint becomes IllegalArgumentException, which is unchecked and not an
        // IOException, so the IOException catches in the callers do not handle it.
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        // The body is key=value pairs joined by '&', with only the values URL-encoded and a
        // trailing '&' left in place, e.g. {userid = "a b"} gives "userid=a+b&". Entries come in
        // HashMap iteration order, and an empty map gives an empty body.
        StringBuilder bodyBuilder = new StringBuilder();
        if (CommonUtilities.isNotEmpty(params)) {
            Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
            // constructs the POST body using the parameters
            while (iterator.hasNext()) {
                Entry<String, String> param = iterator.next();
                bodyBuilder.append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), UTF_8));
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v(TAG, "Posting to " + url);
        // URLEncoder output is ASCII, and the keys used in this class are ASCII literals, so the
        // platform default charset yields the same bytes as UTF-8 here.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The fixed length must equal the number of bytes written below, so it is taken from
            // the same array; writing more or fewer bytes makes the request fail.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty(CHARACTER_ENCODING_NAME, UTF_8);
            conn.setRequestProperty(CONTENT_TYPE_NAME, CONTENT_POST_TYPE);
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes,
            // becomes an IOException carrying that code.
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuilder result = new StringBuilder();
                InputStreamReader inputReader = new InputStreamReader((InputStream) conn.getContent(), UTF_8);
                BufferedReader reader = new BufferedReader(inputReader);
                String line = "";
                // Lines are appended without separators, so line breaks in the reply are dropped
                // before the string reaches Jackson or the caller.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            }
            throw new IOException("Post failed with error code " + status);
        } finally {
            // Disconnecting in finally releases the connection on the success path, after an error
            // status and after an exception while writing or reading.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Blocking lookup of one user by object id; a missing id or a network error surfaces as
     * ParseException to the caller.
     */
    public static ParseUser fetchUser(String objectId) throws ParseException {
        Log.d(TAG, "fetchUser: objectId=" + objectId);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        return query.get(objectId);
    }

    /**
     * Finds users with userType 1, the value nearbyBuddies uses for its club filter, whose
     * geoPoint lies within 80 miles of the given coordinates; the query blocks and uses Parse's
     * default result limit.
     */
    public static List<ParseUser> findTennisClubsInRadius(double latitude, double longitude) throws ParseException {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        ParseGeoPoint geoPoint = new ParseGeoPoint();
        geoPoint.setLatitude(latitude);
        geoPoint.setLongitude(longitude);
        query.whereEqualTo("userType", 1);
        query.whereWithinMiles("geoPoint", geoPoint, 80.0);
        return query.find();
    }

    /**
     * Fetches the user's bookings with a GET and maps the JSON reply; every failure is reported as
     * code 404 on the OK container, following the same rules as editBooking.
     */
    public static BookingContainer getAllBookings(Context context, String userId) {
        Log.d(TAG, "getBookings: userId=" + userId);
        BookingContainer bookingContainer = BookingContainer.getOKInstance();
        String serverUrl = context.getString(R.string.backend_url) + "/mobile/get_all_bookings";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        try {
            String response = executeHttpGet(serverUrl, params);
            ObjectMapper mapper = new ObjectMapper();
            bookingContainer = mapper.readValue(response, BookingContainer.class);
            Log.v(TAG, "getBookings: userId=" + userId + ", ratingContainer=" + bookingContainer);
        } catch (JsonParseException e) {
            e.printStackTrace();
            bookingContainer.setErrorValues(404, "Failed to parse bookings response: " + e.getMessage());
        } catch (JsonMappingException e) {
            e.printStackTrace();
            bookingContainer.setErrorValues(404, "Failed to map bookings response: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            bookingContainer.setErrorValues(404, "Failed to get bookings request: " + e.getMessage());
        }
        return bookingContainer;
    }

    /**
     * Posts with an empty parameter map, so the request body is empty and the content length is 0.
     * Failures only log, so an empty string means either an error or an empty reply.
     */
    public static String getAllProfiles(Context context) {
        Log.d(TAG, "nearbyWingmen: ");
        String response = "";
        String serverUrl = context.getString(R.string.backend_url) + "/mobile/get_all_profiles";
        Map<String, String> params = new HashMap<String, String>();
        try {
            // The raw JSON text is returned unparsed; mapping it is left to the caller.
            response = executeHttpPost(serverUrl, params);
        } catch (IOException e) {
            Log.d(TAG, "getAllProfiles: . Failed to send wingman request: " + e.getMessage());
        }
        return response;
    }

    /**
     * Builds display ratings for one user: it loads the receiver, queries its UserRatings rows and
     * refreshes each sender to read name, age and thumbnail. Any ParseException ends the method
     * early and returns the ratings gathered so far, which may be an empty list.
     */
    public static List<RatingNew> getAllRatings(String receiverObjectId) {
        List<RatingNew> localFetchedGUIRatings = new ArrayList<RatingNew>();
        ParseUser receiver = null;
        List<TBParseUserRating> parseUserRatingList = Collections.emptyList();
        try {
            receiver = ParseUser.getQuery().get(receiverObjectId);
        } catch (ParseException e) {
            if (e != null) {
                Log.e(TAG, "getAllRatings: could not get receiver user=" + receiverObjectId);
                return localFetchedGUIRatings;
            }
        }
        // Queries the UserRatings class for rows whose receiver pointer equals the loaded user;
        // Parse's default result limit applies because none is set.
        ParseQuery<TBParseUserRating> query = new ParseQuery<TBParseUserRating>("UserRatings");
        query.whereEqualTo("receiver", receiver);
        try {
            parseUserRatingList = query.find();
        } catch (ParseException e) {
            if (e != null) {
                Log.e(TAG, "getAllRatings: could not retrieve ratings for current user=" + receiverObjectId);
                return localFetchedGUIRatings;
            }
        }
        if (Utils.isNotEmpty(parseUserRatingList)) {
            for (TBParseUserRating parseUserRating : parseUserRatingList) {
                // Each sender is refreshed with its own blocking call, so N ratings cost N extra
                // round trips; one failed refresh stops the loop and drops the remaining ratings.
                ParseUser sender = parseUserRating.getParseUser("sender");
                try {
                    sender.refresh();
                } catch (ParseException e) {
                    if (e != null) {
                        Log.e(TAG, "fetchRatings: could not retrieve sender for rating=" + parseUserRating.getObjectId());
                        return localFetchedGUIRatings;
                    }
                }
                RatingNew rating = new RatingNew();
                rating.setAge(sender.getInt("age"));
                rating.setComment(parseUserRating.getString("comment"));
                rating.setName(sender.getString("name"));
                rating.setRating(parseUserRating.getInt("rating"));
                rating.setSender(sender.getObjectId());
                // The timestamp comes from the row's server createdAt time, not from the timestamp
                // field that storeRating writes.
                rating.setTimestamp(parseUserRating.getCreatedAt().getTime());
                // A photo URL is set only when the sender has a profileThumbnail file with a
                // non-empty URL; otherwise the rating keeps whatever default RatingNew has.
                ParseFile file = (ParseFile) sender.get("profileThumbnail");
                if (file != null && Utils.isNotEmpty(file.getUrl())) {
                    rating.setPhoto(file.getUrl());
                }
                localFetchedGUIRatings.add(rating);
                // Sorting after each add keeps the list ordered by RatingNew's natural ordering at
                // every step, so the returned order matches a single sort at the end.
                Collections.sort(localFetchedGUIRatings);
            }
        }
        else {
            Log.d(TAG, "getAllRatings: no ratings found for current user=" + receiverObjectId);
        }
        return localFetchedGUIRatings;
    }

    /**
     * Returns 0 for a null user or on any ParseException. With no AverageRating row it computes
     * and stores one through updateAverageRating; with exactly one it returns the stored value;
     * with several it recomputes, and storeTBParseAverageRating then writes to the first row its
     * query finds.
     */
    public static Double getAverageRating(ParseUser user) {
        Log.d(TAG, "getAverageRating:");
        if (user == null) {
            return 0d;
        }
        ParseQuery<TBParseAverageRating> query = new ParseQuery<TBParseAverageRating>("AverageRating");
        query.whereEqualTo("user", user);
        try {
            List<TBParseAverageRating> averageRatingList = query.find();
            if (!Utils.isNotEmpty(averageRatingList)) {
                Log.w(TAG, "getAverageRating: no average rating available...going to set average rating.");
                return updateAverageRating(user);
            }
            else if (Utils.getSize(averageRatingList) == 1) {
                return averageRatingList.get(0).getDouble("averageRating");
            }
            else {
                Log.w(TAG, "getAverageRating: there are several average rating object...going delete all and set average rating new.");
                averageRatingList.removeAll(averageRatingList);
                return updateAverageRating(user);
            }
        } catch (ParseException e) {
            Log.e(TAG, "getAverageRating: ERROR=" + e.getMessage());
            return 0d;
        }
    }

    /**
     * Asks the server whether one user may rate another. With no rating user given it returns an
     * OK container holding false without any network call; every failure becomes an error
     * container with code 404.
     */
    public static IsRatingAllowedContainer getIsRatingAllowed(Context context, String userId, String userIdGiveRating) {
        Log.i(TAG, "getIsRatingAllowed request for userId: " + userId + ", userIdGiveRating=" + userIdGiveRating);
        if (!CommonUtilities.isNotEmpty(userIdGiveRating)) {
            // no rating user given
            return IsRatingAllowedContainer.getOKInstance(false);
        }
        String serverUrl = "https://dev-server.example/mobile/get_is_rating_allowed";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("userIdGiveRating", userIdGiveRating);
        try {
            String response = executeHttpGet(serverUrl, params);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(response, IsRatingAllowedContainer.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return IsRatingAllowedContainer.getErrorInstance(404, "Failed to parse IsRatingAllowed response: " + e.getMessage());
        } catch (JsonMappingException e) {
            e.printStackTrace();
            return IsRatingAllowedContainer.getErrorInstance(404, "Failed to map IsRatingAllowed response: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            return IsRatingAllowedContainer.getErrorInstance(404, "Failed to get IsRatingAllowed request: " + e.getMessage());
        }
    }

    /**
     * Fetches the caller's own profile with the account credentials in a POST; like createProfile,
     * failure is returned as a text starting "Failed to send profile request: " rather than
     * thrown.
     */
    public static String getMyProfile(Context context, String account, String token, long expiry) {
        Log.i(TAG, "get profile request with account: " + account);
        String serverUrl = "https://dev-server.example/mobile/get_my_profile";
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("token", token);
        params.put("expiry", String.valueOf(expiry));
        String response;
        try {
            response = executeHttpPost(serverUrl, params);
            Log.d(TAG, "get profile request with account: " + account + ", response=" + response);
        } catch (IOException e) {
            response = "Failed to send profile request: " + e.getMessage();
        }
        return response;
    }

    /**
     * Returns the stored averageRating of the first AverageRating row for the user, or 0 when
     * there is none or the query fails. Unlike getAverageRating, it never computes or stores a
     * value.
     */
    public static Double getRating(ParseUser user) {
        ParseQuery<TBParseAverageRating> query = new ParseQuery<TBParseAverageRating>("AverageRating");
        query.whereEqualTo("user", user);
        try {
            List<TBParseAverageRating> ratings = query.find();
            if (Utils.isNotEmpty(ratings)) {
                return ratings.get(0).getDouble("averageRating");
            }
        } catch (ParseException e) {
            Log.e(TAG, "getRating: ERROR=" + e.getMessage());
        }
        return 0d;
    }

    /**
     * Fetches the user's ratings from the server by GET; on failure it returns a fresh error
     * container with code 404 instead of changing an OK instance.
     */
    public static RatingContainer getRatings(Context context, String userId) {
        Log.d(TAG, "getRatings: userId=" + userId);
        String serverUrl = context.getString(R.string.backend_url) + "/mobile/get_ratings";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        RatingContainer ratingContainer;
        try {
            String response = executeHttpGet(serverUrl, params);
            ObjectMapper mapper = new ObjectMapper();
            ratingContainer = mapper.readValue(response, RatingContainer.class);
            Log.v(TAG, "getRatings: userId=" + userId + ", ratingContainer=" + ratingContainer);
        } catch (JsonParseException e) {
            e.printStackTrace();
            ratingContainer = RatingContainer.getErrorInstance(404, "Failed to parse ratings response: " + e.getMessage());
        } catch (JsonMappingException e) {
            e.printStackTrace();
            ratingContainer = RatingContainer.getErrorInstance(404, "Failed to map ratings response: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            ratingContainer = RatingContainer.getErrorInstance(404, "Failed to get ratings request: " + e.getMessage());
        }
        return ratingContainer;
    }

    /**
     * Returns the first AverageRating object for the user itself, or null when none exists or the
     * query fails, so callers must check for null before use.
     */
    public static TBParseAverageRating getTBParseAverageRating(ParseUser user) {
        ParseQuery<TBParseAverageRating> query = new ParseQuery<TBParseAverageRating>("AverageRating");
        query.whereEqualTo("user", user);
        try {
            List<TBParseAverageRating> ratings = query.find();
            if (Utils.isNotEmpty(ratings)) {
                return ratings.get(0);
            }
        } catch (ParseException e) {
            Log.e(TAG, "getRating: ERROR=" + e.getMessage());
        }
        return null;
    }

    /**
     * Creates a booking by POST and maps the reply into a BookingContainer; failures set code 404
     * on the OK instance created below. userId, userIdOther and description must be non-null
     * because executeHttpPost encodes every value.
     */
    public static BookingContainer makeBooking(Context context, String userId, String userIdOther, Long timeBookingScheduled, String description) {
        Log.d(TAG, "send make booking request from userId: " + userId + ", userIdOther" + userIdOther + ", timeBookingScheduled=" + timeBookingScheduled + ", description=" + description);
        String serverUrl = context.getString(R.string.backend_url) + "/mobile/make_booking";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("userIdOther", userIdOther);
        // A null timeBookingScheduled does not fail here: String.valueOf on a null Long yields the
        // text "null", which is then sent to the server.
        params.put("timeBookingScheduled", String.valueOf(timeBookingScheduled));
        params.put("description", description);
        BookingContainer bookingContainer = BookingContainer.getOKInstance();
        try {
            String response = executeHttpPost(serverUrl, params);
            ObjectMapper mapper = new ObjectMapper();
            bookingContainer = mapper.readValue(response, BookingContainer.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            bookingContainer.setErrorValues(404, "Failed to parse bookings response: " + e.getMessage());
        } catch (JsonMappingException e) {
            e.printStackTrace();
            bookingContainer.setErrorValues(404, "Failed to map bookings response: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            bookingContainer.setErrorValues(404, "Failed to get bookings request: " + e.getMessage());
        }
        return bookingContainer;
    }

    /**
     * Get nearby users and next level of entities, e.g. the rating
     * @param user currently logged in user
     * @return latest list of average ratings for users
     */
    public static List<TBParseAverageRating> nearbyBuddies(MainActivity act, Context context, ParseUser user, Map<String,String> filter, FilterData filterData, String locale) {
        // Runs two AverageRating searches and merges them: users near the given user that pass the
        // filter, and stars, followed users and followers of the current user without those
        // filters. Old, inactive nearby users may be dropped at random before the lists are
        // joined. The user must have a geoPoint, and the filter map supplies the distance and
        // optional keys.
        Log.d(TAG, "nearbyBuddies: user object id=" + user.getObjectId());
        String filterNone = context.getResources().getString(R.string.filter_none);
        String filterMascText = context.getResources().getString(R.string.filter_gender_masculin);
        ParseGeoPoint parseUserGeoPoint = user.getParseGeoPoint("geoPoint");
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        // Caps the user sub-query at 1000 results; it also serves as the inner query of the
        // AverageRating search below.
        userQuery.setLimit(1000);
        // only users updated after this fixed date
        long timestamp = 1372350531;
        // timestamp is a long, so the product of about 1.37 trillion milliseconds fits; the same
        // arithmetic in int would overflow.
        timestamp *= 1000;
        Date date = new Date();
        date.setTime(timestamp);
        userQuery.whereGreaterThan("updatedAt", date);


        // The distance filter value is converted by RangeSeekBar into the number used as the
        // radius in both unit branches below.
        int selectedDistance = RangeSeekBar.getDistanceFromSeekBar(filter.get(PARAM_FILTER_DISTANCE));
        String country = context.getResources().getConfiguration().locale.getDisplayName();
        // The unit choice is a substring test on the locale's display name: en_US shown in English
        // gives "English (United States)" and searches in miles, while any name without that text
        // searches in kilometres.
        if (country.contains("United States")) {
            userQuery.whereWithinMiles("geoPoint", parseUserGeoPoint, selectedDistance);
        } else {
            userQuery.whereWithinKilometers("geoPoint", parseUserGeoPoint, selectedDistance);
        }

        // The user-type value is a GUI position, turned into a label through filterData and
        // compared with string resources: player excludes types 1, 2 and 4, club is 1, store 2,
        // coach 3 and stringer 4, and only club, store and stringer set service to true.
        String pos = filter.get(PARAM_FILTER_USER_TYPE);
        String userType = "";
        if (Utils.isNotEmpty(pos)) {
            List<Integer> serviceUserTypes = new ArrayList<Integer>();
            // The position must parse as an integer and exist in the map; a non-numeric value
            // throws NumberFormatException, and a missing entry leaves userType null, which fails
            // on the equals call below.
            userType = filterData.getPos2UserTypeForGUIWithNone().get(Integer.valueOf(pos));
            if (userType.equals(context.getResources().getString(R.string.player))) {
                userQuery.whereNotContainedIn("userType", Arrays.asList(1, 2, 4));
                service = false;
            }else if(userType.equals(context.getResources().getString(R.string.club))) {
                userQuery.whereEqualTo("userType", 1);
                service = true;
            }else if(userType.equals(context.getResources().getString(R.string.store))) {
                userQuery.whereEqualTo("userType", 2);
                service = true;
            } else if(userType.equals(context.getResources().getString(R.string.coach))) {
                userQuery.whereEqualTo("userType", 3);
                service = false;
            } else if(userType.equals(context.getResources().getString(R.string.stringer))) {
                userQuery.whereEqualTo("userType", 4);
                service = true;
            }
        }
        else {
            //do the default
            userQuery.whereNotContainedIn("userType", Arrays.asList(1, 2, 4));
            service = false;
        }
        // The chosen label is saved synchronously under "userType" in wingmanPrefs, or an empty
        // string when no type was selected.
        SharedPreferences mPrefs = context.getSharedPreferences("wingmanPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("userType", userType);
        editor.commit();





        // Zero stands for an unset bound; a missing or unparsable filter value leaves it at 0
        // because the parse exceptions below are swallowed.
        double skillLevelMin = 0;
        double skillLevelMax = 0;
        int ageMin = 0;
        int ageMax = 0;
        //we only allow skill level and age filters on non-service user types
        if (!service) {
            try {
                String skillLevelMinString = filter.get(ServerUtilities.PARAM_FILTER_SKILL_LEVEL_MIN);
                double sLevel = Double.parseDouble(skillLevelMinString);
                // Floors the value to a 0.5 step, e.g. 3.7 minus 3.7 % 0.5 (about 0.2) gives 3.5,
                // while 4.0 stays 4.0.
                skillLevelMin = sLevel - sLevel % 0.5;
            } catch (Exception e) {
            }
            try {
                String skillLevelMaxString = filter.get(ServerUtilities.PARAM_FILTER_SKILL_LEVEL_MAX);
                double sLevel = Double.parseDouble(skillLevelMaxString);
                skillLevelMax = sLevel - sLevel % 0.5;
            } catch (Exception e) {
            }

            List<String> skillLevels = new ArrayList<String>();

            // Levels are listed in 0.5 steps from min up to max: min 3 and max 4.5 give "3.0",
            // "3.5", "4.0", "4.5". Both bounds were floored to a 0.5 step first. With both values
            // unparsed the list holds "0.0" only, and it is still applied as a constraint.
            for (double i = 0; i <= skillLevelMax - skillLevelMin; i = i + .5) {
                skillLevels.add("" + (skillLevelMin + i));
            }
            // interest is matched by exact string equality, so stored skill levels must be written
            // in the same form, e.g. "3.0" and not "3", to be found.
            userQuery.whereContainedIn("interest", skillLevels);

            try {
                String ageMinString = filter.get(ServerUtilities.PARAM_FILTER_AGE_MIN);
                ageMin = Integer.parseInt(ageMinString);
            } catch (Exception e) {
            }
            try {
                String ageMaxString = filter.get(ServerUtilities.PARAM_FILTER_AGE_MAX);
                ageMax = Integer.parseInt(ageMaxString);
            } catch (Exception e) {
            }

            // Age bounds are strict here, so min 20 and max 30 match ages 21 to 29; the broadcast
            // search uses inclusive bounds instead. A bound of 0 adds no constraint.
            if(ageMin != 0){
                userQuery.whereGreaterThan("age", ageMin);
            }
            if(ageMax != 0){
                userQuery.whereLessThan("age", ageMax);
            }

            // The gender value is a GUI position, mapped to a label through filterData.
            String genderPos = filter.get(PARAM_FILTER_GENDER);

            String selectedGenderText = "";
            if (Utils.isNotEmpty(genderPos)){
                selectedGenderText = filterData.getPos2GenderForGUI().get(Integer.valueOf(genderPos));
                if (!Utils.equalsNullSafe(filterNone, selectedGenderText)) {
                    // Labels are compared ignoring case: the masculine label selects gender 0 and
                    // any other label except the none label selects 1.
                    userQuery.whereEqualTo("gender", Utils.equalsNullSafe(filterMascText.toLowerCase(), selectedGenderText.toLowerCase()) ? 0 : 1);
                }
            }
            // The summary string is built only for non-service types and passed to
            // act.tagLocalytics.
            act.tagLocalytics("Distance: " + selectedDistance + " Skill: " + skillLevelMax + "Gender: " + selectedGenderText);
        }

        if (!userType.equals("")){
            act.tagLocalytics("userType: " + userType );
        }
        
        // A club id restricts the result to users whose officialClub pointer matches that club.
        String clubObjectId = filter.get(PARAM_FILTER_CLUB);
        if (Utils.isNotEmpty(clubObjectId)) {
            //get matching users and do a matchesQuery
            ParseQuery<ParseUser> clubQuery = ParseUser.getQuery();
            clubQuery.whereEqualTo("objectId", clubObjectId);
            String myClubId = null;
            try {
                // A user without an officialClub makes getParseObject return null and the call
                // throw; the catch leaves myClubId null, so every requested club counts as a
                // foreign club.
                myClubId = user.getParseObject("officialClub").getObjectId();
            } catch (Exception e){}
            // For any club other than the user's own, clubs with lockType 1 are excluded, so
            // members of such a club are visible only to users of that same club.
            if (!clubObjectId.equals(myClubId)) {
                clubQuery.whereNotEqualTo("lockType", 1);
            }
            userQuery.whereMatchesQuery("officialClub", clubQuery);
        }

        List<TBParseAverageRating> ratingList = new ArrayList<TBParseAverageRating>();
        List<TBParseAverageRating> followerRatingList = new ArrayList<TBParseAverageRating>();
        
        // Loads the AverageRating rows of the matched users with the user pointer included, so
        // getParseUser and getUpdatedAt work below without more fetches; a failure leaves the list
        // empty.
        ParseQuery<TBParseAverageRating> averageRatingQuery = new ParseQuery<TBParseAverageRating>("AverageRating");
        averageRatingQuery.whereMatchesQuery("user", userQuery);
        averageRatingQuery.include("user");
        try {
            ratingList = averageRatingQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        
        
        

        // The second search ignores distance, type, skill, age, gender and club: it ORs stars
        // (userType 5), users the current user follows and users whose following array contains
        // the current user's id.
        ParseQuery<ParseUser> starQuery = ParseUser.getQuery();
        starQuery.whereEqualTo("userType", 5);
        
        // This reads ParseUser.getCurrentUser(), not the user parameter, so the follow relations
        // are always those of the logged-in user.
        ArrayList<String> following = (ArrayList<String>) ParseUser.getCurrentUser().get("following");
        ParseQuery<ParseUser> followingQuery = ParseUser.getQuery();
        ParseQuery<ParseUser> followersQuery = ParseUser.getQuery();
        followersQuery.whereEqualTo("following", ParseUser.getCurrentUser().getObjectId());
        // following nobody matches nobody
        followingQuery.whereContainedIn("objectId", following != null ? following : new ArrayList<String>());
        List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
        queries.add(starQuery);
        queries.add(followingQuery);
        queries.add(followersQuery);
        
        // ParseQuery.or returns users matching any of the three sub-queries; the AverageRating
        // query then keeps rows whose user is in that set, up to 1000.
        ParseQuery<ParseUser> mainQuery = ParseQuery.or(queries);
        ParseQuery<TBParseAverageRating> mainAverageRatingQuery = new ParseQuery<TBParseAverageRating>("AverageRating");
        mainAverageRatingQuery.whereMatchesQuery("user", mainQuery);
        mainAverageRatingQuery.include("user");
        mainAverageRatingQuery.setLimit(1000);

        try{
            followerRatingList = mainAverageRatingQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        
        
        // randomly drop users that have not been updated for several months
        for(int i = 0; i < ratingList.size(); i++){
            ParseUser parseUser = ratingList.get(i).getParseUser("user");
            Date updatedDate = parseUser.getUpdatedAt();
            // Age is measured in units of the oneMonth value, e.g. 3,500,000,000 ms since the last
            // update divided by 700,000,000 gives 5, and such a row is dropped when
            // Math.random()*10 is below 5, about half the time.
            long timeDifference = TennisBuddyApplication_.getCurrentSyncTimeMillis() - updatedDate.getTime();
            long oneMonth = 700000000;
            int timeDifferenceMonths = (int) (timeDifference/oneMonth);
            // Rows are dropped only for users more than 3 units old and only while more than 6
            // rows remain; the size is checked again on each pass, so removals stop once the list
            // is down to 6.
            if(  Math.random()*10  < timeDifferenceMonths   && timeDifferenceMonths > 3 && ratingList.size() > 6 ){
                ratingList.remove(i);
                // Stepping i back keeps the loop from skipping the element that shifted into the
                // removed slot.
                i--;
            }
        }

        // Follower-search rows are appended after the nearby rows, in the order the query returned
        // them.
        for(int i = 0; i < followerRatingList.size(); i++){
            ParseUser parseUser = followerRatingList.get(i).getParseUser("user");
            // Stars keep userType 5; every other user from this search is given 6 when its
            // following field is null and 7 otherwise. These puts change only the fetched objects,
            // and this method does not save them.
            if (parseUser.getInt("userType") != 5) {
                List followingList = (List) parseUser.get("following");
                if (parseUser.get("following") == null) {
                    parseUser.put("userType", 6);
                }
                else {
                    parseUser.put("userType", 7);
                }
            }
            followerRatingList.get(i).put("user", parseUser);
            ratingList.add(followerRatingList.get(i));
        }
        

        Log.d(TAG, "nearbyBuddies: userid=" + user.getObjectId() + " found buddies #=" + ratingList.size());
        
        // lastOpened is set on the current user without a save in this method, so it stays local
        // until something saves that user.
        ParseUser.getCurrentUser().put("lastOpened", new Date(TennisBuddyApplication_.getCurrentSyncTimeMillis()));
        
        return ratingList;
    }

    /**
     * Returns the AverageRating rows, with users included, of up to 1000 users whose userType is
     * 10; act and context are not read.
     */
    public static List<TBParseAverageRating> findTennisStars(MainActivity act, Context context) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("userType", 10);
        // On a ParseException this stays Collections.emptyList(), which is immutable, so a caller
        // adding to the result would get UnsupportedOperationException.
        List<TBParseAverageRating> ratingList = Collections.emptyList();
        ParseQuery<TBParseAverageRating> averageRatingQuery = new ParseQuery<TBParseAverageRating>("AverageRating");
        averageRatingQuery.setLimit(1000);
        averageRatingQuery.whereMatchesQuery("user", userQuery);
        averageRatingQuery.include("user");
        try {
            ratingList = averageRatingQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ratingList;
    }

    /**
     * Posts the position and search distance with the credentials to a fixed endpoint and returns
     * the raw reply, or an empty string after logging a failure.
     */
    public static String nearbyWingmenOld(Context context, String token, String expiry, String userid, double lat, double lng, int distance) {
        Log.d(TAG, "nearbyWingmen: userid=" + userid);
        String response = "";
        String serverUrl = "https://main-server.example/mobile/nearby_wingmen";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("expiry", expiry);
        params.put("userid", userid);
        params.put("lat", String.valueOf(lat));
        params.put("lng", String.valueOf(lng));
        params.put("distance", String.valueOf(distance));
        try {
            response = executeHttpPost(serverUrl, params);
        } catch (IOException e) {
            Log.d(TAG, "nearbyWingmen: userid=" + userid + ". Failed to send wingman request: " + e.getMessage());
        }
        return response;
    }

    /**
     * Widens a search circle around currentLocation until enough users are hit, applies the filter
     * map, then stores one broadcast message through createMessage and sends a push to the same
     * user set through sendPushNotification. Returns the recipient count from createMessage, and
     * also records lastBroadcast on the sender.
     */
    public static int sendBuddyBroadcastRequestAndStoreOnCloud(ParseUser user, String message, ParseGeoPoint currentLocation, MainActivity act, Context context, Map<String,String> filter, FilterData filterData, String locale) {
        Log.d(TAG, "sendBuddyBroadcastRequest: message=" + message);
        // Premium users get a multiplier of 2, which doubles the radius step, the query limit, the
        // target count of 99 and the maximum radius of 30 miles.
        int radiusMultiplier = 1;
        if (user.getInt("premium") > 0) {
            radiusMultiplier = 2;
        }
        int hittingUserCount = 0;
        // Starting at -4 makes the first radius 1 mile with multiplier 1 (then 6, 11, 16, 21, 26,
        // 31) or 6 miles with multiplier 2 (then 16, 26, 36, 46, 56, 66). The loop stops once the
        // count reaches the target or the radius reaches the maximum, so the last pass can go up
        // to 31 or 66 miles.
        double radius = -4.0;
        String targetedBroadcastString;
        ParseQuery<ParseUser> userQuery;

        // widen the radius until enough users are hit or the maximum radius is reached
        do {
            targetedBroadcastString = "Targeted Broadcast to ";
            radius = radius + (radiusMultiplier * 5.0);
            // A fresh query is built on every pass so constraints do not pile up; the query from
            // the last pass is the one used after the loop.
            userQuery = ParseUser.getQuery();
            userQuery.whereWithinMiles("geoPoint", currentLocation, radius);
            
            List<String> blockedUsers = new ArrayList<String>();
            blockedUsers.add(user.getObjectId());
            userQuery.whereNotContainedIn("blockedUsers", blockedUsers);

            // The sender and users with userType 1 are never recipients.
            userQuery.whereNotEqualTo("objectId", user.getObjectId());
            userQuery.whereNotEqualTo("userType", 1);
            userQuery.setLimit(radiusMultiplier * 450);

            String filterMascText = context.getResources().getString(R.string.filter_gender_masculin);
            String filterNone = context.getResources().getString(R.string.filter_none);

            long timestamp = 1372350531;
            timestamp *= 1000;
            Date date = new Date();
            date.setTime(timestamp);

            //Filters
            String max = String.valueOf(Double.parseDouble(filter.get(PARAM_FILTER_SKILL_LEVEL_MAX)) - Double.parseDouble(filter.get(PARAM_FILTER_SKILL_LEVEL_MAX)) % 0.5);
            // Both skill bounds are floored to a 0.5 step as in nearbyBuddies, but here there is
            // no catch: a missing value makes Double.parseDouble throw NullPointerException and a
            // non-numeric one NumberFormatException, which leave the method.
            String min = String.valueOf(Double.parseDouble(filter.get(PARAM_FILTER_SKILL_LEVEL_MIN)) - Double.parseDouble(filter.get(PARAM_FILTER_SKILL_LEVEL_MIN)) % 0.5);

            // String.valueOf of a double is never empty, so this check always passes and both
            // skill bounds are applied as string range constraints on interest.
            if (Utils.isNotEmpty(min) && Utils.isNotEmpty(max)) {
                try {
                    userQuery.whereLessThanOrEqualTo("interest", max);
                    userQuery.whereGreaterThanOrEqualTo("interest", min);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String minAge = filter.get(ServerUtilities.PARAM_FILTER_AGE_MIN);
            String maxAge = filter.get(ServerUtilities.PARAM_FILTER_AGE_MAX);

            // Age bounds are inclusive and need both values; if the maximum parses and the minimum
            // does not, only the upper bound is kept, because the exception comes after the first
            // constraint is added.
            if (Utils.isNotEmpty(minAge) && Utils.isNotEmpty(maxAge)){
                try {
                    userQuery.whereLessThanOrEqualTo("age", Integer.parseInt(maxAge));
                    userQuery.whereGreaterThanOrEqualTo("age", Integer.parseInt(minAge));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            String pos = filter.get(ServerUtilities.PARAM_FILTER_GENDER);

            if (Utils.isNotEmpty(pos)){
                String selectedGenderText = filterData.getPos2GenderForGUI().get(Integer.valueOf(pos));
                if (!Utils.equalsNullSafe(filterNone, selectedGenderText)) {
                    // Unlike nearbyBuddies, the masculine label is matched with exact,
                    // case-sensitive comparison here; the none label adds no constraint.
                    userQuery.whereEqualTo("gender", Utils.equalsNullSafe(filterMascText, selectedGenderText) ? 0 : 1);
                }
            }


            String clubObjectId = filter.get(ServerUtilities.PARAM_FILTER_CLUB);


            if (Utils.isNotEmpty(clubObjectId)) {
                //get matching users and do a matchesQuery
            	ParseQuery<ParseUser> clubQuery = ParseUser.getQuery();
            	

            	// "Followers" is a marker value, not a club id, and it is handled after the loop.
            	// For a real club id, the name of the targeted club is added to the broadcast
            	// prefix.
            	if (!clubObjectId.equals("Followers")) {
            		clubQuery.whereEqualTo("objectId", clubObjectId);
                	try {
						// The club name is looked up from filterData's id-to-name map and appended
						// after "within ", e.g. "Targeted Broadcast to within " followed by that
						// name.
						String targetClubName = filterData.getObjectId2clubNameForGUI().get(clubObjectId);
						targetedBroadcastString += "within " + targetClubName;
					} catch (Exception e) {
					}
                    userQuery.whereMatchesQuery("officialClub", clubQuery);
            	}
            }
            
            try {
                // count() is a blocking server count; if it throws, hittingUserCount keeps the
                // previous pass's value, 0 on the first pass, so the loop keeps widening.
                hittingUserCount = userQuery.count();
                Log.d(TAG, "sendBuddyBroadcastRequest: current radius=, " + radius + ", hitting hittingUserCount #=" + hittingUserCount);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        } while (hittingUserCount < radiusMultiplier * 99 && radius < 30.0 * radiusMultiplier);

        // After the loop, "Followers" limits recipients to ids in the sender's followers field,
        // while any other club re-applies the within-miles constraint with the final radius; with
        // no club key nothing changes.
        String clubid = filter.get("club");
        if (clubid != null){
            if (clubid.equals("Followers")){
                List<ParseUser> array  = (List<ParseUser>) user.get("followers");
                userQuery.whereContainedIn("objectId", array);
            } else {
                userQuery.whereWithinMiles("geoPoint", currentLocation, radius);
            }
        }

        // An unchanged prefix means no club name was added, so the plain message is stored;
        // otherwise it is stored as prefix plus ": " plus message, e.g. "Targeted Broadcast to
        // within X: hi". The count returned by createMessage replaces the count from the loop.
        if (targetedBroadcastString.equals("Targeted Broadcast to ")) {
            hittingUserCount = ServerUtilities.createMessage(context, user, message, null, 2, userQuery);
        }
        else {
            if(targetedBroadcastString.endsWith(", ")) {
                targetedBroadcastString = targetedBroadcastString.substring(0, targetedBroadcastString.length() - 2);
            }
            hittingUserCount = ServerUtilities.createMessage(context, user, targetedBroadcastString + ": " + message, null, 2, userQuery);
        }

        
        Date broadcastDate = new Date();
        // lastBroadcast is set to the device's current time and saved in the background.
        user.put("lastBroadcast", broadcastDate);
        user.saveInBackground();

        String truncatedMessage;
        if (targetedBroadcastString.equals("Targeted Broadcast to ")) {
            truncatedMessage = message;
        }
        else {
            truncatedMessage = targetedBroadcastString + ": " + message;
        }

        // Only messages longer than 112 characters are cut, to their first 110 characters; a
        // 120-character message gives a 110-character push text.
        if(message.length() > 112){
            truncatedMessage = message.substring(0, 110);
        }
        // The push reaches installations of the users matched by the same query, including the
        // blocked-user constraint createMessage added to it.
        sendPushNotification(context, user, truncatedMessage, userQuery);
        return hittingUserCount;
    }

    /**
     * Pages through every user within 3000 miles, except the sender and userType 1, updated after
     * the fixed cutoff, 1000 per page, and sends an Android and an iOS push for each page; see the
     * return rule below.
     */
    public static int sendChannelBroadcastRequestAndStoreOnCloud(ParseUser sender, String message, ParseGeoPoint currentLocation) {
        Log.d(TAG, "sendBuddyBroadcastRequest: message=" + message);
        double radius = 5.0;
        int hittingUserCount = 0;
        int counter = 0;
        // page through all matching users, 1000 per round
        do {
            // counter is the page number; skip * 1000 is the offset, e.g. the third round starts
            // at the 2000th user.
            int skip = counter;
            ParseQuery<ParseUser> userUserQuery = ParseUser.getQuery();
            userUserQuery.whereNotEqualTo("objectId", sender.getObjectId());
            userUserQuery.whereWithinMiles("geoPoint", currentLocation, 3000.0);
            userUserQuery.whereNotEqualTo("userType", 1);
            userUserQuery.setLimit(1000);
            userUserQuery.setSkip(skip * 1000);

            long timestamp = 1372350531;
            timestamp *= 1000;
            Date date = new Date();
            date.setTime(timestamp);
            userUserQuery.whereGreaterThan("updatedAt", date);
            try {
                // find() downloads the whole page only to count it; the same query, with its limit
                // and skip, is then the inner query of both pushes.
                hittingUserCount = userUserQuery.find().size();
                Log.e(TAG, "sendBuddyBroadcastRequest: current radius=, " + radius + ", hitting hittingUserCount #=" + hittingUserCount);
            } catch (ParseException e1) {
                e1.printStackTrace();
                hittingUserCount = 0;
            }
            
            ParseQuery<ParseInstallation> pushInstallationQuery = ParseInstallation.getQuery();
            pushInstallationQuery.whereMatchesQuery("user", userUserQuery);
            pushInstallationQuery.whereEqualTo("deviceType", "android");
            String truncatedMessage = message;
            if (message.length() > 112) {
                truncatedMessage = message.substring(0, 110);
            }
            // The Android payload carries the text, sender id and name, sync time, action,
            // pushType 2 and an empty sound; JSONException from put is only printed.
            JSONObject data = new JSONObject();
            try {
                data.put("content", truncatedMessage);
                data.put("sender_objectId", sender.getObjectId());
                data.put("name", sender.getString("name"));
                data.put("timestamp", TennisBuddyApplication_.getCurrentSyncTimeMillis());
                data.put("action", "com.fenretec.mobile.action.MESSAGE");
                data.put("pushType", 2);
                data.put("sound", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ParsePush androidPush = new ParsePush();
            androidPush.setQuery(pushInstallationQuery);
            androidPush.setData(data);
            androidPush.sendInBackground();


            // The iOS push reuses the same JSONObject after the Android push was set up: it adds
            // an alert of "name: text", replaces sender_objectId with userId and adds badge
            // "Increment".
            pushInstallationQuery = ParseInstallation.getQuery();
            pushInstallationQuery.whereMatchesQuery("user",userUserQuery);
            pushInstallationQuery.whereEqualTo("deviceType", "ios");
            try {
                String localMessage = sender.getString("name") + ": " + truncatedMessage;
                data.put("alert", localMessage);
                data.remove("sender_objectId");
                data.put("userId", sender.getObjectId());
                data.put("badge", "Increment");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ParsePush iosPush = new ParsePush();
            iosPush.setQuery(pushInstallationQuery);
            iosPush.setData(data);
            iosPush.sendInBackground();
            
            // Advancing the page counter before the size check makes the next round skip the users
            // already handled.
            counter += 1;

            // Only a page of exactly 1000 users leads to another round, so the return value is the
            // size of the last page, not the total. For example, 2,300 users give pages of 1000,
            // 1000 and 300, and the method returns 300. After a ParseException the count is 0, so
            // the rounds end.
            if (hittingUserCount != 1000) {
                return hittingUserCount;
            }

        } while(true);

    }

    /**
     * Sends one Android and one iOS push to installations whose user matches userQuery; with a
     * null query there is no user constraint and no limit, so every installation of each device
     * type is targeted. Both sends are fire-and-forget, and the fixed resource text is returned
     * whatever the outcome.
     */
    public static String sendPushNotification(Context context, ParseUser sender, String message, ParseQuery<ParseUser> userQuery) {
    	// The truncated text is used only in the iOS alert; the Android payload below carries the
    	// full message.
    	String truncatedMessage = message;
        if(message.length() > 112){
            truncatedMessage = message.substring(0, 110);
        }
        //Send as Android Push
        JSONObject data = new JSONObject();
        try {
            // Both payloads use pushType 1, also when the caller is a broadcast.
            data.put("content", message);
            data.put("name", sender.getString("name"));
            data.put("sender_objectId", sender.getObjectId());
            data.put("timestamp", TennisBuddyApplication_.getCurrentSyncTimeMillis());
            data.put("action", "com.fenretec.mobile.action.MESSAGE");
            data.put("pushType", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ParseQuery<ParseInstallation> pushInstallationQuery = ParseInstallation.getQuery();
        // The 1000 limit is set only together with a user constraint.
        if (userQuery != null) {
            pushInstallationQuery.whereMatchesQuery("user", userQuery);
            pushInstallationQuery.setLimit(1000);
        }
        pushInstallationQuery.whereEqualTo("deviceType", "android");
        ParsePush androidPush = new ParsePush();
        androidPush.setQuery(pushInstallationQuery);
        androidPush.setData(data);
        // The callback does nothing, so a failed send is neither logged nor reported.
        androidPush.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {
            }
        });

        //Send as iOS push
        JSONObject iosData = new JSONObject();
        try {
            // The iOS alert is "name: text", e.g. sender "Ann" and text "hi" give "Ann: hi", with
            // badge "Increment" and the default sound.
            String localMessage = sender.getString("name") + ": " + truncatedMessage;
            iosData.put("alert", localMessage);
            iosData.put("userId", sender.getObjectId());
            iosData.put("badge", "Increment");
            iosData.put("sound", "default");
            iosData.put("pushType", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pushInstallationQuery = ParseInstallation.getQuery();
        if (userQuery != null) {
            pushInstallationQuery.whereMatchesQuery("user", userQuery);
            pushInstallationQuery.setLimit(1000);
        }
        pushInstallationQuery.whereEqualTo("deviceType", "ios");
        ParsePush iosPush = new ParsePush();
        iosPush.setQuery(pushInstallationQuery);
        iosPush.setData(iosData);
        iosPush.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {
            }
        });
        return context.getString(R.string.conversation_messge_sent);
    }

    /**
     * Both users must be non-null, since the log call reads their object ids before anything else;
     * the save and the average recomputation block the calling thread.
     */
    public static boolean storeRating(Context context, ParseUser receiver, ParseUser sender, int rating, String comment) {
        Log.d(TAG, "send rating request with userIdToRate: " + receiver.getObjectId() + ", userIdGiveRating=" + sender.getObjectId() + ", rating=" + rating + ", comment=" + comment);
        TBParseUserRating userRating = TBParseUserRating.getNewInstance();
        userRating.put("comment", comment);
        userRating.put("rating", rating);
        // The timestamp field is written from the sync clock, while getAllRatings reads the
        // server's createdAt time instead.
        userRating.put("timestamp", TennisBuddyApplication_.getCurrentSyncTimeMillis());
        userRating.put("receiver", receiver);
        userRating.put("sender", sender);
        try {
            // Returns false if saving the rating or recomputing the average throws. The rating is
            // saved first, so the new average includes it.
            userRating.save();
            updateAverageRating(receiver);
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "storeRating: ERROR=" + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the average into the user's AverageRating row, creating one when none is found;
     * save() is blocking and its ParseException goes to the caller.
     */
    public static void storeTBParseAverageRating(ParseUser user, double averageRatingValue) throws ParseException {
        ParseQuery<TBParseAverageRating> query = new ParseQuery<TBParseAverageRating>("AverageRating");
        query.whereEqualTo("user", user);
        TBParseAverageRating averageRating = null;
        // getFirst throws a ParseException when nothing matches, and every such exception is
        // treated as "no row", so a failed lookup also leads to a new object.
        try {
            averageRating = query.getFirst();
        } catch (ParseException e) {
            Log.e(TAG, "getRating: ERROR=" + e.getMessage());
        }
        // A new object gets the user pointer; an existing one keeps its own, and only its
        // averageRating changes.
        if (averageRating == null) {
            Log.d(TAG, "storeTBParseAverageRating: creating new average rating object.");
            averageRating = TBParseAverageRating.getNewInstance();
            averageRating.put("user", user);
        }
        else {
            Log.d(TAG, "storeTBParseAverageRating: using existing average rating object.");
        }
        averageRating.put("averageRating", averageRatingValue);
        averageRating.save();
    }

    /**
     * Sends one parameter holding non-ASCII letters and a trailing space through executeHttpGet
     * and logs the reply; a failure propagates as IOException.
     */
    public static void testGet() throws IOException {
        String endpoint = "https://dev-server.example/mobile/get_test_get";
        Map<String, String> params = new HashMap<String, String>();
        params.put("test", "testUmlaute: äüö ");
        String result = executeHttpGet(endpoint, params);
        Log.i(TAG, "testGet: result=" + result);
    }

    /**
     * Same parameter as testGet, sent as a POST body through executeHttpPost; the reply is logged
     * and failures propagate.
     */
    public static void testPost() throws IOException {
        String endpoint = "https://dev-server.example/mobile/get_test_post";
        Map<String, String> params = new HashMap<String, String>();
        params.put("test", "testUmlaute: äüö ");
        String result = executeHttpPost(endpoint, params);
        Log.i(TAG, "testPost: result=" + result);
    }

    /**
     * Recomputes and stores a user's average: it loads all ratings, passes them with the user to
     * RatingEngine.getRating, stores the value and returns it. Used by storeRating after a save
     * and by getAverageRating when the stored row is missing or duplicated.
     */
    public static double updateAverageRating(ParseUser user) throws ParseException {
        Log.d(TAG, "updateAverageRating: user=" + Utils.toStringNullSafe(user));
        // getAllRatings swallows its own errors and can return a partial or empty list, so the
        // average is computed from whatever it managed to load.
        List<RatingNew> ratings = getAllRatings(user.getObjectId());
        double averageRating = RatingEngine.getRating(user, ratings);
        Log.d(TAG, "updateAverageRating: new average rating=" + averageRating);
        // Storing is the only step here that throws ParseException, which reaches the caller after
        // the value has been computed.
        storeTBParseAverageRating(user, averageRating);
        Log.d(TAG, "updateAverageRating: user=" + Utils.toStringNullSafe(user) + ", averageRating=" + averageRating);
        return averageRating;
    }
}
