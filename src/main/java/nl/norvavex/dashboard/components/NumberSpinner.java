/*
 * Holds a decimal in a property that starts at 1, steps it by 0.5 with the minus and plus buttons,
 * and parses the trimmed text when Enter is pressed. A listener copies every new value back into
 * the text field, so the field shows the last accepted number.
 */
package nl.norvavex.dashboard.components;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A text field for a decimal number, with buttons that step it down and up. Typed text is taken
 * on Enter.
 */
public class NumberSpinner extends HBox {

    private static final BigDecimal STEP = new BigDecimal("0.5");

    private final ObjectProperty<BigDecimal> number = new SimpleObjectProperty<>(this, "number", BigDecimal.ONE);
    private final TextField textField = new TextField(BigDecimal.ONE.toPlainString());

    public NumberSpinner() {
        Button down = new Button("-");
        Button up = new Button("+");
        // No limit applies: pressing minus from 1 gives 0.5, then 0.0, then -0.5.
        down.setOnAction(event -> setNumber(getNumber().subtract(STEP)));
        up.setOnAction(event -> setNumber(getNumber().add(STEP)));
        textField.setPrefColumnCount(4);
        textField.setOnAction(event -> {
            try {
                setNumber(new BigDecimal(textField.getText().trim()));
            } catch (NumberFormatException ex) {
                // Text that is not a number is replaced by the current value, which stays
                // unchanged.
                textField.setText(getNumber().toPlainString());
            }
        });
        number.addListener((observable, oldValue, newValue) -> textField.setText(newValue.toPlainString()));
        getChildren().addAll(textField, down, up);
    }

    public ObjectProperty<BigDecimal> numberProperty() {
        return number;
    }

    public BigDecimal getNumber() {
        return number.get();
    }

    public void setNumber(BigDecimal value) {
        number.set(value);
    }
}
