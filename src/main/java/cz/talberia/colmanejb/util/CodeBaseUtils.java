package cz.talberia.colmanejb.util;

/**
 * Final with no members, so it adds nothing for callers to use.
 */
public final class CodeBaseUtils {

}
