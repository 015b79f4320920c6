package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication_;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Unknown JSON properties are skipped, so new server fields do not break deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable
{
	/**
	 * Keep unchanged while the field layout stays compatible; a different value makes previously
	 * serialized profiles fail to deserialize.
	 */
	private static final long serialVersionUID	= 1L;

	// rest service parameters
	public static final String	ATTRIBUTE_STATUS	= "status";
	/**
	 * The PARAM_ values are the JSON keys used by the field annotations below; changing one
	 * changes the wire format.
	 */
	public static final String	PARAM_AGE		= "age";
	public static final String	PARAM_LOCATION	= "location";
	public static final String	PARAM_MOTTO		= "motto";
	public static final String	PARAM_NAME		= "name";
	public static final String	PARAM_PREFERRED	= "preferred";
	public static final String	PARAM_INTEREST	= "interest";
	public static final String	PARAM_TOKEN		= "token";
	public static final String	PARAM_CHARGE	= "charge";
	public static final String	PARAM_EXPIRY	= "expiry";
	public static final String	PARAM_ID		= "id";
	public static final String	PARAM_ACCOUNT	= "account";
	public static final String	PARAM_LAST		= "last";
	public static final String	PARAM_LAT		= "lat";
	public static final String	PARAM_LNG		= "lng";
	public static final String	PARAM_PHOTO		= "photo";
	public static final String	PARAM_USERID	= "userid";
	public static final String	PARAM_HOMELAT	= "homelat";
	public static final String	PARAM_HOMELNG	= "homelng";
	public static final String	PARAM_AVERAGE_RATING	= "averageRating";
	public static final String	PARAM_GENDER	= "gender";
	public static final String	PARAM_RATINGS	= "ratings";

	// member vars
	@JsonProperty(PARAM_ID)
	public Long					id;
	/**
	 * String fields with an initializer stay empty rather than null when the JSON omits them; an
	 * explicit JSON null still sets null.
	 */
	@JsonProperty(PARAM_ACCOUNT)
	private String				account			= "";
	@JsonProperty(PARAM_USERID)
	private String				userid			= "";
	@JsonProperty(PARAM_NAME)
	private String				name			= "";
	@JsonProperty(PARAM_AGE)
	private String				age				= "";
	@JsonProperty(PARAM_LOCATION)
	private String				location		= "";
	@JsonProperty(PARAM_MOTTO)
	private String				motto			= "";
	@JsonProperty(PARAM_PREFERRED)
	private String				preferred		= "";
	@JsonProperty(PARAM_INTEREST)
	private String				interest		= "";
	@JsonProperty(PARAM_TOKEN)
	private String				token			= "";
	/**
	 * charge, expiry, last, lat, lng, homelat, homelng and averageRating have no initializer and
	 * stay null when absent.
	 */
	@JsonProperty(PARAM_CHARGE)
	private String				charge;
	@JsonProperty(PARAM_EXPIRY)
	private String				expiry;
	@JsonProperty(PARAM_LAST)
	private Long				last;			// last update time in ms
	@JsonProperty(PARAM_LAT)
	private String				lat;			// last location lat
	@JsonProperty(PARAM_LNG)
	private String				lng;			// last location lng
	@JsonProperty(PARAM_PHOTO)
	private String				photo			= "";
	@JsonProperty(PARAM_HOMELAT)
	private String				homelat;
	@JsonProperty(PARAM_HOMELNG)
	private String				homelng;
	@JsonProperty(PARAM_AVERAGE_RATING)
	private Double				averageRating;
	/**
	 * Primitive, so an absent value leaves 0.
	 */
	@JsonProperty(PARAM_GENDER)
	public int					gender			= 0;
	/**
	 * The default list is immutable: adding to the list from getRatings throws
	 * UnsupportedOperationException until setRatings or JSON replaces it.
	 */
	@JsonProperty(PARAM_RATINGS)
	private List<Rating>		ratings			= Collections.emptyList();

	/**
	 * default constructor
	 */
	public Profile()
	{
	}

	/**
	 * login params constructor
	 */
	public Profile(String account, String token)
	{
		// All other fields keep their defaults, so last stays null.
		this.account = account;
		this.token = token;
	}

	/**
	 * all params constructor; the last update time is set to the current sync time
	 */
	public Profile(String account, String userid, String name, String age,
			String location, String motto, String preferred, String interest,
			String token, String expiry, String lat, String charge,
			String lng, String homelat, String homelng)
	{
		// Every parameter is a String, so swapped arguments still compile; lat comes between
		// expiry and charge, not next to lng.
		this.account = account;
		this.userid = userid;
		this.name = name;
		this.age = age;
		this.location = location;
		this.motto = motto;
		this.preferred = preferred;
		this.interest = interest;
		this.token = token;
		this.charge = charge;
		this.expiry = expiry;
		// Of the constructors only this one sets last; the other two leave it null.
		this.last = TennisBuddyApplication_.getCurrentSyncTimeMillis();
		this.lat = lat;
		this.lng = lng;
		this.homelat = homelat;
		this.homelng = homelng;
	}

	/**
	 * @return the age
	 */
	public String getAge()
	{
		return age;
	}

	/**
	 * @return rating average; or -1 if no rating exists
	 */
	public Double getAverageRating()
	{
		// Derived from ratings on every call; the averageRating field is not read. Example:
		// ratings 4, 5 and 3 give 12 / 3 = 4.0.
		final Double averageRating = -1D;
		if (CommonUtilities.isNotEmpty(ratings))
		{
			double averageRatingTemp = 0D;
			for (Rating r : ratings)
			{
				// Each Rating must carry a rating; a null Integer throws NullPointerException on
				// unboxing.
				averageRatingTemp += r.getRating();
			}
			// Double division keeps fractions: ratings 4 and 5 give 4.5.
			return averageRatingTemp / ratings.size();
		}
		return averageRating;
	}

	/**
	 * @return the account
	 */
	public String getAccount()
	{
		return account;
	}

	public String getCharge()
	{
		return charge;
	}

	/**
	 * @return the expiry
	 */
	public String getExpiry()
	{
		return expiry;
	}

	/**
     * @return gender
     */
    public int getGender()
    {
        return gender;
    }

	/**
	 * @return the homelat
	 */
	public String getHomelat()
	{
		return homelat;
	}

	/**
	 * @return the homelng
	 */
	public String getHomelng()
	{
		return homelng;
	}

	/**
	 * @return the id
	 */
	public Long getId()
	{
		return id;
	}

	/**
	 * @return the interest as comma separated list
	 */
	public String getInterest()
	{
		return interest;
	}

	/**
	 * @return the last update time in ms
	 */
	public Long getLast()
	{
		return last;
	}

	/**
	 * @return the latitude
	 */
	public String getLat()
	{
		return lat;
	}

	/**
	 * @return the longitude
	 */
	public String getLng()
	{
		return lng;
	}

	/**
	 * @return the location
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * @return the motto
	 */
	public String getMotto()
	{
		return motto;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the photo
	 */
	public String getPhoto()
	{
		return photo;
	}

	/**
	 * @return the preferred a comma separated list
	 */
	public String getPreferred()
	{
		return preferred;
	}

	/**
     * @return ratings
     */
    public List<Rating> getRatings()
    {
        // Returns the stored list itself, not a copy.
        return ratings;
    }

	/**
	 * @return the token
	 */
	public String getToken()
	{
		return token;
	}

	/**
	 * @return the userid
	 */
	public String getUserid()
	{
		return userid;
	}

	/**
	 * @param age
	 *            the age to set
	 */
	public void setAge(String age)
	{
		this.age = age;
	}

	/**
     * @param averageRating
     *            set the average rating
     */
    public void setAverageRating(Double averageRating)
    {
        this.averageRating = averageRating;
    }

	/**
	 * @param account
	 *            the account to set
	 */
	public void setAccount(String account)
	{
		this.account = account;
	}

	/**
	 * @param charge
	 *            the charge to set
	 */
	public void setCharge(String charge)
	{
		this.charge = charge;
	}

	/**
	 * @param expiry
	 *            the expiry to set
	 */
	public void setExpiry(String expiry)
	{
		this.expiry = expiry;
	}

	/**
     * @param pGender
     *            the gender to set
     */
    public void setGender(int pGender)
    {
        this.gender = pGender;
    }

	/**
	 * @param homelat
	 *            the homelat to set
	 */
	public void setHomelat(String homelat)
	{
		this.homelat = homelat;
	}

	/**
	 * @param homelng
	 *            the homelng to set
	 */
	public void setHomelng(String homelng)
	{
		this.homelng = homelng;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * @param interest
	 *            comma separated interests to set
	 */
	public void setInterest(String interest)
	{
		this.interest = interest;
	}

	/**
	 * @param last
	 *            the last update time to set in ms
	 */
	public void setLast(Long last)
	{
		this.last = last;
	}

	/**
	 * @param lat
	 *            the latitude to set
	 */
	public void setLat(String lat)
	{
		this.lat = lat;
	}

	/**
	 * @param lng
	 *            the longitude to set
	 */
	public void setLng(String lng)
	{
		this.lng = lng;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * @param motto
	 *            the motto to set
	 */
	public void setMotto(String motto)
	{
		this.motto = motto;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @param photo
	 *            the photo to set
	 */
	public void setPhoto(String photo)
	{
		this.photo = photo;
	}

	/**
	 * @param preferred
	 *            set the preferred activities as comma separated string
	 */
	public void setPreferred(String preferred)
	{
		this.preferred = preferred;
	}

	/**
     * @param pRatings
     *            the ratings to set
     */
    public void setRatings(List<Rating> pRatings)
    {
        // Stored by reference; later changes to the caller's list show in getRatings and
        // getAverageRating.
        this.ratings = pRatings;
    }

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token)
	{
		this.token = token;
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid)
	{
		this.userid = userid;
	}

	@Override
	public String toString()
	{
		// Prints the raw averageRating field, which can differ from getAverageRating.
		return "Profile [id=" + id + ", account=" + account + ", userid="
				+ userid + ", name=" + name + ", age=" + age + ", location="
				+ location + ", motto=" + motto + ", preferred=" + preferred
				+ ", interest=" + interest + ", token=" + token + ", charge="
				+ charge + ",expiry=" + expiry + ", last=" + last + ", lat="
				+ lat + ", lng=" + lng + ", photo=" + photo + ", homelat="
				+ homelat + ", homelng=" + homelng + ", averageRating="
				+ averageRating + ", gender=" + gender + ", ratings="
                + ratings + "]";
	}
}
