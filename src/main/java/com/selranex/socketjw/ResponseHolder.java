/*
 * Holds a persistence flag, a message and a parameter array together, storing the given references
 * as they are, without checks.
 */
package com.selranex.socketjw;

final class ResponseHolder {
      protected boolean persistent;
      protected String message;
      protected Object[] parameters;
      
      public ResponseHolder(boolean persistent, String message, Object[] parameters) {
         this.persistent = persistent;
         this.message = message;
         this.parameters = parameters;
      }
   }
