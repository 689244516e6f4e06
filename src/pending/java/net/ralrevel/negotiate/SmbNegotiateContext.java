/*
 * Adds a numeric context type to ContextWritable; NegotiateRequest writes it into each context
 * header.
 */
package net.ralrevel.negotiate;

import smb.ContextWritable;

public interface SmbNegotiateContext extends ContextWritable {
   int getType();
}
