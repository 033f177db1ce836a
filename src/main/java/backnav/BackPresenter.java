package backnav;

import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;

/**
 * Presenter of the screens that show one fragment under a toolbar with a back button
 * (BackActivity and its subclasses, e.g. the survey screen): the toolbar's back button closes the
 * screen, everything else is the toolbar presenter's.
 */
public class BackPresenter extends ToolbarActivityPresenter {

    @Override
    public boolean showBackButton() {
        return true;
    }
}
