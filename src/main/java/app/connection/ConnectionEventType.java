/*
 * Connection event kinds; LocationDatabase stores each by its name() text.
 */
package app.connection;

public enum ConnectionEventType {
	CONNECT,
	DISCONNECT;
}
