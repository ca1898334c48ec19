/*
 * Subclass of SemanticActionBase that adds no members of its own.
 */
package com.google.android.gms.internal.base;

import app.base.SemanticActionBase;

public final class zam extends SemanticActionBase {

}
