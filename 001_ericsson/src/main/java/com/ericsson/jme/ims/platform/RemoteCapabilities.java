package com.ericsson.jme.ims.platform;

import com.ericsson.jme.ims.util.StringUtil;

import java.util.Hashtable;

/**
 * What the remote end supports, read from the feature parameters of its Contact header, as
 * ContactHeaderUtil writes them: audio, video, message (framed media), app_subtype="...",
 * events="...", +g.3gpp.app-ref="..." (ICSIs and IARIs) and further feature tags.
 */
public class RemoteCapabilities {

  /** Parameter name (lower case) to its unquoted value, "" for a parameter without one. */
  private final Hashtable params = new Hashtable();

  public RemoteCapabilities(String[] contactParams) {
    for (int i = 0; i < contactParams.length; i++) {
      String param = contactParams[i].trim();
      int eq = param.indexOf('=');
      String name = eq == -1 ? param : param.substring(0, eq).trim();
      params.put(name.toLowerCase(), eq == -1 ? "" : unquote(param.substring(eq + 1)));
    }
  }

  public boolean isAudioSupported() {
    return params.containsKey("audio");
  }

  public boolean isVideoSupported() {
    return params.containsKey("video");
  }

  public boolean isFramedMediaSupported() {
    return params.containsKey("message");
  }

  public boolean isEventSupported(String event) {
    return listContains("events", event);
  }

  public boolean isAppSubTypeSupported(String subType) {
    return listContains("app_subtype", subType);
  }

  public boolean isIcsiIariSupported(String identifier) {
    return listContains("+g.3gpp.app-ref", identifier);
  }

  /** A tag given as key=value matches only the same value. */
  public boolean isFeatureTagSupported(String tag) {
    int eq = tag.indexOf('=');
    String value = (String) params.get((eq == -1 ? tag : tag.substring(0, eq)).toLowerCase());
    return value != null && (eq == -1 || value.equals(unquote(tag.substring(eq + 1))));
  }

  private boolean listContains(String name, String item) {
    String value = (String) params.get(name);
    if (value == null) {
      return false;
    }
    String[] items = StringUtil.tokenize(value, ',');
    for (int i = 0; i < items.length; i++) {
      if (items[i].trim().equals(item)) {
        return true;
      }
    }
    return false;
  }

  private static String unquote(String value) {
    value = value.trim();
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      return value.substring(1, value.length() - 1);
    }
    return value;
  }
}
