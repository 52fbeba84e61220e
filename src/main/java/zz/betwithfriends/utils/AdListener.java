/*
 * Abstract callbacks that a subclass implements to react when an ad loads, opens, closes, leaves
 * the app or fails.
 */
package zz.betwithfriends.utils;

public abstract class AdListener {

    public abstract void onAdClosed();

    public abstract void onAdFailedToLoad(int errorCode);

    public abstract void onAdLeftApplication();

    public abstract void onAdLoaded();

    public abstract void onAdOpened();
}
