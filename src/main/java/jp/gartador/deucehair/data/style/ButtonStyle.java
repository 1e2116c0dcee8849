package jp.gartador.deucehair.data.style;

/**
 * How the top screen's buttons are painted (MenuStyleConfig.buttonStyle).
 */
public enum ButtonStyle {
    /** Transparent buttons, only icon and text. */
    CLEAR_COLOR,
    /** Colour fill without border. */
    USE_COLOR_NO_BORDER,
    /** Colour fill with rounded corners and a border ring, no shadow. */
    USE_COLOR_NO_SHADOW,
    /** Border, then the theme's button images. */
    USE_IMG_BORDER,
    /** The theme's button images. */
    USE_IMG,
    /** Layered background whose colour layer takes the button colour. */
    USE_COLOR
}
