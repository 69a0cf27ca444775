/*
 * First-run screen of a user with no token when the app has no default team; logout also ends
 * here when there is no default team. It offers the profile wizard (WizardFavoriteTeam and its
 * following steps), login and registration. Each is started for a result: 0 or 1 means the user
 * now has a session, and the home screen opens, or the favourite team choice first when the
 * session has no favourite team yet. Any other result, such as -1 on back, leaves this screen.
 */
package com.elvovel;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WizardStartActivity extends FanscupActivity {

	private static final int REQUEST_START = 1100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_start);

		Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		Typeface mFontBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

		TextView welcome = (TextView) findViewById(R.id.wizard_start_welcome);
		welcome.setTypeface(mFont);
		welcome.setText(R.string.wizard_start_welcome);

		Button createProfile = (Button) findViewById(R.id.wizard_start_create_profile);
		createProfile.setTypeface(mFontBold);
		createProfile.setText(getString(R.string.wizard_start_create_profile).toUpperCase());
		setButtonBackground(createProfile, R.drawable.green_button_shadow);
		createProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without extras the wizard runs its new-user path: favourite team, more teams,
				// players and the account step.
				startActivityForResult(new Intent(WizardStartActivity.this, WizardFavoriteTeam.class), REQUEST_START);
			}
		});

		Button login = (Button) findViewById(R.id.wizard_start_login);
		login.setTypeface(mFontBold);
		login.setText(getString(R.string.login).toUpperCase());
		setButtonBackground(login, R.drawable.gray_button_shadow);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WizardStartActivity.this, LoginActivity.class), REQUEST_START);
			}
		});

		Button register = (Button) findViewById(R.id.wizard_start_register);
		register.setTypeface(mFontBold);
		register.setText(getString(R.string.register).toUpperCase());
		setButtonBackground(register, R.drawable.gray_button_shadow);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RegisterActivity reads its extras without a null check.
				Intent intent = new Intent(WizardStartActivity.this, RegisterActivity.class);
				intent.putExtra("Extra continue", false);
				startActivityForResult(intent, REQUEST_START);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_START && (resultCode == RESULT_CANCELED || resultCode == RESULT_FIRST_USER)) {
			Intent intent;
			if (session.hasFavoriteTeam()) {
				intent = new Intent(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("Pending notifications", false);
			} else {
				// A user who signed in without a favourite team picks one first, as InitActivity
				// does; that screen then opens the home screen.
				intent = new Intent(this, WizardFavoriteTeam.class);
				intent.putExtra("Favorite extra", true);
			}
			startActivity(intent);
			finish();
		}
	}
}
