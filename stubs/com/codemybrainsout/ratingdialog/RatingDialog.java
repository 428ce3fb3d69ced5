/*
 * Stand-in for the rating dialog library (com.codemybrainsout.ratingdialog): the served 1.0.8
 * extends the pre-AndroidX support library, so this is a small working replacement on AndroidX.
 * A title, a rating bar and two buttons; a rating at or above the threshold calls
 * onThresholdCleared (or opens the store), below it the feedback form shows and onThresholdFailed
 * is called. It shows from the session-th launch on, counted in its own preferences, and never
 * again after its negative button.
 */
package com.codemybrainsout.ratingdialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

public class RatingDialog extends AppCompatDialog {
    private static final String PREFERENCES = "RatingDialog";
    private static final String SESSION_COUNT = "session_count";
    private static final String SHOW_NEVER = "show_never";
    private final Builder builder;
    private final SharedPreferences preferences;
    private final LinearLayout ratingLayout;
    private final LinearLayout formLayout;

    private RatingDialog(final Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        ratingLayout = new LinearLayout(context);
        ratingLayout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextColor(ContextCompat.getColor(context, builder.titleTextColor));
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, builder.ratingBarColor)));
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                rated(rating);
            }
        });
        Button negative = button(builder.negativeButtonText, builder.negativeButtonTextColor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean(SHOW_NEVER, true).apply();
                dismiss();
            }
        });
        Button positive = button(builder.positiveButtonText, builder.positiveButtonTextColor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ratingLayout.addView(title);
        ratingLayout.addView(ratingBar);
        ratingLayout.addView(negative);
        ratingLayout.addView(positive);

        formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setVisibility(View.GONE);
        TextView formTitle = new TextView(context);
        formTitle.setText(builder.formTitle);
        final EditText feedback = new EditText(context);
        feedback.setHint(builder.formHint);
        Button submit = button(builder.formSubmitText, builder.titleTextColor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty feedback is still passed on here, while the published library refuses it
                // and shakes the field instead.
                if (builder.formListener != null) {
                    builder.formListener.onFormSubmitted(feedback.getText().toString().trim());
                }
                dismiss();
            }
        });
        Button cancel = button(builder.formCancelText, builder.titleTextColor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        formLayout.addView(formTitle);
        formLayout.addView(feedback);
        formLayout.addView(submit);
        formLayout.addView(cancel);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        content.addView(ratingLayout);
        content.addView(formLayout);
        setContentView(content);
    }

    private Button button(String text, int color, View.OnClickListener listener) {
        Button button = new Button(builder.context);
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(builder.context, color));
        button.setOnClickListener(listener);
        return button;
    }

    private void rated(float rating) {
        boolean cleared = rating >= builder.threshold;
        if (cleared) {
            if (builder.clearedListener != null) {
                builder.clearedListener.onThresholdCleared(this, rating, true);
            } else {
                // This stub sets no default store link, while the published library falls back to
                // the app's own store page when playstoreUrl is not set.
                builder.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.playstoreUrl)));
                dismiss();
            }
        } else {
            ratingLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
            if (builder.failedListener != null) {
                builder.failedListener.onThresholdFailed(this, rating, false);
            }
        }
        if (builder.ratingListener != null) {
            builder.ratingListener.onRatingSelected(rating, cleared);
        }
    }

    /** Counts this launch and shows from the session-th on, unless "never" was chosen. */
    @Override
    public void show() {
        if (preferences.getBoolean(SHOW_NEVER, false)) {
            return;
        }
        // From the session-th launch on, this stub shows on every launch; the published library
        // shows on each session-th launch and then restarts its count.
        int count = preferences.getInt(SESSION_COUNT, 0) + 1;
        preferences.edit().putInt(SESSION_COUNT, count).apply();
        if (count >= builder.session) {
            super.show();
        }
    }

    public static class Builder {
        private final Context context;
        private int session = 1;
        private float threshold = 1;
        private String title, positiveButtonText, negativeButtonText;
        private String formTitle, formHint, formSubmitText, formCancelText, playstoreUrl;
        private int titleTextColor = android.R.color.black;
        private int positiveButtonTextColor = android.R.color.black;
        private int negativeButtonTextColor = android.R.color.black;
        private int ratingBarColor = android.R.color.black;
        private RatingThresholdClearedListener clearedListener;
        private RatingThresholdFailedListener failedListener;
        private RatingDialogListener ratingListener;
        private RatingDialogFormListener formListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleTextColor(int color) {
            this.titleTextColor = color;
            return this;
        }

        public Builder positiveButtonText(String text) {
            this.positiveButtonText = text;
            return this;
        }

        public Builder negativeButtonText(String text) {
            this.negativeButtonText = text;
            return this;
        }

        public Builder positiveButtonTextColor(int color) {
            this.positiveButtonTextColor = color;
            return this;
        }

        public Builder negativeButtonTextColor(int color) {
            this.negativeButtonTextColor = color;
            return this;
        }

        public Builder formTitle(String formTitle) {
            this.formTitle = formTitle;
            return this;
        }

        public Builder formHint(String formHint) {
            this.formHint = formHint;
            return this;
        }

        public Builder formSubmitText(String text) {
            this.formSubmitText = text;
            return this;
        }

        public Builder formCancelText(String text) {
            this.formCancelText = text;
            return this;
        }

        public Builder ratingBarColor(int color) {
            this.ratingBarColor = color;
            return this;
        }

        public Builder playstoreUrl(String url) {
            this.playstoreUrl = url;
            return this;
        }

        public Builder onThresholdCleared(RatingThresholdClearedListener listener) {
            this.clearedListener = listener;
            return this;
        }

        public Builder onThresholdFailed(RatingThresholdFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public Builder onRatingChanged(RatingDialogListener listener) {
            this.ratingListener = listener;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            this.formListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }

        public interface RatingThresholdClearedListener {
            void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared);
        }

        public interface RatingThresholdFailedListener {
            void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared);
        }

        public interface RatingDialogListener {
            void onRatingSelected(float rating, boolean thresholdCleared);
        }

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }
    }
}
