/*
 * The states of an order's CHARGE field; Global.List compares it with card.
 */
package nn.com;

public enum payState {req, reqFail, card}
