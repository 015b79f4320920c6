/*
 * Email sign-up screen. When the enter button is pressed, it tries to register a Parse user, using
 * the typed email as both username and email. On success it opens EditProfileActivity_ with action
 * 2 and the email as extras. If sign-up fails, it tries to log in with the same credentials
 * instead.
 */
package com.fenretec.mobile.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.fenretec.mobile.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_email_signup)
public class EmailSignupActivity extends TBAbstractFragmentActivity {

	@ViewById(R.id.email)
	protected EditText editEmail;

	@ViewById(R.id.password)
	protected EditText password;
	
	@ViewById(R.id.password_forgot)
	protected TextView forgot;
	
	@ViewById(R.id.preferred)
	protected TextView prefView;
	
	@ViewById(R.id.enter)
	protected ImageButton enterButton;
	
	/**
	 * Holds the activity so the anonymous Parse callbacks can use it as their Context; it is set
	 * in afterBindingViews.
	 */
	private EmailSignupActivity ctx;
	
	@AfterViews
	protected void afterBindingViews() {
		ctx = this;
		enterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View viewNew) {
            	ParseUser user = new ParseUser();
            	// The email text is used as the username too, so the later login fallback can pass
            	// the same text as the username.
            	user.setUsername(editEmail.getText().toString());
            	user.setPassword(password.getText().toString());
            	user.setEmail(editEmail.getText().toString());
            	user.signUpInBackground(new SignUpCallback() {

            	  public void done(ParseException e) {
            	    if (e == null) {
            	      // Sign-up succeeded: continue with profile creation.
            	    	Intent myIntent = new Intent(ctx, EditProfileActivity_.class);
	        			// These keys match what EditProfileActivity_.injectExtras_ reads into
	        			// action and emailNewUser.
	        			myIntent.putExtra("action", 2);
	        			myIntent.putExtra("email", editEmail.getText().toString());
	        			startActivity(myIntent);
            	    } else {
            	      // Sign-up failed, e.g. because the account exists: try to log in instead.
            	      ParseUser.logInInBackground(editEmail.getText().toString(), password.getText().toString(), new LogInCallback() {
						
						@Override
						public void done(ParseUser user, ParseException e) {
							// Only a successful login leaves this screen. A failed one shows its error.
							if (user != null) {
								// Stores the logged-in user in the inherited field before the
								// switch, so the next screen sees it.
								currentUser = user;
								switchToMainActivity();
		        		    } else {
								Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
            	    }
            	  }
            	});
            }		
		});
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
