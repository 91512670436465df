/*
 * The three states an order's READY field can hold, starting at none.
 */
package nn.com;

public enum changeState {none, storeDelay1, storeDelay2}
