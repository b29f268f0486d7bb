/*
 * An AndroidException whose top stack frame is rewritten so its file-name field reads the quoted
 * message followed by "at" and the original file name. For example, message x in A.java shows as
 * "x" at A.java.
 */
package com.welvavik.util;

import android.util.AndroidException;

public class TextDependencyLineNumberException extends AndroidException {
	public TextDependencyLineNumberException(String message) {
		super(message);

		StackTraceElement[] stackElements = this.getStackTrace();
		StackTraceElement stackElement = stackElements[0];
		stackElements[0] = new StackTraceElement(
				stackElement.getClassName(),
				stackElement.getMethodName(),
				String.format("\"%s\" at %s", message, stackElement.getFileName()),
				stackElement.getLineNumber()
		);
		this.setStackTrace(stackElements);
	}
}
