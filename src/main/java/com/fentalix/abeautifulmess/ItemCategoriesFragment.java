package com.fentalix.abeautifulmess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Item menu
 */
public class ItemCategoriesFragment extends Fragment {
	/**
	 * Set from getActivity() in init(), so init() must not run before the fragment is attached.
	 */
	private Context mContext;

	
	/**
	 * Passed to MasterCollectionController.getData() for image categories. The short init()
	 * overload sets it to ASPECT_RATIO_SQUARE_ID.
	 */
	private int mAspectRatio;
	/**
	 * The four transform flags are not used here. They are passed unchanged to the listener with
	 * every item selection.
	 */
	private boolean mScalable;
	private boolean mRotatable;
	private boolean mTranslatable;
	private boolean mSnappable;


	private onMenuItemClickedListener mMenuItemListener;
	private onPurchaseListener mPurchaseListener;
	private ItemMenuXMLParser.ItemMenuData mMenuData;

	private GridView mGridView;

	
	private LinearLayout mCategoriesBar;
	/**
	 * The category last passed to onCategoryClicked(). Item clicks are checked against it for
	 * purchase state.
	 */
	private String mCurrentCategory;

	
	private static final int ADAPTER_TYPE_IMAGE = 0;
	private static final int ADAPTER_TYPE_TEXT = 1;
	/**
	 * Set in getAdapterOfType() before the grid's item listener can fire. It tells that listener
	 * whether items are Integers or Strings.
	 */
	private int mAdapterType;

	private boolean mFirstView = true;

	/**
	 * Must be called after onCreateView(), because initializeData() uses mCategoriesBar and
	 * getView(). If parsing throws, the exception is only printed and mMenuData keeps its previous
	 * value.
	 */
	public void init(int menu_data_id, int aspectRatio, boolean scalable, boolean rotatable, 
			boolean translatable, boolean snappable) {
		mContext = this.getActivity();
		//this is where you take  data and starts the display stuff
		mAspectRatio = aspectRatio;

		mScalable = scalable;
		mRotatable = rotatable;
		mTranslatable = translatable;
		mSnappable = snappable;

        ItemMenuXMLParser parser = new ItemMenuXMLParser();
        Log.i("init", "menu_data_id = " + menu_data_id);
        XmlPullParser xmlParser = mContext.getResources().getXml(menu_data_id);
        try {
			mMenuData = parser.parse(xmlParser);
			Log.i("initView", mMenuData.toString());
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		} 
        catch (IOException e) {
			e.printStackTrace();
		}

		initializeData();
	}

	public void init(int menu_data_id, boolean scalable, boolean rotatable, 
			boolean translatable, boolean snappable) {
		// Uses the square id as the default aspect ratio.
		this.init(menu_data_id, ABMConstants.ASPECT_RATIO_SQUARE_ID, scalable, rotatable, translatable, snappable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity has to implement both listener interfaces. A failed cast is
			// rethrown with a message naming both.
			mMenuItemListener = (onMenuItemClickedListener) activity;
			mPurchaseListener = (onPurchaseListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onPurchaseListener and onMenuItemClickedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_item_menu_layout, container, false);
		mGridView = (GridView)view.findViewById(R.id.itemCollectionGrid);
		mCategoriesBar = (LinearLayout) view.findViewById(R.id.itemCategoriesBar);

		return view;
	}

	/**
	 * Initializes the data necessary to create the fragment's view. Method is called from the
	 * init() method and uses the inputted parameters to generate the view.
	 * 
	 * @return true on successful data initialization, false on unsuccessful data initialization
	 */
	public boolean initializeData() {
		// Never set to false, so this method always reports success.
		boolean data_initialization_succeeded = true;
		
        // Generates and adds the "All Items" to the Items Menu Bar view.
        
        mCategoriesBar.removeAllViews();
        
        // The "All" button is added first, so it is always child 0 of the bar. Its click id is the
        // literal "all", which onCategoryClicked() handles specially.
        Button allButton = new Button(mContext);
        allButton.setBackgroundColor(R.color.alpha_black);
        allButton.setBackgroundResource(R.drawable.category_title_button);
        allButton.setTextColor(mContext.getResources().getColorStateList(
        		R.color.category_text_color_state_list));
        allButton.setText(R.string.all);
        allButton.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "tallnskinny.ttf"));
        
