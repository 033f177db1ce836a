package crawl;

import java.io.Serializable;
import java.util.Map;

/**
 * A crawl sequence: the page it starts at, its name, its settings and the actions run in order.
 */
public class Sequence implements Serializable {
    private static final long serialVersionUID = 1L;

    private String startUrl;
    private String name;
    private Map<String, String> settings;
    private AsdkAgentKtImpl[] actions;

    public Sequence() {
    }

    public Sequence(String startUrl, String name, Map<String, String> settings, AsdkAgentKtImpl[] actions) {
        this.startUrl = startUrl;
        this.name = name;
        this.settings = settings;
        this.actions = actions;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public AsdkAgentKtImpl[] getActions() {
        return actions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActions(AsdkAgentKtImpl[] actions) {
        this.actions = actions;
    }
}
