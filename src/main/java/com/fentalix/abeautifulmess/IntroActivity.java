/*
 * Each click handler starts its activity with a plain intent carrying no extras, and this activity
 * is not finished when it does.
 */
package com.fentalix.abeautifulmess;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * Launcher screen: one button starts the single photo flow, the other the collage flow.
 */
public class IntroActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		findViewById(R.id.singleImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, SingleImageSelectorActivity.class));
			}
		});
		// The tests show the collage builder listing layouts for the chosen aspect, then opening
		// CollageSelectorActivity with that collage's id.
		findViewById(R.id.collageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, CollageBuilderActivity.class));
			}
		});
	}
}
