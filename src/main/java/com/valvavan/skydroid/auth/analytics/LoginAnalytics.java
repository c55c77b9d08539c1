/*
 * Records analytics for the login and signup flow. Each public static method builds one private
 * AbstractAnalyticsEvent subclass and at once calls its inherited track(), so callers never handle
 * event objects. Every event subclass passes its fixed label to the super constructor and adds any
 * properties with setProperty before track() runs. The welcome-screen, sign-in-click and
 * sign-up-click events attach the screen passed in plus WelcomeScreenId.versionId. The two
 * method-choice events attach an Oauth value, promo completion attaches a True or False string,
 * and the other events carry only their label.
 */
package com.valvavan.skydroid.auth.analytics;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;

public class LoginAnalytics {

  /**
   * Screen ids that callers can pass to viewWelcomeScreen, clickSignIn and clickSignUp. Interface
   * fields are implicitly public static final, so these act as constants. versionId is not a
   * screen: it is the value that all three welcome-screen-family events send under their Version
   * key.
   */
  public interface WelcomeScreenId {
    String screen1Id = "WS1";
    String screen2Id = "WS2";
    String screen3Id = "WS3";
    String screen4Id = "WS4";
    String versionId = "v1";
  }

  /**
   * Values that callers can pass as the oauth argument of chooseSignUpMethod and
   * chooseSignInMethod. Those parameters are plain strings, so nothing limits callers to these
   * three.
   */
  public interface OauthId {
    String facebookId = "FB";
    String googleId = "Google";
    String emailId = "Email";
  }

  /**
   * The screen string is sent unchanged as the Screen property. For example,
   * WelcomeScreenId.screen2Id gives Screen=WS2 together with Version=v1.
   */
  public static void viewWelcomeScreen(String screen) {
    new ViewWelcomeScreenEvent(screen).track();
  }

  public static void clickSignIn(String screen) {
    new ClickSignInEvent(screen).track();
  }

  public static void clickSignUp(String screen) {
    new ClickSignUpEvent(screen).track();
  }

  public static void viewSignUp() {
    new ViewSignUpEvent().track();
  }

  public static void chooseSignUpMethod(String oauth) {
    new ChooseSignUpMethodEvent(oauth).track();
  }

  public static void viewSignIn() {
    new ViewSignInEvent().track();
  }

  public static void chooseSignInMethod(String oauth) {
    new ChooseSignInMethodEvent(oauth).track();
  }

  public static void viewNameCapture() {
    new ViewNameCaptureEvent().track();
  }

  public static void completeNameCapture() {
    new CompleteNameCaptureEvent().track();
  }

  public static void viewEmailCapture() {
    new ViewEmailCaptureEvent().track();
  }

  public static void completeEmailCapture() {
    new CompleteEmailCaptureEvent().track();
  }

  public static void viewPasswordCapture() {
    new ViewPasswordCaptureEvent().track();
  }

  public static void completePasswordCapture() {
    new CompletePasswordCaptureEvent().track();
  }

  public static void viewPromoCapture() {
    new ViewPromoCaptureEvent().track();
  }

  /**
   * The boolean becomes the text True or False inside CompletePromoCaptureEvent, so the tracked
   * property is a string, not a boolean.
   */
  public static void completePromoCapture(boolean applied) {
    new CompletePromoCaptureEvent(applied).track();
  }

  public static void viewLegal() {
    new ViewLegalEvent().track();
  }

  public static void completeLegal() {
    new CompleteLegalEvent().track();
  }

  /**
   * The three welcome-screen event classes differ only in label. Each sets the same two keys,
   * Screen and then Version, and the version value always comes from WelcomeScreenId.
   */
  private static class ViewWelcomeScreenEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View welcome screen";
    private static final String versionKey = "Version";
    /**
     * screenKey is public, but the enclosing class is private, so it can be reached only from
     * within LoginAnalytics.
     */
    public static final String screenKey = "Screen";

    public ViewWelcomeScreenEvent(String screen) {
      super(eventLabel);
      // A null screen is passed straight to setProperty, and the outcome depends on
      // AbstractAnalyticsEvent.
      this.setProperty(screenKey, screen);
      this.setProperty(versionKey, WelcomeScreenId.versionId);
    }
  }

  private static class ClickSignInEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Click on signin";
    private static final String versionKey = "Version";
    public static final String screenKey = "Screen";

    public ClickSignInEvent(String screen) {
      super(eventLabel);
      this.setProperty(screenKey, screen);
      this.setProperty(versionKey, WelcomeScreenId.versionId);
    }
  }

  private static class ClickSignUpEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Click on signup";
    private static final String versionKey = "Version";
    public static final String screenKey = "Screen";

    public ClickSignUpEvent(String screen) {
      super(eventLabel);
      this.setProperty(screenKey, screen);
      this.setProperty(versionKey, WelcomeScreenId.versionId);
    }
  }

  /**
   * This class and the later ones that take no constructor argument send only their label. The
   * string passed to super is the only thing that tells them apart.
   */
  private static class ViewSignUpEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View signup screen";
    public ViewSignUpEvent() {
      super(eventLabel);
    }
  }

  /**
   * Sign-up and sign-in method choices use the same Oauth key and differ only in their label.
   */
  private static class ChooseSignUpMethodEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Choose signup method";
    public static final String oauthKey = "Oauth";

    public ChooseSignUpMethodEvent(String oauth) {
      super(eventLabel);
      this.setProperty(oauthKey, oauth);
    }
  }

  private static class ViewSignInEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View signin screen";
    public ViewSignInEvent() {
      super(eventLabel);
    }
  }

  private static class ChooseSignInMethodEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Choose signin method";
    public static final String oauthKey = "Oauth";

    public ChooseSignInMethodEvent(String oauth) {
      super(eventLabel);
      this.setProperty(oauthKey, oauth);
    }
  }

  private static class ViewNameCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View name capture screen";
    public ViewNameCaptureEvent() {
      super(eventLabel);
    }
  }

  private static class CompleteNameCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Complete name capture";
    public CompleteNameCaptureEvent() {
      super(eventLabel);
    }
  }

  private static class ViewEmailCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View email capture screen";
    public ViewEmailCaptureEvent() {
      super(eventLabel);
    }
  }

  private static class CompleteEmailCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Complete email capture";
    public CompleteEmailCaptureEvent() {
      super(eventLabel);
    }
  }

  private static class ViewPasswordCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View password capture screen";
    public ViewPasswordCaptureEvent() {
      super(eventLabel);
    }
  }

  private static class CompletePasswordCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Complete password capture";
    public CompletePasswordCaptureEvent() {
      super(eventLabel);
    }
  }

  private static class ViewPromoCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View promo code capture screen";
    public ViewPromoCaptureEvent() {
      super(eventLabel);
    }
  }

  private static class CompletePromoCaptureEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Complete promo code capture screen";
    public static final String codeAppliedKey = "Code applied";

    public CompletePromoCaptureEvent(boolean codeApplied) {
      super(eventLabel);
      // Writes the capitalised strings True or False under the key Code applied.
      this.setProperty(codeAppliedKey, (codeApplied) ? "True" : "False");
    }
  }

  private static class ViewLegalEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "View legal screen";
    public ViewLegalEvent() {
      super(eventLabel);
    }
  }

  private static class CompleteLegalEvent extends AbstractAnalyticsEvent {
    private static final String eventLabel = "Complete legal screen";
    public CompleteLegalEvent() {
      super(eventLabel);
    }
  }
}
