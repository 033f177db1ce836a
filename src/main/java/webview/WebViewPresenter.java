package webview;

import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;

/** Presenter of the web page screen: back goes back through the pages first, then closes the screen. */
public class WebViewPresenter extends ToolbarActivityPresenter {

    @Override
    public void onCloseRequested() {
        Object wentBack = applyToView(view -> ((WebViewView) view).handleBack());
        if (!Boolean.TRUE.equals(wentBack)) {
            super.onCloseRequested();
        }
    }
}
