// Stand-in for the PopupHelper demo helper: makes a basic popup window (wraps its content, closes
// on an outside touch) and shows it as a quick action next to its anchor.
package com.nolanlawson.popupdemo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public final class PopupHelper {

	private PopupHelper() {
	}

	public static PopupWindow newBasicPopupWindow(Context context) {
		PopupWindow window = new PopupWindow(context);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return window;
	}

	/**
	 * Shows the window above the anchor, centred on it and kept on screen; below the anchor when
	 * there is no room above. The offsets move it further.
	 */
	public static void showLikeQuickAction(PopupWindow window, View root, View anchor,
			WindowManager windowManager, int xOffset, int yOffset) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Point screen = new Point();
		windowManager.getDefaultDisplay().getSize(screen);
		root.measure(View.MeasureSpec.makeMeasureSpec(screen.x, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screen.y, View.MeasureSpec.AT_MOST));
		int width = root.getMeasuredWidth(), height = root.getMeasuredHeight();
		int x = location[0] + (anchor.getWidth() - width) / 2 + xOffset;
		x = Math.max(0, Math.min(x, screen.x - width));
		int y = location[1] - height + yOffset;
		if (y < 0)
			y = location[1] + anchor.getHeight() + yOffset;
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
