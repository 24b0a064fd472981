package cz.talberia.colmanapi.modeling;

/**
 * Which structure an exported overview sheet shows: the legal one, the to-be (modeled) one, or
 * both.
 */
public enum ExportSheetEnum {
    LEGAL,
    TOBE,
    BOTH
}
