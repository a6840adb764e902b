package vip.czfuture.plugins.printer;

import vip.czfuture.plugins.printer.impl.DataPackageCommandActuator;
import vip.czfuture.plugins.printer.impl.NewPageCommandActuator;

/**
 * The commands that Printer.command accepts, by exact constant name.
 */
public enum Command {
    NEW_PAGE(new NewPageCommandActuator()),
    DATA_PACKAGE(new DataPackageCommandActuator());

    private final CommandActuator actuator;

    Command(CommandActuator actuator) {
        this.actuator = actuator;
    }

    public CommandActuator getActuator() {
        return actuator;
    }
}
