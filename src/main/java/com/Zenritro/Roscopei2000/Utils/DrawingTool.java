/*
 * Lists the six tools a drawing screen can pick between.
 */
package com.Zenritro.Roscopei2000.Utils;

public enum DrawingTool {
	PEN, CIRCLE, ERASER, RECT, ARROW, TEXT
}
