package com.dorsaren.jscall;

/**
 * Tells the two kinds of script call apart. JsCall stores the kind in its public type field and
 * prints it in toString.
 */
public enum CallType {
	SEGMENT_CALL,
	CONTROL_CALL;
}
