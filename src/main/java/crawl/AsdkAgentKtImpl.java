package crawl;

import java.io.Serializable;

/**
 * One action of a crawl sequence: what to do (type) with the page element the selector finds,
 * and the value to use (e.g. the text to enter). Selector and value may hold %%VAR%% templates
 * that the variable parser fills in.
 */
public class AsdkAgentKtImpl implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String selector;
    private String value;

    public String getType() {
        return type;
    }

    public String getSelector() {
        return selector;
    }

    public String getValue() {
        return value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
