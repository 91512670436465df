/*
 * The four card reader kinds, with none as the first constant.
 */
package ttt.pay.isp1;

public enum cardReader {none, swipe, checkbill, G7}
