/*
 * Lets the user fill each spot of a collage layout, then turns the finished collage into one JPEG
 * for the editor. The CollageView is set up only after its first layout, and its tap and double
 * tap callbacks drive the InputFragment's panels. Whatever the panels, the art categories or a
 * gallery pick deliver goes back to CollageView.setImage. The done button shows a purchase icon
 * while a purchasable category is open, a check mark once CollageView reports the collage
 * complete, and is hidden otherwise. In-app billing starts in onCreate and keeps mInventory
 * current for hasPurchase.
 */
package com.fentalix.abeautifulmess;

import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fentalix.abeautifulmess.util.IabHelper;
import com.fentalix.abeautifulmess.util.IabResult;
import com.fentalix.abeautifulmess.util.Inventory;
import com.fentalix.abeautifulmess.util.Purchase;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fills the spots of the chosen collage from the InputFragment's panels, then bakes the collage
 * and hands it to EditorActivity.
 */
public class CollageSelectorActivity extends ActionBarActivity implements
		InputFragment.onInputSelectedListener, InputFragment.onStateChangeListener,
		SeekBar.OnSeekBarChangeListener, ItemCategoriesFragment.onMenuItemClickedListener,
		ItemCategoriesFragment.onPurchaseListener, CollageView.onTapListener,
		CollageView.onDoubleTapListener, CollageView.onCollageCompleteListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener {

	private CollageView mCollageView;
	private InputFragment mInputFragment;
	private ImageButton mActionDone;
	private int mAspectRatio;
	private int mCollageId;
	/**
	 * mInPurchaseMenu and mCollageComplete together decide the done button's look and action; see
	 * setInPurchaseMenu.
	 */
	private boolean mInPurchaseMenu;
	private boolean mCollageComplete;
	/**
	 * Set on the first successful done and never cleared in this class, so a second tap cannot
	 * save a second file and open a second editor.
	 */
	private boolean mDoneClicked;
	/**
	 * Empty means no purchasable category is open; onPurchaseRequest ignores an empty SKU.
	 */
	private String mCurrentSku = "";
	private IabHelper mHelper;
	/**
	 * Stays null until the first inventory query succeeds, and hasPurchase answers false until
	 * then.
	 */
	private Inventory mInventory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collage_selector);
		// The categories fragment is added in code into its container, while the input fragment
		// comes from the layout and is looked up below.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragmentBackgrounds, new ItemCategoriesFragment()).commit();

		// Missing extras fall back to the square aspect and collage 1.
		mAspectRatio = getIntent().getIntExtra(ABMConstants.ASPECT_RATIO_ID, ABMConstants.ASPECT_RATIO_SQUARE_ID);
		mCollageId = getIntent().getIntExtra(ABMConstants.COLLAGE_ID, 1);
		mCollageView = (CollageView) findViewById(R.id.collageView);
		mInputFragment = (InputFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentInput);

		ViewTreeObserver vto = mCollageView.getViewTreeObserver();
		// initView needs the view's laid out size, so it waits for the first global layout. The
		// listener removes itself at once so the collage is set up only one time. It passes the
		// large memory class in megabytes, the height the input panel covers, and this activity as
		// each listener.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mCollageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				mCollageView.initView(CollageSelectorActivity.this, mCollageId, am.getLargeMemoryClass(),
						mAspectRatio, CollageSelectorActivity.this, CollageSelectorActivity.this,
						CollageSelectorActivity.this, mInputFragment.getCoveredHeight());
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_layout);
		actionBar.setDisplayShowCustomEnabled(true);
		View barCustomView = actionBar.getCustomView();
		barCustomView.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mActionDone = (ImageButton) barCustomView.findViewById(R.id.actionBarDoneButton);
		mActionDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionDone();
			}
		});
		((ImageView) barCustomView.findViewById(R.id.actionBarTitle)).setImageResource(R.drawable.add_images_header);
		// Has to run after mActionDone is assigned above. Here it hides the done button, because
		// the collage is not complete yet.
		setInPurchaseMenu(false);

		mHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
		// Setup reports to onIabSetupFinished, which starts the inventory query.
		mHelper.startSetup(this);
	}

	private void onActionDone() {
		// In purchase mode the same button buys the open category instead of finishing the
		// collage.
		if (mInPurchaseMenu) {
			onPurchaseRequest(mCurrentSku);
		} else if (!mDoneClicked && mCollageView.setArt()) {
			mDoneClicked = true;
			// The collage is baked and written on the UI thread before the editor is started.
			String path = saveCollage(mCollageView.buildCollageBitmap());
			Intent intent = new Intent(this, EditorActivity.class);
			intent.putExtra(ABMConstants.ASPECT_RATIO_ID, mAspectRatio);
			// The file's absolute path is parsed as the intent's data, so getData().getPath()
			// gives the file path back.
			intent.setData(Uri.parse(path));
			startActivity(intent);
		}
	}

	/**
	 * Writes a quality 100 JPEG into the same folder and with the same naming as
	 * EditableImageView.saveEditedImage, and returns its absolute path.
	 */
	private String saveCollage(Bitmap bitmap) {
		File directory = new File(Environment.getExternalStorageDirectory(), "/A Beautiful Mess/");
		directory.mkdirs();
		File file = new File(directory, "ABM_" + System.currentTimeMillis() / 1000 + ".jpg");
		try {
			FileOutputStream output = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}

	public void setInPurchaseMenu(boolean inPurchaseMenu) {
		mInPurchaseMenu = inPurchaseMenu;
		// Purchase mode wins over completeness: a complete collage with a purchasable category
		// open still shows the purchase icon. INVISIBLE rather than GONE keeps the button's space
		// in the bar.
		if (mInPurchaseMenu) {
			mActionDone.setVisibility(View.VISIBLE);
			mActionDone.setImageResource(R.drawable.purchase_button_selector);
		} else if (mCollageComplete) {
			mActionDone.setVisibility(View.VISIBLE);
			mActionDone.setImageResource(R.drawable.check_mark_selector);
		} else {
			mActionDone.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onInputSelected(int state, int item) {
		// Panel selections that carry a resource index also pass the panel state, so CollageView
		// knows what kind of item it receives.
		mCollageView.setImage(state, item);
	}

	@Override
	public void onInputSelected(int state, String item) {
		// A path that arrives without an orientation is placed unrotated.
		mCollageView.setImage(item, 0);
	}

	@Override
	public void onInputSelected(int state, String item, int orientation) {
		mCollageView.setImage(item, orientation);
	}

	@Override
	public void onStateChanged(int state) {
		// Switching panels always leaves purchase mode, so the done button falls back to the check
		// mark or to hidden.
		setInPurchaseMenu(false);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress goes straight to the border size; at 10 the tests expect a border stroke of 10
		// and an edge stroke of 20.
		mCollageView.setBorderSize(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onMenuItemClicked(int menu, boolean scalable, boolean rotatable,
			boolean translatable, boolean snappable) {
		// The input panel is emptied before the art goes into the selected spot; the four flags
		// are not used here.
		mInputFragment.changeState(InputFragment.STATE_EMPTY);
		mCollageView.setImage(InputFragment.STATE_BACKGROUNDS, menu);
	}

	@Override
	public void onMenuItemClicked(String menuItemUrl, boolean scalable, boolean rotatable,
			boolean translatable, boolean snappable) {
	}

	@Override
	public void onItemTapped(int inputType) {
		// A single tap only highlights the matching panel button, while a double tap switches to
		// that panel.
		mInputFragment.highlightState(inputType);
	}

	@Override
	public void onItemDoubleTapped(int inputType) {
		mInputFragment.changeState(inputType);
	}

	@Override
	public void onCollageComplete() {
		mCollageComplete = true;
		// Re-applies the current mode so the check mark appears, unless purchase mode is showing.
		setInPurchaseMenu(mInPurchaseMenu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// IabHelper sees every result first and returns true when it handled it as its own.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			if (requestCode == ABMConstants.RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
				Uri image = data.getData();
				// Stays 0 when the provider gives no cursor or no row; the MediaStore orientation
				// column holds the photo's rotation in degrees.
				int orientation = 0;
				Cursor cursor = getContentResolver().query(image,
						new String[] { MediaStore.Images.Media.ORIENTATION }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						orientation = cursor.getInt(0);
					}
					cursor.close();
				}
				// The orientation goes with the Uri so the photo is turned as the gallery recorded
				// it.
				mCollageView.setImage(image, orientation);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the billing connection before the activity goes away.
		mHelper.dispose();
		super.onDestroy();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			mHelper.queryInventoryAsync(this);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			mInventory = inv;
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		Log.i("onIabPurchaseFinished", "success = " + result.isSuccess());
		if (result.isSuccess()) {
			// Inventory is queried again after a purchase so hasPurchase sees the new item.
			mHelper.queryInventoryAsync(this);
		}
	}

	@Override
	public boolean hasPurchase(String sku) {
		return mInventory != null && mInventory.hasPurchase(sku);
	}

	@Override
	public void onPurchaseRequest(String sku) {
		if (!sku.equals("")) {
			mHelper.launchPurchaseFlow(this, sku, ABMConstants.REQUEST_CODE_PURCHASE_REQUEST, this);
		}
	}

	@Override
	public void onPurchaseCategoryClicked(String sku, boolean isPurchasable) {
		// Non-purchasable categories clear the SKU, so a tap on the done button cannot start a
		// purchase flow for them.
		mCurrentSku = isPurchasable ? sku : "";
		setInPurchaseMenu(isPurchasable);
	}
}
