package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Zendesk SDK 1.x contact screen, whose help desk cannot be reached here: a text
 * field and a Send button. Send files the request (the configuration's subject and tags, the
 * user's text, then its additional info) with an in-memory help desk, which getRequests lists,
 * and closes the screen; an empty text is not sent.
 */
public class ContactZendeskActivity extends Activity {
	private static final List<String> requests = new ArrayList<>();

	public static void startActivity(Context context, BaseZendeskFeedbackConfiguration configuration) {
		Intent intent = new Intent(context, ContactZendeskActivity.class);
		intent.putExtra("subject", configuration.getRequestSubject());
		intent.putExtra("additionalInfo", configuration.getAdditionalInfo());
		if (configuration.getTags() != null)
			intent.putStringArrayListExtra("tags", new ArrayList<>(configuration.getTags()));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static synchronized List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("subject"));
		final EditText text = new EditText(this);
		text.setId(android.R.id.edit);
		text.setHint("How can we help?");
		Button send = new Button(this);
		send.setId(android.R.id.button1);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(text.getText()))
					return;
				Intent intent = getIntent();
				synchronized (ContactZendeskActivity.class) {
					requests.add(intent.getStringExtra("subject") + "\ntags: " + intent.getStringArrayListExtra("tags") + "\n" + text.getText() + "\n\n" + intent.getStringExtra("additionalInfo"));
				}
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(send);
		setContentView(layout);
	}
}
