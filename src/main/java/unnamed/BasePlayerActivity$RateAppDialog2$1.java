package unnamed;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

import java.util.Arrays;
import java.util.List;

/**
 * Feedback configuration sending the given system info as additional info, with a fixed subject
 * and tags.
 */
class BasePlayerActivity$RateAppDialog2$1
  extends BaseZendeskFeedbackConfiguration
{
  final BasePlayerActivity.RateAppDialog2 dialog;
  final String systemInfo;

  BasePlayerActivity$RateAppDialog2$1(BasePlayerActivity.RateAppDialog2 dialog, String systemInfo)
  {
    this.dialog = dialog;
    this.systemInfo = systemInfo;
  }
  
  public String getAdditionalInfo()
  {
    return systemInfo;
  }
  
  public String getRequestSubject()
  {
    return "Rate Prompt Feedback";
  }
  
  public List<String> getTags()
  {
    return Arrays.asList(new String[] { "classic", "RateFeedback" });
  }
}
