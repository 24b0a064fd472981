/*
 * Rewrites the SQL text Hibernate is about to prepare, using rules read from the "jpaextras"
 * properties. onPrepareStatement gives the text to the superclass, then to applyQueryRewriteRules.
 * The rewrite step loads a static Configuration once, lazily, on first use. Loading reads the
 * macro definitions first and then the groups, because each group's fast match strings and each
 * rule's regex and replacement have macros expanded before the regex is compiled. When rewriting,
 * every group whose substring checks pass applies its rules in order, and each rule works on the
 * previous rule's output.
 */
package cz.talberia.colmanejb.jpa;

import hu.appello.webdp.util.ApplicationProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.EmptyInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryRewritingInterceptor extends EmptyInterceptor
{
  private static final long serialVersionUID = -1163610149774135598L;
  
  /**
   * Passed as the first argument to every ApplicationProperties lookup in this class, so all
   * macro, group and rule keys are read from this one source.
   */
  public final static String PROPERTIES_FILE_NAME = "jpaextras";

  
  /**
   * One regex rewrite, built from the keys group.<group>.rewriteRule.<rule>.*; it has no setters,
   * so its values are fixed once it is constructed.
   */
  public static class RewriteRuleConfiguration
  {
      protected String ruleName;
      
      /**
       * Compiled after macro expansion and run against the whole current SQL text, so the
       * replacement expression follows Matcher replacement syntax ($1 group references and
       * backslash escapes).
       */
      protected Pattern ruleMatchRegexPattern;
      
      protected String ruleReplaceExpression;
      
      protected boolean addSqlComment;
      
      /**
       * Chooses replaceAll (properties default "true") or replaceFirst.
       */
      protected boolean replaceAll;

      public boolean isAddSqlComment() {
          return addSqlComment;
      }

      public String getRuleName() {
          return ruleName;
      }

      public Pattern getRuleMatchRegexPattern() {
          return ruleMatchRegexPattern;
      }

      public String getRuleReplaceExpression() {
          return ruleReplaceExpression;
      }

      public boolean isReplaceAll() {
        return replaceAll;
      }

      public RewriteRuleConfiguration(String ruleName, Pattern ruleMatchRegexPattern, String ruleReplaceExpression, boolean replaceAll, boolean addSqlComment) {
          super();
          this.ruleName = ruleName;
          this.ruleMatchRegexPattern = ruleMatchRegexPattern;
          this.ruleReplaceExpression = ruleReplaceExpression;
          this.addSqlComment = addSqlComment;
          this.replaceAll = replaceAll;
      }
          
  }
  
  /**
   * A gate of up to four required substrings and four forbidden substrings, plus the rules that
   * run only when the gate passes.
   */
  public static class GroupConfiguration
  {
      protected String groupName;

      /**
       * A null value, which applyMacros passes through unchanged, skips this check. Example:
       * fastMatchString "FROM ORDERS" with fastNotMatchString "FOR UPDATE" lets the rules run only
       * on SQL that contains the first string and not the second.
       */
      protected String fastMatchString;
      
      protected String fastMatchString2;
      
      protected String fastMatchString3;
      
      protected String fastMatchString4;
            
      protected String fastNotMatchString;
      
      protected String fastNotMatchString2;      
      
      protected String fastNotMatchString3;      
      
      protected String fastNotMatchString4;      
      
      /**
       * Applied in list order, with each rule seeing the text produced by the rules before it.
       */
      protected List<RewriteRuleConfiguration> rewriteRules;

      public String getGroupName() {
          return groupName;
      }

      public String getFastMatchString() {
          return fastMatchString;
      }

      public String getFastMatchString2() {
		return fastMatchString2;
	  }

	  public String getFastMatchString3() {
		return fastMatchString3;
	  }

	  public String getFastMatchString4() {
		return fastMatchString4;
	  }

	  public String getFastNotMatchString() {
          return fastNotMatchString;
      }

      public String getFastNotMatchString2() {
          return fastNotMatchString2;
      }
      
      public String getFastNotMatchString3() {
          return fastNotMatchString3;
      }
      
      public String getFastNotMatchString4() {
          return fastNotMatchString4;
      }

      public List<RewriteRuleConfiguration> getRewriteRules() {
          return rewriteRules;
      }    

      public void setRewriteRules(List<RewriteRuleConfiguration> rewriteRules) {
		this.rewriteRules = rewriteRules;
	  }

	  public GroupConfiguration(String groupName,
              String fastMatchString, String fastMatchString2, String fastMatchString3, String fastMatchString4, 
              String fastNotMatchString, String fastNotMatchString2, String fastNotMatchString3, String fastNotMatchString4,
              List<RewriteRuleConfiguration> rewriteRules) 
      {
          super();
          this.groupName = groupName;
          this.fastMatchString = fastMatchString;
          this.fastMatchString2 = fastMatchString2;
          this.fastMatchString3 = fastMatchString3;
          this.fastMatchString4 = fastMatchString4;
          this.fastNotMatchString = fastNotMatchString;
          this.fastNotMatchString2 = fastNotMatchString2;
          this.fastNotMatchString3 = fastNotMatchString3;
          this.fastNotMatchString4 = fastNotMatchString4;
          this.rewriteRules = rewriteRules;
      }

  }
    
  /**
   * A named text template whose call arguments are substituted positionally into the text by
   * expandMacro.
   */
  public static class MacroConfiguration
  {
      protected String macroName;
      
      protected String text;
      
      /**
       * The i-th call argument replaces every occurrence of the i-th name. Substitution goes name
       * by name over the growing text, so text inserted for an earlier name is also searched for
       * later names.
       */
      protected List<String> params;

      public String getMacroName() {
          return macroName;
      }

      public String getText() {
          return text;
      }

      public List<String> getParams() {
          return params;
      }  
      
      public MacroConfiguration(String macroName, String text,
              List<String> params) {
          super();
          this.macroName = macroName;
          this.text = text;
          this.params = params;
      }
  }
  

  public static class Configuration
  {
      protected List<MacroConfiguration> macroConfigurations;
      
      protected List<GroupConfiguration> groupConfigurations;
      
      public List<MacroConfiguration> getMacroConfigurations() {
          return macroConfigurations;
      }

      public List<GroupConfiguration> getGroupConfigurations() {
          return groupConfigurations;
      }    
      
      public Configuration(List<MacroConfiguration> macroConfigurations,
              List<GroupConfiguration> groupConfigurations) {
          super();
          this.macroConfigurations = macroConfigurations;
          this.groupConfigurations = groupConfigurations;
      }
  }
  
  protected static Logger logger = LoggerFactory.getLogger(QueryRewritingInterceptor.class);
  
  /**
   * A separate logger whose name is the package name plus ".SQL", so logging of the final SQL can
   * be switched on without the trace and debug output of the main logger.
   */
  protected static Logger sqlLogger = LoggerFactory.getLogger(QueryRewritingInterceptor.class.getPackage().getName() + ".SQL");
  
  /**
   * These flags are read once when the class loads. Log level changes made later do not affect the
   * checks that use these flags.
   */
  protected static boolean traceEnabled = logger.isTraceEnabled(); 
  
  protected static boolean debugEnabled = logger.isDebugEnabled();
  
  protected static boolean sqlDebugEnabled = sqlLogger.isDebugEnabled();
  
  /**
   * Volatile so that the double-checked initialisation in getConfiguration publishes a fully built
   * Configuration to other threads.
   */
  protected volatile static Configuration configuration;
  
  
  /**
   * Uses double-checked locking. The fast path reads the volatile field once into a local
   * variable. Under the class lock the field is read again, so only one thread runs
   * initConfiguration. If initialisation throws, the field stays null and the next call tries
   * again.
   */
  protected static Configuration getConfiguration()
  {
      Configuration result = configuration;
      if (result == null)
      {
          //global lock in main class instead of lock per instance here
          synchronized(QueryRewritingInterceptor.class)
          {
              result = configuration;
              if (result == null)
              {
                  configuration = result = initConfiguration();
              }
          }
      }
      
      return result;
  }
    
  /**
   * Macros must be loaded before groups, because every group value is macro-expanded while it is
   * read.
   */
  protected static Configuration initConfiguration()
  {
      List<MacroConfiguration> macroConfigurations = initMacroConfigurations();
      
      List<GroupConfiguration> groupConfigurations = initGroupConfigurations(macroConfigurations);
      
      Configuration result = new Configuration(macroConfigurations, groupConfigurations);
      
      return result;
  }
  
  
  /**
   * Reads the comma-separated "macros" list. For each name it reads macro.<name>.text, which is
   * mandatory, and macro.<name>.parameters, which defaults to no parameters. The macro order in
   * the list is kept and later decides the expansion order. Any failure is rethrown as
   * IllegalArgumentException naming the macro being processed.
   */
  private static List<MacroConfiguration> initMacroConfigurations() {
      String currentMacroName = null;
      List<MacroConfiguration> result = new CopyOnWriteArrayList<MacroConfiguration>();
      
      try {
          String usedMacros = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, "macros", ""); 
          
          // Entries are trimmed and blank ones skipped, so "A, ,B," yields just A and B.
          for (String macroName: usedMacros.split(","))
          {
              currentMacroName = macroName.trim(); 
              if (!currentMacroName.isEmpty())
              {
                  logger.debug("Found macro: " + currentMacroName);
                  
                  String macroPropertiesPrefix = "macro." + currentMacroName;
                  
                  String text = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, macroPropertiesPrefix + ".text");
                  if (text == null) {                      
                      throw new RuntimeException("missing macro text - it is a mandatory value");
                  }
                  
                  String parameters = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, macroPropertiesPrefix + ".parameters", "");
                  
                  // Parameter names keep their declared order, because call arguments are matched
                  // to them by position.
                  List<String> parametersList = new CopyOnWriteArrayList<String>();
                  
                  for (String parameter: parameters.split(","))
                  {
                      String currentParameter = parameter.trim(); 
                      if (!currentParameter.isEmpty())
                      {
                          parametersList.add(currentParameter);
                      }
                  }
                  
                  logger.debug("Macro: " + currentMacroName + " - text:" + text + ", parameters:" + Arrays.toString(parametersList.toArray()));

                  MacroConfiguration macroConfiguration = 
                          new MacroConfiguration(currentMacroName, text, parametersList);
                  
                  result.add(macroConfiguration);
              }
          }
          
          return result;
      }
      catch (Exception ex) {
          throw new IllegalArgumentException("Error in configuration of macro: " + currentMacroName , ex);
      }
  }

  
  /**
   * Replaces every call "name(arg, ...)" of one macro in text. Example: macro NOTDEL with
   * parameter ALIAS and text "ALIAS.deleted = 0" turns "where NOTDEL(o) and x" into "where
   * o.deleted = 0 and x". The text before the call is copied, the argument "o" is collected up to
   * ')', ALIAS is replaced by "o", and the tail " and x" is appended. The name is found with a
   * plain indexOf, so it also matches inside a longer word, and a '(' is then still required.
   */
  private static String expandMacro(String text, MacroConfiguration macroConfiguration) {
      String macroName = macroConfiguration.getMacroName();
      
      StringBuffer macroExpansionAllResult = new StringBuffer();
      
      boolean macroFound = false;
      int i = 0, macroIndex = 0;
      
      // The search resumes after the previous call's closing bracket in the input text. Expanded
      // output goes only to the buffer, so it is never rescanned for this macro.
      while ((macroIndex = text.indexOf(macroName, i)) >= 0) {
          macroFound = true;
          
          macroExpansionAllResult.append(text.substring(i, macroIndex));
          
          i = macroIndex + macroName.length();
          
          // Only spaces and tabs may sit between the name and '('. If the name ends the text,
          // charAt throws, and applyMacros wraps that exception.
          while (text.charAt(i) == ' ' || text.charAt(i) == '\t')
          {
              //find first character begining the macro parameter section
              i++;
          }
          
          if (text.charAt(i) != '(') {
              throw new RuntimeException("Error parsing expression \"" + text + "\" at position " + i + ": cannot find opening bracket");
          }
          
          i++;
          
          List<String> parameterValues = new ArrayList<String>();
          
          // Each pass collects one argument, up to the next ',' or ')' that lies outside a
          // double-quoted literal.
          while (true) {
              StringBuffer currentParamBuffer = new StringBuffer();
              // The previous character is tracked so that a quote preceded by a backslash does not
              // toggle the literal state.
              char prevChar = '\0';
              char currChar = '\0';
  
              boolean inStringLiteral = false;   
              
              //TODO handle char constant escaping and nested string literal escape e.g "LIKE '%\\\\%'"
              while (i < text.length()) {
                  prevChar = currChar;
                  currChar = text.charAt(i);
              
                  i++;
              
                  if (currChar == '"' && prevChar != '\\') {
                      inStringLiteral = !inStringLiteral;                  
                  }
              
                  // Commas and brackets inside quotes belong to the argument. A ')' outside quotes
                  // ends the call, so an argument containing brackets must be quoted, as in
                  // FN("max(a,b)", c), which gives the arguments max(a,b) and c.
                  if (!inStringLiteral && (currChar == ')' || currChar == ',')) {
                      break;
                  }
  
                  currentParamBuffer.append(currChar);
              }
                  
              // Trims the argument, removes unescaped quotes and turns \" into a plain quote. The
              // "__###" placeholder protects escaped quotes while the others are removed. Example:
              // "a\"b" becomes a__###b and then a"b.
              String parameterValue = currentParamBuffer.toString();
              parameterValue = parameterValue.trim();
              parameterValue = parameterValue.replace("\\\"", "__###");
              parameterValue = parameterValue.replace("\"", "");
              parameterValue = parameterValue.replace("__###", "\"");
              
              parameterValues.add(parameterValue);
  
              // A ')' ends the call and triggers expansion. A ',' means another argument follows.
              if (currChar == ')') {
                  logger.trace("Macro " + macroName + "  found with parameters:" + Arrays.toString(parameterValues.toArray()));
  
                  String macroExpansion = macroConfiguration.getText();
                  
                  int paramPosition = 0;
                  
                  // "NAME()" yields one empty argument, which is treated as no arguments, so the
                  // template is inserted unchanged.
                  if (parameterValues.size() != 1 || !parameterValues.get(0).isEmpty()) {
                      
                      for (String parameterValue1: parameterValues) {
                          // More arguments than declared names throws. Fewer arguments leave the
                          // remaining names in the template unreplaced.
                          if (macroConfiguration.getParams().size() <= paramPosition) {
                              throw new RuntimeException("Macro was called with more parameters then is defined in macro definition");
                          }
  
                          String paramName = macroConfiguration.getParams().get(paramPosition);
                  
                          paramPosition++;
                  
                          macroExpansion = macroExpansion.replace(paramName, parameterValue1);
                      }
                  }
                  
                  macroExpansionAllResult.append(macroExpansion);
                  
                  break; 
              }
              else {
                  // The text ran out after a ',' or inside an argument without reaching ')'.
                  if (i >= text.length()) {
                      throw new RuntimeException("Error parsing expression \"" + text + "\" at position " + i + ": cannot find ending bracket");
                  }
              }
          }            
      }
      
      // Appends the text after the last call, or the whole input when no call was found, since i
      // is still 0.
      macroExpansionAllResult.append(text.substring(i));
  
      if (macroFound) {
          logger.trace("Macro " + macroName + " expanded in text:\"" + text + "\", result: \"" + macroExpansionAllResult + "\"");
      }
      else {
          logger.trace("Macro " + macroName + " not found in text: \"" + text + "\"");
      }
  
      return macroExpansionAllResult.toString();
  }
  
  /**
   * Applies each macro in configured order, and each expansion is the input of the next. A macro's
   * text can therefore call macros listed after it but not those listed before it. For example,
   * with A before B, A's text "B(x)" is expanded, while B's text "A(y)" stays as is. Null input is
   * returned as null, and failures are rewrapped with the macro name, the original text and the
   * partly processed text.
   */
  private static String applyMacros(String text, List<MacroConfiguration> macroConfigurations) {
      logger.trace("Applying macros to text: " + text);
      
      if (text == null) {
          return null;
      }
      
      String result = text;
      
      MacroConfiguration currentMacroConfiguration = null;
      
      try {
          for (MacroConfiguration macroConfiguration: macroConfigurations) {
              currentMacroConfiguration = macroConfiguration;
              
              result = expandMacro(result, macroConfiguration);
          }
          
          return result;
      }
      catch (Exception ex) {
          throw new IllegalArgumentException("Error in macro expansion - macro name " + currentMacroConfiguration.getMacroName() + 
                  ", original text: " + text + ", processed text: " + result, ex);
      }
  }
  
  /**
   * For each name in "groups", reads the eight group.<group>.fast*String keys, each
   * macro-expanded, and the comma-separated rewriteRules list. Each rule's ruleMatchRegex and
   * ruleReplaceExpression default to empty. replaceAll and addSqlComment default to "true", and
   * Boolean.parseBoolean reads any value other than a case-insensitive "true" as false.
   */
  private static List<GroupConfiguration> initGroupConfigurations(List<MacroConfiguration> macroConfigurations) {
      String currentGroupName = null;
      String currentRewriteRuleName = null;
      
      List<GroupConfiguration> result = new CopyOnWriteArrayList<GroupConfiguration>();

      
      try {
          String usedGroups = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, "groups", ""); 
          
          for (String groupName: usedGroups.split(","))
          {
              currentGroupName = groupName.trim();
              
              if (!currentGroupName.isEmpty())
              {
                  logger.debug("Found group: " + currentGroupName);

                  String groupPropepertiesPrefix = "group." + currentGroupName;
                  
                  String fastMatchStringRaw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastMatchString");
                  String fastMatchString = applyMacros(fastMatchStringRaw, macroConfigurations);
                  
                  String fastMatchString2Raw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastMatchString2");
                  String fastMatchString2 = applyMacros(fastMatchString2Raw, macroConfigurations);

                  String fastMatchString3Raw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastMatchString3");
                  String fastMatchString3 = applyMacros(fastMatchString3Raw, macroConfigurations);

                  String fastMatchString4Raw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastMatchString4");
                  String fastMatchString4 = applyMacros(fastMatchString4Raw, macroConfigurations);

                  String fastNotMatchStringRaw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastNotMatchString");
                  String fastNotMatchString = applyMacros(fastNotMatchStringRaw, macroConfigurations);

                  String fastNotMatchString2Raw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastNotMatchString2");
                  String fastNotMatchString2 = applyMacros(fastNotMatchString2Raw, macroConfigurations);

                  String fastNotMatchString3Raw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastNotMatchString3");
                  String fastNotMatchString3 = applyMacros(fastNotMatchString3Raw, macroConfigurations);

                  String fastNotMatchString4Raw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".fastNotMatchString4");
                  String fastNotMatchString4 = applyMacros(fastNotMatchString4Raw, macroConfigurations);

                  String rewriteRules = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, groupPropepertiesPrefix + ".rewriteRules", "");
                  
                  List<RewriteRuleConfiguration> rewriteRulesList = new CopyOnWriteArrayList<RewriteRuleConfiguration>();
                  
                  for (String rewriteRule: rewriteRules.split(","))
                  {
                      currentRewriteRuleName = rewriteRule.trim(); 
                      if (!currentRewriteRuleName.isEmpty())
                      {
                          String rewriteRulePropepertiesPrefix = groupPropepertiesPrefix + ".rewriteRule." + currentRewriteRuleName;

                          String ruleMatchRegexStrRaw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, rewriteRulePropepertiesPrefix + ".ruleMatchRegex", "");
                          
                          logger.trace("In group: " + currentGroupName + " expanding macros in rule:" + currentRewriteRuleName + 
                                  " with ruleMatchRegex:" + ruleMatchRegexStrRaw);
                          
                          String ruleMatchRegexStr = applyMacros(ruleMatchRegexStrRaw, macroConfigurations);
                                                                              
                          // Compiled only after macro expansion, so a PatternSyntaxException
                          // reaches the catch below and is reported with the group and rule names.
                          Pattern ruleMatchRegexPattern = Pattern.compile(ruleMatchRegexStr);

                          String ruleReplaceExpressionRaw = ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, rewriteRulePropepertiesPrefix + ".ruleReplaceExpression", "");

                          String ruleReplaceExpression = applyMacros(ruleReplaceExpressionRaw, macroConfigurations);

                          boolean replaceAll = Boolean.parseBoolean(ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, rewriteRulePropepertiesPrefix + ".replaceAll", "true"));
                          
                          boolean addSqlComment = Boolean.parseBoolean(ApplicationProperties.getPrefixedProperty(PROPERTIES_FILE_NAME, rewriteRulePropepertiesPrefix + ".addSqlComment", "true"));
                          
                          logger.debug("In group: " + currentGroupName + " found rule:" + currentRewriteRuleName + 
                                          " with ruleMatchRegex:" + ruleMatchRegexPattern + ", ruleReplaceExpression:" + ruleReplaceExpression);
                          
                          RewriteRuleConfiguration rewriteRuleConfiguration = 
                                  new RewriteRuleConfiguration(currentRewriteRuleName, ruleMatchRegexPattern, ruleReplaceExpression, replaceAll, addSqlComment);
                          
                          rewriteRulesList.add(rewriteRuleConfiguration);
                      }
                  }
                      
                  GroupConfiguration groupConfiguration = new GroupConfiguration(currentGroupName, 
                          fastMatchString, fastMatchString2, fastMatchString3, fastMatchString4, 
                          fastNotMatchString, fastNotMatchString2, fastNotMatchString3, fastNotMatchString4, 
                          rewriteRulesList);
                  
                  result.add(groupConfiguration);
              }
          }
          
          return result;
      }
      catch (Exception ex) {
          // Reports the group and rule names that were being read when the failure happened.
          throw new IllegalArgumentException("Error in configuration of group: " + currentGroupName + ", rewriteRule: "+ currentRewriteRuleName, ex);
      }
  }
  
	/**
	 * Logs the incoming SQL, passes it to the superclass, returns null unchanged, applies the
	 * rewrite rules and logs the final text on the SQL logger. The superclass comparison uses
	 * reference identity, so that trace line appears only when a different String object comes
	 * back.
	 */
	@Override 
	public String onPrepareStatement(String select)
	{
	    if (traceEnabled)
	    {
	        logger.trace("Original SQL: " + select);
	    }
	    
		String result = super.onPrepareStatement(select);
		
		if (traceEnabled && select != result)
		{
		    logger.trace("SQL after superclass transformation: " + result);
		}

		if (result == null)
		{
			return result;
		}
		
		result = applyQueryRewriteRules(result);
				
        if (sqlDebugEnabled)
        {
            sqlLogger.debug("SQL: " + result);
        }
        
		return result;
	}
	
	
	protected String applyQueryRewriteRules(String select) {
       
        String result = select;
        
        String currentGroupName = null;
        String currentRewriteRuleName = null;
        
        try
        {        
            //we iterate through all groups, no break if some rule is applied
            
            for (GroupConfiguration groupConfiguration: getConfiguration().getGroupConfigurations())
            {
                currentGroupName = groupConfiguration.getGroupName();
                currentRewriteRuleName = null;

                String fastMatchString = groupConfiguration.getFastMatchString();
                String fastMatchString2 = groupConfiguration.getFastMatchString2();
                String fastMatchString3 = groupConfiguration.getFastMatchString3();
                String fastMatchString4 = groupConfiguration.getFastMatchString4();
                
                String fastNotMatchString = groupConfiguration.getFastNotMatchString();
                String fastNotMatchString2 = groupConfiguration.getFastNotMatchString2();
                String fastNotMatchString3 = groupConfiguration.getFastNotMatchString3();
                String fastNotMatchString4 = groupConfiguration.getFastNotMatchString4();
                
                // Plain, case-sensitive contains checks against the current text. All configured
                // required strings must be present and no configured forbidden string may be.
                if ((fastMatchString == null || result.contains(fastMatchString)) &&
                    (fastMatchString2 == null ||  result.contains(fastMatchString2)) &&
                    (fastMatchString3 == null ||  result.contains(fastMatchString3)) &&
                    (fastMatchString4 == null ||  result.contains(fastMatchString4)) &&
                    (fastNotMatchString == null || !result.contains(fastNotMatchString)) &&
                    (fastNotMatchString2 == null || !result.contains(fastNotMatchString2)) &&
                    (fastNotMatchString3 == null || !result.contains(fastNotMatchString3)) &&
                    (fastNotMatchString4 == null || !result.contains(fastNotMatchString4)))
                {
                    if (traceEnabled)
                    {
                        logger.trace("Fast match detected for group: " + groupConfiguration.getGroupName() + " - fastMatch strings: " + fastMatchString + ", " + fastMatchString2 + ", " + fastMatchString3 + ", " + fastMatchString4 + " for: " + result);
                    }
                    
                    for (RewriteRuleConfiguration rewriteRuleConfiguration : groupConfiguration.getRewriteRules())
                    {
                        currentRewriteRuleName = rewriteRuleConfiguration.getRuleName();
                        
    
                        if (traceEnabled)
                        {
                             logger.trace("Checking against rewrite rule " + rewriteRuleConfiguration.getRuleName() + " - ruleMatchRegex: \"" + rewriteRuleConfiguration.getRuleMatchRegexPattern() + "\"" );
                        }
                        
                        // A new Matcher is made for each call, while the compiled Pattern is
                        // shared by all calls.
                        Matcher matcher = rewriteRuleConfiguration.getRuleMatchRegexPattern().matcher(result);
                        
                        String newResult;
                        if (rewriteRuleConfiguration.isReplaceAll())
                        {
                            newResult = matcher.replaceAll(rewriteRuleConfiguration.getRuleReplaceExpression());
                        }
                        else 
                        {
                            newResult = matcher.replaceFirst(rewriteRuleConfiguration.getRuleReplaceExpression());
                        }
                        
                        // Relies on Matcher.replaceAll and replaceFirst returning the input String
                        // itself when nothing matched. A match whose replacement produces
                        // identical text still returns a new object, so it counts as applied and
                        // still gets the comment.
                        if (newResult != result)
                        {
                                                         
                            if (rewriteRuleConfiguration.isAddSqlComment())
                            {
                                newResult = "/* rewrite rule: " + rewriteRuleConfiguration.getRuleName() + " */ " + newResult;
                            }
                            
                            if (debugEnabled)
                            {
                                logger.debug("Rewrite rule " + rewriteRuleConfiguration.getRuleName() + 
                                        " (ruleReplaceExpression: \"" + rewriteRuleConfiguration.getRuleReplaceExpression() + "\", replaceAll: " + rewriteRuleConfiguration.isReplaceAll() + 
                                        ", addSqlComment: " + rewriteRuleConfiguration.isAddSqlComment() + ") " +
                                        " succesfully applied - result: " + newResult);
                            }
                        }
                        else 
                        {
                            if (traceEnabled)
                            {
                                logger.trace("No match");
                            }
                        }
                        
                        result = newResult;
                    }
                }
            }
                
            return result;
        }
        catch (Exception ex)
        {
            // Also catches replacement errors such as a $n group reference beyond the pattern's
            // group count, and reports the group and rule that were running.
            throw new RuntimeException("Error in processing for group: " + currentGroupName + ", rewriteRule: " + currentRewriteRuleName, ex);
        }
	}
	
}
