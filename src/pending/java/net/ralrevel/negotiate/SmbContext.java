/*
 * Adds a numeric context type to ContextPayloadBase; IntArrayContext returns 2 and SaltedContext
 * 1.
 */
package net.ralrevel.negotiate;

import smb.ContextPayloadBase;

public interface SmbContext extends ContextPayloadBase {
   int getType();
}
