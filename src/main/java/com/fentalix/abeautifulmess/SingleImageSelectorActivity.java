/*
 * Lets the user pick one picture for the editor: a camera photo from a grid, a gallery pick, a
 * background from a category menu or a solid color, then choose one of three aspect ratios and
 * continue to EditorActivity. A ViewFlipper holds one panel per STATE_ constant, added at the
 * child index equal to that constant, and changeState moves between them by updating the bar
 * button selection, container size and displayed child. Picking any item returns to STATE_EMPTY
 * and turns the done button into a check mark. Panels are built once, inside a one-shot global
 * layout listener, because their sizes come from measured widths. In-app billing runs alongside:
 * setup leads to an inventory query, whose result hasPurchase reads, and purchase results reach
 * the helper through onActivityResult.
 */
package com.fentalix.abeautifulmess;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.fentalix.abeautifulmess.util.IabHelper;
import com.fentalix.abeautifulmess.util.IabResult;
import com.fentalix.abeautifulmess.util.Inventory;
import com.fentalix.abeautifulmess.util.Purchase;
import com.fentalix.abeautifulmess.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity registers itself as every listener it implements: fling events from the expand tab,
 * menu and purchase callbacks from the backgrounds fragment, and the three billing helper
 * callbacks.
 */
public class SingleImageSelectorActivity extends ActionBarActivity
		implements FlingableImageButton.onFlingListener, ItemCategoriesFragment.onMenuItemClickedListener,
		ItemCategoriesFragment.onPurchaseListener, IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
	private ImageButton mActionBack;
	private ImageButton mActionDone;
	private ImageView mActionTitle;
	private EditableImageView mImage;
	private Uri mImageUri;
	private FlingableImageButton mExpandTab;
	private ImageButton mGalleryButton;
	private ViewFlipper mViewContainer;
	private LinearLayout mArtBar;
	private LinearLayout mCropBar;
	private ImageButton mCropButton;
	private ImageButton mWideCropButton;
	private ImageButton mTallCropButton;
	private ImageButton mSquareCropButton;
	/**
	 * Holds one of the ABMConstants aspect ratio ids; it is read whenever the image frame is sized
	 * and is passed to EditorActivity.
	 */
	private int mAspectRatio;
	private ImageButton mBackgroundButton;
	private ImageButton mPhotoButton;
	private ImageButton mColorButton;
	/**
	 * Each state value is also the ViewFlipper child index of its panel, so
	 * setDisplayedChild(mCurrentState) shows the panel added at that index.
	 */
	public static final int STATE_BACKGROUNDS = 0;
	public static final int STATE_PICTURES = 1;
	public static final int STATE_COLORS = 2;
	public static final int STATE_CROP = 3;
	public static final int STATE_EMPTY = 4;
	/**
	 * Last state entered by one of the setState methods; changeState compares a request against it
	 * so that asking for the current state closes it.
	 */
	private int mCurrentState;
	/**
	 * While true, the done button acts as a purchase button for mCurrentSku instead of saving and
	 * continuing.
	 */
	private boolean mInPurchaseMenu;
	/**
	 * Set once any item has been picked; setInPurchaseMenu uses it to decide between showing the
	 * check mark and hiding the done button.
	 */
	private boolean mImageSet;
	private String mCurrentSku;
	/**
	 * Only cleared in onCreate, so after one successful done press, later presses do nothing in
	 * this activity instance.
	 */
	private boolean mDoneClicked;

	private IabHelper mHelper;
	/**
	 * Stays null until the first successful inventory query; hasPurchase answers false until then.
	 */
	private Inventory mInventory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_image_selector);

		// Square is the starting ratio, matching the square crop button selected in setupCropView.
		mAspectRatio = ABMConstants.ASPECT_RATIO_SQUARE_ID;
		mImageSet = false;
		mDoneClicked = false;

		mViewContainer = (ViewFlipper) findViewById(R.id.inputViewContainer);
		mArtBar = (LinearLayout) findViewById(R.id.selectorBar);
		mExpandTab = (FlingableImageButton) findViewById(R.id.expandTab);
		mExpandTab.setOnFlingListener(this);
		mGalleryButton = (ImageButton) findViewById(R.id.galleryButton);
		// Opens the system picker for external images; the chosen image comes back in
		// onActivityResult under RESULT_LOAD_IMAGE.
		mGalleryButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent galleryIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, ABMConstants.RESULT_LOAD_IMAGE);
			}
		});

		// set up bar button behaviors
		mPhotoButton = (ImageButton) findViewById(R.id.picturesButton);
		mPhotoButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(STATE_PICTURES);
			}
		});
		mBackgroundButton = (ImageButton) findViewById(R.id.backgroundsButton);
		mBackgroundButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(STATE_BACKGROUNDS);
			}
		});
		mColorButton = (ImageButton) findViewById(R.id.colorsButton);
		mColorButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(STATE_COLORS);
			}
		});
		mCropButton = (ImageButton) findViewById(R.id.cropButton);
		mCropButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(STATE_CROP);
			}
		});

		// Panel setup waits for the first layout pass, because the measured sizes of the
		// container, art bar and image parent are zero before it, and every panel size is derived
		// from them.
		ViewTreeObserver vto = mViewContainer.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				// We check which build version we are using. We differentiate between lower version
				// than 16 and newer.
				@Override
				public void onGlobalLayout() {
					Log.i("onGlobalLayout", "viewTreeObserver method called");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// The listener removes itself so the panels are added to the ViewFlipper
						// only once; the removal method has a different name on older API levels.
						mViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						// Deprecated method is used to support older versions
						mViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					setupEditableImageFrame();
					setupPicturesView();
					setupBackgroundsView();
					setupColorsView();
					setupCropView();

					// Entering STATE_EMPTY first gives mCurrentState a known value, so the
					// following call opens the pictures panel instead of being treated as a repeat
					// and toggled closed.
					changeState(STATE_EMPTY);
					changeState(STATE_PICTURES);
				}
			});
		}

		// set up and initialize image
		mImage = (EditableImageView) findViewById(R.id.editableImage);
		// getLargeMemoryClass reports megabytes, so the image view receives the larger heap limit
		// in MB.
		mImage.setAvailableMemory(getAvailableMemory());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_single_image_selector_layout);
		actionBar.setDisplayShowCustomEnabled(true);
		View barCustomView = actionBar.getCustomView();

		mActionBack = (ImageButton) barCustomView.findViewById(R.id.actionBarBackButton);
		mActionBack.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("onClick", "back button pushed in the menu");
				onActionCanceled();
			}
		});
		mActionDone = (ImageButton) barCustomView.findViewById(R.id.actionBarDoneButton);
		mActionDone.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				onActionDone();
			}
		});
		// Hidden until something is selected or a purchasable category is opened;
		// setInPurchaseMenu and the selection handlers reveal it.
		mActionDone.setVisibility(View.INVISIBLE);

		mActionTitle = (ImageView) barCustomView.findViewById(R.id.actionBarTitle);
		mActionTitle.setImageResource(R.drawable.add_images_header);

		// Get base 64 Android public key from console
		String publicKey = "YOUR_BASE64_PUBLIC_KEY";

		// Create helper for InApp billing service using the Base64 Public Key
		mHelper = new IabHelper(this, publicKey);
		// Setup is asynchronous; onIabSetupFinished receives its result and chains the inventory
		// query.
		mHelper.startSetup(this);
	}

	private void setupEditableImageFrame() {

		// compute dimensions
		setupEditableImageParams();

		mImage.setBackgroundResource(R.color.color_grey_solid);
	}

	/**
	 * The image gets the parent's full width and its height minus the art bar, e.g. a 1000 px tall
	 * parent with a 150 px bar leaves 850 px for setAspectRatio to fit into.
	 */
	private void setupEditableImageParams() {
		RelativeLayout parentView = (RelativeLayout) mImage.getParent();
		Log.i("setupEditableImageFrame", "art bar height = " + mArtBar.getMeasuredHeight());
		mImage.setAspectRatio(mAspectRatio, parentView.getMeasuredWidth(),
				parentView.getMeasuredHeight() - mArtBar.getMeasuredHeight());

		// Wide images get a top margin equal to the art bar height; other ratios reset the margin
		// to 0, and addRule with 0 removes any CENTER_VERTICAL rule left from earlier layouts.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImage.getLayoutParams();
		// wide aspect ratio sits directly below the art bar
		if (mAspectRatio == ABMConstants.ASPECT_RATIO_WIDE_ID) {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			params.topMargin = mArtBar.getMeasuredHeight();
		}
		else {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			params.topMargin = 0;
		}
		mImage.setLayoutParams(params);
	}

	/**
	 * In the backgrounds panel the back button shows a close icon and only closes the panel; in
	 * every other state it leaves the activity.
	 */
	private void onActionCanceled() {
		if (mCurrentState == STATE_BACKGROUNDS) {
			changeState(STATE_EMPTY);
		}
		else {
			onBackPressed();
		}
	}

	/**
	 * Done has two roles: it starts a purchase while a purchasable category is open, and otherwise
	 * places the background, saves, and opens the editor only if the image view reports an image.
	 */
	private void onActionDone() {
		if (mInPurchaseMenu) {
			onPurchaseRequest(mCurrentSku);
		}
		else {
			if (!mDoneClicked) {
				mImage.placeBackground();
				if (mImage.isImageSet()) {

					mDoneClicked = true;
					// Saving sets mImageUri, which becomes the editor intent's data next to the
					// aspect ratio extra, so it must run before the intent is built.
					saveEditedImage();

					System.gc();
					Intent editor_intent = new Intent(SingleImageSelectorActivity.this, EditorActivity.class);
					editor_intent.putExtra(ABMConstants.ASPECT_RATIO_ID, mAspectRatio);
					editor_intent.setData(mImageUri);
					startActivity(editor_intent);
				}
			}
		}
	}

	/**
	 * Returns the large heap limit in megabytes, used to size image decoding in EditableImageView.
	 */
	public int getAvailableMemory() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		return am.getLargeMemoryClass();
	}

	public void saveEditedImage() {
		mImageUri = mImage.saveEditedImage();
	}

	/**
	 * Both itemSelected overloads do the same work apart from the logged item: close the panel,
	 * mark an image as set and show the check mark.
	 */
	protected void itemSelected(int state, int item) {
		Log.i("itemSelected", "state = " + state + ", item = " + item);
		changeState(STATE_EMPTY);
		mImageSet = true;
		mActionDone.setVisibility(View.VISIBLE);
		mActionDone.setImageDrawable(getResources().getDrawable(R.drawable.check_mark_selector));
	}

	protected void itemSelected(int state, String item) {
		Log.i("itemSelected", "state = " + state + ", item = " + item);
		changeState(STATE_EMPTY);
		mImageSet = true;
		mActionDone.setVisibility(View.VISIBLE);
		mActionDone.setImageDrawable(getResources().getDrawable(R.drawable.check_mark_selector));
	}

	/**
	 * Builds a four-column photo grid whose square cells are a quarter of the container width,
	 * e.g. 1080 px gives 270 px cells; setStatePictures uses the same quarter width as the
	 * collapsed panel height, so one row shows until the panel is expanded.
	 */
	private void setupPicturesView() {
		final GridView gridView = new GridView(this);
		final PhotoAdapter adapter = new PhotoAdapter(this,
				MasterCollectionController.getCameraImages(this));

		final int elementWidth = mViewContainer.getMeasuredWidth() / 4;
		Log.i("setupPicturesView", "width = " + mViewContainer.getMeasuredWidth());
		Log.i("setupPicturesView", "height = " + mViewContainer.getMeasuredHeight());
		Log.i("setupPicturesView", "elementWidth = " + elementWidth);
		adapter.setElementSize(elementWidth, elementWidth);
		adapter.setElementPadding(6);

		gridView.setBackgroundColor(getResources().getColor(R.color.alpha_black));
		gridView.setNumColumns(4);
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setClipChildren(true);
		gridView.setPadding(0, 0, 0, 0);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gridView.setLayoutParams(params);

		gridView.setAdapter(adapter);
		Log.i("setupPicturesView", "width = " + gridView.getWidth() + ", height = "
				+ gridView.getHeight());
		Log.i("setupPicturesView", "container width = " + mViewContainer.getWidth()
				+ ", container height = " + mViewContainer.getHeight());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String item = ((PhotoData) parent.getItemAtPosition(position)).getPhoto();
				int orientation = ((PhotoData) parent.getItemAtPosition(position)).getOrientation();
				Log.i("onItemClick", "orientation = " + orientation);
				// The stored orientation is passed along so the photo is drawn with the rotation
				// recorded for it.
				mImage.setBackgroundIcon(item, orientation, false, true, true);
				changeState(STATE_EMPTY);
				mImageSet = true;
				mActionDone.setVisibility(View.VISIBLE);
				mActionDone.setImageDrawable(getResources().getDrawable(R.drawable.check_mark_selector));
			}
		});
		// Inserted at index STATE_PICTURES so the state value selects this grid in the
		// ViewFlipper.
		mViewContainer.addView(gridView, STATE_PICTURES);
	}

	/**
	 * The backgrounds panel is a fragment declared in the layout rather than a view built here; it
	 * is only initialised with its menu XML.
	 */
	private void setupBackgroundsView() {
		ItemCategoriesFragment backgroundsView = (ItemCategoriesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentBackgrounds);
		backgroundsView.init(R.xml.menu_backgrounds, false, true, true, true);
	}

	/**
	 * Builds a horizontally scrolling row with one button per color; padding is the container
	 * width divided by 11 on every side, e.g. 1100 px width gives 100 px padding and a button at
	 * least 200 px across.
	 */
	private void setupColorsView() {
		HorizontalScrollView scrollView = new HorizontalScrollView(this);
		LinearLayout colorBar = new LinearLayout(this);
		ArrayList<Integer> colorArray = MasterCollectionController.getColorArray(this);
		for (int i = 0; i < colorArray.size(); i++) {
			final ImageButton colorButton = new ImageButton(this);
			colorButton.setBackgroundColor(colorArray.get(i));
			colorButton.setHorizontalScrollBarEnabled(true);
			colorButton.setScrollContainer(true);
			final int padding = (int) ((float) mViewContainer.getMeasuredWidth() / 11.0f);
			colorButton.setPadding(padding, padding, padding, padding);
			// init stores the color in the anonymous listener and returns it, so each button keeps
			// its own color instead of sharing the loop variable.
			colorButton.setOnClickListener(new View.OnClickListener() {

				private int mButtonColor;

				@Override
				public void onClick(View v) {
					// itemSelected already switches to STATE_EMPTY; the later
					// changeState(STATE_EMPTY) keeps it empty because a repeated state is mapped
					// to STATE_EMPTY.
					itemSelected(STATE_COLORS, mButtonColor);
					mImage.setBgColor(mButtonColor);
					changeState(STATE_EMPTY);
				}

				public View.OnClickListener init(int color) {
					mButtonColor = color;
					return this;
				}
			}.init(colorArray.get(i)));
			colorBar.addView(colorButton);
		}
		scrollView.addView(colorBar);
		mViewContainer.addView(scrollView, STATE_COLORS);
	}

	/**
	 * Each aspect button sets the ratio, resizes the image frame, rescales the current icon, and
	 * leaves exactly one of the three buttons selected.
	 */
	private void setupCropView() {
		mCropBar = (LinearLayout) getLayoutInflater().inflate(R.layout.crop_layout, null);

		mWideCropButton = (ImageButton) mCropBar.findViewById(R.id.wideAspectButton);
		mWideCropButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAspectRatio = ABMConstants.ASPECT_RATIO_WIDE_ID;
				setupEditableImageParams();
				mImage.rescaleIcon();
				mSquareCropButton.setSelected(false);
				mTallCropButton.setSelected(false);
				mWideCropButton.setSelected(true);
			}
		});
		mTallCropButton = (ImageButton) mCropBar.findViewById(R.id.tallAspectButton);
		mTallCropButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAspectRatio = ABMConstants.ASPECT_RATIO_TALL_ID;
				setupEditableImageParams();
				mImage.rescaleIcon();
				mSquareCropButton.setSelected(false);
				mTallCropButton.setSelected(true);
				mWideCropButton.setSelected(false);
			}
		});
		mSquareCropButton = (ImageButton) mCropBar.findViewById(R.id.squareAspectButton);
		mSquareCropButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAspectRatio = ABMConstants.ASPECT_RATIO_SQUARE_ID;
				setupEditableImageParams();
				mImage.rescaleIcon();
				mSquareCropButton.setSelected(true);
				mTallCropButton.setSelected(false);
				mWideCropButton.setSelected(false);
			}
		});
		// Square is selected at start to match the square id set in onCreate.
		mSquareCropButton.setSelected(true);

		// Inserted at index STATE_CROP so setStateCrop can display it by state value.
		mViewContainer.addView(mCropBar, STATE_CROP);
	}

	/**
	 * A request for the current state becomes STATE_EMPTY, so tapping the photos button while the
	 * grid is open closes it. All bar selections and purchase mode are cleared first, and the
	 * entered state reselects its own button. A value matching no case only clears them and leaves
	 * mCurrentState unchanged.
	 */
	public void changeState(int state) {
		Log.i("changeState", "state = " + state);
		if (state == getState()) {
			state = STATE_EMPTY;
		}

		mBackgroundButton.setSelected(false);
		mPhotoButton.setSelected(false);
		mCropButton.setSelected(false);
		mColorButton.setSelected(false);
		setInPurchaseMenu(false);

		switch (state) {
			case STATE_EMPTY:
				setStateEmpty();
				break;
			case STATE_PICTURES:
				setStatePictures();
				break;
			case STATE_BACKGROUNDS:
				setStateBackgrounds();
				break;
			case STATE_COLORS:
				setStateColors();
				break;
			case STATE_CROP:
				setStateCrop();
				break;
		}
	}

	private int getState() {
		return mCurrentState;
	}

	/**
	 * Hides the container, expand tab and gallery button, leaving only the image and the bar.
	 */
	private void setStateEmpty() {
		mCurrentState = STATE_EMPTY;
		mActionBack.setImageDrawable(getResources().getDrawable(R.drawable.back_button_selector));
		mViewContainer.setVisibility(View.GONE);
		mExpandTab.setVisibility(View.GONE);
		mGalleryButton.setVisibility(View.GONE);
		mViewContainer.setDisplayedChild(mCurrentState);
	}

	/**
	 * Sizes the crop panel to a quarter of the container width and anchors it above the selector
	 * bar.
	 */
	private void setStateCrop() {
		mCurrentState = STATE_CROP;
		mCropButton.setSelected(true);
		mActionBack.setImageDrawable(getResources().getDrawable(R.drawable.back_button_selector));
		int height = mCropBar.getMeasuredHeight();
		Log.i("setStateCrop", "height = " + height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mViewContainer.getMeasuredWidth()
						/ 4);
		params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setVisibility(View.VISIBLE);
		mExpandTab.setVisibility(View.GONE);
		mGalleryButton.setVisibility(View.GONE);
		mViewContainer.setDisplayedChild(mCurrentState);
	}

	/**
	 * Height is the container width divided by COLORS_ON_SCREEN, so each padded color button fills
	 * about one slot of that height.
	 */
	private void setStateColors() {
		mCurrentState = STATE_COLORS;
		mColorButton.setSelected(true);
		mActionBack.setImageDrawable(getResources().getDrawable(R.drawable.back_button_selector));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int) (mViewContainer.getMeasuredWidth() / ABMConstants.COLORS_ON_SCREEN));
		params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(mCurrentState);
		mExpandTab.setVisibility(View.GONE);
		mGalleryButton.setVisibility(View.GONE);
		mViewContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Backgrounds take the full height above the selector bar, switch the back button to a close
	 * icon, and tell the fragment it has been shown.
	 */
	private void setStateBackgrounds() {
		mCurrentState = STATE_BACKGROUNDS;
		mBackgroundButton.setSelected(true);
		mActionBack.setImageDrawable(getResources().getDrawable(R.drawable.close_button_selector));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(mCurrentState);
		mExpandTab.setVisibility(View.GONE);
		mGalleryButton.setVisibility(View.GONE);
		mViewContainer.setVisibility(View.VISIBLE);
		ItemCategoriesFragment backgroundsView = (ItemCategoriesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentBackgrounds);
		backgroundsView.onMadeVisible();
	}

	/**
	 * Also the collapse target for a downward fling; the expand tab and gallery button appear only
	 * in this state and in expandView.
	 */
	private void setStatePictures() {
		mCurrentState = STATE_PICTURES;
		mPhotoButton.setSelected(true);
		mActionBack.setImageDrawable(getResources().getDrawable(R.drawable.back_button_selector));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mViewContainer.getMeasuredWidth()
						/ 4);
		params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(mCurrentState);
		mExpandTab.setVisibility(View.VISIBLE);
		mGalleryButton.setVisibility(View.VISIBLE);
		mViewContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the pictures and backgrounds panels expand. The new height is the parent height minus
	 * the tab and art bar heights, e.g. 1800 − (60 + 150) = 1590 px.
	 */
	private void expandView() {
		if (mCurrentState == STATE_PICTURES || mCurrentState == STATE_BACKGROUNDS) {
			RelativeLayout parent = (RelativeLayout) mViewContainer.getParent();
			Log.i("expandView", "tab height = " + mExpandTab.getMeasuredHeight());
			int coveredHeight = mExpandTab.getMeasuredHeight() + mArtBar.getMeasuredHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() - coveredHeight);
			params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
			mViewContainer.setLayoutParams(params);
			mViewContainer.setDisplayedChild(mCurrentState);
			mViewContainer.setVisibility(View.VISIBLE);
			mExpandTab.setVisibility(View.VISIBLE);
			mGalleryButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A fling is ignored if it drifts more than 200 px sideways; otherwise a vertical move over
	 * 100 px at more than 50 px/s expands the panel when upward and restores the pictures panel
	 * when downward.
	 */
	@Override
	public void onFlingDetected(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float SWIPE_MIN_DISTANCE = 100;
		float SWIPE_MAX_OFF_PATH = 200;
		float SWIPE_THRESHOLD_VELOCITY = 50;

		if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
			return;
		}

		// upward swipe
		if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			expandView();
			// downward swipe
		} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			// Called directly rather than through changeState, so a downward fling opens the
			// pictures panel even when it is already the current state.
			setStatePictures();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The helper is disposed before super.onDestroy so its billing service connection is
		// released with the activity.
		mHelper.dispose();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On success the inventory query starts with this activity as listener, so owned items become
	 * known before hasPurchase is asked.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			Log.i("IabSetupFinished", "shit worked yo");
			mHelper.queryInventoryAsync(this);
		}
		else if (result.isFailure()) {
			Log.i("IabSetupFinished", "shit failed yo");
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			Log.i("onQueryInventoryFinished", "shit worked yo");
			mInventory = inv;
			List<String> owned = inv.getAllSkus();
			for (int i = 0; i < owned.size(); i++) {
				Log.i("onQueryInventoryFinished", "owned = " + owned.get(i).toString());
			}
			Log.i("onQueryInventoryFinished", "Inventory = " + mInventory.toString());
		}
		else if (result.isFailure()) {
			Log.i("onQueryInventoryFinished", "shit failed yo");
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isSuccess()) {
			Log.i("onIabPurchaseFinished", "shit worked yo");
			String sku = info.getSku();
			// Get all the new purchases!
			mHelper.queryInventoryAsync(this);
			Log.i("onIabPurchaseFinished", "sku = " + sku);
		}
		else if (result.isFailure()) {
			Log.i("onIabPurchaseFinished", "shit failed yo");
		}
	}

	@Override
	public boolean hasPurchase(String sku) {
		boolean hasPurchase = false;
		if (mInventory != null) {
			SkuDetails details = mInventory.getSkuDetails(sku);
			List<String> owned = mInventory.getAllOwnedSkus();
			for (int i = 0; i < owned.size(); i++) {
				Log.i("hasPurchase", "owned = " + owned.get(i).toString());
			}
			if (details != null) {
				Log.i("hasPurchase", "sku details.price = " + details.getPrice() + ", title = "
						+ details.getTitle());
			}
			Log.i("hasPurchase", "sku = " + sku + ", hasPurchase = " + mInventory.hasPurchase(sku));
			return mInventory.hasPurchase(sku);
		}
		else {
			return hasPurchase;
		}
	}

	@Override
	public void onPurchaseRequest(String sku) {
		if (!sku.equals("")) {
			int requestCode = 15;
			mHelper.launchPurchaseFlow(this, sku, requestCode, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("onActivityResult", "onActivityResult called: requestCode = " + requestCode);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			if (requestCode == ABMConstants.RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
				Uri image = data.getData();

				// Orientation stays 0 when the query returns no cursor or no rows.
				int orientation = 0;
				String[] orientationColumns = { MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.ORIENTATION };

				Cursor cursor = getContentResolver().query(image, orientationColumns, null, null,
						null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						int orientationColumnIndex = cursor
								.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
						cursor.getString(columnIndex);
						orientation = cursor.getInt(orientationColumnIndex);
					}
					cursor.close();
				}

				Log.i("onItemClick", "orientation = " + orientation);
				// A gallery pick follows the same steps as a grid pick, but passes the content Uri
				// instead of a path string.
				mImage.setBackgroundIcon(image, orientation, false, true, true);
				changeState(STATE_EMPTY);
				mImageSet = true;
				mActionDone.setVisibility(View.VISIBLE);
				mActionDone.setImageDrawable(getResources().getDrawable(R.drawable.check_mark_selector));
			}
			else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onPurchaseCategoryClicked(String sku, boolean isPurchasable) {
		Log.i("onPurchaseCategoryClicked", "method entered");
		if (isPurchasable) {
			Log.i("onPurchaseCategoryClicked", "is purchasable");
			mCurrentSku = sku;
			setInPurchaseMenu(true);
		}
		else {
			Log.i("onPurchaseCategoryClicked", "NOT purchasable");
			mCurrentSku = "";
			setInPurchaseMenu(false);
		}
	}

	@Override
	public void onMenuItemClicked(int menu, boolean scalable, boolean rotatable,
			boolean translatable, boolean snappable) {
		mImage.setBackgroundIcon(menu, false, true, true);
		changeState(STATE_EMPTY);
		mImageSet = true;
		mActionDone.setVisibility(View.VISIBLE);
		mActionDone.setImageDrawable(getResources().getDrawable(R.drawable.check_mark_selector));

	}

	@Override
	public void onMenuItemClicked(String menuItemUrl, boolean scalable, boolean rotatable,
			boolean translatable, boolean snappable) {
	}

	/**
	 * Chooses one of three done-button states: purchase icon in purchase mode, check mark once an
	 * image is set, hidden otherwise.
	 */
	public void setInPurchaseMenu(boolean inPurchaseMenu) {
		mInPurchaseMenu = inPurchaseMenu;
		if (mInPurchaseMenu) {
			mActionDone.setVisibility(View.VISIBLE);
			mActionDone.setImageResource(R.drawable.purchase_button_selector);
		}
		else if (mImageSet) {
			mActionDone.setVisibility(View.VISIBLE);
			mActionDone.setImageResource(R.drawable.check_mark_selector);
		}
		else {
			mActionDone.setVisibility(View.INVISIBLE);
		}
	}
}
