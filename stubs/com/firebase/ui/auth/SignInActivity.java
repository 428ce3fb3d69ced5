/*
 * Stand-in sign-in screen for the sign-in screens' library (com.firebase.ui.auth): an email field
 * and OK, its views made in code. OK signs that account in and returns RESULT_OK with its
 * response; back returns RESULT_CANCELED.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = email.getText().toString().trim();
                if (TextUtils.isEmpty(typed)) {
                    email.setError("Email");
                    return;
                }
                FirebaseAuth.getInstance().signIn(typed);
                setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_EMAIL, typed));
                finish();
            }
        });
        layout.addView(email);
        layout.addView(ok);
        setContentView(layout);
        setTitle("Sign in");
    }
}
