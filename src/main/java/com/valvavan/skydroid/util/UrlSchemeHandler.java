/*
 * Parses an incoming URL string and acts on its path segments. A path whose first segment is
 * "home" and whose query has any of the four utm_ parameters becomes a UtmValues record, built
 * through UtmValuesBuilder and stored in the app state. Otherwise, a first segment of "invite" in
 * any letter case starts the referral activity. An empty string or a null activity returns before
 * any parsing.
 */
package com.valvavan.skydroid.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valvavan.skydroid.ReferralActivity;
import com.valvavan.skydroid.SkydroidAppState;

import java.util.List;
import java.util.Set;

public class UrlSchemeHandler {

  private static final String HOME_PATH = "home";
  private static final String INVITE_PATH = "invite";

  public static void handleUrl(Activity activity, String urlString) {
    if (TextUtils.isEmpty(urlString) || activity == null) {
      return;
    }
    Uri url = Uri.parse(urlString);
    if (url == null) {
      return;
    }
    List<String> path = url.getPathSegments();
    Set<String> queryParams = url.getQueryParameterNames();

    // The two checks need different words in the first segment, so at most one branch runs. A home
    // URL without utm parameters does nothing.
    if (hasUtmParams(path, queryParams)) {
      // getQueryParameter returns null for a parameter that is absent, so any of the four values
      // may be null.
      UtmValues utmValues = new UtmValuesBuilder()
        .withSource(url.getQueryParameter("utm_source"))
        .withCampaign(url.getQueryParameter("utm_campaign"))
        .withContent(url.getQueryParameter("utm_content"))
        .withMedium(url.getQueryParameter("utm_medium")).build();
      SkydroidAppState.getInstance().setUtmValues(utmValues);
    } else if (isInvitePath(path)) {
      activity.startActivity(new Intent(activity, ReferralActivity.class));
    }
  }

  public static boolean isInvitePath(List<String> path) {
    // Matches the first segment only, ignoring case: /Invite/abc matches, but /x/invite does not.
    return path.size() >= 1 && path.get(0).equalsIgnoreCase(INVITE_PATH);
  }

  private static boolean hasUtmParams(List<String> path, Set<String> queryParams) {
    // indexOf == 0 holds only when the first segment is exactly "home". This match is
    // case-sensitive, unlike the invite check.
    return path.indexOf(HOME_PATH) == 0 &&
      !queryParams.isEmpty() &&
      (queryParams.contains("utm_source") ||
        queryParams.contains("utm_campaign") ||
        queryParams.contains("utm_content") ||
        queryParams.contains("utm_medium"));
  }

  private static class UtmValuesBuilder {
    private String source;
    private String medium;
    private String content;
    private String campaign;

    public UtmValuesBuilder withSource(String source) {
      this.source = source;
      return this;
    }
    public UtmValuesBuilder withMedium(String medium) {
      this.medium = medium;
      return this;
    }
    public UtmValuesBuilder withContent(String content) {
      this.content = content;
      return this;
    }
    public UtmValuesBuilder withCampaign(String campaign) {
      this.campaign = campaign;
      return this;
    }
    public UtmValues build() {
      return new UtmValues(source, medium, content, campaign);
    }
  }

  /**
   * Immutable record of the four UTM values taken from the URL. A value is null when the URL
   * lacked that parameter.
   */
  public static class UtmValues {
    private final String source;
    private final String medium;
    private final String content;
    private final String campaign;
    public UtmValues(String source, String medium, String content, String campaign) {
      this.source = source;
      this.medium = medium;
      this.content = content;
      this.campaign = campaign;
    }

    public String getSource() {
      return source;
    }

    public String getMedium() {
      return medium;
    }

    public String getContent() {
      return content;
    }

    public String getCampaign() {
      return campaign;
    }
  }
}
