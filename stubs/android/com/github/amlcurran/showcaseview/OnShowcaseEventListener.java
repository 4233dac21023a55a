/*
 * Stand-in for ShowcaseView's OnShowcaseEventListener: told when a showcase is shown, starts to
 * hide and has hidden.
 */
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {

    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
