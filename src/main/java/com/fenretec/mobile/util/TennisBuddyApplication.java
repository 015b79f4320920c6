/*
 * Application object that sets up shared services at launch and exposes them to the rest of the
 * app. onCreate starts Fabric crash reporting and the Facebook SDK, and starts an NTP clock sync.
 * It then asks the injected ParseManager to initialize with this object as the delegate. Finally
 * it builds the universal image loader with ParseObjectIdImageDownloader, so JSON image URIs
 * resolve to Parse files. The NTP offset lives in a static field that getCurrentSyncTimeMillis
 * adds to the system clock.
 */
package com.fenretec.mobile.util;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.parse.PushService;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.fenretec.mobile.util.location.LocationService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

@EApplication
public class TennisBuddyApplication extends MultiDexApplication implements ParseManager.ParseInitializeFinishedDelegate
{
    public  static final  String TAP_ON_MAP_LATITUDE = "TAP_ON_MAP_LATITUDE";
    public  static final  String TAP_ON_MAP_LONGTITUDE = "TAP_ON_MAP_LONGTITUDE";
    private static final String TAG = TennisBuddyApplication.class.getSimpleName();

	/**
	 * 50 MiB (50 × 1024 × 1024 bytes), passed to the image loader as its disc cache size.
	 */
	public static final int DEFAULT_DISC_CACHE_SIZE = 52428800;
	/**
	 * 15 MiB (15 × 1024 × 1024 bytes), the limit of the image loader's memory cache.
	 */
	public static final int DEFAULT_MEMORY_CACHE_SIZE = 15728640;
	public static final int DEFAULT_TREAD_POOL_SIZE = 20;
	/**
	 * Null until onCreate runs, so displayImage and getImageLoader depend on onCreate having
	 * finished.
	 */
	private ImageLoader imageLoader = null;

    public final static int STAR_SELECTED_RESOURCE_ID = R.drawable.star;
    public final static int STAR_HALF_SELECTED_RESOURCE_ID = R.drawable.star_half;
    public final static int STAR_UNSELECTED_GREY_RESOURCE_ID = R.drawable.star_grey;
    public final static int STAR_UNSELECTED_TRANSPARENT_RESOURCE_ID = android.R.color.transparent;

    @Bean
    protected
    LocationService locationService;
    
    @Bean
    protected ParseManager parseManager;
	
    @Bean
    protected AppMessageNotificationService appMessageNotificationService;

	@AfterInject
	protected void afterInject()
	{
		// disable logging
		locationService.setLogEnabled(false);
		locationService.init();
	}
	
