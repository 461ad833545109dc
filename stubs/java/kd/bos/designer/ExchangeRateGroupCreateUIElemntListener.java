// Stand-in for the platform's class kd.bos.designer.ExchangeRateGroupCreateUIElemntListener.
package kd.bos.designer;

/** Creates group controls; the stand-in designer creates no elements, so it is never called. */
public class ExchangeRateGroupCreateUIElemntListener {
}
