/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.solib;

/**
 * Base type of a selection's limits (MuPDFSelectionLimits).
 */
public abstract class SOSelectionLimits {
}
