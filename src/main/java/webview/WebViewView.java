package webview;

import com.velledex.cacheengine.app.main.base.ToolbarActivityView;

/** The web page screen as its presenter sees it. */
public interface WebViewView extends ToolbarActivityView {

    /** Goes back one page in the web view; false when there is no page to go back to. */
    boolean handleBack();
}
