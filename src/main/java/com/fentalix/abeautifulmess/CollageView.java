/*
 * Shows a collage template of up to six editable image spots and assembles them into one bitmap.
 * The template is chosen by aspect ratio and collage number. initView must run before anything
 * else: it inflates the template layout, collects the spots and parses the matching XML resource
 * into frame rectangles and a border path. It also schedules one-shot layout listeners that fit
 * the main layout, border overlay and edge overlay to the aspect ratio and scale the design-space
 * paths to the screen. mCurrentImage is the shared cursor: the setImage overloads fill that spot,
 * while taps and clicks close the previous spot and move the cursor. buildCollageBitmap redraws
 * every spot at design size, with the border and edge drawn over them.
 */
package com.fentalix.abeautifulmess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CollageView extends FrameLayout implements
		EditableImageView.onDoubleTapListener,
		EditableImageView.onTapListener {
	private Context mContext;
	private ArrayList<EditableImageView> mCollageImages;
	/**
	 * Index into mCollageImages of the spot that the setImage overloads fill next; tap, click and
	 * setArt move it.
	 */
	private int mCurrentImage;
	private int mAspectRatio;
	/**
	 * Passed to every spot and to the ABMConstants size lookups; a value of 256 or more selects
	 * the 1.0 parse scale in initView.
	 */
	private int mAvailableMemory;
	private CollageXMLParser.CollageData mCollageData;
	private onTapListener mTapListener;
	private onDoubleTapListener mDoubleTapListener;
	private onCollageCompleteListener mCollageCompleteListener;
	private ImageView mBorderView;
	private ImageView mEdgeView;
	/**
	 * Stroke width for the border path; the edge rectangle uses twice this. It is 0 until a layout
	 * listener calls setBorderSize, and drawPath draws nothing while it is 0.
	 */
	private int mBorderSize;
	private Path mEdgePath;
	private PathDrawable mBorderPathDrawable;
	private PathDrawable mEdgePathDrawable;
	private int[] mCollageInputs;
	/**
	 * Height hidden by other UI. It is subtracted from the available height and used as the top
	 * margin for wide collages.
	 */
	private int mCoveredHeight;
	private View mMainLayout;
	/**
	 * Tallest the collage may be. It is written by the main layout listener and read by the border
	 * and edge listeners.
	 */
	private int mMaxHeight;

	public interface onTapListener {
		public void onItemTapped(int inputType);
	}

	public interface onDoubleTapListener {
		public void onItemDoubleTapped(int inputType);
	}

	public interface onCollageCompleteListener {
		public void onCollageComplete();
	}

	public CollageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollageView(Context context) {
		super(context);
	}

	/**
	 * Must be called once before any other method, since every collection and listener field is
	 * assigned here. The aspect ratio and collage_id pick both the layout resource and the XML
	 * resource of the same name.
	 */
	public void initView(Context context, int collage_id,
			int availableMemory, int aspectRatio,
			onTapListener tapListener, onDoubleTapListener doubleListener,
			onCollageCompleteListener collageComplete, int covered_height) {
		Log.i("CollageView", "initView called");
		mContext = context;
		mTapListener = tapListener;
		mDoubleTapListener = doubleListener;
		mCollageCompleteListener = collageComplete;
		mCurrentImage = 0;
		mAvailableMemory = availableMemory;
		mCoveredHeight = covered_height;
		setAspectRatio(aspectRatio);
		mCollageImages = new ArrayList<EditableImageView>();
		int layout = getCollageLayoutIdentifier(aspectRatio, collage_id);
		View view = LayoutInflater.from(context).inflate(layout, null);
		addView(view);

		// Looks up collageSpot1 to collageSpot6 by resource name and skips any the layout lacks.
		// The list keeps the found spots in number order, so a list index matches a spot number
		// only when there are no gaps.
		for (int i = 1; i <= 6; i++) {
			EditableImageView eiv = (EditableImageView) view
					.findViewById(context.getResources().getIdentifier(
							"collageSpot" + i, "id",
							context.getPackageName()));
			if (eiv != null) {
				eiv.setAvailableMemory(mAvailableMemory);
				eiv.setOnTapListener(this);
				eiv.setOnDoubleTapListener(this);
				eiv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("onClick", "collage view clicked");
						// Clicking a spot closes the current one and makes the clicked spot
						// current, using its position in the list.
						onImageSelected(mCollageImages.indexOf(v));
					}
				});
				Log.i("CollageView", "added editable image #" + i);
				mCollageImages.add(eiv);
			}
		}
		// This holds one input type per collected spot, indexed like mCollageImages, and every
		// spot starts as STATE_EMPTY. onTap and onDoubleTap report the stored value for the spot that was
		// touched.
		mCollageInputs = new int[mCollageImages.size()];
		for (int i = 0; i < mCollageInputs.length; i++) {
			mCollageInputs[i] = InputFragment.STATE_EMPTY;
		}
		CollageXMLParser parser = new CollageXMLParser();
		String collage_name = getCollageLayoutName(aspectRatio, collage_id);
		int XMLid = getResources().getIdentifier(collage_name, "xml",
				mContext.getPackageName());
		Log.i("XMLid", "XMLid = " + XMLid);
		// The XML resource shares its name with the layout, so each layout needs a matching file
		// under res/xml.
		XmlPullParser xmlparser = mContext.getResources().getXml(XMLid);
		try {
			// Low-memory devices parse the collage at a reduced scale
			mCollageData = parser.parse(xmlparser,
					(mAvailableMemory >= 256) ? 1.0f : 0.59765625f);
			Log.i("initView", mCollageData.toString());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMainLayout = view.findViewById(R.id.collageLayoutMain);
		ViewTreeObserver mainVto = mMainLayout.getViewTreeObserver();
		if (mainVto.isAlive()) {
			mainVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					Log.i("onGlobalLayout", "viewTreeObserver method called");
					// Removing the listener first makes this sizing run once. Without it, the
					// setLayoutParams call below would trigger another layout pass and re-enter
					// this method.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mMainLayout.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					} else {
						mMainLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
					// The measured height minus the covered strip is the most the collage may use.
					mMaxHeight = mMainLayout.getMeasuredHeight() - mCoveredHeight;
					View parentView = (View) mMainLayout.getParent();
					Log.i("onGlobalLayout",
							"parent width = " + parentView.getMeasuredWidth());
					Log.i("onGlobalLayout",
							"parent height = " + parentView.getMeasuredHeight());
					Log.i("initView",
							"aspectRatio width = "
									+ ABMConstants.getAspectRatioWidthFromId(
											getAspectRatio(), mAvailableMemory));
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMainLayout
							.getLayoutParams();
					Log.i("initView", "params.width = " + params.width
							+ ", params.height = " + params.height);
					params.width = mMainLayout.getMeasuredWidth();
					// Derives the height from the width, then clamps it if needed. For example,
					// with width 1080, a ratio of 0.75 and mMaxHeight 1200: the height is first
					// 1440, then it is clamped to 1200 and the width becomes 1200 * 0.75 = 900,
					// centred horizontally.
					params.height = (int) (params.width / ABMConstants
							.getAspectRatioFromId(getAspectRatio()));
					if (params.height > mMaxHeight) {
						params.height = mMaxHeight;
						params.width = (int) (mMaxHeight * ABMConstants
								.getAspectRatioFromId(getAspectRatio()));
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					}
					// The wide id uses the "wide_" layouts. These are pinned to the top and pushed
					// down by mCoveredHeight, while other ratios sit at the top with no margin.
					// Passing 0 to addRule clears a rule left over from the XML.
					if (mAspectRatio == ABMConstants.ASPECT_RATIO_WIDE_ID) {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						params.topMargin = mCoveredHeight;
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.topMargin = 0;
					}
					mMainLayout.setLayoutParams(params);
					mMainLayout.invalidate();
					// The new params only take effect after another layout pass. This second
					// one-shot listener waits for that pass, so it reads the final width.
					ViewTreeObserver mainVto2 = mMainLayout.getViewTreeObserver();
					if (mainVto2.isAlive()) {
						mainVto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									mMainLayout.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								} else {
									mMainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMainLayout
										.getLayoutParams();
								// Scale from the design-space width, in which the XML paths are
								// defined, to the width on screen. For example, 800 pixels on
								// screen over a design width of 1000 gives 0.8.
								float ratio = (float) params.width
										/ (float) ABMConstants
												.getAspectRatioWidthFromId(
														getAspectRatio(),
														mAvailableMemory);
								Log.i("initView", "params.width = " + params.width
										+ ", params.height = " + params.height);
								// Pairs frame i with spot i, so the XML must not define more
								// frames than the layout has spots.
								for (int i = 0; i < mCollageData.collageFrames
										.size(); i++) {
									mCollageImages
											.get(i)
											.setAspectRatio(
													mCollageData.collageFrames
															.get(i).aspect_ratio_id);
									if (mCollageData.collageFrames.get(i).clip_path != null) {
										mCollageImages
												.get(i)
												.setClipPath(
														mCollageData.collageFrames
																.get(i).clip_path,
														ratio);
									}
								}
							}
						});
					}
				}
			});
		}
		mBorderView = (ImageView) view.findViewById(R.id.borderView);
		ViewTreeObserver vto = mBorderView.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					Log.i("onGlobalLayout", "viewTreeObserver method called");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mBorderView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					} else {
						mBorderView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
					// Repeats the main layout's sizing for the border overlay so that the overlay
					// covers the collage exactly. The clamp relies on mMaxHeight already having
					// been set by the main layout listener.
					View parentView = (View) mMainLayout.getParent();
					Log.i("onGlobalLayoutBorder",
							"parent width = " + parentView.getMeasuredWidth());
					Log.i("onGlobalLayoutBorder",
							"parent height = " + parentView.getMeasuredHeight());
					Log.i("onGlobalLayoutBorder",
							"aspectRatio width = "
									+ ABMConstants.getAspectRatioWidthFromId(
											getAspectRatio(), mAvailableMemory));
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBorderView
							.getLayoutParams();
					Log.i("onGlobalLayoutBorder", "params.width = "
							+ params.width + ", params.height = "
							+ params.height);
					params.width = mBorderView.getMeasuredWidth();
					params.height = (int) (params.width / ABMConstants
							.getAspectRatioFromId(getAspectRatio()));
					if (params.height > mMaxHeight) {
						params.height = mMaxHeight;
						params.width = (int) (mMaxHeight * ABMConstants
								.getAspectRatioFromId(getAspectRatio()));
					}
					if (mAspectRatio == ABMConstants.ASPECT_RATIO_WIDE_ID) {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
						params.topMargin = mCoveredHeight;
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.topMargin = 0;
					}
					Log.i("initView", "params.width = " + params.width
							+ ", params.height = " + params.height);
					Log.i("onGlobalLayoutBorder",
							"mBorderView.width = "
									+ mBorderView.getMeasuredWidth());

					Log.i("onGlobalLayoutBorder",
							"aspectRatio width = "
									+ ABMConstants.getAspectRatioWidthFromId(
											getAspectRatio(), mAvailableMemory));
					float ratio = (float) params.width
							/ (float) ABMConstants.getAspectRatioWidthFromId(
									getAspectRatio(), mAvailableMemory);
					// Wraps the border path scaled by the same width ratio. bringToFront and
					// setClickable(false) keep the overlay above the spots without taking their
					// taps.
					mBorderPathDrawable = new PathDrawable(
							mCollageData.borderPath, ratio);
					mBorderView.setImageDrawable(mBorderPathDrawable);
					mBorderView.bringToFront();
					mBorderView.setClickable(false);
					// Makes mBorderSize nonzero, which enables drawPath, and applies the stroke to
					// the drawable just created.
					setBorderSize(30);
					mBorderView.setLayoutParams(params);
				}
			});
		}
		mEdgeView = (ImageView) findViewById(R.id.edgeView);
		ViewTreeObserver edgevto = mEdgeView.getViewTreeObserver();
		if (edgevto.isAlive()) {
			edgevto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					Log.i("onGlobalLayout", "viewTreeObserver method called");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mEdgeView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					} else {
						mEdgeView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
					View parentView = (View) mMainLayout.getParent();
					Log.i("onGlobalLayoutBorder",
							"parent width = " + parentView.getMeasuredWidth());
					Log.i("onGlobalLayoutBorder",
							"parent height = " + parentView.getMeasuredHeight());
					Log.i("onGlobalLayoutBorder",
							"aspectRatio width = "
									+ ABMConstants.getAspectRatioWidthFromId(
											getAspectRatio(), mAvailableMemory));
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEdgeView
							.getLayoutParams();
					Log.i("onGlobalLayoutBorder", "params.width = "
							+ params.width + ", params.height = "
							+ params.height);
					// The same sizing again, this time for the edge overlay.
					params.width = mEdgeView.getMeasuredWidth();
					params.height = (int) (params.width / ABMConstants
							.getAspectRatioFromId(getAspectRatio()));
					if (params.height > mMaxHeight) {
						params.height = mMaxHeight;
						params.width = (int) (mMaxHeight * ABMConstants
								.getAspectRatioFromId(getAspectRatio()));
					}
					if (mAspectRatio == ABMConstants.ASPECT_RATIO_WIDE_ID) {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
						params.topMargin = mCoveredHeight;
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.topMargin = 0;
					}
					Log.i("initView", "params.width = " + params.width
							+ ", params.height = " + params.height);
					Log.i("onGlobalLayoutBorder",
							"mBorderView.width = "
									+ mEdgeView.getMeasuredWidth());

					Log.i("onGlobalLayoutBorder",
							"aspectRatio width = "
									+ ABMConstants.getAspectRatioWidthFromId(
											getAspectRatio(), mAvailableMemory));
					float ratio = (float) params.width
							/ (float) ABMConstants.getAspectRatioWidthFromId(
									getAspectRatio(), mAvailableMemory);

					// Builds a rectangle around the whole design-size canvas. Its stroke is
					// centred on the canvas boundary, so half of the doubled width falls outside.
					// That leaves a visible frame as wide as the border stroke.
					int pathHeight = ABMConstants.getAspectRatioHeightFromId(
							getAspectRatio(), mAvailableMemory);
					int pathWidth = ABMConstants.getAspectRatioWidthFromId(
							getAspectRatio(), mAvailableMemory);
					mEdgePath = new Path();
					mEdgePath.moveTo(0.0f, 0.0f);
					mEdgePath.lineTo(0.0f, pathHeight);
					mEdgePath.lineTo(pathWidth, pathHeight);
					mEdgePath.lineTo(pathWidth, 0.0f);
					mEdgePath.lineTo(0.0f, 0.0f);

					mEdgePathDrawable = new PathDrawable(mEdgePath, ratio);
					mEdgeView.setImageDrawable(mEdgePathDrawable);
					mEdgeView.bringToFront();
					mEdgeView.setClickable(false);
					mEdgeView.setLayoutParams(params);
					setBorderSize(30);
				}
			});
		}
	}

	/**
	 * Builds the resource name. For example, the tall id with collage_id 3 gives "collage_tall_3",
	 * and an unmatched ratio only logs and gives "collage_3".
	 */
	private String getCollageLayoutName(int aspect_ratio, int collage_id) {
		String collage_name = "collage_";
		switch (aspect_ratio) {
		case ABMConstants.ASPECT_RATIO_TALL_ID:
			collage_name += "tall_";
			break;
		case ABMConstants.ASPECT_RATIO_SQUARE_ID:
			collage_name += "square_";
			break;
		case ABMConstants.ASPECT_RATIO_WIDE_ID:
			collage_name += "wide_";
			break;
		default:
			Log.i("getCollageLayoutIdentifier", "This broked");
		}
		collage_name += collage_id;
		return collage_name;
	}

	/**
	 * Returns 0 if no layout has that name, and the inflate call in initView would then fail.
	 */
	private int getCollageLayoutIdentifier(int aspect_ratio, int collage_id) {
		String collage_name = getCollageLayoutName(aspect_ratio, collage_id);
		return getResources().getIdentifier(collage_name, "layout",
				mContext.getPackageName());
	}

	public int getAspectRatio() {
		return mAspectRatio;
	}

	public void setAspectRatio(int aspectRatio) {
		mAspectRatio = aspectRatio;
	}
	
	public int getBorderSize() {
		return mBorderSize;
	}

	/**
	 * The edge drawable gets double the width for the reason given in the edge listener.
	 * invalidate redraws this view with the new strokes.
	 */
	public void setBorderSize(int borderSize) {
		mBorderSize = borderSize;
		if (mBorderPathDrawable != null) {
			mBorderPathDrawable.setStrokeWidth(mBorderSize);
		}
		if (mEdgePathDrawable != null) {
			mEdgePathDrawable.setStrokeWidth(mBorderSize*2);
		}
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i("onDraw", "onDraw called - CollageView");
		
		// Redraws each spot onto this view's canvas and then strokes the border and edge over
		// them, so the paths stay on top.
		for (int i = 0; i < mCollageImages.size(); i++) {
			mCollageImages.get(i).draw(canvas);
		}
		drawPath(canvas);
	}

	
	/**
	 * Draws unscaled paths on the given canvas. The paths are in design space, which matches the
	 * full-size bitmap in buildCollageBitmap.
	 */
	private void drawPath(Canvas canvas) {
		Log.i("drawPath", "drawPath called");
		if (mBorderSize > 0) {
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mBorderSize);
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			// save and restore keep the canvas state unchanged for the caller.
			canvas.save();
			canvas.drawPath(mCollageData.borderPath, paint);
			paint.setStrokeWidth(mBorderSize*2);
			canvas.drawPath(mEdgePath, paint);
			canvas.restore();
		}
	}
	
	/**
	 * Closes the current spot if editing has started, then looks for the first unset spot and
	 * moves the cursor there. Only when every spot is set does it fit each background to its
	 * frame's size and aspect ratio. Returns whether the collage is complete.
	 */
	public boolean setArt() {
		boolean collage_complete = true;
		if (mCollageImages.get(mCurrentImage).isImageStarted()) {
			mCollageImages.get(mCurrentImage).setIsImageSet(true);
		}
		// The loop condition stops at the first unset spot, so mCurrentImage lands on the lowest
		// unset index.
		for (int i = 0; i < mCollageImages.size() && collage_complete; i++) {
			collage_complete = mCollageImages.get(i).isImageSet();
			if (!collage_complete) {
				mCurrentImage = i;
			}
		}
		if (collage_complete) {
			for (int i = 0; i < mCollageImages.size(); i++) {
				CollageXMLParser.CollageFrame frame = mCollageData.collageFrames
						.get(i);
				mCollageImages.get(i).setAspectRatio(frame.aspect_ratio_id);
				mCollageImages.get(i)
						.placeBackground(frame.width, frame.height);
			}
		}
		return collage_complete;
	}

	/**
	 * Stops at the first unset spot. An empty spot list counts as complete.
	 */
	public boolean isCollageComplete() {
		boolean completed = true;
		for (int i = 0; i < mCollageImages.size(); i++) {
			completed = mCollageImages.get(i).isImageSet();
			if (!completed) {
				break;
			}
		}
		return completed;
	}

	public void onImageSelected(int index) {
		Log.i("imageSelected", "index = " + index);
		// Bounds checks guard the cursor before the previous spot is closed; a started spot is
		// marked set when the user leaves it.
		if (mCollageImages.size() > 0 && mCurrentImage >= 0
				&& mCurrentImage < mCollageImages.size()
				&& mCollageImages.get(mCurrentImage).isImageStarted()) {
			mCollageImages.get(mCurrentImage).setIsImageSet(true);
		}
		mCurrentImage = index;
	}

	/**
	 * Applies a resource image to spot index. On an empty list the add only succeeds for index 0,
	 * since ArrayList.add rejects any other position there.
	 */
	public void setImageAtIndex(int index, int image) {
		Log.i("CollageView", "setImageAtIndex called");
		if (mCollageImages.isEmpty()) {
			mCollageImages.add(index, new EditableImageView(mContext));
		}
		mCollageImages.get(index).setBackgroundIcon(image, false, true, false);
		// The spot that gets marked as set is the one at mCurrentImage; setImage passes
		// mCurrentImage as index, so in that path it is the same spot.
		mCollageImages.get(mCurrentImage).setIsImageSet(true);
		// The completion listener fires on every fill that leaves all spots set, not just the
		// first one.
		if (isCollageComplete()) {
			mCollageCompleteListener.onCollageComplete();
		}
		invalidate();
	}

	public void setImage(int input_type, int image) {
		// Records the input type so that a later tap on this spot can report it.
		mCollageInputs[mCurrentImage] = input_type;
		// STATE_COLORS is applied as a background colour and completes the spot here. Every other type
		// goes through setImageAtIndex.
		if (input_type == InputFragment.STATE_COLORS) {
			mCollageImages.get(mCurrentImage).setBgColor(image);
			mCollageImages.get(mCurrentImage).setIsImageSet(true);
			if (isCollageComplete()) {
				mCollageCompleteListener.onCollageComplete();
			}
		} else {
			setImageAtIndex(mCurrentImage, image);
		}
	}

	/**
	 * Loads an image given by string into the current spot at its frame's design size, so the
	 * bitmap matches the rectangle it is drawn into later.
	 */
	public void setImage(String image, int orientation) {
		mCollageInputs[mCurrentImage] = InputFragment.STATE_PICTURES;
		if (mCollageImages.isEmpty()) {
			mCollageImages.add(mCurrentImage, new EditableImageView(mContext));
		}
		int frameWidth = mCollageData.collageFrames.get(mCurrentImage).width;
		int frameHeight = mCollageData.collageFrames.get(mCurrentImage).height;
		mCollageImages.get(mCurrentImage).setBackgroundIcon(image, orientation,
				frameWidth, frameHeight, false, true, false);
		mCollageImages.get(mCurrentImage).setIsImageSet(true);
		if (isCollageComplete()) {
			mCollageCompleteListener.onCollageComplete();
		}
		invalidate();
	}

	/**
	 * Same as the string overload, but the image comes from a Uri.
	 */
	public void setImage(Uri image, int orientation) {
		mCollageInputs[mCurrentImage] = InputFragment.STATE_PICTURES;
		if (mCollageImages.isEmpty()) {
			mCollageImages.add(mCurrentImage, new EditableImageView(mContext));
		}
		int frameWidth = mCollageData.collageFrames.get(mCurrentImage).width;
		int frameHeight = mCollageData.collageFrames.get(mCurrentImage).height;
		mCollageImages.get(mCurrentImage).setBackgroundIcon(image, orientation,
				frameWidth, frameHeight, false, true, false);
		mCollageImages.get(mCurrentImage).setIsImageSet(true);
		if (isCollageComplete()) {
			mCollageCompleteListener.onCollageComplete();
		}
		invalidate();
	}

	/**
	 * Renders the finished collage at design size. An ARGB_8888 bitmap takes 4 bytes per pixel, so
	 * 1000 by 1000 is 4,000,000 bytes; this is why gc is requested before allocating and before
	 * each spot.
	 */
	public Bitmap buildCollageBitmap() {
		System.gc();
		int height = ABMConstants.getAspectRatioHeightFromId(mAspectRatio,
				mAvailableMemory);
		int width = ABMConstants.getAspectRatioWidthFromId(mAspectRatio,
				mAvailableMemory);
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		for (int i = 0; i < mCollageImages.size(); i++) {
			System.gc();
			CollageXMLParser.CollageFrame frame = mCollageData.collageFrames
					.get(i);
			// Each spot renders its own bitmap. Passing a null source rect to drawBitmap scales
			// the whole bitmap into the frame rectangle, which is already in design coordinates,
			// so no ratio is applied here.
			Bitmap bm = mCollageImages.get(i).drawCanvas();

			tempCanvas.save();
			Rect rect = new Rect(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height);
			tempCanvas.drawBitmap(bm, null, rect, paint);
			tempCanvas.restore();
		}
		// The border and edge are drawn last so that they sit over every spot.
		drawPath(tempCanvas);
		return canvasBitmap;
	}

	@Override
	public void onTap(int id) {
		for (int i = 0; i < mCollageImages.size(); i++) {
			if (mCollageImages.get(i).getId() == id) {
				if (mCollageImages.size() > 0 && mCurrentImage >= 0
						&& mCurrentImage < mCollageImages.size()
						&& mCollageImages.get(mCurrentImage).isImageStarted()) {
					mCollageImages.get(mCurrentImage).setIsImageSet(true);
				}
				mCurrentImage = i;
				int input = mCollageInputs[mCurrentImage];
				mTapListener.onItemTapped(input);
				Log.i("onTap", "mCurrentImage set!");
				break;
			}
		}

	}

	@Override
	public void onDoubleTap(int id) {
		Log.i("onDoubleTap", "method called");
		for (int i = 0; i < mCollageImages.size(); i++) {
			if (mCollageImages.get(i).getId() == id) {
				if (mCollageImages.size() > 0 && mCurrentImage >= 0
						&& mCurrentImage < mCollageImages.size()
						&& mCollageImages.get(mCurrentImage).isImageStarted()) {
					mCollageImages.get(mCurrentImage).setIsImageSet(true);
				}
				mCurrentImage = i;
				int input = mCollageInputs[mCurrentImage];
				mDoubleTapListener.onItemDoubleTapped(input);
				Log.i("onTap", "mCurrentImage set!");
				break;
			}
		}
	}

	@Override
	public void onLayerDoubleTap(Typeface type, int id, String text) {
		// Do nothing
	}
}
