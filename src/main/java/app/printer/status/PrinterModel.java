/*
 * Enumerates the printer kinds IPOS and SUNMI, plus NONE.
 */
package app.printer.status;

public enum PrinterModel {
    IPOS,
    SUNMI,
    NONE
}
