/*
 * Couples a text field to one user property: setPropertyAndInit fills it with the stored value,
 * then writes every later edit back under the same name.
 */
package nl.norvavex.dashboard.components;

import javafx.scene.control.TextField;

import nl.norvavex.dashboard.service.UserProperties;

public class PropertyTextField extends TextField {
    private final UserProperties properties = UserProperties.getInstance();

    public void setPropertyAndInit(final String coupledPropertyName) {
        setText(properties.getProperty(coupledPropertyName));
        textProperty()
                .addListener((observable, oldVal, newVal) -> properties.setProperty(coupledPropertyName, newVal));
    }
}
