/*
 * Holds the fixed series colours for voltage, current, temperature and electric charge, and the
 * default line stroke width of 2.0.
 */
package nl.norvavex.dashboard.util;

import javafx.scene.paint.Color;

/**
 * Fixed defaults of the chart look.
 */
public class DefaultProperties {

    public static final Color VOLTAGE_COLOR = Color.BLUE;
    public static final Color CURRENT_COLOR = Color.RED;
    public static final Color TEMPERATURE_COLOR = Color.ORANGE;
    public static final Color ELECTRIC_CHARGE_COLOR = Color.GREEN;

    public static final double DEFAULT_STROKE_WIDTH = 2.0;
}
