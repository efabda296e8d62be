/*
 * Bottom input panel for picking borders, backgrounds, pictures or colors, which reports each
 * choice to the host activity; onAttach requires that activity to implement three callback
 * interfaces. onCreateView wires the selector buttons and defers building the panels until the
 * first layout, when measured sizes are known. changeState is the entry point for switching
 * panels: choosing the open panel again closes it, the activity is told, every button highlight is
 * cleared and one setState method shows the ViewFlipper child whose index equals the state
 * constant. Flings on the expand tab enlarge or shrink the open panel.
 */
package com.fentalix.abeautifulmess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class InputFragment extends Fragment implements FlingableImageButton.onFlingListener {

	// Menu state options for the view flipper
	public static final int STATE_BORDERS = 0;
	/**
	 * Each state value is also the index of the ViewFlipper child shown for it, so the children
	 * must be added in the same order.
	 */
	public static final int STATE_BACKGROUNDS = 1;
	public static final int STATE_PICTURES = 2;
	public static final int STATE_COLORS = 3;
	public static final int STATE_EMPTY = 4;

	private onInputSelectedListener mListener;
	private onStateChangeListener mStateChangeListener;

	private ViewFlipper mViewContainer;
	private ImageButton mGalleryButton;
	private ImageButton mPhotoButton;
	private ImageButton mBackgroundButton;
	private ImageButton mColorButton;
	private ImageButton mBorderButton;
	
	private LinearLayout mSelectorBar;
	private FlingableImageButton mExpandTab;
	
	private SeekBar mBorderSeekBar; 
	private SeekBar.OnSeekBarChangeListener mSeekBarListener;

	/**
	 * Starts at 0, which equals STATE_BORDERS. The changeState(STATE_EMPTY) run after the first
	 * layout moves it to STATE_EMPTY, so a first tap on the borders button is not taken as
	 * choosing the open panel again.
	 */
	private int mCurrentState;

	  public interface onInputSelectedListener {
	    public void onInputSelected(int state, int item);
	    public void onInputSelected(int state, String item);
	    public void onInputSelected(int state, String item, int orientation);
	  }

	  public interface onStateChangeListener {
		  public void onStateChanged(int state);
	  }
	  
	  public InputFragment() {

	  }

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	  }

	  @Override
	  public void onAttach(Activity activity) {
	    super.onAttach(activity);
	
	    // Make sure that container activity implement the callback interfaces
		// - assign them to the listener fields if it does, or throw if it doesn't.
		try {
			// Attach input listener
			mListener = (onInputSelectedListener) activity;
			// The seek bar listener comes from the activity here and is attached to the border
			// seek bar only when the first layout runs setupBordersView.
			mSeekBarListener = (SeekBar.OnSeekBarChangeListener) activity;
			mStateChangeListener = (onStateChangeListener) activity;
			
	    } catch (ClassCastException e) {
	      // Rethrown with a message naming all three interfaces, because failing any one of the
	      // casts ends up here.
	      throw new ClassCastException(activity.toString() + " must implement onInputSelectedListener, OnSeekBarChangeListener and onStateChangeListener");
	    }
	  }
	  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_input_layout, container, false);
	    
	    mViewContainer = (ViewFlipper) view.findViewById(R.id.inputViewContainer);
	    mSelectorBar = (LinearLayout) view.findViewById(R.id.selectorBar);
	    mExpandTab = (FlingableImageButton) view.findViewById(R.id.expandTab);
	    // The fragment itself receives flings from the expand tab; see onFlingDetected.
	    mExpandTab.setOnFlingListener(this);
	    
	    mGalleryButton = (ImageButton) view.findViewById(R.id.galleryButton);
	    mGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent gallery_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The activity's onActivityResult must use RESULT_LOAD_IMAGE to recognise this pick.
                getActivity().startActivityForResult(gallery_intent, ABMConstants.RESULT_LOAD_IMAGE);			}
		});
	    
	    mPhotoButton = (ImageButton) view.findViewById(R.id.picturesButton);
	    mPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeState(STATE_PICTURES);
			}
		});
	    
	    mBackgroundButton = (ImageButton) view.findViewById(R.id.backgroundsButton);
	    mBackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeState(STATE_BACKGROUNDS);
			}
		});
	    
	    mColorButton = (ImageButton) view.findViewById(R.id.colorsButton);
	    mColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeState(STATE_COLORS);
			}
		});
	    
	    mBorderButton = (ImageButton) view.findViewById(R.id.bordersButton);
	    mBorderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeState(STATE_BORDERS);
			}
		});
	    
	    mBorderSeekBar = (SeekBar) view.findViewById(R.id.frameSizeBar);
	   
	    // Panel sizes depend on mViewContainer's measured width, which is zero before layout, so
	    // the setup waits for the first global layout pass.
	    ViewTreeObserver vto = mViewContainer.getViewTreeObserver(); 
        if(vto.isAlive()) {
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	 
	        	@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
	            public void onGlobalLayout() {
	        		
	        		Log.i("onGlobalLayout", "viewTreeObserver method called");
	        		
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	                	// The listener removes itself first so the setup below runs once;
	                	// otherwise each later layout would add another picture grid and color
	                	// bar. Before Jelly Bean the removal method has the older
	                	// removeGlobalOnLayoutListener name.
	                	mViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                }
	                else{
	   					mViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	   				}
	       		    
	                // Order matters: the picture grid is inserted at index 2 before the color bar
	                // goes to index 3, since ViewGroup.addView rejects an index beyond the current
	                // child count.
	                setupBordersView();  
	        	    setupPicturesView();
	        	    setupBackgroundsView();
	        	    setupColorsView();
	         	   
	        	    // Closes every panel and moves mCurrentState off its initial 0.
	        	    changeState(STATE_EMPTY);
	        	    
	            }
	        });
	    }

	    return view;
	  }

	  /**
	   * Only logs and closes the panel; the caller reports the selection to the activity itself.
	   */
	  protected void itemSelected(int state, int item) {
	    // Here we should also highlight the newly selected input element
		Log.i("itemSelected", "state = " + state + ", item = " + item);
		
	    // Set back to empty state
	    changeState(STATE_EMPTY);
	  }
	  
	  protected void itemSelected(int state, String item) {
		// Here we should also highlight the newly selected input element
		Log.i("itemSelected", "state = " + state + ", item = " + item);
		
	    // Set back to empty state
	    changeState(STATE_EMPTY);
	  }

	  private void setupPicturesView() {
		  // Create the image gallery GridView
		  GridView galleryGrid = new GridView(getActivity());
		  PhotoAdapter photoAdapter = new PhotoAdapter(getActivity(),MasterCollectionController.getCameraImages(getActivity()));
	
		  // Four columns, each a quarter of the container width: a 1080-pixel container gives
		  // 270-pixel square cells, the same as the strip height that setStatePictures uses.
		  int elementWidth = mViewContainer.getMeasuredWidth()/4;
	
		  Log.i("setupPicturesView", "width = " + mViewContainer.getMeasuredWidth());
		  Log.i("setupPicturesView", "height = " + mViewContainer.getMeasuredHeight());
		  Log.i("setupPicturesView", "elementWidth = " + elementWidth);
	
		  // Size the adapter's elements to a quarter of the container width
		  photoAdapter.setElementSize(elementWidth, elementWidth);
		  photoAdapter.setElementPadding(6);

		  galleryGrid.setBackgroundColor(getResources().getColor(R.color.alpha_black));
		  galleryGrid.setNumColumns(4);
		  galleryGrid.setHorizontalSpacing(1);
		  galleryGrid.setVerticalSpacing(1);
		  galleryGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		  galleryGrid.setClipChildren(true);
		  galleryGrid.setPadding(0, 0 , 0, 0);
		  
		  AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				  AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		  galleryGrid.setLayoutParams(layoutParams);
		  
		  galleryGrid.setAdapter(photoAdapter);
		  
		  Log.i("setupPicturesView", "width = " + galleryGrid.getWidth() + ", height = " + galleryGrid.getHeight());
		  Log.i("setupPicturesView", "container width = " + mViewContainer.getWidth() + ", container height = " + mViewContainer.getHeight());
	
		  // Add the click event listener to the GridView so you can discern when the user clicks on
		  // one of the items
		  galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// Each grid item is a PhotoData; its photo string and orientation go to the
				// activity after itemSelected has already closed the panel.
				String item = ((PhotoData)parent.getItemAtPosition(position)).getPhoto();
				int orientation = ((PhotoData)parent.getItemAtPosition(position)).getOrientation();
				
				itemSelected(STATE_PICTURES, item);
				mListener.onInputSelected(STATE_PICTURES, item, orientation);
			}
		  });
	
		  // Add the image gallery to the view flipper
		  this.mViewContainer.addView(galleryGrid, STATE_PICTURES);    	    		    
	}
		 
	private void setupBackgroundsView() {
		
		FragmentActivity activity = getActivity();
		ItemCategoriesFragment backgroundFragment =
		  (ItemCategoriesFragment) activity
		    .getSupportFragmentManager()
		    .findFragmentById(R.id.fragmentBackgrounds);
		
		// The backgrounds list is a fragment found in the activity's fragment manager; it is
		// configured here, not added to the flipper by this code.
		backgroundFragment.init(R.xml.menu_backgrounds, false, true, true, true);
	}
	 
	private void setupColorsView() {
	    // Initialize the view flipper scroller
		HorizontalScrollView colorScrollView = new HorizontalScrollView(getActivity());
			
		// Add a LinearLayout to act as the color bar
		LinearLayout colorBar = new LinearLayout(getActivity());
		
		// Get the array list of color for the buttons
		int buttonPadding = (int) (mViewContainer.getMeasuredWidth()/11f);
		// Padding is one eleventh of the container width on each side: 1080 / 11 gives 98 pixels
		// after the int cast on the line above.
		final ArrayList<Integer> colors = MasterCollectionController.getColorArray(getActivity());	
	
		// Loop through the colors list
		for (int i = 0; i < colors.size(); i++) {

			// Create the image button
			ImageButton new_color_button = new ImageButton(getActivity());
			new_color_button.setBackgroundColor(colors.get(i));
			new_color_button.setHorizontalScrollBarEnabled(true);
			new_color_button.setScrollContainer(true);
			new_color_button.setPadding(buttonPadding, buttonPadding , buttonPadding, buttonPadding);
			// The anonymous listener's init stores this button's color and returns the listener,
			// so each button reports its own color rather than a value shared by the loop.
			new_color_button.setOnClickListener((new View.OnClickListener() {
			    private int mButtonColor;
			    @Override
			    public void onClick(View v) {
			      itemSelected(STATE_COLORS, mButtonColor);
			      mListener.onInputSelected(STATE_COLORS, mButtonColor);
			    }
			    public View.OnClickListener init(int buttonColor) {
			      this.mButtonColor = buttonColor;
			      return this;
			    }
			}).init(colors.get(i)));
	
			 
			// Add the button to the colorbar
			colorBar.addView(new_color_button);
		 }
		
		// Add the colorBar linear layout to the scroller
		colorScrollView.addView(colorBar);
			
		// Add the color scroll view to the view flipper at index 3
		this.mViewContainer.addView(colorScrollView, STATE_COLORS);
	}
	
	  private void setupBordersView() {
		  
		  mBorderSeekBar.setOnSeekBarChangeListener(mSeekBarListener);  
		  // The activity's listener is attached first, so it also hears this initial border size
		  // of 30 if it changes the progress.
		  mBorderSeekBar.setProgress(30);
		  
	  }
	  
	public void changeState(int new_state) {
		// Choosing the open panel again closes it: with pictures shown, another pictures tap
		// becomes STATE_EMPTY.
		if (new_state == getState())
			new_state = STATE_EMPTY;
		
		// The activity hears the resolved state, including the STATE_EMPTY substitution, before
		// any view changes.
		mStateChangeListener.onStateChanged(new_state);

		// Set the unselected state of all of the menu buttons
		mBackgroundButton.setSelected(false);
		mPhotoButton.setSelected(false);
		mBorderButton.setSelected(false);
		mColorButton.setSelected(false);
		
		// Depending on the new state, perform the state change logic
		switch(new_state){
			case STATE_BORDERS:
				setStateBorders();
				break;
			case STATE_BACKGROUNDS:
				setStateBackgrounds();
				break;
			case STATE_PICTURES:
				setStatePictures();
				break;
			case STATE_COLORS:
				setStateColors();
				break;
			case STATE_EMPTY:
				setStateEmpty();
			default:
				break;
		}   
	}
	
	public int getState() {
		return mCurrentState;
	}
	
	private void setStateEmpty() {
		// Hides the panel, the expand tab and the gallery button; changeState has already cleared
		// every highlight.
		mCurrentState = STATE_EMPTY;
		this.mViewContainer.setVisibility(View.GONE);
		this.mExpandTab.setVisibility(View.GONE);
		this.mGalleryButton.setVisibility(View.GONE);
		this.mViewContainer.setDisplayedChild(mCurrentState);
	}
	  
	private void setStateBorders() {
		
		mCurrentState = STATE_BORDERS;
		this.mBorderButton.setSelected(true);
		this.mViewContainer.setDisplayedChild(mCurrentState);
	    
		this.mExpandTab.setVisibility(View.GONE);
		this.mGalleryButton.setVisibility(View.GONE);
	    this.mViewContainer.setVisibility(View.VISIBLE);
	}
	
	private void setStateColors() {
		
		mCurrentState = STATE_COLORS;
		this.mColorButton.setSelected(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) (mViewContainer.getMeasuredWidth()/ABMConstants.COLORS_ON_SCREEN));
		params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
		this.mViewContainer.setLayoutParams(params);
		this.mViewContainer.setDisplayedChild(mCurrentState);
	    
	    this.mExpandTab.setVisibility(View.GONE);
		this.mGalleryButton.setVisibility(View.GONE);
	    this.mViewContainer.setVisibility(View.VISIBLE);
	}
	
	private void setStateBackgrounds() {
		mCurrentState = STATE_BACKGROUNDS;
		this.mBackgroundButton.setSelected(true);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
		this.mViewContainer.setLayoutParams(params);
		this.mViewContainer.setDisplayedChild(mCurrentState);

		this.mExpandTab.setVisibility(View.GONE);
		this.mGalleryButton.setVisibility(View.GONE);
		this.mViewContainer.setVisibility(View.VISIBLE);
    
		FragmentActivity activity = getActivity();
		ItemCategoriesFragment backgroundFragment =
			(ItemCategoriesFragment) activity
		       .getSupportFragmentManager()
		       .findFragmentById(R.id.fragmentBackgrounds);
	
		// Tells the backgrounds fragment it is on screen, after the flipper has been made visible.
		backgroundFragment.onMadeVisible();
	}	
	
	private void setStatePictures() {
		mCurrentState = STATE_PICTURES;
		this.mPhotoButton.setSelected(true);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, mViewContainer.getMeasuredWidth()/4);
		params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
		this.mViewContainer.setLayoutParams(params);
		this.mViewContainer.setDisplayedChild(mCurrentState);
	    
		// Among the setState methods, only this one shows the expand tab and the gallery button.
		this.mExpandTab.setVisibility(View.VISIBLE);
		this.mGalleryButton.setVisibility(View.VISIBLE);
	    this.mViewContainer.setVisibility(View.VISIBLE);
	    		
	}
	
	private void expandView() {
		
		// The new height is the parent's height minus the expand tab and the selector bar: a
		// 1600-pixel parent with an 80-pixel tab and a 160-pixel bar gives 1360.
		if (mCurrentState == STATE_PICTURES || mCurrentState == STATE_BACKGROUNDS )
		{
			RelativeLayout imageLayout = (RelativeLayout) this.mViewContainer.getParent();	
			Log.i("expandView", "tab height = " + this.mExpandTab.getMeasuredHeight());
			int tab_margin = this.mExpandTab.getMeasuredHeight();
			int input_selector_height = this.mSelectorBar.getMeasuredHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, imageLayout.getMeasuredHeight() - (tab_margin + input_selector_height));
			params.addRule(RelativeLayout.ABOVE, R.id.selectorBar);
			this.mViewContainer.setLayoutParams(params);
			this.mViewContainer.setDisplayedChild(mCurrentState);
			this.mViewContainer.setVisibility(View.VISIBLE);
			this.mExpandTab.setVisibility(View.VISIBLE);
			this.mGalleryButton.setVisibility(View.VISIBLE);
		}
	}
	
	  public int getCoveredHeight() {
		  // This function returns the height covered by the selector bar in the input selection
		  return this.mSelectorBar.getMeasuredHeight();
	  }
	  

	  /**
	   * Changes only button highlights; mCurrentState and visibility stay as they are.
	   */
	  public void highlightState(int input_type) {
		    this.mBackgroundButton.setSelected(false);
		    this.mPhotoButton.setSelected(false);
		    this.mBorderButton.setSelected(false);
		    this.mColorButton.setSelected(false);
		    
		    // Highlight the selector bar button associated with the input type
		    switch(input_type) {
				case STATE_BORDERS:
					this.mBorderButton.setSelected(true);
				    break;
				case STATE_BACKGROUNDS:
					this.mBackgroundButton.setSelected(true);
				    break;
				case STATE_PICTURES:
					this.mPhotoButton.setSelected(true);
				    break;
				case STATE_COLORS:
					this.mColorButton.setSelected(true);
				    break;
				default:
				    break;
		    }
	  }

	@Override
	public void onFlingDetected(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		float SWIPE_MAX_OFF_PATH = 200;
		float SWIPE_MIN_DISTANCE = 100;
		float SWIPE_THRESHOLD_VELOCITY = 50;

	    // A drag drifting more than 200 pixels sideways is not treated as a vertical swipe.
	    if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
	        return;
	    
		// Check for swipe up
		if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			// Upward swipe: a start y of 900 and an end y of 700 give 200, past the 100 minimum,
			// so with a vertical speed above 50 the panel expands.
			expandView();
        } 
		
		//  Check for swipe down
        else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        	// A downward swipe of the same size restores the pictures strip through
        	// setStatePictures directly, bypassing changeState, so the activity is not notified.
        	setStatePictures();
        }
	}
}
