package plugin;

/**
 * The owner that a printer task runs for: PrinterConnector for Bluetooth printers, PrinterManager
 * for the built-in printer.
 */
public interface PrinterHost {
}