    /**
     * Prefixes the id with FB, hashes its UTF-8 bytes with MD5 and writes the 16 bytes as 32
     * lowercase hex digits, high nibble first. The masks undo sign extension: byte 0xA3 is -93 as
     * an int, >>> 4 then & 0x0F gives a, and & 0x0F gives 3, so it becomes a3.
     */
    public String createUserId(String profile_id)
    {
    	String fbProfileId = "FB" + profile_id;
    	byte[] hash = null;
    	byte[] bytesOfProfileIdString = null;

    	try
		{
    		bytesOfProfileIdString = fbProfileId.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
    	
    	try {
    		MessageDigest md = MessageDigest.getInstance("MD5");
            hash = md.digest(bytesOfProfileIdString);
         } catch (NoSuchAlgorithmException e) {
        	 e.printStackTrace();
         }
    	
     StringBuilder hex = new StringBuilder();
     for (int i = 0; i < hash.length; i++) {
         hex.append(Integer.toHexString((hash[i] >>> 4) & 0x0F));
         hex.append(Integer.toHexString(hash[i] & 0x0F));
     }
     String userId  = hex.toString();
     Log.d(TAG, "createUserId:=" + userId);
     return userId;
    }

    public void displayImage(String imageUrlPostfix, ImageView profileImage)
    {
    	imageLoader.displayImage(imageUrlPostfix, profileImage);
    }

    public void checkImageCacheForStaticImage(String resourceName, int drawableResourceId, ImageView pictureView)
    {
    }

    @Override
	public void onCreate()
	{
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new Answers());
        Log.d(TAG, "onCreate");
        
        FacebookSdk.sdkInitialize(this);
		getSyncTimeDiff();
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showStubImage(R.drawable.icon_launcher_200)
			.bitmapConfig(Bitmap.Config.RGB_565)  // photos do not need an alpha channel
			.build();

		// Passes the application as the delegate, whose onParseInitializeFinished starts
		// PushService.
		parseManager.doInitialize(this);

        File cacheDir = StorageUtils.getCacheDirectory(this);
    	// Sets a 15 MiB memory cache that evicts by use frequency, 20 download threads, and the
    	// default display options built above.
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.memoryCache(new UsingFreqLimitedMemoryCache(DEFAULT_MEMORY_CACHE_SIZE))
			.threadPoolSize(DEFAULT_TREAD_POOL_SIZE)
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheSize(DEFAULT_DISC_CACHE_SIZE)
			.discCacheFileCount(500)
			.defaultDisplayImageOptions(defaultOptions)
			.imageDownloader(new ParseObjectIdImageDownloader(this)) // if we store abstract json
			// object
			.build();
    	
    	// ImageLoader is a process-wide singleton, so init must run before any displayImage call.
    	imageLoader = ImageLoader.getInstance();
    	imageLoader.init(config);
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);

	}
	
	/**
	 * Maps booking status codes to labels: 0 Undefined, 1 Issued, 2 Accepted, 3 Declined, 4
	 * Cancelled, 10 Rated; null or any other code, such as WMConst.JUST_BOOKED (12), gives an
	 * empty string.
	 */
	public String getBookingStatusText(Integer bookingStatus)
	{
		String action = "";
		if(bookingStatus == null)
		{
			return "";
		}
        switch (bookingStatus) {
        case 0:
        	action = "Undefined";
    		break;
        case 1:
        	action = "Issued";
    		break;
        case 2:
        	action = "Accepted";
    		break;
        case 3:
        	action = "Declined";
    		break;
        case 10:
        	action = "Rated";
    		break;
        case 4:
        	action = "Cancelled";
    		break;
        }
        return action;
	}

	@Override
	public void onParseInitializeFinished()
	{
        // Starts Parse's push service only after Parse has been initialized.
        startService(new Intent(this, PushService.class));
		Log.d(TAG, "onParseInitializeFinished:");
	}

    @Background
	protected void getSyncTimeDiff()
	{
		Resources r = this.getResources();
		// Looks up the platform's config_ntpServer string by name, which newer platforms lack; then
		// the app's own setting is used. A framework id also resolves through the app's own Resources.
		int defaultTimeServer = Resources.getSystem().getIdentifier("config_ntpServer", "string", "android");
        String timeServer = defaultTimeServer != 0 ? r.getString(defaultTimeServer) : r.getString(R.string.ntp_server);
        SntpClient client = new SntpClient();
        if (client.requestTime(timeServer, 4000))
        {
           // Treats getNtpTime() as the server time at the elapsedRealtime reading
           // getNtpTimeReference(), adds the time elapsed since then and subtracts the wall clock.
           // Example: server time 1,000,000 at reference 500, elapsedRealtime now 700 and wall
           // clock 1,000,050 give 1,000,000 + 700 − 500 − 1,000,050 = 150 ms.
           syncTimeDiff = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference() - System.currentTimeMillis();  
        }
        else
        {
        	// On failure syncTimeDiff keeps its earlier value, which is 0 if no sync has
        	// succeeded.
        	Log.e(TAG, "time sync server timeout");
        }
        Log.e(TAG, "syncTimeDiff = " + syncTimeDiff);
	}
    
    /**
     * Wall clock corrected by the NTP offset; it equals System.currentTimeMillis() until a sync
     * succeeds.
     */
    public static long getCurrentSyncTimeMillis()
    {
     return (System.currentTimeMillis() + syncTimeDiff);
    }
    
    public AppMessageNotificationService getAppMessageNotificationService()
	{
		return appMessageNotificationService;
	}

	protected static long syncTimeDiff = 0;

	public LocationService getLocationService()
	{
		return locationService;
	}

	public ImageLoader getImageLoader()
	{
		return imageLoader;
	}
}
