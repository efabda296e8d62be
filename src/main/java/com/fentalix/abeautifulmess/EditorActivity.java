/*
 * Runs the photo editor screen. It takes an image URI and an aspect ratio id from the launching
 * intent, places that image as the background once the views are measured, and lets the user add
 * borders, doodles, phrases, text and filters as layers on an EditableImageView. Two int fields
 * drive the screen: mCurrentState picks the ViewFlipper panel and the highlighted toolbar button,
 * and mEditingState, set by setMode, picks which bars show and what the action bar's back and done
 * buttons do. Done while selecting saves the composed bitmap as a JPEG and opens ShareActivity.
 * Billing runs through IabHelper: setup, then an inventory query whose result hasPurchase reads.
 */
package com.fentalix.abeautifulmess;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fentalix.abeautifulmess.FilterLoaderTask.FilterInput;
import com.fentalix.abeautifulmess.util.IabHelper;
import com.fentalix.abeautifulmess.util.IabResult;
import com.fentalix.abeautifulmess.util.Inventory;
import com.fentalix.abeautifulmess.util.Purchase;
import com.fentalix.abeautifulmess.util.SkuDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the callback target for four sources: the image view's double-tap and filter
 * events, menu clicks and purchase requests from the category fragments, and IabHelper's setup,
 * inventory and purchase results.
 */
public class EditorActivity extends ActionBarActivity implements
		EditableImageView.onDoubleTapListener,
		EditableImageView.onFilterListener,
		ItemCategoriesFragment.onMenuItemClickedListener,
		ItemCategoriesFragment.onPurchaseListener,
		IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener

