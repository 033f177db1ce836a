package otp;

import java.util.Map;

/**
 * Fills the placeholders of the app's texts (notification titles and messages): the tokens are
 * written %%NAME%% in the text.
 */
public final class TemplateFormatter {

    private TemplateFormatter() {
    }

    /**
     * The text with each placeholder of {@code values} replaced by its value; a key is the token
     * itself (%%NAME%%) or its bare name (NAME). A null text stays null.
     */
    public static String format(String template, Map<?, ?> values) {
        if (template == null || values == null) {
            return template;
        }
        String text = template;
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            String key = entry.getKey().toString();
            String token = key.startsWith("%%") && key.endsWith("%%") && key.length() > 4 ? key : "%%" + key + "%%";
            text = text.replace(token, entry.getValue() == null ? "" : entry.getValue().toString());
        }
        return text;
    }

    /** The text with each token of {@code tokens} (the literal key) replaced by its value. */
    public static String replaceTokens(String text, Map<?, ?> tokens) {
        if (text == null || tokens == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<?, ?> entry : tokens.entrySet()) {
            if (entry.getKey() != null) {
                result = result.replace(entry.getKey().toString(), entry.getValue() == null ? "" : entry.getValue().toString());
            }
        }
        return result;
    }
}
