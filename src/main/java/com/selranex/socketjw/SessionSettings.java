package com.selranex.socketjw;

/**
 * What the browser told its session about file access: the user folder inserted below the
 * session's download folder, and the cookie that upload and list requests of the same browser
 * must carry.
 */
public final class SessionSettings {
   private volatile String userFolder = "";
   private volatile String[] cookie = null;

   public final String getUserFolder() {
      return this.userFolder;
   }

   /**
    * {name, value}, or null when the browser named no cookie.
    */
   public final String[] getCookie() {
      return this.cookie;
   }

   final void setUserFolder(String folder) {
      this.userFolder = folder == null ? "" : folder;
   }

   final void setCookie(String name, String value) {
      this.cookie = name == null || name.length() <= 0 ? null : new String[]{name, value == null ? "" : value};
   }
}