{
	private EditableImageView mEditableImage;
	private Uri mImageUri;
	private ImageButton mFiltersButton, mBordersButton, mTextButton, mDoodlesButton, mPhrasesButton;
	private LinearLayout mArtBar, mColorBar;
	private ViewFlipper mViewContainer;
	private ImageButton mActionBack, mActionDone;
	private ImageView mActionTitle;
	private SeekBar mOpacityBar;
	private boolean mEditingText;
	/**
	 * Index of the text layer being re-edited, or -1 when the next completed text should become a
	 * new layer. completeText branches on it.
	 */
	private int mEditingLayer = -1;
	protected Typeface mCurrentFont;
	private String mEditingString;
	private EditText mEditText;
	private Vibrator mVibrator;
	public static final String OPEN_BACKGROUND_TAG = "open_background";
	
	/**
	 * The MODE_ values are held in mEditingState. setMode uses them to choose bar visibility, and
	 * onActionDone and onActionCancelItem use them to choose what done and back do.
	 */
	private static final int MODE_PLACING = 1;
	private static final int MODE_SELECTING = 2;
	private static final int MODE_BACKGROUND = 3;
	private static final int MODE_FILTER = 4;
	private static final int MODE_TEXT = 5;
	private static final int MODE_PURCHASABLE = 6;
	private int mEditingState; 
	
	/**
	 * Values 0 to 5 double as child indices of mViewContainer, passed to setDisplayedChild.
	 * Children 4 and 5 are added by setupTextEntry and setupFilterEntry at those indices.
	 * STATE_FILTERS and STATE_EMPTY are never used as indices: filters display child
	 * STATE_FILTER_EDIT, and empty hides the container.
	 */
	private static final int STATE_BORDERS = 0, STATE_DOODLES = 1, STATE_PHRASES = 2, STATE_TEXT = 3, STATE_TEXT_ENTRY = 4, STATE_FILTER_EDIT = 5, STATE_FILTERS = 6, STATE_EMPTY = 7;
	private int mCurrentState;
	/**
	 * Aspect ratio id from the intent, 0 when the extra is missing. It goes to
	 * EditableImageView.setAspectRatio, decides the layout rule in the layout listener, and is
	 * forwarded to ShareActivity.
	 */
	private int mAspectRatio;
	private static final String TAG = "EditorActivity";
	private ImageButton mEditTextButton;
	private SeekBar mFilterSeekBar;
	private LinearLayout mFilterBar;
	/**
	 * Chooses what the filter seek bar edits. FILTER_MODE_NONE means the list of filters is shown
	 * in place of the bar.
	 */
	private int mFilterMode;
	private static final int FILTER_MODE_NONE = 0, FILTER_MODE_OPACITY = 1, FILTER_MODE_BRIGHTNESS = 2, FILTER_MODE_CONTRAST = 3;
	private ImageButton mFilterOpacityButton;
	private ImageButton mFilterBrightnessButton;
	private ImageButton mFilterContrastButton;
	private ImageButton mFilterMenuButton;
	protected float mRotatedDegrees;
	private IabHelper mHelper;
	/**
	 * SKU of the purchasable category last clicked. An empty string means none; setStateEmpty
	 * clears it, and onPurchaseRequest ignores the empty value.
	 */
	private String mCurrentSku;
    /**
     * Stays null until the first successful inventory query, and hasPurchase returns false until
     * then.
     */
    private Inventory mInventory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		

		Log.d(TAG, "Creating IAB helper.");
		Intent intent = getIntent();
		// The data URI may be a bare path with no scheme. The first layout listener turns it into
		// a file URI before reading its path.
		mImageUri = intent.getData();
		mAspectRatio = getIntent().getIntExtra(ABMConstants.ASPECT_RATIO_ID, 0);

		// Used only to give short haptic feedback when a layer is double-tapped.
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mEditTextButton = (ImageButton) findViewById(R.id.editTextButton);
		mEditTextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openTextEntry(mCurrentFont ,mEditingString);
			}
		});
		
		mColorBar = (LinearLayout) findViewById(R.id.colorBarView);
		mArtBar = (LinearLayout) findViewById(R.id.artBarView);
		mViewContainer = (ViewFlipper) findViewById(R.id.inputViewContainer);
		mViewContainer.setClickable(false);
		mOpacityBar = (SeekBar) findViewById(R.id.opacityBar);
		setupOpacityBar();
		
		mFiltersButton = (ImageButton) findViewById(R.id.filtersButton);
		mFiltersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeState(STATE_FILTERS);
			}
		});
		
		mBordersButton = (ImageButton) findViewById(R.id.bordersButton);
		setupBordersView();
		mBordersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeState(STATE_BORDERS);
			}
		});
		
		mTextButton = (ImageButton) findViewById(R.id.textButton);
		setupTextView();
		mTextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeState(STATE_TEXT);
			}
		});
		
		mDoodlesButton = (ImageButton) findViewById(R.id.doodlesButton);
		setupDoodlesView();
		mDoodlesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeState(STATE_DOODLES);
			}
		});
		
		mPhrasesButton = (ImageButton) findViewById(R.id.phrasesButton);
		setupPhrasesView();
		mPhrasesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeState(STATE_PHRASES);
			}
		});
		
		// setupTextEntry must run before setupFilterEntry. Each inserts its panel into
		// mViewContainer at a fixed index, 4 and then 5, so the text panel has to be there before
		// index 5 is used.
		setupTextEntry();
		setupFilterEntry();
		mEditableImage = (EditableImageView) findViewById(R.id.editableImage);
		// getLargeMemoryClass reports a heap limit in megabytes, which the image view receives as
		// its memory budget.
		mEditableImage.setAvailableMemory(getAvailableMemory());
		mEditableImage.setOnDoubleTapListener(this);
		mEditableImage.setOnFilterListener(this);

		View parentView = (View) mEditableImage.getParent();

		mEditableImage.setMaxWidth(parentView.getWidth());
		mEditableImage.setMaxHeight((int) (parentView.getWidth() * ABMConstants.getAspectRatioFromId(mAspectRatio)));
		
        // The color buttons are built after the first layout pass because their padding comes from
        // mOpacityBar's measured width, which is zero before measuring. The listener removes
        // itself so the bar is filled once. API 16 and later use the new removal name, and older
        // versions use the deprecated one.
        ViewTreeObserver colorVto = mColorBar.getViewTreeObserver(); 
        colorVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
             @SuppressLint("NewApi") @Override 
             public void onGlobalLayout() { 
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
                       mColorBar.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
                  } else { 
                       mColorBar.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                  } 

                  setupColorBar();
             } 
        }); 
		
        
        // Lays out the background image once the view has been measured
        ViewTreeObserver vto = mEditableImage.getViewTreeObserver(); 
        // This listener only removes itself once mImageUri is non-null. Until then it stays
        // registered and does nothing on each layout pass. When it runs, the background is loaded
        // only after the image view has a real measured size.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
             @SuppressLint("NewApi") @Override 
             public void onGlobalLayout() { 
                  if (mImageUri != null) { 
                       Log.i("onGlobalLayout", "onGlobalyLayout called"); 
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
                            mEditableImage.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
                       } else { 
                            mEditableImage.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                       } 
                       
                       Log.i(TAG, mImageUri.toString());
                       Log.i(TAG, "width = " + mEditableImage.getWidth());
                       Log.i(TAG, "height = " + mEditableImage.getHeight());
          			
                       setMode(MODE_BACKGROUND);
                       
                       // The changeState(STATE_EMPTY) at the end of onCreate has already set
                       // mCurrentState to STATE_EMPTY. This call therefore takes changeState's
                       // repeat branch, which also calls setMode(MODE_SELECTING) before
                       // setStateEmpty runs.
                       changeState(STATE_EMPTY);

                       Log.i("mImageUri", "IsAbsolute = " + mImageUri.isAbsolute());
                       
                       if (!mImageUri.isAbsolute()) {
                    	   mImageUri = Uri.parse("file://" + mImageUri);
                       }
                       
                       View parentView = (View) mEditableImage.getParent();

                       Log.i("onGlobalLayout", "parent width = " + parentView.getMeasuredWidth());
                       Log.i("onGlobalLayout", "parent height = " + parentView.getMeasuredHeight());
                       
                       
                       // The art bar's height is taken off the parent height. Example: a 1080×1500
                       // parent with a 200 px art bar gives the image view 1080×1300 to fit the
                       // ratio into.
                       mEditableImage.setAspectRatio(mAspectRatio, parentView.getMeasuredWidth(), parentView.getMeasuredHeight() - mArtBar.getMeasuredHeight());
                       RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditableImage.getLayoutParams(); 
           			   // The wide aspect ratio id is pinned below the art bar by a top margin equal to
           			   // the art bar's height. Every other id is aligned to the top with no margin
           			   // and the vertical centering rule cleared.
           			   if (mAspectRatio == ABMConstants.ASPECT_RATIO_WIDE_ID) {
           				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
           				params.topMargin = mArtBar.getMeasuredHeight();
           			   } else {
           				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
           				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
           				params.topMargin = 0;
           			   }
           			mEditableImage.setLayoutParams(params);
     			    // The background is loaded from the resolved file path of mImageUri.
     			    mEditableImage.setBackgroundIcon(mImageUri.getPath(), 0, false, true, true);
                    
     			   // A second one-shot listener calls placeBackground after the layout pass caused
     			   // by the new layout params and background. rescaleIcon below runs at once,
     			   // before that pass.
     			   ViewTreeObserver vto = mEditableImage.getViewTreeObserver(); 
     			   vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
     			        @Override 
     			        public void onGlobalLayout() { 
     			             Log.i("onGlobalLayout2", "onGlobalyLayout2 called"); 
     			             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
     			                  mEditableImage.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
     			             } else { 
     			                  mEditableImage.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
     			             } 
     			             mEditableImage.placeBackground();
     			        } 
     			   });
                    mEditableImage.rescaleIcon();
                    
         			// mActionTitle already exists here because setupActionBar runs inside
         			// onCreate, before any layout callback can fire.
         			mActionTitle.setImageResource(R.drawable.edit_header);
         			setMode(MODE_SELECTING);
                  } 
             } 
        }); 
		
		setupActionBar();
		
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup finishes asynchronously in onIabSetupFinished, which starts the inventory query.
        mHelper.startSetup(this);
        
        // mCurrentState starts at 0 (STATE_BORDERS), so this call does not hit changeState's
        // repeat branch. It only hides the panel container and sets the header and back icon,
        // which need setupActionBar to have run first.
        changeState(STATE_EMPTY);
	}
	
	/**
	 * Returns the large-heap memory class in megabytes, handed to EditableImageView in onCreate.
	 */
	public int getAvailableMemory() {
	    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    
	    return am.getLargeMemoryClass();
	}
	
	/**
	 * Replaces the stock action bar with a custom layout holding back, done and a title image.
	 * setMode and the setState methods write to these three views, so this must run before any of
	 * them.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_layout);
		actionBar.setDisplayShowCustomEnabled(true);

		View barCustomView = actionBar.getCustomView();
		mActionBack = (ImageButton) barCustomView
				.findViewById(R.id.actionBarBackButton);
		mActionBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i("onClick", "back button pushed in the menu");
				onActionCancelItem();
			}
		});
		mActionDone = (ImageButton) barCustomView
				.findViewById(R.id.actionBarDoneButton);
		mActionDone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onActionDone();
			}
		});

		mActionTitle = (ImageView) barCustomView
				.findViewById(R.id.actionBarTitle);
		mActionTitle.setImageResource(R.drawable.scale_crop_header);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Done resets the text-editing fields first and then acts on mEditingState. Each branch
	 * decides whether the mode moves on.
	 */
	private void onActionDone() {
		mEditingText = false;
		mEditingString = "";
		if (mEditingState == MODE_SELECTING) {
			// The image is saved before ShareActivity starts, because saveEditedImage replaces
			// mImageUri with the saved file's path. A failed save keeps the editor open.
			if (!saveEditedImage()) {
				return;
			}
			System.gc();
            Intent image_complete_intent = new Intent(this, ShareActivity.class);
            image_complete_intent.setData(mImageUri);
            image_complete_intent.putExtra(ABMConstants.ASPECT_RATIO_ID, mAspectRatio);
            startActivity(image_complete_intent);
		} else if (mEditingState == MODE_PLACING) {
			// placeArt returning false leaves the editor in placing mode, so the layer can still
			// be adjusted.
			if (mEditableImage.placeArt()) {
	                 TutorialFragment myFrag
	                     = (TutorialFragment)getSupportFragmentManager()
	                         .findFragmentById(R.id.fragmentTutorial);
	                 myFrag.initTutorial("tutorial_double_tap");
	            setMode(MODE_SELECTING); 
			}

		} else if (mEditingState == MODE_BACKGROUND) {
			if (mEditableImage.placeBackground()) {
				mActionTitle.setImageResource(R.drawable.edit_header);
				setMode(MODE_SELECTING);
			}
		} else if (mEditingState == MODE_FILTER) {
			// The filter is committed, and then the panel is closed. mCurrentState is
			// STATE_FILTER_EDIT here, so changeState goes straight to setStateEmpty before setMode
			// switches to selecting.
			mEditableImage.finalizeFilter();
			mActionTitle.setImageResource(R.drawable.edit_header);
			changeState(STATE_EMPTY);
			setMode(MODE_SELECTING);
		} else if (mEditingState == MODE_TEXT) {
			// completeText clears mEditingText again and picks placing or selecting mode,
			// depending on whether any text was entered.
			mEditingText = true;
			completeText();
		} else if (mEditingState == MODE_PURCHASABLE) {
			// The purchase flow is started for the SKU saved by onPurchaseCategoryClicked. The
			// mode returns to selecting right away, and the result arrives later in
			// onIabPurchaseFinished.
			onPurchaseRequest(mCurrentSku);
			setMode(MODE_SELECTING);
		}
	}

	/**
	 * Back or close acts on mEditingState. In selecting and purchasable modes it first closes an
	 * open panel, and it only shows the start-over dialog when no panel is open.
	 */
	protected void onActionCancelItem() {
		mEditingLayer = -1;
		mEditingText = false;
		mEditingString = "";
		if (mEditingState == MODE_PLACING) {
			// Cancelling placement calls deleteLayer on the image view before returning to
			// selecting mode.
			mEditableImage.deleteLayer();
			setMode(MODE_SELECTING);
		} else if (mEditingState == MODE_SELECTING) {
			if (mCurrentState != STATE_EMPTY) {
				changeState(STATE_EMPTY);
				setMode(MODE_SELECTING);
			} else {
				onBackPressed();
			}
		} else if (mEditingState == MODE_FILTER) {
			// clearFilter drops the filter being previewed. This is the counterpart of
			// finalizeFilter in onActionDone.
			mEditableImage.clearFilter();
			changeState(STATE_EMPTY);
			setMode(MODE_SELECTING);
		} else if (mEditingState == MODE_TEXT) {
			changeState(STATE_EMPTY);
			setMode(MODE_SELECTING);
			// The keyboard opened by openTextEntry is closed explicitly, because hiding the panel
			// does not close it.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		} else if (mEditingState == MODE_PURCHASABLE) {
			if (mCurrentState != STATE_EMPTY) {
				changeState(STATE_EMPTY);
				setMode(MODE_SELECTING);
			} else {
				onBackPressed();
			}

		}
	}

	/**
	 * The mode is stored first, and filter mode on the image view is switched off. Only the
	 * MODE_FILTER case turns it back on, so leaving filter mode through any other mode always
	 * clears it. Modes not matched by a case are only stored.
	 */
	private void setMode(int mode) {
		mEditingState = mode;
		mEditableImage.setInFilterMode(false);
		switch (mode) {
		case MODE_SELECTING:
			mColorBar.setVisibility(View.GONE);
			mOpacityBar.setVisibility(View.GONE);
			mArtBar.setVisibility(View.VISIBLE);
			mEditTextButton.setVisibility(View.GONE);
			// setMode reads mCurrentState here, so callers change the state before the mode. Done
			// shows only when no panel is open; otherwise it is hidden and back becomes a close
			// button.
			if (mCurrentState == STATE_EMPTY) { 
				mActionDone.setVisibility(View.VISIBLE);
				mActionDone.setImageResource(R.drawable.done_button_selector);
				mActionBack.setImageResource(R.drawable.back_button_selector);
			} else {
				mActionDone.setVisibility(View.INVISIBLE);
				mActionBack.setImageResource(R.drawable.close_button_selector);
			}
			break;

		case MODE_PLACING:
			mColorBar.setVisibility(View.VISIBLE);
			mOpacityBar.setVisibility(View.VISIBLE);
			// setProgress fires the opacity bar's listener, which does not check fromUser. The
			// layer's current alpha is therefore written back to it unchanged.
			mOpacityBar.setProgress(mEditableImage.getLayerAlpha());
			mArtBar.setVisibility(View.GONE);
			mActionDone.setVisibility(View.VISIBLE);
			mActionBack.setImageResource(R.drawable.close_button_selector);
			mActionDone.setImageResource(R.drawable.check_mark_selector);
			// The edit-text button appears only for a text layer, flagged by onLayerDoubleTap, and
			// its tap reopens text entry with the stored font and string.
			if (mEditingText) {
				mEditTextButton.setVisibility(View.VISIBLE);
				 TutorialFragment myFrag
	                 = (TutorialFragment)getSupportFragmentManager()
	                     .findFragmentById(R.id.fragmentTutorial);
	             myFrag.initTutorial("tutorial_text_edit"); 
			} else {
				mEditTextButton.setVisibility(View.GONE);
			}

			break;

		// Background mode hides every bar but leaves the action buttons as they were.
		case MODE_BACKGROUND:
			mEditTextButton.setVisibility(View.GONE);
			mColorBar.setVisibility(View.GONE);
			mArtBar.setVisibility(View.GONE);
			mOpacityBar.setVisibility(View.GONE);
			break;

		case MODE_TEXT:
			mEditTextButton.setVisibility(View.GONE);
			mColorBar.setVisibility(View.GONE);
			mArtBar.setVisibility(View.GONE);
			mOpacityBar.setVisibility(View.GONE);
			mActionDone.setVisibility(View.VISIBLE);
			mActionDone.setImageResource(R.drawable.check_mark_selector);			
			break;

		case MODE_FILTER:
			mEditTextButton.setVisibility(View.GONE);
			mEditableImage.setInFilterMode(true);
			mColorBar.setVisibility(View.GONE);
			mArtBar.setVisibility(View.GONE);
			mOpacityBar.setVisibility(View.GONE);
			mActionBack.setImageResource(R.drawable.close_button_selector);
			mActionDone.setVisibility(View.VISIBLE);
			mActionDone.setImageResource(R.drawable.check_mark_selector);
			break;
		case MODE_PURCHASABLE:
			mEditTextButton.setVisibility(View.GONE);
			mColorBar.setVisibility(View.GONE);
			mOpacityBar.setVisibility(View.GONE);
			mArtBar.setVisibility(View.VISIBLE);
			mActionBack.setImageResource(R.drawable.close_button_selector);
			mActionDone.setVisibility(View.VISIBLE);
			mActionDone.setImageResource(R.drawable.purchase_button_selector);			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asking for the state that is already current toggles it off. Example: tapping Borders twice
	 * first shows the borders panel, then sets mCurrentState to STATE_EMPTY, switches to selecting
	 * mode and runs setStateEmpty. All five toolbar highlights are cleared, and the chosen
	 * setState method reselects one.
	 */
	public void changeState(int state) {
		if (state == mCurrentState) {
			mCurrentState = state = STATE_EMPTY;
			setMode(MODE_SELECTING);
		}
		mFiltersButton.setSelected(false);
		mBordersButton.setSelected(false);
		mTextButton.setSelected(false);
		mDoodlesButton.setSelected(false);
		mPhrasesButton.setSelected(false);
		switch (state) {
		case STATE_FILTERS:
			setStateFilters();
			break;
		case STATE_BORDERS:
			setStateBorders();
			break;
		case STATE_TEXT:
			setStateText();
			break;
		case STATE_DOODLES:
			setStateDoodles();
			break;
		case STATE_PHRASES:
			setStatePhrases();
			break;
		case STATE_EMPTY:
			setStateEmpty();
			break;
		}
	}
	
	/**
	 * One button is built for each name in R.array.filters. The name is resolved to a drawable and
	 * a string resource of the same name. Button width is the screen width divided by 3.5, with
	 * height at 0.667 of that. Example: a 1080 px wide screen gives 308×205 buttons.
	 */
	@SuppressLint("NewApi")
	private void setupFiltersView(RelativeLayout rl) {
		Resources resource = getResources();
		mFilterBar = (LinearLayout) rl.findViewById(R.id.FilterBarView); 
		
		
        Display display = getWindowManager().getDefaultDisplay(); 
        Point size = new Point(); 
        int width, height;
        // Display.getSize needs API 13. Older versions fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { 
        	display.getSize(size);
        	width = (int)(size.x / 3.5f);
        } else {
        	width = (int)((display.getWidth()) / 3.5f);
        }
        height = (int)(width * 0.667f);

		Log.i("setupFiltersView", "width = " + width + ", height = " + height);
		
		String[] filters = resource.getStringArray(R.array.filters);
		
		for (int i = 0; i < filters.length; i++) {
			LinearLayout filterLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_button_layout, null);
			ImageButton filterButton = (ImageButton) filterLayout.findViewById(R.id.filterButtonImage);
			TextView filterText = (TextView) filterLayout.findViewById(R.id.filterButtonText);
			filterButton.setImageResource(resource.getIdentifier(filters[i], "drawable", getPackageName()));
			filterText.setText(resource.getString(resource.getIdentifier(filters[i], "string", getPackageName())));
			filterText.setTextColor(Color.WHITE);
			filterButton.setScaleType(ScaleType.CENTER_INSIDE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) filterButton.getLayoutParams();
			
			params.width = width;
			params.height = height;
			filterButton.setLayoutParams(params);
			filterButton.setPadding(4, 4, 4, 4);
			filterLayout.setHorizontalScrollBarEnabled(true);
			filterLayout.setScrollContainer(true);
			// The anonymous listener keeps its own filter name through init, because the loop
			// index cannot be read inside the listener. The name passed to FilterLoaderTask is the
			// text of the string resource, the same label shown under the button, and the filter
			// runs on the image view's base bitmap.
			filterButton.setOnClickListener(new OnClickListener() {
				private String mFilterName;
				public void onClick(View v) {
					FilterLoaderTask task = new FilterLoaderTask(EditorActivity.this, mEditableImage);
					FilterInput filterInput = new FilterInput(mEditableImage.getBaseBitmap(), mFilterName);
					task.execute(filterInput);
				}
				public OnClickListener init(String name) {
					mFilterName = name;
					return this;
				}
			}.init(resource.getString(resource.getIdentifier(filters[i], "string", getPackageName()))));
			 
			mFilterBar.addView(filterLayout);
		}
	}
	
	private void setupBordersView() {
		ItemCategoriesFragment bordersView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentBorders);
		bordersView.init(R.xml.menu_borders, mAspectRatio, false, true, true, true);
	}
	
	private void setupTextView() {
		ItemCategoriesFragment fontsView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentText);
		fontsView.init(R.xml.menu_fonts, true, true, true, false);
	}
	
	private void setupDoodlesView() {
		ItemCategoriesFragment doodlesView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentDoodle);
		doodlesView.init(R.xml.menu_doodles, true, true, true, false);
	}
	
	private void setupPhrasesView() {
		ItemCategoriesFragment phrasesView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentPhrases);
		phrasesView.init(R.xml.menu_phrases, true, true, true, false);
	}
	
	/**
	 * Builds the filter panel: the filter list and one seek bar shared by the opacity, brightness
	 * and contrast buttons. Each button sets the bar's range before its progress, so the new value
	 * is not clamped to the old maximum.
	 */
	private void setupFilterEntry() {
		mFilterMode = FILTER_MODE_OPACITY;
		RelativeLayout rl = (RelativeLayout) RelativeLayout.inflate(this, R.layout.filter_adjustments_layout, null);
		
		setupFiltersView(rl);
		mFilterSeekBar = (SeekBar) rl.findViewById(R.id.filter_seek_bar);
		mFilterSeekBar.setMax(255);
		mFilterSeekBar.setProgress(mFilterSeekBar.getMax());
		mFilterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// Only user drags are applied, so programmatic setProgress calls made when switching
			// modes do not change the filter. Brightness maps 0..511 to -256..255, and contrast
			// maps 0..200 to -100..100. Example: brightness progress 300 sends +44.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (mFilterMode == FILTER_MODE_OPACITY) {
						mEditableImage.setFilterOpacity(progress);
					} else if (mFilterMode == FILTER_MODE_BRIGHTNESS) {
						mEditableImage.setFilterBrightness(progress - 256);
					} else if (mFilterMode == FILTER_MODE_CONTRAST) {
						mEditableImage.setFilterContrast(progress - 100);
					}
				}
			}
		});
		
		mFilterOpacityButton = (ImageButton) rl.findViewById(R.id.filter_opacity_button);
		mFilterOpacityButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mFilterMode = FILTER_MODE_OPACITY;
				mFilterSeekBar.setMax(255);
				mFilterSeekBar.setProgress(mEditableImage.getFilterOpacity());
				mFilterOpacityButton.setSelected(true);
				mFilterBrightnessButton.setSelected(false);
				mFilterContrastButton.setSelected(false);
				mFilterMenuButton.setSelected(false);
				mFilterSeekBar.setVisibility(View.VISIBLE);
				mFilterBar.setVisibility(View.GONE);
			}
		});
		
		mFilterBrightnessButton =  (ImageButton) rl.findViewById(R.id.filter_brightness_button);
		mFilterBrightnessButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mFilterMode = FILTER_MODE_BRIGHTNESS;
				mFilterSeekBar.setMax(511);
				// The stored brightness is shifted by +256 to become a bar position. Example: 0
				// becomes 256, which fits only because the maximum was raised to 511 first.
				mFilterSeekBar.setProgress(mEditableImage.getFilterBrightness() + 256);
				mFilterOpacityButton.setSelected(false);
				mFilterBrightnessButton.setSelected(true);
				mFilterContrastButton.setSelected(false);
				mFilterMenuButton.setSelected(false);
				mFilterSeekBar.setVisibility(View.VISIBLE);
				mFilterBar.setVisibility(View.GONE);
			}
		});
		
		mFilterContrastButton =  (ImageButton) rl.findViewById(R.id.filter_contrast_button);
		mFilterContrastButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mFilterMode = FILTER_MODE_CONTRAST;
				mFilterSeekBar.setMax(200);
				mFilterSeekBar.setProgress(mEditableImage.getFilterContrast() + 100);
				mFilterOpacityButton.setSelected(false);
				mFilterBrightnessButton.setSelected(false);
				mFilterContrastButton.setSelected(true);
				mFilterMenuButton.setSelected(false);
				mFilterSeekBar.setVisibility(View.VISIBLE);
				mFilterBar.setVisibility(View.GONE);
			}
		});
		
		mFilterMenuButton = (ImageButton) rl.findViewById(R.id.filter_menu_button);
		mFilterMenuButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mFilterMode = FILTER_MODE_NONE;
				mFilterOpacityButton.setSelected(false);
				mFilterBrightnessButton.setSelected(false);
				mFilterContrastButton.setSelected(false);
				mFilterMenuButton.setSelected(true);
				mFilterBar.setVisibility(View.VISIBLE);
				mFilterSeekBar.setVisibility(View.GONE);
			}
		});
		
		// Index 5 assumes the text entry panel was already added at index 4.
		mViewContainer.addView(rl, STATE_FILTER_EDIT);
	}
	
	/**
	 * Reached from setStateFilters and from the image view's onFilterSet callback. The panel opens
	 * on the filter list, with the seek bar hidden but preset to the opacity range. mCurrentState
	 * ends as STATE_FILTER_EDIT, and the container is pinned to the bottom at 500 px high.
	 */
	private void openFilterEdit() {
		Log.i("openFilterEdit", "openFilterEdit called");
		mCurrentState = STATE_FILTER_EDIT;
		mFilterMode = FILTER_MODE_NONE;
		mFilterSeekBar.setMax(255);
		mFilterSeekBar.setProgress(mEditableImage.getFilterOpacity());
		mFilterOpacityButton.setSelected(false);
		mFilterBrightnessButton.setSelected(false);
		mFilterContrastButton.setSelected(false);
		mFilterMenuButton.setSelected(true);
		setMode(MODE_FILTER);
		mFilterSeekBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, 500);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(STATE_FILTER_EDIT);
		mViewContainer.setVisibility(View.VISIBLE);
	}
	
	private void setupTextEntry() {
		Log.i("setupTextEntry", "setupTextEntry called");
		LinearLayout ll = (LinearLayout) LinearLayout.inflate(this, R.layout.text_entry_layout, null);
		mEditText = (EditText) ll.findViewById(R.id.textEntry);
		mEditText.setBackgroundColor(getResources().getColor(R.color.alpha_black));
		mEditText.setTextColor(Color.WHITE);
		mEditText.setHint(R.string.enterText);
		mEditText.setHintTextColor(Color.GRAY);
		mEditText.setTextSize(30);
		mEditText.setGravity(Gravity.CENTER_HORIZONTAL);
		// IME_NULL arrives for the Enter key. When the text has exactly three lines, the handler
		// calls itself with IME_ACTION_DONE to finish the entry. It returns false in every case,
		// so the default editor handling still runs.
		mEditText.setOnEditorActionListener(new OnEditorActionListener() {
		
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				 Log.i("mEditText.onEditorAction", "actionId = " + actionId);
				 if (actionId == EditorInfo.IME_ACTION_DONE) {
					 completeText();
				 } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					 Log.i("mEditText.onEditorAction", "do something here");
				 } else if (actionId == EditorInfo.IME_NULL) {
					 // Finish the entry once the text reaches three lines
					 if (mEditText.getLineCount() == 3) {
						 onEditorAction(view, EditorInfo.IME_ACTION_DONE, event);
					 }
				 }
				 return false;
			}
		});
		
		ImageButton left = (ImageButton) ll.findViewById(R.id.leftJustified);
		left.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The gravity set by the three alignment buttons is what completeText reads as the
				// text's justification.
				mEditText.setGravity(Gravity.LEFT);
			}
		});
		
		ImageButton center = (ImageButton) ll.findViewById(R.id.centerJustified);
		center.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mEditText.setGravity(Gravity.CENTER_HORIZONTAL);
			} 
		});
		
		ImageButton right = (ImageButton) ll.findViewById(R.id.rightJustified);
		right.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mEditText.setGravity(Gravity.RIGHT);
			}
		});
		mViewContainer.addView(ll, STATE_TEXT_ENTRY);
	}
	
	/**
	 * Non-empty text either rewrites the layer in mEditingLayer or becomes a new DoodleLayer. The
	 * new layer wraps a TextDrawable sized from the image view and is bounded to its intrinsic
	 * size. Empty text adds nothing. Both paths reset the editing fields and call changeState
	 * before setMode, so setMode sees STATE_EMPTY.
	 */
	private void completeText() {
		
		String data = mEditText.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		if (!data.isEmpty()) {
			 
			int justification = mEditText.getGravity();
			if (mEditingLayer != - 1) {
				mEditableImage.editTextOnLayer(data, mEditingLayer, justification, mEditText.getTypeface());
			} else {
			
				TextDrawable text = new TextDrawable(data, mEditText.getTypeface(),  justification, mEditableImage.getMeasuredHeight(), mEditableImage.getMeasuredWidth());
				
				DoodleLayer icon = new DoodleLayer(text, 0, mEditableImage, this);
	
				int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
				int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
	
			
				icon.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
				mEditableImage.setIcon(icon, true, true);
			}
			mEditingLayer = -1;
			mCurrentFont = null;
			mEditingText = false;
			mEditingString = "";
			changeState(STATE_EMPTY);
			// Placing mode follows so the new or edited text can be moved at once. mEditingText is
			// already false, so the edit-text button stays hidden.
			setMode(MODE_PLACING); 
		} else {
			mEditingLayer = -1;
			mCurrentFont = null;
			mEditingText = false;
			mEditingString = "";
			changeState(STATE_EMPTY);
			setMode(MODE_SELECTING);
		}
		mEditableImage.invalidate();
	}

	/**
	 * Used by the edit-text button to re-edit a layer with its stored font and string, and by a
	 * font choice with empty text. The panel sits 600 px high above the art bar. Focus is
	 * requested before the keyboard is shown.
	 */
	private void openTextEntry(Typeface font, String text) {
		Log.i("openTextEntry", "openTextEntry called");
		mCurrentState = STATE_TEXT_ENTRY;
		mEditText.setTypeface(font);
		mEditText.setText(text);
		setMode(MODE_TEXT);
		mEditText.requestFocus();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        600);
		params.addRule(RelativeLayout.ABOVE, R.id.artBarView);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(STATE_TEXT_ENTRY);
		mViewContainer.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Hides the panel container and forgets any selected SKU. The header shows the scale/crop
	 * image only while background mode is active.
	 */
	private void setStateEmpty() {
		mCurrentState = STATE_EMPTY;
		mViewContainer.setVisibility(View.GONE);
		mCurrentSku = "";
		if (mEditingState == MODE_BACKGROUND) {
			mActionTitle.setImageResource(R.drawable.scale_crop_header);
		} else {
			mActionTitle.setImageResource(R.drawable.edit_header);
		}
		mActionBack.setImageResource(R.drawable.back_button_selector);
	}
	
	private void setStateFilters() {
		mCurrentState = STATE_FILTERS;
		mFiltersButton.setSelected(true);
		openFilterEdit();
		mFilterBar.setVisibility(View.VISIBLE);
		setMode(MODE_FILTER);
		mActionTitle.setImageResource(R.drawable.edit_header);
	}

	/**
	 * The borders, text, doodles and phrases panels are opened the same way: the container fills
	 * the space above the art bar, shows the child whose index equals the state, and tells that
	 * fragment through onMadeVisible.
	 */
	private void setStateBorders() {
		mCurrentState = STATE_BORDERS;
		mBordersButton.setSelected(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.artBarView);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(STATE_BORDERS);
		mViewContainer.setVisibility(View.VISIBLE);
		mActionTitle.setImageResource(R.drawable.add_border_header);
		ItemCategoriesFragment bordersView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentBorders);
		bordersView.onMadeVisible();
		mActionBack.setImageResource(R.drawable.close_button_selector);
	}

	private void setStateText() {
		mCurrentState = STATE_TEXT;
		mTextButton.setSelected(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.artBarView);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(STATE_TEXT);
		mViewContainer.setVisibility(View.VISIBLE);
		mActionTitle.setImageResource(R.drawable.edit_header);
		ItemCategoriesFragment fontsView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentText);
		fontsView.onMadeVisible();
		mActionBack.setImageResource(R.drawable.close_button_selector);
	}

	private void setStateDoodles() {
		mCurrentState = STATE_DOODLES;
		mDoodlesButton.setSelected(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.artBarView);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(STATE_DOODLES);
		mViewContainer.setVisibility(View.VISIBLE);
		mActionTitle.setImageResource(R.drawable.doodles_header);
		ItemCategoriesFragment doodlesView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentDoodle);
		doodlesView.onMadeVisible();
		mActionBack.setImageResource(R.drawable.close_button_selector);
	}
	
	private void setStatePhrases() {
		mCurrentState = STATE_PHRASES;
		mPhrasesButton.setSelected(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.artBarView);
		mViewContainer.setLayoutParams(params);
		mViewContainer.setDisplayedChild(STATE_PHRASES);
		mViewContainer.setVisibility(View.VISIBLE);
		mActionTitle.setImageResource(R.drawable.edit_header);
		ItemCategoriesFragment phrasesView = (ItemCategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentPhrases);
		phrasesView.onMadeVisible();
		mActionBack.setImageResource(R.drawable.close_button_selector);
	}
	
	/**
	 * One button is built per color from MasterCollectionController. Padding is the opacity bar's
	 * measured width divided by 11. Example: a 990 px bar gives 90 px padding. The bar stays
	 * hidden until setMode(MODE_PLACING).
	 */
	private void setupColorBar() {
		ArrayList<Integer> colorArray = MasterCollectionController.getColorArray(this);

		for (int i = 0; i < colorArray.size(); i++) {
			ImageButton colorButton = new ImageButton(
					this);
			colorButton.setBackgroundColor(colorArray.get(i));
			int padding = (int) (mOpacityBar.getMeasuredWidth() / 11.0f);
			colorButton.setHorizontalScrollBarEnabled(true);
			colorButton.setScrollContainer(true);
			colorButton.setPadding(padding, padding, padding, padding);
			// As with the filter buttons, init keeps each button's own color for its click
			// handler.
			colorButton.setOnClickListener(new OnClickListener() {
				private int mButtonColor;

				public void onClick(View v) {
					mEditableImage.setColor(mButtonColor);
				}

				public OnClickListener init(int color) {
					mButtonColor = color;
					return this;
				}
			}.init(colorArray.get(i)));

			mColorBar.addView(colorButton);
		}
		mColorBar.setVisibility(View.GONE);
	}
	
	/**
	 * The bar covers the full 0..255 alpha range and starts fully opaque. Every change is applied
	 * to the current layer, whether or not the user made it.
	 */
	private void setupOpacityBar() {
		mOpacityBar.setMax(255);
		mOpacityBar.setProgress(mOpacityBar.getMax());
		mOpacityBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mEditableImage.setLayerAlpha(progress);
			}
		});
	}
	
	/**
	 * The file takes the source image's last path segment, prefixed with "edited_", as its name,
	 * in an "A Beautiful Mess" folder on external storage, so saving the same image again
	 * overwrites the last save but never the source, which clear changes reloads. A failure is
	 * printed, told to the user, and returns false.
	 */
	public boolean saveEditedImage() {
	     try {
	       String filename = "edited_" + getIntent().getData().getLastPathSegment();
	       Log.i("saveEditedImage", "filename = " + filename);
	       File abm_directory = new File(Environment.getExternalStorageDirectory(), "/A Beautiful Mess/");
	       
	       abm_directory.mkdirs();
	       File file = new File(abm_directory, filename);
	       
	       if (!file.exists()) {
	    	   file.createNewFile();
	       }
	       
	       FileOutputStream output = new FileOutputStream(file);
	       // drawCanvas renders the composed image, written at JPEG quality 100.
	       Bitmap bitmap = mEditableImage.drawCanvas();

		   bitmap.compress(CompressFormat.JPEG, 100, output);

			Log.i("test", file.getAbsolutePath());
		    output.flush();
		    output.close();

		    // mImageUri becomes a bare absolute path with no scheme, which ShareActivity opens. If
		    // any earlier step throws, mImageUri is left as it was.
		    mImageUri = Uri.parse(file.getAbsolutePath());
		    // The media scanner broadcast lets gallery apps find the new file.
		    sendBroadcast(new Intent(
		    		Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
		    	      Uri.fromFile(file)));
		    return true;
	     } catch (Exception e) {
	       e.printStackTrace();
	       Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
	     }
	     return false;
	  }
	
    /**
     * The billing helper gets the result first. Only results it reports as not handled reach the
     * superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
       Log.i("onActivityResult", "onActivityResult called: requestCode = " + requestCode);
       // Pass on the activity result to the helper for handling
       if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
           super.onActivityResult(requestCode, resultCode, data);
       }
    }

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The helper is disposed before the activity is torn down, closing the connection opened
		// by startSetup.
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
	 * A non-null font marks a text layer. The layer index and font are then kept so the edit-text
	 * button can reopen text entry. Any other layer leaves mEditingLayer at -1 but still keeps its
	 * text. Either way the device vibrates briefly and placing mode starts.
	 */
	public void onLayerDoubleTap(Typeface font, int layer, String text) {
		mEditingText = false;
		mEditingLayer = - 1;
		mCurrentFont = null;
		mEditingString = text;
		if (font != null) {
			mEditingText = true;
			mCurrentFont = font;
			mEditingLayer = layer;
		}
		mVibrator.vibrate(ABMConstants.VIBRATION_SHORT);
		setMode(MODE_PLACING);
	}
	
	/**
	 * An int item is an art resource added as a new layer with the fragment's rotate, scale and
	 * snap flags. The panel closes before placing mode starts, so setMode sees STATE_EMPTY.
	 */
	public void onMenuItemClicked(int item, boolean scalable, boolean rotatable, boolean translatable, boolean snappable) {
		mEditableImage.setIcon(item, rotatable, scalable, snappable);
		TutorialFragment myFrag = (TutorialFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentTutorial);
		myFrag.initTutorial("tutorial_color_opacity"); 
		changeState(STATE_EMPTY);
		setMode(MODE_PLACING);
	}
	
	/**
	 * A String item is a font asset path. The font is loaded and text entry opens with an empty
	 * string.
	 */
	public void onMenuItemClicked(String item, boolean scalable, boolean rotatable, boolean translatable, boolean snappable) {
		Typeface font = Typeface.createFromAsset(getAssets(),item);
		openTextEntry(font, "");
	}
	
	/**
	 * Back never closes the activity directly. It always goes through the start-over dialog.
	 */
	public void onBackPressed() {
		showBackDialog();
	}
	
	public void showBackDialog() {
		
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.start_over);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(this);
		tv.setText(R.string.wwyd);
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		
		Button b1 = new Button(this);
		b1.setText(R.string.start_over);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Start over returns to IntroActivity with CLEAR_TOP and finishes this editor.
				Intent restart_intent = new Intent(EditorActivity.this, IntroActivity.class);
    			restart_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			EditorActivity.this.startActivity(restart_intent);
    			EditorActivity.this.finish();
    			dialog.dismiss();
			}
		});
		ll.addView(b1);
		
		Button b2 = new Button(this);
		b2.setText(R.string.clear_changes);
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clear changes calls clearChanges on the image view, then reloads and places the
				// background from the intent's original URI.
				mEditableImage.clearChanges();
				// The background is reloaded from the source image the editor was opened with,
				// which saving leaves as it is.
				mEditableImage.setBackgroundIcon(getIntent().getData().getPath(), 0, false, true, true);
                mEditableImage.placeBackground();
				dialog.dismiss();
			}
		});
		ll.addView(b2);
		
		Button b3 = new Button(this);
		b3.setText(R.string.nevermind);
		b3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b3);
		
		dialog.setContentView(ll);
		dialog.show();
    }

	/**
	 * Required by the listener interface. This activity takes no action on it.
	 */
	public void onDoubleTap(int id) {
	}

	/**
	 * The image view raises this to open the filter adjustment panel.
	 */
	public void onFilterSet() {
		openFilterEdit();
	}
	
	/**
	 * Successful setup starts the asynchronous inventory query with this activity as listener. A
	 * failure is only logged, and mInventory stays null.
	 */
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			Log.i("IabSetupFinished", "shit worked yo");
			mHelper.queryInventoryAsync(this);
		} else if (result.isFailure()) {
			Log.i("IabSetupFinished", "shit failed yo");
		}
	}

	/**
	 * A successful query replaces mInventory, which hasPurchase then reads. A failed query keeps
	 * whatever inventory was stored before.
	 */
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			Log.i("onQueryInventoryFinished", "shit worked yo");
			mInventory = inv;
			
			List<String> owned = inv.getAllSkus();
			for (int i = 0; i < owned.size(); i++) {
				Log.i("onQueryInventoryFinished", "owned = " + owned.get(i).toString());
			}
			
			
			Log.i("onQueryInventoryFinished", "Inventory = " + mInventory.toString());
		} else if (result.isFailure()) {
			Log.i("onQueryInventoryFinished", "shit failed yo");
		}
}

	/**
	 * After a successful purchase the inventory is queried again so hasPurchase sees the new item,
	 * and the editor returns to selecting mode. A failed purchase leaves the mode unchanged.
	 */
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (result.isSuccess()) {
            // Successfully bought an item; refresh the inventory.
            Log.i("onIabPurchaseFinished", "shit worked yo");
            String sku = info.getSku();
            mHelper.queryInventoryAsync(this);
            setMode(MODE_SELECTING);
            Log.i("onIabPurchaseFinished", "sku = " + sku);
        } else if (result.isFailure()) {
            Log.i("onIabPurchaseFinished", "shit failed yo");
        }
    }

	/**
	 * Returns false while no inventory has loaded. Otherwise it logs the owned SKUs and the SKU's
	 * details and answers from Inventory.hasPurchase.
	 */
	public boolean hasPurchase(final String sku) {
		boolean hasPurchase = false;
        if (mInventory != null) {
        	SkuDetails details = mInventory.getSkuDetails(sku);
        	
        	List<String> owned = mInventory.getAllOwnedSkus();
			for (int i = 0; i < owned.size(); i++) {
				Log.i("hasPurchase", "owned = " + owned.get(i).toString());
			}
        	
        	if (details != null) Log.i("hasPurchase", "sku details.price = " + details.getPrice() + ", title = " + details.getTitle());
        	Log.i("hasPurchase", "sku = " + sku + ", hasPurchase = " + mInventory.hasPurchase(sku));
            hasPurchase = mInventory.hasPurchase(sku);
        }
        return hasPurchase;
    }
	
	public void onPurchaseRequest(String sku) {
		// An empty SKU, as left by setStateEmpty or a non-purchasable click, starts no purchase
		// flow.
		if (!sku.equals("")) {
            int requestCode = 15;

            mHelper.launchPurchaseFlow(this, sku, requestCode, this);
        }
    }

	/**
	 * A purchasable category stores its SKU and switches to purchasable mode, where done shows the
	 * purchase button and onActionDone starts the purchase. Any other category clears the SKU and
	 * returns to selecting.
	 */
	public void onPurchaseCategoryClicked(String sku, boolean isPurchasable) {
		Log.i("onPurchaseCategoryClicked", "method entered");
    	if (isPurchasable) { 
    		Log.i("onPurchaseCategoryClicked", "is purchasable");
    		mCurrentSku = sku;
    		setMode(MODE_PURCHASABLE);
    	} else {
    		Log.i("onPurchaseCategoryClicked", "NOT purchasable");
    		mCurrentSku = "";
    		setMode(MODE_SELECTING);
    	}
    }
}
