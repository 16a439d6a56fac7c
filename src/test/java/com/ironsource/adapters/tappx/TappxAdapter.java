package com.ironsource.adapters.tappx;

/**
 * ironSource's Tappx adapter as far as the app sees it: a class of that name in the app. With it,
 * ironSource, not the app, passes the privacy choice to Tappx.
 */
public class TappxAdapter {
}
