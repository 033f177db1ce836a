package com.velledex.common.config.utils;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigBase;

/**
 * The fields hold raw text or keys, while the getters return the result of
 * LocalizedTextConfig.get, so a getter's output can differ from the stored field.
 */
public class SimpleDialogConfig implements MoboConfigBase {
    String title;
    String body;
    String footNote;
    String btnText;
    String btn2Text;

    /**
     * The fields stay null until they are set, so validate fails until a title or body is given.
     */
    public SimpleDialogConfig() {
        // Default no parameter constructor
    }

    public SimpleDialogConfig(final String title, final String body, final String footNote, final String btnText, final String btn2Text) {
        this.title = title;
        this.body = body;
        this.footNote = footNote;
        this.btnText = btnText;
        this.btn2Text = btn2Text;
    }

    /**
     * @return the body
     */
    public String getBody() {
        return LocalizedTextConfig.get(body);
    }

    /**
     * @return the btn2Text
     */
    public String getBtn2Text() {
        return LocalizedTextConfig.get(btn2Text);
    }

    /**
     * @return the btnText
     */
    public String getBtnText() {
        return LocalizedTextConfig.get(btnText);
    }

    /**
     * @return the footNote
     */
    public String getFootNote() {
        return LocalizedTextConfig.get(footNote);
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return LocalizedTextConfig.get(title);
    }

    /**
     * @param body
     *            the body to set
     */
    public void setBody(final String body) {
        this.body = body;
    }

    /**
     * @param btn2Text
     *            the btn2Text to set
     */
    public void setBtn2Text(final String btn2Text) {
        this.btn2Text = btn2Text;
    }

    /**
     * @param btnText
     *            the btnText to set
     */
    public void setBtnText(final String btnText) {
        this.btnText = btnText;
    }

    /**
     * @param footNote
     *            the footNote to set
     */
    public void setFootNote(final String footNote) {
        this.footNote = footNote;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // toString prints the raw stored fields, not the localized values the getters return.
        return "SimpleDialogConfig{" +
                "title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", footNote='" + footNote + '\'' +
                ", btnText='" + btnText + '\'' +
                ", btn2Text='" + btn2Text + '\'' +
                '}';
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // At least one of title or body must be non-null. Footnote and button texts may be null.
        if (title == null && body == null) {
            throw new IllegalArgumentException("Both title and body cannot be null for dialog config");
        }
    }

}
