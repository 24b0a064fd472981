package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.CadastreProcedureSubject;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogPartner;

import hu.appello.webdp.model.annotation.RuleFunctionContainer;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Util Rule Functions - mostly pattern matching functions
 *
 */
@RuleFunctionContainer(value="WDRuleUtil")
public class WatchdogNotificationRuleUtil {

    /**
     * Czech locale, used to uppercase both text and pattern in matches.
     */
    private final static Locale loc = new Locale("cs", "CZ");

	/**
	 * Rule function returns true if any subject of the cadastre procedure has a code listed in <code>cadastreProcedureSubjectCodes</code>.
	 * @param cadastreProcedureSubjectCodes comma separated list of cadastre procedure subject codes
	 * @param cadastreProcedure cadastre procedure whose subjects are checked
	 * @return true if a subject with a listed code is found
	 */
	public static boolean containsAnySubjectCode(String cadastreProcedureSubjectCodes, CadastreProcedure cadastreProcedure){
		// Codes are trimmed after splitting, so "A, B" gives "A" and "B". Subject codes are
		// compared exactly, case-sensitive and untrimmed.
		if(cadastreProcedureSubjectCodes == null || cadastreProcedureSubjectCodes.isEmpty()){
			return false;
		}
		if(cadastreProcedure == null || cadastreProcedure.getCadastreProcedureSubjects() == null || cadastreProcedure.getCadastreProcedureSubjects().isEmpty()){
			return false;
		}

		String [] codes = cadastreProcedureSubjectCodes.split(",");
		for(int i = 0; i < codes.length; i++){
			codes[i] = codes[i].trim();
		}
		for(CadastreProcedureSubject subject: cadastreProcedure.getCadastreProcedureSubjects()){
			for(String code: codes){
				if(code.equals(subject.getCadastreProcedureSubjectCode())){
					return true;
				}
			}
		}
		return false;
	}

    /** see {@link #containsAny(String, Set)}
     *
     * @param clientRaitings
     * @param match
     * @return see {@link #containsAny(String, Set)}
     */
    public static boolean containsAnyClientRatings(String clientRaitings, FunctionalUnitMatch match) {
        // A null match or a null rating set gives false rather than a lookup.
        if(match == null || match.getClientRatings() == null) return false;
        return containsAny(clientRaitings, match.getClientRatings());
    }

	/** see {@link #containsAny(String, Set)}
	 *
	 * @param clientRaitings
	 * @param watchdogPartner
	 * @return see {@link #containsAny(String, Set)}
	 */
    public static boolean containsAnyClientRatings(String clientRaitings, WatchdogPartner watchdogPartner) {
		if(watchdogPartner == null) return false;
        return containsAny(clientRaitings, watchdogPartner.getClientRatings());
    }

	/** see {@link #containsAny(String, Set)}
	 *
	 * @param forbiddenAlerts
	 * @param watchdogPartner
	 * @return see {@link #containsAny(String, Set)}
	 */
	public static boolean containsAnyForbiddenAlerts(String forbiddenAlerts, WatchdogPartner watchdogPartner) {
		if(watchdogPartner == null) return false;
		return containsAny(forbiddenAlerts, watchdogPartner.getForbiddenAlerts());
	}

	/**
	 * Rule Function.
	 * This metod returns <code>true</code> only if <code>findInThisList</code> contains any of members
	 * of <code>findAnyOfThis</code> set.
	 * <br>
	 * Example1: <code>containsAny("a,d",("c","d","e")) == true</code>
	 * <br>
	 * Example2: <code>containsAny("a,b",("c","d","e")) == false</code>
	 *
	 * @param findInThisList also process commas in string so lists can be entered as "1,2,3,aa,adde" etc. are processed properly
	 * @param findAnyOfThis set of strings to be found in str (str is trimmed as well)
	 * @return true if str contains any
	 */
	public static boolean containsAny(String findInThisList, Set<String> findAnyOfThis){
		// Only the comma list is trimmed, and matching is exact and case-sensitive. "a, d" against
		// {"d"} is true; "D" against {"d"} is false.
		if(findInThisList == null || findInThisList.isEmpty()) return false;
		if(findAnyOfThis == null || findAnyOfThis.isEmpty()) return false;

		Set<String> findInSet = new HashSet<>();
		for(String find:findInThisList.split(","))
			findInSet.add(find.trim());

		return !Collections.disjoint(findInSet, findAnyOfThis);
	}

