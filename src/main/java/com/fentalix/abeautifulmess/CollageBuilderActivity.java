/*
 * Lets the user pick a collage layout: three buttons choose wide, square or tall, and the grid
 * then shows that shape's collages. Tapping a collage starts CollageSelectorActivity with the
 * chosen ratio id and a 1-based collage number. mAspectRatio is the shared state, written by the
 * button handlers and the layout callback and read by displayCollages and onCollageSelected. The
 * first fill of the grid waits for a global layout pass, because displayCollages sizes cells from
 * the grid's measured width, which is not yet known while onCreate runs.
 */
package com.fentalix.abeautifulmess;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

public class CollageBuilderActivity extends ActionBarActivity {
	
	/**
	 * Holds one of the wide, square or tall ids; it stays 0 until the first layout pass sets the
	 * square id, and while it is 0, displayCollages leaves the grid empty.
	 */
	private int mAspectRatio;
	private GridView mSelectionGrid;
	private ImageButton mWideButton;
	private ImageButton mSquareButton;
	private ImageButton mTallButton;
	
	private ImageButton mActionBack;
	
	private ImageView mActionTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// inflate the main xml for this activity:
		this.setContentView(R.layout.activity_collage_builder);
		
		mWideButton = (ImageButton) this.findViewById(R.id.wideAspectButton);
		
		// Each handler sets the ratio and rebuilds the grid, then marks only its own button
		// selected, so exactly one of the three shows as chosen.
		View.OnClickListener wideButtonClicked = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mAspectRatio = ABMConstants.ASPECT_RATIO_WIDE_ID;
				displayCollages();
				mWideButton.setSelected(true);
				mSquareButton.setSelected(false);
				mTallButton.setSelected(false);
			}
			
		};
		
		mWideButton.setOnClickListener(wideButtonClicked);
		
		mSquareButton = (ImageButton) this.findViewById(R.id.squareAspectButton);
		
		View.OnClickListener squareButtonClicked = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mAspectRatio = ABMConstants.ASPECT_RATIO_SQUARE_ID;
				displayCollages();
				mWideButton.setSelected(false);
				mSquareButton.setSelected(true);
				mTallButton.setSelected(false);
			}
			
		};
		
		mSquareButton.setOnClickListener(squareButtonClicked);
		
		mTallButton = (ImageButton) this.findViewById(R.id.tallAspectButton);
		
		View.OnClickListener tallButtonClicked = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mAspectRatio = ABMConstants.ASPECT_RATIO_TALL_ID;
				displayCollages();
				mWideButton.setSelected(false);
				mSquareButton.setSelected(false);
				mTallButton.setSelected(true);
			}
			
		};
		
		mTallButton.setOnClickListener(tallButtonClicked);
		
		mSelectionGrid = (GridView) this.findViewById(R.id.selectionGrid);
		
		AdapterView.OnItemClickListener onCollageClick = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// +1 because the collages start with index 1
				int collage = position + 1; 
				onCollageSelected(collage);
			}
		};
		
		mSelectionGrid.setOnItemClickListener(onCollageClick);		
		
		// The default home icon and title are hidden and replaced by a custom layout;
		// getCustomView is read only after setCustomView so the back button and title can be found
		// inside it.
		final ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_collage_builder_layout);
		actionBar.setDisplayShowCustomEnabled(true);
		
		
		View barCustomView = actionBar.getCustomView();
		mActionBack = (ImageButton) barCustomView.findViewById(R.id.actionBarBackButton);
		
		View.OnClickListener backButtonClicked = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i("onClick", "back button pushed in the menu");
				// Sends the custom back button down the same path as the system back key.
				onBackPressed();
			}
		};
		
		mActionBack.setOnClickListener(backButtonClicked);
		
		mActionTitle = (ImageView) barCustomView.findViewById(R.id.actionBarTitle);
		
		// Get the View Tree Observer
		ViewTreeObserver vto = mSelectionGrid.getViewTreeObserver(); 

		// Create a listener callback
		ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() { 
		
		    @SuppressLint("NewApi")
			@Override
		    @SuppressWarnings("deprecation")
			public void onGlobalLayout() {
		    	
		    	Log.i("onGlobalLayout", "onGlobalyLayout called");
		    	
		        // The listener removes itself on its first call, so the square default is applied
		        // only once; the removal method changed name at Jelly Bean, hence the version
		        // split and the suppressed lint and deprecation warnings.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            mSelectionGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        } 
		        else {
		            mSelectionGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
		        
				// Square is the starting choice, set here rather than in onCreate because the grid
				// now has a measured width to divide.
				mAspectRatio = ABMConstants.ASPECT_RATIO_SQUARE_ID;
				displayCollages();
				mWideButton.setSelected(false);
				mSquareButton.setSelected(true);
				mTallButton.setSelected(false);
				
		    }
		}; 
		vto.addOnGlobalLayoutListener(globalLayoutListener);

	}
	
	/**
	 * Passes both extras; the ratio is whichever id was last set, for example 1 after the tall
	 * button.
	 */
	protected void onCollageSelected(int collage)
	{
		// create the collage selector intent:
		Intent intent = new Intent(this, CollageSelectorActivity.class);
		
		intent.putExtra(ABMConstants.ASPECT_RATIO_ID, mAspectRatio);
		intent.putExtra(ABMConstants.COLLAGE_ID, collage);
		
		this.startActivity(intent);
	}
	
	/**
	 * Builds a fresh adapter for the current ratio from MasterCollectionController and replaces
	 * the grid's adapter; any id other than wide, square or tall leaves the grid unchanged.
	 */
	protected void displayCollages()
	{
		
		if(mAspectRatio == ABMConstants.ASPECT_RATIO_WIDE_ID)
		{
			ImageAdapter collageAdapter = new ImageAdapter(CollageBuilderActivity.this, 
					MasterCollectionController.getWideCollagesArray(CollageBuilderActivity.this));
			
			// Two because we are showing 2 elements
			int elementWidth = this.mSelectionGrid.getMeasuredWidth() / 2; 
			
			// The half width is used for both dimensions, so a 1081 pixel grid gives 540 by 540
			// cells whatever the collage shape, because integer division drops the odd pixel.
			collageAdapter.setElementSize(elementWidth, elementWidth);
			mSelectionGrid.setAdapter(collageAdapter);
		}
		else if(mAspectRatio == ABMConstants.ASPECT_RATIO_SQUARE_ID)
		{
			ImageAdapter collageAdapter = new ImageAdapter(CollageBuilderActivity.this, 
					MasterCollectionController.getSquareCollagesArray(CollageBuilderActivity.this));
			
			// Two because we are showing 2 elements
			int elementWidth = this.mSelectionGrid.getMeasuredWidth() / 2; 
			
			collageAdapter.setElementSize(elementWidth, elementWidth);
			mSelectionGrid.setAdapter(collageAdapter);
		}
		else if(mAspectRatio == ABMConstants.ASPECT_RATIO_TALL_ID)
		{
			ImageAdapter collageAdapter = new ImageAdapter(CollageBuilderActivity.this, 
					MasterCollectionController.getTallCollagesArray(CollageBuilderActivity.this));
			
			// Two because we are showing 2 elements
			int elementWidth = this.mSelectionGrid.getMeasuredWidth() / 2;
			
			collageAdapter.setElementSize(elementWidth, elementWidth);
			mSelectionGrid.setAdapter(collageAdapter);
		}
	}

}
