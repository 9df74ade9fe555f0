/*
 * Lets an object be handed, and return, a list of log lines.
 */
package ru.ep.sdo.common;

import java.util.List;

public interface Loggable {
	public void setLogBuffer(List<String> logger);
	public List<String> getLogBuffer();
}
