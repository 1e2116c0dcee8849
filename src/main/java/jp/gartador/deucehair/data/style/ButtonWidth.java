package jp.gartador.deucehair.data.style;

/**
 * How the top screen's buttons are sized (MenuStyleConfig.buttonWidth).
 */
public enum ButtonWidth {
    /** Buttons fill the screen width in two rows. */
    FULL_WIDTH,
    /** Coloured buttons with margins, widened by the theme's width extras. */
    COLOR_WIDTH,
    /** Buttons sized from the theme's button sizes on a 640-wide design. */
    IMAGE_WIDTH
}
