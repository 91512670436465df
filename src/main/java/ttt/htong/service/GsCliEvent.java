/*
 * Connection outcomes whose declaration order picks ServiceHandler's notification text.
 */
package ttt.htong.service;

public enum GsCliEvent {CONNECTED, CONNFAILED, RECONNECTED, RECONNFAILED}
