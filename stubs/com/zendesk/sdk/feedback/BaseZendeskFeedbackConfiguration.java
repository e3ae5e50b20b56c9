package com.zendesk.sdk.feedback;

import java.util.List;

/**
 * Stand-in for the Zendesk SDK 1.x (see ui.ContactZendeskActivity): what a feedback request
 * carries besides the user's own text.
 */
public abstract class BaseZendeskFeedbackConfiguration {
	public abstract String getRequestSubject();

	public List<String> getTags() {
		return null;
	}

	public String getAdditionalInfo() {
		return null;
	}
}