        // Sets "All" as being selected at the beginning.
        allButton.setSelected(true);
        
        // The anonymous init() stores the id in a field, because the click handler cannot read a
        // changing loop variable.
        allButton.setOnClickListener(new View.OnClickListener() {
            private String mCategoryId;

            @Override
            public void onClick(View v) {
            	onCategoryClicked(mCategoryId);
            	onViewSelected(v);
            }

            public View.OnClickListener init(String category_id) {
                mCategoryId = category_id;
                return this;
            }
        }.init("all"));
        
        // The bar is emptied above, so calling this again rebuilds the buttons instead of adding
        // duplicates.
        mCategoriesBar.addView(allButton);
        
		
        
        // Dynamically filling in the itemsMenu
        for (int i=0; i<mMenuData.categories.size(); i++) {
            Button category = new Button(mContext);
            category.setBackgroundColor(R.color.alpha_black);
            category.setBackgroundResource(R.drawable.category_title_button);
            category.setText(mMenuData.categories.get(i).name);
            category.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "tallnskinny.ttf"));
            category.setTextColor(mContext.getResources().getColorStateList(
            		R.color.category_text_color_state_list));

            Log.i("initializeData", "name = " + mMenuData.categories.get(i).name + 
        			", isPurchasable = " + mMenuData.categories.get(i).isPurchasable);
        	// Purchasable categories are marked with a heart drawable on the left, whether or not
        	// they have been bought.
        	if (mMenuData.categories.get(i).isPurchasable){
        		Log.i("initializeData", "purchasable yo");
                int img = R.drawable.heart_2x;
                category.setCompoundDrawablesWithIntrinsicBounds (img, 0, 0, 0);
            }


            category.setOnClickListener(new View.OnClickListener() {
                private String mCategoryId;

                @Override
                public void onClick(View v) {
                	onCategoryClicked(mCategoryId);
                	onViewSelected(v);
                }

                public View.OnClickListener init(String category_id) {
                    mCategoryId = category_id;
                    return this;
                }
            }.init(mMenuData.categories.get(i).name));
            
            mCategoriesBar.addView(category);
        }
        
        
        
        //wait until mGridView has been created so that we have the correct view size
		ViewTreeObserver vto = getView().getViewTreeObserver();
		// Measured sizes are zero before the first layout pass. Loading "all" waits until then so
		// cell sizes are computed from the real grid width. The listener removes itself, so it
		// runs only once. Before API 16 the removal method had a different name.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
		    public void onGlobalLayout() {
		        Log.i("mGridView.onGlobalLayout", "onGlobalyLayout called");
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		            mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        } else{
		            mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		        }
		        onCategoryClicked("all");

	        }
		}
		);

		return data_initialization_succeeded;
	}

	
	/**
	 * Clears the selection on every bar child, then selects v, so exactly one button appears
	 * selected.
	 */
	public void onViewSelected(View v) {
		
    	for (int i = 0; i < mCategoriesBar.getChildCount(); i++) {
    		mCategoriesBar.getChildAt(i).setSelected(false);
    	}
    	v.setSelected(true);
	}
	

	

	/**
	 * Generates the adapter to use to generate the different views, given the input.
	 * 
	 * @param category_id	the category that has been selected
	 */
	public void onCategoryClicked(String category_id) {
        Log.i("onCategoryClicked", "onCategoryClicked called");
        String adapter_type = "";
        String data_array = "";
        
        // "all" and "essentials" take their adapter type from the first category, so the menu must
        // have at least one category. Every category merged into these views should share that
        // type.
        if (category_id.equals("all") || category_id.equals("essentials")) {
            adapter_type = mMenuData.categories.get(0).adapter_type;
            data_array = category_id;
        	// Nothing is for sale in the merged views, so the listener gets an empty sku and
        	// false.
        	mPurchaseListener.onPurchaseCategoryClicked("", false);

        } else {
            boolean isPurchasable = false;
            String sku = "";
            // need to find the category first so we can see if it is purchasable
            for (int i=0; i<mMenuData.categories.size(); i++) {
            	Log.i("onCategoryClicked", "category_id = " + category_id + ", name = " + 
            			mMenuData.categories.get(i).name);
                if (mMenuData.categories.get(i).name.equals(category_id)) {
                    Log.i("onCategoryClicked", "MATCH FOUND");
                    adapter_type = mMenuData.categories.get(i).adapter_type;
                    data_array = mMenuData.categories.get(i).data_array;
                    // A category's sku is its data_array value.
                    sku = data_array;
                    if (isCategoryAvailable(category_id)){
                    	isPurchasable = false;
                    }
                    else{
                    	isPurchasable = true;
                    }
                }
            }
        	mPurchaseListener.onPurchaseCategoryClicked(sku, isPurchasable);
        }
        
        Log.i("onCategoryClicked", "adapter_type = " + adapter_type + ", data_array = " + data_array);
        mGridView.setAdapter(getAdapterOfType(adapter_type, data_array));

		// The listener is replaced on every category change. It dispatches on mAdapterType, which
		// getAdapterOfType() has just set.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	if (mAdapterType == ADAPTER_TYPE_IMAGE) {
		    		onMenuItemClicked((Integer)parent.getItemAtPosition(position));
		    	} else if (mAdapterType == ADAPTER_TYPE_TEXT) {
		    		onMenuItemClicked((String)parent.getItemAtPosition(position));
		    	}
		        
		    }
		});

		// Set after the adapter is built, so item clicks are checked against the category now on
		// screen.
		mCurrentCategory = category_id;
	}
	
	/**
	 * Creates the correct adapter depending on the type of the category.
	 * 
	 * @param type	type of adapter needed (image, text, etc)
	 * @param data_array	reference to the data needed for the adapter
	 * @return		the adapter generated
	 */
	private ListAdapter getAdapterOfType(String type, String data_array) {
        ListAdapter adapter = null;
        if (type.equals("image")) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            // "all" includes free categories and purchasable ones that have been bought.
            // "essentials" includes free categories only. Any other value is loaded as a single
            // data array.
            if (data_array.equals("all")) {                	
                for(int i=0; i<mMenuData.categories.size(); i++) {
                    boolean isPurchasable = mMenuData.categories.get(i).isPurchasable;
                    String sku = mMenuData.categories.get(i).data_array;
                    // if item is not purchasable, or item is purchasable but purchase exists, add it
                    if (!isPurchasable || 
                    		(isPurchasable && mPurchaseListener.hasPurchase(sku))) {
                        Log.i("getAdapterOfType", "type = " + mMenuData.categories.get(i).data_array);
                        list.addAll(MasterCollectionController.getData(mContext, 
                        		mMenuData.categories.get(i).data_array, mAspectRatio));
                    }
                }
            } else if (data_array.equals("essentials")) {
            	for(int i=0; i<mMenuData.categories.size(); i++) {
            		if (!mMenuData.categories.get(i).isPurchasable) {
            			list.addAll(MasterCollectionController.getData(mContext, 
            					mMenuData.categories.get(i).data_array, mAspectRatio));
            		}
            	}
            } else {
            	list.addAll(MasterCollectionController.getData(mContext, data_array, mAspectRatio));
            }

            Log.i("getAdapterOfType", "image adapter");
            adapter = new SVGAdapter(mContext, list);

            Log.i("getAdapterOfType", "mGridView.getMeasuredWidth() = " + mGridView.getMeasuredWidth());
        	// Cells are square and split the grid width evenly. For example, 720 px with 4 columns
        	// gives 180 px cells. Integer division drops the remainder, and an unmeasured grid
        	// gives 0.
        	int elementWidth = mGridView.getMeasuredWidth() / mGridView.getNumColumns();
            ((SVGAdapter) adapter).setElementSize(elementWidth, elementWidth);
            
            mAdapterType = ADAPTER_TYPE_IMAGE;
            
        } else if (type.equals("text")) {
            ArrayList<String> list = new ArrayList<String>();
            if (data_array.equals("all")) {                	
                for(int i=0; i<mMenuData.categories.size(); i++) {
                    boolean isPurchasable = mMenuData.categories.get(i).isPurchasable;
                    String sku = mMenuData.categories.get(i).data_array;
                    // if item is not purchasable, or item is purchasable but purchase exists, add it
                    if (!isPurchasable || 
                    		(isPurchasable && mPurchaseListener.hasPurchase(sku))) {
                        list.addAll(MasterCollectionController.getStringData(mContext, 
                        	mMenuData.categories.get(i).data_array));
                    }
                }
            } else if (data_array.equals("essentials")) {
            	for(int i=0; i<mMenuData.categories.size(); i++) {
            		if (!mMenuData.categories.get(i).isPurchasable) {
            			list.addAll(MasterCollectionController.getStringData(mContext, 
            					mMenuData.categories.get(i).data_array));
            		}
            	}
            } else {
            	list.addAll(MasterCollectionController.getStringData(mContext, data_array));
            }
            Log.i("getAdapterOfType", "text adapter");
            adapter = new TextAdapter(mContext, list);

        	int elementWidth = mGridView.getMeasuredWidth() / mGridView.getNumColumns();
            ((TextAdapter) adapter).setElementSize(elementWidth, elementWidth);
            
            mAdapterType = ADAPTER_TYPE_TEXT;
            
        } else if (type.equals("bg")) {
	            ArrayList<Integer> list = new ArrayList<Integer>();
	            if (data_array.equals("all")) {                	
	                for(int i=0; i<mMenuData.categories.size(); i++) {
	                    boolean isPurchasable = mMenuData.categories.get(i).isPurchasable;
	                    String sku = mMenuData.categories.get(i).data_array;
	                    // if item is not purchasable, or item is purchasable but purchase exists, add it
	                    if (!isPurchasable || 
	                    		(isPurchasable && mPurchaseListener.hasPurchase(sku))) {
	                        Log.i("getAdapterOfType", "type = " + mMenuData.categories.get(i).data_array);
	                        list.addAll(MasterCollectionController.getImageData(mContext, 
	                        		mMenuData.categories.get(i).data_array));
	                    }
	                }
	            } else if (data_array.equals("essentials")) {
	            	for(int i=0; i<mMenuData.categories.size(); i++) {
	            		if (!mMenuData.categories.get(i).isPurchasable) {
	            			list.addAll(MasterCollectionController.getImageData(mContext, 
	            					mMenuData.categories.get(i).data_array));
	            		}
	            	}
	            } else {
	            	list.addAll(MasterCollectionController.getImageData(mContext, data_array));
	            }

	            Log.i("getAdapterOfType", "image adapter");
	            adapter = new ImageAdapter(mContext, list);

	            Log.i("getAdapterOfType", "mGridView.getMeasuredWidth() = " + mGridView.getMeasuredWidth());
	        	int elementWidth = mGridView.getMeasuredWidth() / mGridView.getNumColumns();
	            ((ImageAdapter) adapter).setElementSize(elementWidth, elementWidth);
	            
	            // Background items are Integers like image items, so they share the image click
	            // path.
	            mAdapterType = ADAPTER_TYPE_IMAGE;
        }


        
        // null when the type is not "image", "text" or "bg".
        return adapter;
    }


    /**
	 * Listener interface to allow for the container activity to implement and interact with 
	 * ItemCategoriesFragment.
	 */
	public interface onMenuItemClickedListener {
		public void onMenuItemClicked(int response, boolean scalable,
				boolean rotatable, boolean translatable, boolean snappable);
		public void onMenuItemClicked(String response, boolean scalable,
				boolean rotatable, boolean translatable, boolean snappable);
	}


	/**
	 * Listener interface to allow for the container activity to implement and interact with 
	 * ItemCategoriesFragment.
	 */
	public interface onPurchaseListener {
		public boolean hasPurchase(String item_type);
		public void onPurchaseRequest(String item_type);
		public void onPurchaseCategoryClicked(String item_type, boolean isPurchasable);
	}


	/**
	 * When the menu item of icon or str type is selected. The subscribers on the 
	 * Fragment.onMenuItemClickedListener interface are notified of the menu item selection.
	 *
	 * @param response	index of menu item selected
	 */
	public void onMenuItemClicked(int response) {
		Log.i("onMenuItemClicked", "mCurrentCategory = " + mCurrentCategory);
		// Items in a purchasable category that has not been bought open the purchase dialog
		// instead of reaching the listener.
		if (isCategoryAvailable(mCurrentCategory)){
			mMenuItemListener.onMenuItemClicked(response, mScalable, mRotatable, mTranslatable, 
					mSnappable);
		}else{ //if it is not available we need to create the purchase dialog
	   		itemUnavailable(); 
		   }
	}

	/**
	 * When the menu item is selected. The subscribers on the Fragment.onMenuItemClickedListener
	 * interface are notified of the menu item selection.
	 *
	 * @param response	menu item selected
	 */
	public void onMenuItemClicked(String response) {
		Log.i("onMenuItemClicked", "mCurrentCategory = " + mCurrentCategory);
		if (isCategoryAvailable(mCurrentCategory)) {
			mMenuItemListener.onMenuItemClicked(response, mScalable, mRotatable, mTranslatable, 
					mSnappable);
		}
		else{ //if it is not available we need to create the purchase dialog
	   		itemUnavailable(); 
		}
	}
	/**
	 * This creates the pop up that gets displayed when item is not available
	 */
	   private void itemUnavailable(){
		// The dialog only informs the user. Its single button just dismisses it.
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(R.string.purchase_title);
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setText(R.string.purchase_details);
		// Widths and padding are raw pixel values, not dp.
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		tv.setGravity(Gravity.CENTER);
		ll.addView(tv);

		// first button (the cancel button)
		Button b2 = new Button(mContext);
		b2.setText(R.string.thanks);
		b2.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	//if they cancel we dismiss the popup 
		    	dialog.dismiss();
	
		    }
		});
		ll.addView(b2);

		dialog.setContentView(ll);

		dialog.show(); 
	   }

	   /**
	    * This checks to see if the item is avialable. 
	    * @param cat this is the category to check for purchase.
	    * @return true means the item is available. false means not.
	    */
	   private boolean isCategoryAvailable(String cat) {
		   	// Defaults to true, so "all", "essentials" and names with no matching category count
		   	// as available. It turns false only for a purchasable category whose sku has not been
		   	// bought.
		   	boolean isAvailable = true;
		    for (int i=0; i<mMenuData.categories.size(); i++) {
		    	//we find the category that is being checked for availablity
	            if (cat.equals(mMenuData.categories.get(i).name)) {
	            	//get the sku that is associated with it
                    String sku = mMenuData.categories.get(i).data_array;

                    //if the category is purchasable and it is does not have a purchase already 
                    if (mMenuData.categories.get(i).isPurchasable &&
                    		!mPurchaseListener.hasPurchase(sku)) {
                    	
                    	isAvailable = false;
                    }
	            }
	        }			
		    return isAvailable;
	   }
	
	/**
	 * Only the first call does anything. It waits for the grid's next layout pass and then loads
	 * "all", as initializeData() does.
	 */
	public void onMadeVisible(){
		if (mFirstView){
			mFirstView = false;
			
	        //wait until mGridView is made
			ViewTreeObserver vto = mGridView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
			    public void onGlobalLayout() {
			        Log.i("mGridView.onGlobalLayout", "onGlobalyLayout called");
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			            mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			        } else{
			            mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			        }
			        onCategoryClicked("all");
		        }
			}
			);
		}
		
	}
	
}
