package app.frame;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import app.ext.utils.ServiceRegistry;

/**
 * Marker of the frame's helpers: implementers (pages, activities, adapters) use the nested
 * AppHolder and ViewHelper without qualifying them.
 */
public interface Closeables {

	/**
	 * The application's context, screen size, version (from DeviceInfo) and the live activities.
	 * The application's create starts the app through start: device facts, the "app" service,
	 * network change events and the image loader.
	 */
	class AppHolder {
		public static Context context;
		public static int screenWidth, screenHeight;
		public static String versionName;
		public static String wxAppId = "";
		/** The activities alive now, oldest first. */
		public static final AppHolder activityStack = new AppHolder();
		static final DeviceInfo device = new DeviceInfo();

		private final ArrayList<Activity> activities = new ArrayList<Activity>();

		/** Called from the application's onCreate; a new application (a test's) starts over. */
		public static void start(Context app) {
			activityStack.activities.clear();
			device.loadDeviceInfo(app);
			context = device.context;
			screenWidth = device.screenWidth;
			screenHeight = device.screenHeight;
			versionName = device.versionName;
			ServiceRegistry.register("app", context);
			new NetLis().register(context);
			if (ImageLoader.getInstance().isInited())
				ImageLoader.getInstance().destroy();
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}

		/** Called from BaseAct.onCreate. */
		void add(Activity act) {
			activities.add(act);
		}

		void remove(Activity act) {
			activities.remove(act);
		}

		/** The newest live activity, or null. */
		public Activity top() {
			return activities.isEmpty() ? null : activities.get(activities.size() - 1);
		}

		/** The newest live activity of that class, or null. */
		public Activity findActivity(Class<?> cls) {
			for (int i = activities.size() - 1; i >= 0; i--) {
				if (cls.isInstance(activities.get(i)))
					return activities.get(i);
			}
			return null;
		}

		/** Narrower than 360 dp. */
		public static boolean isSmallScreen() {
			return screenWidth < dpToPx(360);
		}

		/** Rounded, at least 1 (see DeviceInfo.dpToPx); system density before the app starts. */
		public static int dpToPx(float dp) {
			return device.displayMetrics != null ? device.dpToPx(dp) : Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
		}
	}

	/** Null-safe view helpers; a missing root or child is skipped and null returned. */
	class ViewHelper {

		/** Sets the visibility of the child with that id and returns it. */
		public static View setVisibility(View root, int id, int visibility) {
			return setVisibility(root == null ? null : root.findViewById(id), visibility);
		}

		public static View setVisibility(View v, int visibility) {
			if (v != null)
				v.setVisibility(visibility);
			return v;
		}

		/** The child with that id; with show true it is also made visible. */
		public static View find(View root, int id, boolean show) {
			return show ? setVisibility(root, id, View.VISIBLE) : root == null ? null : root.findViewById(id);
		}

		/** Text is a CharSequence (or any object, as its string) or a string resource id. */
		public static View setText(View root, int id, Object text) {
			View v = root == null ? null : root.findViewById(id);
			if (v instanceof TextView) {
				if (text instanceof Integer)
					((TextView) v).setText((Integer) text);
				else
					((TextView) v).setText(text instanceof CharSequence ? (CharSequence) text : String.valueOf(text));
			}
			return v;
		}

		public static View setClickListener(View root, int id, View.OnClickListener l) {
			View v = root == null ? null : root.findViewById(id);
			if (v != null)
				v.setOnClickListener(l);
			return v;
		}

		public static int getColor(View v, int colorRes) {
			return v.getResources().getColor(colorRes);
		}

		public static void setTextColor(TextView v, int colorRes) {
			if (v != null)
				v.setTextColor(getColor(v, colorRes));
		}

		public static void setBackgroundColor(View v, int colorRes) {
			if (v != null)
				v.setBackgroundColor(getColor(v, colorRes));
		}

		/** A resource id below 1 leaves the image as it is. */
		public static void setImageResource(ImageView v, int res) {
			if (v != null && res > 0)
				v.setImageResource(res);
		}

		public static View setImageResource(View root, int id, int res) {
			View v = root == null ? null : root.findViewById(id);
			if (v instanceof ImageView)
				setImageResource((ImageView) v, res);
			return v;
		}

		public static View setImageDrawable(View root, int id, android.graphics.drawable.Drawable d) {
			View v = root == null ? null : root.findViewById(id);
			if (v instanceof ImageView)
				((ImageView) v).setImageDrawable(d);
			return v;
		}

		/** Hides the image and shows its placeholder. */
		public static void hideView(View image, View placeholder) {
			setVisibility(image, View.INVISIBLE);
			setVisibility(placeholder, View.VISIBLE);
		}

		/** Shows the image and hides its placeholder. */
		public static void showView(View image, View placeholder) {
			setVisibility(image, View.VISIBLE);
			setVisibility(placeholder, View.INVISIBLE);
		}

		/**
		 * Moves the child out of its parent and, unless newParent is null, into newParent at
		 * index (-1 appends), with lp when given.
		 */
		public static View setParent(View child, ViewGroup newParent, ViewGroup.LayoutParams lp, int index) {
			if (child == null)
				return null;
			if (child.getParent() instanceof ViewGroup)
				((ViewGroup) child.getParent()).removeView(child);
			if (newParent != null) {
				if (lp != null)
					newParent.addView(child, index, lp);
				else
					newParent.addView(child, index);
			}
			return child;
		}

		public static View setParent(View child, ViewGroup newParent, ViewGroup.LayoutParams lp) {
			return setParent(child, newParent, lp, -1);
		}
	}
}
