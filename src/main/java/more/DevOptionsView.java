package more;

import com.velledex.cacheengine.app.main.base.ToolbarActivityView;

/** The developer options screen as its presenter sees it. */
public interface DevOptionsView extends ToolbarActivityView {

    /** The true client IP entered is not a valid address. */
    void showClientIpError();
}
