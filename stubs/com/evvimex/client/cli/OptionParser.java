// Stand-in for the VNC viewer library that the program loads (its option parser). Own code
// written from the callers in com.evvimex.client.VncSession, with only the members they use.
package com.evvimex.client.cli;

import java.util.HashMap;
import java.util.Map;

/**
 * The viewer's named options: each is registered with a default (null for none), then set from
 * arguments of the form "-name=value". Names are matched without regard to case.
 */
public final class OptionParser {
   private final Map<String, String> values = new HashMap<String, String>();

   public OptionParser() {
   }

   public void addOption(String name, String defaultValue, String description) {
      this.values.put(name.toLowerCase(), defaultValue);
   }

   /**
    * Sets each registered option named in args; "-name" alone sets it to "Yes", and arguments
    * naming no registered option are skipped.
    */
   public void parse(String[] args) {
      for (String arg : args) {
         if (arg == null || !arg.startsWith("-")) {
            continue;
         }

         int eq = arg.indexOf('=');
         String name = (eq < 0 ? arg.substring(1) : arg.substring(1, eq)).toLowerCase();
         if (this.values.containsKey(name)) {
            this.values.put(name, eq < 0 ? "Yes" : arg.substring(eq + 1));
         }
      }
   }

   /**
    * The value of the option, its default when not given, or null.
    */
   public String getValue(String name) {
      return this.values.get(name.toLowerCase());
   }
}
