/*
 * A RelativeLayout that inflates a control button and an item container, then lays out the added
 * items on an arc of a circle between two angles read from XML attributes. Each addItem call
 * reruns placeItems, which sizes the container to fit the circle and sets each child's margins
 * from its angle. Tapping the control, or tapping an item after its own listener runs, calls
 * switchState. switchState flips mExpanded, can scale the container in or out, and shows or hides
 * it.
 */
package com.capricorn;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmerix.hibot.R;

public class ArcMenu extends RelativeLayout {

	private FrameLayout mItemLayout;
	private ImageView mHintView;
	private float mFromDegrees;
	private float mToDegrees;
	private int mChildSize;
	/**
	 * Starts false, so the first toggle expands the menu.
	 */
	private boolean mExpanded = false;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.arc_menu, this);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcMenu);
		mFromDegrees = a.getFloat(R.styleable.ArcMenu_fromDegrees, 90f);
		mToDegrees = a.getFloat(R.styleable.ArcMenu_toDegrees, 180f);
		// The default item size is 48 dp in pixels, e.g. 96 px at density 2.0.
		mChildSize = a.getDimensionPixelSize(R.styleable.ArcMenu_childSize,
				(int) (48 * getResources().getDisplayMetrics().density));
		a.recycle();
		mItemLayout = (FrameLayout) findViewById(R.id.item_layout);
		mHintView = (ImageView) findViewById(R.id.control_hint);
		findViewById(R.id.control_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchState(true);
			}
		});
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's listener runs first and then the menu toggles. Items are only
				// visible while the menu is expanded, so a tap on an item collapses it.
				listener.onClick(v);
				switchState(true);
			}
		});
		mItemLayout.addView(item);
		placeItems();
	}

	/**
	 * Toggles only when open, so calling this on a closed menu does nothing.
	 */
	public void CloseMenuOutSide(boolean showAnimation) {
		if (mExpanded) {
			switchState(showAnimation);
		}
	}

	public void SetFace(int face) {
		if (face == 1) {
			mHintView.setImageResource(R.drawable.face2);
		} else if (face == 2) {
			mHintView.setImageResource(R.drawable.face1);
		} else {
			mHintView.setImageResource(R.drawable.person);
		}
	}

	private void placeItems() {
		int count = mItemLayout.getChildCount();
		// The angle step between neighbouring items. For example, 90 to 180 degrees with 3 items
		// gives 45 degrees. With zero or one item the step is 0.
		float perDegrees = count > 1 ? (mToDegrees - mFromDegrees) / (count - 1) : 0;
		// The radius is chosen so that the chord between neighbours (2r·sin(step/2)) is 1.1 item
		// sizes. With 48 px items and a 45 degree step, r = 26.4 / sin(22.5°) ≈ 68 px. A single
		// item uses the item size as the radius.
		int radius = count > 1 ? (int) (mChildSize * 0.55f / Math.sin(Math.toRadians(Math.abs(perDegrees) / 2))) : mChildSize;
		ViewGroup.LayoutParams params = mItemLayout.getLayoutParams();
		// A square of side 2r plus one item, so items at the circle's edge still fit. With r = 68
		// and 48 px items the side is 184 px.
		params.width = 2 * radius + mChildSize;
		params.height = params.width;
		mItemLayout.setLayoutParams(params);
		for (int i = 0; i < count; i++) {
			double angle = Math.toRadians(mFromDegrees + perDegrees * i);
			FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(mChildSize, mChildSize);
			// Each item's top-left corner sits on the circle centred at (r, r). At 180 degrees cos
			// is -1, so leftMargin is 0.
			itemParams.leftMargin = radius + (int) (radius * Math.cos(angle));
			itemParams.topMargin = radius + (int) (radius * Math.sin(angle));
			mItemLayout.getChildAt(i).setLayoutParams(itemParams);
		}
	}

	private void switchState(boolean showAnimation) {
		mExpanded = !mExpanded;
		if (showAnimation) {
			// from is 0 when expanding and 1 when collapsing, so the scale runs 0→1 or 1→0 about
			// the container's centre.
			float from = mExpanded ? 0f : 1f;
			Animation animation = new ScaleAnimation(from, 1f - from, from, 1f - from,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(300);
			mItemLayout.startAnimation(animation);
		}
		// Visibility follows the new state whether or not an animation was started.
		mItemLayout.setVisibility(mExpanded ? VISIBLE : INVISIBLE);
	}
}
