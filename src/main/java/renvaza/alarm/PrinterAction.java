/*
 * Event action that reads printer settings from attributes: printer name, driver and output, each
 * trimmed into its own field.
 */
package renvaza.alarm;

public class PrinterAction extends EventAction {

    @SuppressWarnings("unused")
    private String printerName;
    @SuppressWarnings("unused")
    private String printerOutput;
    @SuppressWarnings("unused")
    private String printerDriver;

    @Override
    public void execute(Alarm alarm) {
        // Dummy
    }

    @Override
    public boolean parseAttribute(String name, String value) {
        boolean result = true;
        // Names compare without case; any other name is passed to EventAction and its answer is
        // returned.
        if (name.equalsIgnoreCase("alarmaction-printer-name")) {
            printerName = value.trim();
        } else if (name.equalsIgnoreCase("alarmaction-printer-driver")) {
            printerDriver = value.trim();
        } else if (name.equalsIgnoreCase("alarmaction-printer-output")) {
            printerOutput = value.trim();
        } else {
            result = super.parseAttribute(name, value) && result;
        }
        return result;
    }
}
