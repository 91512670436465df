/*
 * Alarm kinds passed to Alarm.play; newOrder is the only one.
 */
package ttt.htong.gs;

public enum alarmType {newOrder}
