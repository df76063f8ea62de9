package com.wellario.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows toasts: plain text, or a formatted string resource beside an image in a custom dark
 * layout.
 */
public class ToastUtils {

	public static void showToast(Context context, String text, boolean longDuration) {
		Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** Shows the string resource, formatted with the arguments, beside the image. */
	public static void showFormattedImageToast(Context context, int stringId, Drawable image, Object... args) {
		// The resource is formatted with args; a "%1$s added" string with "Pizza" shows "Pizza
		// added".
		String text = context.getString(stringId, args);
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// The colors are ARGB: a mostly opaque dark gray background with white text.
		layout.setBackgroundColor(0xE0202020);
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(image);
		layout.addView(imageView);
		TextView textView = new TextView(context);
		textView.setTextColor(0xFFFFFFFF);
		textView.setText(text);
		layout.addView(textView);
		// The custom layout replaces the toast's own view, so the text given to makeText only
		// shows through this TextView.
		toast.setView(layout);
		toast.show();
	}
}
