/*
 * Holds one map from Key to URL string, shared through a lazily created singleton. The constructor
 * fills it from the gateway stored in the app settings, and loadFromSettings or buildUrls can
 * rebuild it later. buildUrls picks fixed legal and help URLs by build flavor. It then picks the
 * account and sharing URLs, which are fixed for the production gateway or built from another
 * gateway's endpoint.
 */
package com.valvavan.skydroid.config;

import android.support.annotation.Nullable;

import com.google.common.collect.Maps;
import com.valvavan.skydroid.BuildConfig;
import com.valvavan.skydroid.settings.SkydroidSettings;

import java.util.Map;

import valvavan.UpGateway;

/**
 * Configuration of server URLs
 */
public final class ServerConfig {
  /**
   * Each buildUrls call replaces this map as a whole, and getUrl reads whichever map was assigned
   * last.
   */
  private Map<Key, String> urlMap;

  /**
   * Private, so the only instance is the one InstanceHolder creates, and settings are read at that
   * moment.
   */
  private ServerConfig() {
    loadFromSettings();
  }

  /**
   * The holder class is initialized on the first call, so settings are read then rather than when
   * ServerConfig itself is loaded.
   */
  public static ServerConfig getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Gets the url for the given key
   */
  public String getUrl(Key key) {
    // Returns null for any key that the last buildUrls call did not put in the map.
    return urlMap.get(key);
  }

  /**
   * Reloads the configuration from the app's settings
   */
  public void loadFromSettings() {
    // Only the gateway from settings is used; a null gateway falls back to production inside
    // buildUrls.
    UpGateway gateway = SkydroidSettings.getInstance().getGateway();
    buildUrls(gateway);
  }

