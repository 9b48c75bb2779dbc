/*
 * Declares a class built from a Context, with no body or members.
 */
package org.amnezia.awg.util

import android.content.Context

class RootShell(context: Context)