    /**
     * Rule Function.
     * This method returns <code>true</code> only if text matches the pattern <code>regex</code>.
     * <p>
     * Process of matching is case insensitive and all diacritical marks are removed before matching.
     * <br>
     * Example1: <code>matches("HOLEŠOVICE", "holešovice")</code> => true
     * <p>
     * Example2: <code>matches("SOKOLOVSKÁ", "okolovská")</code> => true (because `okolovská` in `SOKOLOVSKÁ`)
     * <br>
     * Example3: <code>matches("SOKOLOVSKÁ", "okolovska")</code> => true (because `okolovska` -> `OKOLOVSKA` in `SOKOLOVSKÁ`)
     * <br>
     * Example4: <code>matches("SOKOLOVSKÁ", "AB")</code> => false
     *
     * <p>
     * There can be set more conditions separated by vertical lines.
     * PIPES: <code>"a|b"</code> is "a" or "b"
     * <p>
     * PLUS: char "+" means that both string/pattern must be found. If both not found then is false.
     * PLUS: <code>"a+b"</code> means that "a" and "b" both present in text (so true is returned if text contains both)
     * <p>
     * NOT function means that if a pattern after NOT statement is found, then false is returned (a combination of not and plus is possible too):
     * NOT: <code>"NOT|a"</code> means NOT(a)
     * <p>
     * So order of evaluation right now is:
     * <pre>
     *  NOT -> PLUS -> PIPE  (between piped groups OR, between plused patterns AND)</pre>
     * <p>
     * If there is NOT|space_1 then all texts are allowed except those containing space_1
     *
     * @param text text to search in
     * @param regex conditions
     * @return true if text matches the conditions
     */
    public static boolean matches(String text, String regex){
        // Despite its name the pattern is no regular expression: each part is a plain substring
        // check.
        if((text==null) || (text.length()==0)
                || (regex==null) || (regex.length()==0))
            return false;

        // temporary variable
        String textToCheck = Normalizer.normalize(text, Normalizer.Form.NFD);

        textToCheck = textToCheck.replaceAll("[\\p{InCombiningDiacriticalMarks}]", ""); //mark replacement, accenting, umlats, etc.
        textToCheck = textToCheck.toUpperCase(loc);

        String pars = Normalizer.normalize(regex, Normalizer.Form.NFD);

        pars = pars.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");

        pars = pars.toUpperCase(loc);

         boolean result = false;
                 boolean notRegime = false;

                 boolean firstToken = true;

                 StringTokenizer pipeSt = new StringTokenizer(pars, "|");
                 while(pipeSt.hasMoreTokens()) {
                     String currentPiped = pipeSt.nextToken();

                     // Blank parts are skipped but still end the first position. So "|NOT|a"
                     // starts from false and can never match.
                     if(currentPiped==null || currentPiped.trim().length()==0) {
                         firstToken = false;
                         continue;
                     }

                    // "NOT" must be a whole part; the comparison is exact after uppercasing, so
                    // "not" also works but " NOT" does not. All parts after it are negations
                    // combined by AND. In first position the result starts as true, so "NOT|praha"
                    // accepts "BRNO". Later, "a|NOT|b" means contains a and not b.
                    if(currentPiped.equals("NOT")) {
                         if(firstToken) {
                             result = true;
                         }
                        notRegime = true;
                    }
                     else if(!notRegime) {
                         // default
                          boolean currentPipeTokenResult = true;
                         // Plus parts are not trimmed, so spaces around "+" are part of the
                         // searched text. "sokol+12" matches "Sokolovská 12".
                         StringTokenizer plusSt = new StringTokenizer(currentPiped, "+");
                         while(plusSt.hasMoreTokens()) {
                             String currentToFound = plusSt.nextToken();

                             if(!textToCheck.contains(currentToFound)) {
                                 currentPipeTokenResult = false;
                             }
                         }
                         result = result || currentPipeTokenResult;
                    }
                     else if(notRegime) {
                          boolean currentPipeTokenResult = true;
                         StringTokenizer plusSt = new StringTokenizer(currentPiped, "+");
                         while(plusSt.hasMoreTokens()) {
                             String currentToFound = plusSt.nextToken();

                             // In NOT mode a part fails if any of its plus pieces is present. So
                             // "NOT|a+b" rejects text containing either a or b.
                             if(textToCheck.contains(currentToFound)) {
                                 currentPipeTokenResult = false;
                             }
                         }
                         result = result && currentPipeTokenResult;
                    }

                     firstToken = false;
                 }

                 return result;
    }

}
