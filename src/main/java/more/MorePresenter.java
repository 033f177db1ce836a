package more;

import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;

/** Presenter of the "More" screen: a toolbar screen with the branding's colours and buttons. */
public class MorePresenter extends ToolbarActivityPresenter {
}
