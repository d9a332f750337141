/*
 * Picks and prepares the screen background image for the current weather. getWeatherBackground
 * reads the stored settings, has parseWeatherIcon set the shared condition, season and moment
 * fields (moment through getDayMoment), then asks getWeatherBgResource for a drawable resource id
 * from the season, condition and moment tables. That image is optionally blurred, scaled to the
 * display width, scaled up again if it is still shorter than the display, and cropped from its
 * top-left corner to the screen size. The three fields persist between calls, so
 * getWeatherBgResource only sees fresh values when parseWeatherIcon has run just before it.
 */
package com.selvitra.thermostat.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.AppSettingsTable;
import com.vansuita.gaussianblur.GaussianBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Every getWeatherBackground call recomputes condition, moment and season before using them, so
 * one instance can be reused for repeated refreshes.
 */
public class WeatherManager {

	private static final String TAG = "WeatherManager";

	// Weather conditions, read from the first two characters of the weather icon
	// 01 - Clear sky
	// 02 - Few clouds
	// 03 - Scattered clouds
	// 04 - Broken clouds
	// 09 - Shower rain
	// 10 - Rain
	// 11 - Thunderstorm
	// 13 - Snow
	// 50 - Mist

	private static final int DAY = 0, SUNRISE = 1, SUNSET = 2, NIGHT = 3;

	/**
	 * Two-character condition codes used as case labels in getWeatherBgResource; parseWeatherIcon
	 * cuts icons to the length of BROKEN_CLOUDS, so every code here must stay two characters long
	 * to ever match.
	 */
	private static final String
		CLEAR_SKY = "01",
		FEW_CLOUDS = "02",
		SCATTERED_CLOUDS = "03",
		BROKEN_CLOUDS = "04",
		SHOWER_RAIN = "09",
		RAIN = "10",
		THUNDERSTORM = "11",
		SNOW = "13",
		MIST = "50";

	/**
	 * Season values set from the current month in parseWeatherIcon. Each season below has one
	 * table per moment and condition; an empty table means that combination has no image of its
	 * own, and getWeatherBgResource then takes another moment's list instead.
	 */
	private static final int
		SUMMER = 0,
		SPRING = 1,
		WINTER = 2,
		AUTUMN = 3;
	
