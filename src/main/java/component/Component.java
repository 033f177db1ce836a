package component;

/**
 * A part of the engine built from a parsed configuration (see app.base.AbstractComponent).
 */
public interface Component {
}