  /**
   * Updates the URLs based on the gateway
   */
  public void buildUrls(@Nullable UpGateway gateway) {
    String endpoint;
    // A fresh map means keys set for a previous gateway never survive a rebuild.
    this.urlMap = Maps.newHashMap();

    if (gateway == null) {
      gateway = UpGateway.PRODUCTION;
    }

    // Only the flavor string "partner" selects the partner URLs; any other flavor takes the
    // default set.
    boolean isPartnerBrand = BuildConfig.FLAVOR.equals("partner");

    // constants
    this.urlMap.put(Key.PRIVACY_POLICY_URL, "https://www.vendor.example/about/legal/privacy-statement.html");
    // These four keys depend only on the flavor, never on the gateway.
    if (isPartnerBrand) {
      this.urlMap.put(Key.LEARN_MORE_URL, "http://kb.partner.example/app/answers/detail/a_id/20063");
      this.urlMap.put(Key.SUPPORT_URL, "http://kb.partner.example/app/answers/detail/a_id/20063");
      this.urlMap.put(Key.ATTRIBUTIONS_URL, "https://www.cloudapp.example/partner/legal/attribution");
      this.urlMap.put(Key.TOS_URL, "https://www.partner.example/about/legal/partner-cloud-terms-of-service");
    } else {
      this.urlMap.put(Key.LEARN_MORE_URL, "https://www.cloudapp.example");
      this.urlMap.put(Key.SUPPORT_URL, "http://support.cloudapp.example");
      this.urlMap.put(Key.ATTRIBUTIONS_URL, "https://www.cloudapp.example/legal/attribution");
      this.urlMap.put(Key.TOS_URL, "https://www.cloudapp.example/legal/tos");
    }

    // Production URLs are fixed per flavor; the partner set differs in host and adds an affiliate
    // parameter to the sign-up URL.
    if (UpGateway.PRODUCTION.equals(gateway)) {
      if (isPartnerBrand) {
        this.urlMap.put(Key.PUBLIC_SHARE_URL, "https://partner.cloudapp.example/loop/");
        this.urlMap.put(Key.RESET_PASSWORD_URL, "https://partner.cloudapp.example/resetpassword");
        this.urlMap.put(Key.CHANGE_PASSWORD_URL, "https://partner.cloudapp.example/resetpassword");
        this.urlMap.put(Key.MANAGE_TWO_FACTOR_URL, "https://partner.cloudapp.example/account");
        this.urlMap.put(Key.MANAGE_SUBSCRIPTION_URL, "https://partner.cloudapp.example/account");
        this.urlMap.put(Key.MANAGE_ACCOUNT_URL, "https://partner.cloudapp.example/account");
        this.urlMap.put(Key.INVITE_URL, "https://partner.cloudapp.example/u/invite");
        this.urlMap.put(Key.SIGN_UP_URL, "https://partner.cloudapp.example/join?source=Android&affiliate=partner");
        this.urlMap.put(Key.MANAGE_LINKS_URL, "https://partner.cloudapp.example/links");
      } else {
        this.urlMap.put(Key.PUBLIC_SHARE_URL, "https://app.cloudapp.example/loop/");
        this.urlMap.put(Key.RESET_PASSWORD_URL, "https://app.cloudapp.example/resetpassword");
        this.urlMap.put(Key.CHANGE_PASSWORD_URL, "https://app.cloudapp.example/resetpassword");
        this.urlMap.put(Key.MANAGE_TWO_FACTOR_URL, "https://app.cloudapp.example/account");
        this.urlMap.put(Key.MANAGE_SUBSCRIPTION_URL, "https://app.cloudapp.example/account");
        this.urlMap.put(Key.MANAGE_ACCOUNT_URL, "https://app.cloudapp.example/account");
        this.urlMap.put(Key.INVITE_URL, "https://app.cloudapp.example/u/invite");
        this.urlMap.put(Key.SIGN_UP_URL, "https://app.cloudapp.example/join?source=Android");
        this.urlMap.put(Key.MANAGE_LINKS_URL, "https://app.cloudapp.example/links");
      }
    } else {
      // Any non-production gateway uses the same paths for both flavors, appended to its endpoint;
      // an endpoint E gives E/loop/ for sharing and E/join?source=Android for sign-up, with no
      // affiliate parameter.
      endpoint = gateway.getEndPoint();
      this.urlMap.put(Key.PUBLIC_SHARE_URL, endpoint + "/loop/");
      this.urlMap.put(Key.RESET_PASSWORD_URL, endpoint + "/resetpassword");
      this.urlMap.put(Key.CHANGE_PASSWORD_URL, endpoint + "/resetpassword");
      this.urlMap.put(Key.MANAGE_TWO_FACTOR_URL, endpoint + "/account");
      this.urlMap.put(Key.MANAGE_SUBSCRIPTION_URL, endpoint + "/account");
      this.urlMap.put(Key.MANAGE_ACCOUNT_URL, endpoint + "/account");
      this.urlMap.put(Key.INVITE_URL, endpoint + "/u/invite");
      this.urlMap.put(Key.SIGN_UP_URL, endpoint + "/join?source=Android");
      this.urlMap.put(Key.MANAGE_LINKS_URL, endpoint + "/links");
    }
  }

  /**
   * Keys into the server config map
   */
  public enum Key {
    PUBLIC_SHARE_URL,
    LEARN_MORE_URL,
    TOS_URL,
    PRIVACY_POLICY_URL,
    ATTRIBUTIONS_URL,
    RESET_PASSWORD_URL,
    CHANGE_PASSWORD_URL,
    SIGN_UP_URL,
    MANAGE_TWO_FACTOR_URL,
    MANAGE_SUBSCRIPTION_URL,
    MANAGE_ACCOUNT_URL,
    INVITE_URL,
    SUPPORT_URL,
    MANAGE_LINKS_URL,
    DATA_TRANSFER_URL,
  }

  /**
   * Initialization-on-demand holder: the JVM creates the instance once, under class-initialization
   * locking, when getInstance first touches this class.
   */
  private static class InstanceHolder {
    private static ServerConfig instance = new ServerConfig();
  }
}