	// Summer day
	private static final int[] 
		SUMMER_DAY_CLEAR_SKY = {R.drawable.weather_bg_5, R.drawable.weather_bg_6, R.drawable.weather_bg_18, R.drawable.weather_bg_21, R.drawable.weather_bg_22},
		SUMMER_DAY_FEW_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_5, R.drawable.weather_bg_6, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		SUMMER_DAY_SCATTERED_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		SUMMER_DAY_BROKEN_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		SUMMER_DAY_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		SUMMER_DAY_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_27, R.drawable.weather_bg_28, R.drawable.weather_bg_30, R.drawable.weather_bg_31},
		SUMMER_DAY_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		SUMMER_DAY_SNOW = {R.drawable.weather_bg_19, R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		SUMMER_DAY_MIST = {R.drawable.weather_bg_15};

	// Summer night
	private static final int[]
		SUMMER_NIGHT_CLEAR_SKY = {R.drawable.weather_bg_10, R.drawable.weather_bg_11, R.drawable.weather_bg_13},
		SUMMER_NIGHT_FEW_CLOUDS = {R.drawable.weather_bg_12, R.drawable.weather_bg_13},
		SUMMER_NIGHT_SCATTERED_CLOUDS = {R.drawable.weather_bg_12},
		SUMMER_NIGHT_BROKEN_CLOUDS = {R.drawable.weather_bg_12},
		SUMMER_NIGHT_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		SUMMER_NIGHT_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28},
		SUMMER_NIGHT_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		SUMMER_NIGHT_SNOW = {R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		SUMMER_NIGHT_MIST = {R.drawable.weather_bg_15};

	// Summer sunset
	private static final int[]
		SUMMER_SUNSET_CLEAR_SKY = {R.drawable.weather_bg_4, R.drawable.weather_bg_14, R.drawable.weather_bg_16, R.drawable.weather_bg_18, R.drawable.weather_bg_21},
		SUMMER_SUNSET_FEW_CLOUDS = {R.drawable.weather_bg_2, R.drawable.weather_bg_4, R.drawable.weather_bg_16},
		SUMMER_SUNSET_SCATTERED_CLOUDS = {R.drawable.weather_bg_2, R.drawable.weather_bg_4},
		SUMMER_SUNSET_BROKEN_CLOUDS = {},
		SUMMER_SUNSET_SHOWER_RAIN = {},
		SUMMER_SUNSET_RAIN = {},
		SUMMER_SUNSET_THUNDERSTORM = {},
		SUMMER_SUNSET_SNOW = {},
		SUMMER_SUNSET_MIST = {R.drawable.weather_bg_15};

	// Summer sunrise
	private static final int[]
		SUMMER_SUNRISE_CLEAR_SKY = {},
		SUMMER_SUNRISE_FEW_CLOUDS = {},
		SUMMER_SUNRISE_SCATTERED_CLOUDS = {},
		SUMMER_SUNRISE_BROKEN_CLOUDS = {},
		SUMMER_SUNRISE_SHOWER_RAIN = {},
		SUMMER_SUNRISE_RAIN = {},
		SUMMER_SUNRISE_THUNDERSTORM = {},
		SUMMER_SUNRISE_SNOW = {},
		SUMMER_SUNRISE_MIST = {R.drawable.weather_bg_15};

	// Autumn day
	private static final int[]
		AUTUMN_DAY_CLEAR_SKY = {R.drawable.weather_bg_5, R.drawable.weather_bg_6, R.drawable.weather_bg_18, R.drawable.weather_bg_22, R.drawable.weather_bg_26},
		AUTUMN_DAY_FEW_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_5, R.drawable.weather_bg_6, R.drawable.weather_bg_17, R.drawable.weather_bg_22, R.drawable.weather_bg_26},
		AUTUMN_DAY_SCATTERED_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		AUTUMN_DAY_BROKEN_CLOUDS = {R.drawable.weather_bg_1},
		AUTUMN_DAY_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		AUTUMN_DAY_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_27, R.drawable.weather_bg_28, R.drawable.weather_bg_30, R.drawable.weather_bg_31},
		AUTUMN_DAY_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		AUTUMN_DAY_SNOW = {R.drawable.weather_bg_19, R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		AUTUMN_DAY_MIST = {R.drawable.weather_bg_15, R.drawable.weather_bg_25};

	// Autumn night
	private static final int[]
		AUTUMN_NIGHT_CLEAR_SKY = {R.drawable.weather_bg_10, R.drawable.weather_bg_11, R.drawable.weather_bg_13},
		AUTUMN_NIGHT_FEW_CLOUDS = {R.drawable.weather_bg_12, R.drawable.weather_bg_13},
		AUTUMN_NIGHT_SCATTERED_CLOUDS = {R.drawable.weather_bg_12},
		AUTUMN_NIGHT_BROKEN_CLOUDS = {R.drawable.weather_bg_12},
		AUTUMN_NIGHT_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		AUTUMN_NIGHT_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28},
		AUTUMN_NIGHT_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		AUTUMN_NIGHT_SNOW = {R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		AUTUMN_NIGHT_MIST = {R.drawable.weather_bg_15, R.drawable.weather_bg_25};

	// Autumn sunset
	private static final int[]
		AUTUMN_SUNSET_CLEAR_SKY = {R.drawable.weather_bg_14, R.drawable.weather_bg_16, R.drawable.weather_bg_18},
		AUTUMN_SUNSET_FEW_CLOUDS = {R.drawable.weather_bg_16},
		AUTUMN_SUNSET_SCATTERED_CLOUDS = {},
		AUTUMN_SUNSET_BROKEN_CLOUDS = {},
		AUTUMN_SUNSET_SHOWER_RAIN = {},
		AUTUMN_SUNSET_RAIN = {},
		AUTUMN_SUNSET_THUNDERSTORM = {},
		AUTUMN_SUNSET_SNOW = {},
		AUTUMN_SUNSET_MIST = {R.drawable.weather_bg_15};

	// Autumn sunrise
	private static final int[]
		AUTUMN_SUNRISE_CLEAR_SKY = {},
		AUTUMN_SUNRISE_FEW_CLOUDS = {},
		AUTUMN_SUNRISE_SCATTERED_CLOUDS = {},
		AUTUMN_SUNRISE_BROKEN_CLOUDS = {},
		AUTUMN_SUNRISE_SHOWER_RAIN = {},
		AUTUMN_SUNRISE_RAIN = {},
		AUTUMN_SUNRISE_THUNDERSTORM = {},
		AUTUMN_SUNRISE_SNOW = {},
		AUTUMN_SUNRISE_MIST = {R.drawable.weather_bg_15};

	// Winter day
	private static final int[]
		WINTER_DAY_CLEAR_SKY = {R.drawable.weather_bg_26, R.drawable.weather_bg_22},
		WINTER_DAY_FEW_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_17, R.drawable.weather_bg_22, R.drawable.weather_bg_26},
		WINTER_DAY_SCATTERED_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		WINTER_DAY_BROKEN_CLOUDS = {R.drawable.weather_bg_1},
		WINTER_DAY_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		WINTER_DAY_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_27, R.drawable.weather_bg_28, R.drawable.weather_bg_30, R.drawable.weather_bg_31},
		WINTER_DAY_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		WINTER_DAY_SNOW = {R.drawable.weather_bg_19, R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		WINTER_DAY_MIST = {R.drawable.weather_bg_15, R.drawable.weather_bg_25};

	// Winter night
	private static final int[]
		WINTER_NIGHT_CLEAR_SKY = {R.drawable.weather_bg_10, R.drawable.weather_bg_11, R.drawable.weather_bg_13},
		WINTER_NIGHT_FEW_CLOUDS = {R.drawable.weather_bg_12, R.drawable.weather_bg_13},
		WINTER_NIGHT_SCATTERED_CLOUDS = {R.drawable.weather_bg_12},
		WINTER_NIGHT_BROKEN_CLOUDS = {R.drawable.weather_bg_12},
		WINTER_NIGHT_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		WINTER_NIGHT_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28},
		WINTER_NIGHT_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		WINTER_NIGHT_SNOW = {R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		WINTER_NIGHT_MIST = {R.drawable.weather_bg_15, R.drawable.weather_bg_25};

	// Winter sunset
	private static final int[]
		WINTER_SUNSET_CLEAR_SKY = {R.drawable.weather_bg_14, R.drawable.weather_bg_16},
		WINTER_SUNSET_FEW_CLOUDS = {R.drawable.weather_bg_16},
		WINTER_SUNSET_SCATTERED_CLOUDS = {},
		WINTER_SUNSET_BROKEN_CLOUDS = {},
		WINTER_SUNSET_SHOWER_RAIN = {},
		WINTER_SUNSET_RAIN = {},
		WINTER_SUNSET_THUNDERSTORM = {},
		WINTER_SUNSET_SNOW = {},
		WINTER_SUNSET_MIST = {R.drawable.weather_bg_15};

	// Winter sunrise
	private static final int[]
		WINTER_SUNRISE_CLEAR_SKY = {},
		WINTER_SUNRISE_FEW_CLOUDS = {},
		WINTER_SUNRISE_SCATTERED_CLOUDS = {},
		WINTER_SUNRISE_BROKEN_CLOUDS = {},
		WINTER_SUNRISE_SHOWER_RAIN = {},
		WINTER_SUNRISE_RAIN = {},
		WINTER_SUNRISE_THUNDERSTORM = {},
		WINTER_SUNRISE_SNOW = {},
		WINTER_SUNRISE_MIST = {R.drawable.weather_bg_15};

	// Spring day
	private static final int[]
		SPRING_DAY_CLEAR_SKY = {R.drawable.weather_bg_6, R.drawable.weather_bg_22},
		SPRING_DAY_FEW_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_6, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		SPRING_DAY_SCATTERED_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		SPRING_DAY_BROKEN_CLOUDS = {R.drawable.weather_bg_3, R.drawable.weather_bg_17, R.drawable.weather_bg_22},
		SPRING_DAY_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		SPRING_DAY_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_27, R.drawable.weather_bg_28, R.drawable.weather_bg_30, R.drawable.weather_bg_31},
		SPRING_DAY_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		SPRING_DAY_SNOW = {R.drawable.weather_bg_19, R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		SPRING_DAY_MIST = {R.drawable.weather_bg_15};

	// Spring night
	private static final int[]
		SPRING_NIGHT_CLEAR_SKY = {R.drawable.weather_bg_10, R.drawable.weather_bg_11, R.drawable.weather_bg_13},
		SPRING_NIGHT_FEW_CLOUDS = {R.drawable.weather_bg_12, R.drawable.weather_bg_13},
		SPRING_NIGHT_SCATTERED_CLOUDS = {R.drawable.weather_bg_12},
		SPRING_NIGHT_BROKEN_CLOUDS = {R.drawable.weather_bg_12},
		SPRING_NIGHT_SHOWER_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28, R.drawable.weather_bg_29},
		SPRING_NIGHT_RAIN = {R.drawable.weather_bg_9, R.drawable.weather_bg_28},
		SPRING_NIGHT_THUNDERSTORM = {R.drawable.weather_bg_7, R.drawable.weather_bg_8, R.drawable.weather_bg_20},
		SPRING_NIGHT_SNOW = {R.drawable.weather_bg_23, R.drawable.weather_bg_24},
		SPRING_NIGHT_MIST = {R.drawable.weather_bg_15};

	// Spring sunset
	private static final int[]
		SPRING_SUNSET_CLEAR_SKY = {R.drawable.weather_bg_4, R.drawable.weather_bg_14, R.drawable.weather_bg_16},
		SPRING_SUNSET_FEW_CLOUDS = {R.drawable.weather_bg_2, R.drawable.weather_bg_4, R.drawable.weather_bg_16},
		SPRING_SUNSET_SCATTERED_CLOUDS = {R.drawable.weather_bg_2, R.drawable.weather_bg_4},
		SPRING_SUNSET_BROKEN_CLOUDS = {},
		SPRING_SUNSET_SHOWER_RAIN = {},
		SPRING_SUNSET_RAIN = {},
		SPRING_SUNSET_THUNDERSTORM = {},
		SPRING_SUNSET_SNOW = {},
		SPRING_SUNSET_MIST = {R.drawable.weather_bg_15};

	// Spring sunrise
	private static final int[]
		SPRING_SUNRISE_CLEAR_SKY = {},
		SPRING_SUNRISE_FEW_CLOUDS = {},
		SPRING_SUNRISE_SCATTERED_CLOUDS = {},
		SPRING_SUNRISE_BROKEN_CLOUDS = {},
		SPRING_SUNRISE_SHOWER_RAIN = {},
		SPRING_SUNRISE_RAIN = {},
		SPRING_SUNRISE_THUNDERSTORM = {},
		SPRING_SUNRISE_SNOW = {},
		SPRING_SUNRISE_MIST = {R.drawable.weather_bg_15};

	/**
	 * Source of AppSettings; it is queried again on every getWeatherBackground call rather than
	 * cached here, so the icon, sun times and random value come from that call's read.
	 */
	private AppSettingsTable appSettingsTable;
	private Context mContext;
	/**
	 * Current condition code; starts as FEW_CLOUDS and is overwritten by every parseWeatherIcon
	 * call, which also falls back to FEW_CLOUDS for icons shorter than three characters.
	 */
	private String weatherCondition = FEW_CLOUDS;
	/**
	 * Results of the latest parse: moment is written by getDayMoment and season by the month
	 * check, both before getWeatherBgResource reads them.
	 */
	private int moment = DAY, season = SUMMER;

	/**
	 * Keeps the context for resource loading, the display lookup and the blur library, and builds
	 * the settings table from it.
	 */
	public WeatherManager(Context context) {
		mContext = context;
		appSettingsTable = new AppSettingsTable(mContext);
	}


	/**
	 * Returns the background as a drawable sized to the screen; blurred requests a radius-8
	 * Gaussian blur before scaling. When the plain drawable yields no bitmap, or the display
	 * cannot be read, the image is returned at its own size instead.
	 */
	public Drawable getWeatherBackground(boolean blurred) {
		// Settings are read once and the same object is passed to both steps, so the parse and the
		// random pick work from one snapshot.
		AppSettings appSettings = appSettingsTable.get();
		// set condition, season and moment based on the settings and the current time
		parseWeatherIcon(appSettings);
		// get resource id for the image to use as background
		int resource = getWeatherBgResource(appSettings);
		Bitmap wallpaper;
		Drawable drawable = null;
		if (blurred) {
			// The blur library renders the resource straight into a new bitmap, which is wrapped
			// at once so the early return below still has a drawable to hand back.
			wallpaper = GaussianBlur.with(mContext).radius(8).render(resource);
			drawable = new BitmapDrawable(mContext.getResources(), wallpaper);
		}
		else {
			drawable = mContext.getDrawable(resource);
			// A null drawable makes getBitmap throw; the resource is then fetched again and
			// returned without any scaling.
			try {
				wallpaper = ((BitmapDrawable) drawable).getBitmap();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				return mContext.getDrawable(resource);
			}
		}
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display;
		// If the window service is unavailable this call throws, and the drawable is returned at
		// its own size, blurred or not.
		try {
			display = windowManager.getDefaultDisplay();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			return drawable;
		}
		// The display size in pixels is the target for both the scaling passes and the final crop.
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		int bgWidth = wallpaper.getWidth();
		int bgHeight = wallpaper.getHeight();
		// The first pass fits the image width to the screen width while keeping its aspect ratio.
		// Example: a 720x1280 image on a 1080x1920 screen scales by 1.5 to 1080x1920, so
		// scaleHeight is 1 and no second pass runs.
		float scaleWidth = (float) width / bgWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		// Filtering is enabled so the scaled pixels are interpolated rather than duplicated.
		Bitmap bitmap = Bitmap.createBitmap(wallpaper, 0, 0, bgWidth, bgHeight, matrix, true);
		int scaledBgWidth = bitmap.getWidth();
		int scaledBgHeight = bitmap.getHeight();
		// If the width-fitted image is still shorter than the screen it is enlarged again to fill
		// the height, which makes it wider than the screen. Example: a 1000x1000 image on
		// 1080x1920 becomes 1080x1080 after the first pass, then scaleHeight is about 1.78 and it
		// grows to about 1920x1920.
		float scaleHeight = (float) height / scaledBgHeight;
		if (scaleHeight > 1) {
			matrix = new Matrix();
			matrix.postScale(scaleHeight, scaleHeight);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, scaledBgWidth, scaledBgHeight, matrix, true);
		}
		// Crops a screen-sized region from the top-left corner, so extra height is cut from the
		// bottom and extra width from the right.
		Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, width, height);
		// The intermediate bitmap is recycled only when it is neither the source wallpaper nor the
		// returned crop, since Bitmap.createBitmap may hand back the very object it was given.
		if (bitmap != wallpaper && bitmap != b)
			bitmap.recycle();
		return new BitmapDrawable(mContext.getResources(), b);

	}

	/**
	 * Returns a drawable resource id: the season switch gathers that season's 36 tables, the
	 * condition switch narrows them to one list per moment, and the moment rules at the end pick
	 * the list and an entry in it.
	 */
	private int getWeatherBgResource(AppSettings ap) {
		int [] DAY_CLEAR_SKY, DAY_FEW_CLOUDS, DAY_SCATTERED_CLOUDS, DAY_BROKEN_CLOUDS, DAY_SHOWER_RAIN,
				DAY_RAIN, DAY_THUNDERSTORM, DAY_SNOW, DAY_MIST;
		int [] NIGHT_CLEAR_SKY, NIGHT_FEW_CLOUDS, NIGHT_SCATTERED_CLOUDS, NIGHT_BROKEN_CLOUDS, NIGHT_SHOWER_RAIN,
				NIGHT_RAIN, NIGHT_THUNDERSTORM, NIGHT_SNOW, NIGHT_MIST;
		int [] SUNSET_CLEAR_SKY, SUNSET_FEW_CLOUDS, SUNSET_SCATTERED_CLOUDS, SUNSET_BROKEN_CLOUDS, SUNSET_SHOWER_RAIN,
				SUNSET_RAIN, SUNSET_THUNDERSTORM, SUNSET_SNOW, SUNSET_MIST;
		int [] SUNRISE_CLEAR_SKY, SUNRISE_FEW_CLOUDS, SUNRISE_SCATTERED_CLOUDS, SUNRISE_BROKEN_CLOUDS, SUNRISE_SHOWER_RAIN,
				SUNRISE_RAIN, SUNRISE_THUNDERSTORM, SUNRISE_SNOW, SUNRISE_MIST;
		int [] day, sunrise, sunset, night;
		// Any season value other than the three named cases uses the winter tables.
		switch (season) {
			case SUMMER:
				DAY_CLEAR_SKY = SUMMER_DAY_CLEAR_SKY;
				DAY_FEW_CLOUDS = SUMMER_DAY_FEW_CLOUDS;
				DAY_SCATTERED_CLOUDS = SUMMER_DAY_SCATTERED_CLOUDS;
				DAY_BROKEN_CLOUDS = SUMMER_DAY_BROKEN_CLOUDS;
				DAY_SHOWER_RAIN = SUMMER_DAY_SHOWER_RAIN;
				DAY_RAIN = SUMMER_DAY_RAIN;
				DAY_THUNDERSTORM = SUMMER_DAY_THUNDERSTORM;
				DAY_SNOW = SUMMER_DAY_SNOW;
				DAY_MIST = SUMMER_DAY_MIST;
				NIGHT_CLEAR_SKY = SUMMER_NIGHT_CLEAR_SKY;
				NIGHT_FEW_CLOUDS = SUMMER_NIGHT_FEW_CLOUDS;
				NIGHT_SCATTERED_CLOUDS = SUMMER_NIGHT_SCATTERED_CLOUDS;
				NIGHT_BROKEN_CLOUDS = SUMMER_NIGHT_BROKEN_CLOUDS;
				NIGHT_SHOWER_RAIN = SUMMER_NIGHT_SHOWER_RAIN;
				NIGHT_RAIN = SUMMER_NIGHT_RAIN;
				NIGHT_THUNDERSTORM = SUMMER_NIGHT_THUNDERSTORM;
				NIGHT_SNOW = SUMMER_NIGHT_SNOW;
				NIGHT_MIST = SUMMER_NIGHT_MIST;
				SUNSET_CLEAR_SKY = SUMMER_SUNSET_CLEAR_SKY;
				SUNSET_FEW_CLOUDS = SUMMER_SUNSET_FEW_CLOUDS;
				SUNSET_SCATTERED_CLOUDS = SUMMER_SUNSET_SCATTERED_CLOUDS;
				SUNSET_BROKEN_CLOUDS = SUMMER_SUNSET_BROKEN_CLOUDS;
				SUNSET_SHOWER_RAIN = SUMMER_SUNSET_SHOWER_RAIN;
				SUNSET_RAIN = SUMMER_SUNSET_RAIN;
				SUNSET_THUNDERSTORM = SUMMER_SUNSET_THUNDERSTORM;
				SUNSET_SNOW = SUMMER_SUNSET_SNOW;
				SUNSET_MIST = SUMMER_SUNSET_MIST;
				SUNRISE_CLEAR_SKY = SUMMER_SUNRISE_CLEAR_SKY;
				SUNRISE_FEW_CLOUDS = SUMMER_SUNRISE_FEW_CLOUDS;
				SUNRISE_SCATTERED_CLOUDS = SUMMER_SUNRISE_SCATTERED_CLOUDS;
				SUNRISE_BROKEN_CLOUDS = SUMMER_SUNRISE_BROKEN_CLOUDS;
				SUNRISE_SHOWER_RAIN = SUMMER_SUNRISE_SHOWER_RAIN;
				SUNRISE_RAIN = SUMMER_SUNRISE_RAIN;
				SUNRISE_THUNDERSTORM = SUMMER_SUNRISE_THUNDERSTORM;
				SUNRISE_SNOW = SUMMER_SUNRISE_SNOW;
				SUNRISE_MIST = SUMMER_SUNRISE_MIST;
				break;
			case SPRING:
				DAY_CLEAR_SKY = SPRING_DAY_CLEAR_SKY;
				DAY_FEW_CLOUDS = SPRING_DAY_FEW_CLOUDS;
				DAY_SCATTERED_CLOUDS = SPRING_DAY_SCATTERED_CLOUDS;
				DAY_BROKEN_CLOUDS = SPRING_DAY_BROKEN_CLOUDS;
				DAY_SHOWER_RAIN = SPRING_DAY_SHOWER_RAIN;
				DAY_RAIN = SPRING_DAY_RAIN;
				DAY_THUNDERSTORM = SPRING_DAY_THUNDERSTORM;
				DAY_SNOW = SPRING_DAY_SNOW;
				DAY_MIST = SPRING_DAY_MIST;
				NIGHT_CLEAR_SKY = SPRING_NIGHT_CLEAR_SKY;
				NIGHT_FEW_CLOUDS = SPRING_NIGHT_FEW_CLOUDS;
				NIGHT_SCATTERED_CLOUDS = SPRING_NIGHT_SCATTERED_CLOUDS;
				NIGHT_BROKEN_CLOUDS = SPRING_NIGHT_BROKEN_CLOUDS;
				NIGHT_SHOWER_RAIN = SPRING_NIGHT_SHOWER_RAIN;
				NIGHT_RAIN = SPRING_NIGHT_RAIN;
				NIGHT_THUNDERSTORM = SPRING_NIGHT_THUNDERSTORM;
				NIGHT_SNOW = SPRING_NIGHT_SNOW;
				NIGHT_MIST = SPRING_NIGHT_MIST;
				SUNSET_CLEAR_SKY = SPRING_SUNSET_CLEAR_SKY;
				SUNSET_FEW_CLOUDS = SPRING_SUNSET_FEW_CLOUDS;
				SUNSET_SCATTERED_CLOUDS = SPRING_SUNSET_SCATTERED_CLOUDS;
				SUNSET_BROKEN_CLOUDS = SPRING_SUNSET_BROKEN_CLOUDS;
				SUNSET_SHOWER_RAIN = SPRING_SUNSET_SHOWER_RAIN;
				SUNSET_RAIN = SPRING_SUNSET_RAIN;
				SUNSET_THUNDERSTORM = SPRING_SUNSET_THUNDERSTORM;
				SUNSET_SNOW = SPRING_SUNSET_SNOW;
				SUNSET_MIST = SPRING_SUNSET_MIST;
				SUNRISE_CLEAR_SKY = SPRING_SUNRISE_CLEAR_SKY;
				SUNRISE_FEW_CLOUDS = SPRING_SUNRISE_FEW_CLOUDS;
				SUNRISE_SCATTERED_CLOUDS = SPRING_SUNRISE_SCATTERED_CLOUDS;
				SUNRISE_BROKEN_CLOUDS = SPRING_SUNRISE_BROKEN_CLOUDS;
				SUNRISE_SHOWER_RAIN = SPRING_SUNRISE_SHOWER_RAIN;
				SUNRISE_RAIN = SPRING_SUNRISE_RAIN;
				SUNRISE_THUNDERSTORM = SPRING_SUNRISE_THUNDERSTORM;
				SUNRISE_SNOW = SPRING_SUNRISE_SNOW;
				SUNRISE_MIST = SPRING_SUNRISE_MIST;
				break;
			case AUTUMN:
				DAY_CLEAR_SKY = AUTUMN_DAY_CLEAR_SKY;
				DAY_FEW_CLOUDS = AUTUMN_DAY_FEW_CLOUDS;
				DAY_SCATTERED_CLOUDS = AUTUMN_DAY_SCATTERED_CLOUDS;
				DAY_BROKEN_CLOUDS = AUTUMN_DAY_BROKEN_CLOUDS;
				DAY_SHOWER_RAIN = AUTUMN_DAY_SHOWER_RAIN;
				DAY_RAIN = AUTUMN_DAY_RAIN;
				DAY_THUNDERSTORM = AUTUMN_DAY_THUNDERSTORM;
				DAY_SNOW = AUTUMN_DAY_SNOW;
				DAY_MIST = AUTUMN_DAY_MIST;
				NIGHT_CLEAR_SKY = AUTUMN_NIGHT_CLEAR_SKY;
				NIGHT_FEW_CLOUDS = AUTUMN_NIGHT_FEW_CLOUDS;
				NIGHT_SCATTERED_CLOUDS = AUTUMN_NIGHT_SCATTERED_CLOUDS;
				NIGHT_BROKEN_CLOUDS = AUTUMN_NIGHT_BROKEN_CLOUDS;
				NIGHT_SHOWER_RAIN = AUTUMN_NIGHT_SHOWER_RAIN;
				NIGHT_RAIN = AUTUMN_NIGHT_RAIN;
				NIGHT_THUNDERSTORM = AUTUMN_NIGHT_THUNDERSTORM;
				NIGHT_SNOW = AUTUMN_NIGHT_SNOW;
				NIGHT_MIST = AUTUMN_NIGHT_MIST;
				SUNSET_CLEAR_SKY = AUTUMN_SUNSET_CLEAR_SKY;
				SUNSET_FEW_CLOUDS = AUTUMN_SUNSET_FEW_CLOUDS;
				SUNSET_SCATTERED_CLOUDS = AUTUMN_SUNSET_SCATTERED_CLOUDS;
				SUNSET_BROKEN_CLOUDS = AUTUMN_SUNSET_BROKEN_CLOUDS;
				SUNSET_SHOWER_RAIN = AUTUMN_SUNSET_SHOWER_RAIN;
				SUNSET_RAIN = AUTUMN_SUNSET_RAIN;
				SUNSET_THUNDERSTORM = AUTUMN_SUNSET_THUNDERSTORM;
				SUNSET_SNOW = AUTUMN_SUNSET_SNOW;
				SUNSET_MIST = AUTUMN_SUNSET_MIST;
				SUNRISE_CLEAR_SKY = AUTUMN_SUNRISE_CLEAR_SKY;
				SUNRISE_FEW_CLOUDS = AUTUMN_SUNRISE_FEW_CLOUDS;
				SUNRISE_SCATTERED_CLOUDS = AUTUMN_SUNRISE_SCATTERED_CLOUDS;
				SUNRISE_BROKEN_CLOUDS = AUTUMN_SUNRISE_BROKEN_CLOUDS;
				SUNRISE_SHOWER_RAIN = AUTUMN_SUNRISE_SHOWER_RAIN;
				SUNRISE_RAIN = AUTUMN_SUNRISE_RAIN;
				SUNRISE_THUNDERSTORM = AUTUMN_SUNRISE_THUNDERSTORM;
				SUNRISE_SNOW = AUTUMN_SUNRISE_SNOW;
				SUNRISE_MIST = AUTUMN_SUNRISE_MIST;
				break;
			case WINTER:
			default:
				DAY_CLEAR_SKY = WINTER_DAY_CLEAR_SKY;
				DAY_FEW_CLOUDS = WINTER_DAY_FEW_CLOUDS;
				DAY_SCATTERED_CLOUDS = WINTER_DAY_SCATTERED_CLOUDS;
				DAY_BROKEN_CLOUDS = WINTER_DAY_BROKEN_CLOUDS;
				DAY_SHOWER_RAIN = WINTER_DAY_SHOWER_RAIN;
				DAY_RAIN = WINTER_DAY_RAIN;
				DAY_THUNDERSTORM = WINTER_DAY_THUNDERSTORM;
				DAY_SNOW = WINTER_DAY_SNOW;
				DAY_MIST = WINTER_DAY_MIST;
				NIGHT_CLEAR_SKY = WINTER_NIGHT_CLEAR_SKY;
				NIGHT_FEW_CLOUDS = WINTER_NIGHT_FEW_CLOUDS;
				NIGHT_SCATTERED_CLOUDS = WINTER_NIGHT_SCATTERED_CLOUDS;
				NIGHT_BROKEN_CLOUDS = WINTER_NIGHT_BROKEN_CLOUDS;
				NIGHT_SHOWER_RAIN = WINTER_NIGHT_SHOWER_RAIN;
				NIGHT_RAIN = WINTER_NIGHT_RAIN;
				NIGHT_THUNDERSTORM = WINTER_NIGHT_THUNDERSTORM;
				NIGHT_SNOW = WINTER_NIGHT_SNOW;
				NIGHT_MIST = WINTER_NIGHT_MIST;
				SUNSET_CLEAR_SKY = WINTER_SUNSET_CLEAR_SKY;
				SUNSET_FEW_CLOUDS = WINTER_SUNSET_FEW_CLOUDS;
				SUNSET_SCATTERED_CLOUDS = WINTER_SUNSET_SCATTERED_CLOUDS;
				SUNSET_BROKEN_CLOUDS = WINTER_SUNSET_BROKEN_CLOUDS;
				SUNSET_SHOWER_RAIN = WINTER_SUNSET_SHOWER_RAIN;
				SUNSET_RAIN = WINTER_SUNSET_RAIN;
				SUNSET_THUNDERSTORM = WINTER_SUNSET_THUNDERSTORM;
				SUNSET_SNOW = WINTER_SUNSET_SNOW;
				SUNSET_MIST = WINTER_SUNSET_MIST;
				SUNRISE_CLEAR_SKY = WINTER_SUNRISE_CLEAR_SKY;
				SUNRISE_FEW_CLOUDS = WINTER_SUNRISE_FEW_CLOUDS;
				SUNRISE_SCATTERED_CLOUDS = WINTER_SUNRISE_SCATTERED_CLOUDS;
				SUNRISE_BROKEN_CLOUDS = WINTER_SUNRISE_BROKEN_CLOUDS;
				SUNRISE_SHOWER_RAIN = WINTER_SUNRISE_SHOWER_RAIN;
				SUNRISE_RAIN = WINTER_SUNRISE_RAIN;
				SUNRISE_THUNDERSTORM = WINTER_SUNRISE_THUNDERSTORM;
				SUNRISE_SNOW = WINTER_SUNRISE_SNOW;
				SUNRISE_MIST = WINTER_SUNRISE_MIST;
				break;
		}
		// The string switch matches by equality on the parsed two-character code; afterwards each
		// of the four local lists refers directly to one of the static tables.
		switch (weatherCondition) {
			case CLEAR_SKY:
				day = DAY_CLEAR_SKY;
				night = NIGHT_CLEAR_SKY;
				sunset = SUNSET_CLEAR_SKY;
				sunrise = SUNRISE_CLEAR_SKY;
				break;
			case FEW_CLOUDS:
			default:
				// unknown conditions are shown as few clouds
				day = DAY_FEW_CLOUDS;
				night = NIGHT_FEW_CLOUDS;
				sunset = SUNSET_FEW_CLOUDS;
				sunrise = SUNRISE_FEW_CLOUDS;
				break;
			case SCATTERED_CLOUDS:
				day = DAY_SCATTERED_CLOUDS;
				night = NIGHT_SCATTERED_CLOUDS;
				sunset = SUNSET_SCATTERED_CLOUDS;
				sunrise = SUNRISE_SCATTERED_CLOUDS;
				break;
			case BROKEN_CLOUDS:
				day = DAY_BROKEN_CLOUDS;
				night = NIGHT_BROKEN_CLOUDS;
				sunset = SUNSET_BROKEN_CLOUDS;
				sunrise = SUNRISE_BROKEN_CLOUDS;
				break;
			case SHOWER_RAIN:
				day = DAY_SHOWER_RAIN;
				night = NIGHT_SHOWER_RAIN;
				sunset = SUNSET_SHOWER_RAIN;
				sunrise = SUNRISE_SHOWER_RAIN;
				break;
			case RAIN:
				day = DAY_RAIN;
				night = NIGHT_RAIN;
				sunset = SUNSET_RAIN;
				sunrise = SUNRISE_RAIN;
				break;
			case THUNDERSTORM:
				day = DAY_THUNDERSTORM;
				night = NIGHT_THUNDERSTORM;
				sunset = SUNSET_THUNDERSTORM;
				sunrise = SUNRISE_THUNDERSTORM;
				break;
			case SNOW:
				day = DAY_SNOW;
				night = NIGHT_SNOW;
				sunset = SUNSET_SNOW;
				sunrise = SUNRISE_SNOW;
				break;
			case MIST:
				day = DAY_MIST;
				night = NIGHT_MIST;
				sunset = SUNSET_MIST;
				sunrise = SUNRISE_MIST;
				break;
		}
		// A later check replaces the choice when its moment is current, a check whose moment is
		// not current still fills an empty choice, and an empty list never wins. Example, winter
		// clear sky at SUNSET: sunrise is empty and skipped, day fills the empty choice, sunset
		// then replaces it because SUNSET is current, and night is skipped.
		int [] MOMENT = {};
		// a moment's backgrounds are taken when it is the current moment
		// or when nothing has been chosen yet, as long as it has any
		if ((MOMENT.length == 0 || moment == SUNRISE) && sunrise.length != 0)
			MOMENT = sunrise;
		// Example, summer clear sky at SUNRISE: the sunrise list is empty, so day fills the choice
		// and the sunset and night checks leave it alone, giving a daytime image.
		if ((MOMENT.length == 0 || moment == DAY) && day.length != 0)
			MOMENT = day;
		if ((MOMENT.length == 0 || moment == SUNSET) && sunset.length != 0)
			MOMENT = sunset;
		// Afterwards ap.random modulo the list size picks the entry, so a value of 7 on a
		// three-image list gives index 1. With the tables above every day and night list has
		// images, so the fixed fallback is reached only if those lists are emptied.
		if ((MOMENT.length == 0 || moment == NIGHT) && night.length != 0)
			MOMENT = night;
		// fallback background in case there are none related to the condition read
		if (MOMENT.length > 0)
			return MOMENT[ap.random % MOMENT.length];
		else
			return R.drawable.weather_bg_6;
	}

	/**
	 * parses the weather icon and assigns the [global] condition, moment and season
	 * */
	private void parseWeatherIcon(AppSettings appSettings) {
		// parse weather condition
		// 2 first character descript the weather condition
		String icon = appSettings.weather_icon;
		// Only the first two characters are kept, the length of BROKEN_CLOUDS, so an icon such as
		// 10n gives 10, which is rain; icons of fewer than three characters are treated as few
		// clouds.
		if (icon.length() >= 3)
			weatherCondition = icon.substring(0, BROKEN_CLOUDS.length());
		else
			weatherCondition = FEW_CLOUDS;
		// Sets moment from the stored sunrise and sunset times before the season is worked out.
		getDayMoment(appSettings);
		long time = System.currentTimeMillis();
		// The MM pattern formats the current month as 01 to 12 in the default time zone, which
		// parseInt turns into 1 to 12.
		SimpleDateFormat sf = new SimpleDateFormat("MM");
		int month = Integer.parseInt(sf.format(time));
		if (month >= 7 && month <= 9) { // from july to september
			season = SUMMER;
		} else if (month >= 10 && month <= 12) { // october to december
			season = AUTUMN;
		} else if ((month < 12 && month > 2)) { // march to june
			if (month >= 3 && month <= 6) { // between march and june
				season = SPRING;
			}
		} else { // january and february
			season = WINTER;
		}
		// Debug output of the raw icon and the three values getWeatherBgResource will use; moment
		// and season are logged as their int values.
		Log.d(TAG, "parseWeatherIcon() - icon: " + icon);
		Log.d(TAG, "parseWeatherIcon() - condition: " + weatherCondition);
		Log.d(TAG, "parseWeatherIcon() - moment: " + moment);
		Log.d(TAG, "parseWeatherIcon() - season: " + season);

	}

	/**
	 * get if it's sunrise, sunset, day or night based on current time
	 * */
	private void getDayMoment(AppSettings appSettings) {

		// Seconds since the epoch, so the stored sunrise and sunset are compared as epoch seconds
		// and 3600 below is one hour.
		Long time = System.currentTimeMillis() / 1000;
		// Zero or negative stored times are treated as unknown, and the fixed-hour rule below is
		// used instead.
		if (appSettings.sunrise > 0 && appSettings.sunset > 0) {
			// One hour before sunrise up to one hour after sunset counts as daylight and anything
			// outside is NIGHT; within it the hour either side of sunrise is SUNRISE, of sunset is
			// SUNSET, and the rest DAY. Example with sunrise 21600 and sunset 64800: 20000 gives
			// SUNRISE, 40000 DAY, 66000 SUNSET, 70000 NIGHT. Sunrise is tested first, so it wins
			// where the windows overlap, and times stored for an earlier day give NIGHT.
			if (time > (appSettings.sunrise - 3600) && time < (appSettings.sunset + 3600)) {
				// today

				if (time > (appSettings.sunrise - 3600) && time < (appSettings.sunrise + 3600)) {
					// sunrise
					moment = SUNRISE;
				} else if (time > (appSettings.sunset - 3600) && time < (appSettings.sunset + 3600)) {
					// sunset
					moment = SUNSET;
				} else {
					// day
					moment = DAY;
				}
			} else {
				// night
				moment = NIGHT;
			}
		} else {
			// sunrise and sunset not available: use fixed hours
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Without sun times, 6:00 up to 19:59 in the device's local time is DAY and the rest
			// NIGHT, so SUNRISE and SUNSET never occur on this path.
			if (hour >= 6 && hour < 20)
				moment = DAY;
			else
				moment = NIGHT;
		}
	}
}
